/*
 * Connects the app to the Play Store in-app billing service and tracks which catalog items the
 * user owns. The constructor builds the item catalog from the profile, queues three billing
 * requests and binds the service. `onServiceConnected` then starts a background thread that drains
 * the request queue, and the last of those requests marks the connector fully initialized.
 * Purchases go through `requestPurchase`, which launches the buy intent under a request code
 * derived from a list index. The activity must forward the result to `onPurchaseActivityResult`,
 * which moves the item from PENDING to OWNED or back to NOT_OWNED. Ownership changes come back
 * through `handlePurchaseItemChanged`, which fans them out to the registered listener lists.
 */
package com.allaza.AGEphone.InAppPurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.InAppPurchase.BillingRequest.BillingRequestCallback;
import com.allaza.AGEphone.InAppPurchase.BillingRequest.IsBillingSupportedBillingRequest;
import com.allaza.AGEphone.InAppPurchase.BillingRequest.UpdatePurchasesBillingRequest;
import com.allaza.AGEphone.InAppPurchase.PurchaseItemCatalog.OwnershipState;
import com.allaza.AGEphone.InAppPurchase.PurchaseItemCatalog.PurchaseItem;
import com.allaza.AGEphone.InAppPurchase.PurchaseItemCatalog.PurchaseItemType;
import com.allaza.AGEphone.InAppPurchase.PurchaseItemChangeListeners.AdFreePurchaseItemChangeListener;
import com.allaza.AGEphone.InAppPurchase.PurchaseItemChangeListeners.BillingSupportedChangeListener;
import com.allaza.AGEphone.InAppPurchase.PurchaseItemChangeListeners.GeneralPurchaseItemChangeListener;
import com.allaza.AGEphone.InAppPurchase.PurchaseItemChangeListeners.TransferAvailabilityListener;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own ServiceConnection, so the `bindService` call in the constructor reports the
 * connection and disconnection back to this instance.
 */
public class PurchaseConnector implements ServiceConnection {
    public static final String LOG_TAG_INAPPPURCHASE = "IN_APP_PURCHASE";
    private static final String LOG_TAG = "PurchaseConnector";
    // requestCode for the first purchase activity that was triggered, all other purchase
    // activities will have incremented request codes
    private static final int PURCHASE_INTENT_BASE_REQUEST_CODE = 2341234;
    /**
     * Bound to the main looper and handed to every request the worker thread runs, so requests
     * have a way to get work back onto the UI thread.
     */
    private static Handler handlerToPostRunnablesOnMainThread = new Handler(Looper.getMainLooper());
    /**
     * Static cache for `isAvailableForUse()`: null means not yet computed, and after the first
     * call the answer stays fixed for the life of the process.
     */
    private static Boolean isAvailableForUseOrNull = null;
    /**
     * Requests wait here until the service is connected. The queue is also locked as a monitor so
     * that checking for emptiness, adding and deciding whether to start a worker thread happen
     * together.
     */
    private Queue<BillingRequest> activeBillingRequests = new ConcurrentLinkedQueue<>();
    /**
     * Null before `onServiceConnected` and again after `onServiceDisconnected`; purchases and new
     * billing checks are refused while it is null.
     */
    private IInAppBillingService billingService;
    /**
     * Becomes true only in the callback of the dummy request queued last by the constructor, and
     * nothing sets it back to false.
     */
    private boolean isFullyInitialized = false;
    /**
     * Callbacks registered before initialization finished; they are run once and then dropped when
     * the dummy request's callback fires.
     */
    private List<IsFullyInitializedCallback> isFullyInitializedCallbacks = new LinkedList<>();
    // used to bind requests to their corresponding responses
    private Map<String, String> outstandingPurchaseRequestIdsToItemIds = new HashMap<>();
    // the index of the entry added to PURCHASE_INTENT_BASE_REQUEST_CODE is the request code
    // for replies
    private ArrayList<String> outstandingPurchaseRequestIdsOrNullsOrdered = new ArrayList<>(5);
    /**
     * These listener lists are plain LinkedLists and are read directly by the notify methods,
     * except the billing-supported list, which is copied before it is iterated.
     */
    private List<BillingSupportedChangeListener> billingSupportedChangeListeners = new LinkedList<>();
    private List<GeneralPurchaseItemChangeListener> generalPurchaseItemChangeListeners = new LinkedList<>();
    private List<AdFreePurchaseItemChangeListener> adFreePurchaseItemChangeListeners = new LinkedList<>();
    private List<TransferAvailabilityListener> transferAvailabilityListeners = new LinkedList<>();
    /**
     * Starts false and is changed only by `updateIsBillingSupported`, so it stays false until a
     * successful check reports support.
     */
    private boolean isBillingSupported = false;
    /**
     * A single instance is created up front and reused: the constructor queues it and
     * `updateOwnedItemsFromBillingLibrary` queues the same object again.
     */
    private UpdatePurchasesBillingRequest
            updatePurchasesBillingRequest
            = new UpdatePurchasesBillingRequest(new BillingRequestCallback<UpdatePurchasesBillingRequest>() {
        @Override
        public void handleBillingRequestFinished(
                boolean wasSuccessFul,
                UpdatePurchasesBillingRequest billingRequest
        ) {
            ManagedLog.dTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE, "Handling result of IsBillingSupported BillingRequest");
            if (wasSuccessFul) {
                ArrayList<String> itemIdList = billingRequest.getOwnedItemIdListOrNull();
                if (itemIdList.isEmpty()) {
                    ManagedLog.dTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE, "User does not own any items yet");
                } else {
                    ManagedLog.dTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE, "User owns %d item(s)", itemIdList.size());
                    for (String itemId : itemIdList) {
                        ManagedLog.dTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE, "User owns item: %s", itemId);
                    }
                }
                // The whole list of owned item ids, even when it is empty, is handed to the
                // catalog, which is where ownership states get updated.
                itemCatalog.handlePurchasedItemUpdate(itemIdList);
            } else {
                // On failure the catalog is left untouched, so items keep whatever ownership state
                // they already had.
                ManagedLog.dTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE, "The request failed!");
            }
        }
    });
    /**
     * Dummy request queued last by the constructor. It does no billing work; its callback only
     * exists to mark the end of startup.
     */
    private BillingRequest isFullyInitializedHandlingBillingRequest = new BillingRequest(null, new BillingRequest.BillingRequestCallback() {
        @Override
        public void handleBillingRequestFinished(boolean wasSuccessFul, BillingRequest billingRequest) {
            // This is set regardless of `wasSuccessFul`, so "fully initialized" means the startup
            // queue was processed, not that it succeeded.
            isFullyInitialized = true;
            for (IsFullyInitializedCallback callback : isFullyInitializedCallbacks) {
                callback.onPurchaseConnectorIsFullyInitialized(PurchaseConnector.this);
            }
            // The list is cleared after the loop so each waiting callback runs exactly once;
            // callbacks added later are invoked directly by `addIsFullyInitializedCallback`.
            isFullyInitializedCallbacks.clear();
        }
    }) {
        @Override
        protected boolean conductRequest(PurchaseConnector purchaseConnector, IInAppBillingService billingService) {
            // doesn't conduct any requests
            return false;
        }
    };
    // stores all information about available purchase items, this eliminates the need for hardcoded
    // strings in the code accessing these information
    private PurchaseItemCatalog itemCatalog;

    /**
     * Build order matters here: the catalog must exist before any request callback touches it, and
     * requests are queued before binding so that `onServiceConnected` finds them waiting.
     */
    public PurchaseConnector() {
        ManagedLog.iTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE, "Starting purchase connector");

        // build the item catalog
        PurchaseItemCatalog.PurchaseItemCatalogBuilder itemCatalogBuilder =
                AGEphoneProfile.getInAppPurchaseItemCatalogBuilderOrNull();
        if (itemCatalogBuilder != null) {
            itemCatalog = itemCatalogBuilder.build(this);
        } else {
            // no purchase item catalog was defined, add an empty catalog as fallback
            itemCatalog = new PurchaseItemCatalog(this, new LinkedList<PurchaseItemCatalog.PurchaseItem>());

            ErrorManager.handleError(
                    ErrorManager.ErrorEventType.BUG,
                    LOG_TAG,
                    "No item catalog is available!"
            );
        }

        // bind to the service
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // This pins the intent to the Play Store package; Android requires an explicit service
        // intent for `bindService`.
        serviceIntent.setPackage("com.android.vending");

        // While `billingService` is still null, `addBillingRequest` only stores these three
        // requests. They run in this order once the service connects.
        addBillingRequest(createIsBillingSupportedBillingRequest(null));
        addBillingRequest(updatePurchasesBillingRequest);
        // adding a dummy BillingRequest that has no work to do causes its callback to be executed
        // after all others were processed
        addBillingRequest(isFullyInitializedHandlingBillingRequest);

        // Binding is asynchronous. If it fails, the queued requests never run and
        // `isFullyInitialized` stays false.
        boolean bindingWasSuccessful = ApplicationBase.getContext().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        if (!bindingWasSuccessful) {
            ManagedLog.eTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE, "Could not bind to billing service!");
        } else {
            ManagedLog.vTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "Billing service binding was requested, waiting for it to connect");
        }
    }

    /**
     * In some cases we do not use in app purchasing at all and therefore most related code is
     * not needed. Examples are when ageephone is not installed from google play or when in app
     * purchasing is not enabled on the current customization. This function checks if all
     * these conditions are fulfilled and in such a case it returns false, otherwise it returns
     * true, indicating that the PurchaseConnector and all related classes of e.g. the user
     * interface should be used. It also takes care of prominent error reporting on errors
     * in the configuration.
     *
     * @return true if in app purchasing should be used, false otherwise
     */
    public static boolean isAvailableForUse() {
        // A cached answer, true or false, returns at once, so the checks below and their error
        // reports run at most once per process.
        if (isAvailableForUseOrNull != null) {
            return isAvailableForUseOrNull;
        }
        // The checks run in this order: profile switch, install source, catalog builder present,
        // builder non-empty. Only the last two report a configuration bug.
        if (!AGEphoneProfile.useInAppPurchase()) {
            isAvailableForUseOrNull = false;
            return isAvailableForUseOrNull;
        }
        if (!ApplicationBase.wasInstalledFromGooglePlay()) {
            isAvailableForUseOrNull = false;
            return isAvailableForUseOrNull;
        }
        PurchaseItemCatalog.PurchaseItemCatalogBuilder itemCatalogBuilder =
                AGEphoneProfile.getInAppPurchaseItemCatalogBuilderOrNull();
        if (itemCatalogBuilder == null) {
            ErrorManager.handleError(
                    ErrorManager.ErrorEventType.BUG,
                    LOG_TAG,
                    "In app purchases should be used but no purchase item catalog was defined"
            );
            isAvailableForUseOrNull = false;
            return isAvailableForUseOrNull;
        }
        if (itemCatalogBuilder.isEmpty()) {
            ErrorManager.handleError(
                    ErrorManager.ErrorEventType.BUG,
                    LOG_TAG,
                    "In app purchases should be used but no purchase items were defined"
            );
            isAvailableForUseOrNull = false;
            return isAvailableForUseOrNull;
        }
        isAvailableForUseOrNull = true;
        return isAvailableForUseOrNull;
    }

    public void destroy() {
        ManagedLog.iTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE, "Destroying purchase connector");
        // When the service never connected, or has already disconnected, no unbind is attempted.
        if (billingService != null) {
            try {
                Context context = ApplicationBase.getContext();
                context.unbindService(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public void addIsFullyInitializedCallback(IsFullyInitializedCallback callback) {
        // After initialization the callback runs synchronously on the caller's thread; before it,
        // the callback waits in the list for the dummy request's callback.
        if (isFullyInitialized) {
            callback.onPurchaseConnectorIsFullyInitialized(this);
        } else {
            isFullyInitializedCallbacks.add(callback);
        }
    }

    public boolean isFullyInitialized() {
        return isFullyInitialized;
    }

    private void addBillingRequest(BillingRequest billingRequest) {
        synchronized (activeBillingRequests) {
            // This is sampled before the add. An empty queue means no worker is currently polling,
            // so whoever adds the first element must start one.
            boolean startBillingRequestConsumerThread = activeBillingRequests.isEmpty();
            activeBillingRequests.add(billingRequest);
            // When the service is not connected, the request just waits in the queue, and
            // `onServiceConnected` starts the worker for it later.
            if (billingService != null) {
                if (startBillingRequestConsumerThread) {
                    // we are the one who needs to start the request processing in the other thread
                    new BillingRequestThread();
                } else {
                    // the active BillingRequest should be processed next in the other thread
                }
            } else {
                // nothing to do because this cannot succeed without the backend running
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binderInterface) {
        ManagedLog.iTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                "Billing service connected (%s)", name.toShortString());
        // The reference is set before the queue check below, so a worker started there always sees
        // a non-null service.
        billingService = IInAppBillingService.Stub.asInterface(binderInterface);

        // the billing service is now ready, so we can start processing requests
        synchronized (activeBillingRequests) {
            // Requests queued before the connection, for example the constructor's three, are
            // processed from here.
            if (!activeBillingRequests.isEmpty()) {
                // there is an active request, so we have to execute it
                new BillingRequestThread();
            } else {
                // there is no active request
            }
        }
    }

    /**
     * Requests purchase of the passed billing item. This function implements the underlying
     * Android API specific purchase request. The result will be delivered in the form of
     * {@code onPurchaseActivityResult(int, int, Intent)}.
     *
     * @param currentActivityReceivingResult The visible activity that will receive the result of the purchase procedure
     * @param itemId                         The id of the item that should be purchased
     * @return true on success
     */
    public boolean requestPurchase(Activity currentActivityReceivingResult,
                                   String itemId) {
        // The preconditions are checked in order: known item, NOT_OWNED state, connected service,
        // non-null activity. Each failure returns false without changing any state.
        PurchaseItem item = itemCatalog.getItem(itemId);
        if (item == null) {
            ManagedLog.eTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "Invalid item id was requested for purchase (%s)", itemId);
            ErrorManager.handleError(
                    ErrorManager.ErrorEventType.ERROR,
                    LOG_TAG,
                    LOG_TAG_INAPPPURCHASE,
                    "Invalid item id was requested for purchase (%s)",
                    itemId
            );
            return false;
        }
        // Because a started purchase sets the item to PENDING, this check also blocks a second
        // purchase of the same item until the first result arrives.
        if (item.getOwnershipState() != OwnershipState.NOT_OWNED) {
            ManagedLog.eTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "Requested item for purchase is already purchased or another request is pending (%s)",
                    itemId);
            ErrorManager.handleError(
                    ErrorManager.ErrorEventType.WARNING,
                    LOG_TAG,
                    LOG_TAG_INAPPPURCHASE,
                    "Requested item for purchase is already purchased or another request is pending (%s)",
                    itemId
            );
            return false;
        }
        if (billingService == null) {
            ManagedLog.wTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "requestPurchase(), Billing service is currently not running!");
            return false;
        }
        if (currentActivityReceivingResult == null) {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NPE_IN_PURCHASE_CONNECTOR_REQUEST_PURCHASE,
                    ErrorManager.ErrorEventType.BUG, LOG_TAG,
                    "Activity to handle result is null");
            return false;
        }
        String requestId;
        Bundle buyIntentBundleFromService;
        Consts.ResponseCode responseCode;
        try {
            // in app billing API version
            int apiVersion = 3;
            // A fresh UUID is passed as the developer payload. The result handler compares the
            // payload echoed in the purchase data against it to match the result to this request.
            requestId = generateRandomString();
            buyIntentBundleFromService = billingService.getBuyIntent(
                    apiVersion, ApplicationBase.getApplicationPackageName(),
                    itemId, "inapp", requestId
            );
            // A missing RESPONSE_CODE is read as RESULT_UNKNOWN; the code is only logged here and
            // reported if no buy intent comes back.
            responseCode = Consts.ResponseCode.fromInt(buyIntentBundleFromService.getInt("RESPONSE_CODE",
                    Consts.ResponseCode.RESULT_UNKNOWN.toInt()));
            ManagedLog.dTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "Purchase result: %s", responseCode);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        // When the service declines the purchase it supplies no BUY_INTENT, and the else branch
        // below reports the response code.
        PendingIntent pendingIntent = buyIntentBundleFromService.getParcelable("BUY_INTENT");
        if (pendingIntent != null) {
            // This trims trailing nulls (results already handled) so request codes get reused.
            // Example: list [a, null, null] has size 3; indexes 2 and 1 are removed, the loop
            // stops before index 0, and the new code is base+1. An empty list gives
            // previousRequestCode -1, the loop is skipped, and the code is base.
            final int previousRequestCode = outstandingPurchaseRequestIdsOrNullsOrdered.size() - 1;
            // remove all trailing nulls
            for (int index = previousRequestCode; index > 0; --index) {
                String requestIdLookupResult = outstandingPurchaseRequestIdsOrNullsOrdered.get(index);
                if (requestIdLookupResult == null) {
                    outstandingPurchaseRequestIdsOrNullsOrdered.remove(index);
                } else {
                    break;
                }
            }
            // The request code is always base plus the index the new request id will occupy,
            // because the id is appended at the current size once the intent starts.
            final int requestCode = PURCHASE_INTENT_BASE_REQUEST_CODE + outstandingPurchaseRequestIdsOrNullsOrdered.size();
            try {
                // Flags and extras are all zero and the fill-in intent is null, so the pending
                // intent is sent unchanged; the result returns to this activity's
                // `onActivityResult`.
                currentActivityReceivingResult.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        requestCode, null,
                        0, 0, 0);

                ManagedLog.iTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                        "Purchase request for item (%s) was sent", itemId);
                if (AGEphoneProfile.isDebug()) {
                    ManagedLog.vTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                            "Used purchase request code: %d", requestCode);
                    ManagedLog.vTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                            "Used purchase request id: %s", requestId);
                }
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                return false;
            }

            // associate requestCode and itemId
            outstandingPurchaseRequestIdsToItemIds.put(requestId, itemId);
            // Both maps are updated only after the intent started successfully, so a
            // SendIntentException leaves no outstanding entry and the item stays NOT_OWNED.
            outstandingPurchaseRequestIdsOrNullsOrdered.add(requestId);
            // PENDING is what `onPurchaseActivityResult` looks for when it has to roll back a
            // failed or mismatched purchase.
            getItemCatalog().updateItemOwnershipState(item, OwnershipState.PENDING);

            return true;
        } else {
            ErrorManager.handleKnownError(
                    ErrorManager.KnownIssueType.NPE_IN_PURCHASE_CONNECTOR_REQUEST_PURCHASE,
                    ErrorManager.ErrorEventType.BUG,
                    LOG_TAG,
                    "PendingIntent is null (response code: %s)", responseCode.name()
            );
            return false;
        }
    }

    /**
     * Must be called by the activity with its `onActivityResult` arguments. Codes outside the
     * outstanding range are ignored, so results meant for other requests can be passed through
     * safely.
     */
    public void onPurchaseActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        ManagedLog.iTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                "Received activity result: request code: %d, resultCode: %d",
                requestCode, resultCode);

        // Valid codes run from base to base+size-1. Example: with two outstanding entries, base+1
        // is accepted and base+2 is rejected.
        if ((requestCode < PURCHASE_INTENT_BASE_REQUEST_CODE) ||
                (requestCode >= (PURCHASE_INTENT_BASE_REQUEST_CODE + outstandingPurchaseRequestIdsOrNullsOrdered.size()))
                ) {
            ManagedLog.wTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "Invalid request code received (%d, %d, %d)",
                    requestCode,
                    PURCHASE_INTENT_BASE_REQUEST_CODE,
                    outstandingPurchaseRequestIdsOrNullsOrdered.size());
            return;
        }

        ManagedLog.dTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                "This is a purchase response");

        // convert the intent to useful information
        Consts.ResponseCode
                responseCode
                = Consts.ResponseCode.fromInt(
                data.getIntExtra("RESPONSE_CODE", Consts.ResponseCode.RESULT_UNKNOWN.toInt()));
        ManagedLog.dTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                "Purchase result: %s", responseCode);

        // The index maps the request code back to the slot filled in `requestPurchase`; a slot
        // handled earlier holds null.
        final int requestCodeIndex = requestCode - PURCHASE_INTENT_BASE_REQUEST_CODE;
        final String
                requestIdByRequestCode
                = outstandingPurchaseRequestIdsOrNullsOrdered.get(requestCodeIndex);
        // each request code is only handled once
        outstandingPurchaseRequestIdsOrNullsOrdered.set(requestCodeIndex, null);
        // The item id is taken out of the map and the slot is set to null. A repeated result for
        // the same code therefore finds a null request id and fails the payload comparison below.
        final String itemIdByRequestCode = outstandingPurchaseRequestIdsToItemIds
                .remove(requestIdByRequestCode);

        String requestId = null;
        String itemId = null;
        // When the intent carries no purchase data, `requestId` and `itemId` stay null and the
        // first validation check reverts the purchase.
        String rawPurchaseResponseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        // read data from response
        if (rawPurchaseResponseData != null) {
            try {
                // A JSON error leaves whichever of the two fields was not yet read as null, which
                // again sends the result down the revert path.
                JSONObject purchaseResponseData = new JSONObject(rawPurchaseResponseData);
                itemId = purchaseResponseData.getString("productId");
                ManagedLog.dTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                        "itemId: %s", itemId);

                // `developerPayload` echoes the UUID sent with `getBuyIntent` and is compared with
                // the id stored for this request code.
                requestId = purchaseResponseData.getString("developerPayload");
                ManagedLog.dTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                        "requestId: %s", requestId);
            } catch (JSONException e) {
                e.printStackTrace();
                ManagedLog.eTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                        "Could not read purchase response data because of JSON error (%s)",
                        e.getMessage());
                ErrorManager.handleError(
                        ErrorManager.ErrorEventType.ERROR,
                        LOG_TAG,
                        "Could not read purchase response data because of JSON error (%s)",
                        e.getMessage()
                );
            }
        }
        if (AGEphoneProfile.isDebug()) {
            ManagedLog.vTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "requestCode: %d",
                    requestCode);
            ManagedLog.vTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "requestId: %s",
                    requestId);
            ManagedLog.vTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "requestIdByRequestCode: %s",
                    requestIdByRequestCode);
            ManagedLog.vTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "itemId: %s",
                    itemId);
            ManagedLog.vTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "itemIdByRequestCode: %s",
                    itemIdByRequestCode);
        }
        // The item id from the response is preferred, and the stored id is the fallback, so even
        // unreadable purchase data can still reset the right item.
        PurchaseItem item = null;
        if (itemId != null) {
            item = itemCatalog.getItem(itemId);
        } else if (itemIdByRequestCode != null) {
            item = itemCatalog.getItem(itemIdByRequestCode);
        }

        // Only the first failing check is logged, but any failure sets the same flag.
        boolean failureHappenedRevertPurchase = false;
        if (requestId == null) {
            ManagedLog.eTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "Could not read requestId");

            failureHappenedRevertPurchase = true;
        } else if (itemId == null) {
            ManagedLog.eTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "Could not read itemId");

            failureHappenedRevertPurchase = true;
        } else if (!requestId.equals(requestIdByRequestCode)) {
            ManagedLog.eTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "Received invalid requestId");

            failureHappenedRevertPurchase = true;
        } else if (!itemId.equals(itemIdByRequestCode)) {
            ManagedLog.eTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "Received invalid itemId");

            failureHappenedRevertPurchase = true;
        }

        // Validation failures take precedence over the response code, so even RESULT_OK with a
        // mismatched payload or product never marks the item OWNED.
        if (failureHappenedRevertPurchase) {
            ManagedLog.eTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "Purchase result with invalid requestId received, will cancel purchase result handling");

            // Only an item still in PENDING is reset; any other state was set elsewhere after the
            // purchase started and is kept.
            if ((item != null) &&
                    (item.getOwnershipState() == OwnershipState.PENDING)
                    ) {
                getItemCatalog().updateItemOwnershipState(
                        item,
                        OwnershipState.NOT_OWNED
                );
            } else {
                // the purchase isn't registered as pending anymore, so we will ignore this
                // event
            }
        } else if (responseCode == Consts.ResponseCode.RESULT_OK && item != null) {
            // This branch is reached only when both ids matched the stored request, so `itemId`
            // equals the requested item.
            ManagedLog.iTagged(LOG_TAG, "Successfully purchased (%s, %s)",
                    item.getName(), itemId);

            itemCatalog.updateItemOwnershipState(
                    item,
                    OwnershipState.OWNED
            );
        } else {
            // Cancelled or refused purchases that did pass id validation end up here.
            ManagedLog.w(LOG_TAG, "Purchase failed (%s)", itemId);
            if (item != null) {
                // Like the revert branch above, only a PENDING item is rolled back, so an
                // ownership update that arrived in between is preserved.
                if (item.getOwnershipState() == OwnershipState.PENDING) {
                    // the purchase wasn't modified in the meantime, so we update the pending state
                    itemCatalog.updateItemOwnershipState(
                            item,
                            OwnershipState.NOT_OWNED
                    );
                } else {
                    // the purchase is not in pending state, we will not update the state
                }
            }
        }
    }

    /**
     * A random UUID string, used as the request id and developer payload.
     */
    private static String generateRandomString() {
        return UUID.randomUUID().toString();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ManagedLog.iTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                "Billing service disconnected (%s)", name.toShortString());
        // Queued requests stay in the queue and are drained on the next `onServiceConnected`; a
        // worker that is already running keeps reading this field.
        billingService = null;
    }

    public void addBillingSupportedChangeListener(BillingSupportedChangeListener listener) {
        billingSupportedChangeListeners.add(listener);
    }

    public void removeBillingSupportedChangeListener(BillingSupportedChangeListener listener) {
        billingSupportedChangeListeners.remove(listener);
    }

    public void addGeneralPurchaseItemChangeListener(GeneralPurchaseItemChangeListener listener) {
        generalPurchaseItemChangeListeners.add(listener);
    }

    public void removeGeneralPurchaseItemChangeListener(GeneralPurchaseItemChangeListener listener) {
        generalPurchaseItemChangeListeners.remove(listener);
    }

    public void addAdFreePurchaseItemChangeListener(AdFreePurchaseItemChangeListener listener) {
        adFreePurchaseItemChangeListeners.add(listener);
    }

    public void removeAdFreePurchaseItemChangeListener(AdFreePurchaseItemChangeListener listener) {
        adFreePurchaseItemChangeListeners.remove(listener);
    }

    public void addTransferPurchaseItemChangeListener(TransferAvailabilityListener listener) {
        transferAvailabilityListeners.add(listener);
    }

    public void removeTransferPurchaseItemChangeListener(TransferAvailabilityListener listener) {
        transferAvailabilityListeners.remove(listener);
    }

    /**
     * The catalog item is only read after the catalog reports the type available; an unavailable
     * type simply counts as not owned.
     */
    public boolean isItemOwned(PurchaseItemType itemType) {
        final boolean isAvailable = isItemAvailable(itemType);
        if (!isAvailable) {
            ManagedLog.iTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "Item (%s) is not available", itemType);
            return false;
        } else {
            return itemCatalog.getItem(itemType).IsOwned();
        }
    }

    public boolean isAdFreeOwned() {
        final boolean isOwned = isItemOwned(PurchaseItemType.AD_FREE);
        ManagedLog.iTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE, "Is ad free item owned: %b", isOwned);
        return isOwned;
    }

    public boolean isRealTransferOwned() {
        final boolean isOwned = isItemOwned(PurchaseItemType.TRANSFER);
        ManagedLog.iTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE, "Is transfer item owned: %b", isOwned);
        return isOwned;
    }

    /**
     * Transfer counts as unlocked when either the purchased item is owned or the trial period is
     * active; ownership is checked first.
     */
    public boolean isTransferUnlocked() {
        boolean isAvailable = isRealTransferOwned();
        if (isAvailable) {
            ManagedLog.iTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "Transfer is available because transfer purchase item is owned");
            return true;
        }
        if (TransferTrialItem.isTransferTrialPeriodActive()) {
            ManagedLog.iTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "Transfer is available because transfer trial period is active");
            return true;
        }
        ManagedLog.iTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                "Transfer is not available");
        return false;
    }

    /**
     * Informs the listeners about a purchase item whose state changed.
     *
     * @param item the item that changed its state
     */
    void handlePurchaseItemChanged(PurchaseItem item) {
        // notify general change listeners
        for (GeneralPurchaseItemChangeListener listener : generalPurchaseItemChangeListeners) {
            // General listeners get every change before the type-specific listeners below.
            listener.onPurchaseItemChange(item);
        }
        // Types other than the ones listed have no dedicated listeners, and the switch has no
        // default branch.
        switch (item.getItemType()) {
            case AD_FREE: {
                // Ad-free counts only in state OWNED, so PENDING reports false.
                final boolean isAdFree = item.getOwnershipState() == OwnershipState.OWNED;
                handleAdFreePurchaseItemChanged(isAdFree);
                break;
            }
            case TRANSFER:
            case TRANSFER_TRIAL: {
                // Availability is recomputed from both the purchase and the trial state rather
                // than taken from this item, since either one can unlock transfer.
                final boolean isTransferAvailable = isTransferUnlocked();
                handleTransferAvailabilityUpdated(isTransferAvailable);
                break;
            }
        }
    }

    private void handleAdFreePurchaseItemChanged(boolean isAdFree) {
        for (AdFreePurchaseItemChangeListener listener : adFreePurchaseItemChangeListeners) {
            listener.onAdFreePurchaseItemChange(isAdFree);
        }
    }

    private void handleTransferAvailabilityUpdated(boolean isTransferAvailable) {
        for (TransferAvailabilityListener listener : transferAvailabilityListeners) {
            listener.onTransferAvailabilityUpdate(isTransferAvailable);
        }
    }

    public boolean isBillingSupported() {
        return isBillingSupported;
    }

    /**
     * A cached true is answered immediately. A false is not trusted, and a new request is queued
     * to check again.
     */
    public void checkIfBillingIsSupported(BillingSupportedChangeListener callbackOrNull) {
        ManagedLog.iTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                "Checking if billing is supported...");
        // The callback runs synchronously on the caller's thread in this case.
        if (isBillingSupported) {
            ManagedLog.iTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "Billing is supported...");
            if (callbackOrNull != null) {
                callbackOrNull.onBillingSupportedChanged(true);
            }
            return;
        }
        // With a connected service the callback is answered later from the request's result;
        // without one it gets false at once and nothing is queued.
        if (billingService != null) {
            addBillingRequest(createIsBillingSupportedBillingRequest(callbackOrNull));
        } else {
            ManagedLog.wTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "Billing service is currently not running!");
            if (callbackOrNull != null) {
                callbackOrNull.onBillingSupportedChanged(false);
            }
        }
    }

    private IsBillingSupportedBillingRequest
    createIsBillingSupportedBillingRequest(BillingSupportedChangeListener callbackOrNull) {
        // A new request is built on every call so that each one carries its own optional callback.
        return new IsBillingSupportedBillingRequest(new BillingRequestCallback<IsBillingSupportedBillingRequest>() {
            @Override
            public void handleBillingRequestFinished(
                    boolean wasSuccessFul,
                    IsBillingSupportedBillingRequest billingRequest
            ) {
                ManagedLog.dTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE, "Handling result of IsBillingSupported BillingRequest");
                if (wasSuccessFul) {
                    Boolean isBillingSupported = billingRequest.isBillingSupportedOrNullIfUnknown();
                    boolean isSupportedToNonNull;
                    // An unknown result is treated as "not supported".
                    if (isBillingSupported != null) {
                        isSupportedToNonNull = isBillingSupported;
                    } else {
                        isSupportedToNonNull = false;
                    }
                    ManagedLog.dTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                            "Storing IsBillingSupported BillingRequest result, isBillingSupported: %b",
                            isSupportedToNonNull);

                    // The one-off callback gets the result even when it did not change, and it is
                    // notified before the registered listeners.
                    if (callbackOrNull != null) {
                        callbackOrNull.onBillingSupportedChanged(isSupportedToNonNull);
                    }
                    // A failed request reaches neither the callback nor this update, so the stored
                    // value stays as it was.
                    updateIsBillingSupported(isSupportedToNonNull);
                } else {
                    ManagedLog.dTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE, "The request failed!");
                }
            }
        });
    }

    private void updateIsBillingSupported(boolean isBillingSupported) {
        // Listeners are notified only on an actual change. Example: two successive checks that
        // both report true notify them once.
        if (isBillingSupported != this.isBillingSupported) {
            this.isBillingSupported = isBillingSupported;
            // The loop runs over a copy, so a listener may add or remove listeners during
            // notification without a ConcurrentModificationException.
            for (BillingSupportedChangeListener listener
                    : new LinkedList<>(billingSupportedChangeListeners)
                    ) {
                listener.onBillingSupportedChanged(this.isBillingSupported);
            }
        }
    }

    private void updateOwnedItemsFromBillingLibrary() {
        ManagedLog.iTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                "Preparing request for billing library to update owned items...");
        if (billingService != null) {
            // This re-queues the shared request instance, so its result goes through the same
            // catalog update as at startup.
            addBillingRequest(updatePurchasesBillingRequest);
        } else {
            ManagedLog.wTagged(LOG_TAG, LOG_TAG_INAPPPURCHASE,
                    "Billing service is currently not running!");
        }
    }

    /**
     * Checks if the item with the passed item id is owned.
     *
     * @return true if the item is owned, false otherwise
     */
    public boolean isItemOwned(String itemId) {
        // An unknown id yields false, the same as an item that exists but is not owned.
        PurchaseItem item = itemCatalog.getItem(itemId);
        return (item != null) && (item.getOwnershipState() == OwnershipState.OWNED);
    }

    /**
     * Checks if the item with the passed item id is available.
     */
    public boolean isItemAvailable(String itemId) {
        return itemCatalog.isItemAvailable(itemId);
    }

    public boolean isItemAvailable(PurchaseItemType itemType) {
        return itemCatalog.isItemAvailable(itemType);
    }

    /**
     * Package-private access for the catalog and related classes, for example `requestPurchase`
     * uses it to set PENDING.
     */
    PurchaseItemCatalog getItemCatalog() {
        return itemCatalog;
    }

    /**
     * Callback used with `addIsFullyInitializedCallback`; it receives this connector once the
     * startup requests have been processed.
     */
    public interface IsFullyInitializedCallback {
        void onPurchaseConnectorIsFullyInitialized(PurchaseConnector purchaseConnector);
    }

    /**
     * Creating an instance starts its own thread immediately; that thread drains the queue in FIFO
     * order and ends as soon as it finds the queue empty.
     */
    private class BillingRequestThread implements Runnable {
        private BillingRequestThread() {
            new Thread(this).start();
        }

        @Override
        public void run() {
            BillingRequest request;
            // Polling under the same lock as `addBillingRequest` keeps its emptiness check
            // consistent with what this thread takes.
            synchronized (activeBillingRequests) {
                request = activeBillingRequests.poll();
            }
            while (request != null) {
                // Requests run one after another on this background thread. They receive the
                // main-thread handler and whatever `billingService` holds at the moment each
                // request starts.
                request.conductRequest(handlerToPostRunnablesOnMainThread, PurchaseConnector.this,
                        billingService);

                synchronized (activeBillingRequests) {
                    request = activeBillingRequests.poll();
                }
            }
        }
    }
}
