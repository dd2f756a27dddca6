/*
 * Keeps app-wide flags in a named SharedPreferences store and caches them in fields: first start,
 * whether to show the stopped-without-background-service message, whether to show the quit
 * confirmation dialog, and EULA acceptance. initialize() must run first. It resets the store when
 * the stored schema version differs from the current one, then loads the fields; reload() only
 * re-reads them. Each update method sets its field, commits the value synchronously and tells the
 * backup agent that data changed. Getters return the cached fields only, so they reflect the store
 * as of the last load or update.
 */
package com.allaza.AGEphone.Activity;

import android.content.Context;
import android.content.SharedPreferences;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.AGEphoneBackupAgent;
import com.allaza.AGEphone.Helper.DeviceInfo;

public class ApplicationSettings {

    // <editor-fold defaultstate="collapsed" desc="Constants">

    public static final String SHARED_PREFERENCES_IDENTIFIER = "application_settings";

    /**
     * Key under which the store's schema version is saved; initialize() compares it with
     * PREFERENCES_CURRENT_VERSION.
     */
    private static final String IDENTIFIER_PREFERENCES_CURRENT_VERSION = "preferencesCurrentVersion";
    public static final String IDENTIFIER_SHOW_APPLICATION_STOPPED_MESSAGE = "showApplicationStoppedNoBackgroundServiceMessage";
    public static final String IDENTIFIER_USER_HAS_ACCEPTED_EULA = "userHasAcceptedEula";
    public static final String IDENTIFIER_IS_FIRST_APPLICATION_START = "isFirstApplicationStart";
    public static final String IDENTIFIER_SHOW_QUIT_ACTIVITY_CONFIRMATION_DIALOG = "showQuitActivityConfirmationDialog";

    /**
     * Raising this value makes the next initialize() wipe every stored flag, since any stored
     * version other than this one triggers a clear.
     */
    private static final int PREFERENCES_CURRENT_VERSION = 1;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Attributes">

    private boolean isFirstApplicationStart;

    private boolean showApplicationStoppedNoBackgroundServiceMessage;
    private boolean showQuitActivityConfirmationDialog;

    private boolean userHasAcceptedEula;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">

    public ApplicationSettings(Context context) {

    }

    public void initialize() {
        SharedPreferences applicationSettings = getSharedPreferences();
        // A missing key reads as -100, and -100 is not 1, so a fresh install and an outdated store
        // both take the reset branch below.
        int preferencesVersion = applicationSettings.getInt(IDENTIFIER_PREFERENCES_CURRENT_VERSION, -100);
        if ((preferencesVersion == -100) ||
                (preferencesVersion != PREFERENCES_CURRENT_VERSION)) {
            // handle upgrade of preferences
            SharedPreferences.Editor applicationSettingsEditor = applicationSettings.edit();
            // clear() drops every key including the user's flags, so after a reset loadSettings()
            // falls back to defaults: first start, both messages shown, EULA not accepted.
            applicationSettingsEditor.clear();
            applicationSettingsEditor.putInt(IDENTIFIER_PREFERENCES_CURRENT_VERSION, PREFERENCES_CURRENT_VERSION);
            // commit() writes synchronously, so the version key and cleared flags are stored
            // before loadSettings() reads them back.
            applicationSettingsEditor.commit();
            // Called after every write to this store so the change can be picked up by the next
            // backup.
            AGEphoneBackupAgent.onDataChanged();
        }
        loadSettings();
    }

    public void reload() {
        loadSettings();
    }

    /**
     * Missing keys yield defaults: true for first start and both message flags, false for EULA
     * acceptance, so an empty store asks for the EULA and treats the run as a first start.
     */
    private void loadSettings() {
        SharedPreferences sipSettings = getSharedPreferences();

        isFirstApplicationStart = sipSettings.getBoolean(IDENTIFIER_IS_FIRST_APPLICATION_START, true);

        showApplicationStoppedNoBackgroundServiceMessage = sipSettings.getBoolean(IDENTIFIER_SHOW_APPLICATION_STOPPED_MESSAGE, true);
        showQuitActivityConfirmationDialog = sipSettings.getBoolean(IDENTIFIER_SHOW_QUIT_ACTIVITY_CONFIRMATION_DIALOG, true);
        userHasAcceptedEula = sipSettings.getBoolean(IDENTIFIER_USER_HAS_ACCEPTED_EULA, false);
    }

    /**
     * The field is set before the write so getters see the new value at once; all four update
     * methods follow the same set, commit, notify order.
     */
    public void updateIsFirstApplicationStart(boolean value) {
        isFirstApplicationStart = value;
        SharedPreferences applicationSettings = getSharedPreferences();
        SharedPreferences.Editor applicationSettingsEditor = applicationSettings.edit();
        applicationSettingsEditor.putBoolean(IDENTIFIER_IS_FIRST_APPLICATION_START, isFirstApplicationStart);
        applicationSettingsEditor.commit();
        AGEphoneBackupAgent.onDataChanged();
    }

    public void updateShowApplicationStoppedNoBackgroundServiceMessage(boolean value) {
        showApplicationStoppedNoBackgroundServiceMessage = value;
        SharedPreferences applicationSettings = getSharedPreferences();
        SharedPreferences.Editor applicationSettingsEditor = applicationSettings.edit();
        applicationSettingsEditor.putBoolean(IDENTIFIER_SHOW_APPLICATION_STOPPED_MESSAGE, showApplicationStoppedNoBackgroundServiceMessage);
        applicationSettingsEditor.commit();
        AGEphoneBackupAgent.onDataChanged();
    }

    public void updateShowQuitActivityConfirmationDialog(boolean value) {
        showQuitActivityConfirmationDialog = value;
        SharedPreferences applicationSettings = getSharedPreferences();
        SharedPreferences.Editor applicationSettingsEditor = applicationSettings.edit();
        applicationSettingsEditor.putBoolean(IDENTIFIER_SHOW_QUIT_ACTIVITY_CONFIRMATION_DIALOG, showQuitActivityConfirmationDialog);
        applicationSettingsEditor.commit();
        AGEphoneBackupAgent.onDataChanged();
    }

    public void updateUserHasAcceptedEula(boolean value) {
        userHasAcceptedEula = value;
        SharedPreferences applicationSettings = getSharedPreferences();
        SharedPreferences.Editor applicationSettingsEditor = applicationSettings.edit();
        applicationSettingsEditor.putBoolean(IDENTIFIER_USER_HAS_ACCEPTED_EULA, userHasAcceptedEula);
        applicationSettingsEditor.commit();
        AGEphoneBackupAgent.onDataChanged();
    }

    private SharedPreferences getSharedPreferences() {
        // Resolved on each call through the application-wide context, so the context passed to the
        // constructor plays no part in locating the store.
        return ApplicationBase.getContext().getSharedPreferences(SHARED_PREFERENCES_IDENTIFIER, DeviceInfo.getModeForSharedPreferences());
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Getters">

    public boolean getIsFirstApplicationStart() {
        // Before initialize() or reload() runs, every getter returns Java's default false, not the
        // store's defaults.
        return isFirstApplicationStart;
    }

    public boolean getShowApplicationStoppedNoBackgroundServiceMessage() {
        return showApplicationStoppedNoBackgroundServiceMessage;
    }

    public boolean getShowQuitActivityConfirmationDialog() {
        return showQuitActivityConfirmationDialog;
    }

    public boolean getUserHasAcceptedEula() {
        return userHasAcceptedEula;
    }

    // </editor-fold>

}
