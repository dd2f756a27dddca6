package com.allaza.AGEphone.Settings;

import android.content.Context;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplateRepository;
import com.allaza.AGEphone.Activity.UpgradeManager;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ConcurrentModificationCollections;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphone.Service.ThirdParty.ThirdPartyInterface;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.ProfilesToTemplatesDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.TemplateSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.TemplateSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.SQLCipherSettingsDatabaseHelper;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseAdapter;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseObserver;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.BasicPathRepository;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinitionCollection;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateDefinition;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateSettingDefinition;
import com.allaza.AGEphone.Settings.Validity.SettingsValidator;
import com.allaza.AGEphone.Settings.Validity.ValidityCheck;
import com.allaza.AGEphone.Settings.XML.XMLDefaultsAndTemplatesResult;
import com.allaza.AGEphoneLibraryBase.R;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SettingsAccessor implements SettingsDatabaseObserver.OnSettingsDatabaseChangedListener, ValidityCheck.ValidityCheckSettingsAccessInterface
{
    private static final String LOG_TAG = "SettingsAccessor";

    public static final boolean DEBUG = false;
    private static final boolean PRINT_ELAPSED_TIMES = false;

    // ---------------- Defaults and template resources -------------------------------------------

    public static final String DEFAULTS_AND_TEMPLATES_DEFAULT_ASSETS_FILENAME = "DefaultsAndTemplates.xml";
    public static final int DEFAULTS_AND_TEMPLATES_DEFAULT_XML_RESOURCES_FILE_IDENTIFIER = R.xml.project_defaults_and_templates;

    // -------------- Member Variables ------------------------------------------------------------

    /** Indexed path of the global setting holding the current profile: */
    private IndexedPath indexedPathCurrentProfile;

    /** Last changeset id reported by the database: */
    private int changesetId = -1;

    /** Reference to the object which allows to directly access the settings database: */
    private SettingsDatabaseAdapter databaseAdapter;

    /** The settings as they are currently stored in the database: */
    private GlobalSettingsDatabaseEntryCollection databaseGlobalSettings = new GlobalSettingsDatabaseEntryCollection();
    private ProfileSettingsDatabaseEntryCollection databaseProfileSettings = new ProfileSettingsDatabaseEntryCollection();
    private TemplateSettingsDatabaseEntryCollection databaseTemplateSettings = new TemplateSettingsDatabaseEntryCollection();

    /** List of the profile definitions: */
    private ProfileDefinitionCollection profileDefinitions = new ProfileDefinitionCollection();

    /** Database changes with these changeset ids are already known and have to be ignored: */
    private ConcurrentLinkedQueue<Integer> databaseUpdateChangesetIdsToIgnore = new ConcurrentLinkedQueue<Integer>();

    // ---------------- Listeners -----------------------------------------------------------------

    // Profile Definition changes:
    private ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileDefinitionChangeListener> generalProfileDefinitionChangeListeners = new ConcurrentModificationCollections.ConcurrentModificationHashSet<>();
    private Map<ProfileUniqueIdentifier, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileDefinitionChangeListener>> specificProfileDefinitionChangeListeners = new HashMap<>();

    // Global Setting changes:
    private ConcurrentModificationCollections.ConcurrentModificationHashSet<GlobalSettingChangeListener> generalGlobalSettingChangeListeners = new ConcurrentModificationCollections.ConcurrentModificationHashSet<>();
    private Map<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<GlobalSettingChangeListener>> specificGlobalSettingChangeListeners = new HashMap<>();
    /**
     * Global setting listeners can be registered per indexed path or per basic path. Both maps are
     * kept separately.
     */
    private Map<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<GlobalSettingChangeListener>> specificBasicPathGlobalSettingChangeListeners = new HashMap<>();

    // Profile Setting changes:
    private ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener> generalProfileSettingChangeListeners = new ConcurrentModificationCollections.ConcurrentModificationHashSet<>();
    private Map<ProfileUniqueIdentifier, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>> profileSpecificProfileSettingChangeListeners = new HashMap<>();
    private Map<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>> settingSpecificProfileSettingChangeListeners = new HashMap<>();
    private Map<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>> settingSpecificBasicPathProfileSettingChangeListeners = new HashMap<>();
    /**
     * These are keyed first by profile and then by setting path, so a listener can watch a single
     * setting of a single profile.
     */
    private Map<ProfileUniqueIdentifier, Map<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>>> specificProfileSettingChangeListeners = new HashMap<>();
    private Map<ProfileUniqueIdentifier, Map<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>>> specificBasicPathProfileSettingChangeListeners = new HashMap<>();

    // Setting changes finished:
    private ConcurrentModificationCollections.ConcurrentModificationHashSet<SettingChangesFinishedListener> settingChangesFinishedListeners = new ConcurrentModificationCollections.ConcurrentModificationHashSet<>();


    private SettingsValidator settingsValidator = null;
    private BasicPathRepository basicPathRepository;



    // -------------- Constructor ------------------------------------------------------------

    /** Constructor: */
    public SettingsAccessor(Context context)
    {
        // The validator is created first because the basic path repository is the result of its
        // finishSetup().
        settingsValidator = new SettingsValidator(context);
        basicPathRepository = settingsValidator.finishSetup();

        // The adapter receives this object as its listener target before initialize() has run. No
        // database access happens in the constructor.
        databaseAdapter = new SettingsDatabaseAdapter(context, this);

        // If we are using the third party interface we need to prepare for an Activity process settings update dialog:
        if (AGEphoneProfile.useThirdPartyInterface()) {
            // The dialog is prepared only in the activity process, and only when the third party
            // interface is enabled.
            if (ApplicationBase.getProcessType() == ApplicationBase.ProcessType.ACTIVITY) {
                ThirdPartyInterface.prepareActivitySettingUpdateDialog();
            }
        }
    }

    /** Deletes the settings-database if it exists: */
    public static void deleteDatabaseIfExists(Context context)
    {
        if (SettingsAccessor.doesDatabaseExist(context)) {
            ManagedLog.d(LOG_TAG, "[BACKUP] deleteDatabaseIfExists() Deleting database...");
            // The name must match the one used in doesDatabaseExist, or the existence check and
            // the deletion would refer to different files.
            context.deleteDatabase("SettingsAndTemplates");
        }
    }

    /** Checks whether the settings-database exists: */
    public static boolean doesDatabaseExist(Context context)
    {
        // Get the complete path of the database file to check its existence:
        String databaseName = "SettingsAndTemplates";
        // getDatabasePath only builds the path. Whether the file exists is checked separately
        // below.
        File databaseFile = context.getDatabasePath(databaseName);

        boolean databaseExists;
        if (databaseFile.exists()) {
            ManagedLog.d(LOG_TAG, "[BACKUP] doesDatabaseExist() " + databaseFile.getAbsolutePath() + " does exist.");
            databaseExists = true;
        } else {
            ManagedLog.d(LOG_TAG, "[BACKUP] doesDatabaseExist() " + databaseFile.getAbsolutePath() + " does not exist.");
            databaseExists = false;
        }
        return databaseExists;
    }

    /** This method handles everything that is necessary to initialize the settings or to upgrade an existing setting list (from an older version to the current one): */
    public void initialize(Context context)
    {
        ManagedLog.dTagged(LOG_TAG, "STARTUP", "[BACKUP] initialize()...");

        if (!SettingsAccessor.doesDatabaseExist(context)) {
            ManagedLog.d(LOG_TAG, "[BACKUP] initialize() DB does not exist.");
        } else {
            ManagedLog.d(LOG_TAG, "[BACKUP] initialize() DB exists.");
        }

        long startTime = System.currentTimeMillis();
        long lastTime = startTime;
        // Each label marks the step just finished, so elapsed times can be matched to the blocks
        // of this method.
        lastTime = printElapsedTime(startTime, lastTime, "a00");


        XMLDefaultsAndTemplatesResult xmlDefaultsAndTemplatesResult = null;

        // -----------------------------------------------------------------------------------------
        // - If we have an upgrade: Validate the defaults & templates and let the template repository handle the upgrade:
        // -----------------------------------------------------------------------------------------
        if (UpgradeManager.isUpgrade() && (!UpgradeManager.wasUpgradeHandled(context, true))) {
            xmlDefaultsAndTemplatesResult = validateDefaultsAndTemplates(context);
            lastTime = printElapsedTime(startTime, lastTime, "a01");

            SettingsTemplateRepository.handleUpgrade(context, xmlDefaultsAndTemplatesResult.getTemplateDefinitions());
            lastTime = printElapsedTime(startTime, lastTime, "a02");
        }


        // -----------------------------------------------------------------------------------------
        // - First start of the application: Just delete a possibly already existing database:
        // -----------------------------------------------------------------------------------------
        if (UpgradeManager.isFirstProgramStart() && (!UpgradeManager.wasUpgradeHandled(context, false))) {
            ManagedLog.d(LOG_TAG, "[BACKUP] initialize() Deleting database...");
            // This runs before the migration block and before the adapter is initialized, so
            // neither of them sees a database file left from before.
            deleteDatabaseIfExists(context);
        }

        // -----------------------------------------------------------------------------------------
        // - If we do an upgrade: Migrate the database if necessary
        // -----------------------------------------------------------------------------------------
        if (UpgradeManager.isUpgrade() && (!UpgradeManager.wasUpgradeHandled(context, true))) {

            // Versions before the SQLCipher 3.0.2 database which did not use the older encrypted database need their data migrated into the encrypted database:
            if ((UpgradeManager.getLastVersion() < AGEphoneProfile.versionNumberForChangeToEncryptedDatabaseUsingSqlcipher_3_0_2()) && (UpgradeManager.getLastVersion() <= AGEphoneProfile.versionNumberForChangeToEncryptedDatabase() || UpgradeManager.getLastVersion() >= AGEphoneProfile.versionNumberForChangeBackToUnencryptedDatabase())) {

                if (UpgradeManager.getLastVersion() < AGEphoneProfile.versionNumberForChangeToEncryptedDatabaseUsingSqlcipher_3_0_2()) {
                    SettingsMigrator.migrateUnencryptedDatabaseDataToEncryptedDatabase(context);
                }

            } else {

                // The helper is given both the current and the previous version code so it can
                // decide which migration steps apply.
                boolean success = SQLCipherSettingsDatabaseHelper.checkForAndConductDatabaseMigration(context, UpgradeManager.getCurrentVersion(), UpgradeManager.getLastVersion());

                if (!success) {
                    // The database could not be migrated successfully: We have to delete it to avoid future problems
                    ManagedLog.w(LOG_TAG, "Database migration did not succeed, we have to delete the database to avoid future problems");
                    // After a failed migration the file is removed before
                    // databaseAdapter.initialize() runs, so the adapter never opens the
                    // half-migrated database. isUpgradeRequired is still true in that case, so the
                    // settings are rebuilt further below.
                    deleteDatabaseIfExists(context);
                    // Show a hint to the user:
                    UpgradeManager.showErrorDuringSettingMigrationSettingsHadToBeRevertedMessageWithinUpgradeDialog();
                }
            }
        }

        int lastVersionCode =  UpgradeManager.getLastVersion();
        int currentVersionCode =  UpgradeManager.getCurrentVersion();
        // This flag is wider than the isUpgrade() checks above. It is also true for a downgrade or
        // a first start, as long as wasUpgradeHandled(context, true) is false.
        boolean isUpgradeRequired =  UpgradeManager.isUpOrDowngradeOrFirstStart() && (!UpgradeManager.wasUpgradeHandled(context, true));
        boolean isFirstApplicationStart =  UpgradeManager.isFirstProgramStart();

        ManagedLog.d("OLD_SETTINGS", "lastVersionCode : " + lastVersionCode);
        ManagedLog.d("OLD_SETTINGS", "currentVersionCode : " + currentVersionCode);
        ManagedLog.d("OLD_SETTINGS", "isUpgradeRequired: %b", isUpgradeRequired);
        ManagedLog.d("OLD_SETTINGS", "ApplicationBase.getProcessType(): %s", ApplicationBase.getProcessType());
        ManagedLog.d("OLD_SETTINGS", "AGEphoneProfile.allowServiceProcessToConductUpgrade(): %b", AGEphoneProfile.allowServiceProcessToConductUpgrade());

        lastTime = printElapsedTime(startTime, lastTime, "a04");

        // -----------------------------------------------------------------------------------------
        // - Get index of current profile
        // -----------------------------------------------------------------------------------------
        try {
            // The current-profile path is resolved before the database is touched. If this fails,
            // the error is reported as critical and indexedPathCurrentProfile stays null.
            indexedPathCurrentProfile = getIndexedPath(SettingPaths.GlobalSettingPath.CURRENT_PROFILE);
            lastTime = printElapsedTime(startTime, lastTime, "a05");
        } catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
        }

        // The adapter is initialized only after the first-start deletion and any migration are
        // done. Moving it earlier would let it open a file that is then deleted or rewritten.
        databaseAdapter.initialize();


        // -----------------------------------------------------------------------------------------
        // - If we have an upgrade: Do the differential upgrade/downgrade, also initialize all database settings and templates if no settings do currently exist:
        // -----------------------------------------------------------------------------------------
        if (isUpgradeRequired) {
            // The defaults and templates are parsed at most once per initialize(). The result from
            // the upgrade block above is reused when it exists.
            if (xmlDefaultsAndTemplatesResult == null) {
                xmlDefaultsAndTemplatesResult = validateDefaultsAndTemplates(context);
            }
            lastTime = printElapsedTime(startTime, lastTime, "a06");

            upgradeOrInitializeSettings(context, xmlDefaultsAndTemplatesResult, lastVersionCode, currentVersionCode, isFirstApplicationStart);

            lastTime = printElapsedTime(startTime, lastTime, "a07");

            // --- Add the template settings with their default values: ---
            for (TemplateDefinition templateDefinition : xmlDefaultsAndTemplatesResult.getTemplateDefinitions())
            {
                String templateId = templateDefinition.getTemplateId();
                for (TemplateSettingDefinition templateSettingDefinition : templateDefinition) {
                    // In the upgrade branch the template settings come from the XML definitions
                    // with their default values. In the other branch they are read back from the
                    // database.
                    databaseTemplateSettings.addEntry(new TemplateSettingsDatabaseEntry(-1, templateId, templateSettingDefinition.getPath(), templateSettingDefinition.getDefaultValue()));
                }
            }

            lastTime = printElapsedTime(startTime, lastTime, "a08");

        } else {
            // -----------------------------------------------------------------------------------------
            // - No upgrade/update
            // -----------------------------------------------------------------------------------------
            if (AGEphoneProfile.isDebug()) {
                // In debug mode the activity process validates the defaults and templates if this was not done yet:
                if (   (ApplicationBase.getProcessType() == ApplicationBase.ProcessType.ACTIVITY)
                        && (xmlDefaultsAndTemplatesResult == null)) {
                    // The result is discarded. The call runs only for the validation it performs,
                    // and only in a debug build within the activity process.
                    validateDefaultsAndTemplates(context);
                    lastTime = printElapsedTime(startTime, lastTime, "a09");
                }
            }
            // Without an upgrade the database is the only source of template settings, and the
            // in-memory collection is replaced as a whole.
            this.databaseTemplateSettings = this.databaseAdapter.getTemplateSettingsDatabaseEntries();
            lastTime = printElapsedTime(startTime, lastTime, "a10");
        }
        try {
            updateSettingsFromDatabase();

            lastTime = printElapsedTime(startTime, lastTime, "a11");

        } catch (EntryNotFoundException e) {
            // A missing entry during startup is fatal here, whereas the same exception from a
            // later change callback is only reported as an error.
            throw new RuntimeException(e);
        }
        // The change listener is registered only after the first full load, so change callbacks
        // always work from an already populated state.
        this.databaseAdapter.getDatabaseObserver().addOnDatabaseChangedListener(this);

        lastTime = printElapsedTime(startTime, lastTime, "a12");

        // Check the current settings list and fix it if necessary:
        SettingsListValidityCheck settingsListValidityCheck = new SettingsListValidityCheck();
        // The validity check runs last, on the settings as loaded and upgraded above.
        settingsListValidityCheck.checkAndFixCurrentSettingsListValidity();

        lastTime = printElapsedTime(startTime, lastTime, "a13");

        ManagedLog.dTagged(LOG_TAG, "STARTUP", "initialize finished");
    }


    /** Disposes the database adapter: */
    public void dispose(Context context) {
        databaseAdapter.dispose();
    }


    /** Function which is called by the listener if the database was updated/changed: */
    @Override
    public void onSettingsDatabaseChanged(int changesetId) {

        // The id is stored before the ignore check, so a skipped changeset still counts as the
        // last one reported.
        this.changesetId = changesetId;

        // Drop all ids up to this changeset from the ignore queue and check whether this changeset is one of them:
        boolean ignoreDatabaseChange = false;
        // The queue is read as if ids were in ascending order. Ids at or below this changeset are
        // polled off, and the walk stops at the first larger id. Example: queue [3, 5, 8] with
        // changeset 5 drops 3 and 5, marks this change as ignored, and leaves [8]. The size is
        // taken once, so ids added meanwhile are not visited in this pass.
        for(int i=0,size=databaseUpdateChangesetIdsToIgnore.size() ; i<size ; ++i) {
            Integer databaseUpdateChangesetIdToIgnore = databaseUpdateChangesetIdsToIgnore.peek();
            if (databaseUpdateChangesetIdToIgnore > changesetId) {
                break;
            }
            // Both sides compare as int values here because the Integer is unboxed, so equal ids
            // match even when they are different Integer objects.
            if (databaseUpdateChangesetIdToIgnore == changesetId) {
                ignoreDatabaseChange = true;
            }
            databaseUpdateChangesetIdsToIgnore.poll();
        }


        if (ignoreDatabaseChange) {
            ManagedLog.d(LOG_TAG, "Skipping database change, is already up to date");
            return;
        }

        // We have to update the references to the objects:
        try {
            updateSettingsFromDatabase();
        } catch (EntryNotFoundException e) {
            // An inconsistent read here is reported, and the old in-memory settings stay as they
            // were.
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }


    /** Read all interesting data from the database, determine the changes and inform all listeners: */
    private void updateSettingsFromDatabase() throws EntryNotFoundException
    {
        ManagedLog.dTagged(LOG_TAG, "STARTUP", "updateSettingsFromDatabase");

        // Get the entries from the database:
        ProfilesToTemplatesDatabaseEntryCollection newProfileDefinitionEntries;
        // All three collections are read from the database before any comparison starts.
        newProfileDefinitionEntries = databaseAdapter.getProfilesToTemplatesDatabaseEntries();
        GlobalSettingsDatabaseEntryCollection newGlobalEntries;
        newGlobalEntries = databaseAdapter.getGlobalSettingsDatabaseEntries();
        ProfileSettingsDatabaseEntryCollection newProfileEntries;
        newProfileEntries = databaseAdapter.getProfileSettingsDatabaseEntries();

        // Get the changed entries:
        Set<ProfileDefinition> addedProfileDefinitions = new HashSet<>();
        Map<ProfileDefinition, ProfileDefinition> updatedProfileDefinitions = new HashMap<>();
        Set<ProfileDefinition> deletedProfileDefinitions = new HashSet<>();
        ProfilesToTemplatesDatabaseEntryCollection newProfileDefinitionEntries1 = newProfileDefinitionEntries;

        // Profile definitions are handled first, then global settings, then profile settings.
        // Listeners are informed only once, after all three have been processed, in a single call
        // that carries every added, updated and deleted set.
        handleProfileDefinitionEntryUpdates(newProfileDefinitionEntries1, addedProfileDefinitions, updatedProfileDefinitions, deletedProfileDefinitions);
        Set<GlobalSettingsDatabaseEntry> addedGlobalSettings = new HashSet<>();
        Map<GlobalSettingsDatabaseEntry, GlobalSettingsDatabaseEntry> updatedGlobalSettings = new HashMap<>();
        Set<GlobalSettingsDatabaseEntry> deletedGlobalSettings = new HashSet<>();
        GlobalSettingsDatabaseEntryCollection newGlobalEntries2 = newGlobalEntries;
        ProfileSettingsDatabaseEntryCollection newProfileEntries1 = newProfileEntries;

        handleGlobalSettingEntryUpdates(newGlobalEntries2, addedGlobalSettings, updatedGlobalSettings, deletedGlobalSettings);
        Set<ProfileSettingsDatabaseEntry> addedProfileSettings = new HashSet<>();
        Map<ProfileSettingsDatabaseEntry, ProfileSettingsDatabaseEntry> updatedProfileSettings = new HashMap<>();
        Set<ProfileSettingsDatabaseEntry> deletedProfileSettings = new HashSet<>();

        handleProfileSettingEntryUpdates(newProfileEntries1, addedProfileSettings, updatedProfileSettings, deletedProfileSettings);

        // Notify all listeners:
        informListeners(addedProfileDefinitions, updatedProfileDefinitions, deletedProfileDefinitions, addedGlobalSettings, updatedGlobalSettings, deletedGlobalSettings, addedProfileSettings, updatedProfileSettings, deletedProfileSettings);
    }



    // ---------------- Listener interfaces -------------------------------------------------------

    public interface SettingChangesFinishedListener {
        void onSettingChangesFinished(ReturnParameters.BooleanReturnParameter wasChangedDuringRegistration);
    }

    public interface ProfileDefinitionChangeListener {
        void onProfileDefinitionChanged(SettingChangeType settingChangeType, ProfileUniqueIdentifier profileUniqueIdentifier, ProfileDefinition oldProfileDefinition, ProfileDefinition newProfileDefinition, int index);
    }

    public interface GlobalSettingChangeListener extends BaseSettingChangeListener<GlobalSettingsDatabaseEntry>
    {
    }
    public interface ProfileSettingChangeListener extends BaseSettingChangeListener<ProfileSettingsDatabaseEntry>
    {
    }
}
