/*
 * Owns the app's SQLite database file: it creates the call history and reachability tables,
 * migrates older layouts when the stored version is below DATABASE_VERSION, and rebuilds the
 * tables on a downgrade. SQLiteOpenHelper calls onCreate, onUpgrade or onDowngrade. onUpgrade runs
 * two independent migrations, call history first and then settings, each in its own nested
 * transaction. A call history failure is answered by recreating an empty table, while a settings
 * failure is only logged. The settings migration copies values from a legacy key-value table into
 * per-profile settings through the application's settings accessor, then drops that table. Static
 * retry helpers rerun a database task that throws, sleeping between attempts until it succeeds or
 * the attempt limit turns the failure into a lock exception.
 */
package com.allaza.AGEphone.ContentProvider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.text.TextUtils;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseException;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Settings.SettingsMigrator;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedException;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedExceptionCollection;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Callable;

public class DatabaseHelper extends SQLiteOpenHelper
{
    // Define logging tag that can be displayed a logcat tag label.
    private static final String LOG_TAG = "DatabaseHelper";

    // Database name and versioning.
    private static final String DATABASE_NAME = "AGEphone.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: a lower stored value
     * triggers onUpgrade and a higher one onDowngrade. The migration branches test thresholds 8,
     * 9, 10 and 11, so raising this number needs a matching branch in migrateCallHistory or
     * migrateSettings.
     */
    private static final int DATABASE_VERSION = 11;

    // Settings database constants.
    public static final String OLD_SETTINGS_COMPANY_NAME = "ageet";
    public static final String OLD_SETTINGS_PROVIDER_NAME = ApplicationBase.getApplicationPackageName() + ".contentprovider.settings";
    public static final Uri OLD_SETTINGS_CONTENT_URI = Uri.parse("content://" + OLD_SETTINGS_PROVIDER_NAME + "/settings");
    /**
     * The legacy settings live in one key-value table in this same database file: each row holds a
     * key and its string value, and getOldSettingsValue reads them by key.
     */
    public static final String OLD_SETTINGS_TABLE_NAME = "Settings";
    public static final String OLD_SETTINGS_COLUMN_NAME_ID = "_id";
    public static final String OLD_SETTINGS_COLUMN_NAME_KEY = "key";
    public static final String OLD_SETTINGS_COLUMN_NAME_VALUE = "value";

    /**
     * Keys of rows in the legacy Settings table; migrateNttSpecificSettings reads only the area
     * key and the already-consent key.
     */
    public static final String OLD_SETTINGS_KEY_NTT_AREA = "NttArea";
    public static final String OLD_SETTINGS_KEY_NTT_SENT_USAGE_STATISTICS_SEND_DAY = "NttSentUsageStatisticsSendDay";
    public static final String OLD_SETTINGS_KEY_NTT_SENT_USAGE_STATISTICS_PREVIOUS_DATE = "NttSentUsageStatisticsPreviousDate";
    public static final String OLD_SETTINGS_KEY_NTT_SENT_USAGE_STATISTICS_ALREADY_CONSENT = "NttSentUsageStatisticsAlreadyConsent";

    /**
     * Milliseconds slept between failed attempts in runTaskWithRetryAndReturnValue.
     */
    private static final int RETRY_SLEEP_INTERVAL = 50;
    /**
     * Total attempts, not extra retries: 100 calls with up to 99 sleeps of 50 ms, about five
     * seconds of waiting before the lock exception is thrown.
     */
    private static final int MAX_NUMBER_OF_RETRIES = 100;

    static public DatabaseHelper instance = null;

    // Constructor.
    public DatabaseHelper(Context context)
    {
        // The null cursor factory makes queries use the platform's default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Create the table structure of the database if not already done.
    @Override
    public void onCreate(SQLiteDatabase database)
    {
        ManagedLog.d(LOG_TAG, "[DATABASE] onCreate()");

        // A fresh install gets the current version-11 layout directly, so none of the migration
        // steps run.
        createTables(database);
    }

    // Called when the stored database version is older than DATABASE_VERSION.
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        ManagedLog.d(LOG_TAG, "[DATABASE] onUpgrade()");
        ManagedLog.d(LOG_TAG, "[DATABASE] oldVersion : " + oldVersion);
        ManagedLog.d(LOG_TAG, "[DATABASE] newVersion : " + newVersion);

        // SQLiteOpenHelper already runs onUpgrade inside its own transaction, and both migrations
        // below open nested ones. If any transaction ends without being marked successful, the
        // outermost one rolls back when it ends, so each migration marks its own one successful
        // even when a step throws, and its catch deals with the failure.
        database.beginTransactionWithListener(new SQLiteTransactionMonitor("WrapTransaction"));
        try
        {
            // The call history runs first, but the two migrations share no state: each catches its
            // own exceptions, so a failure in one does not stop the other.
            migrateCallHistory(database, oldVersion, newVersion);
            migrateSettings(database, oldVersion, newVersion);
            // Reached unless an exception escapes a migration's catch block, for example from the
            // drop and recreate steps. In that case the wrap transaction ends unmarked and the
            // whole upgrade rolls back.
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        ManagedLog.d(LOG_TAG, "[DATABASE] onDowngrade()");
        ManagedLog.d(LOG_TAG, "[DATABASE] oldVersion : " + oldVersion);
        ManagedLog.d(LOG_TAG, "[DATABASE] newVersion : " + newVersion);

        // Both tables are dropped whatever the profile flags say, so all stored call history and
        // reachability rows are lost on a downgrade. createTables then rebuilds only the tables
        // the current profile enables.
        dropTableIfExists(database, "CallHistory");
        dropTableIfExists(database, "Reachability");

        createTables(database);
    }

    private void createTables(SQLiteDatabase database)
    {
        // The profile flags decide which tables exist; a table whose flag is off is not created
        // here.
        if (AGEphoneProfile.useCallHistory())
        {
            createTableForCallHistory(database, "CallHistory");
        }

        if (AGEphoneProfile.useEventLog())
        {
            createTableForReachability(database, "Reachability");
        }
    }

    private void dropTableIfExists(SQLiteDatabase database, String tableName)
    {
        // Table and column names are joined into the statement text because SQLite binds only
        // values, not identifiers; every caller in this class passes fixed literals.
        database.execSQL("DROP TABLE IF EXISTS " + tableName + ";");
    }

    private void addColumnToTable(SQLiteDatabase database, String tableName, String columnName, String columnType)
    {
        database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType + ";");
    }

    private void addIntColumnToTableWithDefaultValue(SQLiteDatabase databse, String tableName, String columnName, int defaultValue)
    {
        // SQLite fills existing rows with the DEFAULT when a column is added. For example, the
        // deby_desplay_* columns read 1 on old rows and the other three integer columns read 0.
        databse.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " INTEGER DEFAULT " + defaultValue + ";");
    }

    private void createTableForCallHistory(SQLiteDatabase database, String tableName)
    {
        // The version-11 layout. It must match, column for column and default for default, what
        // migrateCallHistory produces from older layouts, though column order differs since ALTER
        // TABLE appends columns at the end. Changing it needs a new DATABASE_VERSION and a
        // migration step.
        database.execSQL("CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "local_info_user_id TEXT, " +
                "local_info_display_name TEXT, " +
                "local_info_domain TEXT, " +
                "local_info_uri TEXT, " +
                "local_contact_user_id TEXT, " +
                "local_contact_display_name TEXT, " +
                "local_contact_domain TEXT, " +
                "local_contact_uri TEXT, " +
                "local_p_preferred_identity_user_id TEXT, " +
                "local_p_preferred_identity_display_name TEXT, " +
                "local_p_preferred_identity_domain TEXT, " +
                "local_p_preferred_identity_uri TEXT, " +
                "local_p_associated_uri_user_id TEXT, " +
                "local_p_associated_uri_display_name TEXT, " +
                "local_p_associated_uri_domain TEXT, " +
                "local_p_associated_uri_uri TEXT, " +
                "local_p_called_party_id_user_id TEXT, " +
                "local_p_called_party_id_display_name TEXT, " +
                "local_p_called_party_id_domain TEXT, " +
                "local_p_called_party_id_uri TEXT, " +
                "remote_info_user_id TEXT, " +
                "remote_info_display_name TEXT, " +
                "remote_info_domain TEXT, " +
                "remote_info_uri TEXT, " +
                "remote_contact_user_id TEXT, " +
                "remote_contact_display_name TEXT, " +
                "remote_contact_domain TEXT, " +
                "remote_contact_uri TEXT, " +
                "remote_p_asserted_identity_user_id TEXT, " +
                "remote_p_asserted_identity_display_name TEXT, " +
                "remote_p_asserted_identity_domain TEXT, " +
                "remote_p_asserted_identity_uri TEXT, " +
                "remote_dialed_number TEXT, " +
                "call_id INTEGER, " +
                "direction INTEGER, " +
                "date INTEGER, " +
                "connect_duration INTEGER, " +
                "recording_duration INTEGER, " +
                "user_did_listen_to_recording INTEGER, " +
                "profile_id TEXT, " +
                "call_rate_legacy REAL, " +
                "call_rate_voip REAL, " +
                "record_file TEXT, " +
                "was_connected_to_answering_machine INTEGER DEFAULT 0, " +
                "filtered_remote_user_id_for_lookup TEXT, " +
                "filtered_remote_user_id_for_screen TEXT, " +
                "deby_desplay_user_id INTEGER DEFAULT 1, " +
                "deby_desplay_domain INTEGER DEFAULT 1);");
    }

    private void createTableForCallHistory8(SQLiteDatabase database, String tableName)
    {
        // The version-8 layout. migrateCallHistoryFromDatabaseVersion7To8 uses it for both the
        // temporary table and the rebuilt CallHistory, so the positional copy between them lines
        // up.
        database.execSQL("CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "local_info_user_id TEXT, " +
                "local_info_display_name TEXT, " +
                "local_info_domain TEXT, " +
                "local_info_uri TEXT, " +
                "local_contact_user_id TEXT, " +
                "local_contact_display_name TEXT, " +
                "local_contact_domain TEXT, " +
                "local_contact_uri TEXT, " +
                "local_p_preferred_identity_user_id TEXT, " +
                "local_p_preferred_identity_display_name TEXT, " +
                "local_p_preferred_identity_domain TEXT, " +
                "local_p_preferred_identity_uri TEXT, " +
                "remote_info_user_id TEXT, " +
                "remote_info_display_name TEXT, " +
                "remote_info_domain TEXT, " +
                "remote_info_uri TEXT, " +
                "remote_contact_user_id TEXT, " +
                "remote_contact_display_name TEXT, " +
                "remote_contact_domain TEXT, " +
                "remote_contact_uri TEXT, " +
                "remote_p_asserted_identity_user_id TEXT, " +
                "remote_p_asserted_identity_display_name TEXT, " +
                "remote_p_asserted_identity_domain TEXT, " +
                "remote_p_asserted_identity_uri TEXT, " +
                "remote_dialed_number TEXT, " +
                "call_id INTEGER, " +
                "direction INTEGER, " +
                "date INTEGER, " +
                "connect_duration INTEGER, " +
                "profile_id TEXT, " +
                "call_rate_legacy REAL, " +
                "call_rate_voip REAL, " +
                "record_file TEXT);");
    }

    private void createTableForCallHistory7(SQLiteDatabase database, String tableName)
    {
        // The version-7 layout; its address, direction, date and duration columns are the ones the
        // 7-to-8 step copies.
        database.execSQL("CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "address TEXT, " +
                "name TEXT, " +
                "direction INTEGER, " +
                "date INTEGER, " +
                "duration INTEGER);");
    }

    private void createTableForReachability(SQLiteDatabase database, String tableName)
    {
        // Only onCreate and onDowngrade reach this; onUpgrade neither creates nor alters
        // Reachability.
        database.execSQL("CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "type INTEGER, " +
                "module STRING, " +
                "function STRING, " +
                "tag STRING, " +
                "message STRING, " +
                "date INTEGER);");
    }

    private void migrateCallHistory(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        try
        {
            database.beginTransactionWithListener(new SQLiteTransactionMonitor("CallHistoryMigrateTransaction"));
            try
            {
                // The steps are cumulative thresholds rather than exact matches. oldVersion 7 runs
                // all three steps in order, 8 runs the last two, and 9 or 10 runs only the
                // version-11 step.
                if (oldVersion < newVersion)
                {
                    if (oldVersion < 8)
                    {
                        migrateCallHistoryFromDatabaseVersion7To8(database);
                    }
                    if (oldVersion < 9)
                    {
                        migrateCallHistoryFromDatabaseVersion8To9(database);
                    }
                    if (oldVersion < 11)
                    {
                        migrateCallHistoryFromDatabaseVersion9or10to11(database);
                    }
                }
            }
            finally
            {
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        }
        catch (Exception e)
        {
            ManagedLog.w(LOG_TAG, "[DATABASE] failed migration at call history");
            e.printStackTrace();

            // reset call history.
            ManagedLog.i(LOG_TAG, "[DATABASE] reset call history");
            // This runs after the nested transaction has ended but still inside the wrap
            // transaction from onUpgrade, so the empty table commits with the rest of the upgrade.
            // All previous call history rows are discarded. It also covers a database with no
            // CallHistory table, whose first migration statement fails.
            dropTableIfExists(database, "CallHistory");
            createTableForCallHistory(database, "CallHistory");
        }
    }

    private void migrateCallHistoryFromDatabaseVersion7To8(SQLiteDatabase database)
    {
        ManagedLog.d(LOG_TAG, "[DATABASE] migrateCallHistoryFromDatabaseVersion7To8() start");

        // The table is rebuilt through a temporary copy because this layout renames and removes
        // columns instead of only adding them. Rows go from the old table to the temporary one,
        // and then back into a fresh CallHistory under the original name.
        createTableForCallHistory8(database, "CallHistory_tmp");

        // Only five columns carry over: address becomes remote_info_uri and duration becomes
        // connect_duration. The name column is not copied, and every other version-8 column starts
        // out NULL. Keeping _id preserves the existing row ids.
        database.execSQL("INSERT INTO CallHistory_tmp " +
                "(" +
                "_id," +
                "remote_info_uri," +
                "direction," +
                "date," +
                "connect_duration" +
                ") " +
                "SELECT _id,address,direction,date,duration" +
                " FROM CallHistory;");

        database.execSQL("DROP TABLE CallHistory;");

        createTableForCallHistory8(database, "CallHistory");

        // SELECT * relies on both tables having been made by createTableForCallHistory8, so their
        // columns line up by position.
        database.execSQL("INSERT INTO CallHistory SELECT * FROM CallHistory_tmp;");
        database.execSQL("DROP TABLE CallHistory_tmp;");

        ManagedLog.d(LOG_TAG, "[DATABASE] migrateCallHistoryFromDatabaseVersion7To8() exit");
    }

    private void migrateCallHistoryFromDatabaseVersion8To9(SQLiteDatabase database)
    {
        ManagedLog.d(LOG_TAG, "[DATABASE] migrateCallHistoryFromDatabaseVersion8To9() start");

        // The four local_p_associated_uri columns are added as TEXT without defaults, so existing
        // rows hold NULL in them.
        addColumnToTable(database, "CallHistory", "local_p_associated_uri_user_id", "TEXT");
        addColumnToTable(database, "CallHistory", "local_p_associated_uri_display_name", "TEXT");
        addColumnToTable(database, "CallHistory", "local_p_associated_uri_domain", "TEXT");
        addColumnToTable(database, "CallHistory", "local_p_associated_uri_uri", "TEXT");

        ManagedLog.d(LOG_TAG, "[DATABASE] migrateCallHistoryFromDatabaseVersion8To9() exit");
    }

    private void migrateCallHistoryFromDatabaseVersion9or10to11(SQLiteDatabase database)
    {
        ManagedLog.d(LOG_TAG, "[DATABASE] migrateCallHistoryFromDatabaseVersion9or10to11() start");

        // Eleven columns are added in all: five integer columns with defaults and six TEXT columns
        // that stay NULL on existing rows. Together they bring a version-9 or version-10 table to
        // the set createTableForCallHistory defines.
        addIntColumnToTableWithDefaultValue(database, "CallHistory", "was_connected_to_answering_machine", 0);
        addIntColumnToTableWithDefaultValue(database, "CallHistory", "recording_duration", 0);
        addIntColumnToTableWithDefaultValue(database, "CallHistory", "user_did_listen_to_recording", 0);

        addColumnToTable(database, "CallHistory", "local_p_called_party_id_user_id", "TEXT");
        addColumnToTable(database, "CallHistory", "local_p_called_party_id_display_name", "TEXT");
        addColumnToTable(database, "CallHistory", "local_p_called_party_id_domain", "TEXT");
        addColumnToTable(database, "CallHistory", "local_p_called_party_id_uri", "TEXT");

        addColumnToTable(database, "CallHistory", "filtered_remote_user_id_for_lookup", "TEXT");
        addColumnToTable(database, "CallHistory", "filtered_remote_user_id_for_screen", "TEXT");

        addIntColumnToTableWithDefaultValue(database, "CallHistory", "deby_desplay_user_id", 1);
        addIntColumnToTableWithDefaultValue(database, "CallHistory", "deby_desplay_domain", 1);

        ManagedLog.d(LOG_TAG, "[DATABASE] migrateCallHistoryFromDatabaseVersion9or10to11() exit");
    }

    private void migrateSettings(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        try
        {
            database.beginTransactionWithListener(new SQLiteTransactionMonitor("SettingsMigrateTransaction"));
            try
            {
                if (oldVersion < newVersion)
                {
                    // The only settings step. Stored versions 7, 8 and 9 all pass through it,
                    // while 10 skips it.
                    if (oldVersion < 10)
                    {
                        migrateSettingsFromDatabaseVersion9To10(database);
                    }
                }
            }
            finally
            {
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        }
        catch (Exception e)
        {
            // The failure is only logged. An exception from the area parsing in
            // migrateNttSpecificSettings lands here before the drop, so the legacy Settings table
            // then stays in place.
            ManagedLog.w(LOG_TAG, "[DATABASE] failed migration at settings");
            e.printStackTrace();
        }
    }

    private void migrateSettingsFromDatabaseVersion9To10(SQLiteDatabase database)
    {
        ManagedLog.d(LOG_TAG, "[DATABASE] migrateSettingsFromDatabaseVersion9To10() start");

        migrateNttSpecificSettings(database);

        // The legacy table is dropped even when no profile needed values from it, since
        // migrateNttSpecificSettings returns normally in that case.
        dropTableIfExists(database, OLD_SETTINGS_TABLE_NAME);

        ManagedLog.d(LOG_TAG, "[DATABASE] migrateSettingsFromDatabaseVersion9To10() exit");
    }

    private void migrateNttSpecificSettings(SQLiteDatabase database)
    {
        ManagedLog.d(LOG_TAG, "[DATABASE] migrateNttSpecificSettings() start");

        // Template type id used as the map key below; only profiles created from this template
        // receive the migrated values.
        String NttSpecificProfileTypeId = "NTT";

        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

        // Profiles are grouped by template type id, so a missing key means no profile of that type
        // exists and nothing needs to be written.
        Map<String, LinkedList<ProfileDefinition>> listOfProfileDefinitionLists = settingsAccessor.readProfileDefinitionsByTemplateTypeId();

        LinkedList<ProfileDefinition> listOfProfileDefinition = listOfProfileDefinitionLists.get(NttSpecificProfileTypeId);

        if (listOfProfileDefinition == null)
        {
            ManagedLog.d(LOG_TAG, "[DATABASE] migrateNttSpecificSettings() not need migration");
        }
        else
        {
            // Both reads return an empty string when the key, the value column or the table itself
            // is missing, so the defaults below apply.
            String nttAreaTypeString = getOldSettingsValue(database, DatabaseHelper.OLD_SETTINGS_KEY_NTT_AREA);
            String alreadyConsentString = getOldSettingsValue(database, DatabaseHelper.OLD_SETTINGS_KEY_NTT_SENT_USAGE_STATISTICS_ALREADY_CONSENT);

            ManagedLog.d(LOG_TAG, "migrateSettingsNttSpecific() nttAreaTypeString: %s", nttAreaTypeString);
            ManagedLog.d(LOG_TAG, "migrateSettingsNttSpecific() alreadyConsentString: %s", alreadyConsentString);

            // OTHER is the result whenever the stored area string is empty or null.
            SettingsMigrator.NTTAreaType nttAreaType = SettingsMigrator.NTTAreaType.OTHER;
            if (!TextUtils.isEmpty(nttAreaTypeString))
            {
                // The stored string is taken as an ordinal into the enum's declaration order, so
                // "1" picks the second constant. A non-numeric string or an out-of-range index
                // throws, and migrateSettings catches and logs it.
                int typeInt = Integer.parseInt(nttAreaTypeString);
                nttAreaType = SettingsMigrator.NTTAreaType.values()[typeInt];
            }

            boolean alreadyConcent = false;
            if (!TextUtils.isEmpty(alreadyConsentString))
            {
                // Boolean.parseBoolean is true only for "true" in any letter case; for example,
                // "TRUE" gives true and "yes" gives false.
                alreadyConcent = Boolean.parseBoolean(alreadyConsentString);
            }

            try
            {
                ProfileSettings.ProfileSettingsUpdateCollection profileSettingsUpdateCollection = new ProfileSettings.ProfileSettingsUpdateCollection();

                // All profile updates go into one collection and are written in a single call
                // after the loop, so a validity failure reports on the batch rather than stopping
                // partway through the profiles.
                for (ProfileDefinition profileDefinition : listOfProfileDefinition)
                {
                    ProfileUniqueIdentifier profileUniqueId = profileDefinition.getProfileUniqueId();

                    // The already-initialized setting of each matching profile takes the old
                    // consent flag, stored as the string "true" or "false".
                    profileSettingsUpdateCollection.addProfileSettingUpdate(profileUniqueId, settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.NTT_SPECIFIC_ALREADY_INITIALIZED), Boolean.toString(alreadyConcent));

                    // Rate comparison is switched on only for the WEST area; every other area,
                    // including the OTHER default, writes "false".
                    if (nttAreaType == SettingsMigrator.NTTAreaType.WEST)
                    {
                        profileSettingsUpdateCollection.addProfileSettingUpdate(profileUniqueId, settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.NTT_SPECIFIC_ENABLE_RATE_COMPARE), Boolean.TRUE.toString());
                    }
                    else
                    {
                        profileSettingsUpdateCollection.addProfileSettingUpdate(profileUniqueId, settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.NTT_SPECIFIC_ENABLE_RATE_COMPARE), Boolean.FALSE.toString());
                    }
                }

                ApplicationBase.getSettingsAccessor().writeSettingRegularValuesSynchronous(profileSettingsUpdateCollection);

            }
            catch (ValidityCheckFailedExceptionCollection validityCheckFailedExceptionCollection)
            {
                // Each validity failure is logged as a warning and nothing is rethrown, so
                // migrateSettingsFromDatabaseVersion9To10 still goes on to drop the legacy table.
                for (ValidityCheckFailedException e : validityCheckFailedExceptionCollection)
                {
                    ManagedLog.w(LOG_TAG, e.getUserErrorDescription());
                }
            }
            catch (Exceptions.SettingBaseException e)
            {
                // Other settings errors are handed to ErrorManager as warnings and likewise not
                // rethrown.
                ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
            }

            ManagedLog.d(LOG_TAG, "[DATABASE] migrateSettingsNttSpecific() exit");
        }
    }

    /**
     * Returns the value stored under a key in the legacy Settings table, or an empty string when
     * there is no matching row, the value column is missing or the query fails. A row holding SQL
     * NULL can yield null, which callers treat as empty through TextUtils.isEmpty.
     */
    private static String getOldSettingsValue(SQLiteDatabase database, String name) throws SQLiteException
    {
        // look-up in database and return corresponding value.
        String selection = "(" + OLD_SETTINGS_COLUMN_NAME_KEY + " = ?)";
        String[] selectionArgs =
        {
            name
        };

        String value = "";
        Cursor c = null;
        try
        {
            // The limit "1" means only the first matching row is read if a key appears more than
            // once.
            c = database.query(OLD_SETTINGS_TABLE_NAME, new String[]
            {
                OLD_SETTINGS_COLUMN_NAME_VALUE
            }, selection, selectionArgs, null, null, null, "1");

            if (c.moveToFirst())
            {
                // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent,
                // which the first catch turns into an empty result.
                value = c.getString(c.getColumnIndexOrThrow(OLD_SETTINGS_COLUMN_NAME_VALUE));
            }
        }
        catch (IllegalArgumentException e)
        {
            ManagedLog.w(LOG_TAG, "not found colomn index of old settings");
            return "";
        }
        catch (SQLiteException e)
        {
            // Covers a database with no legacy Settings table, which makes the query itself fail.
            ManagedLog.w(LOG_TAG, e.getMessage());
            return "";
        }
        finally
        {
            // The finally block closes the cursor on every path, including the early returns from
            // the catch blocks.
            if (c != null && !c.isClosed())
            {
                c.close();
            }
        }
        return value;
    }

    /**
     * Adapts a Runnable to the Callable form, so any exception thrown by run, other than
     * SettingsDatabaseException, counts as a failed attempt and is retried.
     */
    public static void runTaskWithRetry(final Runnable runnable) throws Exceptions.DatabaseIsLockedException, SettingsDatabaseException
    {
        // The (Void) null argument fixes the type parameter to Void and gives null as the value on
        // error.
        runTaskWithRetryAndReturnValue(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                runnable.run();
                return null;
            }
        }, (Void) null);
    }

    /**
     * Calls the task until one call returns without throwing, and returns that call's result.
     * After MAX_NUMBER_OF_RETRIES failures it throws DatabaseIsLockedException whatever the
     * underlying error was.
     */
    public static <E> E runTaskWithRetryAndReturnValue(Callable<E> callable, E returnValueOnError) throws Exceptions.DatabaseIsLockedException, SettingsDatabaseException
    {
        int retry = 0;
        boolean taskFinishedSuccessfully = false;
        // The result starts as the error value and is replaced only when a call succeeds.
        E resultingValue = returnValueOnError;
        while( retry < MAX_NUMBER_OF_RETRIES && !taskFinishedSuccessfully)
        {
            try
            {
                resultingValue = callable.call();
                taskFinishedSuccessfully = true;
            }
            catch (SettingsDatabaseException e)
            {
                // Not retried, passed on to the caller.
                throw e;
            }
            catch (Exception e)
            {
                // retry counts failures seen so far, so the 100th failure (retry 99) throws
                // instead of sleeping again.
                if( retry == MAX_NUMBER_OF_RETRIES - 1 )
                {
                    ManagedLog.w(LOG_TAG, "runTaskWithRetry() Failed to run task. Retry limit reached.");
                    e.printStackTrace();
                    throw new Exceptions.DatabaseIsLockedException("Database is locked");
                }
                else
                {
                    ManagedLog.w(LOG_TAG, "runTaskWithRetry() Failed to run task. Retrying (" + retry + ")");
                    try
                    {
                        // Sleeping blocks the calling thread, so the full retry run can hold the
                        // caller for about five seconds.
                        Thread.sleep(RETRY_SLEEP_INTERVAL);
                    }
                    catch (InterruptedException interruptedException)
                    {
                        // An interrupted sleep is only logged; the retry count still advances and
                        // the loop goes on.
                        interruptedException.printStackTrace();
                    }

                    // The counter advances only after a failure, so a task that succeeds on the
                    // first call never sleeps.
                    retry++;
                }
            }
        }

        return resultingValue;
    }

    /**
     * Logs begin, commit and rollback for a transaction under the name given at construction, so
     * the log shows which of the wrap and migration transactions began and how it ended.
     */
    private static class SQLiteTransactionMonitor implements SQLiteTransactionListener
    {
        private final static String LOG_TAG  = "SQLiteTransactionMonitor";

        private String transactionName = "";

        /**
         * The tag is only used in the log lines below; it has no effect on the transaction.
         */
        public SQLiteTransactionMonitor(String transactionTag)
        {
            transactionName = transactionTag;
        }

        @Override
        public void onBegin()
        {
            ManagedLog.d(LOG_TAG, "[DATABASE] onBegin() transaction: %s", transactionName);
        }

        @Override
        public void onCommit()
        {
            ManagedLog.d(LOG_TAG, "[DATABASE] onCommit() transaction: %s", transactionName);
        }

        @Override
        public void onRollback()
        {
            ManagedLog.d(LOG_TAG, "[DATABASE] onRollback() transaction: %s", transactionName);
        }
    }
}
