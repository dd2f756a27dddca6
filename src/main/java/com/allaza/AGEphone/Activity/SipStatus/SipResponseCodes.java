/*
 * Static helpers for SIP status codes: a range test for the error classes, and a formatter that
 * joins a code with its reason text. When the call supplied no text, the formatter uses a fixed
 * table of common 4xx to 6xx phrases. The table is filled once in the static initializer and only
 * read after that.
 */
package com.allaza.AGEphone.Activity.SipStatus;

import android.text.TextUtils;
import android.util.SparseArray;

/**
 * SIP response codes (RFC 3261): which ones are errors, and their text.
 */
public class SipResponseCodes {

    /**
     * Keyed by code; codes missing here, such as 402 or any 1xx to 3xx code, give no standard
     * text.
     */
    private static final SparseArray<String> REASON_PHRASES = new SparseArray<String>();

    static {
        REASON_PHRASES.put(400, "Bad Request");
        REASON_PHRASES.put(401, "Unauthorized");
        REASON_PHRASES.put(403, "Forbidden");
        REASON_PHRASES.put(404, "Not Found");
        REASON_PHRASES.put(405, "Method Not Allowed");
        REASON_PHRASES.put(407, "Proxy Authentication Required");
        REASON_PHRASES.put(408, "Request Timeout");
        REASON_PHRASES.put(410, "Gone");
        REASON_PHRASES.put(480, "Temporarily Unavailable");
        REASON_PHRASES.put(481, "Call/Transaction Does Not Exist");
        REASON_PHRASES.put(484, "Address Incomplete");
        REASON_PHRASES.put(486, "Busy Here");
        REASON_PHRASES.put(487, "Request Terminated");
        REASON_PHRASES.put(488, "Not Acceptable Here");
        REASON_PHRASES.put(500, "Server Internal Error");
        REASON_PHRASES.put(501, "Not Implemented");
        REASON_PHRASES.put(502, "Bad Gateway");
        REASON_PHRASES.put(503, "Service Unavailable");
        REASON_PHRASES.put(504, "Server Time-out");
        REASON_PHRASES.put(600, "Busy Everywhere");
        REASON_PHRASES.put(603, "Decline");
        REASON_PHRASES.put(604, "Does Not Exist Anywhere");
        REASON_PHRASES.put(606, "Not Acceptable");
    }

    /**
     * A final response of class 4xx, 5xx or 6xx is an error.
     */
    public static boolean isErrorResponse(int code) {
        // Covers 400 to 699 inclusive; provisional, success and redirect codes return false, as
        // does any value outside the range.
        return (code >= 400) && (code < 700);
    }

    /**
     * The code with the status text the call reported, or with the standard text when none came.
     */
    public static String getSipResponseCodeText(int code, String lastStatusText) {
        String text = lastStatusText;
        if (TextUtils.isEmpty(text)) {
            // A missing code gives the empty default rather than null, so the check below treats
            // both cases alike.
            text = REASON_PHRASES.get(code, "");
        }
        // Examples: (486, null) gives "486 Busy Here"; (486, "Busy") gives "486 Busy"; (499, "")
        // gives "499", since the table has no entry for 499.
        return TextUtils.isEmpty(text) ? String.valueOf(code) : code + " " + text;
    }
}
