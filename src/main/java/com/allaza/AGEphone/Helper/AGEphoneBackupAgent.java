/*
 * Registers Android backup helpers so the platform backup service saves and restores a fixed set
 * of shared-preference files plus one database file. onCreate adds one
 * SharedPreferencesBackupHelper per preference name, keyed by that same name, and one
 * FileBackupHelper for the database. onBackup and onRestore only log and defer to
 * BackupAgentHelper, which routes each stored entity to the helper with the matching key. Code
 * elsewhere calls the static onDataChanged after writing backed-up data, so that a new backup gets
 * scheduled.
 */
package com.allaza.AGEphone.Helper;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import com.allaza.AGEphone.ApplicationBase;

import java.io.IOException;

public class AGEphoneBackupAgent extends BackupAgentHelper
{
    private static final String LOG_TAG = "AGEphoneBackupAgent";

    @Override
    public void onCreate()
    {
        ManagedLog.i(LOG_TAG, "[BACKUP] onCreate() Adding BackupHelpers...");

        SharedPreferencesBackupHelper helper = null;
        String prefsFile = null;
        String databaseFile = null;

        // UpgradeManager
        prefsFile = "UpgradeManager";
        // The key passed to addHelper equals the preference file name; restore finds a helper by
        // this key, so renaming a key makes earlier backups of that file unrestorable.
        helper = new SharedPreferencesBackupHelper(getApplicationContext(), prefsFile);
        addHelper(prefsFile, helper);

        prefsFile = "application_contact_status";
        helper = new SharedPreferencesBackupHelper(getApplicationContext(), prefsFile);
        addHelper(prefsFile, helper);

        // QuickInfoManager
        prefsFile = "QuickInfoManager";
        helper = new SharedPreferencesBackupHelper(getApplicationContext(), prefsFile);
        addHelper(prefsFile, helper);

        prefsFile = "application_settings";
        helper = new SharedPreferencesBackupHelper(getApplicationContext(), prefsFile);
        addHelper(prefsFile, helper);

        // BuildInfo
        prefsFile = BuildInfo.SHARED_PREFERENCES_IDENTIFIER;
        // Shares its name constant with BuildInfo, which calls onDataChanged after committing to
        // this file.
        helper = new SharedPreferencesBackupHelper(getApplicationContext(), prefsFile);
        addHelper(prefsFile, helper);

        // SoundWizard
        prefsFile = "SoundWizard";
        helper = new SharedPreferencesBackupHelper(getApplicationContext(), prefsFile);
        addHelper(prefsFile, helper);

        prefsFile = "VersionExpiration";
        helper = new SharedPreferencesBackupHelper(getApplicationContext(), prefsFile);
        addHelper(prefsFile, helper);

        // ApplicationData
        prefsFile = "ApplicationData";
        helper =
                new SharedPreferencesBackupHelper(getApplicationContext(), prefsFile);
        addHelper(prefsFile, helper);

        // SettingsAndTemplates database
        databaseFile = "../databases/SettingsAndTemplates";
        // add a FileBackupHelper per database
        ManagedLog.d(LOG_TAG, "[BACKUP] onCreate() Adding FileBackupHelper for database %s ...", databaseFile);
        // FileBackupHelper resolves names against the app's files directory, so the
        // "../databases/" prefix reaches the sibling databases directory.
        FileBackupHelper fileHelper = new FileBackupHelper(getApplicationContext(), databaseFile);
        // The key is the bare database name, not the relative path used to locate the file.
        addHelper("SettingsAndTemplates", fileHelper);


    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException
    {
        ManagedLog.i(LOG_TAG, "[BACKUP] onBackup() Backing up data...");

        // The base class runs every registered helper, which writes changed data to data and
        // records its state in newState so the next backup can compare against it.
        super.onBackup(oldState, data, newState);

        // After calling onBackup() the data of the backup helper is written to the BackupDataOutput.
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
            ParcelFileDescriptor newState) throws IOException
    {
        ManagedLog.i(LOG_TAG, "[BACKUP] onRestore() Restoring data from version %d...", appVersionCode);

        // Each restored entity is handed to the helper registered under its key; appVersionCode is
        // passed through unchanged.
        super.onRestore(data, appVersionCode, newState);

        ManagedLog.d(LOG_TAG, "[BACKUP] onRestore() Done.");
    }

    /**
     * Uses the application context, so any component can call this without holding a Context.
     */
    public static void onDataChanged()
    {
        ManagedLog.d(LOG_TAG, "[BACKUP] onDataChanged()");

        BackupManager manager = new BackupManager(ApplicationBase.getContext());
        // This only flags that backed-up data changed; the platform decides when onBackup actually
        // runs.
        manager.dataChanged();
    }
}
