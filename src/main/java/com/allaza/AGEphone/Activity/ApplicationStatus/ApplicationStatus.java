/*
 * Wraps an ApplicationContactStatus: it initializes it when constructed and reloads it on request.
 * It also writes a fixed three-line header to the debug log, indented by createPrefixString at two
 * spaces per depth level.
 */
package com.allaza.AGEphone.Activity.ApplicationStatus;

import com.allaza.AGEphone.Activity.SipSettings.PreferencesBasedSettings.DataHolder;
import com.allaza.AGEphone.Helper.ManagedLog;

public class ApplicationStatus {

    private static final String LOG_TAG = "ApplicationStatus";

    /**
     * Created by the field initializer, which runs before the constructor body, so it already
     * exists when the constructor calls initialize().
     */
    protected ApplicationContactStatus contactStatus = new ApplicationContactStatus();


    public ApplicationStatus(DataHolder dataHolder) {
        initialize();
    }

    public void initialize() {
        // Initialize contact status
        contactStatus.initialize();
    }

    public void reload()
    {

        // Reload contact status
        contactStatus.reload();
    }

    /**
     * @return the contactStatus
     */
    public ApplicationContactStatus getContactStatus() {
        return contactStatus;
    }
    public void printToLog() {
        printToLog(LOG_TAG, 0);
    }

    public void printToLog(String module) {
        printToLog(module, 0);
    }

    public void printToLog(String module, int prefixDepth) {
        String prefixString = ApplicationStatus.createPrefixString(prefixDepth);
        ManagedLog.d(module, prefixString + String.format("------------------------------------------------------"));
        ManagedLog.d(module, prefixString + String.format("Printing application status:"));
        ManagedLog.d(module, prefixString + String.format("------------------------------------------------------"));
    }

    /**
     * Builds the indent by repetition: depth 2 gives four spaces, and zero or a negative depth
     * gives an empty string.
     */
    public static String createPrefixString(int prefixDepth)
    {
        String prefixString = "";
        for (int i = 0; i < prefixDepth; ++i)
        {
            prefixString += "  ";
        }
        return prefixString;
    }
}
