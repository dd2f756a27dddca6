/*
 * Keeps at most one login in flight. Each sendLoginRequest stores the code, PIN and handler in
 * fields and makes a new HttpClient, whose listener forwards answers only while that client is
 * still the latest one. A parsed response and a failure both go through informResultHandler, which
 * clears the handler before calling it, so each request is answered at most once and a cancelled
 * one not at all. The code and PIN are added to every result that reaches a handler.
 */
package com.allaza.AGEphone.Brastel;

import android.content.Context;

import com.allaza.AGEphone.Activity.Data.Provisioning.HttpClient;
import com.allaza.AGEphone.Activity.Data.Provisioning.OnHttpClientListener;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneBase.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Sends the login code and PIN of a card to the login server, which answers with the SIP account
 * of the card. The server's address is the string resource brastel_login_server_url. The request
 * is a form POST of code and pin; the response has one "name=value" line for each result, named as
 * in BRASTEL_RESULT_IDENTIFIER_SET. The result handler is called on the main thread.
 */
public class BrastelLoginClient implements OnHttpClientListener {

    private static final String LOG_TAG = "BrastelLoginClient";

    /** Result code for a request that got no answer from the server */
    public static final String RESULT_CODE_NO_CONNECTION = "-1";

    /**
     * The kinds of entry a result map may hold: LOGIN_CODE and LOGIN_PIN come from the request,
     * RESULT_CODE from the response or a failure, and the rest only from the response.
     */
    public static enum BrastelResultType {
        LOGIN_CODE, LOGIN_PIN, RESULT_CODE, SIP_DOMAIN_NAME, SIP_ACCOUNT, SIP_PASSWORD,
        SIP_REGISTRAR_ADDRESS, SIP_PROXY_ADDRESS, SIP_DISPLAY_NAME
    }

    public interface BrastelLoginResultHandler {
        /**
         * The map always holds LOGIN_CODE and LOGIN_PIN; other entries appear only if the server
         * sent them, so a missing key gives null.
         */
        void handleLoginResult(Map<BrastelResultType, String> loginResult);
    }

    /**
     * Names of the results, used as intent extras and in the server's response
     */
    public static final Map<BrastelResultType, String> BRASTEL_RESULT_IDENTIFIER_SET;

    static {
        // An EnumMap iterates in declaration order, and it is wrapped as unmodifiable so no caller
        // can change the names that parsing relies on.
        Map<BrastelResultType, String> identifiers = new EnumMap<BrastelResultType, String>(BrastelResultType.class);
        identifiers.put(BrastelResultType.LOGIN_CODE, "loginCode");
        identifiers.put(BrastelResultType.LOGIN_PIN, "loginPin");
        identifiers.put(BrastelResultType.RESULT_CODE, "resultCode");
        identifiers.put(BrastelResultType.SIP_DOMAIN_NAME, "sipDomainName");
        identifiers.put(BrastelResultType.SIP_ACCOUNT, "sipAccount");
        identifiers.put(BrastelResultType.SIP_PASSWORD, "sipPassword");
        identifiers.put(BrastelResultType.SIP_REGISTRAR_ADDRESS, "sipRegistrarAddress");
        identifiers.put(BrastelResultType.SIP_PROXY_ADDRESS, "sipProxyAddress");
        identifiers.put(BrastelResultType.SIP_DISPLAY_NAME, "sipDisplayName");
        BRASTEL_RESULT_IDENTIFIER_SET = Collections.unmodifiableMap(identifiers);
    }

    /**
     * These fields are shared between the request and the asynchronous callbacks, and a new
     * request overwrites all of them.
     */
    private String pendingLoginCode;
    private String pendingLoginPin;
    private BrastelLoginResultHandler pendingResultHandler;
    /**
     * The latest client; answers from any older client are ignored by comparing against it.
     */
    private HttpClient pendingHttpClient;

    /**
     * Starts the login; a request still pending is dropped
     */
    public void sendLoginRequest(String code, String pin, BrastelLoginResultHandler resultHandler) {
        ManagedLog.d(LOG_TAG, "sendLoginRequest()");
        this.pendingLoginCode = code;
        this.pendingLoginPin = pin;
        this.pendingResultHandler = resultHandler;

        final HttpClient httpClient = new HttpClient("", "");
        this.pendingHttpClient = httpClient;
        // The anonymous listener captures this exact client, so answers of replaced requests are
        // dropped before they reach this class.
        httpClient.setOnHttpClientListener(new OnHttpClientListener() {
            @Override
            public void onResponse(String response) {
                // Example: with request A and then request B, A's answer arrives while
                // pendingHttpClient is B and is ignored, so B's handler never gets A's data.
                if (pendingHttpClient == httpClient) {
                    BrastelLoginClient.this.onResponse(response);
                }
            }

            @Override
            public void onError() {
                if (pendingHttpClient == httpClient) {
                    BrastelLoginClient.this.onError();
                }
            }
        });
        HashMap<String, String> propertyKeyValuePairs = new HashMap<String, String>();
        propertyKeyValuePairs.put("Content-Type", "application/x-www-form-urlencoded");
        String url = ApplicationBase.getContext().getString(R.string.brastel_login_server_url);
        try {
            // Code and PIN are URL-encoded as UTF-8, so an '&' or '=' inside them cannot split the
            // form fields.
            String body = "code=" + URLEncoder.encode(code, "UTF-8") + "&pin=" + URLEncoder.encode(pin, "UTF-8");
            httpClient.asyncRequest(url, body, propertyKeyValuePairs, HttpClient.MethodType.METHOD_TYPE_POST);
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected; if reached, it still
            // reports RESULT_CODE_NO_CONNECTION through the normal route.
            onError();
        }
    }

    /**
     * The handler of a pending request is not called any more
     */
    public void cancelLoginRequest() {
        // Only the handler is cleared; the HTTP request keeps running and its answer then ends in
        // informResultHandler's no-pending branch.
        this.pendingResultHandler = null;
    }

    @Override
    public void onResponse(String response) {
        // Lines without '=' are skipped, a name matching no identifier is ignored, and a repeated
        // name keeps its last value.
        Map<BrastelResultType, String> loginResult = new HashMap<BrastelResultType, String>();
        // The response is split on newline only and empty lines are skipped; any carriage return
        // stays part of the value.
        StringTokenizer lines = new StringTokenizer(response, "\n");
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            int separator = line.indexOf('=');
            if (separator < 0) {
                continue;
            }
            // Only the first '=' splits, so a value may itself contain '='; for example
            // "sipPassword=a=b" gives "a=b".
            String name = line.substring(0, separator);
            // A linear search over the nine names for each line; names are compared exactly, with
            // case.
            for (Map.Entry<BrastelResultType, String> identifier : BRASTEL_RESULT_IDENTIFIER_SET.entrySet()) {
                if (identifier.getValue().equals(name)) {
                    loginResult.put(identifier.getKey(), line.substring(separator + 1));
                }
            }
        }
        informResultHandler(loginResult);
    }

    @Override
    public void onError() {
        Map<BrastelResultType, String> loginResult = new HashMap<BrastelResultType, String>();
        // Only the result code is set here; informResultHandler adds the code and PIN, so the
        // handler sees three entries.
        loginResult.put(BrastelResultType.RESULT_CODE, RESULT_CODE_NO_CONNECTION);
        informResultHandler(loginResult);
    }

    private void informResultHandler(Map<BrastelResultType, String> loginResult) {
        BrastelLoginResultHandler resultHandler = this.pendingResultHandler;
        // Cleared before the call, so a handler that starts a new request inside handleLoginResult
        // does not have its new handler wiped afterwards.
        this.pendingResultHandler = null;
        if (resultHandler == null) {
            ManagedLog.d(LOG_TAG, "informResultHandler() no pending request");
            return;
        }
        // the login data belong to the result, they are stored when the login succeeded
        loginResult.put(BrastelResultType.LOGIN_CODE, this.pendingLoginCode);
        loginResult.put(BrastelResultType.LOGIN_PIN, this.pendingLoginPin);
        ManagedLog.d(LOG_TAG, "informResultHandler() result code " + loginResult.get(BrastelResultType.RESULT_CODE));
        resultHandler.handleLoginResult(loginResult);
    }

    /**
     * Text shown to the user for the result code of a failed login
     */
    public static String retrieveErrorMessageForErrorCode(String code, Context context) {
        // Both codes are shown to the user as wrong login data.
        if ("401".equals(code) || "404".equals(code)) {
            return context.getString(R.string.brastel_error_wrong_login_data);
        }
        if (RESULT_CODE_NO_CONNECTION.equals(code)) {
            return context.getString(R.string.brastel_error_no_connection);
        }
        // Any other code, null included, goes into the server error text as its format argument.
        return context.getString(R.string.brastel_error_server, code);
    }
}
