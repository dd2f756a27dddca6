/*
 * Stand-in for the app store's in-app billing service (test and start class path only): billing is
 * supported, nothing can be bought here and no item is owned. Only a test's own call to
 * setItemOwned may add an owned item.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Unlike the store's service: any version or type is supported, every buy is refused (code 4), and
 * owned ids come without purchase data or signatures.
 */
public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;

	private final ArrayList<String> ownedItemIds = new ArrayList<String>();

	public void setItemOwned(String itemId) {
		ownedItemIds.add(itemId);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return RESULT_OK;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(ownedItemIds));
		return result;
	}
}
