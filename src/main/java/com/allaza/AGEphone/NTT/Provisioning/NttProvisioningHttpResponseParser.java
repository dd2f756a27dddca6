package com.allaza.AGEphone.NTT.Provisioning;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Helper.ManagedLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Parser for the NTT provisioning HTTP server Responses.
 */
public class NttProvisioningHttpResponseParser {
    private static final String LOG_TAG = "NttProvisioningHttpResponseParser";

    // Keys used in response strings
    private static final String KEY_RESPONSE_CODE = "ResultCode";
    private static final String KEY_SIP_DOMAIN = "sip_domain";
    private static final String KEY_CONF_LIST = "ConfList";
    private static final String KEY_SIP_EXTENSION = "ip_tel_num";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_USER_NAME = "username";
    private static final String KEY_SIP_SERVER_ADDRESS = "sipsv_addr";
    private static final String KEY_SIP_SERVER_PORT = "sipsv_port";
    private static final String KEY_REGISTRAR_SERVER_ADDRESS = "regsv_addr";
    private static final String KEY_REGISTRAR_SERVER_PORT = "regsv_port";

    private static final String CONF_LIST_DELIMITER = ",";


    /**
     * Parses the extension list reply. responseCode is -1 when ResultCode is absent and -2 when
     * ResultCode is 0 but ConfList is missing or empty. Only the first listed extension is kept;
     * for example, "ConfList=101,102" gives extensionId "101". isValid is set only on that success
     * path.
     */
    public static NttProvisioningData parseExtensionListResponse(String responseStr) {
        // Parsing key-value pairs
        HashMap<String, String> responseKeyValues = parseKeyValuePairs(responseStr);
        NttProvisioningData responseData = new NttProvisioningData();

        // Perform test for ResultCode first
        int defaultIntValue = -1;
        // The -1 default keeps a reply without ResultCode out of the success branch, which needs
        // exactly 0.
        int readIntValue = getIntValue(responseKeyValues, KEY_RESPONSE_CODE, defaultIntValue);
        responseData.responseCode = readIntValue;
        ManagedLog.d(LOG_TAG, "parseExtensionDataResponse() responseCode:" + responseData.responseCode);

        // If ResultCode is 0, populate other data, otherwise skip
        if (responseData.responseCode == 0) {
            // Retrieve the first extension from list
            ArrayList<String> extensionList =
                    parseComponentsSeparatedBy(responseKeyValues.get(KEY_CONF_LIST), CONF_LIST_DELIMITER);
            if (extensionList.size() == 0) {
                // Set response code to invalid numbers less than zero in case of list parsing error
                responseData.responseCode = -2;
                ManagedLog.e(LOG_TAG, "parseExtensionListResponse() " + KEY_CONF_LIST + " not found or empty");
            } else {
                // Retrieve extension and populate result data structure
                responseData.isValid = true;
                // The check above guarantees at least one element here.
                responseData.extensionId = extensionList.get(0);
                // update() runs only after extensionId is set, so whatever it derives sees the new
                // value.
                responseData.update();

                // Write log data
                responseData.printToLog();
            }
        }

        return responseData;
    }

    /**
     * Parses the extension data reply. Fields are read only when ResultCode is exactly 0. Empty
     * values only log a warning and do not clear isValid.
     */
    public static NttProvisioningData parseExtensionDataResponse(String responseStr) {
        // Parsing key-value pairs
        HashMap<String, String> responseKeyValues = parseKeyValuePairs(responseStr);
        NttProvisioningData responseData = new NttProvisioningData();

        // Perform test for ResultCode first
        int defaultIntValue = -1;
        int readIntValue = getIntValue(responseKeyValues, KEY_RESPONSE_CODE, defaultIntValue);
        responseData.responseCode = readIntValue;
        ManagedLog.d(LOG_TAG, "parseExtensionDataResponse() responseCode:" + responseData.responseCode);

        // If ResultCode is 0, populate other data, otherwise skip
        if (responseData.responseCode == 0) {

            // Read and test values
            responseData.sipDomain = getStringValue(responseKeyValues, KEY_SIP_DOMAIN);
            if (responseData.sipDomain.length() == 0) {
                ManagedLog.w(LOG_TAG, "parseExtensionDataResponse() sipDomain is invalid");
            }

            responseData.sipExtension = getStringValue(responseKeyValues, KEY_SIP_EXTENSION);
            if (responseData.sipExtension.length() == 0) {
                ManagedLog.w(LOG_TAG, "parseExtensionDataResponse() extension is invalid");
            }

            responseData.userName = getStringValue(responseKeyValues, KEY_USER_NAME);
            if (responseData.userName.length() == 0) {
                ManagedLog.w(LOG_TAG, "parseExtensionDataResponse() userName is invalid");
            }

            responseData.password = getStringValue(responseKeyValues, KEY_PASSWORD);
            if (responseData.password.length() == 0) {
                ManagedLog.w(LOG_TAG, "parseExtensionDataResponse() password is invalid");
            }

            responseData.sipServerAddress = getStringValue(responseKeyValues, KEY_SIP_SERVER_ADDRESS);
            if (responseData.sipServerAddress.length() == 0) {
                ManagedLog.w(LOG_TAG, "parseExtensionDataResponse() sipServerAddress is invalid");
            }

            responseData.sipServerPort = getStringValue(responseKeyValues, KEY_SIP_SERVER_PORT);
            if (responseData.sipServerPort.length() == 0) {
                ManagedLog.w(LOG_TAG, "parseExtensionDataResponse() sipServerPort is invalid");
            }

            responseData.sipServerPort = getStringValue(responseKeyValues, KEY_SIP_SERVER_PORT);
            if (responseData.sipServerPort.length() == 0) {
                ManagedLog.w(LOG_TAG, "parseExtensionDataResponse() sipServerPort is invalid");
            }

            responseData.registrarServerAddress = getStringValue(responseKeyValues, KEY_REGISTRAR_SERVER_ADDRESS);
            if (responseData.registrarServerAddress.length() == 0) {
                ManagedLog.w(LOG_TAG, "parseExtensionDataResponse() registrarServerAddress is invalid");
            }

            responseData.registrarServerPort = getStringValue(responseKeyValues, KEY_REGISTRAR_SERVER_PORT);
            if (responseData.registrarServerPort.length() == 0) {
                ManagedLog.w(LOG_TAG, "parseExtensionDataResponse() registrarServerPort is invalid");
            }

            // update() runs after all fields are assigned and before isValid is set, so printToLog
            // sees the final state.
            responseData.update();

            responseData.isValid = true;

            // Write log data
            responseData.printToLog();
        }

        return responseData;
    }

    /**
     * Splits the body into lines on '\n' and each line at its first '='. Empty lines are skipped. A
     * line without '=' gives an empty value. All the text after the first '=' becomes the value, so
     * "a=b=c" stores "b=c". A repeated key keeps the value from its last line.
     */
    private static HashMap<String, String> parseKeyValuePairs(String responseStr) {
        HashMap<String, String> keyValueList = new HashMap<>(10);

        // Use an string tokenizer for parsing the response
        StringTokenizer keyValueLinesTokenizer = new StringTokenizer(responseStr, "\n");

        while (keyValueLinesTokenizer.hasMoreTokens()) {
            // Retrieve next line
            String lineStr = keyValueLinesTokenizer.nextToken();

            // Parse line for key-value pair
            StringTokenizer stringTokenizer = new StringTokenizer(lineStr, "=");

            // Defaults keep a line with no '=' or no text from producing a null key or value.
            String key = "";
            String value = "";

            if (stringTokenizer.hasMoreTokens()) {
                key = stringTokenizer.nextToken();
            }

            if (stringTokenizer.hasMoreTokens()) {
                value = lineStr.substring(lineStr.indexOf('=') + 1);
            }

            if (AGEphoneProfile.isDebug()) {
                // Do not write the password to the log
                String loggedValue = KEY_PASSWORD.equals(key) ? "***" : value;
                ManagedLog.d(LOG_TAG, "parseKeyValuePairs() Found key=" + key + ", value=" + loggedValue);
            }

            // Add to key-value store
            keyValueList.put(key, value);
        }

        return keyValueList;
    }

    /**
     * Returns the non-empty pieces between delimiters, so "101,,102" gives [101, 102]. A null
     * input gives an empty list, which parseExtensionListResponse treats as a list error.
     */
    private static ArrayList<String> parseComponentsSeparatedBy(String inputStr, String delimiter) {
        ArrayList<String> componentList = new ArrayList<>();

        // A missing input yields an empty list
        if (inputStr == null) {
            return componentList;
        }

        // Use an string tokenizer for parsing the input
        StringTokenizer stringTokenizer = new StringTokenizer(inputStr, delimiter);

        while (stringTokenizer.hasMoreTokens()) {
            // Retrieve next component
            String component = stringTokenizer.nextToken();

            if (AGEphoneProfile.isDebug()) {
                ManagedLog.debugPrint(LOG_TAG, "parseComponentsSeparatedBy() Found value=" + component +
                        " (delimiter=" + delimiter + ")");
            }

            // Add to component list
            componentList.add(component);
        }

        return componentList;
    }

    /**
     * Returns "" when the key is absent, so a missing value is handled like an empty one.
     */
    private static String getStringValue(HashMap<String, String> keyValues, String key) {
        String strValue = keyValues.get(key);
        return (strValue != null) ? strValue : "";
    }

    /**
     * Returns defaultValue only when the key is absent. A present value goes straight to
     * Integer.parseInt.
     */
    private static int getIntValue(HashMap<String, String> keyValues, String key, int defaultValue) {
        int intValue = defaultValue;

        // Get value from map
        String strValue = keyValues.get(key);
        if (strValue != null) {
            // Parse string to int
            intValue = Integer.parseInt(strValue);

            if (AGEphoneProfile.isDebug()) {
                ManagedLog.debugPrint(LOG_TAG, "getIntValue() stringValue=" + strValue + ", intValue=" + intValue);
            }
        } else {
            // Log warning
            ManagedLog.w(LOG_TAG, "getIntValue() key=" + key + " not found, returning default value="
                    + defaultValue);
        }

        return intValue;
    }
}
