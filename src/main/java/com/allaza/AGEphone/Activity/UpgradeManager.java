/*
 * Works out from version codes stored in shared preferences whether the app is starting for the
 * first time, after an upgrade or after a downgrade. It also tracks whether that situation was
 * handled, and shows either a downgrade message or a release-notes and upgrade-report dialog.
 * initialize migrates older stored data and then calls reinitialize, which sets the static flags
 * that the getters return. upgradeSituationWasStarted and upgradeSituationWasHandled bracket the
 * caller's handling; the second saves the running version as the last one. Settings migration
 * results arrive through storeSettingsUpgradeInformation as static collections, which the nested
 * dialog provider turns into sorted node trees before they are cleared.
 */
package com.allaza.AGEphone.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplate;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplateRepository;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomFillView;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomImageView;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTextView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.AGEphoneBackupAgent;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.DialogManager.MessageBoxData;
import com.allaza.AGEphone.Helper.DialogManager.MessageBoxDialogLayoutInflatedCallback;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.Quadruple;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinition;
import com.allaza.AGEphone.Settings.Exceptions.SettingConsistencyException;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingsPathConstants;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateDefinition;
import com.allaza.AGEphone.Settings.Validity.SettingsValidator;
import com.allaza.AGEphoneLibraryBase.R;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 *
 * Helper class for application upgrade handling.
 *
 */
public class UpgradeManager
{
    //region Private static fields
    // general
    private static final String LOG_TAG = "UpgradeManager";
    /**
     * initialize runs the preference migration and reinitialize only while this flag is false.
     */
    private static boolean isUpgradeSituationChecked = false;
    /**
     * Set by reinitialize: at most one of isFirstProgramStart, isUpgrade and isDowngrade is true,
     * and isUpOrDowngradeOrFirstStart is their logical OR.
     */
    private static boolean isFirstProgramStart = false;
    private static boolean isUpgrade = false;
    private static boolean isDowngrade = false;
    private static boolean isUpOrDowngradeOrFirstStart = false;
    /**
     * Last version code and name read from preferences; they are -1 and the empty string when the
     * keys are absent.
     */
    private static int upgradeLastVersion = -1;
    private static String upgradeLastVersionString = "";
    /**
     * Version code and name of the running app, taken from ApplicationBase each time reinitialize
     * runs.
     */
    private static int upgradeCurrentVersion = -1;
    private static String upgradeCurrentVersionString = "";
    /**
     * Cached copies of the persisted handled flag and of the version for which handling last
     * completed; wasUpgradeHandled(context) refreshes the flag from preferences.
     */
    private static boolean wasUpgradeHandled = false;
    private static int lastHandledUpgradeTargetVersion = -1;
    /**
     * Set by displayReleaseNotesAndUpgradeDialog and not written to preferences, so it starts
     * false in each new process; once true, displayUpgradeOrDowngradeDialogIfNeeded only calls the
     * listener.
     */
    private static boolean wasUserInformedOfUpgrade = false;

    // shared preferences info
    public static final String SHARED_PREFERENCES_IDENTIFIER = "UpgradeManager";
    /**
     * Keys inside the single preferences file named by SHARED_PREFERENCES_IDENTIFIER;
     * getSharedPreferences opens that file for every read and write in this class.
     */
    public static final String SHARED_PREFERENCES_LAST_VERSION_IDENTIFIER = "lastVersion";
    public static final String SHARED_PREFERENCES_LAST_VERSION_STRING_IDENTIFIER = "lastVersionString";
    public static final String SHARED_PREFERENCES_WAS_UPGRADE_HANDLED_IDENTIFIER = "wasUpgradeHandled";
    public static final String SHARED_PREFERENCES_LAST_HANDLED_UPGRADE_TARGET_VERSION_IDENTIFIER = "lastHandledUpgradeTargetVersion";
    public static final String SHARED_PREFERENCES_UPGRADE_IS_IN_PROGRESS_IDENTIFIER = "upgradeIsInProgress";
    public static final String SHARED_PREFERENCES_UPGRADE_MANAGER_DATA_VERSION_IDENTIFIER = "upgradeManagerDataVersion";
    /**
     * Written by checkAndUpgradeSharedPreferencesData on every initialization; a stored value at
     * or below version 0 triggers the copy from the older per-process file first.
     */
    private static final UpgradeManagerDataVersion currentDataVersion = UpgradeManagerDataVersion.VERSION_1_SERVICE_AND_ACTIVITY_ALWAYS_USE_COMMON_VERSION_INFORMATION;

    // settings diff info
    private static boolean showUpgradeDialog = false;
    /**
     * Requests for the two revert warnings. The public notifier methods set them and
     * displayReleaseNotesAndUpgradeDialog passes them into the dialog provider, which shows each
     * one as its own layout section.
     */
    private static boolean showUpgradeFromOutdatedVersionSettingsHadToBeRevertedMessage = false;
    private static boolean showErrorDuringSettingMigrationSettingsHadToBeRevertedMessage = false;
    /**
     * Change report filled by storeSettingsUpgradeInformation. Deleted settings are kept as path
     * strings, while created, updated and reverted settings stay IndexedPath objects. This decides
     * whether the report can look them up by definition or has to split the plain path.
     */
    private static Set<String> deletedGlobalSettings = new HashSet<>();
    private static Set<String> deletedTemplates = new HashSet<>();
    private static Map<String, Set<String>> deletedTemplateSettings = new HashMap<>();
    private static Set<ProfileDefinition> deletedProfiles = new HashSet<>();
    private static Map<ProfileUniqueIdentifier, Set<String>> deletedProfileSettings = new HashMap<>();
    private static Set<IndexedPath> createdGlobalSettings = new HashSet<>();
    private static Set<TemplateDefinition> createdTemplates = new HashSet<>();
    /**
     * Holds the key sets of the caller's per-template maps; the setting values are not needed for
     * the report.
     */
    private static Map<String, Set<IndexedPath>> createdTemplateSettings = new HashMap<>();
    private static Map<ProfileUniqueIdentifier, Set<IndexedPath>> createdProfileSettings = new HashMap<>();
    private static Set<IndexedPath> updatedGlobalSettings = new HashSet<>();
    private static Map<String, Set<IndexedPath>> updatedTemplateSettings = new HashMap<>();
    private static Map<ProfileUniqueIdentifier, Set<IndexedPath>> updatedProfileSettings = new HashMap<>();
    /**
     * Reverted settings exist only at global and profile level; unlike the other kinds, there is
     * no template collection for them.
     */
    private static Set<IndexedPath> revertedGlobalSettings = new HashSet<>();
    private static Map<ProfileUniqueIdentifier, Set<IndexedPath>> revertedProfileSettings = new HashMap<>();
    //endregion

    //region Initialization
    /**
     * Initializes the upgrade manager, if it was not previously initialized.
     * Upgrades the stored data format if required and determines whether the application was newly installed, upgraded or downgraded.
     * @param context App context
     */
    public static void initialize(Context context)
    {
        // The migration must run before reinitialize, so that the last version reinitialize reads
        // already comes from the migrated data.
        if ( !isUpgradeSituationChecked )
        {
            checkAndUpgradeSharedPreferencesData(context);
            reinitialize(context);
        }
    }

    /**
     * Determines the current up/downgrade/first start information from the stored version information.
     * @param context App context
     */
    public static void reinitialize(Context context)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        Editor editor = null;

        // The current version comes from the app. The last version, handled flag and handled
        // target come from preferences, with -1, an empty string, false and -1 as defaults for
        // absent keys.
        upgradeCurrentVersion = ApplicationBase.getVersionCode();
        upgradeCurrentVersionString = ApplicationBase.getVersion();
        upgradeLastVersion = sharedPreferences.getInt( SHARED_PREFERENCES_LAST_VERSION_IDENTIFIER, -1 );
        upgradeLastVersionString = sharedPreferences.getString( SHARED_PREFERENCES_LAST_VERSION_STRING_IDENTIFIER, "" );
        wasUpgradeHandled = sharedPreferences.getBoolean( SHARED_PREFERENCES_WAS_UPGRADE_HANDLED_IDENTIFIER, false );
        lastHandledUpgradeTargetVersion = sharedPreferences.getInt( SHARED_PREFERENCES_LAST_HANDLED_UPGRADE_TARGET_VERSION_IDENTIFIER, -1 );

        // Check for upgrade/downgrade/first start situation
        if (upgradeLastVersion == -1) // No last version stored
        {
            // The first application start flag of the ApplicationSettings tells if it is a first program start
            ApplicationSettings applicationSettings = new ApplicationSettings(context);
            // ApplicationSettings is built and initialized here only to read its first-start flag.
            // That flag separates a fresh install from an upgrade out of a version that never
            // stored its version code.
            applicationSettings.initialize();
            if (applicationSettings.getIsFirstApplicationStart())
            {
                isFirstProgramStart = true;
                isUpgrade = false;
                isDowngrade = false;
            }
            else
            {
                isFirstProgramStart = false;
                // upgradeLastVersion is -1 in this branch, so any current version code above -1
                // counts as an upgrade; a code of -1 or less falls into the downgrade branch.
                if ( upgradeCurrentVersion > upgradeLastVersion )
                {
                    isUpgrade = true;
                    isDowngrade = false;
                }
                else
                {
                    isUpgrade = false;
                    isDowngrade = true;

                }
            }
        }
        else if (upgradeLastVersion != upgradeCurrentVersion)
        {
            isFirstProgramStart = false;
            // Example: last 200 and current 201 gives an upgrade; last 201 and current 200 gives a
            // downgrade.
            if ( upgradeCurrentVersion > upgradeLastVersion )
            {
                isUpgrade = true;
                isDowngrade = false;
            }
            else
            {
                // current version < last version
                isUpgrade = false;
                isDowngrade = true;
            }
        }
        else // upgradeLastVersion == upgradeCurrentVersion
        {
            isFirstProgramStart = false;
            isUpgrade = false;
            isDowngrade = false;
        }

        isUpOrDowngradeOrFirstStart = isUpgrade || isDowngrade || isFirstProgramStart;

        if (isUpOrDowngradeOrFirstStart)
        {
            // Reset the handled flag unless the situation for the current version was already handled
            if (lastHandledUpgradeTargetVersion != UpgradeManager.upgradeCurrentVersion)
            {
                // Example: handling finished for version 200 and 201 now runs, so the persisted
                // flag is set back to false. If 201 had already been handled, the stored true is
                // kept across restarts until the version changes again.
                wasUpgradeHandled = false;
                editor = sharedPreferences.edit();
                editor.putBoolean(SHARED_PREFERENCES_WAS_UPGRADE_HANDLED_IDENTIFIER, wasUpgradeHandled);
                // commit writes synchronously before the backup agent is told that data changed;
                // every write in this class follows the same commit-then-notify order.
                editor.commit();
                AGEphoneBackupAgent.onDataChanged();
            }
        }

        // The report reads the handled flag through wasUpgradeHandled(context), which re-reads
        // preferences and refreshes the cached value as a side effect.
        printReportToLog(context);
    }

    /**
     * Prints the current UpgradeManager states to the Android console
     * @param context App context
     */
    public static void printReportToLog(Context context)
    {
        // Logged at verbose level; the downgrade flag and the version names are not part of this
        // report.
        ManagedLog.v(LOG_TAG, "UpgradeManager report:");
        ManagedLog.v(LOG_TAG, "is first program start: %b", isFirstProgramStart);
        ManagedLog.v(LOG_TAG, "is upgrade: %b", isUpgrade);
        ManagedLog.v(LOG_TAG, "was upgrade handled: %b", wasUpgradeHandled(context));
        ManagedLog.v(LOG_TAG, "last version: %d", upgradeLastVersion);
        ManagedLog.v(LOG_TAG, "current version: %d", upgradeCurrentVersion);
    }

    /**
     * Checks/upgrades the data format/content if required
     * @param context App context
     */
    private static void checkAndUpgradeSharedPreferencesData(Context context)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        // A missing data-version key defaults to version 0, so data that never recorded a data
        // version goes through the migration.
        int dataVersion = sharedPreferences.getInt(SHARED_PREFERENCES_UPGRADE_MANAGER_DATA_VERSION_IDENTIFIER, UpgradeManagerDataVersion.VERSION_0_INITIAL_STATE_BEFORE_VERSION_NUMBER_INTRODUCTION.toInt());
        Editor editor;
        if (dataVersion <= UpgradeManagerDataVersion.VERSION_0_INITIAL_STATE_BEFORE_VERSION_NUMBER_INTRODUCTION.toInt())
        {
            // Need to upgrade from data version 0 => get old shared preferences
            String deprecatedSharedPreferencesIdentifier = String.format( "%s_%s",
                SHARED_PREFERENCES_IDENTIFIER, ApplicationBase.ProcessType.ACTIVITY.toString() );
            // The older file name is the identifier, an underscore and the activity process type
            // name. Its absent keys fall back to -1 and an empty string, the same defaults
            // reinitialize uses.
            SharedPreferences deprecatedSharedPreferences = context.getSharedPreferences(deprecatedSharedPreferencesIdentifier, DeviceInfo.getModeForSharedPreferences());
            editor = sharedPreferences.edit();
            // The copied values overwrite any last version already present in the current file.
            editor.putInt(SHARED_PREFERENCES_LAST_VERSION_IDENTIFIER, deprecatedSharedPreferences.getInt(SHARED_PREFERENCES_LAST_VERSION_IDENTIFIER, -1));
            editor.putString(SHARED_PREFERENCES_LAST_VERSION_STRING_IDENTIFIER, deprecatedSharedPreferences.getString(SHARED_PREFERENCES_LAST_VERSION_STRING_IDENTIFIER, ""));
            editor.commit();
            AGEphoneBackupAgent.onDataChanged();
        }

        // Save the current data version
        editor = sharedPreferences.edit();
        // Written on every call, so after the first successful run the stored value is above
        // version 0 and the migration is not repeated.
        editor.putInt(SHARED_PREFERENCES_UPGRADE_MANAGER_DATA_VERSION_IDENTIFIER, currentDataVersion.toInt());
        editor.commit();
        AGEphoneBackupAgent.onDataChanged();
    }

    /**
     * @param context App context
     * @return A SharedPreferences configuration with the corresponding name
     */
     private static SharedPreferences getSharedPreferences(Context context)
     {
        // The file mode comes from DeviceInfo; the same mode is used for the older file during
        // migration.
        return context.getSharedPreferences(SHARED_PREFERENCES_IDENTIFIER, DeviceInfo.getModeForSharedPreferences());
     }
    //endregion

    //region Upgrade handling in progress
    /**
     * @param context App context
     * @return true if an upgrade situation handling is in progress
     */
    public static boolean isUpgradeInProgress(Context context)
    {
        // Read directly from preferences rather than cached, so a handling run interrupted by a
        // process restart is still reported as in progress.
        boolean isUpgradeInProgress = getSharedPreferences(context).getBoolean(SHARED_PREFERENCES_UPGRADE_IS_IN_PROGRESS_IDENTIFIER, false);
        return isUpgradeInProgress;
    }

    /**
     * Notifies the UpgradeManager that an upgrade situation handling started.
     * @param context App context
     */
    public static void upgradeSituationWasStarted(Context context)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        boolean isUpgradeInProgress = sharedPreferences.getBoolean(SHARED_PREFERENCES_UPGRADE_IS_IN_PROGRESS_IDENTIFIER, false);
        // A repeated start is only logged; the stored true is left unchanged.
        if (isUpgradeInProgress)
        {
            ManagedLog.w(LOG_TAG, "Upgrade situation handling already was started!");
        }
        else
        {
            Editor editor = sharedPreferences.edit();
            editor.putBoolean(SHARED_PREFERENCES_UPGRADE_IS_IN_PROGRESS_IDENTIFIER, true);
            editor.commit();
            AGEphoneBackupAgent.onDataChanged();
        }
    }

    /**
     * Notifies the UpgradeManager that an upgrade situation was handled.
     * The wasUpgradeHandled flag and the current version are also stored in shared preferences.
     * @param context App context
     */
    public static void upgradeSituationWasHandled(Context context)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        // Both caches are updated before the write, so the getters and the persisted state agree
        // once commit returns.
        wasUpgradeHandled = true;
        lastHandledUpgradeTargetVersion = upgradeCurrentVersion;
        Editor editor = sharedPreferences.edit();
        
        // A call without a preceding start is only logged; the in-progress flag is cleared either
        // way.
        boolean isUpgradeInProgress = sharedPreferences.getBoolean(SHARED_PREFERENCES_UPGRADE_IS_IN_PROGRESS_IDENTIFIER, false);
        if (!isUpgradeInProgress)
        {
            ManagedLog.w(LOG_TAG, "Upgrade situation handling was not started before!");
        }
        editor.putBoolean(SHARED_PREFERENCES_UPGRADE_IS_IN_PROGRESS_IDENTIFIER, false);

        editor.putBoolean( SHARED_PREFERENCES_WAS_UPGRADE_HANDLED_IDENTIFIER, wasUpgradeHandled );
        editor.putInt( SHARED_PREFERENCES_LAST_HANDLED_UPGRADE_TARGET_VERSION_IDENTIFIER, lastHandledUpgradeTargetVersion );
        // Saving the running version as the last version makes the next reinitialize see equal
        // versions. No upgrade, downgrade or first start is reported again until the version code
        // changes.
        editor.putInt(SHARED_PREFERENCES_LAST_VERSION_IDENTIFIER, upgradeCurrentVersion);
        editor.putString(SHARED_PREFERENCES_LAST_VERSION_STRING_IDENTIFIER, upgradeCurrentVersionString);
        editor.commit();
        AGEphoneBackupAgent.onDataChanged();
        ManagedLog.i(LOG_TAG, "upgrade situation was handled");
    }
    //endregion

    //region Getter for initial upgrade information acquired during initialization
    /**
     * @return true if the app is started for the first time after installation
     */
    public static final boolean isFirstProgramStart()
    {
        return isFirstProgramStart;
    }

    /**
     * @return true if it is a program start after an upgrade
     */
    public static final boolean isUpgrade()
    {
        return isUpgrade;
    }

    /**
     * @return true if it is a program start after a downgrade
     */
    public static final boolean isDowngrade()
    {
        return isDowngrade;
    }

    /**
     * @return true if it is a program start after a downgrade/upgrade or a start of freshly installed program
     */
    public static final boolean isUpOrDowngradeOrFirstStart()
    {
        return isUpOrDowngradeOrFirstStart;
    }

    /**
     * @param context App context
     * @return True if if the upgrade was already handled
     */
    public static final boolean wasUpgradeHandled( Context context )
    {
        return wasUpgradeHandled( context, false );
    }

    /**
     * @param context App context
     * @param useCachedResult States if the cached wasUpgradeHandled flag should be used instead of reading it again from the SharedPreferences file
     * @return True if if the upgrade was already handled
     */
    public static final boolean wasUpgradeHandled( Context context, boolean useCachedResult )
    {
        // true returns the value cached by reinitialize or by an earlier read; false re-reads
        // preferences and overwrites that cache.
        if (useCachedResult)
        {
            return wasUpgradeHandled;
        }
        else
        {
            wasUpgradeHandled = getSharedPreferences(context).getBoolean(SHARED_PREFERENCES_WAS_UPGRADE_HANDLED_IDENTIFIER, false);
            return wasUpgradeHandled;
        }
    }

    /**
     * @return True if the upgrade was already shown to the user
     */
    public static final boolean wasUserInformedOfUpgrade()
    {
        return wasUserInformedOfUpgrade;
    }

    /**
     * @return the version code of the last version before any upgrade in the current (initially) started version
     */
    public static final int getLastVersionBeforeUpgrade()
    {
        // Returns the same field as getLastVersion, which is -1 when no version was stored.
        return upgradeLastVersion;
    }

    /**
     * @return the newly upgraded version code of the current version after any upgrade in the current (initially) started version
     */
    public static final int getCurrentVersionAfterUpgrade()
    {
        // Returns the same field as getCurrentVersion.
        return upgradeCurrentVersion;
    }

    /**
     * @return the version code of the application version at which the app is started at the moment
     */
    public static final int getCurrentVersion()
    {
        return upgradeCurrentVersion;
    }

    /**
     * @return the version code string of the application version at which the app is started at the moment
     */
    public static final String getCurrentVersionString()
    {
        return upgradeCurrentVersionString;
    }

    /**
     * @return the version code of the last version before any upgrade as stored in the shared preferences
     */
    public static final int getLastVersion()
    {
        return upgradeLastVersion;
    }

    /**
     * @return the version string of the last version before any upgrade as stored in the shared preferences
     */
    public static final String getLastVersionString()
    {
        return upgradeLastVersionString;
    }
    //endregion

    //region Settings upgrade information
    /**
     * Notifies the UpgradeManager to show the upgrade message, that some settings are reverted because the user was upgrading from a too outdated version where no automatic settings migration is available.
     */
    public static void showUpgradeFromOutdatedVersionSettingsHadToBeRevertedMessageWithinUpgradeDialog()
    {
        // Only sets a flag. The message appears later, either as a warning section in the provider
        // dialog or as a standalone message box when the dialog type is NONE.
        showUpgradeFromOutdatedVersionSettingsHadToBeRevertedMessage = true;
    }

    /**
     * Notifies the UpgradeManager to show the upgrade message, that some settings are reverted because an error happened during settings migration.
     */
    public static void showErrorDuringSettingMigrationSettingsHadToBeRevertedMessageWithinUpgradeDialog()
    {
        // Only sets a flag, which is handed to the dialog provider and shown there as a layout
        // section.
        showErrorDuringSettingMigrationSettingsHadToBeRevertedMessage = true;
    }

    /**
     * Stores the settings upgrade information to be shown within the upgrade report.
     */
    public static void storeSettingsUpgradeInformation(Set<IndexedPath> deletedGlobalSettings, Set<String> deletedTemplates, Map<String, Set<IndexedPath>> deletedTemplateSettings, Set<ProfileDefinition> deletedProfiles, Map<ProfileUniqueIdentifier, Set<IndexedPath>> deletedProfileSettings, Set<IndexedPath> createdGlobalSettings, Set<TemplateDefinition> createdTemplates, Map<String, Map<IndexedPath, String>> createdTemplateSettings, Map<ProfileUniqueIdentifier, Set<IndexedPath>> createdProfileSettings, Set<IndexedPath> updatedGlobalSettings, Map<String, Set<IndexedPath>> updatedTemplateSettings, Map<ProfileUniqueIdentifier, Set<IndexedPath>> updatedProfileSettings, Set<IndexedPath> revertedGlobalSettings, Map<ProfileUniqueIdentifier, Set<IndexedPath>> revertedProfileSettings)
    {
        // The three deleted collections are converted into new containers, so the removals further
        // down do not touch the caller's maps.
        UpgradeManager.deletedGlobalSettings = storeDeletedSettingsSet(deletedGlobalSettings);
        UpgradeManager.deletedTemplateSettings = storeDeletedSettingsMap(deletedTemplateSettings);
        UpgradeManager.deletedProfileSettings = storeDeletedProfileSettingsMap(deletedProfileSettings);
        // Only the key sets of the caller's per-template maps are kept; the values of created
        // template settings are not needed for the report.
        UpgradeManager.createdTemplateSettings = new HashMap<>();
        for (Entry<String, Map<IndexedPath, String>> entry : createdTemplateSettings.entrySet())
        {
            UpgradeManager.createdTemplateSettings.put(entry.getKey(), entry.getValue().keySet());
        }
        // These collections are stored by reference and not copied. Clearing them in
        // displayReleaseNotesAndUpgradeDialog therefore empties the caller's objects as well.
        UpgradeManager.createdGlobalSettings = createdGlobalSettings;
        UpgradeManager.createdProfileSettings = createdProfileSettings;
        UpgradeManager.updatedGlobalSettings = updatedGlobalSettings;
        UpgradeManager.updatedTemplateSettings = updatedTemplateSettings;
        UpgradeManager.updatedProfileSettings = updatedProfileSettings;
        UpgradeManager.revertedGlobalSettings = revertedGlobalSettings;
        UpgradeManager.revertedProfileSettings = revertedProfileSettings;
                
        UpgradeManager.deletedTemplates = deletedTemplates;
        UpgradeManager.deletedProfiles = deletedProfiles;
        UpgradeManager.createdTemplates = createdTemplates;
        
        // Settings of completely deleted or created templates and profiles are not listed separately
        for (String deletedTemplateID : deletedTemplates)
        {
        	// Example: if template T was deleted as a whole, its entry in deletedTemplateSettings
        	// is dropped, so the report lists T once under deleted templates instead of repeating
        	// each of its settings.
        	UpgradeManager.deletedTemplateSettings.remove(deletedTemplateID);	
        }
        for (ProfileDefinition deletedProfile : deletedProfiles)
        {
        	UpgradeManager.deletedProfileSettings.remove(deletedProfile.getProfileUniqueId());	
        }
        for (TemplateDefinition createdTemplate : createdTemplates)
        {
        	UpgradeManager.createdTemplateSettings.remove(createdTemplate.getTemplateId());	
        }
        
        // Show the upgrade dialog if anything changed and it is not a first app start
        if (!isFirstProgramStart)
        {
            // A first start never sets the flag. Otherwise a single non-empty collection is
            // enough, and displayUpgradeOrDowngradeDialogIfNeeded then takes the upgrade branch
            // even when isUpgrade is false.
            if (!UpgradeManager.deletedGlobalSettings.isEmpty() || !UpgradeManager.deletedTemplates.isEmpty() || !UpgradeManager.deletedTemplateSettings.isEmpty() || !UpgradeManager.deletedProfiles.isEmpty() || !UpgradeManager.deletedProfileSettings.isEmpty() ||
                !UpgradeManager.createdGlobalSettings.isEmpty() || !UpgradeManager.createdTemplates.isEmpty() || !UpgradeManager.createdTemplateSettings.isEmpty() || !UpgradeManager.createdProfileSettings.isEmpty() ||
                !UpgradeManager.updatedGlobalSettings.isEmpty() || !UpgradeManager.updatedTemplateSettings.isEmpty() || !UpgradeManager.updatedProfileSettings.isEmpty() ||
                !UpgradeManager.revertedGlobalSettings.isEmpty() || !UpgradeManager.revertedProfileSettings.isEmpty())
            {
                UpgradeManager.showUpgradeDialog = true;
            }            
        }
    }

    /**
     * Converts the Map&lt;String, Set&lt;IndexedPath&gt;&gt; into a Map&lt;String, Set&lt;String&gt;&gt; through the IndexedPath.getPathAsString
     * @param deletedTemplateSettings
     * @return The converted Map&lt;String, Set&lt;String&gt;&gt;
     */
    private static Map<String, Set<String>> storeDeletedSettingsMap(Map<String, Set<IndexedPath>> deletedTemplateSettings)
    {
        // Builds a new map whose sets hold getPathAsString results; the template keys are reused
        // unchanged.
        Map<String, Set<String>> result = new HashMap<>();
        for (Entry<String, Set<IndexedPath>> entry : deletedTemplateSettings.entrySet())
        {
            Set<String> set = storeDeletedSettingsSet(entry.getValue());
            result.put(entry.getKey(), set);
        }
        return result;
    }

    /**
     * Converts the Map&lt;ProfileUniqueIdentifier, Set&lt;IndexedPath&gt;&gt; into a Map&lt;ProfileUniqueIdentifier, Set&lt;String&gt;&gt; through the IndexedPath.getPathAsString
     * @param deletedTemplateSettings
     * @return The converted Map&lt;ProfileUniqueIdentifier, Set&lt;String&gt;&gt;
     */
    private static Map<ProfileUniqueIdentifier, Set<String>> storeDeletedProfileSettingsMap(Map<ProfileUniqueIdentifier, Set<IndexedPath>> deletedTemplateSettings)
    {
        Map<ProfileUniqueIdentifier, Set<String>> result = new HashMap<>();
        for (Entry<ProfileUniqueIdentifier, Set<IndexedPath>> entry : deletedTemplateSettings.entrySet())
        {
            Set<String> set = storeDeletedSettingsSet(entry.getValue());
            result.put(entry.getKey(), set);
        }
        return result;
    }

    /**
     * Converts the Set&lt;IndexedPath&gt; into a Set&lt;String&gt; through the IndexedPath.getPathAsString
     * @param deletedTemplateSettings
     * @return The converted Set&lt;String&gt;
     */
    private static Set<String> storeDeletedSettingsSet(Set<IndexedPath> deletedTemplateSettings)
    {
        // Paths that render to the same string collapse into a single entry here.
        java.util.Set<String> result = new HashSet<>();
        for (IndexedPath indexedPath : deletedTemplateSettings)
        {
            result.add(indexedPath.getPathAsString());
        }
        return result;
    }

    /**
     * Copies the Map&lt;String, Set&lt;IndexedPath&gt;&gt; but removes unneeded list indices,
     * so only the IndexedPaths of list settings having at least one index of 0 are kept.
     * @param settingPathMap
     * @return The copied map
     */
    private static Map<String, Set<IndexedPath>> copyMapAndStripUnneededListIndices(Map<String, Set<IndexedPath>> settingPathMap)
    {
        // Applies the list-index filter to each value set; a key whose set becomes empty is still
        // kept in the result.
        Map<String, Set<IndexedPath>> result = new HashMap<>();
        for (Entry<String, Set<IndexedPath>> entry : settingPathMap.entrySet())
        {
            Set<IndexedPath> set = copySetAndStripUnneededListIndices(entry.getValue());
            result.put(entry.getKey(), set);
        }
        return result;
    }

    /**
     * Copies the Set&lt;IndexedPath&gt; but removes unneeded list indices,
     * so only the IndexedPaths of list settings having at least one index of 0 are kept.
     * @param settingPathSet
     * @return The copied set
     */
    private static Set<IndexedPath> copySetAndStripUnneededListIndices(Set<IndexedPath> settingPathSet)
    {
        Set<IndexedPath> result = new HashSet<>();
        for (IndexedPath indexedPath : settingPathSet)
        {
            boolean doStore = true;
            BasicPath basicPath = indexedPath.getBasicPath();
            // Settings outside lists are always kept. A list setting is kept only if at least one
            // of its indices is 0. Example: indices [1, 0] are kept, while [2] or [3, 1] are
            // dropped.
            if (basicPath.isContainedInList()) // if it is contained in a list...
            {
                boolean skip = true;
                // If a list path has no indices at all, skip stays true and the path is dropped.
                for (int index : indexedPath.retrieveListIndices()) // ...check all indices
                {
                    if (index == 0)
                    {
                        skip = false;
                        break;
                    }
                }
                if (skip)
                {
                    doStore = false;
                }
            }
            if (doStore)
            {
                result.add(indexedPath);
            }
        }
        return result;
    }
    //endregion

    //region Upgrade and downgrade dialogs
    /**
     * Displays an Upgrade or Downgrade dialog if their is an upgrade or downgrade to tell.
     * @param onDismissListener The listener to call after the dialog was dismissed
     */
    public static void displayUpgradeOrDowngradeDialogIfNeeded(OnDismissListener onDismissListener)
    {
        // When nothing is shown, the listener is called directly with a null dialog, so it must
        // accept null.
        if ( wasUserInformedOfUpgrade )
        {
            onDismissListener.onDismiss(null);
        }
        else
        {
            // A downgrade wins over both an upgrade and a pending settings report.
            if (isDowngrade)
            {
                // Both version names are included only when both are non-empty; otherwise the
                // generic downgrade text is used.
                String downgradeMessage = !TextUtils.isEmpty(UpgradeManager.upgradeCurrentVersionString) && !TextUtils.isEmpty(UpgradeManager.upgradeLastVersionString) ?
                    StringFormatter.getString(R.string.setting_downgrade_message_box_message_with_version_numbers, UpgradeManager.upgradeLastVersionString, UpgradeManager.upgradeCurrentVersionString) : StringFormatter.getString(R.string.setting_downgrade_message_box_message);
                DialogManager.showMessageBox(StringFormatter.getString(R.string.setting_downgrade_message_box_title), downgradeMessage, onDismissListener);
            }
            else if (isUpgrade || showUpgradeDialog)
            {
                // The profile chooses whether release notes, the report, both or neither may
                // appear. All three content types go to the provider, which can still find nothing
                // to show.
                ReleaseNotesDialogType releaseNotesDialogType = AGEphoneProfile.getReleaseNotesDialogType();
                switch (releaseNotesDialogType)
                {
                    case RELEASE_NOTES_AND_UPGRADE_REPORT:
                    case RELEASE_NOTES_ONLY:
                    case UPGRADE_REPORT_ONLY:
                    {
                        displayReleaseNotesAndUpgradeDialog(releaseNotesDialogType, onDismissListener);
                        break;
                    }
                    case NONE:
                    default:
                    {
                        // With NONE, the only possible output is the outdated-version revert
                        // message, shown as a plain message box.
                        if (UpgradeManager.showUpgradeFromOutdatedVersionSettingsHadToBeRevertedMessage)
                        {
                            String message = StringFormatter.getString(R.string.setting_revert_because_of_upgrade_from_outdated_version_message);
                            DialogManager.showMessageBox(StringFormatter.getString(R.string.setting_revert_because_of_upgrade_from_outdated_version_title), message, onDismissListener);
                        }
                        else
                        {
                            onDismissListener.onDismiss(null); // So there is no displayable upgrade causing situation
                        }
                    }
                }
            }
            else
            {
                onDismissListener.onDismiss(null); // So there is no displayable upgrade causing situation
            }
        }
    }

    /**
     * Defines the content of the release notes dialog to show
     */
    public enum ReleaseNotesDialogType
    {
        /**
         * NONE bypasses the provider; RELEASE_NOTES_AND_UPGRADE_REPORT enables both parts, and
         * each of the other two values enables one part.
         */
        NONE,
        RELEASE_NOTES_ONLY,
        UPGRADE_REPORT_ONLY,
        RELEASE_NOTES_AND_UPGRADE_REPORT
    }

    /**
     * Shows the release notes and upgrade report dialog if there is information to show
     */
    public static void displayReleaseNotesAndUpgradeDialog(ReleaseNotesDialogType releaseNotesDialogType, OnDismissListener onDismissListener)
    {
        // The provider's constructor evaluates the static change collections and the revert flags
        // at this point, before they are cleared below.
        ReleaseNotesAndUpgradeReportDialogProvider dialogPovider = new ReleaseNotesAndUpgradeReportDialogProvider(releaseNotesDialogType, showUpgradeFromOutdatedVersionSettingsHadToBeRevertedMessage, showErrorDuringSettingMigrationSettingsHadToBeRevertedMessage);
        if (dialogPovider.hasInformationToShow())
        {
            dialogPovider.show(onDismissListener);    
        }
        else
        {
            onDismissListener.onDismiss(null); // So there is no displayable upgrade information
        }
        // The stored upgrade information is not needed anymore
        deletedGlobalSettings.clear();
        // All fourteen change collections are emptied whether or not the provider had anything to
        // show, so a later settings report starts from nothing.
        deletedTemplates.clear();
        deletedTemplateSettings.clear();
        deletedProfiles.clear();
        deletedProfileSettings.clear();
        createdGlobalSettings.clear();
        createdTemplates.clear();
        createdTemplateSettings.clear();
        createdProfileSettings.clear();
        updatedGlobalSettings.clear();
        updatedTemplateSettings.clear();
        updatedProfileSettings.clear();
        revertedGlobalSettings.clear();
        revertedProfileSettings.clear();
        // Set even when nothing was displayed, so later calls of
        // displayUpgradeOrDowngradeDialogIfNeeded only invoke the listener.
        UpgradeManager.wasUserInformedOfUpgrade = true;
    }

    /**
     * Gathers release notes for versions newer than the stored last version and summarizes which
     * kinds of setting changes exist. It then fills the dialog layout when DialogManager reports
     * the layout as inflated. hasInformationToShow tells the caller whether show is worth calling.
     */
    private static class ReleaseNotesAndUpgradeReportDialogProvider implements MessageBoxDialogLayoutInflatedCallback
    {
        //region Private fields
        // Which message will the dialog show?
        private boolean showReleaseNotes = false;
        /**
         * The show flags start false and are only switched on by the constructor. showReleaseNotes
         * and showUpgradeReport can be switched back off when their part turns out to be empty.
         */
        private boolean showUpgradeReport = false;
        private boolean showUpgradeFromOutdatedVersionSettingsHadToBeRevertedMessage = false;
        private boolean showErrorDuringSettingMigrationSettingsHadToBeRevertedMessage = false;
        private boolean hasInformationToShow = false;
        
        // Fields for release notes message
        LinkedList<Integer> releaseNotesReleasedVersions = new LinkedList<Integer>();
        /**
         * Version codes in ascending order, each paired with its non-empty note lines;
         * onDialogLayoutInflated walks the versions in this order.
         */
        Map<Integer, LinkedList<String>> releaseNotesReleasedVersionUpgradeInformation = new HashMap<Integer, LinkedList<String>>();

        // Fields for upgrade report message
        private boolean upgradeReportCompleteTemplatesOrProfileChangesExist = false;
        /**
         * Which kinds of change exist. Deleted and updated settings only count toward showing the
         * report when AGEphoneProfile.isDebug() is true.
         */
        private boolean upgradeReportCreatedSettingsExist = false;
        private boolean upgradeReportRevertedSettingsExist = false;
        private boolean upgradeReportDeletedSettingsExist = false;
        private boolean upgradeReportUpdatedSettingsExist = false;

        private ReleaseNotesDialogType releaseNotesDialogType;
        //endregion

        //region Constructor
        /**
         * @param releaseNotesDialogType What release notes dialog content should be shown
         * @param showUpgradeFromOutdatedVersionSettingsHadToBeRevertedMessage True if the warning about settings reverted because of an upgrade from an outdated version should be shown
         * @param showErrorDuringSettingMigrationSettingsHadToBeRevertedMessage True if the warning about settings reverted because of a settings migration error should be shown
         */
        public ReleaseNotesAndUpgradeReportDialogProvider(ReleaseNotesDialogType releaseNotesDialogType, boolean showUpgradeFromOutdatedVersionSettingsHadToBeRevertedMessage, boolean showErrorDuringSettingMigrationSettingsHadToBeRevertedMessage)
        {
            this.releaseNotesDialogType = releaseNotesDialogType;
            // Example: RELEASE_NOTES_AND_UPGRADE_REPORT sets both flags, UPGRADE_REPORT_ONLY sets
            // only showUpgradeReport, and NONE sets neither.
            this.showReleaseNotes = this.releaseNotesDialogType == ReleaseNotesDialogType.RELEASE_NOTES_ONLY || this.releaseNotesDialogType == ReleaseNotesDialogType.RELEASE_NOTES_AND_UPGRADE_REPORT;
            this.showUpgradeReport = this.releaseNotesDialogType == ReleaseNotesDialogType.UPGRADE_REPORT_ONLY || this.releaseNotesDialogType == ReleaseNotesDialogType.RELEASE_NOTES_AND_UPGRADE_REPORT;
            this.showUpgradeFromOutdatedVersionSettingsHadToBeRevertedMessage = showUpgradeFromOutdatedVersionSettingsHadToBeRevertedMessage;
            this.showErrorDuringSettingMigrationSettingsHadToBeRevertedMessage = showErrorDuringSettingMigrationSettingsHadToBeRevertedMessage;

            final Context context = ApplicationBase.getContext();
            
            // Prepare variables for release notes dialog text
            if (this.showReleaseNotes)
            {
                // Two integer resource arrays list versions that have notes; neither needs any
                // order, because both are sorted below.
                final int[] releasedMajorVersionsWithUpgradeInformation = context.getResources().getIntArray(R.array.released_major_versions_with_upgrade_information);
                final int[] releasedMinorVersionsWithUpgradeInformation = context.getResources().getIntArray(R.array.released_minor_versions_with_upgrade_information);
                LinkedList<Integer> upgradedVersions = new LinkedList<>();
                for (int releasedMajorVersionWithUpgradeInformation : releasedMajorVersionsWithUpgradeInformation)
                {
                    // Example: with majors {10000, 20000, 30000} and a last version of 15000,
                    // 20000 and 30000 remain. Because getLastVersion is -1 when nothing was
                    // stored, every major is kept in that case.
                    if (releasedMajorVersionWithUpgradeInformation > getLastVersion())
                    {
                        upgradedVersions.add(releasedMajorVersionWithUpgradeInformation);
                    }
                }
                Collections.sort(upgradedVersions);
                Integer lastUpgradedMajorVersionOrNull = upgradedVersions.isEmpty() ? null : upgradedVersions.getLast();
                Arrays.sort(releasedMinorVersionsWithUpgradeInformation);
                Integer lastUpgradedMinorVersionOrNull = releasedMinorVersionsWithUpgradeInformation.length > 0 ? releasedMinorVersionsWithUpgradeInformation[releasedMinorVersionsWithUpgradeInformation.length - 1] : null;
                // Only the highest minor version is considered, and it is appended only if it is
                // above the newest remaining major. With majors up to 30000, a top minor of 30500
                // is added and 25000 is not. When no major remains, the top minor is kept without
                // comparing it to the last version.
                if (lastUpgradedMajorVersionOrNull != null && (lastUpgradedMinorVersionOrNull == null || lastUpgradedMinorVersionOrNull <= lastUpgradedMajorVersionOrNull))
                {
                    lastUpgradedMinorVersionOrNull = null;
                }
                if (lastUpgradedMinorVersionOrNull != null)
                {
                    upgradedVersions.add(lastUpgradedMinorVersionOrNull);
                }
                final String releasedVersionFormatString = StringFormatter.getString(R.string.released_version_changelog_format_string);
                for (Integer releasedVersionCode : upgradedVersions)
                {
                    // Each version code is inserted into a format string to build a string-array
                    // resource key; a null result means that version has no notes and it is
                    // skipped.
                    String[] upgradeInformationArray = StringFormatter.getStringArrayByKey(String.format(releasedVersionFormatString, releasedVersionCode.toString()));
                    if (upgradeInformationArray != null)
                    {
                        LinkedList<String> releaseNotes = new LinkedList<>();
                        for (String upgradeInformation : upgradeInformationArray)
                        {
                            // Empty lines are dropped, and a version whose lines are all empty is
                            // left out entirely, including its heading.
                            if (!TextUtils.isEmpty(upgradeInformation))
                            {
                                releaseNotes.add(upgradeInformation);
                            }
                        }
                        if (!releaseNotes.isEmpty())
                        {
                            releaseNotesReleasedVersions.add(releasedVersionCode);
                            releaseNotesReleasedVersionUpgradeInformation.put(releasedVersionCode, releaseNotes);
                        }
                    }
                }
                // Release notes count as information only if at least one version produced lines.
                if (releaseNotesReleasedVersions.isEmpty())
                {
                    this.showReleaseNotes = false;
                }
                else
                {
                    this.hasInformationToShow = true;
                }
            }
            
            // Prepare variables for upgrade report dialog text
            if (this.showUpgradeReport)
            {
                // These collections were already trimmed by storeSettingsUpgradeInformation, which
                // removed the individual settings of wholly deleted templates, deleted profiles
                // and created templates.
                this.upgradeReportCompleteTemplatesOrProfileChangesExist = !deletedTemplates.isEmpty() || !UpgradeManager.deletedProfiles.isEmpty() || !createdTemplates.isEmpty();
                this.upgradeReportCreatedSettingsExist = !UpgradeManager.createdGlobalSettings.isEmpty() || !UpgradeManager.createdTemplateSettings.isEmpty() || !UpgradeManager.createdProfileSettings.isEmpty();
                this.upgradeReportRevertedSettingsExist = !UpgradeManager.revertedGlobalSettings.isEmpty() || !UpgradeManager.revertedProfileSettings.isEmpty();
                this.upgradeReportDeletedSettingsExist = !UpgradeManager.deletedGlobalSettings.isEmpty() || !UpgradeManager.deletedTemplateSettings.isEmpty() || !UpgradeManager.deletedProfileSettings.isEmpty();
                this.upgradeReportUpdatedSettingsExist = !UpgradeManager.updatedGlobalSettings.isEmpty() || !UpgradeManager.updatedTemplateSettings.isEmpty() || !UpgradeManager.updatedProfileSettings.isEmpty();

                // The upgrade report will only be shown if there was anything changed
                if (!upgradeReportCompleteTemplatesOrProfileChangesExist && !upgradeReportCreatedSettingsExist && !upgradeReportRevertedSettingsExist && (!AGEphoneProfile.isDebug() || (!upgradeReportDeletedSettingsExist && !upgradeReportUpdatedSettingsExist)))
                {
                    // There is no upgrade report to print (deleted or updated settings are only shown in debug mode)
                    this.showUpgradeReport = false;
                }
                else
                {
                    // Example: if only deleted settings exist, the condition above holds without
                    // debug mode and the report is dropped; in debug mode it is kept and this
                    // branch runs.
                    this.hasInformationToShow = true;
                }
            }
            // Else if (!showUpgradeReport) private fields remain false
        }
        //endregion

        //region Interface methods
        /**
         * @return True if will show any information
         */
        public boolean hasInformationToShow()
        {
            return this.hasInformationToShow;
        }

        /**
         * Displays the constructed upgrade report dialog
         * @param onDismissListener dismiss listener callback
         */
        public void show(final OnDismissListener onDismissListener)
        {
            // The provider registers itself as the inflation callback so that
            // onDialogLayoutInflated fills the layout; the dismiss listener is handed straight to
            // DialogManager.
            final MessageBoxData messageBoxData = new MessageBoxData();
            messageBoxData.titleResourceId = R.string.upgrade_report;
            messageBoxData.layoutResourceId = R.layout.dialog_upgrade_report;
            messageBoxData.neutralButtonTextResourceId = R.string.ok;
            messageBoxData.messageBoxDialogLayoutInflatedCallback = this;
            messageBoxData.onDismissListener = onDismissListener;
            DialogManager.showMessageBox(messageBoxData);
        }

        /**
         * Called when the dialog layout was already created and inflated.
         *
         * Used for setting up the dialog content.
         *
         * @param dialog The created alert dialog
         * @param layout The inflated layout
         */
        @Override
        public void onDialogLayoutInflated(AlertDialog dialog, View layout)
        {
        	Context context = ApplicationBase.getContext();
        	// Use 80% of the display width as minimum width
        	layout.setMinimumWidth((int)(UserInterface.getDisplayWidth() * 0.80f));

            TextView upgradeHeading = (TextView) layout.findViewById(R.id.UpgradeHeading);
            LinearLayout changeLogSection = (LinearLayout) layout.findViewById(R.id.ChangeLogSection);
            LinearLayout versionDowngradeRevertedSettingsWarningSection = (LinearLayout) layout.findViewById(R.id.VersionDowngradeRevertedSettingsWarningSection);
            LinearLayout settingMigrationErrorRevertedSettingsWarningSection = (LinearLayout) layout.findViewById(R.id.SettingMigrationErrorRevertedSettingsWarningSection);
            LinearLayout settingsSection = (LinearLayout) layout.findViewById(R.id.SettingSection);

            // The heading is rewritten only for a real upgrade; when the dialog was requested by
            // storeSettingsUpgradeInformation alone, it keeps the layout's text.
            if (UpgradeManager.isUpgrade)
            {
                // Without a stored last version name, only the target version is named.
                if (TextUtils.isEmpty(getLastVersionString()))
                {
                    upgradeHeading.setText(StringFormatter.getString(R.string.upgrade_to_version_format_string, getCurrentVersionString()));
                }
                else
                {
                    upgradeHeading.setText(StringFormatter.getString(R.string.upgrade_from_version_to_version_format_string, getLastVersionString(), getCurrentVersionString()));
                }
            }

            // Set up release notes section
            if (!showReleaseNotes)
            {
                changeLogSection.setVisibility(View.GONE);
            }
            else
            {
                // Fill in the descriptions of new features, using the layout's reference views for styling
                LinearLayout newFeaturesSection = (LinearLayout)UserInterface.findSubViewWithAssertion(changeLogSection, R.id.NewFeaturesSection);
                final CustomTextView headerReference = (CustomTextView)UserInterface.findSubViewWithAssertion(newFeaturesSection, R.id.FeatureVersionHeadingReference);
                final CustomTextView descriptionReference = (CustomTextView)UserInterface.findSubViewWithAssertion(newFeaturesSection, R.id.FeatureDescriptionsReference);
                // The reference views are used only to copy styling from. They are held in local
                // variables and then removed together with the rest of the section content.
                newFeaturesSection.removeAllViews();
                LinearLayout.LayoutParams addLayoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                final String versionHeadingFormatString = StringFormatter.getString(R.string.upgrade_change_log_heading_version_format_string);
                final String changedItemBulletString = StringFormatter.getString(R.string.upgrade_change_log_bullet);
                for (Integer releasedVersionCode : releaseNotesReleasedVersions)
                {
                    List<String> upgradeInformationList = releaseNotesReleasedVersionUpgradeInformation.get(releasedVersionCode);
                    // Each version's lines are reversed and then inserted at index 0, which
                    // restores their original order, and later versions land above earlier ones.
                    // Example: versions A then B with lines a1, a2 and b1, b2 end as B heading,
                    // b1, b2, A heading, a1, a2. The reversal changes the stored list itself.
                    Collections.reverse(upgradeInformationList);
                    for (String upgradeInformation : upgradeInformationList)
                    {
                        LinearLayout linearLayout = new LinearLayout(context);
                        TextView icon = new TextView(context);
                        icon.setText(changedItemBulletString);
                        icon.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                        TextView description = createViewCopy(context, descriptionReference, upgradeInformation, false);
                        // The description is inserted at index 0 first and the bullet is then
                        // inserted in front of it, so each row shows the bullet before the text.
                        linearLayout.addView(description, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.075f));
                        linearLayout.addView(icon, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.925f));
                        newFeaturesSection.addView(linearLayout, 0, addLayoutParameters);
                    }
                    // Version headings appear only when notes from more than one version are
                    // shown.
                    if (releaseNotesReleasedVersions.size() > 1)
                    {
                        TextView heading = createViewCopy(context, headerReference, String.format(versionHeadingFormatString, convertVersionCodeToVersionString(releasedVersionCode)), true);
                        newFeaturesSection.addView(heading, 0, addLayoutParameters);
                    }
                }
            }

            // Set up of upgrade from outdated version setting reverted warning section
            if (showUpgradeFromOutdatedVersionSettingsHadToBeRevertedMessage)
            {
                // Both warning sections depend only on the flags copied in the constructor, not on
                // showReleaseNotes or showUpgradeReport.
                versionDowngradeRevertedSettingsWarningSection.setVisibility(View.VISIBLE);
            }
            else
            {
                versionDowngradeRevertedSettingsWarningSection.setVisibility(View.GONE);
            }

            // Set up of settings migration error setting reverted warning section
            if (showErrorDuringSettingMigrationSettingsHadToBeRevertedMessage)
            {
                settingMigrationErrorRevertedSettingsWarningSection.setVisibility(View.VISIBLE);
            }
            else
            {
                settingMigrationErrorRevertedSettingsWarningSection.setVisibility(View.GONE);
            }

            // Complex setup of upgrade report section
            if (!showUpgradeReport)
            {
                settingsSection.setVisibility(View.GONE);
            }
            else
            {
                LinearLayout settingsSubSection = (LinearLayout) UserInterface.findSubViewWithAssertion(settingsSection, R.id.SettingChangesSection);
                final CustomTextView overallSettingHeading = (CustomTextView) UserInterface.findSubViewWithAssertion(settingsSection, R.id.SettingChangesHeading);
                final CustomTextView settingHeaderReference = (CustomTextView) UserInterface.findSubViewWithAssertion(settingsSubSection, R.id.SettingTypeHeadingReference);
                final CustomTextView settingEntryReference = (CustomTextView) UserInterface.findSubViewWithAssertion(settingsSubSection, R.id.SettingEntryReference);
                final CustomFillView blankAreaAfterIndividualSettingChangeGroupReference = (CustomFillView) UserInterface.findSubViewWithAssertion(settingsSubSection, R.id.BlankAreaAfterIndividualSettingChangeGroup);
                // The references were taken before this call, so only generated entries remain in
                // the sub-section while their styling stays available.
                settingsSubSection.removeAllViews(); // remove reference components

                // Resulting group order: deleted templates, deleted profiles, created templates,
                // created settings, then in debug mode deleted and updated settings, and finally
                // reverted settings.
                printCompleteTemplateOrProfileChanges(context, settingsSection, settingsSubSection, settingHeaderReference, settingEntryReference, blankAreaAfterIndividualSettingChangeGroupReference);

                // The created-settings sub-header appears in debug mode or when reverted settings
                // also exist. Global and template created settings pass through the list-index
                // filter, and no profile collection is passed for this group.
                addSettingChangedGroup(context, settingsSubSection, settingsSection, AGEphoneProfile.isDebug() || upgradeReportRevertedSettingsExist,
                        settingHeaderReference, settingEntryReference, blankAreaAfterIndividualSettingChangeGroupReference,
                        StringFormatter.getString(R.string.created_settings), copySetAndStripUnneededListIndices(createdGlobalSettings), copyMapAndStripUnneededListIndices(createdTemplateSettings), null);

                if (AGEphoneProfile.isDebug()) // Do not show those setting changes to the non debug user (still show them in debug version)
                {
                    // The overall heading text is replaced only in debug mode; otherwise the
                    // layout's text stays.
                    overallSettingHeading.setText(StringFormatter.getString(R.string.setting_changes));
                    // Deleted settings are strings rather than IndexedPath objects, so they are
                    // always rendered by splitting their plain paths. Updated settings go through
                    // the list-index filter first.
                    addSettingChangedGroup(context, settingsSubSection, settingsSection, true,
                            settingHeaderReference, settingEntryReference, blankAreaAfterIndividualSettingChangeGroupReference,
                            StringFormatter.getString(R.string.deleted_settings) + " (only visible in debug version)", deletedGlobalSettings, deletedTemplateSettings, null);

                    addSettingChangedGroup(context, settingsSubSection, settingsSection, true,
                            settingHeaderReference, settingEntryReference, blankAreaAfterIndividualSettingChangeGroupReference,
                            StringFormatter.getString(R.string.updated_default_settings) + " (only visible in debug version)", copySetAndStripUnneededListIndices(updatedGlobalSettings), copyMapAndStripUnneededListIndices(updatedTemplateSettings), null);
                }

                // Reverted settings come only from the global and profile collections. Their
                // sub-header appears in debug mode or when created settings exist too.
                addSettingChangedGroup(context, settingsSubSection, settingsSection, AGEphoneProfile.isDebug() || upgradeReportCreatedSettingsExist,
                        settingHeaderReference, settingEntryReference, blankAreaAfterIndividualSettingChangeGroupReference,
                        StringFormatter.getString(R.string.reverted_settings), revertedGlobalSettings, null, revertedProfileSettings);
            }
        }
        //endregion

        //region Private methods
        /**
         * Adds template or profile creation or deletion change information to upgrade report
         * @param context
         * @param settingsSection
         * @param settingsSubSection
         * @param settingHeaderReference
         * @param settingEntryReference
         * @param blankAreaAfterIndividualSettingChangeGroupReference
         */
        private static void printCompleteTemplateOrProfileChanges(Context context, LinearLayout settingsSection, LinearLayout settingsSubSection, CustomTextView settingHeaderReference, CustomTextView settingEntryReference, CustomFillView blankAreaAfterIndividualSettingChangeGroupReference)
        {
            // Deleted templates are shown by their raw identifiers in set iteration order. Deleted
            // profiles use their user-given names and created templates their repository names,
            // both sorted alphabetically.
            List<String> namesToDisplay = new LinkedList<>();
            // Show template and profile deletions
            addCompleteTemplateOrProfileChangedGroup(context, settingsSubSection, settingsSection,
                    settingHeaderReference, settingEntryReference, blankAreaAfterIndividualSettingChangeGroupReference,
                    StringFormatter.getString(R.string.deleted_templates), deletedTemplates);

            namesToDisplay.clear();
            for (ProfileDefinition profileDefinition : deletedProfiles)
            {
                namesToDisplay.add(profileDefinition.getProfileNameByUser());
            }
            Collections.sort(namesToDisplay); // sort alphabetically
            addCompleteTemplateOrProfileChangedGroup(context, settingsSubSection, settingsSection,
                    settingHeaderReference, settingEntryReference, blankAreaAfterIndividualSettingChangeGroupReference,
                    StringFormatter.getString(R.string.deleted_profiles), namesToDisplay);

            // Reusing the list is possible because addCompleteTemplateOrProfileChangedGroup only
            // reads the strings into new views and keeps no reference to the collection.
            namesToDisplay.clear(); // reuse collection
            // Show template creations
            for (TemplateDefinition templateDefinition : createdTemplates)
            {
                SettingsTemplate settingsTemplate = SettingsTemplateRepository.getTemplate(templateDefinition.getTemplateId());
                // A created template absent from the repository is reported through ErrorManager
                // with event type BUG and left out of the list.
                if (settingsTemplate == null)
                {
                    ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Setting template not available within template repository");
                }
                else
                {
                    namesToDisplay.add(settingsTemplate.getTemplateName());
                }
            }
            Collections.sort(namesToDisplay); // sort alphabetically
            addCompleteTemplateOrProfileChangedGroup(context, settingsSubSection, settingsSection,
                    settingHeaderReference, settingEntryReference, blankAreaAfterIndividualSettingChangeGroupReference,
                    StringFormatter.getString(R.string.created_templates), namesToDisplay);
        }

        /**
         * Adds a multiline header, then one row per object using toString, then a spacer with the
         * reference's minimum height; an empty collection adds nothing. The first layout parameter
         * receives the views and the second is made visible; the caller passes the sub-section
         * first and the outer section second.
         */
        private static void addCompleteTemplateOrProfileChangedGroup(Context context, LinearLayout settingsSection, LinearLayout settingSection, CustomTextView settingSubHeaderReference, CustomTextView settingEntryReference, CustomFillView blankAreaAfterIndividualSettingChangeGroupReference, String settingType, Collection<?> changedObjects)
        {
            if (!changedObjects.isEmpty())
            {
                settingSection.setVisibility( View.VISIBLE );
                TextView settingsHeader = createViewCopy(context, settingSubHeaderReference, settingType, true);
                settingsHeader.setSingleLine(false); // allow multiline for group headers
                settingsSection.addView(settingsHeader);

                // Every entry here sits at level 2, so each leading fill view is created with 2 ×
                // 0.05 = 0.1.
                Integer level  = 2;
                for (Object changedObject : changedObjects)
                {
                    String changedString = changedObject.toString();
                    LinearLayout linearLayout = new LinearLayout(context);
                    settingsSection.addView(linearLayout);
                    CustomFillView customFillView = new CustomFillView( context, level * 0.05f, null );
                    linearLayout.addView( customFillView );
                    TextView settingChanges = createViewCopy(context, settingEntryReference, changedString, true);
                    linearLayout.addView(settingChanges);
                }
                CustomFillView customFillView = new CustomFillView(context);
                // The trailing spacer copies only the minimum height of the layout's blank-area
                // reference.
                customFillView.setMinimumHeightOfComponent(blankAreaAfterIndividualSettingChangeGroupReference.getMinimumHeightOfComponent());
                settingsSection.addView(customFillView);
            }
        }

        private static String convertVersionCodeToVersionString(Integer versionCode)
        {
            String versionCodeString = String.valueOf(versionCode);
            // Example: 12345 becomes "1.2345", which is the first digit, a dot, then the remaining
            // four digits. A code of any other length is reported as an error and returned
            // unchanged.
            if (versionCodeString.length() != 5)
            {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid version code string (%s)", versionCodeString);
            }
            else
            {
                versionCodeString = versionCodeString.charAt(0) + "." + versionCodeString.charAt(1) + versionCodeString.substring(2);
            }
            return versionCodeString;
        }

        /**
         * Builds one node tree from the global set and the template and profile maps, skipping
         * null arguments, then renders it. Each source is sorted on its own and appended, so base
         * nodes run global first, then template, then profile. An equal base node from a later
         * source can therefore appear again, and replaces the sub-node list an earlier source
         * stored under it.
         */
        private static <TYPE> void addSettingChangedGroup(Context context, LinearLayout settingsSection, LinearLayout settingSection, boolean showSettingSubHeader, CustomTextView settingSubHeaderReference, CustomTextView settingEntryReference, CustomFillView blankAreaAfterIndividualSettingChangeGroupReference, String settingType, Set<TYPE> globalSettingsThatChanged, Map<String, Set<TYPE>> templateSettingsThatChanged, Map<ProfileUniqueIdentifier, Set<TYPE>> profileSettingsThatChanged)
        {
            List<SettingNode> settingBaseNodes = new LinkedList<>();
            Map<SettingNode, List<SettingNode>> settingSubNodes = new HashMap<>();
            if (globalSettingsThatChanged != null)
            {
                addSettingsPathsToNodeTree(globalSettingsThatChanged, settingBaseNodes, settingSubNodes);
            }
            if (templateSettingsThatChanged != null)
            {
                addSettingsPathsToNodeTree(templateSettingsThatChanged, settingBaseNodes, settingSubNodes);
            }
            if (profileSettingsThatChanged != null)
            {
                addSettingsPathsToNodeTree(profileSettingsThatChanged, settingBaseNodes, settingSubNodes);
            }

            addSettingChangedGroup(context, settingsSection, settingSection, showSettingSubHeader, settingSubHeaderReference, settingEntryReference,
                    blankAreaAfterIndividualSettingChangeGroupReference, settingType, settingBaseNodes, settingSubNodes);
        }

        /**
         * Collects nodes for a single set, sorts the base nodes and every sub-node list, then
         * appends them to the caller's list and puts them into the caller's map; the sets remove
         * equal names first.
         */
        private static <TYPE> void addSettingsPathsToNodeTree(Set<TYPE> settingsThatChanged, List<SettingNode> settingBaseNodes, Map<SettingNode, List<SettingNode>> settingSubNodes)
        {
            Set<SettingNode> settingBaseNodeSet = new HashSet<>();
            Map<SettingNode, Set<SettingNode>> settingSubNodeSets = new HashMap<>();

            addSettingNamesAndGroupToNodeTreeSet(settingsThatChanged, settingBaseNodeSet, settingSubNodeSets);

            ArrayList<SettingNode> tempList = new ArrayList<>(settingBaseNodeSet);
            Collections.sort(tempList);
            settingBaseNodes.addAll(tempList);

            for (Entry<SettingNode, Set<SettingNode>> entry : settingSubNodeSets.entrySet())
            {
                List<SettingNode> settingSubNodesList = new LinkedList<>(entry.getValue());
                Collections.sort(settingSubNodesList);
                settingSubNodes.put(entry.getKey(), settingSubNodesList);
            }
        }

        /**
         * Merges the sets of all map entries into one node set before sorting, so a group changed
         * in several templates or profiles is listed once; the map keys themselves are never
         * shown.
         */
        private static <TYPE> void addSettingsPathsToNodeTree(Map<?, Set<TYPE>> settingsThatChanged, List<SettingNode> settingBaseNodes, Map<SettingNode, List<SettingNode>> settingSubNodes)
        {
            Set<SettingNode> settingBaseNodeSet = new HashSet<>();
            Map<SettingNode, Set<SettingNode>> settingSubNodeSets = new HashMap<>();

            // Store base and sub nodes and prevent duplicates by using sets:
            for (Entry<?, Set<TYPE>> entry : settingsThatChanged.entrySet())
            {
            	addSettingNamesAndGroupToNodeTreeSet(entry.getValue(), settingBaseNodeSet, settingSubNodeSets);
            }

            // Sort base and sub nodes:
            ArrayList<SettingNode> tempList = new ArrayList<>(settingBaseNodeSet);
            Collections.sort(tempList);
            settingBaseNodes.addAll(tempList);
            
            for (Entry<SettingNode, Set<SettingNode>> entry : settingSubNodeSets.entrySet())
            {
                List<SettingNode> settingSubNodesList = new LinkedList<SettingNode>(entry.getValue());
                Collections.sort(settingSubNodesList);
                settingSubNodes.put(entry.getKey(), settingSubNodesList);
            }
        }

        /**
         * Fallback for values without a usable definition: the value's toString is split with
         * String.split, which treats PATH_SEPARATOR as a regular expression. Segment i becomes a
         * node at level i under segment i - 1; for example, segments s0, s1, s2 give s0 at level
         * 0, s1 under s0 at level 1 and s2 under s1 at level 2.
         */
        private static <TYPE> void addSettingsPathsToNodeTreeSet(Set<TYPE> settingsThatChanged, Set<SettingNode> settingBaseNodeSet, Map<SettingNode, Set<SettingNode>> settingSubNodeSets)
        {
        	SettingNode currentSettingSubNode;
            for (final TYPE settingPath : settingsThatChanged)
            {
                String[] pathSegments = settingPath.toString().split(SettingsPathConstants.PATH_SEPARATOR);
                // A path made only of separators splits into zero segments and adds nothing.
                if (pathSegments.length >= 1)
                {
                    // Store base node
                    String baseNodeName = pathSegments[0];
                    SettingNode baseNode = new SettingNode(baseNodeName, 0);
                    settingBaseNodeSet.add(baseNode);
                    currentSettingSubNode = baseNode;

                    // Iterate and create sub nodes
                    for (int i = 1; i < pathSegments.length; i++)
                    {
                        String subNodeName = pathSegments[i];
                        // Store sub node
                        SettingNode subNode = new SettingNode(subNodeName, i);
                        // Sub-node sets are keyed by the parent node, which matches by name only,
                        // so equally named segments at different depths share one child set.
                        Set<SettingNode> settingSubNodeSet = settingSubNodeSets.get(currentSettingSubNode);
                        if (settingSubNodeSet == null)
                        {
                            settingSubNodeSet = new HashSet<SettingNode>();
                            settingSubNodeSets.put(currentSettingSubNode, settingSubNodeSet);
                        }
                        settingSubNodeSet.add(subNode);
                        // Continue with next level
                        currentSettingSubNode = subNode;
                    }
                }
            }

        }

        /**
         * An IndexedPath whose definition is known becomes a setting-name node at level 1 under
         * its group-name node at level 0, so the report groups settings by group name instead of
         * by path. Everything else is collected and handed to the plain-path fallback, including
         * the path strings of deleted settings and paths that fail validation.
         */
        private static <TYPE> void addSettingNamesAndGroupToNodeTreeSet(Set<TYPE> settingsThatChanged, Set<SettingNode> settingBaseNodeSet, Map<SettingNode, Set<SettingNode>> settingSubNodeSets)
        {
        	SettingsValidator settingsValidator = ApplicationBase.getSettingsAccessor().getSettingsValidator();
        	Set<TYPE> invalidSettingsThatChanged = new HashSet<>();
            for ( final TYPE settingPath : settingsThatChanged )
            {
            	try
            	{
	            	// Only IndexedPath values can be looked up in the validator; the path strings
	            	// stored for deleted settings always take the else branch.
	            	if (settingPath instanceof IndexedPath)
	            	{
    	                // A SettingConsistencyException thrown by this lookup or by the definition
    	                // getters sends the path to the fallback through the catch block.
    	                SettingsElementDefinition settingElementDefinition = settingsValidator.getSettingElementDefinition( ((IndexedPath)settingPath).getBasicPath() );
    	                String settingGroupName = settingElementDefinition.getSettingGroupName();
    	                String settingName = settingElementDefinition.getSettingName();
    	                // Hidden settings are labelled in debug mode and dropped otherwise;
    	                // dropped settings do not reach the fallback either, and their group node
    	                // is not added.
    	                if ( settingElementDefinition.isHiddenFromUser() )
    	                {
    	                	if (AGEphoneProfile.isDebug())
    	                	{
    	                		settingName += " (only visible in debug version)";
    	                	}
    	                	else
    	                	{
    	                		continue;
    	                	}
    	                }
    
    	                // Store group node
    	                SettingNode groupSettingNode = new SettingNode(settingGroupName, 0);
    	                settingBaseNodeSet.add(groupSettingNode);
    	                Set<SettingNode> groupSubNodes = settingSubNodeSets.get(groupSettingNode);
    	                if ( groupSubNodes == null )
    	                {
    	                	groupSubNodes = new HashSet<>();
    	                	settingSubNodeSets.put(groupSettingNode, groupSubNodes);
    	                }
    
    	                // Store sub node
                        SettingNode settingSettingNode = new SettingNode(settingName, 1);
                        groupSubNodes.add(settingSettingNode);
	            	}
	            	else
	            	{
	            		// No IndexedPath => added by its plain path below
	            		invalidSettingsThatChanged.add(settingPath);
	            	}
            	}
            	catch (SettingConsistencyException exception)
            	{
            		// Setting not known locally => added by its plain path below
            		invalidSettingsThatChanged.add(settingPath);
            	}
            }
            // The fallback writes into the same base set and sub-node map, so definition-based
            // nodes and plain-path nodes are sorted together afterwards.
            if (!invalidSettingsThatChanged.isEmpty())
            {
            	addSettingsPathsToNodeTreeSet(invalidSettingsThatChanged, settingBaseNodeSet, settingSubNodeSets);
            }
        }

        /**
         * Flattens the tree into rows and renders them under an optional sub-header, then adds a
         * spacer of the reference height. If the tree yields no rows, nothing is added and no
         * section is made visible.
         */
        private static void addSettingChangedGroup(Context context, LinearLayout settingsSection, LinearLayout settingSection, boolean showSettingSubHeader, CustomTextView settingSubHeaderReference, CustomTextView settingEntryReference,
            CustomFillView blankAreaAfterIndividualSettingChangeGroupReference, String settingType, List<SettingNode> settingBaseNodes, Map<SettingNode, List<SettingNode>> settingSubNodes)
        {
            ArrayList<Quadruple<String, Integer, Boolean, Boolean>> settingChangesStrings = new ArrayList<Quadruple<String, Integer, Boolean, Boolean>>(settingSubNodes.size());
            generateSettingChangedMessage(settingChangesStrings, null, settingBaseNodes, settingSubNodes);
            if (settingChangesStrings.size() != 0)
            {
                settingSection.setVisibility( View.VISIBLE );
                if ( showSettingSubHeader )
                {
                    TextView settingsHeader = createViewCopy(context, settingSubHeaderReference, settingType, true);
                    settingsSection.addView(settingsHeader);
                }
                for (Quadruple<String, Integer, Boolean, Boolean> settingChangesStringInformation : settingChangesStrings)
                {
                    String settingChangesString = settingChangesStringInformation.first;
                    Integer level = settingChangesStringInformation.second;
                    Boolean hasChildren = settingChangesStringInformation.fourth;

                    LinearLayout linearLayout = new LinearLayout(context);
                    settingsSection.addView(linearLayout);

                    // The leading fill view's value grows with depth: level 0 gives 0, level 1
                    // gives 0.05 and level 2 gives 0.1.
                    CustomFillView customFillView = new CustomFillView(context, level * 0.05f, null);
                    linearLayout.addView(customFillView);

                    TextView settingChanges = createViewCopy(context, settingEntryReference, settingChangesString, true);
                    linearLayout.addView(settingChanges);

                    // Rows whose node has sub-nodes get an arrow image after the text.
                    if (hasChildren)
                    {
                        CustomImageView imageView = new CustomImageView(context, null, 0.02f, null, 0.0125f, null);
                        imageView.setImageResource(R.drawable.multiline_conversationline_arrow);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        linearLayout.addView(imageView);
                    }
                }

                CustomFillView customFillView = new CustomFillView(context);
                customFillView.setMinimumHeightOfComponent(blankAreaAfterIndividualSettingChangeGroupReference.getMinimumHeightOfComponent());
                settingsSection.addView(customFillView);
            }
        }

        /**
         * Copies only the text size, gravity, ellipsizing and transformation method from the
         * reference. getTextSize returns pixels, which is why the size is applied with
         * COMPLEX_UNIT_PX.
         */
        private static TextView createViewCopy(Context context, TextView reference, String text, boolean limitLineCountToOne)
        {
            TextView result = new TextView(context);
            result.setText(text);
            result.setTextSize(TypedValue.COMPLEX_UNIT_PX, reference.getTextSize());
            result.setGravity(reference.getGravity());
            result.setEllipsize(reference.getEllipsize());
            result.setTransformationMethod(reference.getTransformationMethod());
            if (limitLineCountToOne)
            {
                result.setLines( 1 );
            }
            return result;
        }

        /**
         * Depth-first pre-order walk: each node is emitted before its children, whose list is
         * looked up by the node in settingSubNodes. Example: group G with settings a and b yields
         * G (level 0, has children), then a and b (level 1).
         */
        private static void generateSettingChangedMessage(List<Quadruple<String, Integer, Boolean, Boolean>> settingChangesStrings, SettingNode parent,
            List<SettingNode> settingBaseNodes, Map<SettingNode, List<SettingNode>> settingSubNodes)
        {
            for (SettingNode settingNode : settingBaseNodes)
            {
                List<SettingNode> subNodes = settingSubNodes.get(settingNode);
                Boolean hasParent = parent != null;
                // The sub-node map only ever holds non-empty lists, so a non-null lookup means the
                // node has children.
                Boolean hasChildren = subNodes != null;
                settingChangesStrings.add(new Quadruple<String, Integer, Boolean, Boolean>(settingNode.name, settingNode.level, hasParent, hasChildren));
                if (hasChildren)
                {
                    generateSettingChangedMessage(settingChangesStrings, settingNode, subNodes, settingSubNodes);
                }
            }
        }
        //endregion

        //region Private static classes
        private static class SettingNode implements Comparable<SettingNode>
        {
            /**
             * Label and depth of one report row. The level affects sorting and the indentation
             * value, while equality and hashing use the name alone.
             */
            public String name;
            public int level;

            public SettingNode(String name, int level)
            {
                this.name = name;
                this.level = level;
            }

            @Override
            public int hashCode()
            {
                // Guava's Objects.hashCode also accepts a null name.
                return Objects.hashCode(this.name);
            }

            @Override
            public boolean equals(Object obj)
            {
                boolean result = false;
                if (this == obj)
                {
                    result = true;
                }
                else if (obj != null && getClass() == obj.getClass())
                {
                    SettingNode other = (SettingNode) obj;
                    // Because the level is ignored here, sets and map keys merge nodes with the
                    // same name at different depths.
                    result = Objects.equal(this.name, other.name);
                }
                return result;
            }

            @Override
            public int compareTo(SettingNode another)
            {
                // Shallower nodes sort first, then nodes are ordered by String.compareTo on the
                // name, which places upper-case ASCII letters before lower-case ones.
                int result = this.level - another.level;
                if (result == 0)
                {
                    result = this.name.compareTo(another.name);
                }
                return result;
            }
        }
        //endregion
    }
    //endregion

    //region Data version
    /**
     * Version of the data stored by the UpgradeManager within the shared preferences
     */
    public enum UpgradeManagerDataVersion
    {
        /**
         * toInt gives the value stored under the data-version key;
         * checkAndUpgradeSharedPreferencesData migrates whenever the stored value is at most this
         * constant's value.
         */
        VERSION_0_INITIAL_STATE_BEFORE_VERSION_NUMBER_INTRODUCTION(0),
        VERSION_1_SERVICE_AND_ACTIVITY_ALWAYS_USE_COMMON_VERSION_INFORMATION(1);

        private final int intValue;

        UpgradeManagerDataVersion(int intValue)
        {
            this.intValue = intValue;
        }

        public int toInt()
        {
            return intValue;
        }
    }
    //endregion
}
