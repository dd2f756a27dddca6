/*
 * Models one request to the in-app billing service as an object whose work runs off the main
 * thread and whose result is reported on the main thread. The shared conductRequest(Handler, ...)
 * entry point checks that the service is bound and delegates to the subclass's
 * conductRequest(connector, service). It stores the success flag and then posts the optional
 * callback through the given handler. One subclass asks whether in-app billing is supported, the
 * other fetches the ids of owned items; each keeps its answer in a field the callback reads from
 * the request it is handed.
 */
package com.allaza.AGEphone.InAppPurchase;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public abstract class BillingRequest {

    private static final String LOG_TAG = "BillingRequest";

    private BillingRequestType billingRequestType;
    private BillingRequestCallback billingRequestCallbackOrNull;
    /**
     * Assigned on the calling thread before the callback is posted, then read inside the posted
     * Runnable; every conductRequest() call overwrites it in both branches.
     */
    private boolean requestWasSuccessful = false;

    protected BillingRequest(BillingRequestType billingRequestType, BillingRequestCallback billingRequestCallbackOrNull) {
        this.billingRequestType = billingRequestType;
        this.billingRequestCallbackOrNull = billingRequestCallbackOrNull;
    }

    /**
     * Passes this request itself to the callback so the subclass result getters can be read there;
     * with a null callback nothing happens.
     */
    protected void informBillingRequestCallbackIfApplicable(boolean requestWasSuccessFul) {
        if (billingRequestCallbackOrNull != null) {
            billingRequestCallbackOrNull.handleBillingRequestFinished(requestWasSuccessFul, this);
        }
    }

    /**
     * When the service is null the subclass step is skipped and the request counts as failed, so
     * subclass implementations only ever see a non-null service.
     */
    void conductRequest(Handler handlerToPostRunnablesOnMainThread, PurchaseConnector purchaseConnector, IInAppBillingService inAppBillingService) {
        ManagedLog.iTagged(LOG_TAG, "IN_APP_PURCHASE", "Running billing request on background thread...");

        if (inAppBillingService == null) {
            ManagedLog.wTagged(LOG_TAG, "IN_APP_PURCHASE", "Billing service is currently not running!");
            requestWasSuccessful = false;
        } else {
            requestWasSuccessful = conductRequest(purchaseConnector, inAppBillingService);
        }

        // The null check is repeated inside informBillingRequestCallbackIfApplicable(); this outer
        // one only avoids posting a Runnable that would do nothing.
        if (billingRequestCallbackOrNull != null) {
            // make sure handleBillingRequestFinished() is called on main thread
            handlerToPostRunnablesOnMainThread.post(new Runnable() {
                @Override
                public void run() {
                    informBillingRequestCallbackIfApplicable(requestWasSuccessful);
                }
            });
        }
    }

    /**
     * Returns whether the request completed; what counts as success differs per subclass.
     */
    protected abstract boolean conductRequest(PurchaseConnector purchaseConnector, IInAppBillingService inAppBillingService);

    enum BillingRequestType {
        IS_BILLING_SUPPORTED,
        UPDATE_PURCHASES,
        PURCHASE
    }

    // T_HIS_BILLING_REQUEST_CLASS needs to be BillingRequest or if used with BillingRequest.IsBillingSupportedBillingRequest cast
    public interface BillingRequestCallback<T_HIS_BILLING_REQUEST_CLASS extends BillingRequest> {
        /**
         * Invoked on the main thread; the second argument is the finished request, so its result
         * getters can be read here.
         */
        void handleBillingRequestFinished(boolean requestWasSuccessful, T_HIS_BILLING_REQUEST_CLASS thisBillingRequest);
    }

    public static class IsBillingSupportedBillingRequest extends BillingRequest {

        /**
         * Stays null until the service answers; after a RemoteException it is still null, the
         * unknown case.
         */
        private Boolean isBillingSupportedOrNullIfUnknown = null;

        public IsBillingSupportedBillingRequest(BillingRequestCallback<IsBillingSupportedBillingRequest> billingRequestCallbackOrNull) {
            super(BillingRequestType.IS_BILLING_SUPPORTED, billingRequestCallbackOrNull);
        }

        @Override
        public boolean conductRequest(PurchaseConnector purchaseConnector, IInAppBillingService inAppBillingService) {
            ManagedLog.iTagged(LOG_TAG, "IN_APP_PURCHASE", "Checking if billing is supported...");

            try {
                ManagedLog.dTagged(LOG_TAG, "IN_APP_PURCHASE", "Querying billing service whether billing is supported on this device");

                Consts.ResponseCode responseCode = Consts.ResponseCode.fromInt(inAppBillingService.isBillingSupported(Consts.BILLING_LIBRARY_API_VERSION_IN_USE,
                        ApplicationBase.getApplicationPackageName(),
                        Consts.BILLING_TYPE_INAPP
                ));
                // Any code other than RESULT_OK, including values mapped to RESULT_UNKNOWN, means
                // unsupported; the method still returns true because the service did answer.
                isBillingSupportedOrNullIfUnknown = (responseCode == Consts.ResponseCode.RESULT_OK);

                ManagedLog.dTagged(LOG_TAG, "IN_APP_PURCHASE", "Received reply from billing service (%s), isBillingSupported: %b", responseCode, isBillingSupportedOrNullIfUnknown);

                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
                ManagedLog.wTagged(LOG_TAG, "IN_APP_PURCHASE", "Error while communicating with billing service");

                return false;
            }
        }

        public Boolean isBillingSupportedOrNullIfUnknown() {
            return isBillingSupportedOrNullIfUnknown;
        }
    }

    public static class UpdatePurchasesBillingRequest extends BillingRequest {

        /**
         * Set only on RESULT_OK, so null means the query failed or was rejected; the return value
         * of conductRequest() is derived from it.
         */
        private ArrayList<String> ownedItemIdListOrNull = null;

        public UpdatePurchasesBillingRequest(BillingRequestCallback<UpdatePurchasesBillingRequest> billingRequestCallbackOrNull) {
            super(BillingRequestType.UPDATE_PURCHASES, billingRequestCallbackOrNull);
        }

        @Override
        public boolean conductRequest(PurchaseConnector purchaseConnector, IInAppBillingService inAppBillingService) {
            ManagedLog.dTagged(LOG_TAG, "IN_APP_PURCHASE", "Querying for current purchases");

            try {
                Bundle purchaseInfoBundleFromBillingService = inAppBillingService.getPurchases(Consts.BILLING_LIBRARY_API_VERSION_IN_USE,
                        ApplicationBase.getApplicationPackageName(),
                        Consts.BILLING_TYPE_INAPP,
                        null
                );

                Consts.ResponseCode responseCodeFromBillingService = Consts.ResponseCode.fromInt(purchaseInfoBundleFromBillingService.getInt(Consts.BILLING_IDENTIFIER_RESPONSE_CODE));

                ManagedLog.dTagged(LOG_TAG, "IN_APP_PURCHASE", "Received result, response code: %s", responseCodeFromBillingService);

                if (responseCodeFromBillingService == Consts.ResponseCode.RESULT_OK) {
                    // An absent key makes Bundle.getStringArrayList() return null, which is then
                    // reported as failure.
                    ownedItemIdListOrNull = purchaseInfoBundleFromBillingService.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                ManagedLog.wTagged(LOG_TAG, "IN_APP_PURCHASE", "Error while communicating with billing service");
            }

            return ownedItemIdListOrNull != null;
        }

        public ArrayList<String> getOwnedItemIdListOrNull() {
            return ownedItemIdListOrNull;
        }
    }


}
