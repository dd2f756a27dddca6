/*
 * Groups the callback interfaces for purchase-related changes: ad-free ownership, transfer
 * availability, any single catalog item change, and billing support, each receiving the new
 * boolean state or the changed item.
 */
package com.allaza.AGEphone.InAppPurchase;

public class PurchaseItemChangeListeners {
    public interface AdFreePurchaseItemChangeListener {
        public void onAdFreePurchaseItemChange(boolean isAdFreePurchased);
    }

    public interface TransferAvailabilityListener {
        public void onTransferAvailabilityUpdate(boolean isTransferAvailable);
    }

    public interface GeneralPurchaseItemChangeListener {
        public void onPurchaseItemChange(PurchaseItemCatalog.PurchaseItem item);
    }

    public interface BillingSupportedChangeListener {
        public void onBillingSupportedChanged(boolean isBillingSupported);
    }
}
