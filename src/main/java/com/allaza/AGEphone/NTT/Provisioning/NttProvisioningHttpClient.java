/*
 * Fetches provisioning data over HTTP in two chained steps: a GET for the extension list, then a
 * POST that sends the WiFi MAC address and the extension id taken from the list reply.
 * requestProvisioningData starts the chain. The base client calls back onResponse or onError, and
 * pendingRequestType ties each reply to the step that produced it. Every run ends in onSuccess or
 * onFailure, which reset the state to idle and hand the final data to the listener set beforehand.
 * Test setters can replace the server address and either URL suffix.
 */
package com.allaza.AGEphone.NTT.Provisioning;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.Data.Provisioning.HttpClient;
import com.allaza.AGEphone.Activity.Data.Provisioning.OnHttpClientListener;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.NetworkConnection;

import java.util.HashMap;
import java.util.List;

/**
 * This class is responsible to receive data from the provisioning server via HTTP.
 * A request is started by calling requestProvisioningData.
 *
 * HTTP-AGE <-> Prov-Server
 *      -> cas_tel_list
 *      <- extension list (parsed into NttProvisioningData)
 *      -> cas_tel_conf
 *      <- extension data (parsed into NttProvisioningData)
 */
public class NttProvisioningHttpClient extends HttpClient implements OnHttpClientListener
{
    private static final String LOG_TAG = "NttProvisioningHttpClient";
    private static final String URL_SUFFIX_EXTENSION_LIST = "cas_tel_list/";
    private static final String URL_SUFFIX_EXTENSION_DATA = "cas_tel_conf/";
    private static final String DEFAULT_SERVER_ADDRESS = "192.168.1.1";
    private static final int MIN_SERVER_ADDRESS_LENGTH = 2; // an address should at least have some length
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int DEFAULT_READ_TIMEOUT_MILLIS = 10000;

    /**
     * Records which reply is awaited, with NONE meaning idle. onResponse dispatches on it, so it
     * must be set before each asyncRequest.
     */
    private NttRequestType pendingRequestType = NttRequestType.NONE;
    /**
     * Replaced in the constructor by any non-empty argument, then reset to the default if the
     * result is too short.
     */
    private String serverAddress = DEFAULT_SERVER_ADDRESS;
    private String macAddress = "";

    /**
     * When non-empty, these replace the matching standard suffix in generateUrl.
     */
    private String extensionListUrlSuffixForTest = "";
    private String extensionDataUrlSuffixForTest = "";

    /**
     * Replaced on each list request and by each parsed reply. It carries the extension id from the
     * list step into the data request body.
     */
    private NttProvisioningData provisioningData = new NttProvisioningData();
    private OnRequestProvisioningDataResultListener resultListener = null;

    public NttProvisioningHttpClient(String serverAddress, String username, String password)
    {
        super(username, password);

        super.setDefaultConnectTimeoutMillis(DEFAULT_CONNECT_TIMEOUT_MILLIS);
        super.setDefaultReadTimeoutMillis(DEFAULT_READ_TIMEOUT_MILLIS);
        super.setOnHttpClientListener(this);

        pendingRequestType = NttRequestType.NONE;
        // An empty argument keeps the default. A one-character argument such as "a" is accepted
        // here and then replaced by the default just below.
        if (serverAddress.length() > 0)
            this.serverAddress = serverAddress;
        resultListener = null;
        provisioningData = new NttProvisioningData();
        // The MAC address is read only once, here. requestProvisioningData refuses to start if
        // none was found.
        retrieveMacAddress();
        if (this.serverAddress.length() < MIN_SERVER_ADDRESS_LENGTH)
            this.serverAddress = DEFAULT_SERVER_ADDRESS;

        printToLog();
    }

    /**
     * retrieveMacAddress retrieves Mac address of the first detected wifi connection and writes it to macAddress
     */
    private void retrieveMacAddress()
    {
        // Only the first WiFi connection in enumeration order is used. If there is none,
        // macAddress stays empty.
        List<NetworkConnection> networkConnectionList = NetworkConnection.enumerateNetworkConnections();
        for( int i = 0; i < networkConnectionList.size(); ++i )
        {
            if( networkConnectionList.get( i ).getNetworkType() == NetworkConnection.NetworkType.WIFI )
            {
                macAddress = networkConnectionList.get( i ).getMacAddressWithoutColons();
                break;
            }
        }
    }

    /**
     * Print all data of this class to the logfile.
     */
    public void printToLog()
    {
        if( AGEphoneProfile.isDebug() )
        {
            ManagedLog.d(LOG_TAG, "NttProvisioningHttpClient() : pendingRequestType=" + pendingRequestType + ", serverAddress=" + serverAddress + ", macAddress=" + macAddress + ", extensionListUrlSuffixForTest=" + extensionListUrlSuffixForTest + ", extensionDataUrlSuffixForTest=" + extensionDataUrlSuffixForTest);

            // print data of NttProvisioningData
            provisioningData.printToLog();
        }
    }

    /**
     * setExtensionListUrlSuffixForTest sets the url suffix for test
     */
    public void setExtensionListUrlSuffixForTest(String urlSuffix)
    {
        ManagedLog.d(LOG_TAG, "extensionListUrlSuffix was set to " + urlSuffix + " for test");
        extensionListUrlSuffixForTest = urlSuffix;
    }

    /**
     * setExtensionDataUrlSuffixForTest sets the url suffix for test
     */
    public void setExtensionDataUrlSuffixForTest(String urlSuffix)
    {
        ManagedLog.d(LOG_TAG, "extensionDataUrlSuffix was set to " + urlSuffix + " for test");
        extensionDataUrlSuffixForTest = urlSuffix;
    }

    /**
     * setServerAddressForTest sets the server address for test
     */
    public void setServerAddressForTest(String serverAddress)
    {
        ManagedLog.d(LOG_TAG, "serverAddress was set to " + serverAddress + " for test");
        // Unlike the constructor, this setter applies no length check and no default.
        this.serverAddress = serverAddress;
    }

    /**
     * Sets the resultListener for the result of any requestProvisioningData call.
     * @param resultListener listener which will be informed about the result.
     */
    public void setOnRequestProvisioningDataResultListener(OnRequestProvisioningDataResultListener resultListener)
    {
        this.resultListener = resultListener;
    }

    /**
     * Starts the request of provisioning data from the ntt provisioning server.
     * It can only be called once without calling onError or onResponse first.
     *
     * @return True if the request was successful started, false otherwise.
     */
    public boolean requestProvisioningData()
    {
        boolean success = false;
        // Blocks overlapping runs. pendingRequestType returns to NONE only in onFailure or
        // onSuccess.
        if( pendingRequestType != NttRequestType.NONE )
        {
            ManagedLog.w(LOG_TAG, "requestProvisioningData() pending request in progress!");
        }
        else
        if( macAddress.length() == 0 )
        {
            // the extension data request requires the MAC address, so provisioning is skipped without it
            ManagedLog.w(LOG_TAG, "requestProvisioningData() No WiFi MAC Address found, skipping provisioning");
        }
        else
        {
            ManagedLog.d(LOG_TAG, "requestProvisioningData() starting request");
            success = true;
            // Only the first step starts here. The data request follows from onResponse once the
            // list reply parses as valid.
            retrieveExtensionList();
        }
        return success;
    }

    /**
     * Starts an asynchronous request of cas_tel_list.
     */
    private void retrieveExtensionList()
    {
        ManagedLog.d(LOG_TAG, "retrieveExtensionList()");
        // Set before generateUrl is called, because generateUrl picks the suffix from it.
        pendingRequestType = NttRequestType.EXTENSION_LIST;
        // A fresh object drops any result left over from an earlier run.
        provisioningData = new NttProvisioningData();

        String url = generateUrl();
        String body = "";
        HashMap<String, String> propertyKeyValuePairs = new HashMap<String, String>(10);
        propertyKeyValuePairs.put("Content-Type", "application/x-www-form-urlencoded");
        // The request is a GET with an empty body, and the Content-Type header is still added.
        asyncRequest( url, body, propertyKeyValuePairs, MethodType.METHOD_TYPE_GET );
    }

    /**
     * Starts an asynchronous request of cas_tel_conf using the MAC address and the extension id as content.
     */
    private void retrieveExtensionData()
    {
        ManagedLog.d(LOG_TAG, "retrieveExtensionData()");
        pendingRequestType = NttRequestType.EXTENSION_DATA;

        String kCAS_TYPE = "id";
        String kEX_TYPE = "ip_tel_num";
        String kTERM_TYPE = "term_type";

        // term_type is always sent as 1
        String body = kCAS_TYPE + "=" + macAddress;
        // For example, MAC "0a1b2c3d4e5f" with extension id "3" gives the body
        // id=0a1b2c3d4e5f&ip_tel_num=3&term_type=1.
        body += "&" + kEX_TYPE + "=" + provisioningData.extensionId;
        body += "&" + kTERM_TYPE + "=" + "1";
        String url = generateUrl();
        HashMap<String, String> propertyKeyValuePairs = new HashMap<String, String>(10);
        propertyKeyValuePairs.put("Content-Type", "application/x-www-form-urlencoded");
        asyncRequest( url, body, propertyKeyValuePairs, MethodType.METHOD_TYPE_POST );
    }

    /**
     * Generates a url for the pendingRequestType.
     */
    private String generateUrl()
    {
        // The switch replaces the standard suffix only when a test suffix is set. For NONE the
        // suffix stays empty.
        String urlSuffix = getSuffixForRequestType(pendingRequestType);
        switch( pendingRequestType )
        {
            case EXTENSION_LIST:
                if( extensionListUrlSuffixForTest.length() > 0 )
                {
                    urlSuffix = extensionListUrlSuffixForTest;
                }
                break;
            case EXTENSION_DATA:
                if( extensionDataUrlSuffixForTest.length() > 0 )
                {
                    urlSuffix = extensionDataUrlSuffixForTest;
                }
                break;
            case NONE:
                break;
        }

        // Always plain http to serverAddress followed by the suffix. With no test suffix, the list
        // request ends in cas_tel_list/.
        String url = String.format( "http://%s/%s", serverAddress, urlSuffix );

        ManagedLog.d(LOG_TAG, "generateUrl() generated url " + url + " for pendingRequestType " + pendingRequestType);

        return url;
    }

    /**
     * getSuffixForRequestType returns suffix string for request type.
     */
    private static String getSuffixForRequestType(NttRequestType requestType)
    {
        String suffixString = "";
        switch( requestType )
        {
            case EXTENSION_LIST:
                suffixString = URL_SUFFIX_EXTENSION_LIST;
                break;
            case EXTENSION_DATA:
                suffixString = URL_SUFFIX_EXTENSION_DATA;
                break;
            case NONE:
                break;
        }
        return suffixString;
    }

    @Override
    public void onResponse(String responseMessage)
    {
        String text = "onResponse() pending requestType is " + pendingRequestType + ". ";

        // The raw reply is logged only when the debug flag is set. Otherwise only its arrival is
        // noted.
        if( AGEphoneProfile.isDebug() )
        {
            ManagedLog.d(LOG_TAG, text + "Received Http Response: " + responseMessage);
        }
        else
        {
            ManagedLog.d(LOG_TAG, text + "Received Http response...");
        }

        switch (pendingRequestType)
        {
            case EXTENSION_LIST:
                // A valid list reply leads straight into the data request and keeps the client
                // busy. An invalid one ends the run through onFailure.
                provisioningData = NttProvisioningHttpResponseParser.parseExtensionListResponse(responseMessage);
                if (provisioningData.isValid)
                {
                    retrieveExtensionData();
                }
                else
                {
                    onFailure(provisioningData);
                }
                break;
            case EXTENSION_DATA:
                // The parsed data replaces the list result, so the listener receives this second
                // object, not the list reply.
                provisioningData = NttProvisioningHttpResponseParser.parseExtensionDataResponse(responseMessage);
                if (provisioningData.isValid)
                {
                    onSuccess(provisioningData);
                }
                else
                {
                    onFailure(provisioningData);
                }
                break;
            // A reply that arrives while idle is dropped, and the listener is not called.
            case NONE:
                break;
        }
    }

    @Override
    public void onError()
    {
        ManagedLog.d(LOG_TAG, "onError() pending requestType is " + pendingRequestType);
        // A transport error reports a new default object, so the listener sees responseCode
        // ID_INVALID and never any partly parsed data.
        onFailure(new NttProvisioningData());
    }

    /**
     * onFailure informs the result listener that the provisioning has failed.
     */
    private void onFailure(NttProvisioningData data)
    {
        ManagedLog.d(LOG_TAG, "onFailure() request failed. notifying listener");
        // Resetting to NONE before notifying lets the listener start a new request from inside its
        // callback.
        pendingRequestType = NttRequestType.NONE;
        try
        {
            // Set on whatever object is passed in, so the listener always sees isValid false on
            // this path.
            data.isValid = false;
            resultListener.onRequestProvisioningDataResult(data);
        }
        catch( Exception e )
        {
            // Exceptions raised while notifying are printed and not rethrown. The request state
            // was already reset above.
            e.printStackTrace();
        }
    }

    /**
     * onSuccess informs the result listener that the provisioning has successfully finished.
     */
    private void onSuccess(NttProvisioningData data)
    {
        ManagedLog.d(LOG_TAG, "onSuccess() request succeeded. notifying listener");
        // Same order as onFailure: the state returns to idle before the listener runs.
        pendingRequestType = NttRequestType.NONE;
        try
        {
            resultListener.onRequestProvisioningDataResult(data);
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * An enumeration of the different request types.
     */
    private enum NttRequestType
    {
        /**
         * NONE is the idle state. The other two values name the reply that is currently awaited.
         */
        NONE,
        EXTENSION_LIST,
        EXTENSION_DATA
    }
}
