/*
 * Manages the encrypted settings database of global settings, profile templates, template
 * properties, profiles-to-templates rows, profile settings and upgrade information. The
 * constructor builds a map of device-dependent global defaults; initialize() must run before use,
 * which opens the database through the helper, and dispose() closes it. Each public operation
 * builds a SettingsDatabaseTransactionCollection with the shared context and operationMode, adds
 * query or update transactions, and runs them together. The upgrade method reads every table,
 * compares the rows with the new defaults and templates, validates the values that stay, reverts
 * invalid ones and writes the whole plan in one run. Nested query types read rows whose path
 * strings are resolved through the settings accessor, and a path that no longer resolves becomes a
 * DeletedIndexedPath marker.
 */
package com.allaza.AGEphone.Settings.Database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings.DisplayOrientation;
import com.allaza.AGEphone.Activity.UpgradeManager;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.ContentProvider.DatabaseHelper;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ErrorManager.ErrorEventType;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseException.DatabaseExceptionType;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes.DatabaseTable;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes.OperationMode;
import com.allaza.AGEphone.Settings.Database.Entries.DuplicateEntryException;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalUniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.PathValueDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.PathValueDefaultDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileTemplatesDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileTemplatesDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileUniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.ProfilesToTemplatesDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfilesToTemplatesDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.SettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.TemplatePropertiesDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.TemplatePropertiesDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.TemplateSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.UniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.UpgradeInformationDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Transaction.GlobalSettingsQueryTransaction;
import com.allaza.AGEphone.Settings.Database.Transaction.GlobalSettingsUpdateTransaction;
import com.allaza.AGEphone.Settings.Database.Transaction.ProfileSettingsQueryTransaction;
import com.allaza.AGEphone.Settings.Database.Transaction.ProfileSettingsUpdateTransaction;
import com.allaza.AGEphone.Settings.Database.Transaction.ProfileTemplatesQueryTransaction;
import com.allaza.AGEphone.Settings.Database.Transaction.ProfileTemplatesUpdateTransaction;
import com.allaza.AGEphone.Settings.Database.Transaction.ProfilesToTemplatesQueryTransaction;
import com.allaza.AGEphone.Settings.Database.Transaction.ProfilesToTemplatesUpdateTransaction;
import com.allaza.AGEphone.Settings.Database.Transaction.SettingsDatabaseQueryTransaction;
import com.allaza.AGEphone.Settings.Database.Transaction.SettingsDatabaseTransactionCollection;
import com.allaza.AGEphone.Settings.Database.Transaction.SettingsDatabaseUpdateTransaction.UpdateType;
import com.allaza.AGEphone.Settings.Database.Transaction.TemplatePropertiesQueryTransaction;
import com.allaza.AGEphone.Settings.Database.Transaction.TemplatePropertiesUpdateTransaction;
import com.allaza.AGEphone.Settings.Database.Transaction.TemplateSettingsQueryTransaction;
import com.allaza.AGEphone.Settings.Database.Transaction.UpgradeInformationQueryTransaction;
import com.allaza.AGEphone.Settings.Database.Transaction.UpgradeInformationUpdateTransaction;
import com.allaza.AGEphone.Settings.Database.UpgradeInformation.UpgradeInformation;
import com.allaza.AGEphone.Settings.Database.UpgradeInformation.UpgradeInformationCollection;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinition;
import com.allaza.AGEphone.Settings.Exceptions.ConsistencyErrorType;
import com.allaza.AGEphone.Settings.Exceptions.DatabaseIsLockedException;
import com.allaza.AGEphone.Settings.Exceptions.SettingBaseException;
import com.allaza.AGEphone.Settings.Exceptions.SettingConsistencyException;
import com.allaza.AGEphone.Settings.Exceptions.SettingNotFoundException;
import com.allaza.AGEphone.Settings.GlobalDefaultValues.GlobalDefaultValue;
import com.allaza.AGEphone.Settings.GlobalDefaultValues.GlobalDefaultValueCollection;
import com.allaza.AGEphone.Settings.GlobalSettings.GlobalSettingsUpdateCollection;
import com.allaza.AGEphone.Settings.GlobalSettings.GlobalSettingsValue;
import com.allaza.AGEphone.Settings.GlobalSettings.GlobalSettingsValueCollection;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPathInconsistencyException;
import com.allaza.AGEphone.Settings.Path.SettingPaths.GlobalSettingPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinitionCollection;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings.InvalidConversionException;
import com.allaza.AGEphone.Settings.ProfileSettings.ProfileSettingsUpdateCollection;
import com.allaza.AGEphone.Settings.ProfileSettings.ProfileSettingsValue;
import com.allaza.AGEphone.Settings.ProfileSettings.ProfileSettingsValueCollection;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateDefinition;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateDefinitionCollection;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateSettingDefinition;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateSettingDefinitionCollection;
import com.allaza.AGEphone.Settings.TemplateSettings.TemplateSettingsUpdateCollection;
import com.allaza.AGEphone.Settings.TemplateSettings.TemplateSettingsValue;
import com.allaza.AGEphone.Settings.Validity.SettingsValidator;
import com.allaza.AGEphone.Settings.Validity.ValidityCheck.ValidityCheckSettingsAccessInterface;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedException;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedExceptionCollection;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * This class manages the access to the settings database.
 */
public class SettingsDatabaseAdapter {

    /** LOG tag */
    private static final String LOG_TAG = SettingsDatabaseAdapter.class.getName();

    /** debug on/off */
    public static final boolean DEBUG = false;

    /**
     * The {@link OperationMode} of this {@link SettingsDatabaseAdapter}
     */
    private OperationMode operationMode = OperationMode.NORMAL;

    /**
     * Application context.
     */
    private final Context context;

    /**
     * Settings database observer.<br>
     * Note: initialize() has to be called!
     */
    private SettingsDatabaseObserver databaseObserver = null;

    /**
     * The database helper.<br>
     * Note: initialize() has to be called!
     */
    private SettingsDatabaseHelper settingsDatabaseHelper = null;

    /**
     * The opened settings database, or null if it is not open.
     */
    private SQLiteDatabase database = null;
    
    /**
     * Device specific default values.
     */
    private Map<IndexedPath, String> deviceDependentDefaultGlobalSettings = null;

    /**
     * @param context       the application context
     * @throws NullPointerException if context is null
     */
    public SettingsDatabaseAdapter(Context context, SettingsAccessor settingsAccessor) {
        // check context
        if (context == null) {
            // The check comes before anything uses the context, so a null context never reaches
            // SettingsDatabaseObserver, SQLiteDatabase.loadLibs or any later transaction
            // collection, and no partly built adapter exists.
            throw new NullPointerException("Context is null!");
        }
        // This same context is later given to the SettingsDatabaseHelper in initialize() and to
        // every SettingsDatabaseTransactionCollection this class creates, so all of them work
        // against the same application state.
        this.context = context;

        // initialize member variables
        operationMode = OperationMode.NORMAL;
        // The observer is only constructed here. Its initialize() and dispose() are called from
        // this adapter's initialize() and dispose(), so it is not active until initialize() runs.
        databaseObserver = new SettingsDatabaseObserver(this.context);

        // load sql cipher library
        SQLiteDatabase.loadLibs(context);
        
        // initialize device dependent default values
        try {
            // The map is assigned first, before any call that can throw, so it is never null
            // afterwards. If a SettingBaseException stops the block partway, the entries added so
            // far stay, and both the log call below and the upgrade loop still work on a valid
            // map. Keys are indexed paths resolved through settingsAccessor, and values are text
            // because they replace the text defaults of the collection given to
            // upgradeOrInitializeGlobalDefaultsAndTemplates.
            deviceDependentDefaultGlobalSettings = new HashMap<IndexedPath, String>();
            
            // volume
            deviceDependentDefaultGlobalSettings.put(settingsAccessor.getIndexedPath(GlobalSettingPath.VOLUME_SPEAKER), 
                    String.valueOf(ApplicationBase.getDeviceInfo().getSuggestedSpeakerVolumeLevel()));
            // Numeric suggestions from the device info are turned into decimal text with
            // String.valueOf. For example, a suggested level of 3 is stored as "3", the same form
            // the settings tables hold.
            deviceDependentDefaultGlobalSettings.put(settingsAccessor.getIndexedPath(GlobalSettingPath.VOLUME_MICROPHONE), 
                    String.valueOf(ApplicationBase.getDeviceInfo().getSuggestedMicVolumeLevel()));
            
            // media engine
            deviceDependentDefaultGlobalSettings.put(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_ENGINE), 
                    ApplicationBase.getDeviceInfo().getSuggestedAudioEngine().toString());
            // Suggestions of non-primitive type are stored through toString(), so the stored
            // default is exactly the text that the suggestion's toString() returns.
            deviceDependentDefaultGlobalSettings.put(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_ENCODING), 
                    ApplicationBase.getDeviceInfo().getSuggestedAudioEncoding().toString());
            deviceDependentDefaultGlobalSettings.put(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_MANAGER_MODE), 
                    ApplicationBase.getDeviceInfo().getSuggestedAudioManagerMode().toString());
            deviceDependentDefaultGlobalSettings.put(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_SOURCE), 
                    ApplicationBase.getDeviceInfo().getSuggestedAudioSource().toString());
            deviceDependentDefaultGlobalSettings.put(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_SOURCE_FOR_OPENSL), 
                    ApplicationBase.getDeviceInfo().getSuggestedAudioSourceForOpenSl().toString());
            // The default file path comes from ApplicationBase instead of the device info. It
            // overrides the configured default in the same way as the device suggestions.
            deviceDependentDefaultGlobalSettings.put(settingsAccessor.getIndexedPath(GlobalSettingPath.GENERAL_FILE_PATH), 
                    ApplicationBase.getDefaultExternalFilePath());
            deviceDependentDefaultGlobalSettings.put(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_STREAM), 
                    ApplicationBase.getDeviceInfo().getSuggestedAudioStream().toString());
            deviceDependentDefaultGlobalSettings.put(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_SAMPLE_RATE), 
                        ApplicationBase.getDeviceInfo().getSuggestedSampleRate().toString());
            deviceDependentDefaultGlobalSettings.put(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_ECHO_CANCELLATION_TYPE), 
                        ApplicationBase.getDeviceInfo().getSuggestedEchoCancellationType().toString());
            // The boolean suggestion is written as the literal text "true" or "false". The later
            // validity checks see it in that form.
            deviceDependentDefaultGlobalSettings.put(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_DISABLE_SOUND_DEVICE_FOR_SPEAKER_ROUTING), 
                        ApplicationBase.getDeviceInfo().getSuggestedDisableSoundFeviceForSpeakerRouting() ? "true" : "false");
            
            // codecs
            if (AGEphoneProfile.enableDeviceDependendCodecDefaults() == true) {
                // Codec quality and complexity defaults are added only when
                // AGEphoneProfile.enableDeviceDependendCodecDefaults() returns true. Otherwise the
                // codec defaults passed to the upgrade are used as given.
                deviceDependentDefaultGlobalSettings.put(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_CODEC_GENERAL_QUALITY), 
                                        String.valueOf(ApplicationBase.getDeviceInfo().getSuggestedCodecQuality()));
                deviceDependentDefaultGlobalSettings.put(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_CODEC_SPEEX_QUALITY), 
                                        String.valueOf(ApplicationBase.getDeviceInfo().getSuggestedSpeexQuality()));
                deviceDependentDefaultGlobalSettings.put(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_CODEC_SPEEX_COMPLEXITY), 
                                        String.valueOf(ApplicationBase.getDeviceInfo().getSuggestedSpeexComplexity()));
                
            }
            
            // general
            DisplayOrientation defaultDisplayOrientation;
            // Tablets get AUTO orientation as the default and every other device gets PORTRAIT.
            if(ApplicationBase.getDeviceInfo().isTablet() == true) {
                defaultDisplayOrientation = DisplayOrientation.AUTO;
            } else {
                defaultDisplayOrientation = DisplayOrientation.PORTRAIT;
            }
            // name() stores the enum constant's name, for example "PORTRAIT", so the stored text
            // does not depend on any toString() override.
            deviceDependentDefaultGlobalSettings.put(settingsAccessor.getIndexedPath(GlobalSettingPath.GENERAL_DISPLAY_ORIENTATION),
                    defaultDisplayOrientation.name());
            
        } catch (SettingBaseException e) {
            // A path that cannot be resolved stops the puts that follow it. The entries already
            // added are kept, and construction goes on after the error is reported as a bug.
            ErrorManager.handleException(ErrorEventType.BUG, LOG_TAG, e);
        }
        
        // Logging the whole map is possible without a null check because the map was created
        // before anything in the try block could throw.
        ManagedLog.v(LOG_TAG, "deviceDependentDefaultGlobalSettings = " +
                deviceDependentDefaultGlobalSettings.toString());
    }

    /**
     * Initializes the {@link SettingsDatabaseAdapter}. <br>
     * Note: Has to be called before the object is used!
     */
    public void initialize() {
        // Order matters: the observer first, then the helper, then the open. openDatabase() only
        // logs a warning and returns false when settingsDatabaseHelper is still null, so the
        // helper must exist before that call. The boolean result of openDatabase() is ignored
        // here.
        ManagedLog.dTagged(LOG_TAG, "STARTUP", "[BACKUP] initialize()");

        // initialize database observer
        databaseObserver.initialize();

        // obtain database helper
        settingsDatabaseHelper = new SettingsDatabaseHelper(context);

        // open database, to enable transactions
        openDatabase();
    }

    /**
     * Disposes the database. <br>
     * Note: Should be called when the {@link SettingsDatabaseAdapter} is not used anymore.
     */
    public void dispose() {
        // close database
        closeDatabase();

        // dispose database helper
        if (settingsDatabaseHelper != null) {
            // This runs whether or not closeDatabase() found an open database. closeDatabase()
            // also calls close() on this same helper when a database was open, so in that case the
            // helper is closed a second time here before the reference is dropped.
            settingsDatabaseHelper.close();
            // remove the reference to the database helper object to ensure that the object is garbage collected!
            settingsDatabaseHelper = null;
        }

        // dispose database observer
        databaseObserver.dispose();
    }

    /**
     * Opens the settings database.
     * 
     * @return true if the database was successfully opened, otherwise false
     */
    private boolean openDatabase() {
        // The result stays false on every path except the one where getWritableDatabase returned a
        // non-null database.
        boolean result = false;

        // When a database is already open it is left as it is and the method returns false. So a
        // false result does not always mean that no database is available.
        if (database != null) {
            ManagedLog.v(LOG_TAG, "openDatabase() Database is already open");

        } else if (settingsDatabaseHelper == null) {
            // Without a helper, meaning before initialize() or after dispose(), nothing is opened
            // and false is returned.
            ManagedLog.w(LOG_TAG, "openDatabase() No SettingsDatabaseHelper.");
            
        } else {
            // The helper is copied into a final local so that the anonymous Callable below can
            // capture it. The Callable therefore keeps working with this helper even if the field
            // changes later.
            final SettingsDatabaseHelper helper = settingsDatabaseHelper;
            
            Integer actualRetryCount = new Integer(0);
            
            // open the database, retrying while it is locked
            try {
                // The Callable is the unit that DatabaseHelper runs. A second argument, new
                // Integer(0), is passed along with it. Each call writes the adapter's database
                // field directly, so the field holds the result of the most recent successful
                // getWritableDatabase call.
                actualRetryCount = DatabaseHelper.runTaskWithRetryAndReturnValue(new Callable<Integer>() {
                    // The counter is a field of the single Callable instance, so it builds up
                    // across every call() made on that object instead of starting over on each
                    // call.
                    private int retryCount = 0;
                    
                    @Override
                    public Integer call() {
                        // open database
                        database = helper.getWritableDatabase();
                        // The counter is only incremented after getWritableDatabase returns. A
                        // call that throws is therefore not counted.
                        retryCount++;
                        
                        // The counter value becomes the Callable's return value, which this method
                        // reads back as actualRetryCount when the helper returns it.
                        return new Integer(retryCount);
                    }
                }, new Integer(0));
            } catch (DatabaseIsLockedException e) {
                // When the retry helper gives up with DatabaseIsLockedException, the stack trace
                // is printed and false is returned. The database field keeps whatever value it
                // had, which is null if no call succeeded.
                e.printStackTrace();
                return result;
            }
            
            // A null from getWritableDatabase counts as a failed open even though no exception was
            // thrown.
            if (database == null) {
                ManagedLog.w(LOG_TAG, "openDatabase() database is null");
            } else {
                // success
                if (actualRetryCount.intValue() > 0) {
                    // Any positive count that comes back from the retry helper is logged as a
                    // warning, together with the count.
                    ManagedLog.w(LOG_TAG, "openDatabase() Opened Database after " + actualRetryCount + " retries");
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Closes the settings database.
     */
    private void closeDatabase() {
        // Without a helper there is nothing to close through, so only a warning is logged. In this
        // branch the database field is left unchanged.
        if (settingsDatabaseHelper == null) {
            ManagedLog.w(LOG_TAG, "closeDatabase() No SettingsDatabaseHelper.");
        } else if (database != null) {
            // The helper is captured in a final local for the Runnable. Closing goes through the
            // helper, not through the SQLiteDatabase object, and uses the same retry wrapper as
            // the open.
            final SettingsDatabaseHelper helper = settingsDatabaseHelper;
            // close the database, retrying while it is locked
            try {
                DatabaseHelper.runTaskWithRetry(new Runnable() {
                    @Override
                    public void run() {
                        // close database
                        helper.close();
                    }
                });
            } catch (DatabaseIsLockedException e) {
                // A close that still fails after retrying is only printed. The field is set to
                // null anyway, so the adapter then treats the database as closed.
                e.printStackTrace();
            }
            
            // set database to null
            database = null;
        }
    }

    /**
     * @param operationMode the operationMode to set
     */
    protected void setOperationMode(OperationMode operationMode) {
        // This only changes the field. Transactions that already exist are not touched, but every
        // SettingsDatabaseTransactionCollection built afterwards gets the new mode. The nested
        // query types pick TEST or regular tables based on that mode.
        this.operationMode = operationMode;
    }

    /**
     * @return the databaseObserver
     */
    public SettingsDatabaseObserver getDatabaseObserver() {
        return databaseObserver;
    }

    /**
     * Clears all data of the database
     */
    public void clearDatabase() {
        // Unlike clearTestTables(), no upgrade-information transaction is added here, so the
        // stored upgrade rows are kept while all settings, templates and profile rows are deleted.
        ManagedLog.i(LOG_TAG, "clearing database...");

        // create update transactions
        GlobalSettingsUpdateTransaction deleteGlobalSettingsTransaction = new GlobalSettingsUpdateTransaction(UpdateType.DELETE);
        // Each delete transaction is built with only UpdateType.DELETE and no value collection.
        ProfileSettingsUpdateTransaction deleteProfileSettingsTransaction = new ProfileSettingsUpdateTransaction(UpdateType.DELETE);
        ProfileTemplatesUpdateTransaction deleteProfileTemplatesTransaction = new ProfileTemplatesUpdateTransaction(UpdateType.DELETE);
        TemplatePropertiesUpdateTransaction deleteTemplatePropertiesTransaction = new TemplatePropertiesUpdateTransaction(UpdateType.DELETE);
        ProfilesToTemplatesUpdateTransaction deleteProfileToTemplateSettingsTransaction = new ProfilesToTemplatesUpdateTransaction(UpdateType.DELETE);

        // run all operations within one transaction
        SettingsDatabaseTransactionCollection deleteTransactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        // The five deletes are added in order, from global settings to the profiles-to-templates
        // rows, and are run by one collection.
        deleteTransactionCollection.addTransaction(deleteGlobalSettingsTransaction);
        deleteTransactionCollection.addTransaction(deleteProfileSettingsTransaction);
        deleteTransactionCollection.addTransaction(deleteProfileTemplatesTransaction);
        deleteTransactionCollection.addTransaction(deleteTemplatePropertiesTransaction);
        deleteTransactionCollection.addTransaction(deleteProfileToTemplateSettingsTransaction);
        // Nothing runs before this call. Building and adding the transactions has no effect on the
        // database by itself.
        deleteTransactionCollection.run();
    }

    /**
     * Updates the default values and templates of the database.
     * For example this method should be used if the application gets updated.
     * All existing values which are not valid anymore with the new default values and templates are reverted.
     * 
     * @param settingsValidator used to check the validity of the stored values
     * @param globalDefaultsToUpdate the new global default values (device dependent defaults are added to it)
     * @param profileTemplatesToUpdate the new profile templates values
     * @param currentProfileGlobalSettingIndexedPath indexed path of the global setting containing the current profile id
     * @param isFirstApplicationStart whether the application is started for the first time
     */
    public void upgradeOrInitializeGlobalDefaultsAndTemplates(SettingsValidator settingsValidator, 
            GlobalDefaultValueCollection globalDefaultsToUpdate, 
            TemplateDefinitionCollection profileTemplatesToUpdate, 
            IndexedPath currentProfileGlobalSettingIndexedPath,
            boolean isFirstApplicationStart) {
        // printElapsedTime returns the new lastTime, and that value must be assigned back each
        // time so the next label measures from this point. The labels only tag the log output.
        long startTime = System.currentTimeMillis();
        long lastTime = startTime;
        lastTime = SettingsAccessor.printElapsedTime(startTime, lastTime, "g01");
        
        lastTime = SettingsAccessor.printElapsedTime(startTime, lastTime, "g02");
        
        ManagedLog.i(LOG_TAG, "upgradeGlobalDefaultsAndTemplates()");
        
        // Device-dependent defaults are merged into the caller's collection.
        // globalDefaultsToUpdate is changed in place and still holds the device values after this
        // method returns.
        for (Map.Entry<IndexedPath, String> deviceDependentEntry : 
                deviceDependentDefaultGlobalSettings.entrySet()) {
            // override default value with device specific default value
            ManagedLog.i(LOG_TAG, "upgradeGlobalDefaultsAndTemplates() value for " +
                    deviceDependentEntry.getKey() +
                    " from DefaultsAndTemplates.xml is overridden with device dependent default value (" +
                    deviceDependentEntry.getValue() + ")");
            // addOrReplace means that a device path missing from the incoming defaults is added,
            // and one that is present gets its configured default replaced. Either way, every
            // device entry becomes part of the new defaults.
            globalDefaultsToUpdate.addOrReplaceGlobalDefaultValue(deviceDependentEntry.getKey(), deviceDependentEntry.getValue());
        }
        
        // Empty inputs are only logged and processing goes on. With an empty template collection,
        // every stored template, its settings, and every profile using it would be scheduled for
        // deletion by the comparisons below.
        if (globalDefaultsToUpdate.size() == 0) {
            ManagedLog.w(LOG_TAG, "upgradeGlobalDefaultsAndTemplates() GlobalDefaultValueCollection is empty.");
        }
        if (profileTemplatesToUpdate.size() == 0) {
            ManagedLog.w(LOG_TAG, "upgradeGlobalDefaultsAndTemplates() TemplateDefinitionCollection is empty.");
        }

        // create containers for return values
        ProfileDefinitionCollection profileDefinitions = new ProfileDefinitionCollection();
        // These collections form the write plan. Each one becomes an update transaction at the
        // end, and only if it is not empty.
        GlobalSettingsUpdateCollection globalSettingsToDelete = new GlobalSettingsUpdateCollection();
        GlobalSettingsUpdateCollection globalSettingsToCreate = new GlobalSettingsUpdateCollection();
        GlobalSettingsUpdateCollection globalSettingRegularValuesToUpdate = new GlobalSettingsUpdateCollection();
        GlobalDefaultValueCollection globalSettingDefaultValuesToUpdate = new GlobalDefaultValueCollection();
        TemplateSettingDefinitionCollection templateSettingsToDelete = new TemplateSettingDefinitionCollection();
        TemplateSettingDefinitionCollection templateSettingsToUpdateOrCreate = new TemplateSettingDefinitionCollection();
        ProfileSettingsUpdateCollection profileSettingsToDelete = new ProfileSettingsUpdateCollection();
        ProfileSettingsUpdateCollection profileSettingRegularValuesToUpdate = new ProfileSettingsUpdateCollection();
        // Deleted profiles are kept in two places: this collection feeds the delete on the
        // profiles-to-templates table, and profilesToDelete feeds one whole-profile settings
        // delete per profile.
        ProfileDefinitionCollection profileDefinitionsToDelete = new ProfileDefinitionCollection();
        
        Set<String> templatesToDelete = new HashSet<String>();
        Set<ProfileDefinition> profilesToDelete = new HashSet<ProfileDefinition>();
        // Every incoming template is added here, whether it is new or already stored, so the
        // template properties of surviving templates are rewritten as well.
        TemplateDefinitionCollection templatesToUpdate = new TemplateDefinitionCollection();

        // create query transactions
        IndexedPathAvoidanceGlobalSettingsQueryTransaction queryGlobalSettingsValuesOrDefaults = 
                new IndexedPathAvoidanceGlobalSettingsQueryTransaction();
        
        // Template properties are read with the regular query type. The global, template-settings
        // and profile-settings tables use the nested query types, whose entries resolve stored
        // path strings and mark unknown paths with DeletedIndexedPath.
        TemplatePropertiesQueryTransaction queryTemplatePropertiesValues = new TemplatePropertiesQueryTransaction();
        
        IndexedPathAvoidanceProfileTemplatesQueryTransaction queryProfileTemplatesValuesOrDefaults = 
                new IndexedPathAvoidanceProfileTemplatesQueryTransaction();
        
        IndexedPathAvoidanceProfileSettingsQueryTransaction queryProfileSettingsValues = 
              new IndexedPathAvoidanceProfileSettingsQueryTransaction();
        
        ProfilesToTemplatesQueryTransaction queryProfileDefinitionsValues = new ProfilesToTemplatesQueryTransaction();

        // execute queries
        SettingsDatabaseTransactionCollection queryTransaction = new SettingsDatabaseTransactionCollection(context, operationMode);
        // All five queries are added to one collection and run together before any decision is
        // made. Every comparison below then works only on these results, with no further reads.
        queryTransaction.addTransaction(queryGlobalSettingsValuesOrDefaults);
        queryTransaction.addTransaction(queryTemplatePropertiesValues);
        queryTransaction.addTransaction(queryProfileTemplatesValuesOrDefaults);
        queryTransaction.addTransaction(queryProfileSettingsValues);
        queryTransaction.addTransaction(queryProfileDefinitionsValues);
        lastTime = SettingsAccessor.printElapsedTime(startTime, lastTime, "g03");
        // Until this run, the nested query types hold only the empty result collections created in
        // their constructors.
        queryTransaction.run();
        
        lastTime = SettingsAccessor.printElapsedTime(startTime, lastTime, "g04");
        
        // collect query results
        IndexedPathAvoidanceGlobalSettingsDatabaseEntryCollection globalSettingsInDatabase = queryGlobalSettingsValuesOrDefaults.getResult();
        IndexedPathAvoidanceProfileTemplatesDatabaseEntryCollection templateSettingsInDatabase = queryProfileTemplatesValuesOrDefaults.getResult();
        IndexedPathAvoidanceProfileSettingsDatabaseEntryCollection profileSettingsInDatabase = queryProfileSettingsValues.getResult();

        // Profile definitions are rebuilt from the stored rows, with the stored list order passed
        // as both the list order and the list index.
        for(ProfilesToTemplatesDatabaseEntry profileDefinitionEntry : queryProfileDefinitionsValues.getResult()) {
            profileDefinitions.addProfileDefinition(
                    new ProfileDefinition(profileDefinitionEntry.getProfileUniqueId(),
                            profileDefinitionEntry.getTemplateId(),
                            profileDefinitionEntry.getListOrder(),
                            profileDefinitionEntry.getListOrder(),
                            profileDefinitionEntry.getProfileNameByUser()));
        }

        // The sets and maps below record the outcome per path, per template id or per profile id.
        // All of them go to UpgradeManager.storeSettingsUpgradeInformation, and some also feed the
        // write plan.
        Set<IndexedPath> validGlobalDatabaseSettings = new HashSet<IndexedPath>();
        Set<IndexedPath> createdGlobalSettings = new HashSet<IndexedPath>();
        Set<IndexedPath> deletedGlobalSettings = new HashSet<IndexedPath>();
        Set<IndexedPath> updatedGlobalSettings = new HashSet<IndexedPath>();
        Set<IndexedPath> revertedGlobalSettings = new HashSet<IndexedPath>();
        // Per template id, this holds the stored template paths that survive. The create pass uses
        // it to find template settings that still have to be written.
        Map<String, Set<IndexedPath>> validTemplateDatabaseSettings = new HashMap<String, Set<IndexedPath>>();
        Map<String, Map<IndexedPath, String>> createdTemplateSettings = new HashMap<String, Map<IndexedPath,String>>();
        Map<String, Set<IndexedPath>> deletedTemplateSettings = new HashMap<String, Set<IndexedPath>>();
        Map<String, Set<IndexedPath>> updatedTemplateSettings = new HashMap<String, Set<IndexedPath>>();
        // The profile maps are keyed by profile identifier, and each value is the set of indexed
        // paths in that category.
        Map<ProfileUniqueIdentifier, Set<IndexedPath>> deletedProfileSettings = new HashMap<ProfileUniqueIdentifier, Set<IndexedPath>>();
        Map<ProfileUniqueIdentifier, Set<IndexedPath>> createdProfileSettings = new HashMap<ProfileUniqueIdentifier, Set<IndexedPath>>();
        Map<ProfileUniqueIdentifier, Set<IndexedPath>> updatedProfileSettings = new HashMap<ProfileUniqueIdentifier, Set<IndexedPath>>();
        Map<ProfileUniqueIdentifier, Set<IndexedPath>> revertedProfileSettings = new HashMap<ProfileUniqueIdentifier, Set<IndexedPath>>();

        // Template ids and profile definitions that are removed or added as a whole are tracked
        // separately from the path-level maps.
        Set<String> deletedTemplates = new HashSet<String>();
        Set<TemplateDefinition> createdTemplates = new HashSet<TemplateDefinition>();
        Set<ProfileDefinition> validProfiles = new HashSet<ProfileDefinition>();
        Set<ProfileDefinition> deletedProfiles = new HashSet<ProfileDefinition>();
        
        lastTime = SettingsAccessor.printElapsedTime(startTime, lastTime, "g05");
        
        // find out which templates to delete or update
        Set<String> templatesExistingInDatabase = new HashSet<String>();
        Map<String, TemplateDefinition> templatesExistingInTheFuture = new HashMap<String, TemplateDefinition>();
        
        // Template decisions come from a set difference. For example, stored {A, B} and incoming
        // {B, C} delete A, create C, and rewrite the properties of both B and C.
        for(TemplatePropertiesDatabaseEntry templateProperties : queryTemplatePropertiesValues.getResult()) {
            templatesExistingInDatabase.add(templateProperties.getTemplateId());
        }
        for(TemplateDefinition templateDefinition : profileTemplatesToUpdate) {
            templatesExistingInTheFuture.put(templateDefinition.getTemplateId(), templateDefinition);
        }
        
        // A template id present in the database but absent from the incoming definitions is
        // scheduled for deletion, both for the record and for the write plan.
        for(String templateId : templatesExistingInDatabase) {
            if(templatesExistingInTheFuture.containsKey(templateId) == false) {
                // template, which should get deleted
                deletedTemplates.add(templateId);
                templatesToDelete.add(templateId);
            }
        }
        
        // Iterating over the map's values gives each template id once, even if
        // profileTemplatesToUpdate held duplicates, and the last definition put for an id wins.
        for(TemplateDefinition templateDefinition : templatesExistingInTheFuture.values()) {
            if(templatesExistingInDatabase.contains(templateDefinition.getTemplateId()) == false) {
                createdTemplates.add(templateDefinition);
            }
            templatesToUpdate.addTemplateDefinition(templateDefinition);
        }
        
        lastTime = SettingsAccessor.printElapsedTime(startTime, lastTime, "g06");
        
        ProfileUniqueIdentifier currentProfileUniqueId = null;
        
        // find currently active profile id
        try {
            // The current profile id is read from the global setting as stored before this
            // upgrade. Changes planned in this run do not affect this lookup.
            IndexedPathAvoidanceGlobalSettingsDatabaseEntry currentProfileEntry = globalSettingsInDatabase.getEntry(
                    GlobalSettingsDatabaseEntry.createUniqueKey(currentProfileGlobalSettingIndexedPath));
            currentProfileUniqueId = ProfileUniqueIdentifier.get(currentProfileEntry.getStringValue());
        } catch (EntryNotFoundException e) {
            // On first start a missing current-profile entry is expected, so nothing is reported.
            // In both cases the id becomes INVALID_PROFILE_UNIQUE_ID.
            if(isFirstApplicationStart == false) {
                ErrorManager.handleException(ErrorEventType.WARNING,
                        LOG_TAG, e, "Could not retrieve current profile id");
            }
            currentProfileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
        }

        // A profile whose template is deleted is deleted with it, and every other profile goes to
        // validProfiles. The check against the current profile compares identifiers with ==, the
        // same reference comparison this class uses elsewhere for profile identifiers.
        boolean currentProfileGotDeleted = false;
        for(ProfileDefinition existingProfileDefinition : profileDefinitions) {
            if(deletedTemplates.contains(existingProfileDefinition.getTemplateId())) {
                ProfileDefinition profileDefinitionToDelete = existingProfileDefinition; 
                deletedProfiles.add(profileDefinitionToDelete);
                profilesToDelete.add(profileDefinitionToDelete);
                if(profileDefinitionToDelete.getProfileUniqueId() == currentProfileUniqueId) {
                    currentProfileGotDeleted = true;
                }
            } else {
                validProfiles.add(existingProfileDefinition);
            }
        }

        // A new current profile is picked from the surviving profiles in the iteration order of
        // profileDefinitions. With survivors A, B, C the choice is A; with none, the current
        // profile becomes INVALID_PROFILE_UNIQUE_ID.
        if(currentProfileGotDeleted == true) {
            // current profile was deleted, new current profile needs to be found

            // collect the profiles which do not get deleted
            ProfileUniqueIdentifier nextProfileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
            // The same template test as above is applied to profileDefinitions again. So this list
            // holds the same profiles as validProfiles, but in the iteration order of
            // profileDefinitions.
            LinkedList<ProfileDefinition> existingProfileDefinitions = new LinkedList<ProfileDefinition>();
            for(ProfileDefinition existingProfileDefinition : profileDefinitions) {
                if(deletedTemplates.contains(existingProfileDefinition.getTemplateId()) == false) {
                    existingProfileDefinitions.add(existingProfileDefinition);
                }
            }        

            // otherwise an invalid profile unique id will be set
            if(existingProfileDefinitions.size() > 0) {
                // The first surviving profile becomes current. Its id is written as text through
                // the regular global value update at the end.
                nextProfileUniqueId = existingProfileDefinitions.get(0).getProfileUniqueId();
            }
            // update current profile unique id
            globalSettingRegularValuesToUpdate.addOrReplaceGlobalSettingUpdate(
                    currentProfileGlobalSettingIndexedPath, nextProfileUniqueId.toString());
        }

        lastTime = SettingsAccessor.printElapsedTime(startTime, lastTime, "g07");
        
        // external validity check queries
        GlobalSettingsUpdateCollection globalSettingsCheckForValidityCollection = new GlobalSettingsUpdateCollection();
        
        // find global settings which should get deleted or reverted
        for(IndexedPathAvoidanceGlobalSettingsDatabaseEntry globalSettingDatabaseEntry : globalSettingsInDatabase) {
            // A stored global setting whose path is among the new defaults stays, and its current
            // value is queued for validation. Every other stored global setting is deleted.
            IndexedPath indexedPath = globalSettingDatabaseEntry.getPath();
            String value = globalSettingDatabaseEntry.getValue();
            if (globalDefaultsToUpdate.containsEntry(indexedPath) == true) {
                validGlobalDatabaseSettings.add(indexedPath);
                // validity check
                globalSettingsCheckForValidityCollection.addOrReplaceGlobalSettingUpdate(indexedPath, value);

                // check whether global setting default value will be updated
                String defaultValue = globalDefaultsToUpdate.getEntry(indexedPath).getDefaultValue();
                // Only the default column is compared and updated here. For example, a stored
                // default "5" with a new default "7" queues "7" as the default, while the user's
                // value stays unless the validation below fails.
                if (defaultValue.equals(globalSettingDatabaseEntry.getDefaultValue()) == false) {
                    updatedGlobalSettings.add(indexedPath);
                    globalSettingDefaultValuesToUpdate.addOrReplaceGlobalDefaultValue(indexedPath, defaultValue);
                }
            } else {
                // A stored row whose path is not in the new defaults is scheduled for deletion,
                // including rows whose path resolved to DeletedIndexedPath.
                deletedGlobalSettings.add(indexedPath);
            }
        }

        
        // find template settings which should get deleted or updated
        for(IndexedPathAvoidanceProfileTemplatesDatabaseEntry templateSettingDatabaseEntry : templateSettingsInDatabase) {
            String templateId = templateSettingDatabaseEntry.getTemplateId();
            IndexedPath indexedPath = templateSettingDatabaseEntry.getPath();
            // A null definition means the incoming definitions no longer contain this template, so
            // all of its stored rows are handled as deleted.
            TemplateDefinition templateDefinition = profileTemplatesToUpdate.get(templateId);
            
            boolean gotDeleted = false;
            boolean gotUpdated = false;
            
            if (templateDefinition == null) {
                // Checks whether all settings in the database template have also been correctly scheduled to be deleted
                gotDeleted = true;
                // In debug builds a mismatch between this per-row decision and the template-level
                // deletion decided above throws. That stops the upgrade before anything is
                // written.
                if (AGEphoneProfile.isDebug() && deletedTemplates.contains(templateId) == false) {
                    throw new RuntimeException();
                }
            } else {
                // Checks whether the template has not been scheduled to be deleted
                if (AGEphoneProfile.isDebug() && deletedTemplates.contains(templateId) == true) {
                    throw new RuntimeException();
                }
                
                // The path is still defined by the template, so the row is valid. It is queued for
                // rewriting only if the template's default text has changed.
                if (templateDefinition.containsEntry(indexedPath)) {

                    gotDeleted = false;

                    // check whether template setting value will be updated
                    TemplateSettingDefinition templateSettingDefinition = templateDefinition.getSettingDefinition(indexedPath);
                    // The comparison is exact string equality between the new default and the
                    // stored template value. Equal text leaves the row as it is.
                    if (templateSettingDefinition.getDefaultValue().equals(templateSettingDatabaseEntry.getValue()) == false) {
                        gotUpdated = true;
                        templateSettingsToUpdateOrCreate.addOrReplaceTemplateSetting(templateId, templateSettingDefinition);
                    }
                } else {
                    // schedule for deletion
                    gotDeleted = true;
                }
            }
            
            // Deleted rows go into deletedTemplateSettings and all others into
            // validTemplateDatabaseSettings. The valid map is what the create pass below checks
            // against.
            Map<String, Set<IndexedPath>> mapToUse;
            if (gotDeleted == true) {
                mapToUse = deletedTemplateSettings;
            } else {
                mapToUse = validTemplateDatabaseSettings;
            }
            // Sets are created lazily per template id, so a template with no rows in a category
            // has no key in that map.
            Set<IndexedPath> setToAddSetting = mapToUse.get(templateId);
            if (setToAddSetting == null) {
                setToAddSetting = new HashSet<IndexedPath>();
                mapToUse.put(templateId, setToAddSetting);
            }
            setToAddSetting.add(indexedPath);

            
            // The update is recorded separately from validity, so an updated template setting is
            // listed both as valid and as updated for its template.
            Set<IndexedPath> setOfUpdatedSettings = updatedTemplateSettings.get(templateId);

            if (gotUpdated == true) {
                if(setOfUpdatedSettings == null) {
                    setOfUpdatedSettings = new HashSet<IndexedPath>();
                    updatedTemplateSettings.put(templateId, setOfUpdatedSettings);
                }
                setOfUpdatedSettings.add(indexedPath);
            }
        }

        lastTime = SettingsAccessor.printElapsedTime(startTime, lastTime, "g08");
        
        // find global settings which should get added
        for (GlobalDefaultValue globalDefaultValue : globalDefaultsToUpdate) {
            IndexedPath indexedPath = globalDefaultValue.getPath();
            if (validGlobalDatabaseSettings.contains(indexedPath) == false) {
                createdGlobalSettings.add(indexedPath);
                globalSettingsToCreate.addOrReplaceGlobalSettingUpdate(indexedPath, globalDefaultValue.getDefaultValue());
            }
        }
        
        
        // find template settings which should get added
        for (TemplateDefinition templateDefinition : profileTemplatesToUpdate) {
            String templateId = templateDefinition.getTemplateId();
            
            Set<IndexedPath> validTemplateSettingsSet = validTemplateDatabaseSettings.get(templateId);
            // Putting the empty set into the map means later lookups for this template id return a
            // set instead of null.
            if (validTemplateSettingsSet == null) {
                // template was not yet stored -> create set
                validTemplateSettingsSet = new HashSet<IndexedPath>();
                validTemplateDatabaseSettings.put(templateId, validTemplateSettingsSet);
            }
            
            Map<IndexedPath, String> createdTemplatedSettingsMap = new HashMap<IndexedPath, String>();
            
            for(TemplateSettingDefinition templateSettingDefinition : templateDefinition) {
                IndexedPath indexedPath = templateSettingDefinition.getPath();
                
                if (validTemplateSettingsSet.contains(indexedPath) == false) {
                    // template setting is not stored yet, so it will get created
                    createdTemplatedSettingsMap.put(indexedPath, templateSettingDefinition.getDefaultValue());
                    
                    // New template settings go into the same update-or-create collection as
                    // changed ones. Both are written with one UPDATE_VALUES transaction.
                    templateSettingsToUpdateOrCreate.addOrReplaceTemplateSetting(templateId, templateSettingDefinition);
                }
            }
            // Only templates that gained settings get an entry, so a null lookup later means no
            // new settings for that template.
            if (createdTemplatedSettingsMap.isEmpty() == false) {
                createdTemplateSettings.put(templateId, createdTemplatedSettingsMap);
            }
        }

        
        lastTime = SettingsAccessor.printElapsedTime(startTime, lastTime, "g09");
        
        // external validity check queries
        ProfileSettingsUpdateCollection profileSettingsCheckForValidityCollection = new ProfileSettingsUpdateCollection();

        // Each stored profile setting gets flags for deleted, updated, created and valid. The
        // flags are then turned into at most one category, and the valid rows are queued for
        // validation.
        for (IndexedPathAvoidanceProfileSettingsDatabaseEntry profileSettingDatabaseEntry : profileSettingsInDatabase) {
            ProfileUniqueIdentifier profileUniqueId = profileSettingDatabaseEntry.getProfileUniqueId();
            IndexedPath indexedPath = profileSettingDatabaseEntry.getPath();
            
            // find profile settings which should get deleted
            ProfileDefinition profileDefinition = profileDefinitions.getProfileDefinition(profileSettingDatabaseEntry.getProfileUniqueId());

            boolean gotDeleted = false;
            boolean gotCreated = false;
            boolean gotUpdated = false;
            boolean isValid = false;

            // A profile setting whose profile id has no stored definition is deleted. Its profile
            // is no longer known.
            if (profileDefinition == null) {
                // invalid profile unique id found
                gotDeleted = true;
            } else if(indexedPath instanceof DeletedIndexedPath) {
                // The stored path no longer resolves through the settings accessor, so the row is
                // deleted no matter which profile it belongs to.
                gotDeleted = true;
            } else {
                BasicPath basicPath = indexedPath.getBasicPath();

                // A setting outside any list is judged only by its template's maps. Several flags
                // can be true at once, and the category decision below picks one of them.
                if(basicPath.isContainedInList() == false) {
                    String templateId = profileDefinition.getTemplateId();
                    
                    // check if this setting is scheduled for deletion
                    Set<IndexedPath> templateSet = deletedTemplateSettings.get(templateId);
                    // The setting is deleted when its template scheduled the same path for
                    // deletion.
                    if(templateSet != null) {
                        if(templateSet.contains(indexedPath)) {
                            gotDeleted = true;
                        }
                    }

                    // check if this setting is scheduled to get updated
                    templateSet = updatedTemplateSettings.get(templateId);
                    // The setting is marked updated when its template's default for the path
                    // changed in this run.
                    if(templateSet != null) {
                        if(templateSet.contains(indexedPath)) {
                            gotUpdated = true;
                        }
                    }

                    // check if this setting is scheduled for creation
                    Map<IndexedPath, String> createdTemplateSettingEntries = createdTemplateSettings.get(templateId);
                    // The setting is marked created when this run creates the path in the
                    // template, even though the profile already stores a row for it.
                    if(createdTemplateSettingEntries != null) {
                        Set<IndexedPath> pathsOfCreatedTemplateSettings = createdTemplateSettingEntries.keySet();
                        if(pathsOfCreatedTemplateSettings != null) {
                            if(pathsOfCreatedTemplateSettings.contains(indexedPath)) {
                                gotCreated = true;
                            }
                        }
                    }

                    // check if this setting is a valid template setting
                    Set<IndexedPath> validTemplateSet = validTemplateDatabaseSettings.get(templateId);
                    // A setting is valid when the template still holds the path. Only valid
                    // settings are passed on to the validators.
                    if(validTemplateSet != null) {
                        if(validTemplateSet.contains(indexedPath)) {
                            isValid = true;
                        }
                    }
                } else {
                    // setting is stored within a list
                    try {
                        // A setting inside a list is kept only while, at each enclosing list, its
                        // index is below the profile's stored count or the template's default
                        // count. For example, with a profile count of 2 and a default count of 3,
                        // index 2 is kept and index 3 is deleted.
                        int[] indexedPathIndices = indexedPath.retrieveListIndices();

                        // iterate over all indices starting with the last one
                        BasicPath parentPath = basicPath;
                        // The loop runs from the innermost index outward. The loop variable is
                        // passed on when the count path is made indexed at each level.
                        for(int i = indexedPathIndices.length - 1; i >= 0; i--) {
                            BasicPath listBasicPath = parentPath.getNextListBasicParentPath();

                            int currentListIndex = indexedPathIndices[i];

                            // create indexed path to search for the current template setting in the database
                            BasicPath listCountBasicPath = listBasicPath.getListCountPathOrNull();
                            // The count path is made indexed from this level's i and the setting's
                            // full index array, so the count that is looked up belongs to the list
                            // holding this entry.
                            IndexedPath listCountIndexedPath = listCountBasicPath.createIndexedPath(i, indexedPathIndices);

                            UniqueKey templateListCountUniqueKey = ProfileTemplatesDatabaseEntry.createUniqueKey(profileDefinition.getTemplateId(), listCountIndexedPath);
                            // If the template has no row for this list's count, the entry is
                            // deleted and no outer levels are checked.
                            if(templateSettingsInDatabase.containsEntry(templateListCountUniqueKey) == false) {
                                // template list count setting not found within database
                                gotDeleted = true;
                                isValid = false;
                                break;
                            }
                            int defaultCount = templateSettingsInDatabase.getEntry(templateListCountUniqueKey).getIntValue();
                            
                            UniqueKey profileListCountUniqueKey = ProfileSettingsDatabaseEntry.createUniqueKey(profileUniqueId, listCountIndexedPath);
                            
                            // getEntry throws EntryNotFoundException if the profile has no count
                            // row. That is caught below, and the flags keep the values they had
                            // when the exception was thrown.
                            int currentCount = profileSettingsInDatabase.getEntry(profileListCountUniqueKey).getIntValue();

                            // Either count is enough. An entry the user added beyond the default
                            // count stays as long as the profile's own count still covers its
                            // index.
                            if( (currentListIndex < currentCount) || (currentListIndex < defaultCount) ) {
                                // list entry is valid
                                isValid = true;
                            } else {
                                // list entry is invalid, so this setting will get deleted
                                gotDeleted = true;
                                isValid = false;
                                break;
                            }
                            // The parent moves above the list just checked, so the next pass finds
                            // the next enclosing list for the next index outward.
                            parentPath = listBasicPath.getNextListBasicParentPath();
                        }
                    } catch (SettingBaseException e) {
                        // ignore setting
                        ErrorManager.handleException(ErrorEventType.BUG, LOG_TAG, e, "Error encountered while handling profile setting list entry update (%s)", indexedPath.getPathAsString());
                    } catch (Exception e) {
                        // ignore setting
                        ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "Error encountered while handling profile setting list entry update (%s, %s)", indexedPath.getPathAsString(), e.getMessage());
                    }                        
                }
            }

            // Deleted takes precedence over updated, and updated over created. A row with none of
            // these flags gets no category.
            Map<ProfileUniqueIdentifier, Set<IndexedPath>> mapToUse = null;
            if (gotDeleted == true) {
                mapToUse = deletedProfileSettings;
            } else
            if (gotUpdated == true) {
                mapToUse = updatedProfileSettings;
            } else
            if (gotCreated == true) {
                mapToUse = createdProfileSettings;
            } else
            if (isValid == false) {
                // Only a row that is neither changed nor valid is reported. A valid row with no
                // change gets no map entry and only goes on to validation.
                ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "Existing profile setting was not categorized (%s)", indexedPath.getPathAsString());
            }

            if (mapToUse != null) {
                Set<IndexedPath> setToAddSetting = mapToUse.get(profileUniqueId);
                if(setToAddSetting == null) {
                    setToAddSetting = new HashSet<IndexedPath>();
                    mapToUse.put(profileUniqueId, setToAddSetting);
                }
                setToAddSetting.add(indexedPath);
            }
            // Validity is judged independently of the category, so a valid row that is also marked
            // updated or created is still checked. Deleted rows in lists leave isValid false and
            // are never checked.
            if(isValid == true) {
                // validity check
                profileSettingsCheckForValidityCollection.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPath, profileSettingDatabaseEntry.getValue());
            }
        }

        lastTime = SettingsAccessor.printElapsedTime(startTime, lastTime, "g10");
        
        //  find profile settings which should get added
        for(ProfileDefinition profileDefintion : validProfiles) {
            String templateId = profileDefintion.getTemplateId();
            Map<IndexedPath, String> createdTemplateSettingEntries = createdTemplateSettings.get(templateId);
            if(createdTemplateSettingEntries != null) {
                for(Entry<IndexedPath, String> createdTemplateSettingEntry : createdTemplateSettingEntries.entrySet()) {
                    if(profileSettingsInDatabase.containsEntry(profileDefintion.getProfileUniqueId(), createdTemplateSettingEntry.getKey()) == false) {
                        // since the setting was not found for the profile, it will get created
                        profileSettingRegularValuesToUpdate.addOrReplaceProfileSettingUpdate(profileDefintion.getProfileUniqueId(), createdTemplateSettingEntry.getKey(), createdTemplateSettingEntry.getValue());
                    }
                }
            }
        }

        // collect deleted global settings
        for(IndexedPath globalSettingToDelete : deletedGlobalSettings) {
            // Deletions use an empty value string as a placeholder because only the path
            // identifies the row.
            globalSettingsToDelete.addOrReplaceGlobalSettingUpdate(globalSettingToDelete, "");
        }
        
        // collect deleted template settings
        for(Entry<String, Set<IndexedPath>> templateEntry : deletedTemplateSettings.entrySet()) {
            String templateId = templateEntry.getKey();
            for(IndexedPath templateSettingToDelete : templateEntry.getValue()) {
                templateSettingsToDelete.addOrReplaceTemplateSetting(templateId, templateSettingToDelete, "");
            }
        }

        // collect deleted profile settings
        for(Entry<ProfileUniqueIdentifier, Set<IndexedPath>> profileEntry : deletedProfileSettings.entrySet()) {
            ProfileUniqueIdentifier profileUniqueId = profileEntry.getKey();
            for(IndexedPath profileSettingToDelete : profileEntry.getValue()) {
                profileSettingsToDelete.addOrReplaceProfileSettingUpdate(profileUniqueId, profileSettingToDelete, "");
            }
        }

        // add deleted profiles to return value
        for(ProfileDefinition profileDefinition : deletedProfiles) {
            // The deleted profile definitions are copied into the collection type used by the
            // profiles-to-templates delete transaction.
            profileDefinitionsToDelete.addProfileDefinition(profileDefinition);
        }

        lastTime = SettingsAccessor.printElapsedTime(startTime, lastTime, "g11");
        
        // build external access
        ValidityCheckSettingsAccessInterface settingsAccessStub = new ValidityCheckSettingsAccessStub(
                profileDefinitions, globalSettingsInDatabase, profileSettingsInDatabase);

        // check values of existing profile settings against the new templates and revert values if templates changed
        Map<ProfileUniqueIdentifier, Map<IndexedPath, ProfileSettingsValue>> failedProfileSettings = new HashMap<ProfileUniqueIdentifier, Map<IndexedPath, ProfileSettingsValue>>();
        // Each queued profile value is checked, with the whole check collection passed as context.
        // Any SettingBaseException, including one from looking up the definition, marks that value
        // as failed, grouped by profile.
        for(ProfileSettingsValue profileSettingsValue : profileSettingsCheckForValidityCollection) {
            ProfileUniqueIdentifier profileUniqueId = profileSettingsValue.getProfileUniqueId();
            IndexedPath indexedPath = profileSettingsValue.getPath();
            String value = profileSettingsValue.getValue();

            try {

                // The definition is looked up by the path's basic path. A path without a
                // definition fails the check in the same way as an invalid value.
                SettingsElementDefinition settingElementDefinition = settingsValidator.getProfileSettingElemenDefinition(indexedPath.getBasicPath());
                
                settingElementDefinition.checkProfileSettingValidity(profileUniqueId, indexedPath, value, settingsAccessStub, profileSettingsCheckForValidityCollection);
            }
            catch (SettingBaseException e) {
                // something went wrong, so the value must be replaced with the default value
                Map<IndexedPath, ProfileSettingsValue> failedSettingsOfProfile = failedProfileSettings.get(profileUniqueId);
                if (failedSettingsOfProfile == null) {
                    failedSettingsOfProfile = new HashMap<IndexedPath, ProfileSettingsValue>();
                    failedProfileSettings.put(profileUniqueId, failedSettingsOfProfile);
                }
                // Within one profile the map holds one failed value per indexed path. A later
                // failure for the same path replaces the earlier one.
                failedSettingsOfProfile.put(indexedPath, profileSettingsValue);
            }
        }

        // Failures are reverted one profile at a time. The reverts add to
        // profileSettingRegularValuesToUpdate and record themselves in revertedProfileSettings.
        for (Map<IndexedPath, ProfileSettingsValue> failedSettingsOfProfile : failedProfileSettings.values()) {
            settingUpgrade_revertInvalidExistingSettings(profileTemplatesToUpdate, profileDefinitions,
                    profileSettingRegularValuesToUpdate, revertedProfileSettings, failedSettingsOfProfile);
        }
        
        // check values of existing global settings and revert invalid values
        Set<GlobalSettingsValue> failedGlobalSettings = new HashSet<GlobalSettingsValue>();
        // Global values are checked in the same way. A failure queues the value to be reset to its
        // new default.
        for(GlobalSettingsValue globalSettingsValue : globalSettingsCheckForValidityCollection) {
            IndexedPath indexedPath = globalSettingsValue.getPath();
            String value = globalSettingsValue.getValue();

            try {
                // get definition by path
                SettingsElementDefinition settingElementDefinition = settingsValidator.getGlobalSettingElementDefinition(indexedPath.getBasicPath());
                
                // setting exists, check validity
                settingElementDefinition.checkGlobalSettingValidity(indexedPath, value, settingsAccessStub, globalSettingsCheckForValidityCollection);
            } catch (SettingBaseException e) {
                // something went wrong, so the value must be replaced with the default value
                failedGlobalSettings.add(globalSettingsValue);
            }
        }
        

        for(GlobalSettingsValue globalSettingsValue : failedGlobalSettings) {
            IndexedPath indexedPath = globalSettingsValue.getPath();
            // This lookup finds an entry for every failed value, because only paths present in
            // globalDefaultsToUpdate were queued for global validation.
            String defaultValue = globalDefaultsToUpdate.getEntry(indexedPath).getDefaultValue();

            // The reset goes into the same collection that may already hold the new current
            // profile id. addOrReplace keeps a single update per path.
            globalSettingRegularValuesToUpdate.addOrReplaceGlobalSettingUpdate(indexedPath, defaultValue);
            revertedGlobalSettings.add(indexedPath);
        }
        
        lastTime = SettingsAccessor.printElapsedTime(startTime, lastTime, "g12");
        
        // store settings upgrade information
        UpgradeManager.storeSettingsUpgradeInformation(
                deletedGlobalSettings,
                deletedTemplates, deletedTemplateSettings, deletedProfiles,
                deletedProfileSettings,
                createdGlobalSettings,
                createdTemplates, createdTemplateSettings,
                createdProfileSettings,
                updatedGlobalSettings,
                updatedTemplateSettings,
                updatedProfileSettings,
                revertedGlobalSettings,
                revertedProfileSettings);
        
        lastTime = SettingsAccessor.printElapsedTime(startTime, lastTime, "g13");
        
        // create upgrade information
        UpgradeInformationCollection upgradeCollection = new UpgradeInformationCollection();
        // The upgrade information row stores the running application's version code as text under
        // the key "Version".
        upgradeCollection.addUpgradeInformation(new UpgradeInformation("Version", String.valueOf(ApplicationBase.getVersionCode())));
        
        // create the update transactions
        SettingsDatabaseTransactionCollection updateGlobalDefaultsAndTemplatesTransactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        // Profile definitions are rewritten for every profile read at the start. The delete
        // transaction for deleted profiles is added later in the same collection.
        ProfilesToTemplatesUpdateTransaction updateProfileDefinitions = 
                new ProfilesToTemplatesUpdateTransaction(UpdateType.UPDATE_VALUES, profileDefinitions);

        UpgradeInformationUpdateTransaction upgradeTransaction = new UpgradeInformationUpdateTransaction(UpdateType.UPDATE_VALUES, upgradeCollection);
        updateGlobalDefaultsAndTemplatesTransactionCollection.addTransaction(updateProfileDefinitions);
        updateGlobalDefaultsAndTemplatesTransactionCollection.addTransaction(upgradeTransaction);

        // add optional transactions
        if (globalSettingsToCreate.isEmpty() == false) {
            GlobalSettingsUpdateTransaction createGlobalSettingsTransaction =
                    new GlobalSettingsUpdateTransaction(UpdateType.UPDATE_VALUES, globalSettingsToCreate);
            updateGlobalDefaultsAndTemplatesTransactionCollection.addTransaction(createGlobalSettingsTransaction);
        }
        if (globalSettingRegularValuesToUpdate.isEmpty() == false) {
            GlobalSettingsUpdateTransaction updateGlobalRegularValuesTransaction = 
                    new GlobalSettingsUpdateTransaction(UpdateType.UPDATE_VALUES, globalSettingRegularValuesToUpdate);
            updateGlobalDefaultsAndTemplatesTransactionCollection.addTransaction(updateGlobalRegularValuesTransaction);
        }
        // Changed defaults use the single-argument constructor, which takes a
        // GlobalDefaultValueCollection instead of a value collection.
        if(globalSettingDefaultValuesToUpdate.size() > 0) {
            GlobalSettingsUpdateTransaction updateGlobalDefaultsTransaction = 
                    new GlobalSettingsUpdateTransaction(globalSettingDefaultValuesToUpdate);
            updateGlobalDefaultsAndTemplatesTransactionCollection.addTransaction(updateGlobalDefaultsTransaction);
        }
        // Global rows for vanished paths are deleted through the same transaction type, with
        // UpdateType.DELETE.
        if (globalSettingsToDelete.isEmpty() == false) {
            GlobalSettingsUpdateTransaction deleteGlobalSettingsTransaction = 
                    new GlobalSettingsUpdateTransaction(UpdateType.DELETE, globalSettingsToDelete);
            updateGlobalDefaultsAndTemplatesTransactionCollection.addTransaction(deleteGlobalSettingsTransaction);
        }
        if (templateSettingsToUpdateOrCreate.isEmpty() == false) {
            ProfileTemplatesUpdateTransaction updateProfileTemplatesTransaction = 
                    new ProfileTemplatesUpdateTransaction(UpdateType.UPDATE_VALUES, templateSettingsToUpdateOrCreate);
            updateGlobalDefaultsAndTemplatesTransactionCollection.addTransaction(updateProfileTemplatesTransaction);
        }
        if (templateSettingsToDelete.isEmpty() == false) {
            ProfileTemplatesUpdateTransaction deleteTemplateSettingsTransaction = 
                    new ProfileTemplatesUpdateTransaction(UpdateType.DELETE, templateSettingsToDelete);
            updateGlobalDefaultsAndTemplatesTransactionCollection.addTransaction(deleteTemplateSettingsTransaction);
        }
        if (profileSettingRegularValuesToUpdate.isEmpty() == false) {
            // Profile values go through the three-argument constructor with false, as in
            // migrateSettings and when creating or cloning profiles. updateSettings and
            // updateProfileSettingsValues pass true.
            ProfileSettingsUpdateTransaction updateProfileRegularSettings = new ProfileSettingsUpdateTransaction(UpdateType.UPDATE_VALUES, profileSettingRegularValuesToUpdate, false);
            updateGlobalDefaultsAndTemplatesTransactionCollection.addTransaction(updateProfileRegularSettings);
        }
        if (profileSettingsToDelete.isEmpty() == false) {
            ProfileSettingsUpdateTransaction deleteProfileSettingsTransaction = new ProfileSettingsUpdateTransaction(UpdateType.DELETE, profileSettingsToDelete, false);
            updateGlobalDefaultsAndTemplatesTransactionCollection.addTransaction(deleteProfileSettingsTransaction);
        }
        // Deleted profiles lose their profiles-to-templates rows here. Their settings are deleted
        // by the per-profile transactions added next.
        if (profileDefinitionsToDelete.isEmpty() == false) {
            ProfilesToTemplatesUpdateTransaction deleteProfilesToTemplatesTransaction =
                    new ProfilesToTemplatesUpdateTransaction(UpdateType.DELETE, profileDefinitionsToDelete);
            updateGlobalDefaultsAndTemplatesTransactionCollection.addTransaction(deleteProfilesToTemplatesTransaction);
        }
        if (profilesToDelete.isEmpty() == false) {
            // One delete per removed profile, built from the profile identifier alone, covers all
            // of that profile's settings.
            for(ProfileDefinition profileDefinition : profilesToDelete) {
                ProfileSettingsUpdateTransaction deleteProfileTransaction = new ProfileSettingsUpdateTransaction(UpdateType.DELETE, profileDefinition.getProfileUniqueId());
                updateGlobalDefaultsAndTemplatesTransactionCollection.addTransaction(deleteProfileTransaction);
            }
        }
        // Template properties are written for every incoming template, the same collection built
        // while comparing template ids.
        if (templatesToUpdate.isEmpty() == false) {
            TemplatePropertiesUpdateTransaction updateTemplatePropertiesTransaction = new TemplatePropertiesUpdateTransaction(UpdateType.UPDATE_VALUES, templatesToUpdate);
            updateGlobalDefaultsAndTemplatesTransactionCollection.addTransaction(updateTemplatePropertiesTransaction);
        }
        if (templatesToDelete.isEmpty() == false) {
            // Each removed template gets its own delete transaction, built from the template id
            // alone.
            for(String templateId : templatesToDelete) {
                TemplatePropertiesUpdateTransaction deleteTemplatePropertiesTransaction = new TemplatePropertiesUpdateTransaction(UpdateType.DELETE, templateId);
                updateGlobalDefaultsAndTemplatesTransactionCollection.addTransaction(deleteTemplatePropertiesTransaction);
            }
        }
        
        lastTime = SettingsAccessor.printElapsedTime(startTime, lastTime, "g14");
        
        // update the tables
        updateGlobalDefaultsAndTemplatesTransactionCollection.run();
        
        lastTime = SettingsAccessor.printElapsedTime(startTime, lastTime, "g15");
        lastTime = SettingsAccessor.printElapsedTime(startTime, lastTime, "g16");
        
        // The consistency check runs only in debug builds, after the write. A failure is reported
        // as a critical error and is not thrown to the caller.
        if(AGEphoneProfile.isDebug() == true) {
            // check settings database consistency
            ManagedLog.i(LOG_TAG, "Checking database consistency...");
            try {
                checkDatabaseConsistency(settingsValidator);
                ManagedLog.i(LOG_TAG, "...database seems to be consistent");
            } catch (SettingConsistencyException e) {
                ManagedLog.e(LOG_TAG, "Database is inconsistent");
                ErrorManager.handleException(ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
            }

            lastTime = SettingsAccessor.printElapsedTime(startTime, lastTime, "g17");
        }
    }

    /**
     * Receives the failed values of one profile and passes every argument unchanged to
     * settingUpgrade_revertInvalidExistingProfileSettings, which does the actual reverting.
     */
    private void settingUpgrade_revertInvalidExistingSettings(
            TemplateDefinitionCollection profileTemplatesToUpdate,
            ProfileDefinitionCollection profileDefinitions,
            ProfileSettingsUpdateCollection profileSettingRegularValuesToUpdate,
            Map<ProfileUniqueIdentifier, Set<IndexedPath>> revertedProfileSettings,
            Map<IndexedPath, ProfileSettingsValue> failedProfileSettings) {
        settingUpgrade_revertInvalidExistingProfileSettings(profileTemplatesToUpdate, profileDefinitions,
                profileSettingRegularValuesToUpdate, revertedProfileSettings, failedProfileSettings);
    }

    /**
     * For each failed value: if the profile's new template defines the exact path, that path is
     * reset to the template default. Otherwise, for a path inside a list, the innermost enclosing
     * list whose count the template defines is rewritten completely with defaults, and the paths
     * written that way are skipped when they come up again.
     */
    private void settingUpgrade_revertInvalidExistingProfileSettings(
            TemplateDefinitionCollection profileTemplatesToUpdate,
            ProfileDefinitionCollection profileDefinitions,
            ProfileSettingsUpdateCollection profileSettingRegularValuesToUpdate,
            Map<ProfileUniqueIdentifier, Set<IndexedPath>> revertedProfileSettings,
            Map<IndexedPath, ProfileSettingsValue> failedProfileSettings) {

        // The set stays filled across all values of this profile, so a subtree rewrite is not
        // overwritten by a later single revert of one of its paths.
        Set<IndexedPath> silentlyHandledPaths = new HashSet<IndexedPath>();
        
        for(ProfileSettingsValue failedProfileSettingsValue : failedProfileSettings.values()) {
            if(silentlyHandledPaths.contains(failedProfileSettingsValue.getPath())) {
                // path was already set during list-handling
                continue;
            }
            ProfileUniqueIdentifier profileUniqueId = failedProfileSettingsValue.getProfileUniqueId();
            IndexedPath indexedPath = failedProfileSettingsValue.getPath();
            // The template comes from the profile's stored definition, and the default comes from
            // the new template definitions, not from the database.
            String templateId = profileDefinitions.getProfileDefinition(profileUniqueId).getTemplateId();
            TemplateDefinition templateDefinition = profileTemplatesToUpdate.get(templateId);
            // The path is defined directly by the template, so the fix is a plain reset to the
            // template default, recorded in revertedProfileSettings for the change record.
            if(templateDefinition.containsEntry(indexedPath)) {
                TemplateSettingDefinition templateSettingDefinition = templateDefinition.getSettingDefinition(indexedPath);
                String defaultValue = templateSettingDefinition.getDefaultValue();
                profileSettingRegularValuesToUpdate.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPath, defaultValue);

                Set<IndexedPath> revertedProfileSettingsSet = revertedProfileSettings.get(profileUniqueId);
                if(revertedProfileSettingsSet == null) {
                    revertedProfileSettingsSet = new HashSet<IndexedPath>();
                    revertedProfileSettings.put(profileUniqueId, revertedProfileSettingsSet);
                }
                revertedProfileSettingsSet.add(indexedPath);
                continue;
            }

            // handle invalid list sub path

            // if possible get a valid list entry / list count and replace/create the invalid list entries
            try {

                BasicPath basicPath = indexedPath.getBasicPath();

                // A path outside any list that the template does not define is left as it is,
                // without any report.
                if(basicPath.isContainedInList() == true) {

                    BasicPath validListBasicPath = null;
                    // -1 marks that no suitable list was found. It is only used when
                    // validListBasicPath is set.
                    int validListUsedIndices = -1;

                    int[] indexedPathIndices = indexedPath.retrieveListIndices();

                    // find the innermost list whose list count is defined within the template
                    BasicPath parentPath = basicPath;
                    // The search runs from the innermost list outward and stops at the first list
                    // whose count path the template contains. Smaller rewrites are therefore
                    // preferred.
                    for(int i = indexedPathIndices.length - 1; i >= 0; i--) {
                        BasicPath listBasicPath = parentPath.getNextListBasicParentPath();

                        BasicPath listCountBasicPath = listBasicPath.getListCountPathOrNull();
                        IndexedPath listCountIndexedPath = listCountBasicPath.createIndexedPath(i, indexedPathIndices);

                        // A count path known to the template means that list can be rebuilt from
                        // the template's default count and entry defaults.
                        if(templateDefinition.containsEntry(listCountIndexedPath) == true) {
                            // found a valid entry
                            validListBasicPath = listBasicPath;
                            validListUsedIndices = i;
                            break;
                        }
                        parentPath = listBasicPath.getNextListBasicParentPath();
                    }

                    // With a suitable list, the whole list subtree, count and entries, is replaced
                    // with defaults. Without one, only an error is reported.
                    if(validListBasicPath != null) {
                        // replace the list entries by default values
                        settingUpgrade_revertProfileSettingSubTree(profileSettingRegularValuesToUpdate, profileUniqueId, templateDefinition, validListBasicPath, validListUsedIndices, indexedPathIndices, silentlyHandledPaths);
                    } else {
                        // if there is no template list entry, the list is completely invalid
                        ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "list information seems to be incorrect");
                    }
                }
            } catch (SettingPathInconsistencyException e) {
                // A malformed path stops the handling of this value only. The loop goes on with
                // the next failed value.
                ErrorManager.handleException(ErrorEventType.ERROR, LOG_TAG, e);
            }
        }
    }


    /**
     * Rewrites the template defaults for a subtree. At a list node it writes the default count,
     * then recurses into the entry path once per index from 0 up to that count, with one more
     * index in use. At a regular node it writes the default, marks the path as handled, and
     * recurses into its children with the same indices.
     */
    private void settingUpgrade_revertProfileSettingSubTree(ProfileSettingsUpdateCollection profileSettingRegularValuesToUpdate,
            ProfileUniqueIdentifier profileUniqueId,
            TemplateDefinition templateDefinition,
            BasicPath currentBasicPath,
            int indexedPathUsedIndices,
            int[] indexedPathIndices,
            Set<IndexedPath> silentlyHandledPaths) throws SettingPathInconsistencyException {
        if(currentBasicPath.isListNode()) {
            BasicPath listEntryBasicPath = currentBasicPath.getListEntryPathOrNull();

            // get default count
            BasicPath listCountBasicPath = currentBasicPath.getListCountPathOrNull();
            IndexedPath listCountIndexedPath = listCountBasicPath.createIndexedPath(indexedPathUsedIndices, indexedPathIndices);
            TemplateSettingDefinition listCountSettingDefinition = templateDefinition.getSettingDefinition(listCountIndexedPath);
            // parseInt throws an unchecked NumberFormatException if the template's default count
            // is not a decimal integer. That exception is not caught on the way up.
            int defaultCount = Integer.parseInt(listCountSettingDefinition.getDefaultValue());
            
            // store default count in database
            profileSettingRegularValuesToUpdate.addOrReplaceProfileSettingUpdate(profileUniqueId, listCountIndexedPath, defaultCount);

            // iterate over list
            int nextListIndexCount = indexedPathUsedIndices + 1;

            // The array grows only when the next level needs a slot it lacks. For example, length
            // 1 with 1 index in use gives 2 needed, so a new array of length 3 is made and the new
            // slots start at 0.
            if(nextListIndexCount > indexedPathIndices.length) {
                // resize array, to fit if necessary
                int newLength = nextListIndexCount + 1;
                int[] copy = new int[newLength];
                // copy content
                for(int i = 0; i < indexedPathIndices.length; i++) {
                    copy[i] = indexedPathIndices[i];
                }
                // Only the local reference changes. The caller's array stays as it was, and the
                // recursive calls below share the new array.
                indexedPathIndices = copy;
            }


            // A default count of 0 writes only the count, so the list is reset to empty.
            for(int i = 0; i < defaultCount; i++) {
                // modify indices so they can be reused
                indexedPathIndices[nextListIndexCount - 1] = i;

                settingUpgrade_revertProfileSettingSubTree(profileSettingRegularValuesToUpdate, profileUniqueId, templateDefinition, listEntryBasicPath, nextListIndexCount, indexedPathIndices, silentlyHandledPaths);
            }

        } else {
            // regular node

            // create indexed path and get default value
            IndexedPath currentIndexedPath = currentBasicPath.createIndexedPath(indexedPathUsedIndices, indexedPathIndices);
            TemplateSettingDefinition listEntrySettingDefinition = templateDefinition.getSettingDefinition(currentIndexedPath);
            String defaultValue = listEntrySettingDefinition.getDefaultValue();
            
            // add to update collection to replace the invalid entry with the default value
            profileSettingRegularValuesToUpdate.addOrReplaceProfileSettingUpdate(profileUniqueId, currentIndexedPath, defaultValue);
            
            // prevent overwriting
            silentlyHandledPaths.add(currentIndexedPath);

            // recursively replace all sub entries
            for(BasicPath subPath : currentBasicPath.getChildren()) {
                // Children of a regular node share the same index array and the same number of
                // indices in use, because they are not list levels themselves.
                settingUpgrade_revertProfileSettingSubTree(profileSettingRegularValuesToUpdate, profileUniqueId, templateDefinition, subPath, indexedPathUsedIndices, indexedPathIndices, silentlyHandledPaths);
            }
        }
    }

    /**
     * Checks the consistency of the database.<br>
     * <br>
     * The following checks are performed:<br>
     * <ul>
     *  <li>External SettingValueValidator check (on the settings read from the database if default values and settings in the database are used)</li>
     *  <li>Profiles<->Templates<->Settings existence (Existence of respective Settings, Templates and Profiles, no multiple definitions, no missing values)</li>
     * </ul>
     * <br>
     * 
     * @throws SettingConsistencyException thrown if a setting path is unknown or missing, a setting stores an invalid value, a profile, template or setting is stored multiple times or a reference to a profile or template does not exist
     */
    public void checkDatabaseConsistency(SettingsValidator settingsValidator) throws SettingConsistencyException {
        // create transaction
        SettingsDatabaseTransactionCollection queryTransaction = new SettingsDatabaseTransactionCollection(context, operationMode);
        
        // All five tables are read in one run. The checks below then use only these results and
        // throw on the first problem they find.
        TemplatePropertiesQueryTransaction templatePropertiesQueryTransaction = new TemplatePropertiesQueryTransaction();
        ProfilesToTemplatesQueryTransaction profilePropertiesQueryTransaction = new ProfilesToTemplatesQueryTransaction();
        GlobalSettingsQueryTransaction globalSettingsQueryTransaction = new GlobalSettingsQueryTransaction();
        ProfileTemplatesQueryTransaction templatesSettingsQueryTransaction = new ProfileTemplatesQueryTransaction();
        ProfileSettingsQueryTransaction profileSettingsQueryTransaction = new ProfileSettingsQueryTransaction();
        
        // add queries to transaction
        queryTransaction.addTransaction(templatePropertiesQueryTransaction);
        queryTransaction.addTransaction(profilePropertiesQueryTransaction);
        queryTransaction.addTransaction(globalSettingsQueryTransaction);
        queryTransaction.addTransaction(templatesSettingsQueryTransaction);
        queryTransaction.addTransaction(profileSettingsQueryTransaction);
        
        // run all queries within one transaction
        queryTransaction.run();

        // get results
        TemplatePropertiesDatabaseEntryCollection templatePropertiesDatabaseEntries = templatePropertiesQueryTransaction.getResult();
        ProfilesToTemplatesDatabaseEntryCollection profilePropertiesDatabaseEntries = profilePropertiesQueryTransaction.getResult();
        GlobalSettingsDatabaseEntryCollection globalSettingsDatabaseEntries = globalSettingsQueryTransaction.getResult();
        ProfileTemplatesDatabaseEntryCollection templateSettingsDatabaseEntries = templatesSettingsQueryTransaction.getResult();
        ProfileSettingsDatabaseEntryCollection profileSettingsDatabaseEntries = profileSettingsQueryTransaction.getResult();
        
        // index the results and check for multiple definitions
        Map<String, TemplatePropertiesDatabaseEntry> templateProperties = new HashMap<String, TemplatePropertiesDatabaseEntry>();
        for(TemplatePropertiesDatabaseEntry templatePropertiesDatabaseEntry : templatePropertiesDatabaseEntries) {
            // Map.put returns the previous value, so a non-null result means the same template id
            // occurs twice.
            if(templateProperties.put(templatePropertiesDatabaseEntry.getTemplateId(), templatePropertiesDatabaseEntry) != null) {
                throw new SettingConsistencyException(ConsistencyErrorType.PATH_IS_DEFINED_MULTIPLE_TIMES, "", String.format("Template is defined multiple times (%s)", templatePropertiesDatabaseEntry.getTemplateId()));
            }
        }
        Map<ProfileUniqueIdentifier, ProfilesToTemplatesDatabaseEntry> profileProperties = new HashMap<ProfileUniqueIdentifier, ProfilesToTemplatesDatabaseEntry>();
        for(ProfilesToTemplatesDatabaseEntry profilePropertiesDatabaseEntry : profilePropertiesDatabaseEntries) {
            // Profile rows are indexed by profile identifier, and duplicates are detected through
            // put in the same way.
            if(profileProperties.put(profilePropertiesDatabaseEntry.getProfileUniqueId(), profilePropertiesDatabaseEntry) != null) {
                throw new SettingConsistencyException(ConsistencyErrorType.PATH_IS_DEFINED_MULTIPLE_TIMES, "", String.format("Profile is defined multiple times (%s)", profilePropertiesDatabaseEntry.getProfileUniqueId()));
            }
        }
        GlobalSettingsValueCollection globalSettings = new GlobalSettingsValueCollection();
        GlobalSettingsValueCollection globalDefaultSettings = new GlobalSettingsValueCollection();
        // Values and defaults are gathered into separate collections, so each can later be
        // validated with its own set as context.
        for(GlobalSettingsDatabaseEntry globalSettingsDatabaseEntry : globalSettingsDatabaseEntries) {
            globalSettings.addGlobalSetting(globalSettingsDatabaseEntry.getPath(), globalSettingsDatabaseEntry.getValue());
            globalDefaultSettings.addGlobalSetting(globalSettingsDatabaseEntry.getPath(), globalSettingsDatabaseEntry.getDefaultValue());
        }
        Map<String, Map<IndexedPath, String>> templateSettings = new HashMap<String, Map<IndexedPath, String>>();
        for(ProfileTemplatesDatabaseEntry templateSettingsDatabaseEntry : templateSettingsDatabaseEntries) {
            Map<IndexedPath, String> specificTemplateSettings = templateSettings.get(templateSettingsDatabaseEntry.getTemplateId());
            if(specificTemplateSettings == null) {
                specificTemplateSettings = new HashMap<IndexedPath, String>();
                templateSettings.put(templateSettingsDatabaseEntry.getTemplateId(), specificTemplateSettings);
            }
            // Duplicates are detected per template. The same path in two different templates is
            // allowed.
            if(specificTemplateSettings.put(templateSettingsDatabaseEntry.getPath(), templateSettingsDatabaseEntry.getValue()) != null) {
                throw new SettingConsistencyException(ConsistencyErrorType.PATH_IS_DEFINED_MULTIPLE_TIMES, "", String.format("Template setting path is in use multiple times within a template (%s)", templateSettingsDatabaseEntry.getPath().getPathAsString()));
            }
        }

        // This collection holds all profile values and is passed as context to the profile
        // validators below.
        DatabaseCheckProfileSettingsValueCollection profileSettingsCollectionNeededForValidation = new DatabaseCheckProfileSettingsValueCollection();

        Map<ProfileUniqueIdentifier, Map<IndexedPath, String>> profileSettings = new HashMap<ProfileUniqueIdentifier, Map<IndexedPath, String>>();
        for(ProfileSettingsDatabaseEntry profileSettingsDatabaseEntry : profileSettingsDatabaseEntries) {
            profileSettingsCollectionNeededForValidation.addProfileSettingResult(profileSettingsDatabaseEntry.getProfileUniqueId(), profileSettingsDatabaseEntry.getPath(), profileSettingsDatabaseEntry.getValue());

            Map<IndexedPath, String> specificProfileSettings = profileSettings.get(profileSettingsDatabaseEntry.getProfileUniqueId());
            if(specificProfileSettings == null) {
                specificProfileSettings = new HashMap<IndexedPath, String>();
                profileSettings.put(profileSettingsDatabaseEntry.getProfileUniqueId(), specificProfileSettings);
            }
            // Duplicates are detected per profile, in the same way as template settings.
            if(specificProfileSettings.put(profileSettingsDatabaseEntry.getPath(), profileSettingsDatabaseEntry.getValue()) != null) {
                throw new SettingConsistencyException(ConsistencyErrorType.PATH_IS_DEFINED_MULTIPLE_TIMES, "", String.format("Profile setting path is in use multiple times within a profile (%s)", profileSettingsDatabaseEntry.getPath().getPathAsString()));
            }
        }

        // check database consistency using external objects
        ValidityCheckSettingsAccessInterface settingsAccess = new ValidityCheckSettingsAccessInterface() {

            @Override
            public String readProfileStringValue(ProfileUniqueIdentifier profileUniqueId, IndexedPath settingSubPath) throws EntryNotFoundException {
                // A profile with no settings at all throws EntryNotFoundException. A missing path
                // within a known profile returns null from Map.get instead.
                Map<IndexedPath, String> specificProfileSettings = profileSettings.get(profileUniqueId);
                if(specificProfileSettings == null) {
                    throw new EntryNotFoundException(new ProfileUniqueKey(profileUniqueId, settingSubPath));
                }
                return specificProfileSettings.get(settingSubPath);
            }

            @Override
            public int readProfileIntValue(ProfileUniqueIdentifier profileUniqueId, IndexedPath settingSubPath) throws EntryNotFoundException, InvalidConversionException {
                String stringValue = readProfileStringValue(profileUniqueId, settingSubPath);
                try {
                    // A null from a missing path makes parseInt throw NumberFormatException, which
                    // is reported as InvalidConversionException in the same way as non-numeric
                    // text.
                    return Integer.parseInt(stringValue);
                } catch(NumberFormatException e) {
                    throw new InvalidConversionException();
                }
            }

            @Override
            public String readGlobalStringValue(IndexedPath settingPath) throws EntryNotFoundException {
                try {
                    // SettingNotFoundException from the value collection is turned into the
                    // EntryNotFoundException the interface declares, keyed by a GlobalUniqueKey.
                    return globalSettings.getValue(settingPath);
                } catch(SettingNotFoundException e2) {
                    throw new EntryNotFoundException(new GlobalUniqueKey(settingPath));
                }
            }

            @Override
            public int readGlobalIntValue(IndexedPath settingPath) throws EntryNotFoundException, InvalidConversionException {
                String stringValue = readGlobalStringValue(settingPath);
                try {
                    return Integer.parseInt(stringValue);
                } catch(NumberFormatException e) {
                    throw new InvalidConversionException();
                }
            }

            @Override
            public List<ProfileUniqueIdentifier> readExistingProfileUniqueIds() {
                List<ProfileUniqueIdentifier> result = new LinkedList<ProfileUniqueIdentifier>();
                List<ProfilesToTemplatesDatabaseEntry> profileDefinitions = new LinkedList<ProfilesToTemplatesDatabaseEntry>();
                profileDefinitions.addAll(profileProperties.values());
                // Profile ids are returned in ascending list order. The subtraction comparator
                // works as long as list orders stay far from the int limits.
                Collections.sort(profileDefinitions, new Comparator<ProfilesToTemplatesDatabaseEntry>() {
                    @Override
                    public int compare(ProfilesToTemplatesDatabaseEntry lhs, ProfilesToTemplatesDatabaseEntry rhs) {
                        return lhs.getListOrder() - rhs.getListOrder();
                    }
                });
                for(ProfilesToTemplatesDatabaseEntry entry : profileDefinitions) {
                    result.add(entry.getProfileUniqueId());
                }

                return result;
            }
        };

        // check the global setting values on correctness
        for(GlobalSettingsValue globalSettingsValue : globalSettings) {
            // Each global value is validated against its definition. Only a
            // ValidityCheckFailedExceptionCollection is turned into a SettingConsistencyException
            // here.
            SettingsElementDefinition settingDefinition = settingsValidator.getGlobalSettingElementDefinition(globalSettingsValue.getPath().getBasicPath());
            try {
                settingDefinition.checkGlobalSettingValidity(globalSettingsValue.getPath(), globalSettingsValue.getValue(), settingsAccess, globalSettings);
            } catch (ValidityCheckFailedExceptionCollection e) {
                throw new SettingConsistencyException(ConsistencyErrorType.PATH_IS_DEFINED_MULTIPLE_TIMES, "", String.format("Global setting stores invalid value (%s, %s, %s)", globalSettingsValue.getPath(), globalSettingsValue.getValue(), e.getInternalErrorDescription()));
            }
        }
        // Stored defaults are validated like the values, with the defaults collection as context,
        // so a default may only depend on other defaults.
        for(GlobalSettingsValue globalSettingsValue : globalDefaultSettings) {
            SettingsElementDefinition settingDefinition = settingsValidator.getGlobalSettingElementDefinition(globalSettingsValue.getPath().getBasicPath());
            try {
                settingDefinition.checkGlobalSettingValidity(globalSettingsValue.getPath(), globalSettingsValue.getValue(), settingsAccess, globalDefaultSettings);
            } catch (ValidityCheckFailedExceptionCollection e) {
                throw new SettingConsistencyException(ConsistencyErrorType.PATH_IS_DEFINED_MULTIPLE_TIMES, "", String.format("Global setting stores invalid default value (%s, %s, %s)", globalSettingsValue.getPath(), globalSettingsValue.getValue(), e.getInternalErrorDescription()));
            }
        }

        // check that all global settings exist
        for(SettingsElementDefinition globalSettingDefinition : settingsValidator.getGlobalElementDefinitionIterator()) {
            BasicPath basicPath = globalSettingDefinition.getBasicPath();

            // Existence is checked only for settings outside lists. List nodes and settings inside
            // lists have no fixed indexed path.
            if(globalSettingDefinition.getIsList() == true) {
                // list nodes are skipped
                ManagedLog.d(LOG_TAG, "Skipping list node: %s", basicPath);
                continue;
            }

            if(globalSettingDefinition.getIsContainedInList() == true) {
                // settings within lists are skipped
                continue;
            }

            try {
                IndexedPath indexedPath = basicPath.createIndexedPath();

                try {
                    // let GlobalSettings throw the error
                    globalSettings.getEntry(indexedPath);
                } catch(SettingNotFoundException e1) {
                    throw new SettingConsistencyException(ConsistencyErrorType.UNKNOWN_PATH, "", String.format("Global setting is missing (%s)", indexedPath));
                }
            } catch(SettingPathInconsistencyException e1) {
                throw new SettingConsistencyException(ConsistencyErrorType.UNKNOWN_PATH, "", String.format("Internal error: Setting path is malformed (%s)", e1.getInternalErrorDescription()));
            }
        }
        for(Entry<String, Map<IndexedPath, String>> templateSettings2 : templateSettings.entrySet()) {
            for(Entry<IndexedPath, String> entry : templateSettings2.getValue().entrySet()) {
                IndexedPath indexedPath = entry.getKey();
                // The returned definition is discarded. Only what the lookup throws for a stored
                // template path matters here.
                settingsValidator.getProfileSettingElemenDefinition(indexedPath.getBasicPath());
            }
        }
        for(SettingsElementDefinition profileSettingDefinition : settingsValidator.getProfileElementDefinitionIterator()) {
            BasicPath basicPath = profileSettingDefinition.getBasicPath();

            if(profileSettingDefinition.getIsList() == true) {
                // list nodes are skipped
                ManagedLog.d(LOG_TAG, "Skipping list node: %s", basicPath);
                continue;
            }

            if(profileSettingDefinition.getIsContainedInList() == true) {
                // settings within lists are skipped
                continue;
            }

            try {
                IndexedPath indexedPath = basicPath.createIndexedPath();

                // Every stored template must contain every profile path that is outside any list.
                for(Entry<String, Map<IndexedPath, String>> templateSettings2 : templateSettings.entrySet()) {
                    if(templateSettings2.getValue().containsKey(indexedPath) == false) {
                        throw new SettingConsistencyException(ConsistencyErrorType.UNKNOWN_PATH, "", String.format("Template setting is missing (%s, %s)", templateSettings2.getKey(), indexedPath));
                    }
                }
            } catch(SettingPathInconsistencyException e1) {
                throw new SettingConsistencyException(ConsistencyErrorType.UNKNOWN_PATH, "", String.format("Internal error: Setting path is malformed (%s)", e1.getInternalErrorDescription()));
            }
        }
        // check profile settings consistency
        for(Entry<ProfileUniqueIdentifier, Map<IndexedPath, String>> profileSettings2 : profileSettings.entrySet()) {
            ProfileUniqueIdentifier profileUniqueId = profileSettings2.getKey();
            for(Entry<IndexedPath, String> entry : profileSettings2.getValue().entrySet()) {
                IndexedPath indexedPath = entry.getKey();
                // get definition by path
                SettingsElementDefinition settingDefinition = settingsValidator.getProfileSettingElemenDefinition(indexedPath.getBasicPath());
                try {
                    // Every profile value is validated with the profile collection and the
                    // settings access as context.
                    settingDefinition.checkProfileSettingValidity(profileUniqueId, indexedPath, entry.getValue(), settingsAccess, profileSettingsCollectionNeededForValidation);
                } catch (ValidityCheckFailedExceptionCollection e) {
                    throw new SettingConsistencyException(ConsistencyErrorType.PATH_IS_DEFINED_MULTIPLE_TIMES, "", String.format("Profile setting stores invalid value (%s, %s, %s, %s)", profileUniqueId, indexedPath, entry.getValue(), e.getInternalErrorDescription()));
                }
            }
        }
        for(SettingsElementDefinition profileSettingDefinition : settingsValidator.getProfileElementDefinitionIterator()) {
            BasicPath basicPath = profileSettingDefinition.getBasicPath();

            if(profileSettingDefinition.getIsList() == true) {
                // list nodes are skipped
                ManagedLog.d(LOG_TAG, "Skipping list node: %s", basicPath);
                continue;
            }

            if(profileSettingDefinition.getIsContainedInList() == true) {
                // settings within lists are skipped
                continue;
            }

            try {
                IndexedPath indexedPath = basicPath.createIndexedPath();

                // Every profile that has settings must hold every profile path outside any list.
                for(Entry<ProfileUniqueIdentifier, Map<IndexedPath, String>> profileEntry : profileSettings.entrySet()) {
                    if(profileEntry.getValue().containsKey(indexedPath) == false) {
                        throw new SettingConsistencyException(ConsistencyErrorType.UNKNOWN_PATH, "", String.format("Profile setting is missing (%s, %s)", profileEntry.getKey(), indexedPath));
                    }
                }
            } catch (SettingPathInconsistencyException e1) {
                throw new SettingConsistencyException(ConsistencyErrorType.UNKNOWN_PATH, "", String.format("Internal error: Setting path is malformed (%s)", e1.getInternalErrorDescription()));
            }
        }

        // check for unused template definitions and unused templates
        for(Entry<String, TemplatePropertiesDatabaseEntry> templatePropertiesEntry : templateProperties.entrySet()) {
            TemplatePropertiesDatabaseEntry templateDefinition = templatePropertiesEntry.getValue();
            // A template definition without any stored settings is an error.
            if(templateSettings.containsKey(templateDefinition.getTemplateId()) == false) {
                throw new SettingConsistencyException(ConsistencyErrorType.UNKNOWN_PROFILE_ID, "", String.format("Template does not store settings (%s)", templateDefinition.getTemplateId()));
            }
        }
        for(Entry<String, Map<IndexedPath, String>> templateSettingsEntry : templateSettings.entrySet()) {
            String templateId = templateSettingsEntry.getKey();
            // The reverse also holds: template settings need a stored template definition.
            if(templateProperties.containsKey(templateId) == false) {
                throw new SettingConsistencyException(ConsistencyErrorType.UNKNOWN_PROFILE_ID, "", String.format("Template settings in use without template definition (%s)", templateId));
            }
        }

        // check for unused profile definitions
        for(Entry<ProfileUniqueIdentifier, ProfilesToTemplatesDatabaseEntry> profilePropertiesEntry : profileProperties.entrySet()) {
            ProfilesToTemplatesDatabaseEntry profileDefinition = profilePropertiesEntry.getValue();
            // Every profile must reference a template that still has a definition.
            if(templateProperties.containsKey(profileDefinition.getTemplateId()) == false) {
                throw new SettingConsistencyException(ConsistencyErrorType.UNKNOWN_PROFILE_ID, "", String.format("Profile references unknown template (%s, %s)", profileDefinition.getProfileUniqueId(), profileDefinition.getTemplateId()));
            }
        }
        for(Entry<ProfileUniqueIdentifier, ProfilesToTemplatesDatabaseEntry> profilePropertiesEntry : profileProperties.entrySet()) {
            ProfilesToTemplatesDatabaseEntry profileDefinition = profilePropertiesEntry.getValue();
            // A profile definition without stored settings fails here. The loop below checks the
            // opposite direction.
            if(profileSettings.containsKey(profileDefinition.getProfileUniqueId()) == false) {
                throw new SettingConsistencyException(ConsistencyErrorType.UNKNOWN_PROFILE_ID, "", String.format("Profile does not store settings (%s)", profileDefinition.getProfileUniqueId()));
            }
        }
        for(Entry<ProfileUniqueIdentifier, Map<IndexedPath, String>> profileSettingsEntry : profileSettings.entrySet()) {
            ProfileUniqueIdentifier profileUniqueId = profileSettingsEntry.getKey();
            if(profileProperties.containsKey(profileUniqueId) == false) {
                throw new SettingConsistencyException(ConsistencyErrorType.UNKNOWN_PROFILE_ID, "", String.format("Profile settings in use without profile definition (%s)", profileUniqueId));
            }
        }
    }

    /**
     * Creates a new profile definition entry in the database
     * 
     * @param currentProfileGlobalSettingIndexedPath indexed path of the global setting containing the current profile id
     * @param templateId for this profile
     * @param profileNameByUser name of the profile
     * 
     * @throws SettingConsistencyException 
     * @throws SettingsDatabaseException if no settings are stored for the template
     * @throws ValidityCheckFailedException if profileNameByUser is not valid
     */
    public ProfileDefinition createProfileDefinition(IndexedPath currentProfileGlobalSettingIndexedPath, 
            String templateId, String profileNameByUser) throws SettingConsistencyException, SettingsDatabaseException, ValidityCheckFailedException {
        // check profileNameByUser
        if (TextUtils.isEmpty(profileNameByUser) == true) {
            String developerComment = "The profile name is not allowed to be empty";
            throw new ValidityCheckFailedException(null, (UniqueKey) null, profileNameByUser, StringFormatter.getString(R.string.error_message_profile_name_is_empty), developerComment);
        }

        // create query transaction
        SettingsDatabaseTransactionCollection readTransactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        GlobalSettingsQueryTransaction globalSettingsQueryTransaction = new GlobalSettingsQueryTransaction();
        ProfilesToTemplatesQueryTransaction profilesToTemplatesQueryTransaction = new ProfilesToTemplatesQueryTransaction();
        // The template query is filtered by templateId, so only this template's settings are read.
        ProfileTemplatesQueryTransaction profileTemplatesQueryTransaction = new ProfileTemplatesQueryTransaction(templateId);
        readTransactionCollection.addTransaction(globalSettingsQueryTransaction);
        readTransactionCollection.addTransaction(profilesToTemplatesQueryTransaction);
        readTransactionCollection.addTransaction(profileTemplatesQueryTransaction);
        readTransactionCollection.run();

        // collect query result
        GlobalSettingsDatabaseEntryCollection globalSettings = globalSettingsQueryTransaction.getResult();
        ProfilesToTemplatesDatabaseEntryCollection profileDefinitionSettings = profilesToTemplatesQueryTransaction.getResult();
        ProfileTemplatesDatabaseEntryCollection templateSettings = profileTemplatesQueryTransaction.getResult();

        // No rows for the template means it is unknown, and nothing is written.
        if (templateSettings.size() == 0) {
            throw new SettingsDatabaseException(DatabaseExceptionType.CONSISTENCY_EXCEPTION, "No settings found for templateId: %s", templateId);
        }

        // check that there is no existing profile definition with the same profileNameByUser
        for(ProfilesToTemplatesDatabaseEntry profilesToTemplatesDatabaseEntry : profileDefinitionSettings) {
            // Names are compared with exact, case-sensitive equality against every stored profile.
            if(profileNameByUser.equals(profilesToTemplatesDatabaseEntry.getProfileNameByUser())) {
                throw new ValidityCheckFailedException(null, (UniqueKey) null, profileNameByUser, StringFormatter.getString(R.string.error_message_profile_name_is_not_unique), "The profile name is not unique");
            }
        }

        // find highest used unique id
        ArrayList<Integer> existingUniqueIds = new ArrayList<Integer>(profileDefinitionSettings.size());
        for(ProfilesToTemplatesDatabaseEntry entry : profileDefinitionSettings) {
            existingUniqueIds.add(entry.getId());
        }
        int nextUniqueId = getNextUniqueProfileUniqueIntegerId(existingUniqueIds);
        // The identifier is fetched or created from the new number and the template id.
        ProfileUniqueIdentifier nextProfileUniqueId = ProfileUniqueIdentifier.getOrCreate(nextUniqueId, templateId);
        
        // create profile definition collection
        ProfileDefinitionCollection profileDefinitionCollection = new ProfileDefinitionCollection();
        // The list order is the new number and the list index is the current profile count. For
        // example, with three stored profiles the new profile gets index 3.
        ProfileDefinition profileDefinition = new ProfileDefinition(nextProfileUniqueId, templateId, nextUniqueId, profileDefinitionSettings.size(), profileNameByUser);
        profileDefinitionCollection.addProfileDefinition(profileDefinition);

        // check for consistency breach
        {
            for(ProfilesToTemplatesDatabaseEntry profilesToTemplatesDatabaseEntry : profileDefinitionSettings) {
                boolean consistencyBreached = false;

                String errorMessage = null;
                String userErrorMessage = "Profile definitions values are not unique";

                if(profilesToTemplatesDatabaseEntry.getProfileUniqueId().equals(profileDefinition.getProfileUniqueId())) {
                    errorMessage = "profileUniqueId is in use multiple times";
                }
                if(profilesToTemplatesDatabaseEntry.getListOrder() == profileDefinition.getListOrder()) {
                    errorMessage = "listOrder is in use multiple times";
                }
                if(profilesToTemplatesDatabaseEntry.getProfileNameByUser().equals(profileDefinition.getProfileNameByUser())) {
                    errorMessage = "profileNameByUser is in use multiple times";
                }

                if(consistencyBreached == true) {
                    throw new SettingConsistencyException(ConsistencyErrorType.PATH_IS_DEFINED_MULTIPLE_TIMES, userErrorMessage, errorMessage);
                }
            }
        }
        
        // create profile settings collection
        ProfileSettingsUpdateCollection profileSettingsToUpdate = new ProfileSettingsUpdateCollection();
        // The new profile starts with the template's stored values, one row per template setting.
        for(ProfileTemplatesDatabaseEntry entry : templateSettings) {
            try {
                profileSettingsToUpdate.addProfileSettingUpdate(nextProfileUniqueId, entry.getPath(), entry.getValue());
            } catch (SettingConsistencyException e) {
                // A path that appears twice within the template is reported as a
                // DuplicateEntryException for that entry.
                throw new DuplicateEntryException(entry.getUniqueKey());
            }
        }
        
        // create update transaction collection
        SettingsDatabaseTransactionCollection writeCollection = new SettingsDatabaseTransactionCollection(context, operationMode);

        // add profile definition updates
        ProfilesToTemplatesUpdateTransaction profileDefinitionTransaction = new ProfilesToTemplatesUpdateTransaction(UpdateType.UPDATE_VALUES, profileDefinitionCollection);
        writeCollection.addTransaction(profileDefinitionTransaction);

        // add profile settings update
        ProfileSettingsUpdateTransaction profileSettingsTransaction = new ProfileSettingsUpdateTransaction(UpdateType.UPDATE_VALUES, profileSettingsToUpdate, false);
        writeCollection.addTransaction(profileSettingsTransaction);

        // update current profile id if there is no current profile id
        boolean resetCurrentProfile;
        try {
            GlobalSettingsDatabaseEntry currentProfileEntry = globalSettings.getEntry(GlobalSettingsDatabaseEntry.createUniqueKey(currentProfileGlobalSettingIndexedPath));
            ProfileUniqueIdentifier currentProfileUniqueId = ProfileUniqueIdentifier.get(currentProfileEntry.getStringValue());
            // A stored INVALID_PROFILE_UNIQUE_ID, for example after the last profile was deleted,
            // makes the new profile the current one.
            if(currentProfileUniqueId == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
                resetCurrentProfile = true;
            } else {
                resetCurrentProfile = false;
            }
        } catch (EntryNotFoundException e) {
            // A missing current-profile entry is only a warning. The new profile is then made
            // current.
            ErrorManager.handleException(ErrorEventType.WARNING, LOG_TAG, e);
            resetCurrentProfile = true;
        }
        if(resetCurrentProfile == true) {
            // set current profile unique id
            GlobalSettingsValueCollection globalUpdateValues = new GlobalSettingsValueCollection();
            globalUpdateValues.addGlobalSetting(currentProfileGlobalSettingIndexedPath, nextProfileUniqueId.toString());

            GlobalSettingsUpdateTransaction globalUpdateTransaction = new GlobalSettingsUpdateTransaction(UpdateType.UPDATE_VALUES, globalUpdateValues);
            // The current-profile update joins the same run as the profile rows, so all of them
            // are written together.
            writeCollection.addTransaction(globalUpdateTransaction);
        }
        
        // update database
        writeCollection.run();

        // return profile definition
        return profileDefinition;
    }

    /**
     * Returns one above the highest id in the list, with 0 as the floor. For example, [3, 7] gives
     * 8, and an empty list gives 1. Negative ids never raise the result above 1.
     */
    public static int getNextUniqueProfileUniqueIntegerId(List<Integer> existingUniqueIds) {
        // find highest used unique id
        int maxId = 0;
        for(int existingUniqueId : existingUniqueIds) {
            if(maxId < existingUniqueId) {
                maxId = existingUniqueId;
            }
        }
        int nextUniqueId = maxId + 1;
        return nextUniqueId;
    }

    /**
     * Creates a new profile definition entry in the database by cloning the settings of another profile definition
     * 
     * @param profileDefinitionToClone specifying the profile which should get cloned
     * @param profileNameByUser name of the new profile
     * 
     * @throws SettingConsistencyException if the profile to clone is not stored
     * @throws ValidityCheckFailedException if profileNameByUser is not valid
     */
    public ProfileDefinition cloneProfileDefinition(ProfileDefinition profileDefinitionToClone, String profileNameByUser) throws SettingConsistencyException, ValidityCheckFailedException {
        // check profileNameByUser
        if (TextUtils.isEmpty(profileNameByUser) == true) {
            String developerComment = "The profile name is not allowed to be empty";
            throw new ValidityCheckFailedException(null, (UniqueKey) null, profileNameByUser, StringFormatter.getString(R.string.error_message_profile_name_is_empty), developerComment);
        }

        // create query transaction
        SettingsDatabaseTransactionCollection readTransactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        // Only the settings of the profile being cloned are read, filtered by its identifier.
        ProfileSettingsQueryTransaction profileSettingsQueryTransaction = new ProfileSettingsQueryTransaction(profileDefinitionToClone.getProfileUniqueId());
        ProfilesToTemplatesQueryTransaction profilesToTemplatesQueryTransaction = new ProfilesToTemplatesQueryTransaction();
        readTransactionCollection.addTransaction(profileSettingsQueryTransaction);
        readTransactionCollection.addTransaction(profilesToTemplatesQueryTransaction);
        readTransactionCollection.run();

        // collect query result
        ProfileSettingsDatabaseEntryCollection profileSettings = profileSettingsQueryTransaction.getResult();
        ProfilesToTemplatesDatabaseEntryCollection profileDefinitionSettings = profilesToTemplatesQueryTransaction.getResult();

        // check that there is no existing profile definition with the same profileNameByUser and check if profileDefinitionToClone is stored
        boolean profileToCloneExists = false;
        for(ProfilesToTemplatesDatabaseEntry profilesToTemplatesDatabaseEntry : profileDefinitionSettings) {
            if(profileNameByUser.equals(profilesToTemplatesDatabaseEntry.getProfileNameByUser()) == true) {
                throw new ValidityCheckFailedException(null, (UniqueKey) null, profileNameByUser, StringFormatter.getString(R.string.error_message_profile_name_is_not_unique), "The profile name is not unique");
            }
            // The source profile must exist. Identifiers are compared by reference with ==, as in
            // the rest of this class.
            if(profileDefinitionToClone.getProfileUniqueId() == profilesToTemplatesDatabaseEntry.getProfileUniqueId()) {
                profileToCloneExists = true;
            }
        }
        
        if(profileToCloneExists == false) {
            String errorMessage = "Profile to clone is not stored in the settings database";
            throw new SettingConsistencyException(ConsistencyErrorType.UNKNOWN_PROFILE_ID, errorMessage, String.format("%s (%s)", errorMessage, profileDefinitionToClone.getProfileUniqueId()));
        }
        
        // find highest used unique id
        int maxId = 0;
        for(ProfilesToTemplatesDatabaseEntry profilesToTemplatesDatabaseEntry : profileDefinitionSettings) {
            if(maxId < profilesToTemplatesDatabaseEntry.getId()) {
                maxId = profilesToTemplatesDatabaseEntry.getId();
            }
        }
        int nextUniqueId = maxId + 1;
        ProfileUniqueIdentifier nextProfileUniqueId = ProfileUniqueIdentifier.getOrCreate(nextUniqueId, profileDefinitionToClone.getTemplateId());
        
        // create profile definition collection
        ProfileDefinitionCollection profileDefinitionCollection = new ProfileDefinitionCollection();
        // The clone keeps the source's template id. Its list index is the current profile count,
        // which places it at the end.
        ProfileDefinition profileDefinition = new ProfileDefinition(nextProfileUniqueId, profileDefinitionToClone.getTemplateId(), nextUniqueId, profileDefinitionSettings.size(), profileNameByUser);
        profileDefinitionCollection.addProfileDefinition(profileDefinition);

        // check for consistency breach
        {
            for(ProfilesToTemplatesDatabaseEntry profilesToTemplatesDatabaseEntry : profileDefinitionSettings) {
                boolean consistencyBreached = false;

                String errorMessage = null;
                String userErrorMessage = "Profile definitions values are not unique";

                if(profilesToTemplatesDatabaseEntry.getProfileUniqueId().equals(profileDefinition.getProfileUniqueId())) {
                    errorMessage = "profileUniqueId is in use multiple times";
                }
                if(profilesToTemplatesDatabaseEntry.getListOrder() == profileDefinition.getListOrder()) {
                    errorMessage = "listOrder is in use multiple times";
                }
                if(profilesToTemplatesDatabaseEntry.getProfileNameByUser().equals(profileDefinition.getProfileNameByUser())) {
                    errorMessage = "profileNameByUser is in use multiple times";
                }

                if(consistencyBreached == true) {
                    throw new SettingConsistencyException(ConsistencyErrorType.PATH_IS_DEFINED_MULTIPLE_TIMES, userErrorMessage, errorMessage);
                }
            }
        }

        // create profile settings collection
        ProfileSettingsUpdateCollection profileSettingsToUpdate = new ProfileSettingsUpdateCollection();
        // The source profile's stored values are copied, not the template defaults, so the user's
        // changes carry over to the clone.
        for(ProfileSettingsDatabaseEntry entry : profileSettings) {
            try {
                profileSettingsToUpdate.addProfileSettingUpdate(nextProfileUniqueId, entry.getPath(), entry.getValue());
            } catch (SettingConsistencyException e) {
                throw new DuplicateEntryException(entry.getUniqueKey());
            }
        }

        // create update transaction collection
        SettingsDatabaseTransactionCollection writeCollection = new SettingsDatabaseTransactionCollection(context, operationMode);

        // add profile definition updates
        ProfilesToTemplatesUpdateTransaction profileDefinitionTransaction = new ProfilesToTemplatesUpdateTransaction(UpdateType.UPDATE_VALUES, profileDefinitionCollection);
        writeCollection.addTransaction(profileDefinitionTransaction);

        // add profile settings update
        ProfileSettingsUpdateTransaction profileSettingsTransaction = new ProfileSettingsUpdateTransaction(UpdateType.UPDATE_VALUES, profileSettingsToUpdate, false);
        writeCollection.addTransaction(profileSettingsTransaction);

        // execute all operations
        writeCollection.run();

        // return profile definition
        return profileDefinition;
    }

    /**
     * Moves the specified profile to the given list index and readjusts the other profile definitions to be consistent
     * 
     * @param profileDefinition to shift
     * @param newListIndex new list index
     * 
     * @throws SettingConsistencyException if the profile is not stored or the list index is invalid
     */
    public void shiftListPositionOfProfileDefinition(ProfileDefinition profileDefinition, int newListIndex) throws SettingConsistencyException {
        // create query transaction
        SettingsDatabaseTransactionCollection readTransactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        // Only the profiles-to-templates rows are needed. Nothing else is read.
        ProfilesToTemplatesQueryTransaction profilesToTemplatesQueryTransaction = new ProfilesToTemplatesQueryTransaction();
        readTransactionCollection.addTransaction(profilesToTemplatesQueryTransaction);
        readTransactionCollection.run();

        // collect query result
        ProfilesToTemplatesDatabaseEntryCollection profileDefinitionSettings = profilesToTemplatesQueryTransaction.getResult();

        // find entry for current profileDefinition position
        {
            // find profile to shift
            boolean sourceFound = false;
            ProfilesToTemplatesDatabaseEntry sourceEntry = null;

            int targetIndex = newListIndex;

            ArrayList<ProfilesToTemplatesDatabaseEntry> sortedEntries = new ArrayList<ProfilesToTemplatesDatabaseEntry>(profileDefinitionSettings.size());
            for (ProfilesToTemplatesDatabaseEntry entry : profileDefinitionSettings) {
                // Looks up the stored row for the profile to move while copying all rows into a
                // list for sorting.
                if(profileDefinition.getProfileUniqueId() == entry.getProfileUniqueId()) {
                    sourceFound = true;
                    sourceEntry = entry;
                }
                sortedEntries.add(entry);
            }
            if(sourceFound == false) {
                // the profile to shift is not stored
                String baseMessage = "Profile to shift is not stored within the database";
                String userMessage = String.format(baseMessage + " (%s)", profileDefinition.getProfileNameByUser());
                String internalMessage = String.format(baseMessage + " (%s, %s)", profileDefinition.getProfileUniqueId(), profileDefinition.getProfileNameByUser());
                throw new SettingConsistencyException(ConsistencyErrorType.UNKNOWN_PROFILE_ID, userMessage, internalMessage);
            }

            // The target must be an existing position. For example, with 4 profiles only indices 0
            // to 3 pass.
            if(newListIndex >= sortedEntries.size()) {
                // target index is not part of the current list
                String baseMessage = "Profile should get shifted to invalid position";
                String userMessage = String.format(baseMessage + " (%s)", profileDefinition.getProfileNameByUser());
                String internalMessage = String.format(baseMessage + " (%d, %s, %s)", newListIndex, profileDefinition.getProfileUniqueId(), profileDefinition.getProfileNameByUser());
                throw new SettingConsistencyException(ConsistencyErrorType.UNKNOWN_PATH, userMessage, internalMessage);
            }

            // resort list
            Collections.sort(sortedEntries, new Comparator<ProfilesToTemplatesDatabaseEntry>() {
                @Override
                public int compare(ProfilesToTemplatesDatabaseEntry lhs, ProfilesToTemplatesDatabaseEntry rhs) {
                    return lhs.getListOrder() - rhs.getListOrder();
                }
            });

            // get index of the source entry
            int sourceIndex = sortedEntries.indexOf(sourceEntry);
            ProfilesToTemplatesDatabaseEntry targetEntry = sortedEntries.get(targetIndex);
            
            if(sourceIndex == targetIndex) {
                // nothing to do, profile is already at the requested position
                ManagedLog.i(LOG_TAG, "Profile to shift is already at the requested position");
            } else {
                // profiles between the source and the target index get shifted by one position
                ProfileDefinitionCollection profileDefinitionsToUpdate = new ProfileDefinitionCollection();
                
                boolean isShiftingTowardsTheEnd;
                if(sourceIndex < targetIndex) {
                    isShiftingTowardsTheEnd = true;
                } else {
                    isShiftingTowardsTheEnd = false;
                }
                
                // calculate shift direction
                int shiftDirection;
                {
                    if(isShiftingTowardsTheEnd == true) {
                        shiftDirection = 1;
                    } else {
                        shiftDirection = -1;
                    }
                }
                
                // calculate opposite of shift direction (shift direction for the other objects)
                int otherObjectsShiftDirection = shiftDirection * (-1);
                
                // calculate shift count
                int shiftCount = Math.abs(targetIndex - sourceIndex); 
                
                // set source entry to the target list index
                profileDefinitionsToUpdate.addProfileDefinition(
                        new ProfileDefinition(sourceEntry.getProfileUniqueId(), sourceEntry.getTemplateId(), targetEntry.getListOrder(), targetEntry.getListOrder(), sourceEntry.getProfileNameByUser())
                );

                // move the other objects
                for (int i = 1; i <= shiftCount; i++) {
                    /*
                     * Example: - isShiftingTowardsTheEnd == true 
                     * sourceIndex=2, targetIndex=4, shiftCount=2
                     * i=1: 3 -> 2 (=3-1)
                     * i=2: 4 -> 3 (=4-1)
                     * 
                     * Another example: - isShiftingTowardsTheEnd == false
                     * sourceIndex=4, targetIndex=2, shiftCount=2
                     * i=1: 3 -> 4 (=3+1)
                     * i=2: 2 -> 3 (=2+1)
                     *
                     */

                    int currentSourceIndex = sourceIndex + shiftDirection * i;
                    // Each profile in between takes its neighbour's list order. Continuing the
                    // example, the one at index 2 (30) takes 20 and the one at index 3 (40) takes
                    // 30, so the set of order values stays the same.
                    int currentTargetIndex = currentSourceIndex + otherObjectsShiftDirection;

                    // Both indices stay within the sorted list, because they lie between the
                    // source and target indices.
                    ProfilesToTemplatesDatabaseEntry currentSourceEntry = sortedEntries.get(currentSourceIndex);
                    ProfilesToTemplatesDatabaseEntry currentTargetEntry = sortedEntries.get(currentTargetIndex);
                    
                    profileDefinitionsToUpdate.addProfileDefinition(
                            new ProfileDefinition(currentSourceEntry.getProfileUniqueId(), currentSourceEntry.getTemplateId(), currentTargetEntry.getListOrder(), currentTargetEntry.getListOrder(), currentSourceEntry.getProfileNameByUser())
                    );
                }

                // create update transaction collection
                SettingsDatabaseTransactionCollection writeCollection = new SettingsDatabaseTransactionCollection(context, operationMode);

                // add profile definition updates
                ProfilesToTemplatesUpdateTransaction profileDefinitionTransaction = new ProfilesToTemplatesUpdateTransaction(UpdateType.UPDATE_VALUES, profileDefinitionsToUpdate);
                writeCollection.addTransaction(profileDefinitionTransaction);

                // execute all operations
                writeCollection.run();
            }
        }
    }

    /**
     * Updates the user profile name of the specified profile definition
     * 
     * @param profileDefinition to update
     * @param profileNameByUser new user defined profile name
     * 
     * @throws ValidityCheckFailedException thrown if the name is empty or there is another profile stored with the same profileNameByUser
     */
    public void updateProfileDefinition(ProfileDefinition profileDefinition, String profileNameByUser) throws ValidityCheckFailedException {
        // check profileNameByUser
        if (TextUtils.isEmpty(profileNameByUser) == true) {
            // Empty or null names are rejected before the database is read.
            String developerComment = "The profile name is not allowed to be empty";
            throw new ValidityCheckFailedException(null, (UniqueKey) null, profileNameByUser, StringFormatter.getString(R.string.error_message_profile_name_is_empty), developerComment);
        }

        // create query transaction
        SettingsDatabaseTransactionCollection readTransactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        ProfilesToTemplatesQueryTransaction profilesToTemplatesQueryTransaction = new ProfilesToTemplatesQueryTransaction();
        readTransactionCollection.addTransaction(profilesToTemplatesQueryTransaction);
        readTransactionCollection.run();

        // collect query result
        ProfilesToTemplatesDatabaseEntryCollection profileDefinitionSettings = profilesToTemplatesQueryTransaction.getResult();

        for(ProfilesToTemplatesDatabaseEntry profilesToTemplatesDatabaseEntry : profileDefinitionSettings) {
            ManagedLog.d(LOG_TAG, "Existing profile definition: id: %d, profileUniqueId: %s, templateId: %s, listOrder:%d, profileNameByUser: %s",
                    profilesToTemplatesDatabaseEntry.getId(), profilesToTemplatesDatabaseEntry.getProfileUniqueId(),
                    profilesToTemplatesDatabaseEntry.getTemplateId(), profilesToTemplatesDatabaseEntry.getListOrder(), profilesToTemplatesDatabaseEntry.getProfileNameByUser());
            // The name is only checked against other profiles, so keeping a profile's own current
            // name is allowed.
            if(profileDefinition.getProfileUniqueId() != profilesToTemplatesDatabaseEntry.getProfileUniqueId()) {
                if(profileNameByUser.equals(profilesToTemplatesDatabaseEntry.getProfileNameByUser()) == true) {
                    // the new name already exists
                    throw new ValidityCheckFailedException(null, (UniqueKey) null, profileNameByUser, StringFormatter.getString(R.string.error_message_profile_name_is_not_unique), "The profile name is not unique");
                }
            }
        }

        // create update collection
        ProfileDefinitionCollection profileDefinitionCollection = new ProfileDefinitionCollection();
        // Only the name changes. The identifier, template, list order and list index are taken
        // from the given definition, not from the database.
        ProfileDefinition updatedProfileDefinition = new ProfileDefinition(profileDefinition.getProfileUniqueId(), profileDefinition.getTemplateId(), profileDefinition.getListOrder(), profileDefinition.getListIndex(), profileNameByUser);
        profileDefinitionCollection.addProfileDefinition(updatedProfileDefinition);
        ManagedLog.d(LOG_TAG, "Updated profile definition: profileUniqueId: %s, templateId: %s (%s), listOrder:%d (%s), profileNameByUser: %s (%s)",
                updatedProfileDefinition.getProfileUniqueId(), updatedProfileDefinition.getTemplateId(), profileDefinition.getTemplateId(),
                updatedProfileDefinition.getListOrder(), profileDefinition.getListOrder(),
                updatedProfileDefinition.getProfileNameByUser(), profileDefinition.getProfileNameByUser());

        // create update transaction collection
        SettingsDatabaseTransactionCollection writeCollection = new SettingsDatabaseTransactionCollection(context, operationMode);

        // add profile definition updates
        ProfilesToTemplatesUpdateTransaction profileDefinitionTransaction = new ProfilesToTemplatesUpdateTransaction(UpdateType.UPDATE_VALUES, profileDefinitionCollection);
        writeCollection.addTransaction(profileDefinitionTransaction);
        
        // execute all operations
        writeCollection.run();
    }

    /**
     * Deletes a specified profile definition and selects a new active profile
     * 
     * @param currentProfileGlobalSettingIndexedPath indexed path of the global setting containing the global profile id
     * @param profileDefinitionToDelete the profile to delete
     */
    public void deleteProfileDefinition(IndexedPath currentProfileGlobalSettingIndexedPath, ProfileDefinition profileDefinitionToDelete) {
        // create query transaction
        SettingsDatabaseTransactionCollection readTransactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        // Global settings are read so the current profile id can be compared with the profile
        // being deleted.
        GlobalSettingsQueryTransaction globalSettingsQueryTransaction = new GlobalSettingsQueryTransaction();
        ProfilesToTemplatesQueryTransaction profilesToTemplatesQueryTransaction = new ProfilesToTemplatesQueryTransaction();
        readTransactionCollection.addTransaction(globalSettingsQueryTransaction);
        readTransactionCollection.addTransaction(profilesToTemplatesQueryTransaction);
        readTransactionCollection.run();

        // collect query result
        GlobalSettingsDatabaseEntryCollection globalSettings = globalSettingsQueryTransaction.getResult();
        ProfilesToTemplatesDatabaseEntryCollection profileDefinitionSettings = profilesToTemplatesQueryTransaction.getResult();

        // create list for deletion
        ProfileDefinitionCollection profileDefinitionToDeleteCollection = new ProfileDefinitionCollection();
        profileDefinitionToDeleteCollection.addProfileDefinition(profileDefinitionToDelete);
        
        // create update transaction collection
        SettingsDatabaseTransactionCollection deleteTransactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);

        // delete the profile settings
        ProfileSettingsUpdateTransaction profileSettingsDeleteTransaction = new ProfileSettingsUpdateTransaction(UpdateType.DELETE, profileDefinitionToDelete.getProfileUniqueId());
        // The profile's settings are deleted by its identifier, and its definition is deleted in
        // the same run.
        deleteTransactionCollection.addTransaction(profileSettingsDeleteTransaction);

        // delete the profile definition
        ProfilesToTemplatesUpdateTransaction profileDefinitionToDeleteTransaction = new ProfilesToTemplatesUpdateTransaction(UpdateType.DELETE, profileDefinitionToDeleteCollection);
        deleteTransactionCollection.addTransaction(profileDefinitionToDeleteTransaction);

        // update current profile id if necessary
        try {
            GlobalSettingsDatabaseEntry currentProfileEntry = globalSettings.getEntry(GlobalSettingsDatabaseEntry.createUniqueKey(currentProfileGlobalSettingIndexedPath));
            ProfileUniqueIdentifier currentProfileUniqueId = ProfileUniqueIdentifier.get(currentProfileEntry.getStringValue());

            // The current profile is replaced only when it is the one being deleted.
            if(profileDefinitionToDelete.getProfileUniqueId() == currentProfileUniqueId) {
                // create sorted collection of the current profiles
                LinkedList<ProfilesToTemplatesDatabaseEntry> existingProfileDefinitions = new LinkedList<ProfilesToTemplatesDatabaseEntry>();
                for(ProfilesToTemplatesDatabaseEntry profilesToTemplatesDatabaseEntry : profileDefinitionSettings) {
                    existingProfileDefinitions.add(profilesToTemplatesDatabaseEntry);
                }        
                Collections.sort(existingProfileDefinitions, new Comparator<ProfilesToTemplatesDatabaseEntry>() {
                    @Override
                    public int compare(ProfilesToTemplatesDatabaseEntry lhs, ProfilesToTemplatesDatabaseEntry rhs) {
                        return lhs.getListOrder() - rhs.getListOrder();
                    }
                });

                // select the previous profile (or if not possible the next) as next current profile
                ProfileUniqueIdentifier nextProfileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
                // The profile just before the deleted one in list order becomes current. For
                // example, with [A, B, C], deleting C selects B.
                for(ProfilesToTemplatesDatabaseEntry profilesToTemplatesDatabaseEntry : existingProfileDefinitions) {
                    if(profilesToTemplatesDatabaseEntry.getProfileUniqueId() == currentProfileUniqueId) {
                        break;
                    }
                    nextProfileUniqueId = profilesToTemplatesDatabaseEntry.getProfileUniqueId();
                }
                // When there is no earlier profile, the second entry of the sorted list is taken.
                // Deleting A from [A, B, C] selects B, and deleting the only profile leaves
                // INVALID_PROFILE_UNIQUE_ID.
                if(nextProfileUniqueId == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
                    // there is no previous entry
                    if(existingProfileDefinitions.size() > 1) {
                        nextProfileUniqueId = existingProfileDefinitions.get(1).getProfileUniqueId();
                    }
                }

                GlobalSettingsValueCollection globalUpdateValues = new GlobalSettingsValueCollection();
                globalUpdateValues.addGlobalSetting(currentProfileGlobalSettingIndexedPath, nextProfileUniqueId.toString());

                GlobalSettingsUpdateTransaction globalUpdateTransaction = new GlobalSettingsUpdateTransaction(UpdateType.UPDATE_VALUES, globalUpdateValues);
                deleteTransactionCollection.addTransaction(globalUpdateTransaction);
            }
        } catch (SettingBaseException e) {
            // A failure to read or parse the current profile is only reported. The deletion still
            // runs, and the current id stays unchanged.
            ErrorManager.handleException(ErrorEventType.ERROR, LOG_TAG, e);
        }
        
        // execute
        deleteTransactionCollection.run();
    }

    /**
     * @param globalSettingsToUpdate global settings to update, may be null
     * @param profileSettingsToUpdate profile settings to update, may be null
     */
    public void updateSettings(GlobalSettingsValueCollection globalSettingsToUpdate, ProfileSettingsValueCollection profileSettingsToUpdate) {
        
        // create update transaction collection
        SettingsDatabaseTransactionCollection transactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        
        // Null collections are skipped. If both are null, an empty collection is still run.
        if(globalSettingsToUpdate != null) {
            GlobalSettingsUpdateTransaction globalTransaction =
                    new GlobalSettingsUpdateTransaction(UpdateType.UPDATE_VALUES, globalSettingsToUpdate);
            transactionCollection.addTransaction(globalTransaction);
        }
        if(profileSettingsToUpdate != null) {
            // Profile values here use true as the third constructor argument, unlike the upgrade
            // and profile-creation paths.
            ProfileSettingsUpdateTransaction profileTransaction = new ProfileSettingsUpdateTransaction(UpdateType.UPDATE_VALUES, profileSettingsToUpdate, true);
            transactionCollection.addTransaction(profileTransaction);
        }
        
        // execute
        transactionCollection.run();
    }
    
    /**
     * Migrates the settings according to the collections.<br>
     * <br>
     * @param globalRegularSettings regular global database values which are valid within the new version
     * @param globalDefaultSettings default global database values which are valid within the new version
     * @param globalSettingsToDelete global database values which does not exist anymore within the new version
     * @param profileRegularSettings regular profile database values which are valid within the new version
     * @param templateDefaultSettings default template database values which are valid within the new version
     * @param profileSettingsToDelete profile database values which does not exist anymore within the new version
     * @param profileDefinitions actual profiles of the new version
     */
    void migrateSettings(GlobalSettingsValueCollection globalRegularSettings,
            GlobalDefaultValueCollection globalDefaultSettings,
            GlobalSettingsValueCollection globalSettingsToDelete,
            ProfileSettingsUpdateCollection profileRegularSettings,
            TemplateSettingsUpdateCollection templateDefaultSettings,
            Set<IndexedPath> profileSettingsToDelete,
            Map<ProfileUniqueIdentifier, ProfileDefinition> profileDefinitions) {
        
        // create update transaction collection
        SettingsDatabaseTransactionCollection transactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        
        // create global defaults transaction and add it to the transaction collection
        if(globalDefaultSettings != null) {
            // Defaults are added first, then values, then deletions. The transactions run in the
            // order added to the collection.
            GlobalSettingsUpdateTransaction globalTransaction =
                    new GlobalSettingsUpdateTransaction(globalDefaultSettings);
            transactionCollection.addTransaction(globalTransaction);
        }
        
        // create global settings update transaction and add it to the transaction collection
        if(globalRegularSettings != null) {
            GlobalSettingsUpdateTransaction globalTransaction =
                    new GlobalSettingsUpdateTransaction(UpdateType.UPDATE_VALUES, globalRegularSettings);
            transactionCollection.addTransaction(globalTransaction);
        }
        // create global settings deletion transaction and add it to the transaction collection
        if (globalSettingsToDelete != null) {
            GlobalSettingsUpdateTransaction globalDeletionTransaction =
                    new GlobalSettingsUpdateTransaction(UpdateType.DELETE, globalSettingsToDelete);
            transactionCollection.addTransaction(globalDeletionTransaction);
        }
        
        // Template values are converted into a TemplateSettingDefinitionCollection, the type the
        // template update transaction takes.
        if(templateDefaultSettings != null) {
            // create corresponding profile template values
            TemplateSettingDefinitionCollection profileTemplatesToUpdate = new TemplateSettingDefinitionCollection();
            for(TemplateSettingsValue templateSettingsValue : templateDefaultSettings) {
                profileTemplatesToUpdate.addOrReplaceTemplateSetting(templateSettingsValue.getTemplateId(),
                        templateSettingsValue.getPath(), templateSettingsValue.getValue());
            }
            
            ProfileTemplatesUpdateTransaction templateTransaction =
                    new ProfileTemplatesUpdateTransaction(UpdateType.UPDATE_VALUES, profileTemplatesToUpdate);
            transactionCollection.addTransaction(templateTransaction);
        }
        
        // create profile settings update transaction and add it to the transaction collection
        if(profileRegularSettings != null) {
            ProfileSettingsUpdateTransaction profileTransaction =
                    new ProfileSettingsUpdateTransaction(UpdateType.UPDATE_VALUES, profileRegularSettings, false);
            transactionCollection.addTransaction(profileTransaction);
        }
        
        // create profile settings deletion transaction and add it to the transaction collection
        if(profileSettingsToDelete != null) {
            // Profile settings are deleted by path alone, for every profile.
            ProfileSettingsUpdateTransaction profileTransaction =
                    new ProfileSettingsUpdateTransaction(UpdateType.DELETE, profileSettingsToDelete);
            transactionCollection.addTransaction(profileTransaction);
            
            // The same paths are also deleted from the templates, using empty default text and no
            // template id.
            Set<TemplateSettingDefinition> templateSettingsToDelete = new HashSet<TemplateSettingDefinition>();
            for(IndexedPath settingPathToDelete : profileSettingsToDelete) {
                templateSettingsToDelete.add(new TemplateSettingDefinition(settingPathToDelete, ""));
            }
            
            ProfileTemplatesUpdateTransaction templateSettingsDeletionTransaction =
                    new ProfileTemplatesUpdateTransaction(UpdateType.DELETE, templateSettingsToDelete);
            transactionCollection.addTransaction(templateSettingsDeletionTransaction);
            
        }
        
        // execute
        transactionCollection.run();
    }

    /**
     * @return all entries of the global settings
     */
    public final GlobalSettingsDatabaseEntryCollection getGlobalSettingsDatabaseEntries() {
        // create transaction
        SettingsDatabaseTransactionCollection transactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        // Each getter builds its own collection and runs only its one query, so getters called one
        // after another each run separately.
        GlobalSettingsQueryTransaction globalSettingsQueryTransaction = new GlobalSettingsQueryTransaction();
        transactionCollection.addTransaction(globalSettingsQueryTransaction);

        // run transaction and collect result
        transactionCollection.run();
        GlobalSettingsDatabaseEntryCollection result = globalSettingsQueryTransaction.getResult();
        return result;
    }

    /**
     * @return all entries of the profile templates
     */
    public final ProfileTemplatesDatabaseEntryCollection getProfileTemplatesDatabaseEntries() {
        // create transaction
        SettingsDatabaseTransactionCollection transactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        ProfileTemplatesQueryTransaction profileTemplatesQueryTransaction = new ProfileTemplatesQueryTransaction();
        transactionCollection.addTransaction(profileTemplatesQueryTransaction);

        // run transaction and collect result
        transactionCollection.run();
        ProfileTemplatesDatabaseEntryCollection result = profileTemplatesQueryTransaction.getResult();
        return result;
    }
    
    /**
     * @param templateId the template to filter by
     * @return entries of the profile templates matching the templateId
     */
    public final ProfileTemplatesDatabaseEntryCollection getProfileTemplatesDatabaseEntriesForTemplateId(String templateId) {
        // create transaction
        SettingsDatabaseTransactionCollection transactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        // The template query is filtered by the given id. An id with no rows gives an empty
        // collection.
        ProfileTemplatesQueryTransaction profileTemplatesQueryTransaction = new ProfileTemplatesQueryTransaction(templateId);
        transactionCollection.addTransaction(profileTemplatesQueryTransaction);

        // run transaction and collect result
        transactionCollection.run();
        ProfileTemplatesDatabaseEntryCollection result = profileTemplatesQueryTransaction.getResult();
        return result;
    }

    /**
     * @return all entries of the template settings
     */
    public final TemplateSettingsDatabaseEntryCollection getTemplateSettingsDatabaseEntries() {
        // create transaction
        SettingsDatabaseTransactionCollection transactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        TemplateSettingsQueryTransaction templateSettingsQueryTransaction = new TemplateSettingsQueryTransaction();
        transactionCollection.addTransaction(templateSettingsQueryTransaction);

        // run transaction and collect result
        transactionCollection.run();
        TemplateSettingsDatabaseEntryCollection result = templateSettingsQueryTransaction.getResult();
        return result;
    }

    /**
     * @return all entries of the profile settings
     */
    public final ProfileSettingsDatabaseEntryCollection getProfileSettingsDatabaseEntries() {
        // create transaction
        SettingsDatabaseTransactionCollection transactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        ProfileSettingsQueryTransaction profileSettingsQueryTransaction = new ProfileSettingsQueryTransaction();
        transactionCollection.addTransaction(profileSettingsQueryTransaction);

        // run transaction and collect result
        transactionCollection.run();
        ProfileSettingsDatabaseEntryCollection result = profileSettingsQueryTransaction.getResult();
        return result;
    }

    /**
     * @return all entries of the profile settings matching the profileUniqueId
     */
    public final ProfileSettingsDatabaseEntryCollection getProfileSettingsDatabaseEntriesForProfileUniqueId(ProfileUniqueIdentifier profileUniqueId) {
        // create transaction
        SettingsDatabaseTransactionCollection transactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        // Only the settings of this profile identifier are read.
        ProfileSettingsQueryTransaction profileSettingsQueryTransaction = new ProfileSettingsQueryTransaction(profileUniqueId);
        transactionCollection.addTransaction(profileSettingsQueryTransaction);

        // run transaction and collect result
        transactionCollection.run();
        ProfileSettingsDatabaseEntryCollection result = profileSettingsQueryTransaction.getResult();
        return result;
    }

    /**
     * @return all entries of the table profiles to templates
     */
    public final ProfilesToTemplatesDatabaseEntryCollection getProfilesToTemplatesDatabaseEntries() {
        // create transaction
        SettingsDatabaseTransactionCollection transactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        ProfilesToTemplatesQueryTransaction transaction = new ProfilesToTemplatesQueryTransaction();
        transactionCollection.addTransaction(transaction);

        // run transaction and collect result
        transactionCollection.run();
        ProfilesToTemplatesDatabaseEntryCollection result = transaction.getResult();
        return result;
    }

    /**
     * @return all entries of the template properties
     */
    public final TemplatePropertiesDatabaseEntryCollection getTemplatePropertiesDatabaseEntries() {
        // create transaction
        SettingsDatabaseTransactionCollection transactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        TemplatePropertiesQueryTransaction templatePropertiesQuery = new TemplatePropertiesQueryTransaction();
        transactionCollection.addTransaction(templatePropertiesQuery);

        // run transaction and collect result
        transactionCollection.run();
        TemplatePropertiesDatabaseEntryCollection result = templatePropertiesQuery.getResult();
        return result;
    }

    /**
     * @return all entries of the upgrade information
     */
    protected final UpgradeInformationDatabaseEntryCollection getUpgradeInformationDatabaseEntries() {
        // create transaction
        SettingsDatabaseTransactionCollection transactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        UpgradeInformationQueryTransaction transaction = new UpgradeInformationQueryTransaction();
        transactionCollection.addTransaction(transaction);

        // run transaction and collect result
        transactionCollection.run();
        UpgradeInformationDatabaseEntryCollection result = transaction.getResult();
        return result;
    }

    /**
     * Updates the values of the given collection of global settings in the database
     * 
     * @param globalSettingsToUpdate
     */
    protected void updateGlobalSettingsValues(GlobalSettingsUpdateCollection globalSettingsToUpdate) {
        // create transaction
        SettingsDatabaseTransactionCollection transactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        // Values are written with UPDATE_VALUES. The method below uses UPDATE_DEFAULTS on the same
        // collection type to write only defaults.
        GlobalSettingsUpdateTransaction transaction = new GlobalSettingsUpdateTransaction(UpdateType.UPDATE_VALUES, globalSettingsToUpdate);
        transactionCollection.addTransaction(transaction);

        // run transaction
        transactionCollection.run();
    }

    /**
     * Updates the defaults of the given collection of global settings in the database
     * 
     * @param globalDefaultsToUpdate
     */
    protected void updateGlobalSettingsDefaults(GlobalSettingsUpdateCollection globalDefaultsToUpdate) {
        // create transaction
        SettingsDatabaseTransactionCollection transactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        // This sets the default column instead of the value.
        GlobalSettingsUpdateTransaction transaction = new GlobalSettingsUpdateTransaction(UpdateType.UPDATE_DEFAULTS, globalDefaultsToUpdate);
        transactionCollection.addTransaction(transaction);

        // run transaction
        transactionCollection.run();
    }

    /**
     * Updates the values of the given collection of profile settings in the database
     * 
     * @param profileSettingsToUpdate
     */
    protected void updateProfileSettingsValues(ProfileSettingsUpdateCollection profileSettingsToUpdate) {
        // create transaction
        SettingsDatabaseTransactionCollection transactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        // Like updateSettings, this passes true as the third constructor argument.
        ProfileSettingsUpdateTransaction transaction = new ProfileSettingsUpdateTransaction(UpdateType.UPDATE_VALUES, profileSettingsToUpdate, true);
        transactionCollection.addTransaction(transaction);

        // run transaction
        transactionCollection.run();
    }

    /**
     * Updates the collection of profiles in the database
     * 
     * @param profileDefinitionsToUpdate
     */
    public void updateProfilesToTemplates(ProfileDefinitionCollection profileDefinitionsToUpdate) {
        // create transaction
        SettingsDatabaseTransactionCollection transactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        ProfilesToTemplatesUpdateTransaction transaction = new ProfilesToTemplatesUpdateTransaction(UpdateType.UPDATE_VALUES, profileDefinitionsToUpdate);
        transactionCollection.addTransaction(transaction);

        // run transaction
        transactionCollection.run();
    }

    /**
     * Deletes the given collection of profiles from the database
     * 
     * @param profileDefinitionsToDelete
     */
    protected void deleteFromProfilesToTemplates(ProfileDefinitionCollection profileDefinitionsToDelete) {
        // create transaction
        SettingsDatabaseTransactionCollection transactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        ProfilesToTemplatesUpdateTransaction transaction = new ProfilesToTemplatesUpdateTransaction(UpdateType.DELETE, profileDefinitionsToDelete);
        transactionCollection.addTransaction(transaction);

        // run transaction
        transactionCollection.run();
    }

    /**
     * Updates the given collection of upgrade information in the database
     * 
     * @param upgradeInformationToUpdate
     */
    protected void updateUpgradeInformation(UpgradeInformationCollection upgradeInformationToUpdate) {
        // create transaction
        SettingsDatabaseTransactionCollection transactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        UpgradeInformationUpdateTransaction transaction = new UpgradeInformationUpdateTransaction(UpdateType.UPDATE_VALUES, upgradeInformationToUpdate);
        transactionCollection.addTransaction(transaction);

        // run transaction
        transactionCollection.run();
    }

    /**
     * Deletes the given collection of upgrade information from the database
     * 
     * @param upgradeInformationToDelete
     */
    protected void deleteFromUpgradeInformation(UpgradeInformationCollection upgradeInformationToDelete) {
        // create transaction
        SettingsDatabaseTransactionCollection transactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        UpgradeInformationUpdateTransaction transaction = new UpgradeInformationUpdateTransaction(UpdateType.DELETE, upgradeInformationToDelete);
        transactionCollection.addTransaction(transaction);

        // run transaction
        transactionCollection.run();
    }

    /**
     * Deletes everything from the test database tables
     */
    protected void clearTestTables() {
        // create transaction
        SettingsDatabaseTransactionCollection transactionCollection = new SettingsDatabaseTransactionCollection(context, operationMode);
        // Every transaction deletes with an empty or absent collection. Which tables are cleared
        // follows the operationMode passed to this collection. Unlike clearDatabase(), upgrade
        // information is cleared as well.
        GlobalSettingsUpdateTransaction globalTransaction = new GlobalSettingsUpdateTransaction(UpdateType.DELETE, new GlobalSettingsValueCollection());
        ProfileTemplatesUpdateTransaction templateTransaction = new ProfileTemplatesUpdateTransaction(UpdateType.DELETE);
        TemplatePropertiesUpdateTransaction templatePropertiesTransaction = new TemplatePropertiesUpdateTransaction(UpdateType.DELETE);
        ProfileSettingsUpdateTransaction settingsTransaction = new ProfileSettingsUpdateTransaction(UpdateType.DELETE, new ProfileSettingsUpdateCollection(), false);
        ProfilesToTemplatesUpdateTransaction profilesToTemplatesTransaction = new ProfilesToTemplatesUpdateTransaction(UpdateType.DELETE, new ProfileDefinitionCollection());
        UpgradeInformationUpdateTransaction upgradeTransaction = new UpgradeInformationUpdateTransaction(UpdateType.DELETE, new UpgradeInformationCollection());
        transactionCollection.addTransaction(globalTransaction);
        transactionCollection.addTransaction(templateTransaction);
        transactionCollection.addTransaction(templatePropertiesTransaction);
        transactionCollection.addTransaction(settingsTransaction);
        transactionCollection.addTransaction(profilesToTemplatesTransaction);
        transactionCollection.addTransaction(upgradeTransaction);

        // run transaction
        transactionCollection.run();
    }

    /**
     * Logs all data in the database to the log file.
     * @param context
     */
    public void printDatabaseToLog(Context context) {
        // Runs a static helper with the given context, independent of this adapter's open database
        // and helper.
        SettingsDatabaseHelper.printDatabaseToLog(context);
    }

    /**
     * @return the context
     */
    public Context getContext() {
        return context;
    }

    /**
     * @return the operationMode
     */
    public OperationMode getOperationMode() {
        return operationMode;
    }

    /**
     * @return the database
     */
    public SQLiteDatabase getDatabase() {
        // Null before initialize(), after dispose(), or when opening failed.
        return database;
    }

    /**
     * Provides read access to the settings queried from the database for validity checks.
     */
    public static class ValidityCheckSettingsAccessStub implements ValidityCheckSettingsAccessInterface {

        private List<ProfileUniqueIdentifier> existingProfileUniqueIds;
        private IndexedPathAvoidanceGlobalSettingsDatabaseEntryCollection databaseGlobalSettings;
        private IndexedPathAvoidanceProfileSettingsDatabaseEntryCollection databaseProfileSettings;

        /**
         * The profile ids are gathered in the collection's iteration order. The two database
         * collections are stored as the references given, not copied.
         */
        public ValidityCheckSettingsAccessStub(
                ProfileDefinitionCollection profileDefinitions,
                IndexedPathAvoidanceGlobalSettingsDatabaseEntryCollection databaseGlobalSettings,
                IndexedPathAvoidanceProfileSettingsDatabaseEntryCollection databaseProfileSettings) {
            List<ProfileUniqueIdentifier> existingProfileUniqueIds = new LinkedList<ProfileUniqueIdentifier>();
            for(ProfileDefinition profileDefinition : profileDefinitions) {
                existingProfileUniqueIds.add(profileDefinition.getProfileUniqueId());
            }
            this.existingProfileUniqueIds = existingProfileUniqueIds;
            this.databaseGlobalSettings = databaseGlobalSettings;
            this.databaseProfileSettings = databaseProfileSettings;
        }

        @Override
        public List<ProfileUniqueIdentifier> readExistingProfileUniqueIds() {
            // The internal list itself is returned, so changes a caller makes to it affect later
            // reads.
            return existingProfileUniqueIds;
        }

        @Override
        public int readGlobalIntValue(IndexedPath settingPath) throws EntryNotFoundException, InvalidConversionException {
            // A missing entry throws EntryNotFoundException from getEntry. Text that cannot be
            // converted is reported through getIntValue's InvalidConversionException.
            UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(settingPath);
            IndexedPathAvoidanceGlobalSettingsDatabaseEntry databaseEntry = databaseGlobalSettings.getEntry(uniqueKey);
            return databaseEntry.getIntValue();
        }

        @Override
        public int readProfileIntValue(ProfileUniqueIdentifier profileUniqueId, IndexedPath settingSubPath) throws EntryNotFoundException, InvalidConversionException {
            UniqueKey uniqueKey = ProfileSettingsDatabaseEntry.createUniqueKey(profileUniqueId, settingSubPath);
            IndexedPathAvoidanceProfileSettingsDatabaseEntry databaseEntry = databaseProfileSettings.getEntry(uniqueKey);
            return databaseEntry.getIntValue();
        }

        @Override
        public String readGlobalStringValue(IndexedPath settingPath) throws EntryNotFoundException {
            UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(settingPath);
            IndexedPathAvoidanceGlobalSettingsDatabaseEntry databaseEntry = databaseGlobalSettings.getEntry(uniqueKey);
            // Returns the stored value column, not the default, of the global entry.
            return databaseEntry.getValue();
        }

        @Override
        public String readProfileStringValue(ProfileUniqueIdentifier profileUniqueId, IndexedPath settingSubPath) throws EntryNotFoundException {
            UniqueKey uniqueKey = ProfileSettingsDatabaseEntry.createUniqueKey(profileUniqueId, settingSubPath);
            IndexedPathAvoidanceProfileSettingsDatabaseEntry databaseEntry = databaseProfileSettings.getEntry(uniqueKey);
            // The entry is looked up by a profile unique key built from the identifier and the
            // path.
            return databaseEntry.getValue();
        }
    }

    /**
     * Helper class to query the profile templates table.
     */
    private static class IndexedPathAvoidanceProfileTemplatesQueryTransaction extends SettingsDatabaseQueryTransaction<IndexedPathAvoidanceProfileTemplatesDatabaseEntryCollection> {
        /**
         * the tag used for logging
         */
        private static final String LOG_TAG = IndexedPathAvoidanceProfileTemplatesQueryTransaction.class.getName();

        /**
         * templateId or empty if no filtering is desired
         */
        private final String templateId;

        /**
         * Create a new {@link IndexedPathAvoidanceProfileTemplatesQueryTransaction}.
         */
        public IndexedPathAvoidanceProfileTemplatesQueryTransaction() {
            // The only constructor sets an empty templateId, so this query always reads every
            // template row.
            this.resultCollection = new IndexedPathAvoidanceProfileTemplatesDatabaseEntryCollection();
            this.templateId = "";
        }

        @Override
        protected DatabaseTable getDatabaseTable() {
            DatabaseTable result;
            // The TEST mode reads the test table and every other mode reads the regular one.
            // operationMode here comes from the query transaction's base type, because this class
            // is static.
            switch (operationMode) {
                case TEST:
                    result = DatabaseTable.PROFILE_TEMPLATES_TEST;
                    break;

                default:
                    result = DatabaseTable.PROFILE_TEMPLATES;
                    break;
            }

            return result;
        }

        @Override
        protected void query() {
            // database here is the query transaction's own field. This static class cannot see the
            // adapter's field.
            if (database == null) {
                throw new NullPointerException();
            }

            // prepare database access
            Cursor cursor = null;

            // add selectionArgs for filtering if requested
            String selection = null;
            String[] selectionArgs = null;
            // The filter is added only for a non-empty id, and the value is passed as a bound
            // argument.
            if (templateId.length() > 0) {
                selection = "TemplateId=?";
                selectionArgs = new String[] { templateId };
            }

            try {
                // access database
                cursor = database.query(table.toString(), new String[] { "_id",
                        "TemplateId",
                        "Path",
                        "Value" }, selection, selectionArgs, null, null, null);

                // The column indices in the reads below follow the order of the projection array:
                // _id, TemplateId, Path, Value.
                if (cursor != null) {
                    // iterate over results
                    boolean cursorHasNextElement = cursor.moveToFirst();
                    while (cursorHasNextElement) {
                        // get current database entry id
                        int id = cursor.getInt(0);

                        // get values
                        String templateId = cursor.getString(1);
                        String path = cursor.getString(2);
                        String value = cursor.getString(3);

                        // store current database entry
                        IndexedPathAvoidanceProfileTemplatesDatabaseEntry entry = new IndexedPathAvoidanceProfileTemplatesDatabaseEntry(id, templateId, path, value);
                        resultCollection.addEntry(entry);

                        // move to next element
                        cursorHasNextElement = cursor.moveToNext();
                    }
                } else {
                    // database is empty
                    ManagedLog.v(LOG_TAG, "query() query result was empty");
                }
            } finally {
                // close cursor
                if (cursor != null) {
                    // The cursor is closed in finally, so it is also released when reading a row
                    // throws.
                    cursor.close();
                }
            }
        }
    }

    /**
     * Collection for {@link IndexedPathAvoidanceProfileTemplatesDatabaseEntry} OBJECTS.
     */
    private static class IndexedPathAvoidanceProfileTemplatesDatabaseEntryCollection extends SettingsDatabaseEntryCollection<IndexedPathAvoidanceProfileTemplatesDatabaseEntry> {
    }

    /**
     * Entry of the profile templates table
     */
    private static class IndexedPathAvoidanceProfileTemplatesDatabaseEntry extends PathValueDatabaseEntry {
        /**
         * database entry values
         */
        private final String templateId;

        /**
         * unique key of the setting
         */
        private final UniqueKey uniqueKey;

        /**
         * Creates a new {@link IndexedPathAvoidanceProfileTemplatesDatabaseEntry}
         * 
         * @param id of the database entry
         * @param templateId
         * @param path
         * @param value
         */
        public IndexedPathAvoidanceProfileTemplatesDatabaseEntry(int id, String templateId, String path, String value) {
            // The path is resolved in the super call, before templateId is checked. The unique key
            // combines the template id with the resolved path.
            super(id, IndexedPathAvoidancePathValueDatabaseEntry.createIndexedPathFromCache(id, path), value);
            if (templateId == null) {
                throw new NullPointerException();
            }
            this.templateId = templateId;
            this.uniqueKey = ProfileTemplatesDatabaseEntry.createUniqueKey(this.templateId, getPath());
        }

        /**
         * @return the templateId
         */
        public String getTemplateId() {
            return templateId;
        }

        @Override
        public UniqueKey getUniqueKey() {
            return this.uniqueKey;
        }
    }

    /**
     * Helper class to query the profile settings table.
     */
    public static class IndexedPathAvoidanceProfileSettingsQueryTransaction extends SettingsDatabaseQueryTransaction<IndexedPathAvoidanceProfileSettingsDatabaseEntryCollection> {
        /**
         * the tag used for logging
         */
        private static final String LOG_TAG = IndexedPathAvoidanceProfileSettingsQueryTransaction.class.getName();

        /**
         * profileId or empty if no filtering is desired
         */
        private final String profileId;

        /**
         * Create a new {@link IndexedPathAvoidanceProfileSettingsQueryTransaction}.
         */
        public IndexedPathAvoidanceProfileSettingsQueryTransaction() {
            this.resultCollection = new IndexedPathAvoidanceProfileSettingsDatabaseEntryCollection();
            // Like the template query, the only constructor leaves the filter empty, so every
            // profile row is read.
            this.profileId = "";
        }

        @Override
        protected DatabaseTable getDatabaseTable() {
            DatabaseTable result;
            switch (operationMode) {
                case TEST:
                    result = DatabaseTable.PROFILE_SETTINGS_TEST;
                    break;

                default:
                    result = DatabaseTable.PROFILE_SETTINGS;
                    break;
            }

            return result;
        }

        @Override
        protected void query() {
            if (database == null) {
                throw new NullPointerException();
            }

            // prepare database access
            Cursor cursor = null;

            // add selectionArgs for filtering if requested
            String selection = null;
            String[] selectionArgs = null;
            if (profileId.length() > 0) {
                selection = "ProfileId=?";
                selectionArgs = new String[] { profileId };
            }
            try {
                // access database
                cursor = database.query(table.toString(), new String[] { "_id",
                        "ProfileId",
                        "Path",
                        "Value" }, selection, selectionArgs, null, null, null);

                if (cursor != null) {
                    // iterate over results
                    boolean cursorHasNextElement = cursor.moveToFirst();
                    while (cursorHasNextElement) {
                        // get current database entry id
                        int id = cursor.getInt(0);

                        // get values
                        ProfileUniqueIdentifier profileUniqueId = ProfileUniqueIdentifier.getOrCreate(cursor.getString(1));
                        String path = cursor.getString(2);
                        String value = cursor.getString(3);

                        // store current database entry
                        IndexedPathAvoidanceProfileSettingsDatabaseEntry entry = new IndexedPathAvoidanceProfileSettingsDatabaseEntry(id, profileUniqueId, path, value);
                        resultCollection.addEntry(entry);

                        // move to next element
                        cursorHasNextElement = cursor.moveToNext();
                    }
                } else {
                    // database is empty
                    ManagedLog.v(LOG_TAG, "query() query result was empty");
                }
            } catch (Exception e) {
                // Unlike the other two nested queries, every exception is caught and only printed.
                // The rows added before the failure stay in the result.
                e.printStackTrace();
            } finally {
                // close cursor
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Helper class to store the result of a database access to the profile settings table.
     */
    public static class IndexedPathAvoidanceProfileSettingsDatabaseEntryCollection extends SettingsDatabaseEntryCollection<IndexedPathAvoidanceProfileSettingsDatabaseEntry> {
        /**
         * Get an entry of this {@link IndexedPathAvoidanceProfileSettingsDatabaseEntryCollection}.
         * 
         * @param profileUniqueId of the entry
         * @param path of the entry
         * @return the requested entry
         * @throws EntryNotFoundException if the requested entry could not be found
         */
        public IndexedPathAvoidanceProfileSettingsDatabaseEntry getEntry(ProfileUniqueIdentifier profileUniqueId, IndexedPath path) throws EntryNotFoundException {
            // get unique key
            String uniqueKey = ProfileUniqueKey.toString(profileUniqueId, path);
            // The lookup uses the string form of a ProfileUniqueKey, so it matches entries stored
            // under the same identifier and path.
            return super.getEntry(uniqueKey);
        }

        /**
         * Check whether this {@link IndexedPathAvoidanceProfileSettingsDatabaseEntryCollection} contains an entry for the given key.
         * 
         * @param profileUniqueId of the entry
         * @param path of the entry
         * @return true if an entry for the given key was found, otherwise false
         */
        public boolean containsEntry(ProfileUniqueIdentifier profileUniqueId, IndexedPath path) {
            // get unique key
            String uniqueKey = ProfileUniqueKey.toString(profileUniqueId, path);
            // Uses the same string key as getEntry above.
            return super.containsEntry(uniqueKey);
        }
    }

    /**
     * Entry of the profile settings table
     */
    public static class IndexedPathAvoidanceProfileSettingsDatabaseEntry extends PathValueDatabaseEntry {
        /**
         * database entry values
         */
        private final ProfileUniqueIdentifier profileUniqueId;
        /**
         * unique key of the entry
         */
        private final UniqueKey uniqueKey;

        /**
         * Creates a unique key for a profile setting
         * 
         * @param profileUniqueId the id of the profile
         * @param path the path to the setting
         */
        public static UniqueKey createUniqueKey(ProfileUniqueIdentifier profileUniqueId, IndexedPath path) {
            // Builds a ProfileUniqueKey from the identifier and the path.
            UniqueKey uniqueKey = new ProfileUniqueKey(profileUniqueId, path);
            return uniqueKey;
        }

        /**
         * Creates a new {@link IndexedPathAvoidanceProfileSettingsDatabaseEntry}
         * 
         * @param id of the database entry
         * @param profileUniqueId
         * @param path
         * @param value
         */
        public IndexedPathAvoidanceProfileSettingsDatabaseEntry(int id, ProfileUniqueIdentifier profileUniqueId, String path, String value) {
            super(id, IndexedPathAvoidancePathValueDatabaseEntry.createIndexedPathFromCache(id, path), value);
            if (profileUniqueId == null) {
                throw new NullPointerException();
            }
            this.profileUniqueId = profileUniqueId;
            // The key combines the identifier with the path that was resolved in the super call.
            this.uniqueKey = ProfileSettingsDatabaseEntry.createUniqueKey(this.profileUniqueId, getPath());
        }

        /**
         * Checks whether two {@link IndexedPathAvoidanceProfileSettingsDatabaseEntry} objects are equal.
         * 
         * @param other the other object
         * 
         * @return true if the objects are equal, otherwise false
         */
        public boolean equals(IndexedPathAvoidanceProfileSettingsDatabaseEntry other) {
            boolean result = true;
            result &= super.equals(other);
            // The identifiers are compared with equals, in addition to the base entry comparison.
            result &= this.profileUniqueId.equals(other.profileUniqueId);
            return result;
        }

        /**
         * @return the profileUniqueId
         */
        public ProfileUniqueIdentifier getProfileUniqueId() {
            return profileUniqueId;
        }

        @Override
        public UniqueKey getUniqueKey() {
            return this.uniqueKey;
        }

        @Override
        public String toString() {
            // The key is printed through its toString(), followed by the stored value.
            return String.format("key: %s, value: %s", this.uniqueKey.toString(), super.getValue());
        }
    }
    
    /**
     * Creates indexed paths from the path strings stored within the database during upgrade
     */
    public static class IndexedPathAvoidancePathValueDatabaseEntry {
        
        /**
         * Splits the stored text into a basic path string and list indices, resolves the basic
         * path through the application's settings accessor, and applies the indices. An unknown
         * basic path gives a DeletedIndexedPath that still carries the original text. Any other
         * setting error is reported as critical and gives null.
         */
        private static IndexedPath createIndexedPathFromCache(int id, String path) {
            IndexedPath indexedPath;
            try {
                String basicPathString = IndexedPath.convertToBasicPathString(path);
                int[] indices = IndexedPath.retrieveListIndicesFromIndexedPathString(path);
                // This depends on ApplicationBase.getSettingsAccessor() already being available
                // when the table rows are read.
                BasicPath basicPath = ApplicationBase.getSettingsAccessor().getBasicPath(basicPathString);
                indexedPath = basicPath.createIndexedPath(indices);
            } catch(EntryNotFoundException e) {
                // the path is not known anymore
                indexedPath = new DeletedIndexedPath(path);
            } catch (SettingBaseException e) {
                ErrorManager.handleException(ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
                indexedPath = null;
            }
            return indexedPath;
        }
    }
    
    /**
     * Helper class to query the global settings table.
     */
    public static class IndexedPathAvoidanceGlobalSettingsQueryTransaction extends SettingsDatabaseQueryTransaction<IndexedPathAvoidanceGlobalSettingsDatabaseEntryCollection> {
        /**
        * the tag used for logging
        */
       private static final String LOG_TAG = IndexedPathAvoidanceGlobalSettingsQueryTransaction.class.getName();

       /**
        * Create a new {@link IndexedPathAvoidanceGlobalSettingsQueryTransaction}.
        */
       public IndexedPathAvoidanceGlobalSettingsQueryTransaction() {
           // There is no filter field. This query always reads every global row.
           this.resultCollection = new IndexedPathAvoidanceGlobalSettingsDatabaseEntryCollection();
       }

       @Override
       protected DatabaseTable getDatabaseTable() {
           DatabaseTable result;
           // As with the other nested queries, the mode and table come from the base transaction
           // type.
           switch (operationMode) {
               case TEST:
                   result = DatabaseTable.GLOBAL_SETTINGS_TEST;
                   break;

               default:
                   result = DatabaseTable.GLOBAL_SETTINGS;
                   break;
           }

           return result;
       }

       @Override
       protected void query() {
           if (database == null) {
               throw new NullPointerException();
           }

           // prepare database access
           Cursor cursor = null;

           try {
               // access database
               cursor = database.query(table.toString(), new String[] { "_id",
                       "Path",
                       "Value",
                       "DefaultValue" }, null, null, null, null, null);

               if (cursor != null) {
                   // iterate over results
                   boolean cursorHasNextElement = cursor.moveToFirst();
                   while (cursorHasNextElement) {
                       // get current database entry id
                       int id = cursor.getInt(0);

                       // get values
                       String path = cursor.getString(1);
                       String value = cursor.getString(2);
                       String defaultValue = cursor.getString(3);

                       // store current database entry
                       IndexedPathAvoidanceGlobalSettingsDatabaseEntry entry = new IndexedPathAvoidanceGlobalSettingsDatabaseEntry(id, path, value, defaultValue);
                       resultCollection.addEntry(entry);

                       // move to next element
                       cursorHasNextElement = cursor.moveToNext();
                   }
               } else {
                   // database is empty
                   ManagedLog.v(LOG_TAG, "queryGlobalSettingsValuesOrDefaults() query result was empty");
               }

           } finally {
               // close cursor
               if (cursor != null) {
                   // As above, the cursor is closed in finally on every path.
                   cursor.close();
               }
           }
       }
    }
    
    /**
     * Collection for {@link IndexedPathAvoidanceGlobalSettingsDatabaseEntry} OBJECTS.
     */
    public static class IndexedPathAvoidanceGlobalSettingsDatabaseEntryCollection extends SettingsDatabaseEntryCollection<IndexedPathAvoidanceGlobalSettingsDatabaseEntry> {
    }
    
    /**
     * Entry of the global settings table
     */
    public static class IndexedPathAvoidanceGlobalSettingsDatabaseEntry extends PathValueDefaultDatabaseEntry {
          
        /**
         * unique key of the setting
         */
        private final UniqueKey uniqueKey;

        /**
         * Creates a new {@link IndexedPathAvoidanceGlobalSettingsDatabaseEntry}
         * 
         * @param id of the database entry
         * @param path
         * @param value
         * @param defaultValue
         */
        public IndexedPathAvoidanceGlobalSettingsDatabaseEntry(int id, String path, String value, String defaultValue) {
            // The unique key is built from the resolved path, so lookups by
            // GlobalSettingsDatabaseEntry.createUniqueKey of the same path find this entry.
            super(id, IndexedPathAvoidancePathValueDatabaseEntry.createIndexedPathFromCache(id, path), value, defaultValue);
            this.uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(getPath());
        }
    
        @Override
        public UniqueKey getUniqueKey() {
            return this.uniqueKey;
        }
        
        @Override
        public String toString() {
            // Prints the key, the value and the default, for the upgrade's log output.
            return String.format("key: %s, value: %s, defaultValue: %s", this.uniqueKey.toString(), super.getValue(), super.getDefaultValue());
        }
        
    }
    
    /**
     * Placeholder for a stored path which is not known anymore
     */
    private static class DeletedIndexedPath extends IndexedPath {

        public DeletedIndexedPath(String pathAsString) {
            // Only the original text is kept, with null for the first two arguments. The upgrade
            // recognizes the marker with instanceof and deletes such rows.
            super(null, null, pathAsString);
        }
        
    }
    
    /**
     * Internal helper class to collect the profile settings read from the database for validation
     */
    public static class DatabaseCheckProfileSettingsValueCollection extends ProfileSettingsValueCollection {

        /**
         * An empty collection. Entries are added only through addProfileSettingResult.
         */
        public DatabaseCheckProfileSettingsValueCollection() {
        }

        /**
         * Passes the arguments unchanged to addProfileSetting, including the
         * SettingConsistencyException it declares.
         */
        public void addProfileSettingResult(ProfileUniqueIdentifier profileUniqueId, IndexedPath settingSubPath, String value) throws SettingConsistencyException {
            super.addProfileSetting(profileUniqueId, settingSubPath, value);
        }
    }
}
