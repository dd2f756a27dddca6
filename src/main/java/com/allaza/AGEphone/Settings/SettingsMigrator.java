/*
 * Moves stored settings forward when the app starts after an upgrade from an older library
 * version, and copies the whole settings store from a plain SQLite database into an SQLCipher
 * database. checkForAndApplyMigration compares the previously installed version against two
 * thresholds and runs each matching step in a fixed order. Each step reads current rows through
 * SettingsDatabaseTransactionCollection queries and fills collections of new values, defaults and
 * paths to delete. It then passes them to SettingsAccessor.migrateSettings in one call. The
 * encryption migration first reads six tables into arrays, deletes the "SettingsAndTemplates"
 * database, writes every row into the new database inside one transaction, and deletes that
 * database again if any insert fails.
 */
package com.allaza.AGEphone.Settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfilesToTemplatesDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfilesToTemplatesDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.SQLCipherSettingsDatabaseHelper;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseAdapter;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes;
import com.allaza.AGEphone.Settings.Database.Transaction.ProfilesToTemplatesQueryTransaction;
import com.allaza.AGEphone.Settings.Database.Transaction.SettingsDatabaseTransactionCollection;
import com.allaza.AGEphone.Settings.Database.UnencryptedSettingsDatabaseHelper;
import com.allaza.AGEphone.Settings.GlobalDefaultValues.GlobalDefaultValueCollection;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;

import java.util.HashSet;
import java.util.Set;

import net.sqlcipher.SQLException;

/**
 * 	It is not easy to seamlessly migrate settings to the database from previous versions. We have to use hardcoded strings, because some indexed paths do not exist anymore.<br>
 * 	Care has to be taken to ensure that an updated position (for example in an accessor class) does not mindlessly adjust the related string here.<br>
 */
public class SettingsMigrator
{
	/**
	 * Tag passed to every ManagedLog and ErrorManager call in this class.
	 */
	private final static String LOG_TAG = "SettingsMigrator";
	
	public enum NTTAreaType
	{
		WEST,
		EAST,
		OTHER,
	}
	
	/**
	 * 	Conducts migrations as far as it is necessary.<br>
	 */
	public static void checkForAndApplyMigration(Context context, SettingsAccessor settingsAccessor, int previouslyInstalledLibraryVersionToUse, int currentlyUsedLibraryVersion)
	{
		// Logs both version numbers under the "STARTUP" tag before any decision is made.
		ManagedLog.iTagged(LOG_TAG, "STARTUP", "checkForAndApplyMigration(%d, %d)", previouslyInstalledLibraryVersionToUse, currentlyUsedLibraryVersion);
		
		// -2 marks the first start of the application
		if(previouslyInstalledLibraryVersionToUse == -2)
		{
			ManagedLog.i(LOG_TAG, "first start, no migration");
		}
		else
		{
			boolean migration_conducted = false;
			
			// The check uses "<=", so a version equal to the threshold still migrates. The two
			// checks are independent: an install older than both thresholds gets both steps,
			// profile-to-global first. For example, with thresholds 10 and 20 and a previous
			// version of 5, both steps run; with a previous version of 15, only the 1.6 step runs.
			if(previouslyInstalledLibraryVersionToUse <= AGEphoneProfile.versionNumberForSettingShiftFromProfileToGlobal())
			{
				migrateProfileToGlobalValues(settingsAccessor);
				
				migration_conducted = true;
			}
			
			// Runs after the profile-to-global step, so this step queries the database as that
			// step's migrateSettings call left it.
			if(previouslyInstalledLibraryVersionToUse <= AGEphoneProfile.getVersionNumberForLibraryVersion_1_6_Changes())
			{
				migrateTo_1_6(settingsAccessor);
				
				migration_conducted = true;
			}
			
			// The flag only chooses which log message is written; it has no other effect.
			if(migration_conducted)
			{
				ManagedLog.i(LOG_TAG, "Finished conducting migrations");
			}
			else
			{
				ManagedLog.i(LOG_TAG, "No migration");
			}
		}
	}
	
	
	/**
	 * Moves a fixed list of settings from the current profile into global settings. It first looks
	 * up the current profile id in the global settings, then reads the profile settings. Each
	 * listed old path then goes through extractSpecificValueForProfileToGlobalMigration, which
	 * fills three shared accumulators. A single migrateSettings call at the end applies the new
	 * global values and defaults and removes the old profile paths.
	 */
	private static void migrateProfileToGlobalValues(SettingsAccessor settingsAccessor)
	{
		ManagedLog.i(LOG_TAG, "migrateProfileToGlobalValues()");
		
		// Starts as the invalid id so that any failure to find the current profile leads to the
		// default-only path below.
		ProfileUniqueIdentifier profileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
		// First read the global settings:
		{
			// Each query runs in its own transaction collection, built from the adapter's context
			// and operation mode.
			SettingsDatabaseTransactionCollection settingsDatabaseTransactionCollection = new SettingsDatabaseTransactionCollection(settingsAccessor.getDatabaseAdapter().getContext(), settingsAccessor.getDatabaseAdapter().getOperationMode());
			SettingsDatabaseAdapter.IndexedPathAvoidanceGlobalSettingsQueryTransaction globalSettingsQueryTransaction = new SettingsDatabaseAdapter.IndexedPathAvoidanceGlobalSettingsQueryTransaction();
			
			settingsDatabaseTransactionCollection.addTransaction(globalSettingsQueryTransaction);
			// The collection must be run before getResult is read; the result is only filled by
			// run().
			settingsDatabaseTransactionCollection.run();
			
			try
			{
				// The key is built from a literal path string instead of an accessor, because the
				// old path may no longer exist in the current path definitions.
				profileUniqueId = ProfileUniqueIdentifier.get(globalSettingsQueryTransaction.getResult().getEntry(GlobalSettingsDatabaseEntry.createUniqueKey(SettingsMigrator.createIndexedPath("GlobalSettings/CurrentProfile"))).getValue());
			}
			catch (EntryNotFoundException e)
			{
				// Without a current profile, every migrated setting later takes its fallback
				// value.
				profileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
			}
		}
		
		SettingsDatabaseAdapter.IndexedPathAvoidanceProfileSettingsDatabaseEntryCollection profileSettingsInDatabase = null;
		// Profile settings are queried only when a current profile was found. Otherwise an empty
		// collection is used, and it is never read, because the extract method checks the profile
		// id before any lookup.
		if(profileUniqueId != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
		{
			SettingsDatabaseTransactionCollection settingsDatabaseTransactionCollection = new SettingsDatabaseTransactionCollection(settingsAccessor.getDatabaseAdapter().getContext(), settingsAccessor.getDatabaseAdapter().getOperationMode());
			SettingsDatabaseAdapter.IndexedPathAvoidanceProfileSettingsQueryTransaction profileSettingsQueryTransaction = new SettingsDatabaseAdapter.IndexedPathAvoidanceProfileSettingsQueryTransaction();
			
			settingsDatabaseTransactionCollection.addTransaction(profileSettingsQueryTransaction);
			settingsDatabaseTransactionCollection.run();
			
			profileSettingsInDatabase = profileSettingsQueryTransaction.getResult();
		}
		else
		{
			profileSettingsInDatabase = new SettingsDatabaseAdapter.IndexedPathAvoidanceProfileSettingsDatabaseEntryCollection();
		}
		
		// These three collections are filled by every extract call below. globalSettings and
		// globalDefaultValues are keyed by the new global path, and the set collects old profile
		// paths to delete.
		GlobalSettings.GlobalSettingsValueCollection globalSettings = new GlobalSettings.GlobalSettingsValueCollection();
		GlobalDefaultValueCollection globalDefaultValues = new GlobalDefaultValueCollection();
		Set<IndexedPath> profileSettings_indexedPathsToRemove = new HashSet<IndexedPath>();
		
		// Global
		
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/Media/AudioManagerMode", "GlobalSettings/Media/AudioManagerMode", SipTypes.AudioManagerMode.MODE_NORMAL.toString());
		// Each call maps one old profile path to one new global path. The last argument is used
		// both as the value when none is stored and as the stored default value. Enum defaults are
		// passed through toString() because every value travels as a string.
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/Media/AudioSource", "GlobalSettings/Media/AudioSource", SipTypes.AudioSource.DEFAULT.toString());
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/Media/EchoCancelationType", "GlobalSettings/Media/EchoCancelationType", SipTypes.EchoCancellationType.DEFAULT_VALUE.toString());
		// Numeric defaults such as 180 are converted to strings to match the string-only value
		// parameter.
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/Media/EchoCancelationTailLength", "GlobalSettings/Media/EchoCancelationTailLength", Integer.toString(180));
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/Media/AudioStream", "GlobalSettings/Media/AudioStream", SipTypes.AudioStream.DEFAULT_VALUE.toString());
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/Media/SampleRate", "GlobalSettings/Media/SampleRate", SipTypes.SampleRate.DEFAULT_VALUE.toString());
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/Media/AudioEncoding", "GlobalSettings/Media/AudioEncoding", SipTypes.AudioEncoding.DEFAULT_VALUE.toString());
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/Media/FrameLengthInMs", "GlobalSettings/Media/FrameLengthInMs", Integer.toString(20));
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/Media/DisableSoundDeviceForSpeakerRouting", "GlobalSettings/Media/DisableSoundDeviceForSpeakerRouting", "false");
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/Media/PlayKnockingSound", "GlobalSettings/Media/PlayKnockingSound", "true");
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/Media/BusyToneStyle", "GlobalSettings/Media/BusyToneStyle", SipTypes.BusyToneStyle.DEFAULT_VALUE.toString());
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/Media/RecorderType", "GlobalSettings/Media/RecorderType", SipTypes.RecorderType.DEFAULT_VALUE.toString());
		// The three codec settings all fall back to the string "5".
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/Media/Codec/GeneralQuality", "GlobalSettings/Media/Codec/GeneralQuality", "5");
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/Media/Codec/SpeexQuality", "GlobalSettings/Media/Codec/SpeexQuality", "5");
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/Media/Codec/SpeexComplexity", "GlobalSettings/Media/Codec/SpeexComplexity", "5");
		
		// General settings follow the same pattern as the media settings above, moving from
		// "Profile/General/..." to "GlobalSettings/General/...".
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/General/AutostartServiceOnBoot", "GlobalSettings/General/AutostartServiceOnBoot", "true");
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/General/UseWakeLock", "GlobalSettings/General/UseWakeLock", "false");
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/General/UseWifiLock", "GlobalSettings/General/UseWifiLock", "false");
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/General/UserConversationCountLimit", "GlobalSettings/General/UserConversationCountLimit", "1");
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/General/WakelockTypeForCriticalOperations", "GlobalSettings/General/WakelockTypeForCriticalOperations", SipGeneralSettings.WakelockTypeForCriticalOperations.DEFAULT_VALUE.toString());
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/General/CallHandlingOnLegacyCall", "GlobalSettings/General/CallHandlingOnLegacyCall", "HANG_UP");
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/General/PerformanceMode", "GlobalSettings/General/PerformanceMode", SipTypes.PerformanceMode.DEFAULT_VALUE.toString());
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/General/TransitionOnCall", "GlobalSettings/General/TransitionOnCall", SipGeneralSettings.TransitionOnCall.DEFAULT_VALUE.toString());
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/General/HideMissedCallNotifications", "GlobalSettings/General/HideMissedCallNotifications", "false");
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/General/FilePath", "GlobalSettings/General/FilePath", "");
		// The ringing timeout default comes from CurrentGeneralSettings, so it follows that
		// constant rather than a literal here.
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/General/RingingTimeoutInSeconds", "GlobalSettings/General/RingingTimeoutInSeconds", Integer.toString(CurrentGeneralSettings.DEFAULT_RINGING_TIMEOUT_IN_SECONDS));
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/General/FileSizeLimit", "GlobalSettings/General/FileSizeLimit", SipTypes.FileSizeLimit.UNLIMITED.toString());
		extractSpecificValueForProfileToGlobalMigration(settingsAccessor, profileUniqueId, profileSettingsInDatabase, globalSettings, globalDefaultValues, profileSettings_indexedPathsToRemove, "Profile/General/FileAgeLimit", "GlobalSettings/General/FileAgeLimit", SipTypes.FileAgeLimit.UNLIMITED.toString());
		
		// Only the global values, global defaults and profile paths to delete are passed. The
		// global deletions, profile updates and template defaults are null because this step has
		// none.
		settingsAccessor.migrateSettings(globalSettings, globalDefaultValues, null, null, null, profileSettings_indexedPathsToRemove);
	}
	/**
	 * Resolves the value for one setting and records it in the shared accumulators. When there is
	 * no current profile, or the old entry is missing, the fallback is used. In every case the new
	 * path gets both the value and the fallback as default, and the old path is queued for
	 * deletion.
	 */
	private static void extractSpecificValueForProfileToGlobalMigration(SettingsAccessor settingsAccessor, ProfileUniqueIdentifier profileUniqueId, SettingsDatabaseAdapter.IndexedPathAvoidanceProfileSettingsDatabaseEntryCollection profileSettingsInDatabase, GlobalSettings.GlobalSettingsValueCollection globalSettings, GlobalDefaultValueCollection globalDefaultValues, Set<IndexedPath> profileSettings_indexedPathsToRemove, String oldIndexedPathString, String newIndexedPathString, String fallbackIfNoValueIsPresent)
	{
		ManagedLog.d(LOG_TAG, "Migrating setting from \"%s\" to \"%s\"", oldIndexedPathString, newIndexedPathString);
		
		// Both paths come from literal strings via createIndexedPath, so they do not depend on the
		// current path definitions.
		IndexedPath oldIndexedPath = createIndexedPath(oldIndexedPathString);
		IndexedPath newIndexedPath = createIndexedPath(newIndexedPathString);
		
		String value = null;
		if(profileUniqueId == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
		{
			ManagedLog.d(LOG_TAG, "no profile in use, using default");
			
			value = fallbackIfNoValueIsPresent;
		}
		else
		{
			try
			{
				// The lookup key combines the current profile id with the old path, so only the
				// current profile's value is migrated.
				value = profileSettingsInDatabase.getEntry(ProfileSettingsDatabaseEntry.createUniqueKey(profileUniqueId, oldIndexedPath)).getStringValue();
			}
			catch (EntryNotFoundException e)
			{
				ManagedLog.d(LOG_TAG, "value not present, using default");
				
				value = fallbackIfNoValueIsPresent;
			}
		}
		
		ManagedLog.d(LOG_TAG, "value: %s", value);
		
		// addOrReplace means that a second call for the same new path would overwrite the value
		// and default recorded by an earlier call.
		globalSettings.addOrReplaceGlobalSetting(newIndexedPath, value);
		globalDefaultValues.addOrReplaceGlobalDefaultValue(newIndexedPath, fallbackIfNoValueIsPresent);
		
		// The old path is queued even when its value was missing, so every listed path is removed.
		// Because the collection is a set, repeated paths collapse into one entry.
		profileSettings_indexedPathsToRemove.add(oldIndexedPath);
	}
	
	/**
	 * Builds an IndexedPath straight from the given string, with both leading constructor
	 * arguments null.
	 */
	public static IndexedPath createIndexedPath(String originalIndexedPathString)
	{
		return new IndexedPath(null, null, originalIndexedPathString);
	}
	
	public static IndexedPath createIndexedPath(String originalIndexedPathString, int legacyListIndex)
	{
		String realIndexedPathString = originalIndexedPathString.replace("*", String.valueOf(legacyListIndex));
		
		return new IndexedPath(null, null, realIndexedPathString);
	}
	
	/**
	 * Rebuilds the settings store as an encrypted database. All rows are read from the unencrypted
	 * database first, because the file is deleted before the encrypted helper opens its own
	 * database. If storing fails, the new database is deleted as well, so the settings start empty
	 * and the data that was read is discarded.
	 */
	public static void migrateUnencryptedDatabaseDataToEncryptedDatabase(Context context)
	{
		ManagedLog.iTagged(LOG_TAG, "STARTUP", "migration to encrypted database type");
		
		// Start time and last checkpoint time for the elapsed-time log calls. Each
		// printElapsedTime call returns the time that becomes the reference for the next labelled
		// checkpoint.
		long time_startMigration = System.currentTimeMillis();
		long time_lastTime = time_startMigration;
		
		
		// Both handles are declared outside the try block so that the finally block can close
		// whichever one is still open.
		SQLiteDatabase unencryptedDatabase_read = null;
		net.sqlcipher.database.SQLiteDatabase encryptedDatabase_write = null;
		boolean operationSuccessful;
		try
		{
			unencryptedDatabase_read = new UnencryptedSettingsDatabaseHelper(context).getReadableDatabase();
			time_lastTime = SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "c01");
			
			// First read all data from the unencrypted database, then write it into the encrypted one.
			
			ReturnParameters.ReturnParameter<String[][]> globalSettings_rp = new ReturnParameters.ReturnParameter<String[][]>(null);
			// These holders let the retrieve method hand back six arrays at once. Each one starts
			// as null and is set by that method.
			ReturnParameters.ReturnParameter<String[][]> profileSettings_rp = new ReturnParameters.ReturnParameter<String[][]>(null);
			ReturnParameters.ReturnParameter<String[][]> templateSettings_rp = new ReturnParameters.ReturnParameter<String[][]>(null);
			ReturnParameters.ReturnParameter<Object[][]> templateProperties_rp = new ReturnParameters.ReturnParameter<Object[][]>(null);
			ReturnParameters.ReturnParameter<Object[][]> profileDefinitions_rp = new ReturnParameters.ReturnParameter<Object[][]>(null);
			ReturnParameters.ReturnParameter<String[][]> upgradeInformation_rp = new ReturnParameters.ReturnParameter<String[][]>(null);
			
			// unencrypted
			migrateUnencryptedDatabaseDataToEncryptedDatabase_retrieveUnencryptedData(unencryptedDatabase_read, globalSettings_rp, profileSettings_rp, templateSettings_rp, templateProperties_rp, profileDefinitions_rp, upgradeInformation_rp);
			time_lastTime = SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "c02");
			ManagedLog.d(LOG_TAG, "exchanging databases");
			
			// The handle is closed and set to null before the database is deleted, so the finally
			// block does not close it a second time.
			unencryptedDatabase_read.close();
			unencryptedDatabase_read = null;
			
			// The deletion is by database name. A failed deletion is only logged, and the
			// migration goes on to open the encrypted database.
			boolean deleted = context.deleteDatabase("SettingsAndTemplates");
			if(deleted == false)
			{
				ManagedLog.e(LOG_TAG, "Deleting database failed");
			}
			
			// encrypted
			encryptedDatabase_write = new SQLCipherSettingsDatabaseHelper(context).getWritableDatabase();
			time_lastTime = SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "c03");
			// The arrays filled by the retrieve step are passed in the same table order in which
			// they were read.
			operationSuccessful = migrateUnencryptedDatabaseDataToEncryptedDatabase_storeData(encryptedDatabase_write, globalSettings_rp.get(), profileSettings_rp.get(), templateSettings_rp.get(), templateProperties_rp.get(), profileDefinitions_rp.get(), upgradeInformation_rp.get());
			time_lastTime = SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "c04");
			
			// Closed and set to null on the normal path; the finally block handles only the case
			// where an exception leaves the try block early.
			encryptedDatabase_write.close();
			encryptedDatabase_write = null;
			
			time_lastTime = SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "c05");
		}
		finally
		{
			// Reached with a non-null handle only when an exception was thrown before that
			// handle's normal close. The exception still propagates after the handles are closed.
			if(unencryptedDatabase_read != null)
			{
				unencryptedDatabase_read.close();
			}
			if(encryptedDatabase_write != null)
			{
				encryptedDatabase_write.close();
			}
		}
		time_lastTime = SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "c06");
		
		// Reached only when the try block completed, so operationSuccessful has been assigned. A
		// false result means an insert failed, and the partly written encrypted database is
		// deleted.
		if(operationSuccessful == false)
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "An error happened while upgrading the database, the contents had to be deleted");
			context.deleteDatabase("SettingsAndTemplates");
			SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "c07");
		}
		
		ManagedLog.i(LOG_TAG, "migration completed");
	}
	/**
	 * Reads all rows of the six tables into arrays in a fixed column order. The rows are stored
	 * as: global [Path, Value, DefaultValue]; profile [ProfileId, Path, Value]; template
	 * [TemplateId, Path, Value]; template properties with nine typed columns; profile definitions
	 * [ProfileId, TemplateId, ListOrder, ProfileNameByUser]; upgrade information [Key, Value]. A
	 * null cursor gives an empty array, so the store step can always iterate.
	 */
	private static void migrateUnencryptedDatabaseDataToEncryptedDatabase_retrieveUnencryptedData(SQLiteDatabase unencryptedDatabase_read, ReturnParameters.ReturnParameter<String[][]> globalSettings_rp, ReturnParameters.ReturnParameter<String[][]> profileSettings_rp, ReturnParameters.ReturnParameter<String[][]> templateSettings_rp, ReturnParameters.ReturnParameter<Object[][]> templateProperties_rp, ReturnParameters.ReturnParameter<Object[][]> profileDefinitions_rp, ReturnParameters.ReturnParameter<String[][]> upgradeInformation_rp)
	{
		ManagedLog.d(LOG_TAG, "reading database values");
		
		Cursor cursor = null;
		
		long time_startMigration = System.currentTimeMillis();
		long time_lastTime = time_startMigration;
		try
		{
			// No selection, grouping or ordering is given, so every row is returned in the order
			// the database yields.
			cursor = unencryptedDatabase_read.query(SettingsDatabaseTypes.DatabaseTable.GLOBAL_SETTINGS.toString(), new String[]{"Path", "Value", "DefaultValue"}, null, null, null, null, null);
			if(cursor != null)
			{
				// The array is sized from the cursor's row count and is set on its holder before
				// it is filled.
				String[][] globalSettings = new String[cursor.getCount()][];
				globalSettings_rp.set(globalSettings);
				
				// The index starts at -1 and is pre-incremented, so the first row lands at index 0
				// and the last at count-1.
				int i = -1;
			    // moveToFirst returns false on an empty result, so the loop body never runs and
			    // the zero-length array stays as it is.
			    for(boolean hasNextElement = cursor.moveToFirst(); hasNextElement != false; hasNextElement = cursor.moveToNext())
			    {
			    	String path = cursor.getString(0);
			    	String value = cursor.getString(1);
			    	String defaultValue = cursor.getString(2);
		            
			    	globalSettings[++i] = new String[] {path, value, defaultValue};
			    }
			}
			else
			{
				globalSettings_rp.set(new String[0][]);
				ManagedLog.v(LOG_TAG, "global settings query result was empty");
			}
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}
		time_lastTime = SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "d01");
		
		try
		{
			cursor = unencryptedDatabase_read.query(SettingsDatabaseTypes.DatabaseTable.PROFILE_SETTINGS.toString(), new String[]{"ProfileId", "Path", "Value"}, null, null, null, null, null);
			if(cursor != null)
			{
				String[][] profileSettings = new String[cursor.getCount()][];
				profileSettings_rp.set(profileSettings);
				
				int i = -1;
			    for(boolean hasNextElement = cursor.moveToFirst(); hasNextElement != false; hasNextElement = cursor.moveToNext())
			    {
			    	// The raw id goes through ProfileUniqueIdentifier.getOrCreate and back to a
			    	// string, so the stored value is whatever that identifier's toString yields.
			    	ProfileUniqueIdentifier profileUniqueId = ProfileUniqueIdentifier.getOrCreate(cursor.getString(0));
			    	String path = cursor.getString(1);
			    	String value = cursor.getString(2);
			    	
			    	profileSettings[++i] = new String[] {profileUniqueId.toString(), path, value};
			    }
			}
			else
			{
				profileSettings_rp.set(new String[0][]);
				ManagedLog.v(LOG_TAG, "profile settings query result was empty");
			}
		    
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}
		time_lastTime = SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "d02");
		
		try
		{
			// Template rows are read with the same column layout as profile settings, with
			// TemplateId in place of ProfileId.
			cursor = unencryptedDatabase_read.query(SettingsDatabaseTypes.DatabaseTable.PROFILE_TEMPLATES.toString(), new String[]{"TemplateId", "Path", "Value"}, null, null, null, null, null);
			if(cursor != null)
			{
				String[][] templateSettings = new String[cursor.getCount()][];
				templateSettings_rp.set(templateSettings);
				
				int i = -1;
			    for(boolean hasNextElement = cursor.moveToFirst(); hasNextElement != false; hasNextElement = cursor.moveToNext())
			    {
			    	String templateId = cursor.getString(0);
			    	String path = cursor.getString(1);
			    	String value = cursor.getString(2);
			        
			    	templateSettings[++i] = new String[] {templateId, path, value};
			    }
			}
			else
			{
				templateSettings_rp.set(new String[0][]);
				ManagedLog.v(LOG_TAG, "template settings query result was empty");
			}
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}
		time_lastTime = SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "d03");
		
		try
		{
			// The column order here fixes the index of each value in the Object[] rows that the
			// store step casts back by position.
			cursor = unencryptedDatabase_read.query(SettingsDatabaseTypes.DatabaseTable.TEMPLATE_PROPERTIES.toString(), new String[]{"TemplateId", "TemplateType", "OrderOfPriority", "AvailableCountries", "HighlightedCountries", "TemplateIconResourceName", "TemplateNameResourceName", "ProfileDefaultNameResourceName", "CanGetInstantiatedByUser"}, null, null, null, null, null);
			if(cursor != null)
			{
				Object[][] templateProperties = new Object[cursor.getCount()][];
				templateProperties_rp.set(templateProperties);
				
				int i = -1;
			    for(boolean hasNextElement = cursor.moveToFirst(); hasNextElement != false; hasNextElement = cursor.moveToNext())
			    {
			    	String templateId = cursor.getString(0);
			    	String templateType = cursor.getString(1);
			    	// The float is autoboxed to Float in the row array, which matches the Float
			    	// cast in the store step.
			    	float orderOfPriority = cursor.getFloat(2);
			    	String availableCountriesIndexableString = cursor.getString(3);
			    	String highlightedCountriesIndexableString = cursor.getString(4);
			    	String templateIconResourceName = cursor.getString(5);
			    	String templateNameResourceName = cursor.getString(6);
			    	String profileDefaultNameResourceName = cursor.getString(7);
			    	int canGetInstantiatedByUserInt = cursor.getInt(8);
			    	// Only the integer 1 maps to true; 0, 2 or any other value maps to false.
			    	boolean canGetInstantiatedByUserBoolean = (canGetInstantiatedByUserInt == 1 ? true : false);
			        
			    	templateProperties[++i] = new Object[] {templateId, templateType, orderOfPriority, availableCountriesIndexableString, highlightedCountriesIndexableString, templateIconResourceName, templateNameResourceName, profileDefaultNameResourceName, canGetInstantiatedByUserBoolean};
			    }
			}
			else
			{
				templateProperties_rp.set(new Object[0][]);
				ManagedLog.v(LOG_TAG, "template properties query result was empty");
			}
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}
		time_lastTime = SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "d04");
		
		try
		{
			cursor = unencryptedDatabase_read.query(SettingsDatabaseTypes.DatabaseTable.PROFILES_TO_TEMPLATES.toString(), new String[]{"ProfileId", "TemplateId", "ListOrder", "ProfileNameByUser"}, null, null, null, null, null);
			if(cursor != null)
			{
				Object[][] profileDefinitions = new Object[cursor.getCount()][];
				profileDefinitions_rp.set(profileDefinitions);
				
				int i = -1;
			    for(boolean hasNextElement = cursor.moveToFirst(); hasNextElement != false; hasNextElement = cursor.moveToNext())
			    {
			    	ProfileUniqueIdentifier profileUniqueId = ProfileUniqueIdentifier.getOrCreate(cursor.getString(0));
			    	String templateId = cursor.getString(1);
			    	// ListOrder is autoboxed to Integer, which matches the Integer cast used when
			    	// it is written back.
			    	int listOrder = cursor.getInt(2);
			    	String profileNameByUser = cursor.getString(3);
			        
			    	profileDefinitions[++i] = new Object[] {profileUniqueId.toString(), templateId, listOrder, profileNameByUser};
			    }
			}
			else
			{
				profileDefinitions_rp.set(new Object[0][]);
				ManagedLog.v(LOG_TAG, "profile definitions query result was empty");
			}
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}
		time_lastTime = SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "d05");
		
		try
		{
			// Upgrade information has only Key and Value columns, so its rows are two-element
			// string arrays.
			cursor = unencryptedDatabase_read.query(SettingsDatabaseTypes.DatabaseTable.UPGRADE_INFORMATION.toString(), new String[]{"Key", "Value"}, null, null, null, null, null);
			if(cursor != null)
			{
				String[][] upgradeInformation = new String[cursor.getCount()][];
				upgradeInformation_rp.set(upgradeInformation);
				
				int i = -1;
				for(boolean hasNextElement = cursor.moveToFirst(); hasNextElement != false; hasNextElement = cursor.moveToNext())
				{
					String key = cursor.getString(0);
					String value = cursor.getString(1);
					
					upgradeInformation[++i] = new String[] {key, value};
				}
			}
			else
			{
				upgradeInformation_rp.set(new String[0][]);
				ManagedLog.v(LOG_TAG, "upgrade information query result was empty");
			}
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}
		SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "d06");
	}
	/**
	 * Inserts every row into the encrypted database inside a single transaction, one table after
	 * another in the read order. It returns false at the first insert that throws SQLException,
	 * skipping the remaining tables. It returns true only after all six tables are written and the
	 * transaction is marked successful and ended.
	 */
	private static boolean migrateUnencryptedDatabaseDataToEncryptedDatabase_storeData(net.sqlcipher.database.SQLiteDatabase encryptedDatabase_write, String[][] globalSettings, String[][] profileSettings, String[][] templateSettings, Object[][] templateProperties, Object[][] profileDefinitions, String[][] upgradeInformation)
	{
		ManagedLog.d(LOG_TAG, "writing database values");
		
		// One ContentValues instance is reused for all rows. It is cleared before each row so that
		// no key from a previous row or table is carried into the next insert.
		ContentValues cv = new ContentValues();
		
		long time_startMigration = System.currentTimeMillis();
		long time_lastTime = time_startMigration;

		
		// The transaction opens before the first insert, so all rows are committed together when
		// it ends successfully.
		encryptedDatabase_write.beginTransaction();
		time_lastTime = SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "e01");
		try
		{
			for(String[] globalSettingEntry : globalSettings)
			{
				cv.clear();
				
				cv.put("Path", globalSettingEntry[0]);
				cv.put("Value", globalSettingEntry[1]);
				cv.put("DefaultValue", globalSettingEntry[2]);
				
				// insertOrThrow throws instead of returning -1, which lets the
				// net.sqlcipher.SQLException catch below detect a failed row.
				encryptedDatabase_write.insertOrThrow(SettingsDatabaseTypes.DatabaseTable.GLOBAL_SETTINGS.toString(), null, cv);
			}
		}
		catch (SQLException e)
		{
			ManagedLog.w(LOG_TAG, "Database exception while writing global settings");
			
			return false;
		}
		time_lastTime = SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "e02");
		
		try
		{
			for(String[] profileSettingEntry : profileSettings)
			{
				cv.clear();
				
				cv.put("ProfileId", profileSettingEntry[0]);
				cv.put("Path", profileSettingEntry[1]);
				cv.put("Value", profileSettingEntry[2]);
				
				encryptedDatabase_write.insertOrThrow(SettingsDatabaseTypes.DatabaseTable.PROFILE_SETTINGS.toString(), null, cv);
			}
		}
		catch (SQLException e)
		{
			ManagedLog.w(LOG_TAG, "Database exception while writing profile settings");
			
			return false;
		}
		time_lastTime = SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "e03");
		
		try
		{
			for(String[] templateSettingEntry : templateSettings)
			{
				cv.clear();
				
				cv.put("TemplateId", templateSettingEntry[0]);
				cv.put("Path", templateSettingEntry[1]);
				cv.put("Value", templateSettingEntry[2]);
				
				encryptedDatabase_write.insertOrThrow(SettingsDatabaseTypes.DatabaseTable.PROFILE_TEMPLATES.toString(), null, cv);
			}
		}
		catch (SQLException e)
		{
			ManagedLog.w(LOG_TAG, "Database exception while writing template settings");
			
			return false;
		}
		time_lastTime = SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "e04");
		
		try
		{
			for(Object[] templatePropertiesEntry : templateProperties)
			{
				cv.clear();
				
				// The casts must match the types placed in each row by the retrieve step: String,
				// Float, Integer and Boolean by position.
				cv.put("TemplateId", (String)templatePropertiesEntry[0]);
				cv.put("TemplateType", (String)templatePropertiesEntry[1]);
				cv.put("OrderOfPriority", (Float)templatePropertiesEntry[2]);
				cv.put("AvailableCountries", (String)templatePropertiesEntry[3]);
				cv.put("HighlightedCountries", (String)templatePropertiesEntry[4]);
				cv.put("TemplateIconResourceName", (String)templatePropertiesEntry[5]);
				cv.put("TemplateNameResourceName", (String)templatePropertiesEntry[6]);
				cv.put("ProfileDefaultNameResourceName", (String)templatePropertiesEntry[7]);
				// The Boolean is put as a Boolean value; the read step maps the stored integer 1
				// to true.
				cv.put("CanGetInstantiatedByUser", (Boolean)templatePropertiesEntry[8]);
				
				encryptedDatabase_write.insertOrThrow(SettingsDatabaseTypes.DatabaseTable.TEMPLATE_PROPERTIES.toString(), null, cv);
			}
		}
		catch (SQLException e)
		{
			ManagedLog.w(LOG_TAG, "Database exception while writing template properties");
			
			return false;
		}
		time_lastTime = SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "e05");
		
		try
		{
			for(Object[] profileDefinitionEntry : profileDefinitions)
			{
				cv.clear();
				
				cv.put("ProfileId", (String)profileDefinitionEntry[0]);
				cv.put("TemplateId", (String)profileDefinitionEntry[1]);
				cv.put("ListOrder", (Integer)profileDefinitionEntry[2]);
				cv.put("ProfileNameByUser", (String)profileDefinitionEntry[3]);
				
				encryptedDatabase_write.insertOrThrow(SettingsDatabaseTypes.DatabaseTable.PROFILES_TO_TEMPLATES.toString(), null, cv);
			}
		}
		catch (SQLException e)
		{
			ManagedLog.w(LOG_TAG, "Database exception while writing profile definitions");
			
			return false;
		}
		time_lastTime = SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "e06");
		
		try
		{
			for(String[] upgradeInformationEntry : upgradeInformation)
			{
				cv.clear();
				
				cv.put("Key", upgradeInformationEntry[0]);
				cv.put("Value", upgradeInformationEntry[1]);
				
				encryptedDatabase_write.insertOrThrow(SettingsDatabaseTypes.DatabaseTable.UPGRADE_INFORMATION.toString(), null, cv);
			}
		}
		catch (SQLException e)
		{
			ManagedLog.w(LOG_TAG, "Database exception while writing upgrade information");
			
			return false;
		}
		time_lastTime = SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "e07");
		
		
		// Marking the transaction successful before ending it is what makes endTransaction commit
		// the inserted rows.
		encryptedDatabase_write.setTransactionSuccessful();
		encryptedDatabase_write.endTransaction();
		
		SettingsAccessor.printElapsedTime(time_startMigration, time_lastTime, "e08");
		
		
		return true;
	}
	
	/**
	 * Applies the 1.6 setting changes to every profile listed in the profiles-to-templates table.
	 * Each DesiredConnectionType string becomes five "Preferred" flags. Each non-empty
	 * AllowedAccessPoints list is copied to SpecificWifiAccessPoints. The old paths are then
	 * deleted for all profiles through one migrateSettings call.
	 */
	private static void migrateTo_1_6(SettingsAccessor settingsAccessor)
	{
		ManagedLog.d(LOG_TAG, "Running migrations for setting changes introduced by library version 1.6");
		
		// The settings snapshot is read once, before any change, so every lookup below sees the
		// database as it was when this step started.
		SettingsDatabaseAdapter.IndexedPathAvoidanceProfileSettingsDatabaseEntryCollection profileSettingsInDatabase = readCurrentProfileValuesFromDatabase(settingsAccessor);
		Set<ProfileUniqueIdentifier> existingProfileUniqueIds = readExistingProfileUniqueIdsFromDatabase(settingsAccessor);
		
		// The global collections and template defaults stay null because this step changes only
		// profile settings.
		GlobalSettings.GlobalSettingsValueCollection globalRegularSettings = null;
		GlobalDefaultValueCollection globalDefaultSettings = null;
		GlobalSettings.GlobalSettingsValueCollection globalSettingsToDelete = null;
		ProfileSettings.ProfileSettingsUpdateCollection profileRegularSettings = new ProfileSettings.ProfileSettingsUpdateCollection();
		TemplateSettings.TemplateSettingsUpdateCollection templateDefaultSettings = null;
		Set<IndexedPath> profileSettingsToDelete = new HashSet<IndexedPath>();
		
		// Profile (Network)
		
		ManagedLog.d(LOG_TAG, "Migrating desired network setting");
		
		// The paths are built from literal strings, so this step does not depend on the current
		// path definitions.
		IndexedPath desiredConnectionTypeIndexedPath = SettingsMigrator.createIndexedPath("Profile/Network/DesiredConnectionType");
		IndexedPath preferredNetworkUseMobileNetworksIndexedPath = SettingsMigrator.createIndexedPath("Profile/Network/Preferred/UseMobileNetwork");
		IndexedPath preferredNetworkUseWifiNetworksIndexedPath = SettingsMigrator.createIndexedPath("Profile/Network/Preferred/UseWifiNetwork");
		IndexedPath preferredNetworkUseSpecificWifiAccessPointsIndexedPath = SettingsMigrator.createIndexedPath("Profile/Network/Preferred/UseSpecificWifiAccessPoints");
		IndexedPath preferredNetworkSwitchToProfileWhenEnteringPreferredNetworkIndexedPath = SettingsMigrator.createIndexedPath("Profile/Network/Preferred/SwitchToProfileWhenEnteringPreferredNetwork");
		IndexedPath preferredNetworkRegisterAccountOnlyInPreferredNetworkIndexedPath = SettingsMigrator.createIndexedPath("Profile/Network/Preferred/RegisterAccountOnlyInPreferredNetwork");
		
		// The loop goes over the profile ids from the profiles-to-templates table. A profile with
		// no DesiredConnectionType entry is reported as a warning and skipped.
		for(ProfileUniqueIdentifier profileUniqueId : existingProfileUniqueIds)
		{
			ManagedLog.d(LOG_TAG, "Profile: %s", profileUniqueId);
			
			try
			{
				// The lookup combines the profile id with the old path.
				String desiredConnectionTypeString = profileSettingsInDatabase.getEntry(profileUniqueId, desiredConnectionTypeIndexedPath).getStringValue();
				ManagedLog.d(LOG_TAG, "desiredConnectionType: %s", desiredConnectionTypeString);
				
				// "ANY" allows both mobile and Wi-Fi networks and does not restrict registration
				// to the preferred network.
				if(desiredConnectionTypeString.equals("ANY"))
				{
					profileRegularSettings.addOrReplaceProfileSettingUpdate(profileUniqueId, preferredNetworkUseMobileNetworksIndexedPath, true);
					profileRegularSettings.addOrReplaceProfileSettingUpdate(profileUniqueId, preferredNetworkUseWifiNetworksIndexedPath, true);
					profileRegularSettings.addOrReplaceProfileSettingUpdate(profileUniqueId, preferredNetworkUseSpecificWifiAccessPointsIndexedPath, false);
					profileRegularSettings.addOrReplaceProfileSettingUpdate(profileUniqueId, preferredNetworkSwitchToProfileWhenEnteringPreferredNetworkIndexedPath, false);
					profileRegularSettings.addOrReplaceProfileSettingUpdate(profileUniqueId, preferredNetworkRegisterAccountOnlyInPreferredNetworkIndexedPath, false);
				}
				else if(desiredConnectionTypeString.equals("WIFI_ONLY"))
				{
					// "WIFI_ONLY" allows only Wi-Fi networks and registers the account only in the
					// preferred network.
					profileRegularSettings.addOrReplaceProfileSettingUpdate(profileUniqueId, preferredNetworkUseMobileNetworksIndexedPath, false);
					profileRegularSettings.addOrReplaceProfileSettingUpdate(profileUniqueId, preferredNetworkUseWifiNetworksIndexedPath, true);
					profileRegularSettings.addOrReplaceProfileSettingUpdate(profileUniqueId, preferredNetworkUseSpecificWifiAccessPointsIndexedPath, false);
					profileRegularSettings.addOrReplaceProfileSettingUpdate(profileUniqueId, preferredNetworkSwitchToProfileWhenEnteringPreferredNetworkIndexedPath, false);
					profileRegularSettings.addOrReplaceProfileSettingUpdate(profileUniqueId, preferredNetworkRegisterAccountOnlyInPreferredNetworkIndexedPath, true);
				}
				else if(desiredConnectionTypeString.equals("NOT_WIFI"))
				{
					// "NOT_WIFI" is the mirror of "WIFI_ONLY": mobile networks are allowed, Wi-Fi
					// is not, and registration is limited to the preferred network.
					profileRegularSettings.addOrReplaceProfileSettingUpdate(profileUniqueId, preferredNetworkUseMobileNetworksIndexedPath, true);
					profileRegularSettings.addOrReplaceProfileSettingUpdate(profileUniqueId, preferredNetworkUseWifiNetworksIndexedPath, false);
					profileRegularSettings.addOrReplaceProfileSettingUpdate(profileUniqueId, preferredNetworkUseSpecificWifiAccessPointsIndexedPath, false);
					profileRegularSettings.addOrReplaceProfileSettingUpdate(profileUniqueId, preferredNetworkSwitchToProfileWhenEnteringPreferredNetworkIndexedPath, false);
					profileRegularSettings.addOrReplaceProfileSettingUpdate(profileUniqueId, preferredNetworkRegisterAccountOnlyInPreferredNetworkIndexedPath, true);
				}
				else
				{
					// An unrecognised string is reported, and no preferred-network flags are
					// written for that profile.
					ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Unknown desiredConnectionType string was stored (%s)", desiredConnectionTypeString);
				}
			}
			catch (EntryNotFoundException e)
			{
				ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
			}
		}
		
		// The old path is queued once, outside the loop; it holds for every profile because the
		// delete set carries only paths.
		profileSettingsToDelete.add(desiredConnectionTypeIndexedPath);
		
		ManagedLog.d(LOG_TAG, "Migrating allowed access points");
		
		IndexedPath allowedAccessPointsIndexedPath = SettingsMigrator.createIndexedPath("Profile/Network/AllowedAccessPoints");
		IndexedPath allowedAccessPointsCountIndexedPath = SettingsMigrator.createIndexedPath("Profile/Network/AllowedAccessPoints/Count");
		String allowedAccessPointsEntryFormatString = "Profile/Network/AllowedAccessPoints/*";
		SettingsMigrator.createIndexedPath("Profile/Network/Preferred/SpecificWifiAccessPoints");
		IndexedPath preferredNetworkSpecificWifiAccessPointsCountIndexedPath = SettingsMigrator.createIndexedPath("Profile/Network/Preferred/SpecificWifiAccessPoints/Count");
		String preferredNetworkSpecificWifiAccessPointsEntryFormatString = "Profile/Network/Preferred/SpecificWifiAccessPoints/*";
		
		for(ProfileUniqueIdentifier profileUniqueId : existingProfileUniqueIds)
		{
			ManagedLog.d(LOG_TAG, "Profile: %s", profileUniqueId);
			
			try
			{
				// Any Exceptions.SettingBaseException from the count or entry lookups is caught
				// below as a warning, and processing continues with the next profile.
				int allowedAccessPointsCount = profileSettingsInDatabase.getEntry(profileUniqueId, allowedAccessPointsCountIndexedPath).getIntValue();
				// A count of zero or less leaves the profile unchanged.
				if(allowedAccessPointsCount > 0)
				{
					ManagedLog.d(LOG_TAG, "allowedAccessPoints count: %d", allowedAccessPointsCount);
					
					// This replaces the false value queued for the same profile and path in the
					// earlier loop, because addOrReplace keeps only the latest update.
					profileRegularSettings.addOrReplaceProfileSettingUpdate(profileUniqueId, preferredNetworkUseSpecificWifiAccessPointsIndexedPath, true);
					profileRegularSettings.addOrReplaceProfileSettingUpdate(profileUniqueId, preferredNetworkSpecificWifiAccessPointsCountIndexedPath, allowedAccessPointsCount);
					
					// For example, a count of 2 copies ".../AllowedAccessPoints/0" and "/1" to
					// ".../SpecificWifiAccessPoints/0" and "/1".
					for(int i = 0; i < allowedAccessPointsCount; i++)
					{
						IndexedPath allowedAccessPointsEntryIndexedPath = SettingsMigrator.createIndexedPath(allowedAccessPointsEntryFormatString, i);
						IndexedPath preferredNetworkSpecificWifiAccessPointEntryIndexedPath = SettingsMigrator.createIndexedPath(preferredNetworkSpecificWifiAccessPointsEntryFormatString, i);
						
						// If a lookup fails partway through, the updates already queued for this
						// profile's earlier entries stay in the collection.
						String allowedAccessPoint = profileSettingsInDatabase.getEntry(profileUniqueId, allowedAccessPointsEntryIndexedPath).getStringValue();
						
						profileRegularSettings.addOrReplaceProfileSettingUpdate(profileUniqueId, preferredNetworkSpecificWifiAccessPointEntryIndexedPath, allowedAccessPoint);
						
						// Entry paths are shared across profiles in the delete set, so the same
						// index from several profiles is stored once.
						profileSettingsToDelete.add(allowedAccessPointsEntryIndexedPath);
					}
				}
				else
				{
					ManagedLog.d(LOG_TAG, "allowedAccessPoints count: 0, nothing to do");
				}
			}
			catch (Exceptions.SettingBaseException e)
			{
				ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
			}
		}
		
		// The list root and its count are queued after the loop, whatever the count was.
		profileSettingsToDelete.add(allowedAccessPointsIndexedPath);
		profileSettingsToDelete.add(allowedAccessPointsCountIndexedPath);
		
		// A single call applies all profile updates and deletions collected above.
		settingsAccessor.migrateSettings(globalRegularSettings, globalDefaultSettings, globalSettingsToDelete, profileRegularSettings, templateDefaultSettings, profileSettingsToDelete);
	}
	
	
	/**
	 * Runs one profile-settings query transaction and returns its result collection.
	 */
	private static SettingsDatabaseAdapter.IndexedPathAvoidanceProfileSettingsDatabaseEntryCollection readCurrentProfileValuesFromDatabase(SettingsAccessor settingsAccessor)
	{
		SettingsDatabaseTransactionCollection settingsDatabaseTransactionCollection = new SettingsDatabaseTransactionCollection(settingsAccessor.getDatabaseAdapter().getContext(), settingsAccessor.getDatabaseAdapter().getOperationMode());
		SettingsDatabaseAdapter.IndexedPathAvoidanceProfileSettingsQueryTransaction profileSettingQueryTransaction = new SettingsDatabaseAdapter.IndexedPathAvoidanceProfileSettingsQueryTransaction();
		
		settingsDatabaseTransactionCollection.addTransaction(profileSettingQueryTransaction);
		
		settingsDatabaseTransactionCollection.run();
		
		SettingsDatabaseAdapter.IndexedPathAvoidanceProfileSettingsDatabaseEntryCollection profileSettingsInDatabase = profileSettingQueryTransaction.getResult();
		
		return profileSettingsInDatabase;
	}
	
	/**
	 * Collects the distinct profile ids found in the profiles-to-templates rows. The HashSet
	 * removes duplicates, and its iteration order is unspecified, so the migration order of the
	 * profiles is unspecified too.
	 */
	private static Set<ProfileUniqueIdentifier> readExistingProfileUniqueIdsFromDatabase(SettingsAccessor settingsAccessor)
	{
		Set<ProfileUniqueIdentifier> existingProfileUniqueIds = new HashSet<ProfileUniqueIdentifier>();
		
		SettingsDatabaseTransactionCollection settingsDatabaseTransactionCollection = new SettingsDatabaseTransactionCollection(settingsAccessor.getDatabaseAdapter().getContext(), settingsAccessor.getDatabaseAdapter().getOperationMode());
		ProfilesToTemplatesQueryTransaction profilesToTemplatesQueryTransaction = new ProfilesToTemplatesQueryTransaction();
		
		settingsDatabaseTransactionCollection.addTransaction(profilesToTemplatesQueryTransaction);
		
		settingsDatabaseTransactionCollection.run();
		
		// run() has completed at this point, so the result collection is available for iteration.
		ProfilesToTemplatesDatabaseEntryCollection profilesToTemplatesDatabaseEntryCollection = profilesToTemplatesQueryTransaction.getResult();
		for(ProfilesToTemplatesDatabaseEntry profilesToTemplatesDatabaseEntry : profilesToTemplatesDatabaseEntryCollection)
		{
			existingProfileUniqueIds.add(profilesToTemplatesDatabaseEntry.getProfileUniqueId());
		}
		
		return existingProfileUniqueIds;
	}
}
