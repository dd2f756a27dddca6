/*
 * Keeps the SQLite schema for global settings, per-profile settings, template values, template
 * properties, profile-to-template links and upgrade information, plus test twins of most tables,
 * and migrates older databases. SQLiteOpenHelper calls onCreate for a new file, and onUpgrade or
 * onDowngrade when the stored version differs from DATABASE_VERSION. onUpgrade chains three nested
 * migration classes by version threshold, and onDowngrade drops and recreates the tables. The
 * profile migration asks template handlers which profiles to keep, deletes the rest, rebuilds the
 * link table and renames ids before fixing the current-profile setting.
 */
package com.allaza.AGEphone.Settings.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplate;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplateRepository;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ISOCountryCodeHelper;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.Entries.ProfilesToTemplatesDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes.DatabaseTable;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Constructing this helper only records the file name and version; the tables appear when
 * SQLiteOpenHelper first opens the database and chooses onCreate, onUpgrade or onDowngrade.
 */
public class UnencryptedSettingsDatabaseHelper extends SQLiteOpenHelper
{
    private static final String LOG_TAG = UnencryptedSettingsDatabaseHelper.class.getName();

    private static final String DATABASE_NAME = "SettingsAndTemplates";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, but
     * onUpgrade only acts on old versions below 9, 10 and 13, so a database already at 13 moving
     * to 14 only gets the debug dump.
     */
    private static final int DATABASE_VERSION = 14;

    /**
     * Each Path holds one row; ON CONFLICT REPLACE makes an insert with an existing Path delete
     * the old row and insert the new one, so writes behave as upserts and the replaced row gets a
     * new _id.
     */
    private static final String CREATE_TABLE_GLOBAL_SETTINGS = "CREATE TABLE IF NOT EXISTS "
            + DatabaseTable.GLOBAL_SETTINGS.toString() + " (_id integer primary key autoincrement, "
            + "Path text not null, "
            + "Value text, "
            + "DefaultValue text, "
            + "UNIQUE (Path) "
            + "ON CONFLICT REPLACE);";

    /**
     * Same layout and upsert rule as the global table, kept in its own table so test rows and real
     * settings rows stay apart.
     */
    private static final String CREATE_TABLE_GLOBAL_SETTINGS_TEST = "CREATE TABLE IF NOT EXISTS "
            + DatabaseTable.GLOBAL_SETTINGS_TEST.toString() + " (_id integer primary key autoincrement, "
            + "Path text not null, "
            + "Value text, "
            + "DefaultValue text, "
            + "UNIQUE (Path) "
            + "ON CONFLICT REPLACE);";

    /**
     * Unique per (ProfileId, Path) pair with REPLACE, so a path may exist once for each profile;
     * the profile migration renames ProfileId in this table to carry a profile's settings over to
     * its new id.
     */
    private static final String CREATE_TABLE_PROFILE_SETTINGS = "CREATE TABLE IF NOT EXISTS "
            + DatabaseTable.PROFILE_SETTINGS.toString() + " (_id integer primary key autoincrement, "
            + "ProfileId text not null, "
            + "Path text not null, "
            + "Value text, "
            + "UNIQUE (ProfileId, Path) "
            + "ON CONFLICT REPLACE);";

    private static final String CREATE_TABLE_PROFILE_SETTINGS_TEST = "CREATE TABLE IF NOT EXISTS "
            + DatabaseTable.PROFILE_SETTINGS_TEST.toString() + " (_id integer primary key autoincrement, "
            + "ProfileId text not null, "
            + "Path text not null, "
            + "Value text, "
            + "UNIQUE (ProfileId, Path) "
            + "ON CONFLICT REPLACE);";

    /**
     * Template values keyed by (TemplateId, Path) with REPLACE; renameTemplateIdInTemplateTable
     * and deleteProfileAndTemplate rewrite or delete rows here by TemplateId.
     */
    private static final String CREATE_TABLE_PROFILE_TEMPLATES = "CREATE TABLE IF NOT EXISTS "
            + DatabaseTable.PROFILE_TEMPLATES.toString() + " (_id integer primary key autoincrement, "
            + "TemplateId text not null, "
            + "Path text not null, "
            + "Value text, "
            + "UNIQUE (TemplateId, Path) "
            + "ON CONFLICT REPLACE);";

    private static final String CREATE_TABLE_PROFILE_TEMPLATES_TEST = "CREATE TABLE IF NOT EXISTS "
            + DatabaseTable.PROFILE_TEMPLATES_TEST.toString() + " (_id integer primary key autoincrement, "
            + "TemplateId text not null, "
            + "Path text not null, "
            + "Value text, "
            + "UNIQUE (TemplateId, Path) "
            + "ON CONFLICT REPLACE);";

    /**
     * One row per template; ON CONFLICT ROLLBACK on TemplateId means a duplicate insert rolls back
     * the whole open transaction, not just the statement. This layout matches the one
     * UpgradeToUseHighlightedCountries builds, so new and migrated databases agree; keep both
     * definitions in step when changing columns.
     */
    private static final String CREATE_TABLE_TEMPLATE_PROPERTIES = "CREATE TABLE IF NOT EXISTS "
            + DatabaseTable.TEMPLATE_PROPERTIES.toString() + " (_id integer primary key autoincrement, "
            + "TemplateId text NOT NULL, "
            + "TemplateType text NOT NULL, "
            + "OrderOfPriority FLOAT NOT NULL DEFAULT 0, "
            + "AvailableCountries text not null, "
            + "HighlightedCountries text NOT NULL, "
            + "TemplateIconResourceName text NOT NULL, "
            + "TemplateNameResourceName text NOT NULL, "
            + "ProfileDefaultNameResourceName text NOT NULL, "
            + "CanGetInstantiatedByUser smallint NOT NULL DEFAULT 0, "
            + "UNIQUE (TemplateId) "
            + "ON CONFLICT ROLLBACK);";

    /**
     * Three separate uniqueness rules, each with ROLLBACK: a profile id, a list position and a
     * user-given name may each occur once. For example inserting a second row with ListOrder 0
     * rolls back the surrounding transaction, which is why updateProfilesToTemplatesTable hands
     * out ListOrder 0, 1, 2 and uses each unique id string as the name.
     */
    private static final String CREATE_TABLE_PROFILES_TO_TEMPLATES = "CREATE TABLE IF NOT EXISTS "
            + DatabaseTable.PROFILES_TO_TEMPLATES.toString() + " (_id integer primary key autoincrement, "
            + "ProfileId text not null, "
            + "TemplateId text not null, "
            + "ListOrder integer not null, "
            + "ProfileNameByUser text not null, "
            + "UNIQUE (ProfileId) "
            + "ON CONFLICT ROLLBACK,"
            + "UNIQUE (ListOrder) "
            + "ON CONFLICT ROLLBACK,"
            + "UNIQUE (ProfileNameByUser) "
            + "ON CONFLICT ROLLBACK"
            + ");";

    private static final String CREATE_TABLE_PROFILES_TO_TEMPLATES_TEST = "CREATE TABLE IF NOT EXISTS "
            + DatabaseTable.PROFILES_TO_TEMPLATES_TEST.toString() + " (_id integer primary key autoincrement, "
            + "ProfileId text not null, "
            + "TemplateId text not null, "
            + "ListOrder integer not null, "
            + "ProfileNameByUser text not null, "
            + "UNIQUE (ProfileId) "
            + "ON CONFLICT ROLLBACK,"
            + "UNIQUE (ListOrder) "
            + "ON CONFLICT ROLLBACK,"
            + "UNIQUE (ProfileNameByUser) "
            + "ON CONFLICT ROLLBACK"
            + ");";

    /**
     * Key/value rows with REPLACE on Key; onDowngrade keeps this table and its rows while dropping
     * the others.
     */
    private static final String CREATE_TABLE_UPGRADE_INFORMATION = "CREATE TABLE IF NOT EXISTS "
            + DatabaseTable.UPGRADE_INFORMATION.toString() + " (_id integer primary key autoincrement, "
            + "Key text not null, "
            + "Value text not null, "
            + "UNIQUE (Key) "
            + "ON CONFLICT REPLACE);";

    private static final String CREATE_TABLE_UPGRADE_INFORMATION_TEST = "CREATE TABLE IF NOT EXISTS "
            +  DatabaseTable.UPGRADE_INFORMATION_TEST.toString() + " (_id integer primary key autoincrement, "
            + "Key text not null, "
            + "Value text not null, "
            + "UNIQUE (Key) "
            + "ON CONFLICT REPLACE);";

    /**
     * Opens the settings and templates database file under the fixed name and version; the context
     * must not be null.
     */
    public UnencryptedSettingsDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Java requires the super call to be the first statement, so the null check can only run
        // after the superclass constructor; throwing here still keeps a helper without a context
        // from being returned.
        if(context == null)
            throw new NullPointerException("Context is null!");
    }

    /**
     * Creates eleven tables, seven real ones followed by four test twins; the template-properties
     * table has no test twin. Every statement uses IF NOT EXISTS, so onDowngrade can call this
     * again while the upgrade-information table still exists without causing an error.
     */
    @Override
    public void onCreate(SQLiteDatabase database)
    {
        ManagedLog.i(LOG_TAG, "Creating database \"" + DATABASE_NAME + "\", Version = " + DATABASE_VERSION);

        database.execSQL(CREATE_TABLE_UPGRADE_INFORMATION);
        database.execSQL(CREATE_TABLE_UPGRADE_INFORMATION_TEST);
        database.execSQL(CREATE_TABLE_GLOBAL_SETTINGS);
        database.execSQL(CREATE_TABLE_PROFILE_SETTINGS);
        database.execSQL(CREATE_TABLE_PROFILE_TEMPLATES);
        database.execSQL(CREATE_TABLE_TEMPLATE_PROPERTIES);
        database.execSQL(CREATE_TABLE_PROFILES_TO_TEMPLATES);

        // The test twins share the layouts of their real tables, so a change to one definition
        // needs the same change to its twin.
        database.execSQL(CREATE_TABLE_GLOBAL_SETTINGS_TEST);
        database.execSQL(CREATE_TABLE_PROFILE_SETTINGS_TEST);
        database.execSQL(CREATE_TABLE_PROFILE_TEMPLATES_TEST);
        database.execSQL(CREATE_TABLE_PROFILES_TO_TEMPLATES_TEST);
    }

    /**
     * The checks are cumulative and run in version order, so one call can apply several steps:
     * from version 8 all three run, from 9 the last two, from 11 or 12 only the
     * highlighted-countries step, from 13 none. The order matters because UpgradeToUseTemplateType
     * creates the IsHighlighted column that UpgradeToUseHighlightedCountries reads.
     * SQLiteOpenHelper wraps this call in one transaction, so an exception rolls every step back
     * and the stored version stays the old one.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // UpgradeToProfileManagement is an inner class bound to this helper instance, unlike the
        // two static nested migration classes, which is why it is created with new from this
        // instance method.
        if(oldVersion < 9)
            new UpgradeToProfileManagement().conductUpgrade(database);

        if(oldVersion < 10)
            new UpgradeToUseTemplateType().conductUpgrade(database);

        if(oldVersion < 13)
            new UpgradeToUseHighlightedCountries().conductUpgrade(database);

        // The dump runs on the database still being upgraded, so it shows the migrated rows inside
        // the upgrade transaction before they are committed.
        if(AGEphoneProfile.isDebug())
        {
            ManagedLog.debugPrint(LOG_TAG, "Database situation after upgrade");
            printDatabaseToLog(database);
        }
    }

    /**
     * Drops every table listed in DatabaseTable except UPGRADE_INFORMATION, test twins included,
     * and then lets onCreate recreate empty tables. The kept table survives with its rows because
     * its CREATE statement in onCreate uses IF NOT EXISTS.
     */
    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        ManagedLog.w(LOG_TAG, "Downgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

        for(DatabaseTable databaseTable : DatabaseTable.values())
        {
            if(databaseTable != DatabaseTable.UPGRADE_INFORMATION)
                database.execSQL("DROP TABLE IF EXISTS " + databaseTable.toString());
        }

        onCreate(database);
    }

    /**
     * Opens its own helper on the application context, so it can run without a caller's database;
     * getWritableDatabase may first run onCreate or a migration when the file is new or older.
     * Closing the helper afterwards closes the database it opened.
     */
    public static void printDatabaseToLog()
    {
        ManagedLog.i(LOG_TAG, "------------------------------------");
        ManagedLog.i(LOG_TAG, "-- Printing database contents to log");
        ManagedLog.i(LOG_TAG, "------------------------------------");

        UnencryptedSettingsDatabaseHelper dbHelper = new UnencryptedSettingsDatabaseHelper(ApplicationBase.getContext());
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        if (database == null)
        {
            ManagedLog.w(LOG_TAG, "Database is currently locked!");
            return;
        }

        dbHelper.printDatabaseToLog(database);

        dbHelper.close();
    }

    /**
     * Dumps six tables in turn: global settings, profile settings, template values, template
     * properties, profile-to-template links and upgrade information; the test tables are not
     * printed. Each section has its own try/finally, so the shared cursor variable is closed
     * before the next query reuses it. The word empty is logged only when query returns null; a
     * table without rows just prints its heading.
     */
    public void printDatabaseToLog(SQLiteDatabase database)
    {
        Cursor cursor = null;
        try
        {
            ManagedLog.i(LOG_TAG, "------------------------------------");
            ManagedLog.i(LOG_TAG, "-- Printing globals table");
            cursor = database.query(DatabaseTable.GLOBAL_SETTINGS.toString(), new String[]{"_id", "Path", "Value", "DefaultValue"},
                    null, null, null, null, null);

            if (cursor != null)
            {
                // moveToFirst returns false on an empty result, so the loop body does not run at
                // all then; moveToNext returns false after the last row and ends the loop.
                for (boolean cursorHasNextElement = cursor.moveToFirst(); cursorHasNextElement; cursorHasNextElement = cursor.moveToNext())
                {
                    int id = cursor.getInt(0);
                    String path = cursor.getString(1);
                    String value = cursor.getString(2);
                    // Value and DefaultValue may be null, since only Path is declared NOT NULL in
                    // the global table.
                    String defaultValue = cursor.getString(3);

                    ManagedLog.v(LOG_TAG, "id: %d, path: %s, value: %s, defaultValue: %s", id, path, value, defaultValue);
                }
            }
            else
            {
                ManagedLog.i(LOG_TAG, "empty");
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        try
        {
            ManagedLog.i(LOG_TAG, "------------------------------------");
            ManagedLog.i(LOG_TAG, "-- Printing profiles table");

            cursor = database.query(DatabaseTable.PROFILE_SETTINGS.toString(), new String[]{"_id", "ProfileId", "Path", "Value"},
                    null, null, null, null, null);

            if (cursor != null)
            {
                for (boolean cursorHasNextElement = cursor.moveToFirst(); cursorHasNextElement; cursorHasNextElement = cursor.moveToNext())
                {
                    int id = cursor.getInt(0);
                    String profileId = cursor.getString(1);
                    String path = cursor.getString(2);
                    String value = cursor.getString(3);

                    ManagedLog.v(LOG_TAG, "id: %d, profileId: %s, path: %s, value: %s", id, profileId, path, value);
                }
            }
            else
            {
                ManagedLog.i(LOG_TAG, "empty");
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        try
        {
            ManagedLog.i(LOG_TAG, "------------------------------------");
            ManagedLog.i(LOG_TAG, "-- Printing templates table");

            cursor = database.query(DatabaseTable.PROFILE_TEMPLATES.toString(), new String[]{"_id", "TemplateId", "Path", "Value"},
                    null, null, null, null, null);

            if (cursor != null)
            {
                for (boolean cursorHasNextElement = cursor.moveToFirst(); cursorHasNextElement; cursorHasNextElement = cursor.moveToNext())
                {
                    int id = cursor.getInt(0);
                    String templateId = cursor.getString(1);
                    String path = cursor.getString(2);
                    String value = cursor.getString(3);

                    ManagedLog.v(LOG_TAG, "id: %d, templateId: %s, path: %s, value: %s", id, templateId, path, value);
                }
            }
            else
            {
                ManagedLog.i(LOG_TAG, "empty");
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        try
        {
            ManagedLog.i(LOG_TAG, "------------------------------------");
            ManagedLog.i(LOG_TAG, "-- Printing template data table");

            cursor = database.query(DatabaseTable.TEMPLATE_PROPERTIES.toString(), new String[]{"_id",
                            "TemplateId",
                            "TemplateType",
                            "OrderOfPriority",
                            "AvailableCountries",
                            "HighlightedCountries",
                            "TemplateIconResourceName",
                            "TemplateNameResourceName",
                            "ProfileDefaultNameResourceName",
                            "CanGetInstantiatedByUser"},
                    null, null, null, null, null);

            if (cursor != null)
            {
                for (boolean cursorHasNextElement = cursor.moveToFirst(); cursorHasNextElement; cursorHasNextElement = cursor.moveToNext())
                {
                    int id = cursor.getInt(0);
                    String templateId = cursor.getString(1);
                    String templateType = cursor.getString(2);
                    // OrderOfPriority is the FLOAT column, read with getFloat and printed with two
                    // decimals by the %.2f format.
                    float orderOfPriority = cursor.getFloat(3);
                    String availableCountries = cursor.getString(4);
                    String highlightedCountries = cursor.getString(5);
                    String templateIconResourceName = cursor.getString(6);
                    String templateNameResourceName = cursor.getString(7);
                    String defaultProfileNameResourceName = cursor.getString(8);
                    // CanGetInstantiatedByUser is stored as a smallint; only the value 1 counts as
                    // true here, so any other number prints false.
                    boolean canGetInstantiatedByUser = cursor.getInt(9) == 1;

                    ManagedLog.v(LOG_TAG, "id: %d, templateId: %s, templateType: %s, orderOfPriority: %.2f, availableCountries: %s, highlightedCountries: %s, templateIconResourceName: %s, templateNameResourceName: %s, defaultProfileNameResourceName: %s, canGetInstantiatedByUser: %b",
                                    id, templateId, templateType, orderOfPriority, availableCountries, highlightedCountries,
                                    templateIconResourceName, templateNameResourceName, defaultProfileNameResourceName,
                                    canGetInstantiatedByUser);
                }
            }
            else
            {
                ManagedLog.i(LOG_TAG, "empty");
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        try
        {
            ManagedLog.i(LOG_TAG, "------------------------------------");
            ManagedLog.i(LOG_TAG, "-- Printing profiles to templates table");

            cursor = database.query(DatabaseTable.PROFILES_TO_TEMPLATES.toString(), new String[]{"_id",
                            "ProfileId",
                            "TemplateId",
                            "ListOrder",
                            "ProfileNameByUser"},
                    null, null, null, null, null);

            if (cursor != null)
            {
                for (boolean cursorHasNextElement = cursor.moveToFirst(); cursorHasNextElement; cursorHasNextElement = cursor.moveToNext())
                {
                    int id = cursor.getInt(0);
                    String profileId = cursor.getString(1);
                    String templateId = cursor.getString(2);
                    int listOrder = cursor.getInt(3);
                    String profileNameByUser = cursor.getString(4);

                    ManagedLog.v(LOG_TAG, "id: %d, profileId: %s, templateId: %s, listOrder: %d, profileNameByUser: %s",
                            id, profileId, templateId, listOrder, profileNameByUser);
                }
            }
            else
            {
                ManagedLog.i(LOG_TAG, "empty");
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        try
        {
            ManagedLog.i(LOG_TAG, "------------------------------------");
            ManagedLog.i(LOG_TAG, "-- Printing upgrade information");

            cursor = database.query(DatabaseTable.UPGRADE_INFORMATION.toString(), new String[]{"_id", "Key", "Value"},
                    null, null, null, null, null);

            if (cursor != null)
            {
                for (boolean cursorHasNextElement = cursor.moveToFirst(); cursorHasNextElement; cursorHasNextElement = cursor.moveToNext())
                {
                    int id = cursor.getInt(0);
                    String key = cursor.getString(1);
                    String value = cursor.getString(2);

                    ManagedLog.v(LOG_TAG, "id: %d, key: %s, value: %s", id, key, value);
                }
            }
            else
            {
                ManagedLog.i(LOG_TAG, "empty");
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Migration for databases older than version 10: builds the template-properties table from the
     * template ids already present in the template-values table.
     */
    private static class UpgradeToUseTemplateType
    {
        private static final String LOG_TAG = "UpgradeToUseTemplateType";

        private void conductUpgrade(SQLiteDatabase database)
        {
            ManagedLog.d(LOG_TAG, "onUpgrade() upgrading profiles to templates table");
            updateTemplateDataTable(database);
            ManagedLog.d(LOG_TAG, "onUpgrade() finished");
        }

        /**
         * Reads the template ids first and creates the table afterwards, so the ids come only from
         * PROFILE_TEMPLATES. The layout created here has IsHighlighted and no HighlightedCountries
         * column; UpgradeToUseHighlightedCountries converts it later in the same onUpgrade call
         * when the old version is below 13.
         */
        private void updateTemplateDataTable(SQLiteDatabase database)
        {
            Set<String> templateIds = new HashSet<String>();

            Cursor cursor = null;
            try
            {
                // GROUP BY TemplateId returns one row per id, so rows (A, x), (A, y) and (B, x)
                // yield just A and B; the ordering by _id is lost once the ids go into the
                // HashSet.
                cursor = database.query(DatabaseTable.PROFILE_TEMPLATES.toString(), new String[]{"TemplateId"}, null, null, "TemplateId", null, "_id");

                if (cursor != null)
                {
                    for (boolean cursorHasNextElement = cursor.moveToFirst(); cursorHasNextElement; cursorHasNextElement = cursor.moveToNext())
                    {
                        String templateId = cursor.getString(0);
                        templateIds.add(templateId);

                        ManagedLog.v(LOG_TAG, "onUpgrade() Found template: %s", templateId);
                    }
                }
                else
                {
                    // With no template ids the table is still created below, it just stays empty.
                    ManagedLog.w(LOG_TAG, "onUpgrade() no templates found!");
                }
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }

            ManagedLog.d(LOG_TAG, "onUpgrade() Creating template properties table");
            // Because of IF NOT EXISTS this statement does nothing when the table already exists,
            // and the inserts below then meet that table's own UNIQUE(TemplateId) rule.
            database.execSQL("CREATE TABLE IF NOT EXISTS " + DatabaseTable.TEMPLATE_PROPERTIES.toString() + " (_id integer primary key autoincrement, "
                    + "TemplateId text not null, "
                    + "TemplateType text not null, "
                    + "OrderOfPriority FLOAT NOT NULL DEFAULT 0, "
                    + "IsHighlighted smallint NOT NULL DEFAULT 0, "
                    + "AvailableCountries text not null, "
                    + "TemplateIconResourceName text not null, "
                    + "TemplateNameResourceName text not null, "
                    + "ProfileDefaultNameResourceName text not null, "
                    + "CanGetInstantiatedByUser smallint NOT NULL DEFAULT 0, "
                    + "UNIQUE (TemplateId) "
                    + "ON CONFLICT ROLLBACK);");

            // One ContentValues object is reused; clear() at the top of each pass stops values
            // from the previous template leaking into the next insert.
            ContentValues updateValues = new ContentValues();
            for(String templateId : templateIds)
            {
                updateValues.clear();

                UpgradeToUseHighlightedCountries.DeprecatedTemplatePropertiesDatabaseEntry templateProperties = mapTemplateIdToTemplateProperties(templateId);

                updateValues.put("TemplateId", templateProperties.getTemplateId());
                updateValues.put("TemplateType", templateProperties.getTemplateType());
                updateValues.put("OrderOfPriority", templateProperties.getOrderOfPriority());
                // Boolean values are bound as 1 or 0, which is what the later UPDATE statements in
                // UpgradeToUseHighlightedCountries test IsHighlighted against; with the defaults
                // from mapTemplateIdToTemplateProperties every row gets 0.
                updateValues.put("IsHighlighted", templateProperties.isHighlighted());
                updateValues.put("AvailableCountries", templateProperties.getAvailableIsoCountryCodes());
                updateValues.put("TemplateIconResourceName", templateProperties.getTemplateIconResourceName());
                updateValues.put("TemplateNameResourceName", templateProperties.getTemplateNameResourceName());
                updateValues.put("ProfileDefaultNameResourceName", templateProperties.getDefaultProfileNameResourceName());
                updateValues.put("CanGetInstantiatedByUser", templateProperties.canGetInstantiatedByUser());

                ManagedLog.d(LOG_TAG, "onUpgrade() Creating new template property entry for template: %s", templateId);
                // insertOrThrow throws on failure instead of returning -1, so a failed insert
                // aborts the migration and rolls back the upgrade transaction.
                database.insertOrThrow(DatabaseTable.TEMPLATE_PROPERTIES.toString(), null, updateValues);
            }
        }

        /**
         * Gives every template the same defaults: empty type, country and resource strings,
         * priority 0 and both flags false, so only the id differs between rows. templateType is
         * the empty string rather than null, which the entry constructor would reject with a
         * NullPointerException.
         */
        public static UpgradeToUseHighlightedCountries.DeprecatedTemplatePropertiesDatabaseEntry mapTemplateIdToTemplateProperties(String templateId)
        {
            String templateType = "";
            float orderOfPriority = 0f;
            boolean isHighlighted = false;
            String availableCountries = "";
            String templateIconResourceName = "";
            String templateNameResourceName = "";
            String defaultProfileNameResourceName = "";
            boolean canGetInstantiatedByUser = false;

            return new UpgradeToUseHighlightedCountries.DeprecatedTemplatePropertiesDatabaseEntry(0, templateId, templateType,
                    orderOfPriority, isHighlighted, availableCountries,
                    templateIconResourceName, templateNameResourceName, defaultProfileNameResourceName,
                    canGetInstantiatedByUser);
        }
    }

    /**
     * Migration for databases older than version 13: turns the IsHighlighted flag into the
     * HighlightedCountries text column and removes the flag.
     */
    private static class UpgradeToUseHighlightedCountries
    {
        private static final String LOG_TAG = "UpgradeToUseHighlightedCountries";

        /**
         * The statements use only ADD COLUMN and RENAME TO, so removing IsHighlighted is done by
         * renaming the table, creating the new layout, copying rows across and dropping the
         * renamed table. The new column is added as nullable first because existing rows have no
         * value for it; the two UPDATEs then fill it, IsHighlighted 1 becoming
         * ANY_COUNTRY_IDENTIFIER and 0 becoming NONE_COUNTRY_IDENTIFIER.
         */
        private void conductUpgrade(SQLiteDatabase database)
        {
            ManagedLog.d(LOG_TAG, "onUpgrade() upgrading template properties table");

            // write new column
            database.execSQL("ALTER TABLE " + DatabaseTable.TEMPLATE_PROPERTIES.toString() + " ADD COLUMN HighlightedCountries text;");

            // migrate old data
            database.execSQL("UPDATE " + DatabaseTable.TEMPLATE_PROPERTIES.toString() + " "
                            + "SET HighlightedCountries = '" + ISOCountryCodeHelper.ANY_COUNTRY_IDENTIFIER + "' "
                            + "WHERE IsHighlighted = 1;"
            );
            // Rows whose IsHighlighted is neither 0 nor 1 match neither UPDATE and keep a null
            // HighlightedCountries, which the NOT NULL column of the new table rejects during the
            // copy below.
            database.execSQL("UPDATE " + DatabaseTable.TEMPLATE_PROPERTIES.toString() + " "
                            + "SET HighlightedCountries = '" + ISOCountryCodeHelper.NONE_COUNTRY_IDENTIFIER + "' "
                            + "WHERE IsHighlighted = 0;"
            );

            // rename existing table
            database.execSQL("ALTER TABLE " + DatabaseTable.TEMPLATE_PROPERTIES.toString()
                    + " RENAME TO " + DatabaseTable.TEMPLATE_PROPERTIES.toString() + "_OLD;");

            // create new database table
            database.execSQL("CREATE TABLE IF NOT EXISTS " + DatabaseTable.TEMPLATE_PROPERTIES.toString() + " (_id integer primary key autoincrement, "
                    + "TemplateId text NOT NULL, "
                    + "TemplateType text NOT NULL, "
                    + "OrderOfPriority FLOAT NOT NULL DEFAULT 0, "
                    + "AvailableCountries text not null, "
                    + "HighlightedCountries text NOT NULL, "
                    + "TemplateIconResourceName text NOT NULL, "
                    + "TemplateNameResourceName text NOT NULL, "
                    + "ProfileDefaultNameResourceName text NOT NULL, "
                    + "CanGetInstantiatedByUser smallint NOT NULL DEFAULT 0, "
                    + "UNIQUE (TemplateId) "
                    + "ON CONFLICT ROLLBACK);");

            // The same column list serves as INSERT target and SELECT source, so values land in
            // the columns of the same name; IsHighlighted and _id are left out, so copied rows get
            // fresh _id values from the new table.
            String newTableColumns = "TemplateId, "
                    + "TemplateType, "
                    + "OrderOfPriority, "
                    + "AvailableCountries, "
                    + "HighlightedCountries, "
                    + "TemplateIconResourceName, "
                    + "TemplateNameResourceName, "
                    + "ProfileDefaultNameResourceName, "
                    + "CanGetInstantiatedByUser";

            // migrate data
            database.execSQL("INSERT INTO " + DatabaseTable.TEMPLATE_PROPERTIES.toString()
                    + " (" + newTableColumns + ") "
                    + "SELECT " + newTableColumns + " FROM " + DatabaseTable.TEMPLATE_PROPERTIES.toString() + "_OLD;"
            );

            // drop old table
            database.execSQL("DROP TABLE " + DatabaseTable.TEMPLATE_PROPERTIES.toString() + "_OLD;");

            ManagedLog.d(LOG_TAG, "onUpgrade() finished");
        }

        /**
         * Immutable holder for one template-properties row in the layout that still has
         * IsHighlighted; UpgradeToUseTemplateType builds its inserts from these getters.
         */
        public static class DeprecatedTemplatePropertiesDatabaseEntry
        {
            private final String templateId;
            private final String templateType;
            private final float orderOfPriority;
            private final boolean isHighlighted;
            private final String availableIsoCountryCodes;
            private final String templateIconResourceName;
            private final String templateNameResourceName;
            private final String defaultProfileNameResourceName;
            private final boolean canGetInstantiatedByUser;

            /**
             * Only templateId and templateType are checked for null; the other strings may be
             * null, and putting a null into ContentValues stores SQL NULL, which the NOT NULL
             * columns of the table reject on insert.
             */
            public DeprecatedTemplatePropertiesDatabaseEntry(int id, String templateId, String templateType, float orderOfPriority,
                                                  boolean isHighlighted, String availableIsoCountryCodes,
                                                  String templateIconResourceName, String templateNameResourceName,
                                                  String defaultProfileNameResourceName, boolean canGetInstantiatedByUser)
            {
                if((templateId == null) || (templateType == null))
                    throw new NullPointerException();

                this.templateId = templateId;
                this.templateType = templateType;
                this.orderOfPriority = orderOfPriority;
                this.isHighlighted = isHighlighted;
                this.availableIsoCountryCodes = availableIsoCountryCodes;
                this.templateIconResourceName = templateIconResourceName;
                this.templateNameResourceName = templateNameResourceName;
                this.defaultProfileNameResourceName = defaultProfileNameResourceName;
                this.canGetInstantiatedByUser = canGetInstantiatedByUser;
            }

            public String getTemplateId()
            {
                return templateId;
            }

            public String getTemplateType()
            {
                return templateType;
            }

            public float getOrderOfPriority()
            {
                return orderOfPriority;
            }

            public boolean isHighlighted()
            {
                return isHighlighted;
            }

            public String getAvailableIsoCountryCodes()
            {
                return availableIsoCountryCodes;
            }

            public String getTemplateIconResourceName()
            {
                return templateIconResourceName;
            }

            public String getTemplateNameResourceName()
            {
                return templateNameResourceName;
            }

            public String getDefaultProfileNameResourceName()
            {
                return defaultProfileNameResourceName;
            }

            public boolean canGetInstantiatedByUser()
            {
                return canGetInstantiatedByUser;
            }
        }
    }

    /**
     * Migration for databases older than version 9. It implements
     * UpgradeToProfileManagementInterface so it can pass itself to template handlers, which can
     * then reach the two check-and-clear methods below.
     */
    private class UpgradeToProfileManagement implements UpgradeToProfileManagementInterface
    {
        private static final String LOG_TAG = "UpgradeToProfileManagement";

        /**
         * Order matters: handlers get their before-hook while all original rows still exist,
         * unwanted profiles are deleted next, then the link table is rebuilt to obtain row ids,
         * those row ids are combined with the new template ids to form new profile ids, handlers
         * get their after-hook with old and new id, and finally the current-profile setting is
         * pointed at a valid id. Renaming before the rebuild would leave no row id to build the
         * new id from.
         */
        private void conductUpgrade(SQLiteDatabase database)
        {
            ManagedLog.d(LOG_TAG, "onUpgrade() upgrading profiles to templates table");

            // Collect and map template handler to profile id
            Map<String, SettingsTemplate.DeprecatedProfileHandling> deprecatedProfileIdToSettingsTemplateMapping = new HashMap<String, SettingsTemplate.DeprecatedProfileHandling>();
            // Pairs of (old profile id, old template id) read from the link table;
            // deleteInvalidOrUnusedProfiles removes deleted profiles from this list, so the later
            // loops see only kept profiles.
            List<Pair<String, String>> originalProfileToTemplateRelations = new LinkedList<Pair<String, String>>();
            gatherUpdateData(database, deprecatedProfileIdToSettingsTemplateMapping, originalProfileToTemplateRelations);

            // Let the handler handle their profiles before data migration
            for(Pair<String, String> profileToTemplateRelation : originalProfileToTemplateRelations)
            {
                String oldProfileId = profileToTemplateRelation.first;

                // map profile id -> template handler
                SettingsTemplate.DeprecatedProfileHandling deprecatedProfileHandling = deprecatedProfileIdToSettingsTemplateMapping.get(oldProfileId);

                if(deprecatedProfileHandling != null)
                {
                    // let the handler do its work
                    deprecatedProfileHandling.conductCustomInstructionsBeforeDatabaseUpgrade(oldProfileId);
                }
            }

            // Delete invalid profiles
            deleteInvalidOrUnusedProfiles(database, deprecatedProfileIdToSettingsTemplateMapping, originalProfileToTemplateRelations);

            // Update profiles to templates table to store the new internal profile identifier
            Map<String, Integer> existingProfileDefinitionIds = updateProfilesToTemplatesTable(database);

            // Update template and profile definitions to the new schemas
            Map<String, String> replacedProfileIds = updateProfileDefinitionSchema(database, deprecatedProfileIdToSettingsTemplateMapping, originalProfileToTemplateRelations, existingProfileDefinitionIds);

            // All profiles successfully converted, store the new template id for every profile if necessary
            for(Pair<String, String> profileToTemplateRelation : originalProfileToTemplateRelations)
            {
                // Only relations that survived deletion reach this loop, and each of them has a
                // handler, since unclaimed profiles were always deleted.
                String oldProfileId = profileToTemplateRelation.first;

                // A profile id that was not recorded as replaced is handed to the after-hook as
                // its own new id.
                String newProfileId;
                if(replacedProfileIds.containsKey(oldProfileId))
                    newProfileId = replacedProfileIds.get(oldProfileId);
                else
                    newProfileId = oldProfileId;

                // map profile id -> template handler
                SettingsTemplate.DeprecatedProfileHandling deprecatedProfileHandling = deprecatedProfileIdToSettingsTemplateMapping.get(oldProfileId);

                if(deprecatedProfileHandling != null)
                {
                    // let the handler do its work
                    deprecatedProfileHandling.conductCustomInstructionsAfterDatabaseUpgrade(oldProfileId, newProfileId);
                }
            }

            // Reset current profile
            resetCurrentProfileSettingIfNecessary(database, replacedProfileIds);
        }

        /**
         * Fills both caller-owned collections. A handler claims profile ids through
         * handlesDeprecatedProfileIds; debug builds throw when two handlers claim the same id,
         * while other builds keep the handler seen last because put overwrites the earlier entry.
         */
        private void gatherUpdateData(SQLiteDatabase database, Map<String, SettingsTemplate.DeprecatedProfileHandling> deprecatedProfileIdToSettingsTemplateMapping, List<Pair<String, String>> profileToTemplateRelations)
        {
            // Gather template handlers
            for(SettingsTemplate settingsTemplate : SettingsTemplateRepository.getTemplates())
            {
                SettingsTemplate.DeprecatedProfileHandling deprecatedProfileHandling = settingsTemplate.getDeprecatedProfileHandling(database);

                if(deprecatedProfileHandling != null)
                {
                    // map profile id -> template handler
                    for (String deprecatedProfileId : deprecatedProfileHandling.handlesDeprecatedProfileIds())
                    {
                        if(AGEphoneProfile.isDebug() && deprecatedProfileIdToSettingsTemplateMapping.containsKey(deprecatedProfileId))
                            throw new RuntimeException(); // two handlers want to handle the same profile, that is not allowed!

                        deprecatedProfileIdToSettingsTemplateMapping.put(deprecatedProfileId, deprecatedProfileHandling);
                    }
                }
            }

            // Gather profile data
            Cursor cursor = null;
            try
            {
                // No ordering is requested, so relations come in whatever order SQLite returns
                // them, and all later loops follow that order.
                cursor = database.query(DatabaseTable.PROFILES_TO_TEMPLATES.toString(), new String[]{"ProfileId", "TemplateId"},
                    null, null, null, null, null);

                if (cursor != null)
                {
                    for (boolean cursorHasNextElement = cursor.moveToFirst(); cursorHasNextElement; cursorHasNextElement = cursor.moveToNext())
                    {
                        String profileId = cursor.getString(0);
                        String templateId = cursor.getString(1);

                        profileToTemplateRelations.add(new Pair<String, String>(profileId, templateId));
                    }
                }
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }

        /**
         * Deletes each profile that no handler claims together with its template values, and asks
         * the claiming handler about the rest, handing it this object and the database. Deleted
         * relations are removed through the iterator, the only way to drop list items during this
         * loop without a ConcurrentModificationException. Afterwards every remaining relation has
         * a non-null handler, which updateProfileDefinitionSchema relies on.
         */
        private void deleteInvalidOrUnusedProfiles(SQLiteDatabase database, Map<String, SettingsTemplate.DeprecatedProfileHandling> deprecatedProfileIdToSettingsTemplateMapping, List<Pair<String, String>> profileToTemplateRelations)
        {
            Iterator<Pair<String, String>> iter = profileToTemplateRelations.iterator();
            while(iter.hasNext())
            {
                Pair<String, String> profileToTemplateRelation = iter.next();
                String oldProfileId = profileToTemplateRelation.first;
                String oldTemplateId = profileToTemplateRelation.second;

                // map profile id -> template handler
                SettingsTemplate.DeprecatedProfileHandling deprecatedProfileHandling = deprecatedProfileIdToSettingsTemplateMapping.get(oldProfileId);

                ManagedLog.d(LOG_TAG, "deprecated profile handling for: %s - %s", oldProfileId, oldTemplateId);

                boolean profileWasDeleted = false;
                // A profile without a handler is removed together with every template value stored
                // under its template id, not just renamed.
                if(deprecatedProfileHandling == null)
                {
                    // Handler doesn't exist, delete profile
                    ManagedLog.d(LOG_TAG, "profile is not valid anymore and will be deleted");

                    deleteProfileAndTemplate(database, oldProfileId, oldTemplateId);
                    profileWasDeleted = true;
                }
                else
                {
                    // let the handler do its work
                    if(deprecatedProfileHandling.checkAndRemoveProfileIfNotInUse(this, database, oldProfileId))
                    {
                        ManagedLog.d(LOG_TAG, "profile was not used and will be deleted");
                        profileWasDeleted = true;
                    }
                    else
                    {
                        ManagedLog.d(LOG_TAG, "profile will be kept in the database");
                    }
                }
                if(profileWasDeleted)
                    iter.remove();
            }
        }

        /**
         * Reads the kept rows ordered by _id, drops and recreates both link tables in the current
         * layout, and reinserts each row with ListOrder equal to its position and
         * ProfileNameByUser equal to its identifier string. For example three kept rows with _id
         * 4, 7 and 9 get ListOrder 0, 1 and 2. Returns each profile id string mapped to the row id
         * it got in the new table.
         */
        private Map<String, Integer> updateProfilesToTemplatesTable(SQLiteDatabase database)
        {
            List<ProfilesToTemplatesDatabaseEntry> profileDefinitions = new LinkedList<ProfilesToTemplatesDatabaseEntry>();

            // Read all profile definitions from database
            Cursor cursor = null;
            try
            {
                cursor = database.query(DatabaseTable.PROFILES_TO_TEMPLATES.toString(), new String[]{"_id", "ProfileId", "TemplateId"},
                        null, null, null, null, "_id");

                if(cursor != null)
                {
                    int listIndex = 0;
                    for (boolean cursorHasNextElement = cursor.moveToFirst(); cursorHasNextElement; cursorHasNextElement = cursor.moveToNext())
                    {
                        int id = cursor.getInt(0);
                        String profileId = cursor.getString(1);
                        String templateId = cursor.getString(2);

                        // The identifier for the stored id supplies both the ProfileId written
                        // back and the user-facing name, so both columns hold the same string and
                        // the name is unique whenever the id is.
                        ProfileUniqueIdentifier profileUniqueId = ProfileUniqueIdentifier.getOrCreate(profileId);
                        String profileNameByUser = profileUniqueId.toString();

                        ProfilesToTemplatesDatabaseEntry entry = new ProfilesToTemplatesDatabaseEntry(id, profileUniqueId, templateId, listIndex, profileNameByUser);
                        profileDefinitions.add(entry);

                        listIndex++;

                        ManagedLog.v(LOG_TAG, "onUpgrade() Handling profile: %s", profileNameByUser);
                    }
                }
                else
                {
                    ManagedLog.d(LOG_TAG, "onUpgrade() no profiles stored yet");
                }
            }
            finally
            {
                if(cursor != null)
                    cursor.close();
            }

            // Delete old database table and create a new one
            database.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.PROFILES_TO_TEMPLATES.toString());
            // Dropping the test link table as well discards its rows; the real rows were read into
            // profileDefinitions above, so the real table can be rebuilt from memory.
            database.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.PROFILES_TO_TEMPLATES_TEST.toString());
            database.execSQL(CREATE_TABLE_PROFILES_TO_TEMPLATES);
            database.execSQL(CREATE_TABLE_PROFILES_TO_TEMPLATES_TEST);

            Map<String, Integer> existingProfileDefinitionIds = new HashMap<String, Integer>();

            // Store profiles in the new database table
            ContentValues updateValues = new ContentValues();
            for(ProfilesToTemplatesDatabaseEntry definition : profileDefinitions)
            {
                updateValues.clear();

                String oldProfileId = definition.getProfileUniqueId().toString();

                updateValues.put("ProfileId", oldProfileId);
                updateValues.put("TemplateId", definition.getTemplateId());
                updateValues.put("ListOrder", definition.getListOrder());
                updateValues.put("ProfileNameByUser", definition.getProfileNameByUser());

                // The new row id is narrowed to int for the map;
                // updateSpecificProfileDefinitionToNewDefinitionSchema later combines it with the
                // new template id to form the profile's new identifier.
                long id = database.insertOrThrow(DatabaseTable.PROFILES_TO_TEMPLATES.toString(), null, updateValues);

                existingProfileDefinitionIds.put(oldProfileId, (int)id);
            }

            return existingProfileDefinitionIds;
        }

        /**
         * @return Old profile id -> new profile id
         */
        private Map<String, String> updateProfileDefinitionSchema(SQLiteDatabase database, Map<String, SettingsTemplate.DeprecatedProfileHandling> deprecatedProfileIdToSettingsTemplateMapping, List<Pair<String, String>> profileToTemplateRelations, Map<String, Integer> existingProfileDefinitionIds)
        {
            // Walks only the kept relations, so the handler lookup below always finds a handler;
            // the handler decides the new template id, and the per-profile update fills
            // replacedProfileIds as it goes.
            Map<String, String> replacedProfileIds = new HashMap<String, String>();

            for(Pair<String, String> profileToTemplateRelation : profileToTemplateRelations)
            {
                String oldProfileId = profileToTemplateRelation.first;
                String oldTemplateId = profileToTemplateRelation.second;

                // map profile id -> handler
                SettingsTemplate.DeprecatedProfileHandling deprecatedProfileHandler = deprecatedProfileIdToSettingsTemplateMapping.get(oldProfileId);
                String newTemplateId = deprecatedProfileHandler.getNewTemplateIdForDeprecatedProfile(oldProfileId, oldTemplateId);

                // Update profile
                updateSpecificProfileDefinitionToNewDefinitionSchema(database, existingProfileDefinitionIds, replacedProfileIds, oldProfileId, oldTemplateId, newTemplateId);
            }

            return replacedProfileIds;
        }

        /**
         * Relabels a template in the template-values table, then points every link row with the
         * old template id at the new one. The early return for equal ids avoids pointless updates;
         * the same check repeats in renameTemplateIdInTemplateTable for its other caller,
         * deleteProfileAndRenameTemplate.
         */
        private void renameTemplateId(SQLiteDatabase database, String oldTemplateId, String newTemplateId)
        {
            ManagedLog.d(LOG_TAG, "renameTemplate() Renaming template: old: %s, new: %s", oldTemplateId, newTemplateId);

            if(oldTemplateId.equals(newTemplateId))
            {
                ManagedLog.d(LOG_TAG, "renameTemplateId() template name did not change");
                return;
            }

            // The template-values step runs before the link rows change, so its existence check
            // still sees the old id on this profile's own row and finds the new id only when
            // another profile already uses it.
            renameTemplateIdInTemplateTable(database, oldTemplateId, newTemplateId);

            ManagedLog.d(LOG_TAG, "renameTemplate() Updating profiles to templates relation");
            ContentValues updateValues = new ContentValues();
            updateValues.put("TemplateId", newTemplateId);
            database.update(DatabaseTable.PROFILES_TO_TEMPLATES.toString(), updateValues, "TemplateId=?", new String[]{oldTemplateId});
        }

        /**
         * When some link row already references the new template id, as checked by
         * doesTemplateIdExistInDatabase, the old template's values are deleted rather than
         * relabeled, so values already stored under the new id stay as they are. Otherwise the old
         * rows are relabeled; because PROFILE_TEMPLATES replaces on a (TemplateId, Path) conflict,
         * a row already under the new id with the same Path would give way to the relabeled one.
         */
        private void renameTemplateIdInTemplateTable(SQLiteDatabase database, String oldTemplateId, String newTemplateId)
        {
            if(oldTemplateId.equals(newTemplateId))
            {
                ManagedLog.d(LOG_TAG, "renameTemplateIdInTemplateTable() template name did not change");
                return;
            }

            ContentValues updateValues = new ContentValues();

            if(doesTemplateIdExistInDatabase(database, newTemplateId))
            {
                ManagedLog.d(LOG_TAG, "renameTemplate() New template name already exists, deleting old values");

                database.delete(DatabaseTable.PROFILE_TEMPLATES.toString(), "TemplateId=?", new String[]{oldTemplateId});
            }
            else
            {
                ManagedLog.d(LOG_TAG, "renameTemplate() New template does not exist yet, renaming values");

                updateValues.put("TemplateId", newTemplateId);
                database.update(DatabaseTable.PROFILE_TEMPLATES.toString(), updateValues, "TemplateId=?", new String[]{oldTemplateId});
            }
        }

        /**
         * Moves a profile's settings and its link row to a new id, settings first. If the new id
         * is already on a link row the rename is refused: debug builds throw, other builds only
         * log and keep the old id in both tables. Checking first also avoids the link table's
         * UNIQUE(ProfileId) ROLLBACK rule, which would roll back the whole upgrade.
         */
        private void renameProfileId(SQLiteDatabase database, String oldProfileId, String newProfileId)
        {
            ManagedLog.d(LOG_TAG, "renameProfileId() Renaming profile internal identifier: old: %s, new: %s", oldProfileId, newProfileId);
            ContentValues updateValues = new ContentValues();

            if(doesProfileIdExistInDatabase(database, newProfileId))
            {
                ManagedLog.e(LOG_TAG, "renameProfileId() New profile identifier already exists! (%s)", newProfileId);

                if(AGEphoneProfile.isDebug())
                    throw new RuntimeException();
            }
            else
            {
                updateValues.put("ProfileId", newProfileId);
                database.update(DatabaseTable.PROFILE_SETTINGS.toString(), updateValues, "ProfileId=?", new String[]{oldProfileId});

                updateValues.clear();
                updateValues.put("ProfileId", newProfileId);
                database.update(DatabaseTable.PROFILES_TO_TEMPLATES.toString(), updateValues, "ProfileId=?", new String[]{oldProfileId});
            }
        }

        /**
         * Sets ProfileNameByUser on the link row of the given profile; a name already used by
         * another row hits the UNIQUE ROLLBACK rule and rolls back the open transaction.
         */
        private void resetProfileName(SQLiteDatabase database, String profileId, String profileName)
        {
            ManagedLog.d(LOG_TAG, "resetProfileNameByUser() profileId: %s, profileName: %s", profileId, profileName);

            ContentValues updateValues = new ContentValues();
            updateValues.put("ProfileNameByUser", profileName);
            database.update(DatabaseTable.PROFILES_TO_TEMPLATES.toString(), updateValues, "ProfileId=?", new String[]{profileId});
        }

        /**
         * A profile counts as used when either of its two account paths holds a non-empty value,
         * and TextUtils.isEmpty treats both null and "" as empty. A profile with no rows for those
         * paths, or only empty ones, is deleted, its template values move to the given replacement
         * id, and true is returned.
         */
        @Override
        public boolean checkAndClearDefaultUnusedProfile(SQLiteDatabase database, String profileId, String templateId, String newTemplateIdForTemplateTableIfProfileGetsDeleted)
        {
            ManagedLog.d(LOG_TAG, "checkAndClearDefaultUnusedProfiles() Checking profile: %s", profileId);

            // List of fields
            final String accountDomain = "Profile/Account/Domain";
            final String accountUserId = "Profile/Account/UserId";

            boolean isInUse = false;

            Cursor cursor = null;
            try
            {
                cursor = database.query(DatabaseTable.PROFILE_SETTINGS.toString(), new String[]{"Path", "Value"},
                        "ProfileId=? AND ( Path=? OR Path=? )",
                        new String[]{profileId, accountDomain, accountUserId},
                        null, null, null);

                if(cursor != null)
                {
                    for (boolean cursorHasNextElement = cursor.moveToFirst(); cursorHasNextElement; cursorHasNextElement = cursor.moveToNext())
                    {
                        String path = cursor.getString(0);
                        String value = cursor.getString(1);

                        if(!TextUtils.isEmpty(value))
                        {
                            // Field is not empty, so we assume that the profile is used
                            ManagedLog.v(LOG_TAG, "checkAndClearDefaultUnusedProfiles() profile stores non default value and therefore seems to be in use (%s)", path);

                            isInUse = true;
                        }
                    }
                }
                else
                {
                    ManagedLog.d(LOG_TAG, "checkAndClearDefaultUnusedProfiles() query result was empty");
                }
            }
            catch (Exception e)
            {
                // Swallowing the exception leaves isInUse false, so a failed query leads to the
                // profile being deleted below.
                e.printStackTrace();
            }
            finally
            {
                if(cursor != null)
                    cursor.close();
            }

            if (isInUse)
            {
                ManagedLog.d(LOG_TAG, "checkAndClearDefaultUnusedProfiles() Profile is still in use");
                return false;
            }
            else
            {
                ManagedLog.i(LOG_TAG, "checkAndClearDefaultUnusedProfiles() Profile is not in use and will be deleted now (%s)", profileId);

                deleteProfileAndRenameTemplate(database, profileId, templateId, newTemplateIdForTemplateTableIfProfileGetsDeleted);
                return true;
            }
        }

        /**
         * Same test as checkAndClearDefaultUnusedProfile but over an array of paths, so the
         * selection is built in a loop: with two paths it becomes ProfileId=? AND ( Path=? OR
         * Path=? ), and the arguments are the profile id followed by the paths in order. A
         * non-empty value in either path keeps the profile; otherwise it is deleted, its template
         * renamed and true returned.
         */
        @Override
        public boolean checkAndClearBrastelCardUnusedProfile(SQLiteDatabase database, String profileId, String templateId, String newTemplateIdForTemplateTableIfProfileGetsDeleted)
        {
            ManagedLog.d(LOG_TAG, "checkAndClearBrastelBasedUnusedProfile() Checking profile: %s", profileId);

            // List of fields
            final String accountLoginCode = "Profile/BrastelSpecific/LoginCode";
            final String accountLoginPin = "Profile/BrastelSpecific/LoginPin";

            String[] pathsToCheck = new String[]{accountLoginCode, accountLoginPin};

            boolean isInUse = false;
            Cursor cursor = null;
            try
            {
                String selection = "ProfileId=? AND ( ";
                // One slot for the profile id plus one per path; index + 1 skips slot 0, so path
                // number i lands in slot i + 1, for example the second path in slot 2.
                String[] selectionArgs = new String[pathsToCheck.length + 1];
                selectionArgs[0] = profileId;

                int index = 0;
                for(String pathToCheck : pathsToCheck)
                {
                    // The separator goes before every path except the first, so no stray OR is
                    // left in front of the closing parenthesis.
                    if(index != 0)
                        selection += " OR ";

                    selection += "Path=?";
                    selectionArgs[index + 1] = pathToCheck;

                    index++;
                }
                selection += ")";

                cursor = database.query(DatabaseTable.PROFILE_SETTINGS.toString(), new String[]{"Path", "Value"},
                        selection,
                        selectionArgs,
                        null, null, null);

                if(cursor != null)
                {
                    for (boolean cursorHasNextElement = cursor.moveToFirst(); cursorHasNextElement; cursorHasNextElement = cursor.moveToNext())
                    {
                        String path = cursor.getString(0);
                        String value = cursor.getString(1);

                        if(!TextUtils.isEmpty(value))
                        {
                            // Field is not empty, so we assume that the profile is used
                            ManagedLog.v(LOG_TAG, "checkAndClearBrastelBasedUnusedProfile() profile stores non default value and therefore seems to be in use (%s)", path);

                            isInUse = true;
                        }
                    }
                }
                else
                {
                    ManagedLog.d(LOG_TAG, "checkAndClearBrastelBasedUnusedProfile() query result was empty");
                }
            }
            catch (Exception e)
            {
                // As in the other check, a caught exception leaves isInUse false and the profile
                // is deleted afterwards.
                e.printStackTrace();
            }
            finally
            {
                if(cursor != null)
                    cursor.close();
            }

            if (isInUse)
            {
                ManagedLog.d(LOG_TAG, "checkAndClearBrastelBasedUnusedProfile() Profile is still in use");
                return false;
            }
            else
            {
                ManagedLog.i(LOG_TAG, "checkAndClearBrastelBasedUnusedProfile() Profile is not in use and will be deleted now (%s)", profileId);

                deleteProfileAndRenameTemplate(database, profileId, templateId, newTemplateIdForTemplateTableIfProfileGetsDeleted);
                return true;
            }
        }

        /**
         * True as soon as one link row carries the template id; a null cursor or an empty result
         * gives false. The finally block closes the cursor on every return path.
         */
        private boolean doesTemplateIdExistInDatabase(SQLiteDatabase database, String templateId)
        {
            Cursor cursor = null;

            try
            {
                cursor = database.query(DatabaseTable.PROFILES_TO_TEMPLATES.toString(), new String[]{"TemplateId"},
                        "TemplateId=?", new String[]{templateId}, null, null, null);

                if(cursor == null)
                    return false;
                if(cursor.moveToFirst())
                    return true;
            }
            finally
            {
                if(cursor != null)
                    cursor.close();
            }
            return false;
        }

        /**
         * True as soon as one link row carries the profile id, false for a null cursor or no
         * match; renameProfileId uses this to refuse an id that is already taken.
         */
        private boolean doesProfileIdExistInDatabase(SQLiteDatabase database, String profileId)
        {
            Cursor cursor = null;

            try
            {
                cursor = database.query(DatabaseTable.PROFILES_TO_TEMPLATES.toString(), new String[]{"ProfileId"},
                        "ProfileId=?", new String[]{profileId}, null, null, null);

                if(cursor == null)
                    return false;
                if(cursor.moveToFirst())
                    return true;
            }
            finally
            {
                if(cursor != null)
                    cursor.close();
            }
            return false;
        }

        /**
         * Returns the first profile id in query order that differs from currentProfileId, or null
         * when no other profile exists, for example when the link table is empty or holds only the
         * current profile. It is called after the renames, so the id it returns is already in its
         * new form.
         */
        private String getNextProfileId(SQLiteDatabase database, String currentProfileId)
        {
            String result = null;

            Cursor cursor = null;
            try
            {
                cursor = database.query(DatabaseTable.PROFILES_TO_TEMPLATES.toString(), new String[]{"ProfileId"},
                        null, null, null, null, null);

                for (boolean cursorHasNextElement = cursor.moveToFirst(); cursorHasNextElement; cursorHasNextElement = cursor.moveToNext())
                {
                    String profileId = cursor.getString(0);

                    if(!profileId.equals(currentProfileId))
                    {
                        result = profileId;
                        break;
                    }
                }
            }
            finally
            {
                if(cursor != null)
                    cursor.close();
            }
            return result;
        }

        /**
         * Used when a handler reports a profile as unused: its settings and link row go, but its
         * template values move to newTemplateId, or are dropped when another profile already uses
         * that id, instead of being deleted outright.
         */
        private void deleteProfileAndRenameTemplate(SQLiteDatabase database, String profileUniqueId, String oldTemplateId, String newTemplateId)
        {
            deleteProfile(database, profileUniqueId);
            renameTemplateIdInTemplateTable(database, oldTemplateId, newTemplateId);
        }

        /**
         * Used for profiles that no handler claims: removes settings, the link row and every
         * template value of templateId. Zero deleted rows only produce warnings, so a profile or
         * template that is already missing does not stop the migration.
         */
        private void deleteProfileAndTemplate(SQLiteDatabase database, String profileUniqueId, String templateId)
        {
            deleteProfile(database, profileUniqueId);

            int deletionCount = database.delete(DatabaseTable.PROFILE_TEMPLATES.toString(), "TemplateId=?", new String[]{templateId});
            if(deletionCount == 0)
            {
                ManagedLog.w(LOG_TAG, "deleteProfileAndTemplate() No template values were deleted");
            }
        }

        /**
         * Deletes the profile's settings rows first and its link row second; a zero count for
         * either is only logged, never thrown.
         */
        private void deleteProfile(SQLiteDatabase database, String profileUniqueId)
        {
            int deletionCount = database.delete(DatabaseTable.PROFILE_SETTINGS.toString(), "ProfileId=?", new String[]{profileUniqueId});
            if(deletionCount == 0)
            {
                ManagedLog.w(LOG_TAG, "deleteProfileAndTemplate() No profile values were deleted");
            }

            deletionCount = database.delete(DatabaseTable.PROFILES_TO_TEMPLATES.toString(), "ProfileId=?", new String[]{profileUniqueId});
            if(deletionCount == 0)
            {
                ManagedLog.w(LOG_TAG, "deleteProfileAndTemplate() No profile definitions were deleted");
            }
        }

        /**
         * Renames the template when the handler chose a different one, then forms the new profile
         * id from the row id the rebuilt link table gave this profile and the new template id. The
         * old-to-new mapping is stored before the rename is attempted, so the after-hooks and
         * resetCurrentProfileSettingIfNecessary see the new id even if renameProfileId refuses it.
         */
        private void updateSpecificProfileDefinitionToNewDefinitionSchema(SQLiteDatabase database, Map<String, Integer> existingProfileDefinitionIds, Map<String, String> replacedProfileIds, String currentProfileId, String currentTemplateId, String newTemplateId)
        {
            // The profile exists, so we need to update all entries
            ManagedLog.d(LOG_TAG, "updateSpecificProfileDefinitionToNewDefinitionSchemaIfExists() Profile exists: currentProfileId: %s, currentTemplateId: %s, newTemplateId: %s", currentProfileId, currentTemplateId, newTemplateId);

            // Template associated with current profile needs to be replaced
            if(!currentTemplateId.equals(newTemplateId))
            {
                ManagedLog.d(LOG_TAG, "updateSpecificProfileDefinitionToNewDefinitionSchemaIfExists() replacing template name");
                renameTemplateId(database, currentTemplateId, newTemplateId);
            }
            else
            {
                ManagedLog.d(LOG_TAG, "updateSpecificProfileDefinitionToNewDefinitionSchemaIfExists() template name did not change");
            }

            // Build the new internal unique identifier
            ProfileUniqueIdentifier nextProfileUniqueId = ProfileUniqueIdentifier.getOrCreate(existingProfileDefinitionIds.get(currentProfileId), newTemplateId);
            String nextProfileUniqueIdString = nextProfileUniqueId.toString();

            // Rename internal profile id to the new one
            ManagedLog.d(LOG_TAG, "updateSpecificProfileDefinitionToNewDefinitionSchemaIfExists() renaming internal profile id: old: %s, new: %s",
                    currentProfileId, nextProfileUniqueIdString);

            replacedProfileIds.put(currentProfileId, nextProfileUniqueIdString);
            renameProfileId(database, currentProfileId, nextProfileUniqueIdString);
        }

        /**
         * Reads the GlobalSettings/CurrentProfile value. If that profile was kept, its new id from
         * replacedProfileIds is written back; if not, the first other profile on the link table is
         * taken and passed through ProfileUniqueIdentifier.get. When the setting row does not
         * exist, nothing is written and only a warning is logged.
         */
        private void resetCurrentProfileSettingIfNecessary(SQLiteDatabase database, Map<String, String> replacedProfileIds)
        {
            Cursor cursor = null;
            try
            {
                String[] selectionArgs = new String[]{"GlobalSettings/CurrentProfile"};

                cursor = database.query(DatabaseTable.GLOBAL_SETTINGS.toString(), new String[]{"Value"},
                        "Path=?",
                        selectionArgs,
                        null, null, null);

                if ((cursor != null) && cursor.moveToFirst())
                {
                    String currentProfileIdString = cursor.getString(0);
                    ManagedLog.d(LOG_TAG, "resetCurrentProfileSettingIfNecessary() current profile: %s", currentProfileIdString);

                    String newCurrentProfileId;
                    // Only kept profiles appear as keys, because replacedProfileIds is filled
                    // solely for relations that survived deletion; a deleted current profile
                    // therefore takes the other branch.
                    if(replacedProfileIds.containsKey(currentProfileIdString))
                    {
                        newCurrentProfileId = replacedProfileIds.get(currentProfileIdString);
                    }
                    else
                    {
                        // Profile has been deleted, so another profile has to be chosen
                        ManagedLog.d(LOG_TAG, "resetCurrentProfileSettingIfNecessary() current profile is not valid anymore");

                        newCurrentProfileId = getNextProfileId(database, currentProfileIdString);

                        // Transform the component based profile identifier into a combined one
                        newCurrentProfileId = ProfileUniqueIdentifier.get(newCurrentProfileId).toString();
                    }

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("Value", newCurrentProfileId);
                    String whereClause = "Path=?";
                    // The update uses the same Path=? clause and argument array as the query, and
                    // Path is unique in the global table, so exactly the row read above is
                    // changed.
                    database.update(DatabaseTable.GLOBAL_SETTINGS.toString(),
                            contentValues,
                            whereClause,
                            selectionArgs);

                    ManagedLog.d(LOG_TAG, "resetCurrentProfileSettingIfNecessary() new current profile: %s", newCurrentProfileId);
                }
                else
                {
                    ManagedLog.w(LOG_TAG, "resetCurrentProfileSettingIfNecessary() current profile setting not available");
                }
            }
            finally
            {
                if(cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * Callback surface that UpgradeToProfileManagement hands to each handler's
     * checkAndRemoveProfileIfNotInUse. Both methods take the profile, its current template id and
     * the id its template values should move to if the profile is deleted, and return true when
     * they deleted it.
     */
    public interface UpgradeToProfileManagementInterface
    {
        /**
         * Checks if the specified profile is in use (has at least one non empty value) and removes it if it's not.
         *
         * @return true if the profile was deleted, false if the profile is still in use
         */
        boolean checkAndClearDefaultUnusedProfile(SQLiteDatabase database, String profileId, String templateId, String newTemplateIdForTemplateTableIfProfileGetsDeleted);

        /**
         * Checks if the brastel specific profile is not in use and removes it if it isn't.
         *
         * @return true if the profile was deleted, false if the profile, and therefore the template, is still in use
         */
        boolean checkAndClearBrastelCardUnusedProfile(SQLiteDatabase database, String profileId, String templateId, String newTemplateIdForTemplateTableIfProfileGetsDeleted);
    }
}
