package com.allaza.AGEphone.InAppPurchase;

import com.allaza.AGEphone.Helper.ManagedLog;

public class Consts {
    /**
     * Public and not final, so it can be switched at runtime. In PurchaseActivity it gates logging
     * of the help URL.
     */
    public static boolean DEBUG = false;

    /**
     * Integer codes as returned by the billing service. Each constant holds its wire value, and
     * toInt() gives it back.
     */
    public enum ResponseCode {
        RESULT_OK(0),
        RESULT_USER_CANCELED(1),
        RESULT_SERVICE_UNAVAILABLE(2),
        RESULT_BILLING_UNAVAILABLE(3),
        RESULT_ITEM_UNAVAILABLE(4),
        RESULT_DEVELOPER_ERROR(5),
        RESULT_ERROR(6),
        RESULT_UNKNOWN(7);              // not from Google: used for any value fromInt() does not know

        private static final String LOG_TAG = "ResponseCode";

        private final int intValue;

        ResponseCode(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Never returns null. Unmatched values such as 42 or -1 log a warning and give
         * RESULT_UNKNOWN. A literal 7 also gives RESULT_UNKNOWN, but without the warning.
         */
        public static ResponseCode fromInt(int intValue) {
            for (ResponseCode responseCode : ResponseCode.values()) {
                if (intValue == responseCode.intValue) {
                    return responseCode;
                }
            }

            ManagedLog.w(LOG_TAG, "fromInt() %d is not a valid ResponseCode value.", intValue);

            return RESULT_UNKNOWN;
        }

        public int toInt() {
            return intValue;
        }
    }

    /**
     * The Google Play API version AGEphone is programmed against.
     */
    public static final int BILLING_LIBRARY_API_VERSION_IN_USE = 3;

    /**
     * Package name AIDL identifier for the BILLING_TYPE parameter
     */
    public static final String BILLING_TYPE_INAPP = "inapp";

    /**
     * Package name AIDL identifier for the RESPONSE_CODE bundle value
     */
    public static final String BILLING_IDENTIFIER_RESPONSE_CODE = "RESPONSE_CODE";
}
