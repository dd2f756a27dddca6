/*
 * Shows an incoming call on a full-screen view and turns the user's slider gestures into call
 * actions. After inflation it registers for service events, reads the "phoneNumber" extra from the
 * main activity's intent, and fills in the contact picture and name. It then wires three sliders:
 * accept answers the call and switches to the main layout, decline rejects the call and finishes
 * the activity, and unlock only switches layout. Service events refresh the display for a new
 * incoming call, or on disconnect schedule run() to finish the activity. closeScreen is the shared
 * teardown used by each of these paths.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactAccessor;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactDataProvider;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactInfo;
import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.CallInfoUtils;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Messaging.MessagingSystem;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * Implementing Runnable lets this same object be the delayed task posted on closeActivityTimer, so
 * removeCallbacks(this) cancels exactly that task.
 */
public class IncomingCallScreen extends FrameLayout implements ActivityBroadcastReceiver.CustomServiceEventHandler, Runnable {
    private static final String LOG_TAG = "IncomingCallScreen";

    private TextView widgetCallState;

    private ImageView widgetContactImage;

    private TextView widgetContactName;

    private ScreenlockViewSliderBar widgetUnlock;

    private ScreenlockViewSliderBar widgetUnlockAndAcceptBar;

    private ScreenlockViewSliderBar widgetUnlockAndDeclineCall;

    /**
     * Non-null only while a delayed close is pending; closeScreen and a new incoming-call event
     * cancel it and reset it to null.
     */
    private Handler closeActivityTimer = null;

    public IncomingCallScreen(Context context) {
        super(context);
    }

    public IncomingCallScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Registering before the call data is read lets service events that arrive during setup reach
     * handleServiceEvent.
     */
    @Override
    public void onFinishInflate() {
        // catch intents sent by the Messaging system
        ActivityBroadcastReceiver.addCustomIntentHandler(this);

        // get access to layout items
        widgetCallState = UserInterface.findSubViewWithAssertion(this, R.id.CallStateText);
        widgetContactImage = UserInterface.findSubViewWithAssertion(this, R.id.ContactPicture);
        widgetContactName = UserInterface.findSubViewWithAssertion(this, R.id.ContactName);
        widgetUnlockAndAcceptBar = UserInterface.findSubViewWithAssertion(this, R.id.ScreenLockViewAcceptBar);
        widgetUnlockAndDeclineCall = UserInterface.findSubViewWithAssertion(this, R.id.ScreenLockViewDeclineBar);
        widgetUnlock = UserInterface.findSubViewWithAssertion(this, R.id.ScreenLockViewUnlockBar);

        // fill layout items with data
        widgetCallState.setText(StringFormatter.getString(R.string.call_incoming));

        // get the data for the incoming call
        String phoneNumber = GlobalClassAccess.getMainActivity().getActivity().getIntent().getStringExtra("phoneNumber");
        // Without a number the handler is unregistered and no slider handlers are set, so the
        // sliders do nothing on this screen.
        if (phoneNumber == null) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Error accessing call data for incoming call");
            closeScreen();
        } else {
            // get the contact data by phone number
            final ContactInfo contactInfo = ContactAccessor.loadContactInfoByPhoneNumber(phoneNumber);

            // set the contact picture
            Bitmap photo = contactInfo.getContactPicture();
            if (photo == null) {
                photo = UserInterface.getDefaultContactBitmap();
            }

            // The old drawable is cleaned up before the new bitmap is set, both here and on a
            // repeated incoming-call event.
            Helper.cleanupImageViewDrawable(widgetContactImage);
            widgetContactImage.setImageBitmap(photo);

            // set the contact name
            String displayName = contactInfo.getDisplayName();
            // Falls back to the raw number when the contact is not valid or its name is null or
            // empty, so the name field is never left blank.
            if (contactInfo.isValid() && displayName != null && displayName.length() > 0) {
                widgetContactName.setText(displayName);
            } else {
                widgetContactName.setText(phoneNumber);
            }

            // Set up handlers
            widgetUnlockAndAcceptBar.setScreenlockSliderTriggerHandler(new ScreenlockViewSliderBar.ScreenlockSliderTriggerHandler() {
                @Override
                public void handleSliderTriggered() {
                    // Entry and exit bracket the action, so monitoring attributes everything
                    // handleAnswerCall does to this user gesture.
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Unlock and accept call slider got activated");
                    handleAnswerCall();
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                }
            });

            widgetUnlockAndDeclineCall.setScreenlockSliderTriggerHandler(new ScreenlockViewSliderBar.ScreenlockSliderTriggerHandler() {
                @Override
                public void handleSliderTriggered() {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Unlock and decline call slider got activated");
                    handleDeclineCall();
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                }
            });

            widgetUnlock.setScreenlockSliderTriggerHandler(new ScreenlockViewSliderBar.ScreenlockSliderTriggerHandler() {
                @Override
                public void handleSliderTriggered() {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Unlock slider got activated");
                    handleUnlockScreen();
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                }
            });
        }
    }

    /**
     * The call is accepted first, then this view stops receiving events and cancels any pending
     * close, and only then is the main layout shown.
     */
    private void handleAnswerCall() {
        GlobalClassAccess.getCallManager().acceptCall();
        closeScreen();
        switchLayout();
    }

    /**
     * Unlike accept and unlock, decline finishes the whole activity instead of switching layout.
     */
    private void handleDeclineCall() {
        GlobalClassAccess.getCallManager().rejectCall();
        closeActivity();
    }

    /**
     * Leaves the call state untouched; only the screen is left for the main layout.
     */
    private void handleUnlockScreen() {
        closeScreen();
        switchLayout();
    }

    /**
     * Shared teardown. Calling it again finds the timer already null and only repeats the
     * unregistration.
     */
    private void closeScreen() {
        ActivityBroadcastReceiver.removeCustomIntentHandler(this);

        if (this.closeActivityTimer != null) {
            this.closeActivityTimer.removeCallbacks(this);
            this.closeActivityTimer = null;
        }
    }

    private void closeActivity() {
        closeScreen();
        GlobalClassAccess.getMainActivity().getActivity().finish();
    }

    /**
     * Before UI initialization has finished there is no main layout to open, so the loading screen
     * layout is shown instead.
     */
    private void switchLayout() {
        if (UserInterface.hasInitializationFinished()) {
            UserInterface.activateMainLayout();

            // read the configured layout by the user
            final SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
            SipGeneralSettings.TransitionOnCall transitionType;
            try {
                transitionType = SipGeneralSettings.TransitionOnCall.safeValueOf(settingsAccessor.readGlobalStringValue(SettingPaths.GlobalSettingPath.GENERAL_TRANSITION_ON_CALL));
            } catch (Exceptions.SettingBaseException e) {
                ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
                transitionType = SipGeneralSettings.TransitionOnCall.NO_TRANSITION;
            }

            // Only MULTILINE selects the multiline tab; every other transition value opens the
            // dial pad.
            CustomTabHost.TabType tabType = CustomTabHost.TabType.DIALPAD;

            if (transitionType == SipGeneralSettings.TransitionOnCall.MULTILINE) {
                tabType = CustomTabHost.TabType.MULTILINE;
            }

            UserInterface.openView(tabType);
        } else {
            UserInterface.changeVisibleLayout(R.layout.loading_screen);
        }
    }

    @Override
    public boolean handleServiceEvent(ServiceEventIntent intent) {
        MessagingTypes.EventType eventType = intent.getEventType();
        switch (eventType) {
            // A new incoming call cancels a pending close and undoes what a disconnect changed:
            // the state text and both call sliders.
            case EVENT_ON_CALL_INCOMING: {
                if (this.closeActivityTimer != null) {
                    this.closeActivityTimer.removeCallbacks(this);
                    this.closeActivityTimer = null;
                }

                widgetCallState.setText(StringFormatter.getString(R.string.call_incoming));
                widgetUnlockAndAcceptBar.setVisibility(VISIBLE);
                widgetUnlockAndDeclineCall.setVisibility(VISIBLE);

                // get the data for the incoming call
                CallStatus callStatus = CallStatus.readFromIntent(intent);
                // The "callId" extra selects which entry of the call status carried by the intent
                // describes this call.
                final int callId = MessagingSystem.getInt(intent, "callId");

                // get the call data for the call id
                final CallDataProvider callData = callStatus.getData(callId);
                if (!callData.isValid()) {
                    ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Error accessing call data for incoming call");
                    closeScreen();
                }

                // get the contact data from the address book
                final ContactDataProvider contactInfo = CallInfoUtils.getContactInfoFromAddressbook(callData.getRemoteUserInfo());

                // set the contact picture
                Bitmap photo = contactInfo.getContactPicture();
                if (photo == null) {
                    photo = UserInterface.getDefaultContactBitmap();
                }

                Helper.cleanupImageViewDrawable(widgetContactImage);
                widgetContactImage.setImageBitmap(photo);

                // set the contact name or phone number
                String displayName = callData.getMainRemoteInfo();
                widgetContactName.setText(displayName);
            }
            break;
            // Only the accept and decline sliders are hidden; the unlock slider stays usable until
            // the delayed close runs.
            case EVENT_ON_CALL_DISCONNECTED: {
                // disable the unlock sliders and start the close activity timer (currently 5 seconds)
                widgetUnlockAndAcceptBar.setVisibility(INVISIBLE);
                widgetUnlockAndDeclineCall.setVisibility(INVISIBLE);
                // A Handler created without arguments posts to the current thread's looper, so
                // run() executes on this thread after the delay.
                this.closeActivityTimer = new Handler();
                this.closeActivityTimer.postDelayed(this, 5000);
                widgetCallState.setText(StringFormatter.getString(R.string.call_disconnected));
            }
            break;
            default:
                // do nothing
        }

        return false;
    }

    @Override
    public void run() {
        closeActivity();
    }
}
