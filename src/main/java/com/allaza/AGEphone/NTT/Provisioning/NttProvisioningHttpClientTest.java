/*
 * Builds a provisioning client for a fixed host with fixed credentials, points it at alternative
 * list and config URL suffixes, registers one shared static instance as its result listener and
 * starts a request; the listener only logs the validity flag of the data it receives.
 */
package com.allaza.AGEphone.NTT.Provisioning;

import com.allaza.AGEphone.Helper.ManagedLog;

public class NttProvisioningHttpClientTest implements OnRequestProvisioningDataResultListener {
    private static final String LOG_TAG = "NttProvisioningHttpClientTest";

    private static NttProvisioningHttpClient client = null;
    private static NttProvisioningHttpClientTest instance = null;

    public static void runTest() {
        instance = new NttProvisioningHttpClientTest();
        client = new NttProvisioningHttpClient("192.168.0.234", "user", "password");
        // The listener and both suffixes are set before requestProvisioningData() so the request
        // uses them and reports back to this instance.
        client.setOnRequestProvisioningDataResultListener(instance);
        client.setExtensionListUrlSuffixForTest("list_responce.php");
        client.setExtensionDataUrlSuffixForTest("config_responce.php");
        client.requestProvisioningData();
    }

    @Override
    public void onRequestProvisioningDataResult(NttProvisioningData provisioningData) {
        ManagedLog.d(LOG_TAG, "onRequestProvisioningDataResult() success=" + provisioningData.isValid);
    }
}
