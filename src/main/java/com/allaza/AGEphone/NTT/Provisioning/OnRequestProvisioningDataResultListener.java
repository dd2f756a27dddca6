package com.allaza.AGEphone.NTT.Provisioning;

/**
 * Informed about the result of NttProvisioningHttpClient.requestProvisioningData.
 */
public interface OnRequestProvisioningDataResultListener
{
    /**
     * @param provisioningData received data, isValid is false if the provisioning failed
     */
    void onRequestProvisioningDataResult(NttProvisioningData provisioningData);
}
