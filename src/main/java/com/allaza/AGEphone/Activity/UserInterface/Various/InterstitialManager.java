/*
 * Starts the interstitial ad activity after a long single call ends, unless the ad-free item is
 * owned. The eager singleton is set up through initialize. Builds not installed from Google Play
 * always register for call state and library restart events. Play builds first ask the purchase
 * connector: they dispose at once when ad-free is owned, and otherwise also listen for a later
 * ad-free purchase. dispose detaches from all three sources, a purchase reported as owned calls
 * it, and after a library restart the call state listener is registered again.
 */
package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.app.Activity;
import android.content.Intent;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.CallManager;
import com.allaza.AGEphone.Activity.InterstitialActivity;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.InAppPurchase.PurchaseConnector;
import com.allaza.AGEphone.InAppPurchase.PurchaseItemChangeListeners;

/**
 * The Interstitial Manager is responsible for displaying ads.
 */
public class InterstitialManager implements CallManager.CallStateListener, PurchaseItemChangeListeners.AdFreePurchaseItemChangeListener, AGEphone.LibraryRestartListener
{
    private static final String LOG_TAG = "InterstitialManager";

    /**
     * Created when the class loads; all callers share this instance and its listener
     * registrations.
     */
    private static InterstitialManager instance = new InterstitialManager();

    // 5 min
    private static final int SHOW_AD_LIMIT_CALL_DURATION = 5 * 60 * 1000;

    public static InterstitialManager getInstance()
    {
        return instance;
    }

    /**
     * Must be called before the manager reacts to anything, since creating the instance registers
     * no listeners.
     */
    public void initialize()
    {
        ManagedLog.d(LOG_TAG, "initialize() Initializing InterstitialManager...");

        if (!ApplicationBase.wasInstalledFromGooglePlay())
        {
            addAdListeners();
        }
        else
        {
            // check in-app-purchases if to display ads
            PurchaseConnector purchaseConnector = ApplicationBase.getPurchaseConnector();

            if (purchaseConnector == null)
            {
                ErrorManager.handleKnownError(ErrorManager.KnownIssueType.INTERSTITIAL_MANAGER_LIFECYCLE_ISSUES, ErrorManager.ErrorEventType.BUG, LOG_TAG, "No PurchaseConnector");
            }
            else
            {
                // In this case no listeners are added; dispose is reached through the same handler
                // a later purchase would use.
                if (purchaseConnector.isAdFreeOwned())
                {
                    // directly dispose() if already has adFree before addListeners
                    onAdFreePurchaseItemChange(true);
                }
                else
                {
                    purchaseConnector.addAdFreePurchaseItemChangeListener(this);

                    addAdListeners();
                }
            }
        }
    }

    /**
     * Registers for library restarts and call state changes. Each registration is skipped with a
     * BUG report when its target is not valid, and the other one still proceeds.
     */
    private void addAdListeners()
    {
        GlobalClassAccess.CallManagerInterface callManager = GlobalClassAccess.getCallManager();
        GlobalClassAccess.MainActivityInterface AGEphoneActivity = GlobalClassAccess.getMainActivity();

        if (!AGEphoneActivity.isValid())
        {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.INTERSTITIAL_MANAGER_LIFECYCLE_ISSUES, ErrorManager.ErrorEventType.BUG, LOG_TAG, "No Activity");
        }
        else
        {
            AGEphoneActivity.addLibraryRestartListener(this);
        }

        if (!callManager.isValid())
        {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.INTERSTITIAL_MANAGER_LIFECYCLE_ISSUES, ErrorManager.ErrorEventType.BUG, LOG_TAG, "CallManager is invalid");
        }
        else
        {
            callManager.addCallStateListener(this);
        }
    }

    /**
     * Removes the call state, ad-free and library restart listeners; the ad-free listener is
     * removed only for Play builds, matching where initialize added it.
     */
    public void dispose()
    {
        ManagedLog.d(LOG_TAG, "dispose() Disposing InterstitialManager...");

        GlobalClassAccess.CallManagerInterface callManager = GlobalClassAccess.getCallManager();
        GlobalClassAccess.MainActivityInterface AGEphoneActivity = GlobalClassAccess.getMainActivity();

        if (!callManager.isValid())
        {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.INTERSTITIAL_MANAGER_LIFECYCLE_ISSUES, ErrorManager.ErrorEventType.BUG, LOG_TAG, "CallManager is invalid");
        }
        else
        {
            callManager.removeCallStateListener(this);
        }
        if (ApplicationBase.wasInstalledFromGooglePlay())
        {
            PurchaseConnector purchaseConnector = ApplicationBase.getPurchaseConnector();

            if (purchaseConnector == null)
            {
                ErrorManager.handleKnownError(ErrorManager.KnownIssueType.INTERSTITIAL_MANAGER_LIFECYCLE_ISSUES, ErrorManager.ErrorEventType.BUG, LOG_TAG, "No PurchaseConnector");
            }
            else
            {
                purchaseConnector.removeAdFreePurchaseItemChangeListener(this);
            }
        }
        if (!AGEphoneActivity.isValid())
        {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.INTERSTITIAL_MANAGER_LIFECYCLE_ISSUES, ErrorManager.ErrorEventType.BUG, LOG_TAG, "No Activity");
        }
        else
        {
            AGEphoneActivity.removeLibraryRestartListener(this);
        }
    }

    /**
     * Only an owned item acts; false leaves the listeners in place.
     */
    @Override
    public void onAdFreePurchaseItemChange(boolean isOwned)
    {
        if (isOwned)
        {
            ManagedLog.dTagged(LOG_TAG, "IN_APP_PURCHASE", "onAdFreePurchaseItemChange already owns adfree.");

            // no interstitial and no call state listening
            dispose();
        }
    }

    /**
     * Shows an ad only when a call disconnects after at least 300000 ms of connected time and the
     * conversation manager reports exactly one conversation. Example: a 299000 ms call is too
     * short; a 300000 ms call qualifies if the count is 1.
     */
    @Override
    public void handleCallStateUpdate(int callId,
                                      CallDataProvider callData,
                                      CallManager.CallStateChangeType callStateChangeType)
    {
        ManagedLog.d(LOG_TAG, "handleCallStateUpdate");
        if (callStateChangeType == CallManager.CallStateChangeType.DISCONNECTED)
        {
            if (callData.getConnectDuration() >= SHOW_AD_LIMIT_CALL_DURATION)
            {
                if (GlobalClassAccess.getConversationManager().getConversationCount() == 1)
                {
                    // start interstitial activity
                    Activity activity = GlobalClassAccess.getMainActivity().getActivity();

                    // The ad activity is started from the main activity's context.
                    Intent intent = new Intent(activity, InterstitialActivity.class);

                    activity.startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onLibraryRestartCleanupOldState()
    {

    }

    /**
     * Adds the call state listener again without a validity check, and always returns false.
     */
    @Override
    public boolean onLibraryRestarted()
    {
        ManagedLog.d(LOG_TAG, "onLibraryRestarted");
        GlobalClassAccess.getCallManager().addCallStateListener(this);

        return false;
    }
}
