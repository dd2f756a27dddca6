/*
 * Keeps an in-memory copy of the SQLCipher settings database and serves all typed reads from that
 * copy instead of querying the database. The copy has four parts: global settings, per-profile
 * settings, template default settings and profile definitions. The constructor builds the
 * validator, the path repository and the database adapter. initialize must then run once: it
 * migrates or recreates the database, writes defaults and templates from the defaults XML on
 * upgrade or first start, fills the copy and subscribes to change notifications; reads before that
 * find an empty copy. Each refresh reloads the database tables, diffs them against the copy,
 * applies the difference and notifies the registered listeners in a fixed order. Synchronous
 * writes validate, queue the next changeset id so the observer's report is skipped, write and
 * refresh directly, while asynchronous writes rely on the observer for the refresh.
 */
package com.allaza.AGEphone.Settings;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.SparseIntArray;
import net.sqlcipher.database.SQLiteDatabase;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplateRepository;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UpgradeManager;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ConcurrentModificationCollections;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Service.RingTonePlayer;
import com.allaza.AGEphone.Service.ThirdParty.ThirdPartyInterface;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundCollectionException;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalUniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileUniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.ProfilesToTemplatesDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfilesToTemplatesDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.TemplatePropertiesDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.TemplateSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.TemplateSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.UniqueKey;
import com.allaza.AGEphone.Settings.Database.SQLCipherSettingsDatabaseHelper;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseAdapter;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseException;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseObserver;
import com.allaza.AGEphone.Settings.Database.Transaction.SettingsDatabaseTransactionCollection;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinition;
import com.allaza.AGEphone.Settings.GlobalDefaultValues.GlobalDefaultValue;
import com.allaza.AGEphone.Settings.GlobalDefaultValues.GlobalDefaultValueCollection;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.BasicPathRepository;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPathInconsistencyException;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.Path.SettingsPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinitionCollection;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateDefinition;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateDefinitionCollection;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateSettingDefinition;
import com.allaza.AGEphone.Settings.Validity.DataTypeCheck;
import com.allaza.AGEphone.Settings.Validity.SettingsValidator;
import com.allaza.AGEphone.Settings.Validity.ValidityCheck;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedException;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedExceptionCollection;
import com.allaza.AGEphone.Settings.XML.DefaultsAndTemplatesXMLParser;
import com.allaza.AGEphone.Settings.XML.InitialProfileDefinitionsXMLParser;
import com.allaza.AGEphone.Settings.XML.XMLDefaultsAndTemplatesResult;
import com.allaza.AGEphone.Settings.XML.XMLInitialProfileDefinitionsResult;
import com.allaza.AGEphoneLibraryBase.R;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the database observer's callback, which drives every refresh, and the read interface
 * used by validity checks, so validators read the same in-memory copy that callers see.
 */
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
    /**
     * Profile settings keyed by a unique key built from profile id and indexed path; the global
     * copy above is keyed by indexed path alone. Only the diff in handleProfileSettingEntryUpdates
     * edits it, and readers look entries up here rather than in the database.
     */
    private ProfileSettingsDatabaseEntryCollection databaseProfileSettings = new ProfileSettingsDatabaseEntryCollection();
    /**
     * Template default values, looked up by template id and path. Unlike the other copies it is
     * never diffed: initialize fills it from the parsed XML templates on upgrade or first start,
     * or else replaces it with the database contents, and later refreshes leave it as it is.
     */
    private TemplateSettingsDatabaseEntryCollection databaseTemplateSettings = new TemplateSettingsDatabaseEntryCollection();

    /** List of the profile definitions: */
    private ProfileDefinitionCollection profileDefinitions = new ProfileDefinitionCollection();

    /** Database changes with these changeset ids are already known and have to be ignored: */
    private ConcurrentLinkedQueue<Integer> databaseUpdateChangesetIdsToIgnore = new ConcurrentLinkedQueue<Integer>();

    // ---------------- Listeners -----------------------------------------------------------------

    // Profile Definition changes:
    private ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileDefinitionChangeListener> generalProfileDefinitionChangeListeners = new ConcurrentModificationCollections.ConcurrentModificationHashSet<>();
    /**
     * Definition listeners for one profile, keyed by profile id. A set is created on the first
     * registration for a profile and the key is removed once its last listener is unregistered.
     */
    private Map<ProfileUniqueIdentifier, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileDefinitionChangeListener>> specificProfileDefinitionChangeListeners = new HashMap<>();

    // Global Setting changes:
    private ConcurrentModificationCollections.ConcurrentModificationHashSet<GlobalSettingChangeListener> generalGlobalSettingChangeListeners = new ConcurrentModificationCollections.ConcurrentModificationHashSet<>();
    /**
     * Global listeners for one exact indexed path; a change at another index of the same setting
     * does not reach them.
     */
    private Map<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<GlobalSettingChangeListener>> specificGlobalSettingChangeListeners = new HashMap<>();
    /**
     * Global listeners keyed by basic path, the setting without list indices.
     * informGlobalListeners looks them up with path.getBasicPath(), so they hear changes at every
     * index of that setting.
     */
    private Map<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<GlobalSettingChangeListener>> specificBasicPathGlobalSettingChangeListeners = new HashMap<>();

    // Profile Setting changes:
    private ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener> generalProfileSettingChangeListeners = new ConcurrentModificationCollections.ConcurrentModificationHashSet<>();
    /**
     * Profile setting listeners for every setting of one profile, keyed by profile id.
     */
    private Map<ProfileUniqueIdentifier, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>> profileSpecificProfileSettingChangeListeners = new HashMap<>();
    /**
     * Profile setting listeners for one indexed path, whichever profile it belongs to.
     */
    private Map<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>> settingSpecificProfileSettingChangeListeners = new HashMap<>();
    /**
     * Profile setting listeners for every index of one setting, whichever profile it belongs to.
     */
    private Map<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>> settingSpecificBasicPathProfileSettingChangeListeners = new HashMap<>();
    /**
     * Two-level mapping, first by profile id and then by indexed path, so only the exact pair
     * triggers these listeners. The inner map is created on the first registration for a profile
     * and removed once it holds no listeners.
     */
    private Map<ProfileUniqueIdentifier, Map<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>>> specificProfileSettingChangeListeners = new HashMap<>();
    /**
     * Two-level mapping by profile id and then basic path, so a listener hears every index of one
     * setting for one profile.
     */
    private Map<ProfileUniqueIdentifier, Map<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>>> specificBasicPathProfileSettingChangeListeners = new HashMap<>();

    // Setting changes finished:
    private ConcurrentModificationCollections.ConcurrentModificationHashSet<SettingChangesFinishedListener> settingChangesFinishedListeners = new ConcurrentModificationCollections.ConcurrentModificationHashSet<>();


    /**
     * Built in the constructor. It supplies the global and profile element definitions used by the
     * missing-value checks and by the list structure walk, and it validates every write.
     */
    private SettingsValidator settingsValidator = null;
    /**
     * Returned by settingsValidator.finishSetup(). Every getBasicPath and getIndexedPath overload
     * resolves path strings through it, including the lookups that initialize makes.
     */
    private BasicPathRepository basicPathRepository;



    // -------------- Constructor ------------------------------------------------------------

    /** Constructor: */
    public SettingsAccessor(Context context)
    {
        // The validator is finished first and yields the path repository for all path lookups; the
        // adapter is then created with a reference back to this accessor, which it uses as its
        // observer target.
        settingsValidator = new SettingsValidator(context);
        basicPathRepository = settingsValidator.finishSetup();

        databaseAdapter = new SettingsDatabaseAdapter(context, this);

        // If we are using the third party interface we need to prepare for an Activity process settings update dialog:
        if (AGEphoneProfile.useThirdPartyInterface()) {
            // The settings update dialog is prepared only in the activity process, and only when
            // the third party interface is in use.
            if (ApplicationBase.getProcessType() == ApplicationBase.ProcessType.ACTIVITY) {
                ThirdPartyInterface.prepareActivitySettingUpdateDialog();
            }
        }
    }

    /** Deletes the settings-database if it exists: */
    public static void deleteDatabaseIfExists(Context context)
    {
        // Deletes by the same fixed name that doesDatabaseExist checks, so the two names must
        // match; when no file exists nothing is done.
        if (SettingsAccessor.doesDatabaseExist(context)) {
            ManagedLog.d(LOG_TAG, "[BACKUP] deleteDatabaseIfExists() Deleting database...");
            context.deleteDatabase("SettingsAndTemplates");
        }
    }

    /** Checks whether the settings-database exists: */
    public static boolean doesDatabaseExist(Context context)
    {
        // Get the complete path of the database file to check its existence:
        String databaseName = "SettingsAndTemplates";
        // getDatabasePath only builds the absolute path in the app's database directory; existence
        // is then tested with File.exists.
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
        // The order of steps matters. The defaults XML is parsed before the template repository
        // upgrade, and unmigratable or leftover databases are deleted before the adapter is
        // initialized. The adapter is initialized before defaults are written, and the first
        // refresh happens before the observer subscription and the list check.
        ManagedLog.dTagged(LOG_TAG, "STARTUP", "[BACKUP] initialize()...");

        if (!SettingsAccessor.doesDatabaseExist(context)) {
            ManagedLog.d(LOG_TAG, "[BACKUP] initialize() DB does not exist.");
        } else {
            ManagedLog.d(LOG_TAG, "[BACKUP] initialize() DB exists.");
        }

        // startTime and lastTime feed printElapsedTime, which returns 0, so lastTime becomes 0
        // after the first call and the timing markers have no effect on behaviour.
        long startTime = System.currentTimeMillis();
        long lastTime = startTime;
        lastTime = printElapsedTime(startTime, lastTime, "a00");


        // Stays null unless the upgrade branch parses the XML; the later upgrade step reuses a
        // parsed result instead of parsing and validating the file again.
        XMLDefaultsAndTemplatesResult xmlDefaultsAndTemplatesResult = null;

        // -----------------------------------------------------------------------------------------
        // - If we have an upgrade: Validate the defaults & templates and let the template repository handle the upgrade:
        // -----------------------------------------------------------------------------------------
        if (UpgradeManager.isUpgrade() && (!UpgradeManager.wasUpgradeHandled(context, true))) {
            // Parsing also validates, so invalid defaults or templates throw a RuntimeException
            // out of initialize. The template repository receives the validated template
            // definitions.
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
            // Runs only on a first program start that has not been handled yet, and removes any
            // database file before the adapter is initialized further down.
            deleteDatabaseIfExists(context);
        }

        // -----------------------------------------------------------------------------------------
        // - If we do an upgrade: Migrate the database if necessary
        // -----------------------------------------------------------------------------------------
        if (UpgradeManager.isUpgrade() && (!UpgradeManager.wasUpgradeHandled(context, true))) {

            // Versions before the SQLCipher 3.0.2 database which did not use the older encrypted database need their data migrated into the encrypted database:
            if ((UpgradeManager.getLastVersion() < AGEphoneProfile.versionNumberForChangeToEncryptedDatabaseUsingSqlcipher_3_0_2()) && (UpgradeManager.getLastVersion() <= AGEphoneProfile.versionNumberForChangeToEncryptedDatabase() || UpgradeManager.getLastVersion() >= AGEphoneProfile.versionNumberForChangeBackToUnencryptedDatabase())) {

                if (UpgradeManager.getLastVersion() < AGEphoneProfile.versionNumberForChangeToEncryptedDatabaseUsingSqlcipher_3_0_2()) {
                    // Reached when the last version is below the current encrypted format and is
                    // either at or below the version that introduced encryption or at or above the
                    // version that went back to an unencrypted database. The data is then moved
                    // into the encrypted database.
                    SettingsMigrator.migrateUnencryptedDatabaseDataToEncryptedDatabase(context);
                }

            } else {

                // Any other upgrade lets the database helper migrate between the last and the
                // current version; it reports the outcome as a boolean instead of throwing.
                boolean success = SQLCipherSettingsDatabaseHelper.checkForAndConductDatabaseMigration(context, UpgradeManager.getCurrentVersion(), UpgradeManager.getLastVersion());

                if (!success) {
                    // The database could not be migrated successfully: We have to delete it to avoid future problems
                    ManagedLog.w(LOG_TAG, "Database migration did not succeed, we have to delete the database to avoid future problems");
                    // A failed migration deletes the database file, and the user is told in the
                    // upgrade dialog that the settings were reverted.
                    deleteDatabaseIfExists(context);
                    // Show a hint to the user:
                    UpgradeManager.showErrorDuringSettingMigrationSettingsHadToBeRevertedMessageWithinUpgradeDialog();
                }
            }
        }

        int lastVersionCode =  UpgradeManager.getLastVersion();
        int currentVersionCode =  UpgradeManager.getCurrentVersion();
        // Unlike the two checks above, this one also covers downgrades and first starts. It
        // decides below whether defaults and templates are written or just loaded from the
        // database.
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
            // Resolved once and kept in the field that readCurrentProfileUniqueId queries. If
            // resolution fails, the error is reported as critical and the field stays unset.
            indexedPathCurrentProfile = getIndexedPath(SettingPaths.GlobalSettingPath.CURRENT_PROFILE);
            lastTime = printElapsedTime(startTime, lastTime, "a05");
        } catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
        }

        // Runs after the deletion and migration steps above, so it works on whatever database file
        // those steps left.
        databaseAdapter.initialize();


        // -----------------------------------------------------------------------------------------
        // - If we have an upgrade: Do the differential upgrade/downgrade, also initialize all database settings and templates if no settings do currently exist:
        // -----------------------------------------------------------------------------------------
        if (isUpgradeRequired) {
            if (xmlDefaultsAndTemplatesResult == null) {
                xmlDefaultsAndTemplatesResult = validateDefaultsAndTemplates(context);
            }
            lastTime = printElapsedTime(startTime, lastTime, "a06");

            // Migrates or clears existing settings by version, writes global defaults and
            // templates through the adapter and, on a first start, creates the initial profiles.
            upgradeOrInitializeSettings(context, xmlDefaultsAndTemplatesResult, lastVersionCode, currentVersionCode, isFirstApplicationStart);

            lastTime = printElapsedTime(startTime, lastTime, "a07");

            // --- Add the template settings with their default values: ---
            for (TemplateDefinition templateDefinition : xmlDefaultsAndTemplatesResult.getTemplateDefinitions())
            {
                // Fills the template copy straight from the parsed XML, one entry per template
                // setting with its default value, each built with -1 as its first argument. On
                // this path templates are not read back from the database.
                String templateId = templateDefinition.getTemplateId();
                for (TemplateSettingDefinition templateSettingDefinition : templateDefinition) {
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
                    // In debug builds the activity process validates the XML even when no upgrade
                    // ran. The parsed result is discarded, so only a validation failure, thrown as
                    // RuntimeException, has any effect.
                    validateDefaultsAndTemplates(context);
                    lastTime = printElapsedTime(startTime, lastTime, "a09");
                }
            }
            // Without an upgrade the whole template copy is taken from the database.
            this.databaseTemplateSettings = this.databaseAdapter.getTemplateSettingsDatabaseEntries();
            lastTime = printElapsedTime(startTime, lastTime, "a10");
        }
        try {
            // The global, profile and definition copies start empty, so this first refresh fills
            // them and reports every stored entry as CREATED to the listeners already registered.
            // A missing entry here aborts initialize with a RuntimeException.
            updateSettingsFromDatabase();

            lastTime = printElapsedTime(startTime, lastTime, "a11");

        } catch (EntryNotFoundException e) {
            throw new RuntimeException(e);
        }
        // Subscribed only after the first refresh; from here on the changes that the observer
        // reports reach onSettingsDatabaseChanged.
        this.databaseAdapter.getDatabaseObserver().addOnDatabaseChangedListener(this);

        lastTime = printElapsedTime(startTime, lastTime, "a12");

        // Check the current settings list and fix it if necessary:
        SettingsListValidityCheck settingsListValidityCheck = new SettingsListValidityCheck();
        // Runs last because it reads list counts and list entries from the filled copies. If it
        // finds incomplete lists it resets their counts through the synchronous write path.
        settingsListValidityCheck.checkAndFixCurrentSettingsListValidity();

        lastTime = printElapsedTime(startTime, lastTime, "a13");

        ManagedLog.dTagged(LOG_TAG, "STARTUP", "initialize finished");
    }


    /** Disposes the database adapter: */
    public void dispose(Context context) {
        // Only the adapter is released; the listeners and the in-memory copies stay in place.
        databaseAdapter.dispose();
    }


    /** Function which is called by the listener if the database was updated/changed: */
    @Override
    public void onSettingsDatabaseChanged(int changesetId) {

        // Stored before anything else, so every listener notified during this refresh receives
        // this changeset id.
        this.changesetId = changesetId;

        // Drop all ids up to this changeset from the ignore queue and check whether this changeset is one of them:
        boolean ignoreDatabaseChange = false;
        // Consumes the ignore queue from its head while the ids are at or below the reported one,
        // which assumes they were queued in ascending order. Example: with queue 5, 7, 9 and
        // changeset 7, 5 is dropped, 7 matches and is dropped, and 9 stops the loop and stays.
        // Lower ids are discarded without a match.
        for(int i=0,size=databaseUpdateChangesetIdsToIgnore.size() ; i<size ; ++i) {
            Integer databaseUpdateChangesetIdToIgnore = databaseUpdateChangesetIdsToIgnore.peek();
            if (databaseUpdateChangesetIdToIgnore > changesetId) {
                break;
            }
            if (databaseUpdateChangesetIdToIgnore == changesetId) {
                ignoreDatabaseChange = true;
            }
            databaseUpdateChangesetIdsToIgnore.poll();
        }


        // A match means a synchronous write in this class already refreshed directly, so reloading
        // would only repeat a diff with nothing in it.
        if (ignoreDatabaseChange) {
            ManagedLog.d(LOG_TAG, "Skipping database change, is already up to date");
            return;
        }

        // We have to update the references to the objects:
        try {
            // A missing entry during a later refresh is reported as an error and is not rethrown
            // to the observer.
            updateSettingsFromDatabase();
        } catch (EntryNotFoundException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }


    /** Read all interesting data from the database, determine the changes and inform all listeners: */
    private void updateSettingsFromDatabase() throws EntryNotFoundException
    {
        ManagedLog.dTagged(LOG_TAG, "STARTUP", "updateSettingsFromDatabase");

        // Get the entries from the database:
        ProfilesToTemplatesDatabaseEntryCollection newProfileDefinitionEntries;
        // All three tables are read before any diff, so the diffs compare the copies against one
        // set of snapshots.
        newProfileDefinitionEntries = databaseAdapter.getProfilesToTemplatesDatabaseEntries();
        GlobalSettingsDatabaseEntryCollection newGlobalEntries;
        newGlobalEntries = databaseAdapter.getGlobalSettingsDatabaseEntries();
        ProfileSettingsDatabaseEntryCollection newProfileEntries;
        newProfileEntries = databaseAdapter.getProfileSettingsDatabaseEntries();

        // Get the changed entries:
        Set<ProfileDefinition> addedProfileDefinitions = new HashSet<>();
        Map<ProfileDefinition, ProfileDefinition> updatedProfileDefinitions = new HashMap<>();
        Set<ProfileDefinition> deletedProfileDefinitions = new HashSet<>();

        // Each handle method fills its added, updated and deleted collections and also applies
        // them to its copy. By the time informListeners runs, all three copies hold the new state,
        // and listeners that read back through this accessor see it.
        handleProfileDefinitionEntryUpdates(newProfileDefinitionEntries, addedProfileDefinitions, updatedProfileDefinitions, deletedProfileDefinitions);
        Set<GlobalSettingsDatabaseEntry> addedGlobalSettings = new HashSet<>();
        Map<GlobalSettingsDatabaseEntry, GlobalSettingsDatabaseEntry> updatedGlobalSettings = new HashMap<>();
        Set<GlobalSettingsDatabaseEntry> deletedGlobalSettings = new HashSet<>();

        handleGlobalSettingEntryUpdates(newGlobalEntries, addedGlobalSettings, updatedGlobalSettings, deletedGlobalSettings);
        Set<ProfileSettingsDatabaseEntry> addedProfileSettings = new HashSet<>();
        Map<ProfileSettingsDatabaseEntry, ProfileSettingsDatabaseEntry> updatedProfileSettings = new HashMap<>();
        Set<ProfileSettingsDatabaseEntry> deletedProfileSettings = new HashSet<>();

        handleProfileSettingEntryUpdates(newProfileEntries, addedProfileSettings, updatedProfileSettings, deletedProfileSettings);

        // Notify all listeners:
        informListeners(addedProfileDefinitions, updatedProfileDefinitions, deletedProfileDefinitions, addedGlobalSettings, updatedGlobalSettings, deletedGlobalSettings, addedProfileSettings, updatedProfileSettings, deletedProfileSettings);
    }
    
    /**
     * Interface for informing about finished changes to the setting database.
     */
    public interface SettingChangesFinishedListener {
    	/**
    	 * Called, after all changes to the settings database have been finished.
    	 * @param remainRegistered If set to false, the listener gets unregistered after the call.
    	 */
    	void onSettingChangesFinished(ReturnParameters.BooleanReturnParameter remainRegistered);
    }

    /**
     * Old and new definition are the same object for CREATED and DELETED; only UPDATED passes two
     * different definitions.
     */
    public interface ProfileDefinitionChangeListener {
        void onProfileDefinitionChanged(SettingChangeType changeType, ProfileUniqueIdentifier profileUniqueId, ProfileDefinition oldDefinition, ProfileDefinition newDefinition, int changesetId);
    }

    public interface GlobalSettingChangeListener extends BaseSettingChangeListener<GlobalSettingsDatabaseEntry>
    {
    }
    public interface ProfileSettingChangeListener extends BaseSettingChangeListener<ProfileSettingsDatabaseEntry>
    {
    }

    /**
     * Within each category, informListeners reports every DELETED before every CREATED and every
     * CREATED before every UPDATED.
     */
    public enum SettingChangeType {
        UPDATED,
        CREATED,
        DELETED
    }


    /**
     * Informs the listeners about changes in the settings
     */
    private void informListeners(
            Set<ProfileDefinition> addedProfileDefinitions,
            Map<ProfileDefinition, ProfileDefinition> updatedProfileDefinitions,
            Set<ProfileDefinition> deletedProfileDefinitions,
            Set<GlobalSettingsDatabaseEntry> addedGlobalSettings,
            Map<GlobalSettingsDatabaseEntry, GlobalSettingsDatabaseEntry> updatedGlobalSettings,
            Set<GlobalSettingsDatabaseEntry> deletedGlobalSettings,
            Set<ProfileSettingsDatabaseEntry> addedProfileSettings,
            Map<ProfileSettingsDatabaseEntry, ProfileSettingsDatabaseEntry> updatedProfileSettings,
            Set<ProfileSettingsDatabaseEntry> deletedProfileSettings) {

        //Note: order of triggering is profile definitions -> global settings -> profile settings, each as DELETE -> CREATE -> UPDATE


        //handle changes in profile definitions
        for(ProfileDefinition oldDefinition : deletedProfileDefinitions) {
            // A deleted definition is passed as both the old and the new definition.
            informProfileDefinitionListeners(SettingChangeType.DELETED, oldDefinition.getProfileUniqueId(), oldDefinition, oldDefinition);
        }
        for(ProfileDefinition newDefinition : addedProfileDefinitions) {
            // A created definition is likewise passed as both old and new.
            informProfileDefinitionListeners(SettingChangeType.CREATED, newDefinition.getProfileUniqueId(), newDefinition, newDefinition);
        }
        for(Map.Entry<ProfileDefinition, ProfileDefinition> updatedSetting : updatedProfileDefinitions.entrySet()) {
            ProfileDefinition newDefinition = updatedSetting.getValue();
            // The map pairs the old definition with the new one. The profile id comes from the new
            // definition, and it equals the old one's because the diff pairs definitions by
            // profile id.
            informProfileDefinitionListeners(SettingChangeType.UPDATED, newDefinition.getProfileUniqueId(), updatedSetting.getKey(), newDefinition);
        }


        //handle changes in global settings
        for(GlobalSettingsDatabaseEntry oldSetting : deletedGlobalSettings) {
            // Global listeners are matched by the entry's indexed path, which serves both the
            // exact-path and the basic-path listeners.
            informGlobalListeners(SettingChangeType.DELETED, oldSetting.getPath(), oldSetting, oldSetting);
        }
        for(GlobalSettingsDatabaseEntry newSetting : addedGlobalSettings) {
            informGlobalListeners(SettingChangeType.CREATED, newSetting.getPath(), newSetting, newSetting);
        }
        for(Map.Entry<GlobalSettingsDatabaseEntry, GlobalSettingsDatabaseEntry> updatedSetting : updatedGlobalSettings.entrySet()) {
            GlobalSettingsDatabaseEntry newSetting = updatedSetting.getValue();
            informGlobalListeners(SettingChangeType.UPDATED, newSetting.getPath(), updatedSetting.getKey(), newSetting);
        }


        //handle changes in profile settings
        for(ProfileSettingsDatabaseEntry oldProfileSetting : deletedProfileSettings) {
            ProfileUniqueIdentifier profileUniqueId = oldProfileSetting.getProfileUniqueId();
            IndexedPath path = oldProfileSetting.getPath();
            // Profile setting changes are routed by both the owning profile id and the indexed
            // path.
            informProfileListeners(SettingChangeType.DELETED, profileUniqueId, path, oldProfileSetting, oldProfileSetting);
        }
        for(ProfileSettingsDatabaseEntry newProfileSetting : addedProfileSettings) {
            ProfileUniqueIdentifier profileUniqueId = newProfileSetting.getProfileUniqueId();
            IndexedPath path = newProfileSetting.getPath();
            informProfileListeners(SettingChangeType.CREATED, profileUniqueId, path, newProfileSetting, newProfileSetting);
        }
        for(Map.Entry<ProfileSettingsDatabaseEntry, ProfileSettingsDatabaseEntry> updatedProfileSetting : updatedProfileSettings.entrySet()) {
            ProfileSettingsDatabaseEntry newProfileSetting = updatedProfileSetting.getValue();
            ProfileUniqueIdentifier profileUniqueId = newProfileSetting.getProfileUniqueId();
            IndexedPath path = newProfileSetting.getPath();
            informProfileListeners(SettingChangeType.UPDATED, profileUniqueId, path, updatedProfileSetting.getKey(), newProfileSetting);
        }

        // Runs once per refresh, after every individual notification, even when the diff was
        // empty.
        informSettingChangesFinishedListeners();
    }

    /**
     * General listeners run before profile-specific ones, so a listener registered both ways is
     * called twice for one change.
     */
    private void informProfileDefinitionListeners(SettingChangeType changeType, ProfileUniqueIdentifier profileUniqueId, ProfileDefinition oldDefinition, ProfileDefinition newDefinition) {
        //inform listeners that are interested in the setting change
        for(ProfileDefinitionChangeListener settingChangeListener : generalProfileDefinitionChangeListeners) {
            settingChangeListener.onProfileDefinitionChanged(changeType, profileUniqueId, oldDefinition, newDefinition, this.changesetId);
        }
        Set<ProfileDefinitionChangeListener> listenersOfProfileUniqueId = specificProfileDefinitionChangeListeners.get(profileUniqueId);
        if(listenersOfProfileUniqueId != null) {
            for(ProfileDefinitionChangeListener listener : listenersOfProfileUniqueId) {
                listener.onProfileDefinitionChanged(changeType, profileUniqueId, oldDefinition, newDefinition, this.changesetId);
            }
        }
    }

    /**
     * Three listener groups are called in turn: general, exact indexed path, then basic path. A
     * listener registered in several groups receives the change once per group.
     */
    private void informGlobalListeners(SettingChangeType changeType, IndexedPath path, GlobalSettingsDatabaseEntry oldSetting, GlobalSettingsDatabaseEntry newSetting) {
        //inform listeners that are interested in the setting change
        for(GlobalSettingChangeListener settingChangeListener : generalGlobalSettingChangeListeners) {
            settingChangeListener.onSettingChanged(changeType, oldSetting, newSetting, this.changesetId);
        }
        Set<GlobalSettingChangeListener> listenersOfIndexedPath = specificGlobalSettingChangeListeners.get(path);
        if(listenersOfIndexedPath != null) {
            for(GlobalSettingChangeListener listener : listenersOfIndexedPath) {
                listener.onSettingChanged(changeType, oldSetting, newSetting, this.changesetId);
            }
        }

        //inform listeners that are interested in all value definitions of a setting
        Set<GlobalSettingChangeListener> listenersOfBasicPath = specificBasicPathGlobalSettingChangeListeners.get(path.getBasicPath());
        // Keyed by basic path, so a listener for a list setting hears changes at every index of
        // it.
        if(listenersOfBasicPath != null) {
            for(GlobalSettingChangeListener listener : listenersOfBasicPath) {
                listener.onSettingChanged(changeType, oldSetting, newSetting, this.changesetId);
            }
        }
    }

    /**
     * Turns the profiles-to-templates rows into ProfileDefinition objects, diffs them against
     * profileDefinitions by profile id and applies the result. A definition's list index is its
     * rank among all list orders, so gaps between stored orders disappear.
     */
    private void handleProfileDefinitionEntryUpdates(
            ProfilesToTemplatesDatabaseEntryCollection newProfileDefinitionEntries,
            Set<ProfileDefinition> addedProfileDefinitions,
            Map<ProfileDefinition, ProfileDefinition> updatedProfileDefinitions,
            Set<ProfileDefinition> deletedProfileDefinitions) throws EntryNotFoundException {
        //create initial list of new profile definitions from all available new profile definition entries
        Set<ProfileDefinition> newProfileDefinitions = new HashSet<ProfileDefinition>();

        // Example: list orders 10, 3 and 7 sort to 3, 7, 10, giving the mapping 3 to 0, 7 to 1 and
        // 10 to 2, so the row with order 10 gets list index 2. If two rows share an order, say 3
        // and 3, the later put wins and both rows get index 1.
        int[] ordering = new int[newProfileDefinitionEntries.size()];
        int currentIndex = 0;

        for(ProfilesToTemplatesDatabaseEntry profileToTemplateDatabaseEntry : newProfileDefinitionEntries) {
            ordering[currentIndex] = profileToTemplateDatabaseEntry.getListOrder();
            currentIndex++;
        }

        Arrays.sort(ordering);
        SparseIntArray orderingMapping = new SparseIntArray();

        for(int i = 0; i < ordering.length; i++) { //map each listOrder to its corresponding list position index (listOrder values may have gaps)
            orderingMapping.put(ordering[i], i);
        }

        for(ProfilesToTemplatesDatabaseEntry profileToTemplateDatabaseEntry : newProfileDefinitionEntries) {
            ProfileUniqueIdentifier profileUniqueId = profileToTemplateDatabaseEntry.getProfileUniqueId();
            String templateId = profileToTemplateDatabaseEntry.getTemplateId();
            int listOrder = profileToTemplateDatabaseEntry.getListOrder();
            int listIndex = orderingMapping.get(listOrder, -1);

            // The mapping was filled from the same rows, so -1 signals an inconsistency. It is
            // reported as a bug, and the definition gets the number of definitions built so far as
            // its index.
            if(listIndex == -1) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, "SettingsAccessor", "Error during profile order mapping creation");
                listIndex = newProfileDefinitions.size();
            }

            String profileNameByUser = profileToTemplateDatabaseEntry.getProfileNameByUser();
            ProfileDefinition profileDefinition = new ProfileDefinition(profileUniqueId, templateId, listOrder, listIndex, profileNameByUser);
            newProfileDefinitions.add(profileDefinition);
        }


        //mark all old profile definitions as such which have to be deleted (later those that still are available will be removed from this list )
        for(ProfileDefinition oldProfileDefinition : profileDefinitions) {
            // Every old definition starts out as deleted; each one found again among the new rows
            // is taken back out below.
            deletedProfileDefinitions.add(oldProfileDefinition);
        }

        //find out which profiles have been changed - note: some might have been updated instead of deleted and then added
        for(ProfileDefinition newProfileDefinition : newProfileDefinitions) {
            // Profile ids identify definitions across refreshes; any other difference that equals
            // detects makes the pair an update rather than a delete plus a create.
            if(profileDefinitions.containsProfileDefinition(newProfileDefinition.getProfileUniqueId())) { //check: do we already have this profile definition
                ProfileDefinition oldProfileDefinition = profileDefinitions.getProfileDefinition(newProfileDefinition.getProfileUniqueId());

                //if so, remove it from the list of deleted ones, because it still is available
                deletedProfileDefinitions.remove(oldProfileDefinition);

                //check: whether we have entry of same profile but with different profile definition
                if(!oldProfileDefinition.equals(newProfileDefinition)) {
                    updatedProfileDefinitions.put(oldProfileDefinition, newProfileDefinition);
                }

            } else {
                addedProfileDefinitions.add(newProfileDefinition);
            }
        }

        //Now delete the deleted definitions, replace the updated ones and add the new ones
        for(ProfileDefinition profileDefinition : deletedProfileDefinitions) {
            // Deletions are applied first, then updates as a remove plus an add, then additions,
            // all keyed by profile id.
            profileDefinitions.removeProfileDefinition(profileDefinition.getProfileUniqueId());
        }
        for(Map.Entry<ProfileDefinition, ProfileDefinition> pair : updatedProfileDefinitions.entrySet()) {
            ProfileDefinition profileDefinition = pair.getKey();
            ProfileDefinition newProfileDefinition = pair.getValue();

            profileDefinitions.removeProfileDefinition(profileDefinition.getProfileUniqueId());
            profileDefinitions.addProfileDefinition(newProfileDefinition);
        }
        for(ProfileDefinition profileDefinition : addedProfileDefinitions) {
            profileDefinitions.addProfileDefinition(profileDefinition);
        }
    }

    /**
     * Works like the profile definition diff but is keyed by each entry's UniqueKey. Old entries
     * start as deleted; keys that reappear are unchanged, or updated when equals differs; unknown
     * keys are added. Example: old keys A and B against new keys B with a changed value and C give
     * deleted A, updated B and added C, and the copy is edited in that order.
     */
    private void handleGlobalSettingEntryUpdates(GlobalSettingsDatabaseEntryCollection newGlobalEntries, Set<GlobalSettingsDatabaseEntry> addedGlobalSettings, Map<GlobalSettingsDatabaseEntry, GlobalSettingsDatabaseEntry> updatedGlobalSettings, Set<GlobalSettingsDatabaseEntry> deletedGlobalSettings) throws EntryNotFoundException {

        //mark all old entries as such which have to be deleted (later those that still are available will be removed from this list )
        for(GlobalSettingsDatabaseEntry existingGlobalEntry : databaseGlobalSettings) {
            deletedGlobalSettings.add(existingGlobalEntry);
        }

        //find out which entries have been changed - note: some might have been updated instead of deleted and then added
        for(GlobalSettingsDatabaseEntry newGlobalEntry : newGlobalEntries) {
            UniqueKey uniqueKey = newGlobalEntry.getUniqueKey();
            if(databaseGlobalSettings.containsEntry(uniqueKey)) { //check: do we already have this entry
                GlobalSettingsDatabaseEntry existingGlobalEntry = databaseGlobalSettings.getEntry(uniqueKey);

                //if so, remove it from the list of deleted ones, because it still is available
                deletedGlobalSettings.remove(existingGlobalEntry);

                //check: whether we have entry of same name but with different value
                if(!existingGlobalEntry.equals(newGlobalEntry)) {
                    updatedGlobalSettings.put(existingGlobalEntry, newGlobalEntry);
                }

            } else {
                addedGlobalSettings.add(newGlobalEntry);
            }
        }

        //Now delete the deleted entries, replace the updated ones and add the new ones
        for(GlobalSettingsDatabaseEntry globalEntry : deletedGlobalSettings) {
            databaseGlobalSettings.removeEntry(globalEntry.getUniqueKey());
        }
        for(Map.Entry<GlobalSettingsDatabaseEntry, GlobalSettingsDatabaseEntry> pair : updatedGlobalSettings.entrySet()) {
            GlobalSettingsDatabaseEntry entry = pair.getKey();
            GlobalSettingsDatabaseEntry newEntry = pair.getValue();

            databaseGlobalSettings.removeEntry(entry.getUniqueKey());
            databaseGlobalSettings.addEntry(newEntry);
        }
        for(GlobalSettingsDatabaseEntry globalEntry : addedGlobalSettings) {
            databaseGlobalSettings.addEntry(globalEntry);
        }
    }

    /**
     * Diffs profile settings the same way. The unique key combines profile id and indexed path, so
     * the same setting in two profiles forms two separate entries.
     */
    private void handleProfileSettingEntryUpdates(ProfileSettingsDatabaseEntryCollection newProfileEntries, Set<ProfileSettingsDatabaseEntry> addedProfileSettings, Map<ProfileSettingsDatabaseEntry, ProfileSettingsDatabaseEntry> updatedProfileSettings, Set<ProfileSettingsDatabaseEntry> deletedProfileSettings) throws EntryNotFoundException {
        //mark all old profile settings as such which have to be deleted (later those that still are available will be removed from this list )
        for(ProfileSettingsDatabaseEntry profileSetting : databaseProfileSettings) {
            deletedProfileSettings.add(profileSetting);
        }

        //find out which entries have been changed - note: some might have been updated instead of deleted and then added
        for(ProfileSettingsDatabaseEntry newProfileEntry : newProfileEntries) {
            UniqueKey uniqueKey = newProfileEntry.getUniqueKey();
            if(databaseProfileSettings.containsEntry(uniqueKey)) { //check: do we already have this entry
                ProfileSettingsDatabaseEntry existingProfileEntry = databaseProfileSettings.getEntry(uniqueKey);

                //if so, remove it from the list of deleted ones, because it still is available
                deletedProfileSettings.remove(existingProfileEntry);

                //check: whether we have entry of same profile and key but with different value
                if(!existingProfileEntry.equals(newProfileEntry)) {
                    updatedProfileSettings.put(existingProfileEntry, newProfileEntry);
                }

            } else {
                addedProfileSettings.add(newProfileEntry);
            }
        }

        //Now delete the deleted entries, replace the updated ones and add the new ones
        for(ProfileSettingsDatabaseEntry profileSetting : deletedProfileSettings) {
            databaseProfileSettings.removeEntry(profileSetting.getUniqueKey());
        }
        for(Map.Entry<ProfileSettingsDatabaseEntry, ProfileSettingsDatabaseEntry> pair : updatedProfileSettings.entrySet()) {
            ProfileSettingsDatabaseEntry setting = pair.getKey();
            ProfileSettingsDatabaseEntry newSetting = pair.getValue();

            databaseProfileSettings.removeEntry(setting.getUniqueKey());
            databaseProfileSettings.addEntry(newSetting);
        }
        for(ProfileSettingsDatabaseEntry profileSetting : addedProfileSettings) {
            databaseProfileSettings.addEntry(profileSetting);
        }
    }
	/**
	 * Callback shared by global and profile setting listeners. For CREATED and DELETED the same
	 * entry is passed as old and new, and changesetId is the id stored by the refresh that found
	 * the change.
	 */
	public interface BaseSettingChangeListener<T> {
		void onSettingChanged(SettingChangeType changeType, T oldEntry, T newEntry, int changesetId);
	}
	
	/**
	 * Informs all listeners, listening for the specified setting, about a setting change.
	 * @param changeType
	 * @param profileUniqueId
	 * @param settingSubPath
	 * @param oldEntry
	 * @param newEntry
	 */
	private void informProfileListeners(SettingChangeType changeType, ProfileUniqueIdentifier profileUniqueId, IndexedPath settingSubPath, ProfileSettingsDatabaseEntry oldEntry, ProfileSettingsDatabaseEntry newEntry) {
		// Six groups are called in turn: all profile settings, one profile, one indexed path in
		// any profile, one basic path in any profile, one profile with an indexed path, and one
		// profile with a basic path. A listener registered in several groups hears the change once
		// per group.
		informListenerSet(generalProfileSettingChangeListeners, changeType, oldEntry, newEntry, changesetId);
		informMappingOfListenerSets(profileSpecificProfileSettingChangeListeners, profileUniqueId, changeType, oldEntry, newEntry, changesetId);
		informMappingOfListenerSets(settingSpecificProfileSettingChangeListeners, settingSubPath, changeType, oldEntry, newEntry, changesetId);
		informMappingOfListenerSets(settingSpecificBasicPathProfileSettingChangeListeners, settingSubPath.getBasicPath(), changeType, oldEntry, newEntry, changesetId);

		// The two-level maps hold an inner map only for profiles that have such listeners, so a
		// missing inner map just means nobody listens for this profile.
		Map<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>> settingSubPathCollection = specificProfileSettingChangeListeners.get(profileUniqueId);
		if(settingSubPathCollection!=null) {
			informMappingOfListenerSets(settingSubPathCollection, settingSubPath, changeType, oldEntry, newEntry, changesetId);
		}
		
		Map<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>> settingSubBasicPathPathCollection = specificBasicPathProfileSettingChangeListeners.get(profileUniqueId);
		if(settingSubBasicPathPathCollection!=null) {
			informMappingOfListenerSets(settingSubBasicPathPathCollection, settingSubPath.getBasicPath(), changeType, oldEntry, newEntry, changesetId);
		}
	}
	
	/**
	 * Informs all listeners in the set about a setting change.
	 * @param listeners
	 * @param changeType
	 * @param oldEntry
	 * @param newEntry
	 */
	private static <U, T extends BaseSettingChangeListener<U>> void informListenerSet(Set<T> listeners, SettingChangeType changeType, U oldEntry, U newEntry, int changesetId) {
		// Every listener receives the same changeset id, the one stored by the refresh in
		// progress.
		for(T listener : listeners) {
			listener.onSettingChanged(changeType, oldEntry, newEntry, changesetId);
		}
	}
	
	/**
	 * Informs all listeners in the set mapped to the specified string key about a setting change.
	 * @param listenerMapping
	 * @param key
	 * @param changeType
	 * @param oldEntry
	 * @param newEntry
	 */
	private static <U, T extends BaseSettingChangeListener<U>> void informMappingOfListenerSets(Map<String, ConcurrentModificationCollections.ConcurrentModificationHashSet<T>> listenerMapping, String key, SettingChangeType changeType, U oldEntry, U newEntry, int changesetId) {
		Set<T> listenerSet = listenerMapping.get(key);
		if(listenerSet!=null) {
			informListenerSet(listenerSet, changeType, oldEntry, newEntry, changesetId);
		}
	}
	
	/**
	 * Informs all listeners in the iterables mapped to the specified key about a setting change.
	 * @param listenerMapping
	 * @param key
	 * @param changeType
	 * @param oldEntry
	 * @param newEntry
	 */
	private static <U, V, T extends BaseSettingChangeListener<U>> void informMappingOfListenerSets(Map<V, ConcurrentModificationCollections.ConcurrentModificationHashSet<T>> listenerMapping, V key, SettingChangeType changeType, U oldEntry, U newEntry, int changesetId) {
		// A key with no registered set means nobody listens for it; it is not an error.
		Set<T> listenerSet = listenerMapping.get(key);
		if(listenerSet!=null) {
			informListenerSet(listenerSet, changeType, oldEntry, newEntry, changesetId);
		}
	}

	/**
	 * Registers the specified profile definition change listener to be called on all profile definition changes.
	 * @param listener
	 */
	public void registerGeneralProfileDefinitionChangeListener(ProfileDefinitionChangeListener listener) {
		// Registering a listener that is already in the set leaves the set unchanged.
		this.generalProfileDefinitionChangeListeners.add(listener);
	}
	
	/**
	 * Registers the specified profile definition change listener to be called on all profile definition changes for the specified profile.
	 * @param profileUniqueId
	 * @param listener
	 */
	public void registerSpecificProfileDefinitionChangeListener(ProfileUniqueIdentifier profileUniqueId, ProfileDefinitionChangeListener listener) {
		registerListenerAtListenerMapping(this.specificProfileDefinitionChangeListeners, profileUniqueId, listener);
	}
	
	/**
	 * Unregisters the specified listener.
	 * @param listener
	 */
	public void unregisterProfileDefinitionChangeListener(ProfileDefinitionChangeListener listener) {
		// Removes the listener from the general set and from the set of every profile; profile
		// entries left empty are dropped from the map.
		this.generalProfileDefinitionChangeListeners.remove(listener);
		removeListenerFromListenerMapping(this.specificProfileDefinitionChangeListeners, listener);
	}
	
	/**
	 * Registers the specified global setting change listener to be called on all global setting changes.
	 * @param listener
	 */
	public void registerGeneralGlobalSettingChangeListener(GlobalSettingChangeListener listener) {
		this.generalGlobalSettingChangeListeners.add(listener);
	}
	
	/**
	 * Registers the specified global setting change listener to be called on all changes for the specified global setting.
	 * @param globalSettingPath
	 * @param listener
	 */
	public void registerSpecificGlobalSettingChangeListener(SettingPaths.GlobalSettingPath globalSettingPath, GlobalSettingChangeListener listener) throws EntryNotFoundException, SettingPathInconsistencyException {
		// Resolves the enum to an indexed path without list indices and registers for that exact
		// path. An unresolvable path throws before anything is registered.
		IndexedPath indexedPath = this.getIndexedPath(globalSettingPath);
		this.registerSpecificGlobalSettingChangeListener(indexedPath, listener);
	}
	
	/**
	 * Registers the specified global setting change listener to be called on all changes for the specified global setting.
	 * @param globalSettingPath
	 * @param listener
	 */
	public void registerSpecificGlobalSettingChangeListener(IndexedPath globalSettingPath, GlobalSettingChangeListener listener) {
		registerListenerAtListenerMapping(this.specificGlobalSettingChangeListeners, globalSettingPath, listener);
	}
	
	public void registerSpecificGlobalSettingChangeListener(BasicPath globalSettingPath, GlobalSettingChangeListener listener) {
		// Basic path overload: the listener hears changes at every index of the setting.
		registerListenerAtListenerMapping(this.specificBasicPathGlobalSettingChangeListeners, globalSettingPath, listener);
	}
	
	/**
	 * Unregisters the specified global setting listener.
	 * @param listener
	 */
	public void unregisterGlobalSettingChangeListener(GlobalSettingChangeListener listener) {
		this.generalGlobalSettingChangeListeners.remove(listener);
		removeListenerFromListenerMapping(this.specificGlobalSettingChangeListeners, listener);
		removeListenerFromListenerMapping(this.specificBasicPathGlobalSettingChangeListeners, listener);
	}
	
	/**
	 * Registers the specified profile setting change listener to be called on all profile setting changes.
	 * @param listener
	 */
	public void registerGeneralProfileSettingChangeListener(ProfileSettingChangeListener listener) {
		this.generalProfileSettingChangeListeners.add(listener);
	}
	
	/**
	 * Registers the specified profile setting change listener to be called on all profile setting changes for the specified profile.
	 * If the profile unique id is INVALID_PROFILE_UNIQUE_ID, the registration will fail with a warning.
	 * @param profileUniqueId
	 * @param listener
	 */
	public void registerProfileSpecificProfileSettingChangeListener(ProfileUniqueIdentifier profileUniqueId, ProfileSettingChangeListener listener) {
		// The id is compared by reference with the invalid constant. For that id only a warning is
		// raised and nothing is registered.
		if(profileUniqueId==ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
			// Register for invalid profile unique id is not allowed
			ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, "SettingsAccessor", "Trying to listen to invalid profile setting changes");
		}
		else {
			registerListenerAtListenerMapping(this.profileSpecificProfileSettingChangeListeners, profileUniqueId, listener);
		}
	}
	
	/**
	 * Registers the specified profile setting change listener to be called on all setting changes for the specified setting, independent of the profile.
	 * @param profileSettingPath
	 * @param listener
	 */
	public void registerSettingSpecificProfileSettingChangeListener(SettingPaths.ProfileSettingPath profileSettingPath, ProfileSettingChangeListener listener) throws EntryNotFoundException, SettingPathInconsistencyException {
		IndexedPath indexedPath = this.getIndexedPath(profileSettingPath);
		this.registerSettingSpecificProfileSettingChangeListener(indexedPath, listener);
	}
	
	/**
	 * Registers the specified profile setting change listener to be called on all setting changes for the specified setting, independent of the profile.
	 * @param settingSubPath
	 * @param listener
	 */
	public void registerSettingSpecificProfileSettingChangeListener(IndexedPath settingSubPath, ProfileSettingChangeListener listener) {
		registerListenerAtListenerMapping(this.settingSpecificProfileSettingChangeListeners, settingSubPath, listener);
	}
	
	public void registerSettingSpecificProfileSettingChangeListener(BasicPath settingSubPath, ProfileSettingChangeListener listener) {
		registerListenerAtListenerMapping(this.settingSpecificBasicPathProfileSettingChangeListeners, settingSubPath, listener);
	}
	
	/**
	 * Registers the specified profile setting change listener to be informed about all setting changes of the specified setting for the specified profile.
	 * @param profileUniqueId
	 * @param profileSettingPath
	 * @param listener
	 */
	public void registerSpecificProfileSettingChangeListener(ProfileUniqueIdentifier profileUniqueId, SettingPaths.ProfileSettingPath profileSettingPath, ProfileSettingChangeListener listener) throws EntryNotFoundException, SettingPathInconsistencyException {
		// The invalid id is rejected before the path is resolved, so this case warns instead of
		// throwing a path exception.
		if(profileUniqueId==ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
			// Register for invalid profile unique id is not allowed
			ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, "SettingsAccessor", "Trying to listen to invalid profile setting changes");
		}
		else {
			IndexedPath indexedPath = this.getIndexedPath(profileSettingPath);
			this.registerSpecificProfileSettingChangeListener(profileUniqueId, indexedPath, listener);
		}
	}
	
	/**
	 * Registers the specified profile setting change listener to be informed about all setting changes of the specified setting for the specified profile.
	 * @param profileUniqueId
	 * @param settingSubPath
	 * @param listener
	 */
	public void registerSpecificProfileSettingChangeListener(ProfileUniqueIdentifier profileUniqueId, IndexedPath settingSubPath, ProfileSettingChangeListener listener) {
		if(profileUniqueId==ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
			// Register for invalid profile unique id is not allowed
			ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, "SettingsAccessor", "Trying to listen to invalid profile setting changes");
		}
		else {
			// The inner map for a profile is created on first use;
			// registerListenerAtListenerMapping then creates the set for the path.
			Map<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>> profileSpecificCollection = specificProfileSettingChangeListeners.get(profileUniqueId);
			if(profileSpecificCollection==null) {
				profileSpecificCollection = new HashMap<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>>();
				specificProfileSettingChangeListeners.put(profileUniqueId, profileSpecificCollection);
			}
			registerListenerAtListenerMapping(profileSpecificCollection, settingSubPath, listener);
		}
	}
	
	/**
	 * Registers the specified profile setting change listener to be informed about all setting changes of the specified setting for the specified profile
	 * @param profileUniqueId
	 * @param settingSubPath
	 * @param listener
	 */
	public void registerSpecificProfileSettingChangeListener(ProfileUniqueIdentifier profileUniqueId, BasicPath settingSubPath, ProfileSettingChangeListener listener) {
		// Like the indexed-path overload but keyed by basic path, so every index of the setting is
		// covered; the inner map is created on first use.
		Map<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>> profileSpecificBasicPathCollection = specificBasicPathProfileSettingChangeListeners.get(profileUniqueId);
		if(profileSpecificBasicPathCollection==null) {
			profileSpecificBasicPathCollection = new HashMap<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>>();
			specificBasicPathProfileSettingChangeListeners.put(profileUniqueId, profileSpecificBasicPathCollection);
		}
		registerListenerAtListenerMapping(profileSpecificBasicPathCollection, settingSubPath, listener);
	}
	
	/**
	 * Unregisters the specified listener
	 * @param listener
	 */
	public void unregisterProfileSettingChangeListener(ProfileSettingChangeListener listener) {
		// Removes the listener from all six profile setting groups; the two-level removals also
		// drop inner maps and profiles that end up empty.
		this.generalProfileSettingChangeListeners.remove(listener);
		removeListenerFromListenerMapping(this.profileSpecificProfileSettingChangeListeners, listener);
		removeListenerFromListenerMapping(this.settingSpecificProfileSettingChangeListeners, listener);
		removeListenerFromListenerMapping(this.settingSpecificBasicPathProfileSettingChangeListeners, listener);
		removeListenerFromListenerMappedMapping(this.specificProfileSettingChangeListeners, listener);
		removeListenerFromListenerMappedMapping(this.specificBasicPathProfileSettingChangeListeners, listener);
	}
	
	/**
	 * Registers the specified listener for changes of the specified mapping key.
	 * @param listenerMapping
	 * @param key
	 * @param listener
	 */
	private static <V, T> void registerListenerAtListenerMapping(Map<V, ConcurrentModificationCollections.ConcurrentModificationHashSet<T>> listenerMapping, V key, T listener) {
		// Creates the set for a key on its first registration. Because it is a Set, registering
		// the same listener twice for one key keeps a single entry.
		ConcurrentModificationCollections.ConcurrentModificationHashSet<T> specificListeners = listenerMapping.get(key);
		if(specificListeners==null) {
			specificListeners = new ConcurrentModificationCollections.ConcurrentModificationHashSet<T>();
			listenerMapping.put(key, specificListeners);
		}
		specificListeners.add(listener);
	}
	
	/**
	 * Removes the listener from all referenced mapping codes in the specified listener mapping.
	 * @param listenerMapping
	 * @param listener
	 * @return true if the listener was removed.
	 */
	private static <V, T> boolean removeListenerFromListenerMapping(Map<V, ConcurrentModificationCollections.ConcurrentModificationHashSet<T>> listenerMapping, T listener) {
		// Keys whose set became empty are collected and removed after the loop, since removing
		// them from the HashMap while iterating its entrySet would throw
		// ConcurrentModificationException. Returns whether the listener was found in any set.
		boolean somethingChanged = false;
		Set<V> mappingsToDelete = new HashSet<V>();
		for(Map.Entry<V, ConcurrentModificationCollections.ConcurrentModificationHashSet<T>> entry : listenerMapping.entrySet()) {
			if(entry.getValue().remove(listener)) {
				somethingChanged = true;
				if(entry.getValue().isEmpty()) {
					mappingsToDelete.add(entry.getKey());
				}
			}
		}
		for(V mappingToDelete : mappingsToDelete) {
			listenerMapping.remove(mappingToDelete);
		}
		return somethingChanged;
	}
	
	/**
	 * Removes the listener from all referenced mapping codes in the specified listener mapped mapping.
	 * @param listenerMappedMapping
	 * @param listener
	 */
	private static <V, T> void removeListenerFromListenerMappedMapping(Map<ProfileUniqueIdentifier, Map<V, ConcurrentModificationCollections.ConcurrentModificationHashSet<T>>> listenerMappedMapping, T listener) {
		// Example: the listener was the only one under profile P and path X. Its set empties, X is
		// removed from P's inner map, that map is then empty, and P is removed too. A profile
		// whose inner map did not change is left alone, even if that map is empty.
		Set<ProfileUniqueIdentifier> profileUniqueIdsToDelete = new HashSet<ProfileUniqueIdentifier>();
		for(Map.Entry<ProfileUniqueIdentifier, Map<V, ConcurrentModificationCollections.ConcurrentModificationHashSet<T>>> profileEntry : listenerMappedMapping.entrySet()) {
			ProfileUniqueIdentifier profileUniqueId = profileEntry.getKey();
			Map<V, ConcurrentModificationCollections.ConcurrentModificationHashSet<T>> settingSubPathCollection = profileEntry.getValue();
			boolean somethingChanged = removeListenerFromListenerMapping(settingSubPathCollection, listener);
			if(somethingChanged && settingSubPathCollection.isEmpty()) {
				profileUniqueIdsToDelete.add(profileUniqueId);
			}
		}
		for(ProfileUniqueIdentifier profileUniqueIdToDelete : profileUniqueIdsToDelete) {
			listenerMappedMapping.remove(profileUniqueIdToDelete);
		}
	}
    
    /** Informs all listeners, that changes to the settings database have been finished. */
    private void informSettingChangesFinishedListeners() {
    	// A single BooleanReturnParameter is shared by all listeners and reset to true before each
    	// call. Listeners that set it to false are collected and removed only after every listener
    	// has run.
    	Set<SettingChangesFinishedListener> listenersToRemove = new HashSet<SettingChangesFinishedListener>();
    	ReturnParameters.BooleanReturnParameter remainRegistered = new ReturnParameters.BooleanReturnParameter(true);
		for(SettingChangesFinishedListener listener : this.settingChangesFinishedListeners) {
			// By default stay registered
			remainRegistered.setToTrue();
			listener.onSettingChangesFinished(remainRegistered);
			if(remainRegistered.isFalse()) {
				// Remove from listener list after the loop
				listenersToRemove.add(listener);
			}
		}
		// Remove listeners that should be removed
		for(SettingChangesFinishedListener listener : listenersToRemove) {
			this.settingChangesFinishedListeners.remove(listener);
		}
    }
    
    /**
     * Registers the specified listener as listener for finished changes to the settings database.
     * @param listener
     */
    public void registerSettingChangesFinishedListener(SettingChangesFinishedListener listener) {
    	this.settingChangesFinishedListeners.add(listener);
    }

    /**
     * Unregisters the specified listener as listener for finished changes to the settings database.
     * @param listener
     */
    public void unregisterSettingChangesFinishedListener(SettingChangesFinishedListener listener) {
    	this.settingChangesFinishedListeners.remove(listener);
    }

	/** Validates the DefaultsAndTemplates.xml and returns the parsed result */
	private XMLDefaultsAndTemplatesResult validateDefaultsAndTemplates(
			Context context) {
		// Parses the defaults XML and merges the language-specific and emergency-number overrides
		// into every template. It then checks the global defaults and each template for missing
		// and invalid settings in strict mode. The returned result carries the templates with the
		// overrides applied.
		ManagedLog.v(
				"SettingsAccessor",
				"validateDefaultsAndTemplates() checking validity of DefaultsAndTemplates.xml");

		long startTime = System.currentTimeMillis();
		long lastTime = startTime;
		lastTime = printElapsedTime(startTime, lastTime, "b00");

		// The parser receives this accessor; the override step below edits its template
		// definitions in place.
		final XMLDefaultsAndTemplatesResult xmlDefaultsAndTemplatesResult = DefaultsAndTemplatesXMLParser
				.parseDefaultsAndTemplates(context, this);

		lastTime = printElapsedTime(startTime, lastTime, "b01");

		final TemplateDefinitionCollection templateDefinitions = xmlDefaultsAndTemplatesResult
				.getTemplateDefinitions();

		Map<IndexedPath, String> settingOverrides;
		try {
			// Out-parameters filled by loadTemplateSettingOverrides: whether emergency dialing
			// rules were added, and the total number of rule slots the overrides occupy.
			ReturnParameters.BooleanReturnParameter wereDialingRulesOverridden = new ReturnParameters.BooleanReturnParameter(
					false);
			ReturnParameters.IntegerReturnParameter dialingRulesOverrideCount = new ReturnParameters.IntegerReturnParameter(
					0);
			settingOverrides = loadTemplateSettingOverrides(
					wereDialingRulesOverridden, dialingRulesOverrideCount);

			// When override rules exist, each template's own default dialing rules move up behind
			// them. Example: with no language rules, two emergency numbers and a template with
			// three default rules, the emergency rules sit at 0 and 1. The template's rules 0, 1
			// and 2 are copied to 2, 3 and 4, and the count becomes 5.
			if (wereDialingRulesOverridden.isTrue()) {
				// apply changes to all templates
				final IndexedPath dialingRuleCountIndexedPath = CurrentDialingRules
						.createDialingRuleCountIndexedPath(this);
				for (final TemplateDefinition templateDefinition : templateDefinitions) {
					// A non-numeric default count throws NumberFormatException, and the generic
					// catch below then discards every override.
					final int defaultDialingRuleCount = Integer
							.parseInt(templateDefinition
									.getSettingDefinition(
											dialingRuleCountIndexedPath)
									.getDefaultValue());

					for (int oldIndex = 0; oldIndex < defaultDialingRuleCount; oldIndex++) {
						// Each of the ten per-rule settings is read from the template's own value
						// at oldIndex and stored as an override at newIndex. Overrides are applied
						// only after this block, so these reads never see shifted data.
						final int newIndex = oldIndex
								+ dialingRulesOverrideCount.get();

						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_NAME,
										newIndex),
										templateDefinition.getSettingDefinition(
												getIndexedPath(
														SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_NAME,
														oldIndex))
												.getDefaultValue());
						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_CONDITION_TYPE,
										newIndex),
										templateDefinition.getSettingDefinition(
												getIndexedPath(
														SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_CONDITION_TYPE,
														oldIndex))
												.getDefaultValue());
						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIGITCOUNTCONDITION_OPERATOR,
										newIndex),
										templateDefinition
												.getSettingDefinition(
														getIndexedPath(
																SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIGITCOUNTCONDITION_OPERATOR,
																oldIndex))
												.getDefaultValue());
						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIGITCOUNTCONDITION_DIGITCOUNT,
										newIndex),
										templateDefinition
												.getSettingDefinition(
														getIndexedPath(
																SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIGITCOUNTCONDITION_DIGITCOUNT,
																oldIndex))
												.getDefaultValue());
						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_STRINGCOMPARISONCONDITION_OPERATOR,
										newIndex),
										templateDefinition
												.getSettingDefinition(
														getIndexedPath(
																SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_STRINGCOMPARISONCONDITION_OPERATOR,
																oldIndex))
												.getDefaultValue());
						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_STRINGCOMPARISONCONDITION_STRINGTOCOMPARE,
										newIndex),
										templateDefinition
												.getSettingDefinition(
														getIndexedPath(
																SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_STRINGCOMPARISONCONDITION_STRINGTOCOMPARE,
																oldIndex))
												.getDefaultValue());
						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_REGULAREXPRESSIONCONDITION_REGULAREXPRESSION,
										newIndex),
										templateDefinition
												.getSettingDefinition(
														getIndexedPath(
																SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_REGULAREXPRESSIONCONDITION_REGULAREXPRESSION,
																oldIndex))
												.getDefaultValue());
						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIAL_BEHAVIOR,
										newIndex),
										templateDefinition.getSettingDefinition(
												getIndexedPath(
														SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIAL_BEHAVIOR,
														oldIndex))
												.getDefaultValue());
						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_RINGTONE_URI,
										newIndex),
										templateDefinition.getSettingDefinition(
												getIndexedPath(
														SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_RINGTONE_URI,
														oldIndex))
												.getDefaultValue());
						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_AUTO_ANSWER_MODE,
										newIndex),
										templateDefinition
												.getSettingDefinition(
														getIndexedPath(
																SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_AUTO_ANSWER_MODE,
																oldIndex))
												.getDefaultValue());
					}

					// The count override is the number of override rules plus the template's own
					// default count.
					settingOverrides
							.put(dialingRuleCountIndexedPath,
									String.valueOf(defaultDialingRuleCount
											+ dialingRulesOverrideCount.get()));
				}
			}
		} catch (Exceptions.SettingBaseException e) {
			// Path errors while building overrides are reported as critical, and the templates are
			// left without any override.
			ErrorManager.handleException(
					ErrorManager.ErrorEventType.CRITICAL_ERROR, "SettingsAccessor", e);
			settingOverrides = new HashMap<IndexedPath, String>();
		} catch (Exception e) {
			// Any other failure, such as a malformed override string or count, also drops all
			// overrides, with an error event.
			ErrorManager
					.handleError(
							ErrorManager.ErrorEventType.ERROR,
							"SettingsAccessor",
							"Error applying setting overrides, overrides will be ignored");
			settingOverrides = new HashMap<IndexedPath, String>();
		}

		// Every override adds or replaces the same path in every template, so afterwards the
		// templates differ only in settings that no override touches.
		for (final Map.Entry<IndexedPath, String> entry : settingOverrides.entrySet()) {
			for (final TemplateDefinition templateDefinition : templateDefinitions) {
				templateDefinition
						.addOrReplaceSettingDefinition(new TemplateSettingDefinition(
								entry.getKey(), entry.getValue()));
			}
		}

		// Strict mode makes a missing setting that is neither a list nor a list entry an error,
		// whatever action its definition names for a missing value.
		final boolean isStrict = true;
		lastTime = printElapsedTime(startTime, lastTime, "b02");

		try {
			// The global defaults are checked for missing definitions first, then validated.
			final GlobalSettings.GlobalSettingsValueCollection globalSettings = new GlobalSettings.GlobalSettingsValueCollection();
			for (final GlobalDefaultValue globalSetting : xmlDefaultsAndTemplatesResult
					.getGlobalDefaultValues()) {
				globalSettings.addGlobalSetting(globalSetting.getPath(),
						globalSetting.getDefaultValue());
			}
			lastTime = printElapsedTime(startTime, lastTime, "b03");

			checkAndApplyActionIfMissing(globalSettings, isStrict);
			lastTime = printElapsedTime(startTime, lastTime, "b04");

			settingsValidator.checkValidity(this, globalSettings);
			lastTime = printElapsedTime(startTime, lastTime, "b05");

			// Template values are grouped under INVALID_PROFILE_UNIQUE_ID. Each template is
			// validated first and then checked for missing settings.
			final ProfileUniqueIdentifier profileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
			for (final TemplateDefinition templateDefinition : xmlDefaultsAndTemplatesResult
					.getTemplateDefinitions()) {
				final ProfileSettings.ProfileSettingsValueCollection profileSettings = new ProfileSettings.ProfileSettingsValueCollection();
				lastTime = printElapsedTime(
						startTime,
						lastTime,
						String.format("b06 (%s, %s)",
								templateDefinition.getTemplateType(),
								templateDefinition.getTemplateId()));

				for (final TemplateSettingDefinition templateSetting : templateDefinition) {
					profileSettings.addProfileSetting(profileUniqueId,
							templateSetting.getPath(),
							templateSetting.getDefaultValue());
				}
				lastTime = printElapsedTime(startTime, lastTime, "b07");

				settingsValidator.checkValidity(this, profileSettings);
				lastTime = printElapsedTime(startTime, lastTime, "b08");

				checkAndApplyActionIfMissing(profileSettings, profileUniqueId,
						isStrict);
				lastTime = printElapsedTime(startTime, lastTime, "b09");
			}

		} catch (Exception e) {
			// Any failure in these checks becomes a RuntimeException, which propagates out of
			// initialize.
			throw new RuntimeException(
					"DefaultsAndTemplates.xml stores invalid settings", e);
		}
		lastTime = printElapsedTime(startTime, lastTime, "b10");

		ManagedLog
				.v("SettingsAccessor",
						"validateDefaultsAndTemplates() DefaultsAndTemplates.xml seems to be valid.");

		return xmlDefaultsAndTemplatesResult;
	}

	/**
	 * Loads the language-specific setting overrides from the resources and adds
	 * the emergency number dialing rules to them
	 */
	private Map<IndexedPath, String> loadTemplateSettingOverrides(
			ReturnParameters.BooleanReturnParameter wereDialingRulesOverridden,
			ReturnParameters.IntegerReturnParameter dialingRulesOverrideCount)
			throws EntryNotFoundException, SettingPathInconsistencyException {
		final Map<IndexedPath, String> settingOverrides = new HashMap<IndexedPath, String>();

		// Each array string holds a path, a colon and a value. Only the first colon splits, so a
		// value may contain colons itself. A string without a colon makes substring(0, -1) throw,
		// and the caller's generic handler then ignores all overrides.
		final String[] settingOverridesArray = StringFormatter
				.getStringArray(R.array.language_specific_setting_overrides);
		for (final String settingOverrideString : settingOverridesArray) {
			final int position = settingOverrideString.indexOf(":");
			final String indexedPathString = settingOverrideString.substring(0,
					position).trim();
			final String valueString = settingOverrideString
					.substring(position + 1).trim();

			// The list indices are extracted from the path string, and the index-free remainder is
			// resolved through the path repository to give the indexed path.
			final int[] indices = IndexedPath
					.retrieveListIndicesFromIndexedPathString(indexedPathString);
			final String basicPathString = IndexedPath
					.convertToBasicPathString(indexedPathString);
			final IndexedPath indexedPath = getIndexedPath(basicPathString,
					indices);

			// The same indexed path given twice throws, and the caller then drops all overrides.
			if (settingOverrides.containsKey(indexedPath)) {
				throw new SettingPathInconsistencyException(
						"Setting override path defined multiple times",
						indexedPathString);
			}

			settingOverrides.put(indexedPath, valueString);
		}

		// Emergency rules are appended after any dialing rules the language overrides already
		// define.
		loadEmergencyNumbersTemplateSettingOverrides(settingOverrides,
				wereDialingRulesOverridden, dialingRulesOverrideCount);

		return settingOverrides;
	}

	/**
	 * Adds the localized emergency phone numbers as setting overrides
	 * (one dialing rule per language-specific emergency number)
	 */
	private void loadEmergencyNumbersTemplateSettingOverrides(
			Map<IndexedPath, String> settingOverrides,
			ReturnParameters.BooleanReturnParameter wereDialingRulesOverridden,
			ReturnParameters.IntegerReturnParameter dialingRulesOverrideCount) {
		ManagedLog.i("SettingsAccessor", "Creating dialing rules for emergency numbers");

		final IndexedPath dialingRuleCountIndexedPath = CurrentDialingRules
				.createDialingRuleCountIndexedPath(this);
		// Starts at 0 unless the language overrides set a dialing rule count. An unparsable count
		// is reported as a bug and treated as 0.
		int existingDialingRuleCount = 0;
		if (settingOverrides.containsKey(dialingRuleCountIndexedPath)) {
			final String existingValue = settingOverrides
					.get(dialingRuleCountIndexedPath);

			try {
				existingDialingRuleCount = Integer.parseInt(existingValue);
			} catch (final NumberFormatException e) {
				ErrorManager
						.handleError(
								ErrorManager.ErrorEventType.BUG,
								"SettingsAccessor",
								"Setting overrides for dialing rules store invalid rule count (%)",
								existingValue);
			}
		}

		// The generated rules are numbered upward from existingDialingRuleCount.
		final CurrentDialingRules.CurrentDialingRule.DialingRuleData[] emergencyDialingRules = generateEmergencyNumbersDialingRuleData(existingDialingRuleCount);

		try {
			// With no emergency rules the out-parameters stay untouched, so the caller does not
			// shift any template rules.
			if (emergencyDialingRules.length > 0) {
				wereDialingRulesOverridden.setToTrue();

				for (final CurrentDialingRules.CurrentDialingRule.DialingRuleData dialingRuleData : emergencyDialingRules) {
					final int ruleIndex = dialingRuleData.getIndex();

					// Each rule becomes ten overrides, one per rule setting; enums are stored
					// through toString and the digit count through String.valueOf.
					settingOverrides.put(getIndexedPath(
							SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_NAME, ruleIndex),
							dialingRuleData.getName());
					settingOverrides
							.put(getIndexedPath(
									SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_CONDITION_TYPE,
									ruleIndex), dialingRuleData
									.getConditionType().toString());
					settingOverrides
							.put(getIndexedPath(
									SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIGITCOUNTCONDITION_OPERATOR,
									ruleIndex), dialingRuleData
									.getDigitCountCondition().getOperator()
									.toString());
					settingOverrides
							.put(getIndexedPath(
									SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIGITCOUNTCONDITION_DIGITCOUNT,
									ruleIndex), String.valueOf(dialingRuleData
									.getDigitCountCondition().getDigitCount()));
					settingOverrides
							.put(getIndexedPath(
									SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_STRINGCOMPARISONCONDITION_OPERATOR,
									ruleIndex), dialingRuleData
									.getStringComparisonCondition()
									.getOperator().toString());
					settingOverrides
							.put(getIndexedPath(
									SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_STRINGCOMPARISONCONDITION_STRINGTOCOMPARE,
									ruleIndex), dialingRuleData
									.getStringComparisonCondition()
									.getStringToCompare());
					settingOverrides
							.put(getIndexedPath(
									SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_REGULAREXPRESSIONCONDITION_REGULAREXPRESSION,
									ruleIndex), dialingRuleData
									.getRegularExpressionCondition()
									.getRegularExpression());
					settingOverrides
							.put(getIndexedPath(
									SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIAL_BEHAVIOR,
									ruleIndex), dialingRuleData
									.getDialBehavior().toString());
					settingOverrides
							.put(getIndexedPath(
									SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_RINGTONE_URI,
									ruleIndex),
									dialingRuleData.getRingtoneUri());
					settingOverrides
							.put(getIndexedPath(
									SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_AUTO_ANSWER_MODE,
									ruleIndex), dialingRuleData
									.getAutoAnswerMode().toString());
				}

				// Example: two language rules plus three emergency rules give a count of 5. The
				// out-parameter gets 5 as well, so the caller shifts template rules past both
				// groups.
				final int ruleCount = existingDialingRuleCount
						+ emergencyDialingRules.length;
				settingOverrides.put(dialingRuleCountIndexedPath,
						String.valueOf(ruleCount));
				dialingRulesOverrideCount.set(ruleCount);
			}
		} catch (final Exceptions.SettingBaseException e) {
			// Path failures are reported as bugs; overrides already put stay in the map, and the
			// flag may already be true while the count out-parameter is still 0.
			ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, "SettingsAccessor",
					e);
		}
	}

	/**
	 * Creates a dialing rule for every emergency number defined (by R.array.
	 * emergency_number_definitions)
	 */
	private CurrentDialingRules.CurrentDialingRule.DialingRuleData[] generateEmergencyNumbersDialingRuleData(
			int firstRuleIndex) {
		ManagedLog.i("SettingsAccessor", "Creating dialing rules for emergency numbers");

		// Stays null when the resource is missing. That case and a null array both become an empty
		// array after a bug report.
		String[] emergencyNumberDefinitions = null;
		try {
			emergencyNumberDefinitions = StringFormatter
					.getStringArray(R.array.emergency_number_definitions);
		} catch (final Resources.NotFoundException e) {
			// filter error and handle it below
		}
		if (null == emergencyNumberDefinitions) {
			ErrorManager
					.handleError(ErrorManager.ErrorEventType.BUG, "SettingsAccessor",
							"error accessing emergencyNumbers resource");
			emergencyNumberDefinitions = new String[0];
		}

		if (emergencyNumberDefinitions.length == 0) {
			ManagedLog.i("SettingsAccessor", "No emergency numbers available");
		}

		final int dialingRuleCount = emergencyNumberDefinitions.length;
		// The array has one slot per definition. A definition that does not match the format
		// gets no slot, and the array is trimmed to the matching definitions on return.
		final CurrentDialingRules.CurrentDialingRule.DialingRuleData[] dialingRules = new CurrentDialingRules.CurrentDialingRule.DialingRuleData[dialingRuleCount];
		int validRuleCount = 0;

		for (int i = 0; i < dialingRuleCount; i++) {
			final String emergencyNumberDefinition = emergencyNumberDefinitions[i];

			// Matches one or more digits, optional whitespace and a name in parentheses; find
			// accepts a match anywhere in the string. Example: 112 (Emergency) yields number 112
			// and name Emergency.
			final Pattern sipPattern = Pattern
					.compile("([\\d]+)\\s*\\(([^\\)]+)\\)");
			final Matcher sipMatcher = sipPattern
					.matcher(emergencyNumberDefinition);

			if (sipMatcher.find() && sipMatcher.groupCount() == 2) {
				final String emergencyNumber = sipMatcher.group(1);
				final String name = sipMatcher.group(2);

				// Emergency rules continue after the language-specific rules. With firstRuleIndex
				// 2, the third matching definition gets index 4.
				final int ruleIndex = firstRuleIndex + validRuleCount;
				// Each rule compares the dialed string with the number through a string-comparison
				// condition and dials through the device dialer, with the default ringtone and no
				// auto answer. The digit-count and regular expression conditions get fixed values
				// but are not the active condition type.
				final CurrentDialingRules.CurrentDialingRule.DialingRuleData dialingRuleData = new CurrentDialingRules.CurrentDialingRule.DialingRuleData(
						ruleIndex, name,
						CurrentDialingRules.CurrentDialingRule.DialBehavior.DEVICE_DIALER,
						RingTonePlayer.getDefaultRingtoneInfo().getUri()
								.toString(), SipTypes.AutoAnswerMode.NONE,
						CurrentDialingRules.CurrentDialingRule.ConditionType.STRING_COMPARISON,
						new CurrentDialingRules.CurrentDialingRule.DigitCountCondition(
								CurrentDialingRules.CurrentDialingRule.DigitCountOperator.EQUALS, 1),
						new CurrentDialingRules.CurrentDialingRule.StringComparisonCondition(
								CurrentDialingRules.CurrentDialingRule.StringComparisonOperator.MATCHES,
								emergencyNumber),
						new CurrentDialingRules.CurrentDialingRule.RegularExpressionCondition(""));

				dialingRules[validRuleCount++] = dialingRuleData;
				ManagedLog
						.d("SettingsAccessor",
								"Creating dialing rule: name %s number %s",
								name, emergencyNumber);
			} else {
				// A malformed definition is reported as a bug and skipped without using an index,
				// so the rules that follow stay contiguous.
				ErrorManager
						.handleError(
								ErrorManager.ErrorEventType.BUG,
								"SettingsAccessor",
								"Wrong emergency number definition stored, must have the format: \"number (name)\", but is: \"%s\"",
								emergencyNumberDefinition);
			}
		}

		return Arrays.copyOf(dialingRules, validRuleCount);
	}

	/** Timing hook for profiling; does not measure anything and always returns 0 */
	public static long printElapsedTime(long startTime, long lastTime,
			String tag) {
		return 0;
	}

    /**
     * Called from onPostExecute, so it runs on the thread to which AsyncTask delivers results,
     * after the background write has finished.
     */
    public interface SettingUpdateConductedCallback
    {
        void onSettingUpdateConducted();
    }

    /**
     * Brings existing settings to the current version. It then writes global defaults and
     * templates through the adapter and, on a first start, creates the initial profiles from their
     * XML resource.
     */
    private void upgradeOrInitializeSettings(Context context, XMLDefaultsAndTemplatesResult xmlDefaultsAndTemplatesResult, int oldVersion, int newVersion, boolean isFirstStart)
    {
        if(context == null)
        {
            throw new NullPointerException();
        }

        ManagedLog.i("SettingsAccessor", "upgrading settings");

        long initialTime = System.currentTimeMillis();
        long lastTime = printElapsedTime(initialTime, initialTime, "f01");

        if(!isFirstStart)
        {
            // Versions below the migration minimum, and any downgrade, lose all stored settings;
            // upgrades within the supported range go through SettingsMigrator. First starts skip
            // this whole block.
            if(oldVersion < AGEphoneProfile.minimumVersionNumberForMigrate())
            {
                ManagedLog.i("SettingsAccessor", "Upgrading from outdated version, reverting settings");

                UpgradeManager.showUpgradeFromOutdatedVersionSettingsHadToBeRevertedMessageWithinUpgradeDialog();

                databaseAdapter.clearDatabase();
            }
            else
            {
                if(newVersion >= oldVersion)
                {
                    SettingsMigrator.checkForAndApplyMigration(context, this, oldVersion, newVersion);
                }
                else
                {
                    databaseAdapter.clearDatabase();
                }
            }
        }

        lastTime = printElapsedTime(initialTime, lastTime, "f02");

        IndexedPath oldCurrentProfileIndexedPath = null;

        try
        {
            // The current profile path is passed to the adapter; if it cannot be resolved, the
            // adapter receives null after a bug report.
            oldCurrentProfileIndexedPath = getIndexedPath(SettingPaths.GlobalSettingPath.CURRENT_PROFILE);
        }
        catch(Exceptions.SettingBaseException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, "SettingsAccessor", e, "Could not retrieve current profile indexed path");
        }

        lastTime = printElapsedTime(initialTime, lastTime, "f03");

        databaseAdapter.upgradeOrInitializeGlobalDefaultsAndTemplates(settingsValidator, xmlDefaultsAndTemplatesResult.getGlobalDefaultValues(), xmlDefaultsAndTemplatesResult.getTemplateDefinitions(), oldCurrentProfileIndexedPath, isFirstStart);

        lastTime = printElapsedTime(initialTime, lastTime, "f04");

        if(isFirstStart)
        {
            InitialProfileDefinitionsXMLParser initialProfileDefinitionsXMLParser =new InitialProfileDefinitionsXMLParser();

            XMLInitialProfileDefinitionsResult xmlInitialProfileDefinitionsResult = initialProfileDefinitionsXMLParser.parseFromResources(context, R.xml.project_initial_profile_definitions);

            for(XMLInitialProfileDefinitionsResult.XMLInitialProfileDefinition xmlInitialProfileDefinition : xmlInitialProfileDefinitionsResult.getInitialProfileDefinitions())
            {
                // An initial profile that names a template the XML does not define stops startup
                // with a RuntimeException.
                TemplateDefinition templateDefinition =  xmlDefaultsAndTemplatesResult.getTemplateDefinitions().get(xmlInitialProfileDefinition.templateId);
                if(templateDefinition == null)
                {
                    throw new RuntimeException(String.format("Unknown templateId was specified within initial profile definition (%s)", xmlInitialProfileDefinition.templateId));
                }

                String profileName = xmlInitialProfileDefinition.profileName;
                // Names are resolved in this order: the explicit name from the XML, then a string
                // resource named by the template, then the raw resource name itself. In debug
                // builds a raw name that still contains @string throws.
                if(profileName == null)
                {
                    // getIdentifier returns 0 when the package has no string resource of that
                    // name.
                    int defaultProfileNameResourceId = context.getResources().getIdentifier(templateDefinition.getDefaultProfileNameResourceName(), "string", context.getPackageName());
                    if(defaultProfileNameResourceId != 0)
                    {
                        profileName = StringFormatter.getString(defaultProfileNameResourceId);
                    }
                    else
                    {
                        profileName = templateDefinition.getDefaultProfileNameResourceName();
                        if(AGEphoneProfile.isDebug() && profileName.contains("@string"))
                        {
                            throw new RuntimeException(String.format("String resource not found (%s)", profileName));
                        }
                    }
                }

                try
                {
                    // Writes the profile through the adapter and refreshes the copies at once.
                    // Either checked failure stops startup with a RuntimeException that carries
                    // only the profile name.
                    createProfileDefinition(xmlInitialProfileDefinition.templateId, profileName);
                }
                catch(ValidityCheckFailedException e)
                {
                    throw new RuntimeException(String.format("Could not create initial profile definition (%s)", profileName));
                }
                catch(Exceptions.SettingBaseException e)
                {
                    throw new RuntimeException(String.format("Could not create initial profile definition (%s)", profileName));
                }
            }
        }

        printElapsedTime(initialTime, lastTime, "f05");
    }

    /**
     * Checks the global values once, then each profile that appears at least once among the
     * profile values; profiles with no values in the collection are not checked.
     */
    public void checkAndApplyActionIfMissing(GlobalSettings.GlobalSettingsValueCollection globalSettingRegularValues, ProfileSettings.ProfileSettingsValueCollection profileSettingRegularValues, boolean isStrict)
            throws Exceptions.SettingNotFoundException
    {
        checkAndApplyActionIfMissing(globalSettingRegularValues, isStrict);

        Set<ProfileUniqueIdentifier> profileSettingsToCheck = new HashSet<>();

        for(ProfileSettings.ProfileSettingsValue profileSettingRegularValue : profileSettingRegularValues)
        {
            profileSettingsToCheck.add(profileSettingRegularValue.getProfileUniqueId());
        }

        for(ProfileUniqueIdentifier profileUniqueId : profileSettingsToCheck)
        {
            checkAndApplyActionIfMissing(profileSettingRegularValues, profileUniqueId, isStrict);
        }
    }

    /**
     * Starts from all global element definitions and removes every basic path that has a value, so
     * what remains is missing. Example: definitions A, B and C with values for A and for C at
     * index 0 leave B. In strict mode B throws unless it is a list or a list entry; otherwise only
     * the THROW_ERROR action throws.
     */
    private void checkAndApplyActionIfMissing(GlobalSettings.GlobalSettingsValueCollection globalSettingRegularValues, boolean isStrict)
    {
        // Create a map with all global settings element definitions
        Map<BasicPath, SettingsElementDefinition> globalSettingDefinitions = new HashMap<>();
        for(SettingsElementDefinition globalSettingElementDefinition : settingsValidator.getGlobalElementDefinitionIterator())
        {
            BasicPath globalSettingElementPath = globalSettingElementDefinition.getBasicPath();
            globalSettingDefinitions.put(globalSettingElementPath, globalSettingElementDefinition);
        }

        // Remove all global settings elements for which values exist from the definition map
        for(GlobalSettings.GlobalSettingsValue globalSettingRegularValue : globalSettingRegularValues)
        {
            IndexedPath globalSettingRegularValuePath = globalSettingRegularValue.getPath();
            BasicPath globalSettingRegularValueBasicPath = globalSettingRegularValuePath.getBasicPath();
            globalSettingDefinitions.remove(globalSettingRegularValueBasicPath);
        }

        // Check for missing settings and apply the action for missing values
        for(Map.Entry<BasicPath, SettingsElementDefinition> globalSettingDefinitionEntry : globalSettingDefinitions.entrySet())
        {
            BasicPath globalSettingDefinitionBasicPath = globalSettingDefinitionEntry.getKey();
            SettingsElementDefinition globalSettingElementDefinition = globalSettingDefinitionEntry.getValue();

            if(isStrict)
            {
                if((!globalSettingElementDefinition.getIsListEntry()) && (!globalSettingElementDefinition.getIsList()))
                {
                    throw new Exceptions.MissingSettingException(String.format("Global definition is missing (%s)", globalSettingDefinitionBasicPath.getPathAsString()));
                }

                continue;
            }

            switch(globalSettingElementDefinition.getActionIfMissing())
            {
                case THROW_ERROR:
                    throw new Exceptions.MissingSettingException(String.format("Global definition is missing (%s)", globalSettingDefinitionBasicPath.getPathAsString()));
                default:
                    // Nothing to do
                    break;
            }
        }
    }

    /**
     * Same procedure for one profile's values, selected through getProfileIterable. Strict mode
     * here exempts elements contained in a list and lists themselves.
     */
    private void checkAndApplyActionIfMissing(ProfileSettings.ProfileSettingsValueCollection profileSettingRegularValues, ProfileUniqueIdentifier profileUniqueId, boolean isStrict)
            throws Exceptions.SettingNotFoundException
    {
        // Create a map with all profile settings element definitions
        Map<BasicPath, SettingsElementDefinition> profileSettingDefinitions = new HashMap<>();
        for(SettingsElementDefinition profileSettingElementDefinition : settingsValidator.getProfileElementDefinitionIterator())
        {
            BasicPath profileSettingElementPath = profileSettingElementDefinition.getBasicPath();
            profileSettingDefinitions.put(profileSettingElementPath, profileSettingElementDefinition);
        }

        // Remove all profile settings elements for which values exist from the definition map
        for(ProfileSettings.ProfileSettingsValue profileSettingRegularValue : profileSettingRegularValues.getProfileIterable(profileUniqueId))
        {
            IndexedPath profileSettingRegularValuePath = profileSettingRegularValue.getPath();
            BasicPath profileSettingRegularValueBasicPath = profileSettingRegularValuePath.getBasicPath();
            profileSettingDefinitions.remove(profileSettingRegularValueBasicPath);
        }

        // Check for missing settings and apply the action for missing values
        for(Map.Entry<BasicPath, SettingsElementDefinition> profileSettingDefinitionEntry : profileSettingDefinitions.entrySet())
        {
            BasicPath profileSettingDefinitionBasicPath = profileSettingDefinitionEntry.getKey();
            SettingsElementDefinition profileSettingElementDefinition = profileSettingDefinitionEntry.getValue();

            if(isStrict)
            {
                if((!profileSettingElementDefinition.getIsContainedInList()) && (!profileSettingElementDefinition.getIsList()))
                {
                    throw new Exceptions.MissingSettingException(String.format("Profile definition is missing (%s)", profileSettingDefinitionBasicPath.getPathAsString()));
                }

                continue;
            }

            switch(profileSettingElementDefinition.getActionIfMissing())
            {
                case THROW_ERROR:
                    throw new Exceptions.MissingSettingException(String.format("Profile definition is missing (%s, %s)", profileUniqueId, profileSettingDefinitionBasicPath.getPathAsString()));
                default:
                    // Nothing to do
                    break;
            }
        }
    }

    public ProfileDefinition createProfileDefinition(String templateId, String profileNameByUser)
            throws ValidityCheckFailedException, Exceptions.SettingBaseException
    {
        ManagedLog.i("SettingsAccessor", "createProfileDefinition() templateId: %s, profileNameByUser = %s", templateId, profileNameByUser);

        // Ignore next update of the database observer
        int changesetIdToIgnore = databaseAdapter.getDatabaseObserver().getNextChangesetId();
        // The id of the change this write will produce is queued before writing, so the observer's
        // later report of it is skipped. The direct onSettingsDatabaseChanged call below does the
        // refresh instead.
        databaseUpdateChangesetIdsToIgnore.add(changesetIdToIgnore);

        // Update the database
        ProfileDefinition newProfileDefinition;
        try
        {
            // Passes the current profile path together with the template and the name; the adapter
            // returns the new definition.
            newProfileDefinition = databaseAdapter.createProfileDefinition(getIndexedPath(SettingPaths.GlobalSettingPath.CURRENT_PROFILE), templateId, profileNameByUser);
        }
        catch(Exceptions.SettingConsistencyException | SettingsDatabaseException | ValidityCheckFailedException e)
        {
            // In case an exception occurred remove the changeset id again
            databaseUpdateChangesetIdsToIgnore.remove(Integer.valueOf(changesetIdToIgnore));

            // The queued id is removed before rethrowing, so a later change with that id is not
            // skipped.
            throw e;
        }

        // Update/synchronize the settings accessor with the database
        onSettingsDatabaseChanged(changesetId);

        return newProfileDefinition;
    }

    public void shiftListPositionOfProfileDefinition(ProfileDefinition profileDefinition, int newListIndex)
            throws Exceptions.SettingConsistencyException
    {
        ManagedLog.i("SettingsAccessor", "shiftListIndexOfProfileDefinition() profile: profileUniqueId: %s, profileNameByUser = %s, old index = %d  new index = %d",
                profileDefinition.getProfileUniqueId(), profileDefinition.getProfileNameByUser(), profileDefinition.getListIndex(), newListIndex);

        // Ignore next update of the database observer
        int changesetIdToIgnore =  databaseAdapter.getDatabaseObserver().getNextChangesetId();
        // Same ignore-then-refresh pattern as createProfileDefinition, used here to move the
        // profile to a new list position.
        databaseUpdateChangesetIdsToIgnore.add(changesetIdToIgnore);

        // Update the database
        databaseAdapter.shiftListPositionOfProfileDefinition(profileDefinition, newListIndex);

        // Update/synchronize the settings accessor with the database
        onSettingsDatabaseChanged(changesetId);
    }

    public void updateProfileDefinition(ProfileDefinition targetProfileDefinition, String newProfileNameByUser)
            throws ValidityCheckFailedException
    {
        ManagedLog.i("SettingsAccessor", "updateProfileDefinition() profileUniqueId: %s, profileNameByUser = %s", targetProfileDefinition.getProfileUniqueId(), newProfileNameByUser);

        // Ignore next update of the database observer
        int changesetIdToIgnore =  databaseAdapter.getDatabaseObserver().getNextChangesetId();
        // Renames the profile using the same ignore-then-refresh pattern.
        databaseUpdateChangesetIdsToIgnore.add(changesetIdToIgnore);

        // Update the database
        databaseAdapter.updateProfileDefinition(targetProfileDefinition, newProfileNameByUser);

        // Update/synchronize the settings accessor with the database
        onSettingsDatabaseChanged(changesetId);
    }

    public ProfileDefinition cloneProfileDefinition(ProfileDefinition sourceProfileDefinition, String profileNameByUser)
            throws ValidityCheckFailedException, Exceptions.SettingConsistencyException
    {
        ManagedLog.i("SettingsAccessor", "cloneProfileDefinition() profileUniqueId: %s, profileNameByUser = %s", sourceProfileDefinition.getProfileUniqueId(), profileNameByUser);

        // Ignore next update of the database observer
        int changesetIdToIgnore =  databaseAdapter.getDatabaseObserver().getNextChangesetId();
        // Creates a new profile from the source definition under the given name; the refresh below
        // adds the new definition to the copy.
        databaseUpdateChangesetIdsToIgnore.add(changesetIdToIgnore);

        // Update the database
        ProfileDefinition newProfileDefinition;
        newProfileDefinition = databaseAdapter.cloneProfileDefinition(sourceProfileDefinition, profileNameByUser);

        // Update/synchronize the settings accessor with the database
        onSettingsDatabaseChanged(changesetId);

        return newProfileDefinition;
    }

    public void deleteProfileDefinition(ProfileDefinition profileDefinitionToDelete)
    {
        ManagedLog.i("SettingsAccessor", "deleteProfileDefinition() profileUniqueId: %s, profileNameByUser = %s", profileDefinitionToDelete.getProfileUniqueId(), profileDefinitionToDelete.getProfileNameByUser());

        // Ignore next update of the database observer
        int changesetIdToIgnore =  databaseAdapter.getDatabaseObserver().getNextChangesetId();
        // If path resolution fails, the error is reported and nothing is deleted, but the refresh
        // still runs.
        databaseUpdateChangesetIdsToIgnore.add(changesetIdToIgnore);

        // Update the database
        try
        {
            databaseAdapter.deleteProfileDefinition(getIndexedPath(SettingPaths.GlobalSettingPath.CURRENT_PROFILE), profileDefinitionToDelete);
        }
        catch(EntryNotFoundException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, "SettingsAccessor", e);
        }
        catch(SettingPathInconsistencyException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, "SettingsAccessor", e);
        }

        // Update/synchronize the settings accessor with the database
        onSettingsDatabaseChanged(changesetId);
    }

    public void writeSettingRegularValuesAsynchronous(GlobalSettings.GlobalSettingsValueCollection globalSettingRegularValuesToUpdate, ProfileSettings.ProfileSettingsValueCollection profileSettingRegularValuesToUpdate)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        // The convenience overloads pass null for the missing collection and for the callback.
        writeSettingRegularValuesAsynchronous(globalSettingRegularValuesToUpdate, profileSettingRegularValuesToUpdate, null);
    }

    public void writeSettingRegularValuesAsynchronous(GlobalSettings.GlobalSettingsValueCollection globalSettingRegularValuesToUpdate)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        writeSettingRegularValuesAsynchronous(globalSettingRegularValuesToUpdate, null, null);
    }

    public void writeSettingRegularValuesAsynchronous(ProfileSettings.ProfileSettingsValueCollection profileSettingValuesToUpdate)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        writeSettingRegularValuesAsynchronous(null, profileSettingValuesToUpdate, null);
    }

    /**
     * Validation runs on the caller's thread and throws before any background work starts. No
     * changeset id is queued and no direct refresh happens, so the copies change only when the
     * observer reports the write.
     */
    public void writeSettingRegularValuesAsynchronous(GlobalSettings.GlobalSettingsValueCollection globalRegularSettingValuesToUpdate, ProfileSettings.ProfileSettingsValueCollection profileRegularSettingValuesToUpdate, final SettingUpdateConductedCallback callback)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        // Validate elements to be written
        settingsValidator.checkValidity(this, globalRegularSettingValuesToUpdate, profileRegularSettingValuesToUpdate);

        // Values and callback travel as execute parameters in the order global, profile, callback.
        // doInBackground casts them back by position, and either collection may be null.
        new AsyncTask<Object, Void, SettingUpdateConductedCallback> (){
            @Override
            protected SettingUpdateConductedCallback doInBackground (Object... params){
                GlobalSettings.GlobalSettingsValueCollection globalRegularSettingValuesToUpdate = (GlobalSettings.GlobalSettingsValueCollection)params[0];
                ProfileSettings.ProfileSettingsValueCollection profileRegularSettingValuesToUpdate = (ProfileSettings.ProfileSettingsValueCollection)params[1];
                SettingUpdateConductedCallback callback = (SettingUpdateConductedCallback)params[2];

                // Runs on the AsyncTask's background thread.
                writeSettingRegularValuesSynchronousInternal(globalRegularSettingValuesToUpdate, profileRegularSettingValuesToUpdate);

                // The callback is returned as the task result so that onPostExecute can call it.
                return callback;
            }
            @Override
            protected void onPostExecute(SettingUpdateConductedCallback callback){
                // A null callback, as the shorter overloads pass, is skipped.
                if(callback != null)
                    callback.onSettingUpdateConducted();
            }
        }.execute(globalRegularSettingValuesToUpdate, profileRegularSettingValuesToUpdate, callback);
    }

    /**
     * The single-collection overloads pass null for the other side; checkValidity and the adapter
     * receive that null as it is.
     */
    public void writeSettingRegularValuesSynchronous(GlobalSettings.GlobalSettingsUpdateCollection globalSettingRegularValuesToUpdate)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        writeSettingRegularValuesSynchronous(globalSettingRegularValuesToUpdate, null);
    }

    public void writeSettingRegularValuesSynchronous(ProfileSettings.ProfileSettingsUpdateCollection profileSettingRegularValuesToUpdate)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        writeSettingRegularValuesSynchronous(null, profileSettingRegularValuesToUpdate);
    }

    /**
     * Validates, queues the next changeset id, writes and refreshes before returning. Reads made
     * right after the call see the new values, and listeners have already run.
     */
    public void writeSettingRegularValuesSynchronous(GlobalSettings.GlobalSettingsUpdateCollection globalRegularSettingValuesToUpdate, ProfileSettings.ProfileSettingsUpdateCollection profileRegularSettingValuesToUpdate)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        // Validate elements to be written
        settingsValidator.checkValidity(this, globalRegularSettingValuesToUpdate, profileRegularSettingValuesToUpdate);

        // Ignore next update of the database observer
        int changesetIdToIgnore = databaseAdapter.getDatabaseObserver().getNextChangesetId();
        databaseUpdateChangesetIdsToIgnore.add(changesetIdToIgnore);

        // Write values to the database
        writeSettingRegularValuesSynchronousInternal(globalRegularSettingValuesToUpdate, profileRegularSettingValuesToUpdate);

        // Update/synchronize the settings accessor with the database
        onSettingsDatabaseChanged(changesetId);
    }

    private void writeSettingRegularValuesSynchronousInternal(GlobalSettings.GlobalSettingsValueCollection globalRegularSettingValuesToUpdate, ProfileSettings.ProfileSettingsValueCollection profileRegularSettingValuesToUpdate)
    {
        // Shared by both write paths; it does no validation and no refresh of its own.
        databaseAdapter.updateSettings(globalRegularSettingValuesToUpdate, profileRegularSettingValuesToUpdate);
    }

    /**
     * Used during migration. It writes and deletes through the package accessor with the current
     * profile definitions, and it neither queues an ignored id nor refreshes, so the copies catch
     * up only at a later refresh.
     */
    void migrateSettings(GlobalSettings.GlobalSettingsValueCollection globalRegularSettingValuesToUpdate, GlobalDefaultValueCollection globalDefaultValuesToUpdate, GlobalSettings.GlobalSettingsValueCollection globalRegularSettingValuesToDelete, ProfileSettings.ProfileSettingsUpdateCollection profileRegularSettingValuesToUpdate, TemplateSettings.TemplateSettingsUpdateCollection templateDefaultValuesToUpdate, Set<IndexedPath> profileRegularSettingValuesToDelete)
    {
        // Write values to the database
        SettingsDatabasePackageAccessor.migrateSettings(databaseAdapter, globalRegularSettingValuesToUpdate, globalDefaultValuesToUpdate, globalRegularSettingValuesToDelete, profileRegularSettingValuesToUpdate, templateDefaultValuesToUpdate, profileRegularSettingValuesToDelete, readProfileDefinitions());
    }



    /**
     * Inner non-static class, so it can only be created through an accessor instance. It carries a
     * localized user message and a fixed log message.
     */
    public class NoCurrentProfileException extends Exceptions.SettingBaseException
    {
        public NoCurrentProfileException()
        {
            super(StringFormatter.getString(R.string.no_current_profile_exception_user_message), "There currently is no profile active");
        }
    }



    /**
     * Reads the current profile id from the copy through the query path. A missing entry is
     * reported as a known issue, and INVALID_PROFILE_UNIQUE_ID is returned instead of an
     * exception.
     */
    public ProfileUniqueIdentifier readCurrentProfileUniqueId()
    {
        ProfileUniqueIdentifier uniqueId;

        GlobalSettings.GlobalSettingsQueryForValueCollection queryCollection;
        GlobalSettings.GlobalSettingsResultCollection resultCollection;

        try
        {
            queryCollection = new GlobalSettings.GlobalSettingsQueryForValueCollection();
            queryCollection.addGlobalSettingQueryForValue(indexedPathCurrentProfile);
            resultCollection = readGlobalSettingRegularValues(queryCollection);

            uniqueId = ProfileUniqueIdentifier.get(resultCollection.getValue(indexedPathCurrentProfile));
        }
        catch (Exceptions.SettingBaseException e)
        {
            ErrorManager.handleKnownException(ErrorManager.KnownIssueType.CURRENT_PROFILE_PATH_NOT_IN_SETTINGS_DATABASE, ErrorManager.ErrorEventType.BUG, "SettingsAccessor", e);
            uniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
        }

        return uniqueId;
    }



    @Override
    public LinkedList<ProfileUniqueIdentifier> readExistingProfileUniqueIds()
    {
        final LinkedList<ProfileUniqueIdentifier> result = new LinkedList<>();

        for (ProfileDefinition profileDefinition : profileDefinitions)
        {
            result.add(profileDefinition.getProfileUniqueId());
        }

        return result;
    }



    /**
     * Keyed by profile id. The map is new on each call, while the definitions in it are the ones
     * held in the copy.
     */
    public Map<ProfileUniqueIdentifier, ProfileDefinition> readProfileDefinitions()
    {
        final Map<ProfileUniqueIdentifier, ProfileDefinition> result = new HashMap<>();

        for (ProfileDefinition profileDefinition : profileDefinitions)
        {
            result.put(profileDefinition.getProfileUniqueId(), profileDefinition);
        }

        return result;
    }



    public Map<String, LinkedList<ProfileDefinition>> readProfileDefinitionsByTemplateTypeId()
    {
        final Map<String, LinkedList<ProfileDefinition>> result = new HashMap<>();

        // Example: profiles P1 and P3 on template T and P2 on template U give T mapped to P1, P3
        // and U mapped to P2, in collection order within each list.
        for (ProfileDefinition profileDefinition : profileDefinitions)
        {
            String templateId = profileDefinition.getTemplateId();

            LinkedList<ProfileDefinition> templateProfiles = result.get(templateId);

            // If there are no profile definitions for the current template yet, initialize a new list...
            if (templateProfiles == null)
            {
                templateProfiles = new LinkedList<>();
                result.put(templateId, templateProfiles);
            }

            // ...and add the current profile definition
            templateProfiles.add(profileDefinition);
        }

        return result;
    }



    /**
     * Every query is tried. Missing entries are collected and thrown together as one
     * EntryNotFoundCollectionException, so no partial result is returned. Consistency errors
     * become a RuntimeException without a cause.
     */
    public GlobalSettings.GlobalSettingsResultCollection readGlobalSettingDefaultValues(GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingQueries) throws EntryNotFoundCollectionException
    {
        GlobalSettings.GlobalSettingsResultCollection result = new GlobalSettings.GlobalSettingsResultCollection();
        List<EntryNotFoundException> collectedExceptions = new LinkedList<>();

        for (GlobalSettings.GlobalSettingQueryForValue globalSettingQuery : globalSettingQueries)
        {
            try
            {
                IndexedPath path = globalSettingQuery.getPath();
                UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(path);
                GlobalSettingsDatabaseEntry globalSettingsDatabaseEntry = databaseGlobalSettings.getEntry(uniqueKey);
                result.addGlobalSettingResult(path, globalSettingsDatabaseEntry.getDefaultValue());
            }
            catch (EntryNotFoundException e)
            {
                collectedExceptions.add(e);
            }
            catch (Exceptions.SettingConsistencyException e)
            {
                throw new RuntimeException();
            }
        }

        if (!collectedExceptions.isEmpty())
        {
            throw new EntryNotFoundCollectionException(collectedExceptions);
        }

        return result;
    }



    /**
     * Returns defaults only for settings whose list indices lie within their list counts, using
     * the count entries' default values and walking from the innermost list outward. Example: a
     * setting with indices 1 and 3 sits in a list nested in another; the inner count at outer
     * index 1 is 3, so index 3 fails and the setting is left out. Settings outside lists are
     * included.
     */
    public GlobalSettings.GlobalSettingsResultCollection readGlobalSettingDefaultValues()
    {
        GlobalSettings.GlobalSettingsResultCollection result = new GlobalSettings.GlobalSettingsResultCollection();

        try
        {
            for (GlobalSettingsDatabaseEntry globalSettingsDatabaseEntry : databaseGlobalSettings)
            {
                IndexedPath indexedPath = globalSettingsDatabaseEntry.getPath();
                BasicPath basicPath = indexedPath.getBasicPath();

                // By default, assume the setting is invalid
                boolean isValid = false;

                try
                {
                    SettingsElementDefinition elementDefinition = basicPath.getElementDefinition();
                    boolean elementIsContainedInList = elementDefinition.getIsContainedInList();

                    // If the element is not contained in a list, it is valid...
                    if (!elementIsContainedInList)
                    {
                        isValid = true;
                    }
                    // ...otherwise, validity needs to be checked
                    else
                    {
                        // pathIndicesIndex starts at the innermost index and moves outward one
                        // step per enclosing list; each count path is built from only the indices
                        // in front of it.
                        int[] pathIndices = indexedPath.retrieveListIndices();
                        int pathIndicesIndex = pathIndices.length - 1;

                        BasicPath listNodeBasicPath = basicPath.getNextListBasicParentPath();

                        boolean areAllListNodesValid = true;

                        // Go through all list nodes in this repetitive branch...
                        while (listNodeBasicPath != null)
                        {
                            BasicPath listCountBasicPath = listNodeBasicPath.getListCountPathOrNull();
                            IndexedPath listCountIndexedPath = listCountBasicPath.createIndexedPath(pathIndicesIndex, pathIndices);
                            int listLength = Integer.parseInt(databaseGlobalSettings.getEntry(new GlobalUniqueKey(listCountIndexedPath)).getDefaultValue());

                            // ...and check if the current list index is inside the current list's (valid) length
                            if (pathIndices[pathIndicesIndex] >= listLength)
                            {
                                areAllListNodesValid = false;
                                break;
                            }

                            listNodeBasicPath = listNodeBasicPath.getNextListBasicParentPath();

                            --pathIndicesIndex;
                        }

                        // If all checked list length nodes were valid, the setting is considered valid
                        if (areAllListNodesValid)
                        {
                            isValid = true;
                        }
                    }
                }
                catch (Exceptions.SettingBaseException e)
                {
                    // Path or definition errors are reported, and the setting is left out of the
                    // result.
                    ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, "SettingsAccessor", e);
                }

                // Only add valid settings as a result
                if (isValid)
                {
                    result.addGlobalSettingResult(indexedPath, globalSettingsDatabaseEntry.getDefaultValue());
                }
            }
        }
        catch (Exceptions.SettingConsistencyException e)
        {
            throw new RuntimeException();
        }

        return result;
    }



    /**
     * Regular-value counterpart of the query read above: missing entries are gathered into one
     * exception the same way, but each entry's current value is returned.
     */
    public GlobalSettings.GlobalSettingsResultCollection readGlobalSettingRegularValues(GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingQueries) throws EntryNotFoundCollectionException
    {
        GlobalSettings.GlobalSettingsResultCollection result = new GlobalSettings.GlobalSettingsResultCollection();
        List<EntryNotFoundException> collectedExceptions = new LinkedList<>();

        for (GlobalSettings.GlobalSettingQueryForValue globalSettingQuery : globalSettingQueries)
        {
            try
            {
                IndexedPath path = globalSettingQuery.getPath();
                UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(path);
                GlobalSettingsDatabaseEntry globalSettingsDatabaseEntry = databaseGlobalSettings.getEntry(uniqueKey);
                result.addGlobalSettingResult(path, globalSettingsDatabaseEntry.getValue());
            }
            catch (EntryNotFoundException e)
            {
                collectedExceptions.add(e);
            }
            catch (Exceptions.SettingConsistencyException e)
            {
                throw new RuntimeException();
            }
        }

        if (!collectedExceptions.isEmpty())
        {
            throw new EntryNotFoundCollectionException(collectedExceptions);
        }

        return result;
    }



    /**
     * Unlike the default-value variant, returns every stored global value without checking list
     * bounds.
     */
    public GlobalSettings.GlobalSettingsResultCollection readGlobalSettingRegularValues()
    {
        GlobalSettings.GlobalSettingsResultCollection result = new GlobalSettings.GlobalSettingsResultCollection();

        try
        {
            for (GlobalSettingsDatabaseEntry globalSettingsDatabaseEntry : databaseGlobalSettings)
            {
                IndexedPath settingPath = globalSettingsDatabaseEntry.getPath();
                result.addGlobalSettingResult(settingPath, globalSettingsDatabaseEntry.getValue());
            }
        }
        catch (Exceptions.SettingConsistencyException e)
        {
            throw new RuntimeException(e);
        }

        return result;
    }



    public ProfileSettings.ProfileSettingsResultCollection readProfileSettingDefaultValues(ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries) throws EntryNotFoundCollectionException
    {
        ProfileSettings.ProfileSettingsResultCollection result = new ProfileSettings.ProfileSettingsResultCollection();
        List<EntryNotFoundException> collectedExceptions = new LinkedList<>();

        for (ProfileSettings.ProfileSettingQueryForValue profileSettingQuery : profileSettingQueries)
        {
            try
            {
                ProfileUniqueIdentifier profileUniqueId = profileSettingQuery.getProfileUniqueId();
                IndexedPath settingSubPath = profileSettingQuery.getPath();

                // The default comes from the template that the profile's definition names, looked
                // up for each query.
                String templateId = profileDefinitions.getProfileDefinition(profileUniqueId).getTemplateId();
                TemplateSettingsDatabaseEntry templateSettingsDatabaseEntry = databaseTemplateSettings.getEntry(templateId, settingSubPath);

                result.addProfileSettingResult(profileUniqueId, settingSubPath, templateSettingsDatabaseEntry.getValue());
            }
            catch (EntryNotFoundException e)
            {
                collectedExceptions.add(e);
            }
            catch (Exceptions.SettingConsistencyException e)
            {
                throw new RuntimeException();
            }
        }

        if (!collectedExceptions.isEmpty())
        {
            throw new EntryNotFoundCollectionException(collectedExceptions);
        }

        return result;
    }



    /**
     * For an unknown profile id getProfileDefinition returns null. The resulting
     * NullPointerException is reported as a known issue, and an empty result is returned.
     */
    public ProfileSettings.ProfileSettingsResultCollection readProfileSettingDefaultValues(ProfileUniqueIdentifier profileUniqueId) throws Exceptions.SettingBaseException
    {
        ProfileSettings.ProfileSettingsResultCollection result = new ProfileSettings.ProfileSettingsResultCollection();

        // If there exists a profile with the specified ID, read out all its setting's default values
        String templateId;
        try
        {
            templateId = profileDefinitions.getProfileDefinition(profileUniqueId).getTemplateId();
        }
        catch (NullPointerException e)
        {
            ErrorManager.handleKnownException(ErrorManager.KnownIssueType.NPE_IN_SETTINGS_ACCESSOR_READ_PROFILE_SETTING_DEFAULT_VALUES, ErrorManager.ErrorEventType.BUG, "SettingsAccessor", e);
            return result;
        }

        // Adds every setting of the profile's template under this profile id.
        for (TemplateSettingsDatabaseEntry entry : databaseTemplateSettings.getTemplateSettings(templateId).values())
        {
            result.addProfileSettingResult(profileUniqueId, entry.getPath(), entry.getValue());
        }

        return result;
    }



    /**
     * Reads each queried profile setting by profile id and indexed path; missing entries are
     * gathered and thrown together after all queries have run.
     */
    public ProfileSettings.ProfileSettingsResultCollection readProfileSettingRegularValues(ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries) throws EntryNotFoundCollectionException
    {
        ProfileSettings.ProfileSettingsResultCollection result = new ProfileSettings.ProfileSettingsResultCollection();
        List<EntryNotFoundException> collectedExceptions = new LinkedList<>();

        for (ProfileSettings.ProfileSettingQueryForValue profileSettingQuery : profileSettingQueries)
        {
            try
            {
                ProfileUniqueIdentifier profileUniqueId = profileSettingQuery.getProfileUniqueId();
                IndexedPath settingSubPath = profileSettingQuery.getPath();

                UniqueKey uniqueKey = ProfileSettingsDatabaseEntry.createUniqueKey(profileUniqueId, settingSubPath);
                ProfileSettingsDatabaseEntry profileSettingsDatabaseEntry = databaseProfileSettings.getEntry(uniqueKey);
                result.addProfileSettingResult(profileUniqueId, settingSubPath, profileSettingsDatabaseEntry.getValue());
            }
            catch (EntryNotFoundException e)
            {
                collectedExceptions.add(e);
            }
            catch (Exceptions.SettingConsistencyException e)
            {
                throw new RuntimeException();
            }
        }

        if (!collectedExceptions.isEmpty())
        {
            throw new EntryNotFoundCollectionException(collectedExceptions);
        }

        return result;
    }



    public ProfileSettings.ProfileSettingsResultCollection readProfileSettingRegularValues(ProfileUniqueIdentifier profileUniqueId) throws SettingsValidator.SettingsValidityException
    {
        ProfileSettings.ProfileSettingsResultCollection result = new ProfileSettings.ProfileSettingsResultCollection();

        try
        {
            // Scans the whole profile copy and keeps the entries whose profile id equals the
            // requested one.
            for (ProfileSettingsDatabaseEntry profileSettingsDatabaseEntry : databaseProfileSettings)
            {
                // Get the ID of the profile that is described by the current entry...
                ProfileUniqueIdentifier currentEntryProfileUniqueId = profileSettingsDatabaseEntry.getProfileUniqueId();

                // ...and add the entry as a query result if the profile IDs match
                if (currentEntryProfileUniqueId.equals(profileUniqueId))
                {
                    IndexedPath settingSubPath = profileSettingsDatabaseEntry.getPath();

                    result.addProfileSettingResult(profileUniqueId, settingSubPath, profileSettingsDatabaseEntry.getValue());
                }
            }
        }
        catch (Exceptions.SettingConsistencyException e)
        {
            throw new RuntimeException();
        }

        return result;
    }



    // Reads a certain (current) profile setting value as a string, depending on the overload
    public String readCurrentProfileStringValue(SettingPaths.ProfileSettingPath profileSettingPath) throws EntryNotFoundException, SettingPathInconsistencyException, NoCurrentProfileException
    {
        // The string overloads return the stored text as it is, with no type check.
        return readCurrentProfileValue(profileSettingPath);
    }



    public String readCurrentProfileStringValue(BasicPath settingSubPath) throws EntryNotFoundException, SettingPathInconsistencyException, NoCurrentProfileException
    {
        return readCurrentProfileValue(settingSubPath);
    }



    public String readCurrentProfileStringValue(IndexedPath settingSubPath) throws EntryNotFoundException, NoCurrentProfileException
    {
        return readCurrentProfileValue(settingSubPath);
    }



    // Reads a certain (current) profile setting value as a string list, depending on the overload
    public List<String> readCurrentProfileStringList(SettingPaths.ProfileSettingPath profileSettingPath) throws EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException, NoCurrentProfileException
    {
        // Only the basic path of the resolved enum is used, so any list indices are dropped before
        // the list is read.
        BasicPath basicPath = SettingsPath.getIndexedPath(this, profileSettingPath).getBasicPath();

        return readCurrentProfileStringList(basicPath);
    }



    public List<String> readCurrentProfileStringList(BasicPath settingSubPath) throws EntryNotFoundException, NoCurrentProfileException
    {
        ProfileUniqueIdentifier currentProfileUniqueId = readCurrentProfileUniqueId();

        // The invalid id signals that no profile is current, and it is turned into
        // NoCurrentProfileException.
        if (currentProfileUniqueId == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
        {
            throw new NoCurrentProfileException();
        }

        return readProfileStringList(currentProfileUniqueId, settingSubPath);
    }



    // Reads a certain (current) profile setting value as an integer, depending on the overload, and throws an InvalidConversionException if there are parsing problems
    public int readCurrentProfileIntValue(SettingPaths.ProfileSettingPath profileSettingPath) throws EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException, NoCurrentProfileException
    {
        IndexedPath indexedPath = SettingsPath.getIndexedPath(this, profileSettingPath);

        return readCurrentProfileIntValue(indexedPath);
    }



    public int readCurrentProfileIntValue(BasicPath settingSubPath) throws EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException, NoCurrentProfileException
    {
        return readCurrentProfileIntValue(settingSubPath.createIndexedPath());
    }



    public int readCurrentProfileIntValue(IndexedPath settingSubPath) throws EntryNotFoundException, ProfileSettings.InvalidConversionException, NoCurrentProfileException
    {
        int result;

        String stringValue = readCurrentProfileValue(settingSubPath);

        try
        {
            // Example: 12 parses to 12, while text such as abc raises InvalidConversionException.
            result = Integer.parseInt(stringValue);
        }
        catch (NumberFormatException e)
        {
            throw new ProfileSettings.InvalidConversionException();
        }

        return result;
    }



    // Reads a certain (current) profile setting value as a boolean, depending on the overload, and throws an InvalidConversionException if there are parsing problems
    public boolean readCurrentProfileBooleanValue(SettingPaths.ProfileSettingPath profileSettingPath) throws EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException, NoCurrentProfileException
    {
        IndexedPath indexedPath = SettingsPath.getIndexedPath(this, profileSettingPath);

        return readCurrentProfileBooleanValue(indexedPath);
    }



    public boolean readCurrentProfileBooleanValue(BasicPath settingSubPath) throws EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException, NoCurrentProfileException
    {
        return readCurrentProfileBooleanValue(settingSubPath.createIndexedPath());
    }



    public boolean readCurrentProfileBooleanValue(IndexedPath settingSubPath) throws EntryNotFoundException, ProfileSettings.InvalidConversionException, NoCurrentProfileException
    {
        boolean result;

        String stringValue = readCurrentProfileValue(settingSubPath);

        // Checked first because Boolean.parseBoolean returns false for any text other than true,
        // ignoring case, so a malformed value would otherwise read as false.
        if (!DataTypeCheck.checkIfStringIsBoolean(stringValue))
        {
            throw new ProfileSettings.InvalidConversionException();
        }

        result = Boolean.parseBoolean(stringValue);

        return result;
    }



    // Helper method that reads a setting value of the current profile, depending on the overload
    private String readCurrentProfileValue(SettingPaths.ProfileSettingPath profileSettingPath) throws EntryNotFoundException, SettingPathInconsistencyException, NoCurrentProfileException
    {
        IndexedPath indexedPath = SettingsPath.getIndexedPath(this, profileSettingPath);

        return readCurrentProfileValue(indexedPath);
    }



    // Helper method that reads a setting value of the current profile, depending on the overload
    private String readCurrentProfileValue(BasicPath settingSubPath) throws EntryNotFoundException, SettingPathInconsistencyException, NoCurrentProfileException
    {
        return readCurrentProfileValue(settingSubPath.createIndexedPath());
    }



    // Helper method that reads a setting value of the current profile, depending on the overload
    private String readCurrentProfileValue(IndexedPath settingSubPath) throws EntryNotFoundException, NoCurrentProfileException
    {
        // Query the global setting for the current profile's unique ID...
        ProfileUniqueIdentifier currentProfileUniqueId = readCurrentProfileUniqueId();

        // Every read for the current profile passes through here, so each one reads the current
        // profile id again first.
        if (currentProfileUniqueId == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
        {
            throw new NoCurrentProfileException();
        }

        // ...and get the value of the specified setting for the current profile
        UniqueKey uniqueKey = ProfileSettingsDatabaseEntry.createUniqueKey(currentProfileUniqueId, settingSubPath);
        ProfileSettingsDatabaseEntry databaseEntry = databaseProfileSettings.getEntry(uniqueKey);

        return databaseEntry.getValue();
    }

    /**
     * Retrieves the default profile setting value defined in the template for a profile setting on a path
     */
    public String readCurrentProfileStringDefaultValue(SettingPaths.ProfileSettingPath profileSettingPath) throws
            EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException,
            NoCurrentProfileException {
        return readCurrentProfileDefaultValue(profileSettingPath);
    }

    /**
     * Retrieves the default profile setting value defined in the template for a profile setting on a path
     */
    public String readCurrentProfileStringDefaultValue(BasicPath settingSubPath) throws EntryNotFoundException,
            SettingPathInconsistencyException, ProfileSettings.InvalidConversionException, NoCurrentProfileException {
        return readCurrentProfileDefaultValue(settingSubPath);
    }

    /**
     * Retrieves the default profile setting value defined in the template for a profile setting on a path
     */
    public String readCurrentProfileStringDefaultValue(IndexedPath settingSubPath) throws EntryNotFoundException,
            ProfileSettings.InvalidConversionException, NoCurrentProfileException {
        return readCurrentProfileDefaultValue(settingSubPath);
    }

    /**
     * Retrieves a default profile setting value defined in the template for a profile setting on a path
     */
    public int readCurrentProfileIntDefaultValue(SettingPaths.ProfileSettingPath profileSettingPath) throws
            EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException,
            NoCurrentProfileException {

        IndexedPath indexedPath = SettingsPath.getIndexedPath(this, profileSettingPath);

        return readCurrentProfileIntDefaultValue(indexedPath);
    }

    /**
     * Retrieves a default profile setting value defined in the template for a profile setting on a path
     */
    public int readCurrentProfileIntDefaultValue(BasicPath settingSubPath) throws EntryNotFoundException,
            SettingPathInconsistencyException, ProfileSettings.InvalidConversionException, NoCurrentProfileException {
        return readCurrentProfileIntDefaultValue(settingSubPath.createIndexedPath());
    }

    /**
     * Retrieves a default profile setting value defined in the template for a profile setting on a path
     */
    public int readCurrentProfileIntDefaultValue(IndexedPath settingSubPath) throws EntryNotFoundException,
            ProfileSettings.InvalidConversionException, NoCurrentProfileException {
        String value = readCurrentProfileDefaultValue(settingSubPath);

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    private String readCurrentProfileDefaultValue(SettingPaths.ProfileSettingPath profileSettingPath) throws
            EntryNotFoundException, SettingPathInconsistencyException, NoCurrentProfileException {
        IndexedPath indexedPath = SettingsPath.getIndexedPath(this, profileSettingPath);

        return readCurrentProfileDefaultValue(indexedPath);
    }

    private String readCurrentProfileDefaultValue(BasicPath settingSubPath) throws EntryNotFoundException,
            SettingPathInconsistencyException, NoCurrentProfileException {
        return readCurrentProfileDefaultValue(settingSubPath.createIndexedPath());
    }

    private String readCurrentProfileDefaultValue(IndexedPath settingSubPath) throws EntryNotFoundException,
            NoCurrentProfileException {
        ProfileUniqueIdentifier currentProfileUniqueId = readCurrentProfileUniqueId();

        if (currentProfileUniqueId == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
            throw new NoCurrentProfileException();
        }

        // Defaults come from the current profile's template rather than from its own stored
        // values.
        String templateId = profileDefinitions.getProfileDefinition(currentProfileUniqueId).getTemplateId();

        return databaseTemplateSettings.getEntry(templateId, settingSubPath).getValue();
    }

    /**
     * Retrieves a profile setting
     */
    public String readProfileStringValue(ProfileUniqueIdentifier profileUniqueId,
                                         SettingPaths.ProfileSettingPath profileSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException {
        String value = readProfileValue(profileUniqueId, profileSettingPath);

        return value;
    }

    /**
     * Retrieves a default profile setting value defined in the template
     */
    public String readProfileStringDefaultValue(ProfileUniqueIdentifier profileUniqueId,
                                                SettingPaths.ProfileSettingPath profileSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException {
        String value = readProfileDefaultValue(profileUniqueId, profileSettingPath);

        return value;
    }

    /**
     * Retrieves a profile setting
     */
    public String readProfileStringValue(ProfileUniqueIdentifier profileUniqueId,
                                         BasicPath settingSubPath) throws EntryNotFoundException,
            SettingPathInconsistencyException {
        String value = readProfileValue(profileUniqueId, settingSubPath);

        return value;
    }

    /**
     * Retrieves a default profile setting value defined in the template
     */
    public String readProfileStringDefaultValue(ProfileUniqueIdentifier profileUniqueId,
                                                BasicPath settingSubPath) throws EntryNotFoundException,
            SettingPathInconsistencyException {
        String value = readProfileDefaultValue(profileUniqueId, settingSubPath);

        return value;
    }

    /**
     * Retrieves a profile setting
     */
    @Override
    public String readProfileStringValue(ProfileUniqueIdentifier profileUniqueId,
                                         IndexedPath settingSubPath) throws EntryNotFoundException {
        String value = readProfileValue(profileUniqueId, settingSubPath);

        return value;
    }

    /**
     * Retrieves a default profile setting value defined in the profile template
     */
    public String readProfileStringDefaultValue(ProfileUniqueIdentifier profileUniqueId,
                                                IndexedPath settingSubPath) throws EntryNotFoundException {
        String value = readProfileDefaultValue(profileUniqueId, settingSubPath);

        return value;
    }

    /**
     * Retrieves an int profile setting
     */
    public int readProfileIntValue(ProfileUniqueIdentifier profileUniqueId,
                                   SettingPaths.ProfileSettingPath profileSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException,
            ProfileSettings.InvalidConversionException {
        // The typed profile reads share one pattern: fetch the stored string, then parse it,
        // turning NumberFormatException into InvalidConversionException. The Default variants read
        // the template value instead.
        String value = readProfileValue(profileUniqueId, profileSettingPath);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves the default value of an int profile setting defined in the template
     */
    public int readProfileIntDefaultValue(ProfileUniqueIdentifier profileUniqueId,
                                          SettingPaths.ProfileSettingPath profileSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException,
            ProfileSettings.InvalidConversionException {
        String value = readProfileDefaultValue(profileUniqueId, profileSettingPath);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves an int profile setting
     */
    public int readProfileIntValue(ProfileUniqueIdentifier profileUniqueId,
                                   BasicPath settingSubPath)
            throws EntryNotFoundException, SettingPathInconsistencyException,
            ProfileSettings.InvalidConversionException {
        String value = readProfileValue(profileUniqueId, settingSubPath);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves the default value of an int profile setting defined in the template
     */
    public int readProfileIntDefaultValue(ProfileUniqueIdentifier profileUniqueId,
                                          BasicPath settingSubPath)
            throws EntryNotFoundException, SettingPathInconsistencyException,
            ProfileSettings.InvalidConversionException {
        String value = readProfileDefaultValue(profileUniqueId, settingSubPath);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves an int profile setting
     */
    @Override
    public int readProfileIntValue(ProfileUniqueIdentifier profileUniqueId,
                                   IndexedPath settingSubPath)
            throws EntryNotFoundException, ProfileSettings.InvalidConversionException {
        String value = readProfileValue(profileUniqueId, settingSubPath);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves the default value of an int profile setting defined in the template
     */
    public int readProfileIntDefaultValue(ProfileUniqueIdentifier profileUniqueId,
                                          IndexedPath settingSubPath)
            throws EntryNotFoundException, ProfileSettings.InvalidConversionException {
        String value = readProfileDefaultValue(profileUniqueId, settingSubPath);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves a boolean profile setting
     */
    public boolean readProfileBooleanValue(ProfileUniqueIdentifier profileUniqueId,
                                           SettingPaths.ProfileSettingPath profileSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException,
            ProfileSettings.InvalidConversionException {
        String value = readProfileValue(profileUniqueId, profileSettingPath);
        if (!DataTypeCheck.checkIfStringIsBoolean(value)) {
            throw new ProfileSettings.InvalidConversionException();
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Retrieves a boolean profile setting
     */
    public boolean readProfileBooleanValue(ProfileUniqueIdentifier profileUniqueId,
                                           BasicPath settingSubPath)
            throws EntryNotFoundException, SettingPathInconsistencyException,
            ProfileSettings.InvalidConversionException {
        String value = readProfileValue(profileUniqueId, settingSubPath);
        if (!DataTypeCheck.checkIfStringIsBoolean(value)) {
            throw new ProfileSettings.InvalidConversionException();
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Retrieves a boolean profile setting
     */
    public boolean readProfileBooleanValue(ProfileUniqueIdentifier profileUniqueId,
                                           IndexedPath settingSubPath)
            throws EntryNotFoundException, ProfileSettings.InvalidConversionException {
        String value = readProfileValue(profileUniqueId, settingSubPath);
        if (!DataTypeCheck.checkIfStringIsBoolean(value)) {
            throw new ProfileSettings.InvalidConversionException();
        }
        return Boolean.parseBoolean(value);
    }

    private String readProfileValue(ProfileUniqueIdentifier profileUniqueId,
                                    SettingPaths.ProfileSettingPath profileSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException {
        // Looks up the stored value for the profile and path in the copy; a missing entry throws
        // EntryNotFoundException.
        IndexedPath indexedPath = SettingsPath.getIndexedPath(this, profileSettingPath);

        UniqueKey uniqueKey = ProfileSettingsDatabaseEntry.createUniqueKey(profileUniqueId, indexedPath);

        ProfileSettingsDatabaseEntry databaseEntry = databaseProfileSettings.getEntry(uniqueKey);

        return databaseEntry.getValue();
    }

    private String readProfileDefaultValue(ProfileUniqueIdentifier profileUniqueId,
                                           SettingPaths.ProfileSettingPath profileSettingPath) throws
            EntryNotFoundException, SettingPathInconsistencyException {
        IndexedPath indexedPath = SettingsPath.getIndexedPath(this, profileSettingPath);

        return readProfileDefaultValue(profileUniqueId, indexedPath);
    }

    private String readProfileValue(ProfileUniqueIdentifier profileUniqueId,
                                    BasicPath settingSubPath)
            throws EntryNotFoundException, SettingPathInconsistencyException {
        UniqueKey uniqueKey = ProfileSettingsDatabaseEntry.createUniqueKey(profileUniqueId,
                settingSubPath.createIndexedPath());

        ProfileSettingsDatabaseEntry databaseEntry = databaseProfileSettings.getEntry(uniqueKey);

        return databaseEntry.getValue();
    }

    private String readProfileDefaultValue(ProfileUniqueIdentifier profileUniqueId,
                                           BasicPath settingSubPath) throws EntryNotFoundException,
            SettingPathInconsistencyException {
        return readProfileDefaultValue(profileUniqueId, settingSubPath.createIndexedPath());
    }

    private String readProfileValue(ProfileUniqueIdentifier profileUniqueId,
                                    IndexedPath settingSubPath)
            throws EntryNotFoundException {
        UniqueKey uniqueKey = ProfileSettingsDatabaseEntry.createUniqueKey(profileUniqueId, settingSubPath);

        ProfileSettingsDatabaseEntry databaseEntry = databaseProfileSettings.getEntry(uniqueKey);

        return databaseEntry.getValue();
    }

    private String readProfileDefaultValue(ProfileUniqueIdentifier profileUniqueId,
                                           IndexedPath settingSubPath) throws EntryNotFoundException {
        // A profile id without a definition is thrown as a missing entry keyed by profile and
        // path, the same exception callers already handle for missing settings.
        ProfileDefinition profileDefinition = profileDefinitions.getProfileDefinition(profileUniqueId);

        if (profileDefinition == null) {
            throw new EntryNotFoundException(new ProfileUniqueKey(profileUniqueId, settingSubPath));
        }

        TemplateSettingsDatabaseEntry databaseEntry = databaseTemplateSettings.getEntry(profileDefinition.getTemplateId
                (), settingSubPath);

        return databaseEntry.getValue();
    }

    /**
     * Retrieves a list of profile string settings
     */
    public List<String> readProfileStringList(ProfileUniqueIdentifier profileUniqueId,
                                              SettingPaths.ProfileSettingPath profileSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException,
            ProfileSettings.InvalidConversionException, NoCurrentProfileException {
        BasicPath basicPath = SettingsPath.getIndexedPath(this, profileSettingPath).getBasicPath();

        return readProfileStringList(profileUniqueId, basicPath);
    }

    /**
     * Retrieves a list of profile string settings
     */
    public List<String> readProfileStringList(ProfileUniqueIdentifier profileUniqueId,
                                              BasicPath settingSubPath)
            throws EntryNotFoundException {
        List<String> results = new LinkedList<String>();
        BasicPath basicPathListEntry;
        BasicPath basicPathListCount;

        // Accepts either the list node or one of its entries; an entry is mapped to its parent
        // list node, and both the entry and the count path come from that node.
        if (settingSubPath.isListNode()) {
            BasicPath basicPathListNode = settingSubPath;
            basicPathListEntry = basicPathListNode.getListEntryPathOrNull();
            basicPathListCount = basicPathListNode.getListCountPathOrNull();
        } else if (settingSubPath.isListEntry()) {
            BasicPath basicPathListNode = settingSubPath.getParent();
            basicPathListEntry = basicPathListNode.getListEntryPathOrNull();
            basicPathListCount = basicPathListNode.getListCountPathOrNull();
        } else {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "SettingsAccessor",
                    "Provided path does not specify a list (%s)", settingSubPath.getPathAsString());
            // Any other path is reported as an error, and an empty list is returned.
            return results;
        }

        try {
            // Example: a stored count of 3 reads entries 0, 1 and 2 in order. A failure on any
            // read is reported, and the entries read so far are returned.
            int count = readProfileIntValue(profileUniqueId, basicPathListCount);

            for (int i = 0; i < count; i++) {
                IndexedPath indexedPath = basicPathListEntry.createIndexedPath(i);

                String result = readProfileStringValue(profileUniqueId, indexedPath);
                results.add(result);
            }
        } catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "SettingsAccessor", "Invalid path setup");
            return results;
        }

        return results;
    }

    /**
     * Retrieves a global setting
     */
    public String readGlobalStringValue(SettingPaths.GlobalSettingPath globalSettingPath) throws EntryNotFoundException,
            SettingPathInconsistencyException {
        // The global string reads return the stored text as it is; the Default variants return the
        // entry's default value.
        String value = readGlobalValue(globalSettingPath);

        return value;
    }

    /**
     * Retrieves the default value of a global setting
     */
    public String readGlobalStringDefaultValue(SettingPaths.GlobalSettingPath globalSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException {
        String value = readGlobalDefaultValue(globalSettingPath);

        return value;
    }

    /**
     * Retrieves a global setting
     */
    public String readGlobalStringValue(BasicPath settingPath) throws EntryNotFoundException,
            SettingPathInconsistencyException {
        String value = readGlobalValue(settingPath);

        return value;
    }

    /**
     * Retrieves the default value of a global setting
     */
    public String readGlobalStringDefaultValue(BasicPath settingPath) throws EntryNotFoundException,
            SettingPathInconsistencyException {
        String value = readGlobalDefaultValue(settingPath);

        return value;
    }

    /**
     * Retrieves a global setting
     */
    @Override
    public String readGlobalStringValue(IndexedPath settingPath) throws EntryNotFoundException {
        String value = readGlobalValue(settingPath);

        return value;
    }

    /**
     * Retrieves the default value of a global setting
     */
    public String readGlobalStringDefaultValue(IndexedPath settingPath) throws EntryNotFoundException {
        String value = readGlobalDefaultValue(settingPath);

        return value;
    }

    /**
     * Retrieves an int global setting
     */
    public int readGlobalIntValue(SettingPaths.GlobalSettingPath globalSettingPath) throws EntryNotFoundException,
            SettingPathInconsistencyException, ProfileSettings.InvalidConversionException {
        String value = readGlobalValue(globalSettingPath);

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves the default value of an int global setting
     */
    public int readGlobalIntDefaultValue(SettingPaths.GlobalSettingPath globalSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException,
            ProfileSettings.InvalidConversionException {
        String value = readGlobalDefaultValue(globalSettingPath);

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves an int global setting
     */
    public int readGlobalIntValue(BasicPath settingPath) throws EntryNotFoundException,
            SettingPathInconsistencyException, ProfileSettings.InvalidConversionException {
        String value = readGlobalValue(settingPath);

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves the default value of an int global setting
     */
    public int readGlobalIntDefaultValue(BasicPath settingPath) throws EntryNotFoundException,
            SettingPathInconsistencyException, ProfileSettings.InvalidConversionException {
        String value = readGlobalDefaultValue(settingPath);

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves an int global setting
     */
    @Override
    public int readGlobalIntValue(IndexedPath settingPath) throws EntryNotFoundException,
            ProfileSettings.InvalidConversionException {
        String value = readGlobalValue(settingPath);

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves the default value of an int global setting
     */
    public int readGlobalIntDefaultValue(IndexedPath settingPath) throws EntryNotFoundException,
            ProfileSettings.InvalidConversionException {
        String value = readGlobalDefaultValue(settingPath);

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves a float global setting
     */
    public float readGlobalFloatValue(SettingPaths.GlobalSettingPath globalSettingPath) throws EntryNotFoundException,
            SettingPathInconsistencyException, ProfileSettings.InvalidConversionException {
        // Float reads use Float.parseFloat, so text such as 1.5 or 2 is accepted and anything
        // unparsable becomes InvalidConversionException.
        String value = readGlobalValue(globalSettingPath);
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves the default value of a float global setting
     */
    public float readGlobalFloatDefaultValue(SettingPaths.GlobalSettingPath globalSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException,
            ProfileSettings.InvalidConversionException {
        String value = readGlobalDefaultValue(globalSettingPath);
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves a float global setting
     */
    public float readGlobalFloatValue(BasicPath settingPath) throws EntryNotFoundException,
            SettingPathInconsistencyException, ProfileSettings.InvalidConversionException {
        String value = readGlobalValue(settingPath);
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    public float readGlobalFloatDefaultValue(BasicPath settingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException
    {
        String value = readGlobalDefaultValue(settingPath);

        try
        {
            return Float.parseFloat(value);
        }
        catch(NumberFormatException ex)
        {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    public float readGlobalFloatValue(IndexedPath settingPath)
            throws EntryNotFoundException, ProfileSettings.InvalidConversionException
    {
        String value = readGlobalValue(settingPath);

        try
        {
            return Float.parseFloat(value);
        }
        catch(NumberFormatException ex)
        {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    public float readGlobalFloatDefaultValue(IndexedPath settingPath)
            throws EntryNotFoundException, ProfileSettings.InvalidConversionException
    {
        String value = readGlobalDefaultValue(settingPath);

        try
        {
            return Float.parseFloat(value);
        }
        catch(NumberFormatException ex)
        {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    public boolean readGlobalBooleanValue(SettingPaths.GlobalSettingPath globalSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException
    {
        // Global boolean reads check the text first for the same reason as the profile reads:
        // parseBoolean never fails.
        String value = readGlobalValue(globalSettingPath);

        if(!DataTypeCheck.checkIfStringIsBoolean(value))
        {
            throw new ProfileSettings.InvalidConversionException();
        }

        return Boolean.parseBoolean(value);
    }

    public boolean readGlobalBooleanValue(BasicPath settingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException
    {
        String value = readGlobalValue(settingPath);

        if(!DataTypeCheck.checkIfStringIsBoolean(value))
        {
            throw new ProfileSettings.InvalidConversionException();
        }

        return Boolean.parseBoolean(value);
    }

    public boolean readGlobalBooleanValue(IndexedPath settingPath)
            throws EntryNotFoundException, ProfileSettings.InvalidConversionException
    {
        String value = readGlobalValue(settingPath);

        if(!DataTypeCheck.checkIfStringIsBoolean(value))
        {
            throw new ProfileSettings.InvalidConversionException();
        }

        return Boolean.parseBoolean(value);
    }

    private String readGlobalValue(SettingPaths.GlobalSettingPath globalSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException
    {
        // Same lookup as the profile reads but against the global copy; the Default variant below
        // returns the default value instead of the current value.
        IndexedPath indexedPath = SettingsPath.getIndexedPath(this, globalSettingPath);
        UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(indexedPath);

        GlobalSettingsDatabaseEntry databaseEntry = databaseGlobalSettings.getEntry(uniqueKey);

        return databaseEntry.getValue();
    }

    private String readGlobalDefaultValue(SettingPaths.GlobalSettingPath globalSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException
    {
        IndexedPath indexedPath = SettingsPath.getIndexedPath(this, globalSettingPath);
        UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(indexedPath);

        GlobalSettingsDatabaseEntry databaseEntry = databaseGlobalSettings.getEntry(uniqueKey);

        return databaseEntry.getDefaultValue();
    }

    private String readGlobalValue(BasicPath settingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException
    {
        // A basic path is first turned into an indexed path without indices.
        UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(settingPath.createIndexedPath());

        GlobalSettingsDatabaseEntry databaseEntry = databaseGlobalSettings.getEntry(uniqueKey);

        return databaseEntry.getValue();
    }

    private String readGlobalDefaultValue(BasicPath settingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException
    {
        UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(settingPath.createIndexedPath());

        GlobalSettingsDatabaseEntry databaseEntry = databaseGlobalSettings.getEntry(uniqueKey);

        return databaseEntry.getDefaultValue();
    }

    private String readGlobalValue(IndexedPath settingPath)
            throws EntryNotFoundException
    {
        UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(settingPath);

        GlobalSettingsDatabaseEntry databaseEntry = databaseGlobalSettings.getEntry(uniqueKey);

        return databaseEntry.getValue();
    }

    private String readGlobalDefaultValue(IndexedPath settingPath)
            throws EntryNotFoundException
    {
        UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(settingPath);

        GlobalSettingsDatabaseEntry databaseEntry = databaseGlobalSettings.getEntry(uniqueKey);

        return databaseEntry.getDefaultValue();
    }

    /**********
     * writeGlobalValue
     **********/


    public void writeGlobalValue(SettingPaths.GlobalSettingPath globalSettingPath, boolean value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException,
            EntryNotFoundException, SettingPathInconsistencyException
    {
        // Every writeGlobalValue overload ends in a one-entry synchronous write, so the value is
        // validated, written and refreshed before the call returns.
        IndexedPath indexedPath = getIndexedPath(globalSettingPath);
        writeGlobalValue(indexedPath, value);
    }

    public void writeGlobalValue(BasicPath settingPath, boolean value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException,
            SettingPathInconsistencyException
    {
        IndexedPath indexedPath = settingPath.createIndexedPath();
        writeGlobalValue(indexedPath, value);
    }

    public void writeGlobalValue(IndexedPath settingPath, boolean value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        GlobalSettings.GlobalSettingsUpdateCollection globalSettingsUpdateCollection = new GlobalSettings.GlobalSettingsUpdateCollection();
        globalSettingsUpdateCollection.addOrReplaceGlobalSetting(settingPath, value);
        writeSettingRegularValuesSynchronous(globalSettingsUpdateCollection);
    }

    public void writeGlobalValue(SettingPaths.GlobalSettingPath globalSettingPath, int value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException,
            EntryNotFoundException, SettingPathInconsistencyException
    {
        IndexedPath indexedPath = getIndexedPath(globalSettingPath);
        writeGlobalValue(indexedPath, value);
    }

    public void writeGlobalValue(BasicPath settingPath, int value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException,
            SettingPathInconsistencyException
    {
        IndexedPath indexedPath = settingPath.createIndexedPath();
        writeGlobalValue(indexedPath, value);
    }

    public void writeGlobalValue(IndexedPath settingPath, int value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        GlobalSettings.GlobalSettingsUpdateCollection globalSettingsUpdateCollection = new GlobalSettings.GlobalSettingsUpdateCollection();
        globalSettingsUpdateCollection.addOrReplaceGlobalSetting(settingPath, value);
        writeSettingRegularValuesSynchronous(globalSettingsUpdateCollection);
    }

    public void writeGlobalValue(SettingPaths.GlobalSettingPath globalSettingPath, float value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException,
            EntryNotFoundException, SettingPathInconsistencyException
    {
        IndexedPath indexedPath = getIndexedPath(globalSettingPath);
        writeGlobalValue(indexedPath, value);
    }

    public void writeGlobalValue(BasicPath settingPath, float value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException,
            SettingPathInconsistencyException
    {
        IndexedPath indexedPath = settingPath.createIndexedPath();
        writeGlobalValue(indexedPath, value);
    }

    public void writeGlobalValue(IndexedPath settingPath, float value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        GlobalSettings.GlobalSettingsUpdateCollection globalSettingsUpdateCollection = new GlobalSettings.GlobalSettingsUpdateCollection();
        globalSettingsUpdateCollection.addOrReplaceGlobalSetting(settingPath, value);
        writeSettingRegularValuesSynchronous(globalSettingsUpdateCollection);
    }

    public void writeGlobalValue(SettingPaths.GlobalSettingPath globalSettingPath, String value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException,
            EntryNotFoundException, SettingPathInconsistencyException
    {
        IndexedPath indexedPath = getIndexedPath(globalSettingPath);
        writeGlobalValue(indexedPath, value);
    }

    public void writeGlobalValue(BasicPath settingPath, String value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException,
            SettingPathInconsistencyException
    {
        IndexedPath indexedPath = settingPath.createIndexedPath();
        writeGlobalValue(indexedPath, value);
    }

    public void writeGlobalValue(IndexedPath settingPath, String value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        GlobalSettings.GlobalSettingsUpdateCollection globalSettingsUpdateCollection = new GlobalSettings.GlobalSettingsUpdateCollection();
        globalSettingsUpdateCollection.addOrReplaceGlobalSetting(settingPath, value);
        writeSettingRegularValuesSynchronous(globalSettingsUpdateCollection);
    }

    /**
     * Returns true at the first value that differs from its stored default, and false for an empty
     * collection. A missing entry counts as a change for a setting inside a list and throws
     * SettingNotFoundException otherwise.
     */
    public boolean hasChangesToDefaultValues(GlobalSettings.GlobalSettingsValueCollection currentGlobalValues)
            throws Exceptions.SettingNotFoundException
    {
        for(GlobalSettings.GlobalSettingsValue globalSettingValue : currentGlobalValues)
        {

            IndexedPath settingPath = globalSettingValue.getPath();
            String value = globalSettingValue.getValue();

            try
            {
                UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(settingPath);
                GlobalSettingsDatabaseEntry databaseEntry = databaseGlobalSettings.getEntry(uniqueKey);

                //Check if new value is same as default value
                if(!databaseEntry.getDefaultValue().equals(value))
                {
                    return true;
                }
            }
            catch(EntryNotFoundException ex)
            {
                //Getting an entry not found exception for global settings is ok for settings contained in a list.
                //Such entry can but need not exist.

                if(!settingPath.getBasicPath().isContainedInList())
                {
                    throw new Exceptions.SettingNotFoundException(ex);
                }

                //A missing entry of a setting contained in a list counts as a change
                return true;
            }
        }

        return false;
    }

    /**
     * Same as hasChangesToDefaultValues, but values are compared with the current stored values.
     */
    public boolean hasChangesToRegularValues(GlobalSettings.GlobalSettingsValueCollection currentGlobalValues)
            throws Exceptions.SettingNotFoundException
    {
        for(GlobalSettings.GlobalSettingsValue globalSettingValue : currentGlobalValues)
        {

            IndexedPath settingPath = globalSettingValue.getPath();
            String value = globalSettingValue.getValue();

            try
            {
                UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(settingPath);
                GlobalSettingsDatabaseEntry databaseEntry = databaseGlobalSettings.getEntry(uniqueKey);

                //Check if new value is same as existing value
                if(!databaseEntry.getValue().equals(value))
                {
                    return true;
                }
            }
            catch(EntryNotFoundException ex)
            {
                //Getting an entry not found exception for global settings is ok for settings contained in a list.
                //Such entry can but need not exist.

                if(!settingPath.getBasicPath().isContainedInList())
                {
                    throw new Exceptions.SettingNotFoundException(ex);
                }

                //A missing entry of a setting contained in a list counts as a change
                return true;
            }
        }

        return false;
    }

    public boolean hasChangesToDefaultValues(ProfileSettings.ProfileSettingsValueCollection currentProfileValues)
            throws Exceptions.SettingNotFoundException
    {
        for(ProfileSettings.ProfileSettingsValue profileSettingValue : currentProfileValues)
        {
            ProfileUniqueIdentifier profileUniqueId = profileSettingValue.getProfileUniqueId();
            IndexedPath settingSubPath = profileSettingValue.getPath();
            String value = profileSettingValue.getValue();

            try
            {
                // An unknown profile id is thrown as EntryNotFoundException inside the try, so the
                // same list rule applies: a change for list settings, an exception otherwise.
                ProfileDefinition profileDefinition = profileDefinitions.getProfileDefinition(profileUniqueId);

                if(profileDefinition == null)
                {
                    // No profile definition exists for the given profile id
                    throw new EntryNotFoundException(new ProfileUniqueKey(profileUniqueId, settingSubPath));
                }

                TemplateSettingsDatabaseEntry templateEntry;
                templateEntry = databaseTemplateSettings.getEntry(profileDefinition.getTemplateId(), settingSubPath);

                //Compare default values with value from method call params
                if(!templateEntry.getValue().equals(value))
                {
                    return true;
                }
            }
            catch(EntryNotFoundException ex)
            {
                //Getting an entry not found exception for profile settings is ok for settings contained in a list.
                //Such entry can but need not exist.

                if(!settingSubPath.getBasicPath().isContainedInList())
                {
                    throw new Exceptions.SettingNotFoundException(ex);
                }

                //A missing entry of a setting contained in a list counts as a change
                return true;
            }
        }

        return false;
    }

    /**
     * Compares against each profile's stored values, with the same list rule for missing entries.
     */
    public boolean hasChangesToRegularValues(ProfileSettings.ProfileSettingsValueCollection currentProfileValues)
            throws Exceptions.SettingNotFoundException
    {
        for(ProfileSettings.ProfileSettingsValue profileSettingValue : currentProfileValues)
        {
            ProfileUniqueIdentifier profileUniqueId = profileSettingValue.getProfileUniqueId();
            IndexedPath settingSubPath = profileSettingValue.getPath();
            String value = profileSettingValue.getValue();

            try
            {
                //Read existing value from profile settings database
                UniqueKey uniqueKey =  ProfileSettingsDatabaseEntry.createUniqueKey(profileUniqueId, settingSubPath);
                ProfileSettingsDatabaseEntry databaseEntry = databaseProfileSettings.getEntry(uniqueKey);

                //Compare regular values with value from method call params
                if(!databaseEntry.getValue().equals(value))
                {
                    return true;
                }
            }
            catch(EntryNotFoundException ex )
            {
                //Getting an entry not found exception for profile settings is ok for settings contained in a list.
                //Such entry can but need not exist.

                if(!settingSubPath.getBasicPath().isContainedInList())
                {
                    throw new Exceptions.SettingNotFoundException(ex);
                }

                //A missing entry of a setting contained in a list counts as a change
                return true;
            }
        }

        return false;
    }

    /**
     * Sorted copies are logged, so the output order does not depend on the collections' iteration
     * order.
     */
    public void printSettingsToLog(ManagedLog.LogLevel logLevel)
    {
        ManagedLog.println(logLevel, "SettingsAccessor", "Printing global settings:");

        List<GlobalSettingsDatabaseEntry> sortedGlobalSettings = new LinkedList<>();

        for(GlobalSettingsDatabaseEntry globalEntry : databaseGlobalSettings)
        {
            sortedGlobalSettings.add(globalEntry);
        }

        Collections.sort(sortedGlobalSettings, new Comparator<GlobalSettingsDatabaseEntry>() {
            @Override
            public int compare(GlobalSettingsDatabaseEntry lhs, GlobalSettingsDatabaseEntry rhs)
            {
                return lhs.getPath().compareTo(rhs.getPath());
            }
        });

        for(GlobalSettingsDatabaseEntry globalEntry : sortedGlobalSettings)
        {
            ManagedLog.println(logLevel, "SettingsAccessor", String.format("  path: %s, value: %s, default value: %s",
                    globalEntry.getPath().getPathAsString(),
                    globalEntry.getValue(),
                    globalEntry.getDefaultValue()));
        }

        ManagedLog.println(logLevel, "SettingsAccessor", "Printing profile settings:");

        List<ProfileSettingsDatabaseEntry> sortedProfileSettings = new LinkedList<>();

        for(ProfileSettingsDatabaseEntry profileEntry : databaseProfileSettings)
        {
            sortedProfileSettings.add(profileEntry);
        }

        Collections.sort(sortedProfileSettings, new Comparator<ProfileSettingsDatabaseEntry>() {
            @Override
            public int compare(ProfileSettingsDatabaseEntry lhs, ProfileSettingsDatabaseEntry rhs)
            {
                // Sorts by profile id first, then by path, so each profile's settings are grouped
                // together.
                int profileCompareValue = lhs.getProfileUniqueId().compareTo(rhs.getProfileUniqueId());

                if(profileCompareValue == 0)
                {
                    profileCompareValue = lhs.getPath().compareTo(rhs.getPath());
                }

                return profileCompareValue;
            }
        });

        for(ProfileSettingsDatabaseEntry profileEntry : sortedProfileSettings)
        {
            String defaultValue;

            try
            {
                TemplateSettingsDatabaseEntry templateEntry;
                templateEntry = databaseTemplateSettings.getEntry(profileDefinitions.getProfileDefinition(profileEntry.getProfileUniqueId()).getTemplateId(), profileEntry.getPath());
                defaultValue = templateEntry.getValue();
            }
            catch(EntryNotFoundException ex)
            {
                // A missing template entry outside a list throws; inside a list it is printed as
                // -.
                if(!profileEntry.getPath().getBasicPath().isContainedInList())
                    throw new RuntimeException(ex);

                // settings contained in a list need not have a template entry
                defaultValue = "-";
            }

            ManagedLog.println(logLevel, "SettingsAccessor",
                    String.format("  profile: %s, path: %s, value: %s, default value: %s",
                    profileEntry.getProfileUniqueId(),
                    profileEntry.getPath().getPathAsString(),
                    profileEntry.getValue(),
                    defaultValue));
        }

        ManagedLog.println(logLevel, "SettingsAccessor", "Printing profile definitions:");

        for(ProfileDefinition profileDefinition : profileDefinitions)
        {
            ManagedLog.println(logLevel, "SettingsAccessor", String.format("  getProfileUniqueId: %s, templateId: %s, listIndex: %d, profileNameByUser: %s",
                    profileDefinition.getProfileUniqueId(),
                    profileDefinition.getTemplateId(),
                    profileDefinition.getListIndex(),
                    profileDefinition.getProfileNameByUser()));
        }

        settingsValidator.printValidityChecksToLog(logLevel);

        // Ends with the validator's checks and a dump of the database itself.
        databaseAdapter.printDatabaseToLog(ApplicationBase.getContext());
    }

    /**
     * Setting definition access
     */
    public BasicPath getBasicPath(SettingPaths.GlobalSettingPath globalSettingPath) throws EntryNotFoundException {
        String basicPathString = globalSettingPath.getPath();
        return basicPathRepository.getBasicPath(basicPathString);
    }

    public BasicPath getBasicPath(SettingPaths.ProfileSettingPath profileSettingPath) throws EntryNotFoundException {
        String basicPathString = profileSettingPath.getPath();
        return basicPathRepository.getBasicPath(basicPathString);
    }

    public BasicPath getBasicPath(String basicPathString) throws EntryNotFoundException {
        return basicPathRepository.getBasicPath(basicPathString);
    }

    public IndexedPath getIndexedPath(SettingPaths.GlobalSettingPath globalSettingPath) throws EntryNotFoundException, SettingPathInconsistencyException {
        String basicPathString = globalSettingPath.getPath();
        // Creates an indexed path without list indices.
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath();
    }

    public IndexedPath getIndexedPath(SettingPaths.GlobalSettingPath globalSettingPath, int index) throws EntryNotFoundException, SettingPathInconsistencyException {
        String basicPathString = globalSettingPath.getPath();
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(index);
    }

    public IndexedPath getIndexedPath(SettingPaths.GlobalSettingPath globalSettingPath, int index1, int index2) throws EntryNotFoundException, SettingPathInconsistencyException {
        String basicPathString = globalSettingPath.getPath();
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(index1, index2);
    }

    public IndexedPath getIndexedPath(SettingPaths.GlobalSettingPath globalSettingPath, int ... indices) throws EntryNotFoundException, SettingPathInconsistencyException {
        String basicPathString = globalSettingPath.getPath();
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(indices);
    }

    public IndexedPath getIndexedPath(SettingPaths.ProfileSettingPath profileSettingPath) throws EntryNotFoundException, SettingPathInconsistencyException {
        String basicPathString = profileSettingPath.getPath();
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath();
    }

    public IndexedPath getIndexedPath(SettingPaths.ProfileSettingPath profileSettingPath, int index) throws EntryNotFoundException, SettingPathInconsistencyException {
        String basicPathString = profileSettingPath.getPath();
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(index);
    }

    public IndexedPath getIndexedPath(SettingPaths.ProfileSettingPath profileSettingPath, int index1, int index2) throws EntryNotFoundException, SettingPathInconsistencyException {
        String basicPathString = profileSettingPath.getPath();
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(index1, index2);
    }

    public IndexedPath getIndexedPath(SettingPaths.ProfileSettingPath profileSettingPath, int ... indices) throws EntryNotFoundException, SettingPathInconsistencyException {
        String basicPathString = profileSettingPath.getPath();
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(indices);
    }

    public IndexedPath getIndexedPath(String basicPathString) throws EntryNotFoundException, SettingPathInconsistencyException {
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath();
    }

    public IndexedPath getIndexedPath(String basicPathString, int index) throws EntryNotFoundException, SettingPathInconsistencyException {
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(index);
    }

    public IndexedPath getIndexedPath(String basicPathString, int index1, int index2) throws EntryNotFoundException, SettingPathInconsistencyException {
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(index1, index2);
    }

    public IndexedPath getIndexedPath(String basicPathString, int ... indices) throws EntryNotFoundException, SettingPathInconsistencyException {
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(indices);
    }

    /**
     * The argument order is swapped for createIndexedPath: the number of leading entries of
     * indices in use comes first, the way checkListSubTree passes its shared index array.
     */
    public IndexedPath getIndexedPath(String basicPathString, int[] indices, int usedArrayLength) throws EntryNotFoundException, SettingPathInconsistencyException {
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(usedArrayLength, indices);
    }

    public TemplatePropertiesDatabaseEntryCollection getTemplateProperties() {
        return databaseAdapter.getTemplatePropertiesDatabaseEntries();
    }

    public SettingsValidator getSettingsValidator() {
        return settingsValidator;
    }

    public BasicPathRepository getBasicPathRepository() {
        return basicPathRepository;
    }

    /**
     * Special value reading
     */
    public String readProfileSettingsWithoutPersonalDataToString(ProfileUniqueIdentifier profileUniqueId) {
        return readProfileSettingsWithoutPersonalDataToString(profileUniqueId, "\n");
    }

    /**
     * Hides three account settings by basic path, so every index of them is left out. If they
     * cannot be resolved, a warning is raised and only the paths resolved so far are hidden.
     */
    public String readProfileSettingsWithoutPersonalDataToString(ProfileUniqueIdentifier profileUniqueId, String separator) {
        // prepare list of paths to hide
        HashSet<BasicPath> personalDataPaths = new HashSet<>();
        try {
            personalDataPaths.add(getBasicPath(SettingPaths.ProfileSettingPath.ACCOUNT_USER_ID));
            personalDataPaths.add(getBasicPath(SettingPaths.ProfileSettingPath.ACCOUNT_AUTHENTICATION_ID));
            personalDataPaths.add(getBasicPath(SettingPaths.ProfileSettingPath.ACCOUNT_PASSWORD));
        } catch (EntryNotFoundException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, "SettingsAccessor", "Paths to hide personal data could not be read in!");
        }

        // retrieve setting entries and values
        HashMap<String, String> settingMapping = new HashMap<>();
        LinkedList<String> settingOrdering = new LinkedList<>();

        for (ProfileSettingsDatabaseEntry e : databaseProfileSettings) {
            if (e.getProfileUniqueId() == profileUniqueId) {
                IndexedPath path = e.getPath();
                if (!personalDataPaths.contains(path.getBasicPath())) {
                    String pathAsString = path.getPathAsString();
                    settingMapping.put(pathAsString, e.getStringValue());
                    settingOrdering.add(pathAsString);
                }
            }
        }

        // sort them ascending for later output
        Collections.sort(settingOrdering);

        // build the resulting string
        String result = "";
        for (String path: settingOrdering) {
            String value = settingMapping.get(path);
            // Each line, including the last, ends with the separator; a profile without settings
            // gives an empty string.
            result += path + ": " + value + separator;
        }

        return result;
    }

    /**
     * Internal database access
     */
    SettingsDatabaseAdapter getDatabaseAdapter() {
        return databaseAdapter;
    }

    /**
     * Returns false without touching the transaction when the adapter has no open database;
     * otherwise binds the transaction to it.
     */
    public boolean prepareDatabaseTransaction(SettingsDatabaseTransactionCollection transaction) {
        SQLiteDatabase database = databaseAdapter.getDatabase();
        boolean result = true;

        if(database == null) {
            result = false;
        } else {
            transaction.setDatabase(database);
        }

        return result;
    }

    /*
     * Settings list validity check
     */
    private class SettingsListValidityCheck {
        /**
         * Collects the list counts to reset for global and profile settings, then writes them in
         * one synchronous write. A successful reset is still raised as an ERROR event with the
         * localized message, and a failed write is reported as a bug.
         */
        public void checkAndFixCurrentSettingsListValidity() {
            long startTime = System.currentTimeMillis();
            long lastTime = startTime;
            lastTime = printElapsedTime(startTime, lastTime, "list check start");

            // initialise list of settings to reset
            GlobalSettings.GlobalSettingsUpdateCollection globalSettingsToUpdate = new GlobalSettings.GlobalSettingsUpdateCollection();
            ProfileSettings.ProfileSettingsUpdateCollection profileSettingsToUpdate = new ProfileSettings.ProfileSettingsUpdateCollection();

            // check global settings
            checkAndFixGlobalSettings(globalSettingsToUpdate);

            // check profile settings
            checkAndFixProfileSettings(profileSettingsToUpdate);

            // write values if necessary
            if ( !globalSettingsToUpdate.isEmpty() || !profileSettingsToUpdate.isEmpty() ) {
                try {
                    writeSettingRegularValuesSynchronous(globalSettingsToUpdate, profileSettingsToUpdate);
                    ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "SettingsAccessor", StringFormatter.getString(R.string.setting_list_consistency_check_failed_message));
                } catch (Exceptions.SettingBaseException e) {
                    ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, "SettingsAccessor", e, "internal error while checking list validity");
                }
            }

            printElapsedTime(startTime, lastTime, "list check end");
        }

        private void checkAndFixGlobalSettings(GlobalSettings.GlobalSettingsUpdateCollection globalSettingsToUpdate) {
            checkAndFixSettings(false, globalSettingsToUpdate, null);
        }

        private void checkAndFixProfileSettings(ProfileSettings.ProfileSettingsUpdateCollection profileSettingsToUpdate) {
            checkAndFixSettings(true, null, profileSettingsToUpdate);
        }

        /**
         * Builds the list structure from the element definitions, then walks it from each
         * top-level list and sets a count of 0 for every list whose entries are incomplete. For
         * profile settings the walk repeats for each existing profile.
         */
        private void checkAndFixSettings(boolean isProfileSetting, GlobalSettings.GlobalSettingsUpdateCollection globalSettingsToUpdate, ProfileSettings.ProfileSettingsUpdateCollection profileSettingsToUpdate) {

            // initialise tracking collections
            Map<BasicPath, Integer> pathDepthData = new HashMap<>();
            Set<BasicPath> rootPaths = new HashSet<>();
            Map<BasicPath, Set<BasicPath>> pathHierarchyData = new HashMap<>();
            Map<BasicPath, Set<BasicPath>> pathFinalSettingData = new HashMap<>();

            // go through entire list of definitions
            Iterable<SettingsElementDefinition> definitionIterable;
            if (isProfileSetting) {
                definitionIterable = settingsValidator.getProfileElementDefinitionIterator();
            } else {
                definitionIterable = settingsValidator.getGlobalElementDefinitionIterator();
            }

            for (SettingsElementDefinition definition : definitionIterable) {
                if (definition.getIsContainedInList()) {
                    BasicPath settingBasicPath = definition.getBasicPath();

                    // Only leaf settings and leaf list entries count as a list's final settings. A
                    // list count is attached two list levels up, the others to their nearest
                    // enclosing list.
                    if (settingBasicPath.getType() == BasicPath.PathElementType.ATOMIC || settingBasicPath.getType() == BasicPath.PathElementType.ATOMIC_LIST_ENTRY) {
                        // determine the nearest parent "list" path
                        BasicPath listBasicPath;
                        if (definition.getIsListCount()) {
                            listBasicPath = settingBasicPath.getNextListBasicParentPath().getNextListBasicParentPath();
                        } else {
                            listBasicPath = settingBasicPath.getNextListBasicParentPath();
                        }

                        // collect information on the final element of the list
                        Set<BasicPath> existingFinalSettingSet = pathFinalSettingData.get(listBasicPath);
                        if (existingFinalSettingSet == null) {
                            existingFinalSettingSet = new HashSet<>();
                            pathFinalSettingData.put(listBasicPath, existingFinalSettingSet);
                        }
                        existingFinalSettingSet.add(settingBasicPath);

                        // collect information about the tree-like structure of the list
                        buildListSubTree(listBasicPath, pathDepthData, rootPaths, pathHierarchyData);
                    }
                }
            }

            // determine the maximum depth
            int maximumDepth = 0;
            // The deepest list nesting sets the size of the shared index array. Example: a list
            // inside a top-level list has depth 2, so two index slots are needed.
            for (Integer depth : pathDepthData.values()) {
                if (depth > maximumDepth) {
                    maximumDepth = depth;
                }
            }

            // prepare indices for read/write access
            int[] indices = new int[maximumDepth];
            int currentIndex = -1;
            Set<IndexedPath> pathsToReset = new HashSet<>();

            // check list sub tree
            if (isProfileSetting) {
                // for all profiles
                for (ProfileUniqueIdentifier profileUniqueId : readExistingProfileUniqueIds()) {
                    // checkListSubTree removes entries from the depth map, so each profile works
                    // on fresh copies; the hierarchy copy is shallow, and its child sets are only
                    // read.
                    Map<BasicPath, Integer> pathDepthDataCopy = new HashMap<>(pathDepthData);
                    Map<BasicPath, Set<BasicPath>> pathHierarchyDataCopy = new HashMap<>(pathHierarchyData);

                    // for every root
                    for (BasicPath listBasicPath : rootPaths) {
                        // check and fix validity counts recursively
                        checkListSubTree(true, profileUniqueId, pathsToReset, listBasicPath, pathDepthDataCopy, pathHierarchyDataCopy, pathFinalSettingData, indices, currentIndex);
                    }

                    // set validity count to zero where necessary
                    for (IndexedPath pathToReset : pathsToReset) {
                        // Counts found incomplete for this profile are reset to 0, and the set is
                        // cleared so they do not carry over to the next profile.
                        profileSettingsToUpdate.addOrReplaceProfileSettingUpdate(profileUniqueId, pathToReset, 0);
                    }
                    pathsToReset.clear();
                }
            } else { // global setting
                // for every root
                for (BasicPath listBasicPath : rootPaths) {
                    // check and fix validity counts recursively
                    checkListSubTree(false, null, pathsToReset, listBasicPath, pathDepthData, pathHierarchyData, pathFinalSettingData, indices, currentIndex);
                }

                // set validity count to zero where necessary
                for (IndexedPath pathToReset : pathsToReset) {
                    globalSettingsToUpdate.addOrReplaceGlobalSettingUpdate(pathToReset, 0);
                }
            }
        }

        /**
         * Returns the nesting depth of a list, cached in the depth map, and records the list as a
         * child of its enclosing list. Example: for list L2 inside top-level list L1, L2 is added
         * to L1's children. L1 is found not to be in a list, so it becomes a root with depth 1,
         * and L2 gets depth 2.
         */
        private int buildListSubTree(BasicPath currentBasicPath, Map<BasicPath, Integer> existingPathDepthData, Set<BasicPath> rootPaths, Map<BasicPath, Set<BasicPath>> existingPathHierarchyData) {
            int depth;

            // check if we have cached depth information for this path
            if (existingPathDepthData.containsKey(currentBasicPath)) {
                depth = existingPathDepthData.get(currentBasicPath);
            } else {
                // insert placeholder
                Set<BasicPath> currentChildren = existingPathHierarchyData.get(currentBasicPath);
                if (currentChildren == null) {
                    Set<BasicPath> newChildren = new HashSet<>();
                    // Every visited list gets a child set, even an empty one, so checkListSubTree
                    // can iterate the children of any list it reaches.
                    existingPathHierarchyData.put(currentBasicPath, newChildren);
                }

                // check if the parent is still in the list
                if (currentBasicPath.isContainedInList()) {
                    // add to parent's children
                    BasicPath parentBasicPath = currentBasicPath.getNextListBasicParentPath();
                    Set<BasicPath> parentChildren = existingPathHierarchyData.get(parentBasicPath);
                    if (parentChildren == null) {
                        parentChildren = new HashSet<>();
                        existingPathHierarchyData.put(parentBasicPath, parentChildren);
                    }
                    parentChildren.add(currentBasicPath);

                    // determine parent's depth
                    int subDepth = buildListSubTree(parentBasicPath, existingPathDepthData, rootPaths, existingPathHierarchyData);
                    depth = subDepth + 1;
                } else {
                    // path is no longer in the list -> it is a root
                    depth = 1;
                    rootPaths.add(currentBasicPath);
                }

                // write depth information to the map
                existingPathDepthData.put(currentBasicPath, depth);

            }
            return depth;
        }

        /**
         * Reads the list's count at the current index prefix and checks the final settings of each
         * of the first count entries. It then recurses into child lists once per entry, and
         * returns true if any problem was found below.
         */
        private boolean checkListSubTree(boolean isProfileSetting, ProfileUniqueIdentifier profileUniqueId, Set<IndexedPath> pathsToReset, BasicPath currentBasicPath, Map<BasicPath, Integer> existingPathDepthData, Map<BasicPath, Set<BasicPath>> existingPathHierarchyData, Map<BasicPath, Set<BasicPath>> pathFinalSettingData, int[] indices, int currentIndex) {
            boolean result = false;

            try {
                // determine the validity count setting
                BasicPath listCountBasicPath = currentBasicPath.getListCountPathOrNull();

                // remove current subtree stuff from temporary map
                existingPathDepthData.remove(currentBasicPath);
                // The children are only read, so a list visited once per enclosing entry finds
                // them every time.
                Set<BasicPath> children = existingPathHierarchyData.get(currentBasicPath);

                // create setting path for read/write access
                IndexedPath listCountIndexedPath = listCountBasicPath.createIndexedPath(currentIndex + 1, indices);

                // read current validity count
                int count = 0;
                try {
                    if (isProfileSetting) {
                        count = readProfileIntValue(profileUniqueId, listCountIndexedPath);
                    } else {
                        count = readGlobalIntValue(listCountIndexedPath);
                    }
                } catch (ProfileSettings.InvalidConversionException e) {
                    // An unreadable count leaves count at 0, so neither entries nor child lists
                    // are checked, and this count is not scheduled for reset.
                    result = true;
                } catch (EntryNotFoundException e) { // should not happen...
                    result = true;
                    ManagedLog.w("SettingsAccessor", "internal error while checking list validity");
                }

                // next list level index
                int childIndex = currentIndex + 1;

                // if this is the last element of a list
                if (pathFinalSettingData.containsKey(currentBasicPath)) {
                    // for all poses according to the validity count
                    for (int i = 0; i < count; i++) {
                        indices[childIndex] = i;

                        // for all final settings of the list entry
                        for (BasicPath finalSettingPath : pathFinalSettingData.get(currentBasicPath)) {
                            // The entry's own index at childIndex is included. Example: a count of
                            // 3 with entry 1 missing a setting schedules the count for reset to 0.
                            // The break skips that entry's remaining settings, while entry 2 is
                            // still checked.
                            IndexedPath finalSettingIndexedPath = finalSettingPath.createIndexedPath(childIndex + 1, indices);

                            try {
                                if (isProfileSetting) {
                                    readProfileValue(profileUniqueId, finalSettingIndexedPath);
                                } else {
                                    readGlobalValue(finalSettingIndexedPath);
                                }
                            } catch (EntryNotFoundException e) {
                                // reading the setting was not possible
                                result = true;

                                // reset list count
                                pathsToReset.add(listCountIndexedPath);

                                // subsequent attempts are futile
                                break;
                            }
                        }
                    }
                }

                // check all subpaths
                for (BasicPath childPath : children) {
                    // for all poses according to the validity count
                    for (int i = 0; i < count; i++) {
                        // Each recursion level writes only its own slot, so the slots of enclosing
                        // lists keep their values while inner lists are walked.
                        indices[childIndex] = i;

                        boolean resultOfChild = checkListSubTree(isProfileSetting, profileUniqueId, pathsToReset, childPath, existingPathDepthData, existingPathHierarchyData, pathFinalSettingData, indices, childIndex);
                        result |= resultOfChild;
                    }
                }
            } catch (SettingPathInconsistencyException e) { // should not happen...
                // Path construction failures are logged, and the subtree counts as having no
                // problem.
                ManagedLog.w("SettingsAccessor", "internal error while checking list validity");
            }

            return result;
        }
    }
}
