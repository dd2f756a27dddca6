/*
 * Holds the fixed set of in-app purchase items and tracks whether each one is owned. Items are
 * collected through the nested builder, which resolves string resource ids into names and
 * descriptions. The package-level build step then creates the catalog and drops any item whose id
 * or type was already used. Purchase reports and single state updates pass through the catalog
 * into each item, and only an actual change of ownership is forwarded to the PurchaseConnector.
 * Lookups by id or by type read the two maps filled in the constructor.
 */
package com.allaza.AGEphone.InAppPurchase;

import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchaseItemCatalog {

    public static class PurchaseItem {
        private PurchaseItemType itemType;
        private final String itemId;
        private final String name;
        private final CharSequence description;
        private OwnershipState ownershipState;
        private long lastChangeTimestamp;
        private boolean isManagedByBillingLibrary;

        /**
         * The name and description texts are resolved once, here at construction, and every item
         * starts with the current time as its last change.
         */
        public PurchaseItem(PurchaseItemType itemType, String itemId, int nameStringResourceId, int descriptionStringResourceId,
                            boolean isManagedByBillingLibrary) {
            this.itemType = itemType;
            this.itemId = itemId;
            this.name = StringFormatter.getString(nameStringResourceId);
            this.description = StringFormatter.getText(descriptionStringResourceId);
            // PENDING differs from both reported states, so the first OWNED or NOT_OWNED update on
            // an item always counts as a change and is forwarded.
            this.ownershipState = OwnershipState.PENDING;
            this.lastChangeTimestamp = System.currentTimeMillis();
            this.isManagedByBillingLibrary = isManagedByBillingLibrary;
        }

        /**
         * Sets the new state and refreshes the timestamp even when the state is unchanged. The
         * return value tells the catalog whether the connector should be notified.
         */
        private boolean updateOwnershipState(OwnershipState ownershipState) {
            boolean isChanged;

            isChanged = (this.ownershipState != ownershipState);
            this.ownershipState = ownershipState;
            lastChangeTimestamp = System.currentTimeMillis();

            return isChanged;
        }

        /**
         * Only OWNED counts here; PENDING and NOT_OWNED both give false.
         */
        public boolean IsOwned() {
            return (ownershipState == OwnershipState.OWNED);
        }

        public String getItemId() {
            return itemId;
        }

        public PurchaseItemType getItemType() { return itemType; }

        public String getName() {
            return name;
        }

        public CharSequence getDescription() {
            return description;
        }

        public OwnershipState getOwnershipState() {
            return ownershipState;
        }

        public long getLastChangeTimestamp() {
            return lastChangeTimestamp;
        }

        public boolean isManagedByBillingLibrary() {
            return isManagedByBillingLibrary;
        }
    }

    /**
     * Collects items in insertion order. Duplicate ids or types are not checked here but in the
     * catalog constructor.
     */
    public static class PurchaseItemCatalogBuilder {
        private List<PurchaseItem> items = new LinkedList<>();
        private boolean isItemAddingFinished = false;

        public PurchaseItemCatalogBuilder addPurchaseItem(PurchaseItemType itemType, String itemId, int nameStringResourceId,
                                                          int descriptionStringResourceId, boolean isManagedByBillingLibrary) {
            // After finishItemAdding the item is not added and the attempt is reported as a BUG.
            // The builder is still returned, so chained calls keep running.
            if (isItemAddingFinished) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Trying to add an item but item adding is already complete!");
            } else {
                items.add(new PurchaseItem(itemType, itemId, nameStringResourceId, descriptionStringResourceId, isManagedByBillingLibrary));
            }

            return this;
        }

        public PurchaseItemCatalogBuilder addAdFreePurchaseItem(String itemId) {
            return addPurchaseItem(PurchaseItemType.AD_FREE, itemId, R.string.purchase_item_ad_free, R.string.purchase_item_description_ad_free, true);
        }

        public PurchaseItemCatalogBuilder addTransferPurchaseItem(String itemId) {
            return addPurchaseItem(PurchaseItemType.TRANSFER, itemId, R.string.purchase_item_transfer, R.string.purchase_item_description_transfer,
                    true);
        }

        /**
         * Uses the fixed trial id and marks the item as not managed by the billing library, so
         * purchase reports never reset it to NOT_OWNED.
         */
        public PurchaseItemCatalogBuilder addTransferTrialPurchaseItem() {
            return addPurchaseItem(PurchaseItemType.TRANSFER_TRIAL, TransferTrialItem.ITEM_ID, R.string.purchase_item_transfer_trial,
                    R.string.purchase_item_description_transfer_trial, false);
        }

        public void finishItemAdding() {
            isItemAddingFinished = true;
        }

        /* package */ PurchaseItemCatalog build(PurchaseConnector purchaseConnector) {
            return new PurchaseItemCatalog(purchaseConnector, items);
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }
    }

    public static enum PurchaseItemType {
        AD_FREE,
        TRANSFER,
        TRANSFER_TRIAL
    }

    public static enum OwnershipState {
        OWNED,
        NOT_OWNED,
        PENDING
    }

    private final static String LOG_TAG = "PurchaseItemCatalog";

    private PurchaseConnector purchaseConnector;
    private List<PurchaseItem> items;
    /**
     * Together with itemTypeMapping, this ensures that each item id and each item type appears at
     * most once in the catalog.
     */
    private Map<String, PurchaseItem> itemIdMapping = new HashMap<>();
    private Map<PurchaseItemType, PurchaseItem> itemTypeMapping = new HashMap<>();

    /* package */ PurchaseItemCatalog(PurchaseConnector purchaseConnector, List<PurchaseItem> purchaseItems) {
        this.purchaseConnector = purchaseConnector;
        // Presized to the input count; skipped duplicates leave it shorter.
        this.items = new ArrayList<>(purchaseItems.size());

        for (PurchaseItem purchaseItem : purchaseItems) {
            // Duplicates are reported as BUG and skipped, so the first item with a given id or
            // type wins. For example, two AD_FREE items with different ids keep only the first.
            if (itemIdMapping.containsKey(purchaseItem.itemId)) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "ItemId was specified multiple times: %s",
                        purchaseItem.itemId);
            } else if (itemTypeMapping.containsKey(purchaseItem.itemType)) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "ItemType was specified multiple times: %s",
                        purchaseItem.itemType);
            } else {

                itemIdMapping.put(purchaseItem.itemId, purchaseItem);
                itemTypeMapping.put(purchaseItem.itemType, purchaseItem);
                items.add(purchaseItem);
            }
        }

        // The collections are wrapped only after filling, so the adds above still work, while
        // callers of getItems get a read-only list.
        itemIdMapping = Collections.unmodifiableMap(itemIdMapping);
        items = Collections.unmodifiableList(items);
    }

    /* package */ void handlePurchasedItemUpdate(List<String> purchasedItemIds) {
        // Treats the id list as the full set of billing-library purchases: listed items become
        // OWNED, every other billing-managed item becomes NOT_OWNED, and unmanaged items such as
        // the trial are left alone unless listed. For example, with AD_FREE and TRANSFER managed
        // and the list holding only the transfer id, TRANSFER becomes OWNED and AD_FREE becomes
        // NOT_OWNED.
        Set<PurchaseItem> catalogEntriesRemainingToHandle;

        // Check for each purchase item that is managed by billing library if it is still owned
        catalogEntriesRemainingToHandle = new HashSet<>();
        for (PurchaseItem catalogEntry : items) {
            if (catalogEntry.isManagedByBillingLibrary) {
                catalogEntriesRemainingToHandle.add(catalogEntry);
            }
        }

        // First update all entries which are handed as owned
        for (String purchasedItemId : purchasedItemIds) {
            PurchaseItem catalogEntry;

            catalogEntry = itemIdMapping.get(purchasedItemId);
            if (catalogEntry == null) {
                // Unknown ids are skipped with a warning. An empty list makes every managed item
                // NOT_OWNED.
                ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "Invalid item id was reported as purchased, skipping...");
                continue;
            }

            updateItemOwnershipState(catalogEntry, OwnershipState.OWNED);
            catalogEntriesRemainingToHandle.remove(catalogEntry);
        }

        // Now update all remaining entries as not owned
        for (PurchaseItem catalogEntry : catalogEntriesRemainingToHandle) {
            updateItemOwnershipState(catalogEntry, OwnershipState.NOT_OWNED);
        }
    }

    /* package */ void updateItemOwnershipState(String itemId, OwnershipState ownershipState) {
        // An unknown id only logs a warning and changes nothing.
        PurchaseItem item;

        item = itemIdMapping.get(itemId);
        if (item == null) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "Invalid item id in use (%s)", itemId);
            return;
        }

        updateItemOwnershipState(item, ownershipState);
    }

    /* package */ void updateItemOwnershipState(PurchaseItem item, OwnershipState ownershipState) {
        // The connector hears about an item only when its state actually differs, so repeated
        // OWNED reports cause a single notification.
        if (item.updateOwnershipState(ownershipState)) {
            // Only notify others if state has changed
            purchaseConnector.handlePurchaseItemChanged(item);
        }
    }

    /**
     * Returns null for an id that was never added or was dropped as a duplicate; the type lookup
     * below behaves the same way.
     */
    public PurchaseItem getItem(String itemId) {
        return itemIdMapping.get(itemId);
    }

    public PurchaseItem getItem(PurchaseItemType itemType) {
        return itemTypeMapping.get(itemType);
    }

    public List<PurchaseItem> getItems() {
        return items;
    }

    public boolean isItemAvailable(String itemId) {
        return itemIdMapping.containsKey(itemId);
    }

    public boolean isItemAvailable(PurchaseItemType itemType) {
        return itemTypeMapping.containsKey(itemType);
    }
}
