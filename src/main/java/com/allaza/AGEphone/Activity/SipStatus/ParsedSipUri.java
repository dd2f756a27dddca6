package com.allaza.AGEphone.Activity.SipStatus;

import android.text.TextUtils;

import com.allaza.AGEphone.Helper.ManagedLog;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ParsedSipUri implements Serializable {
    private static final String LOG_TAG = "ParsedSipUri";

    private static final long serialVersionUID = -220060791021607606L;

    private String uri;
    private String schema;
    private String userId;
    private String displayName;
    private String domain;

    //TODO: this is not 100% working correct regarding escape sequences and arguments!
    // att::   regex debuggers need correction because of Java escape backslashes(!) (use debugger string property)

    // G = Graph, i.e. (Visual.) Printable character (Pc) against OT = everything!
    // building blocks of RFC 3261

    private static Pattern patternSipUriAtRFC3261 = Pattern.compile(
            "(?:" +
                    "\"([^\"<>]+)\"" +
                    "|" +
                    "([^ \"<>](?:[^\"<>]*[^ \"<>])?)" +
                    ")?\\s*" +
                    "<?(sips?):(?:(\\p{Graph}+)@)?([^>;? @]+)?>?(?:;([^?]*))*(?:\\?(\\p{Graph}*))*"
    );

    /**
     * A null uri is rejected here before it can reach the matcher.
     */
    public ParsedSipUri(String uri) {
        if (uri == null) throw new NullPointerException();
        //the beginning initialization is required by the following parse method
        this.uri = uri;
        this.userId = "";
        this.displayName = "";
        this.domain = "";

        parse();
    }

    public void printToLog() {
        ManagedLog.i(LOG_TAG, this.toString());
    }
    public String toString() {
        String result =
        "ParsedSipUri(" +
                "uri = " + uri +
                ", schema = " + schema +
                ", userId = " + userId +
                ", displayName = " + displayName +
                ", domain = " + domain
        ;
        return result;
    }

    public String getUri() {
        return uri;
    }

    public String getSchema() {
        return schema;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Returns true for an empty uri; null cannot occur because the constructor rejects it.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(uri);
    }

    /**
     * Groups: 1 is the quoted name, 2 the unquoted name, 3 sip or sips, 4 the user id before '@',
     * 5 the domain. Groups 6 and 7, parameters and headers, are not read. If the whole string does
     * not match, no field changes.
     */
    private void parse() {
        Matcher m = ParsedSipUri.patternSipUriAtRFC3261.matcher(uri);

        if (m.matches()) {
            //att:: regex groups are counted by their opening parenthesis, i.e. first open parenthesis is group 1, not group 0!

            if (m.group(1) != null) {
                // "quoted display name" part of '"quoted display name" <sip:userId@domain"
                displayName = m.group(1);
            }

            // This is an identity comparison. It is true only while displayName is still the ""
            // literal set in the constructor, because a matched group 1 has at least one
            // character. Keep that initialization.
            if (displayName == "") {
                // quotes not set --> try to read not quoted version
                // <displayname> component of '<display name> <sip:userId@domain'
                if (m.group(2) != null) {
                    displayName = m.group(2);
                }
            }

            if (m.group(3) != null) {
                // protocol schema component of 'sip:userId@domain' url
                schema = m.group(3);
            }

            if (m.group(4) != null) {
                // userId component of 'sip:userId@domain'
                userId = m.group(4);
            }

            if (m.group(5) != null) {
                // domain component of 'sip:userId@domain'
                domain = m.group(5);
            }
        }
    }
}
