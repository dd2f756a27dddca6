/*
 * Opens and creates the SettingsAndTemplates database through SQLCipher. onCreate creates every
 * DatabaseTable with an autoincrement _id plus the column list chosen by getTableColumns, and
 * onUpgrade only repeats that step. checkForAndConductDatabaseMigration opens an existing file
 * once with cipher_migrate so that a file written in an older SQLCipher format can be opened
 * later. printDatabaseToLog dumps every row of every table. Callers use the no-argument
 * getWritableDatabase, which supplies the passphrase.
 */
package com.allaza.AGEphone.Settings.Database;

import android.content.Context;
import android.database.Cursor;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes.DatabaseTable;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.io.File;

/**
 * Opens the encrypted SettingsAndTemplates database. It has the same schema as
 * UnencryptedSettingsDatabaseHelper, which is only used to migrate old unencrypted databases.
 */
public class SQLCipherSettingsDatabaseHelper extends SQLiteOpenHelper
{
    private static final String LOG_TAG = SQLCipherSettingsDatabaseHelper.class.getName();

    private static final String DATABASE_NAME = "SettingsAndTemplates";
    /**
     * Raising this runs onUpgrade, which only adds missing tables; columns of tables that already
     * exist are not changed.
     */
    private static final int DATABASE_VERSION = 14;

    /** Key of the database encryption. */
    private static final String DATABASE_PASSPHRASE = "AGEphoneSettingsAndTemplates";

    /**
     * ON CONFLICT REPLACE makes a second row with the same Path replace the first, so writing a
     * setting again acts as an update.
     */
    private static final String COLUMNS_GLOBAL_SETTINGS = "Path text not null, Value text, DefaultValue text, "
            + "UNIQUE (Path) ON CONFLICT REPLACE";
    private static final String COLUMNS_PROFILE_SETTINGS = "ProfileId text not null, Path text not null, Value text, "
            + "UNIQUE (ProfileId, Path) ON CONFLICT REPLACE";
    private static final String COLUMNS_PROFILE_TEMPLATES = "TemplateId text not null, Path text not null, Value text, "
            + "UNIQUE (TemplateId, Path) ON CONFLICT REPLACE";
    /**
     * ON CONFLICT ROLLBACK makes a second row with the same TemplateId abort the whole running
     * transaction, not just that insert.
     */
    private static final String COLUMNS_TEMPLATE_PROPERTIES = "TemplateId text NOT NULL, TemplateType text NOT NULL, "
            + "OrderOfPriority FLOAT NOT NULL DEFAULT 0, AvailableCountries text not null, HighlightedCountries text NOT NULL, "
            + "TemplateIconResourceName text NOT NULL, TemplateNameResourceName text NOT NULL, "
            + "ProfileDefaultNameResourceName text NOT NULL, CanGetInstantiatedByUser smallint NOT NULL DEFAULT 0, "
            + "UNIQUE (TemplateId) ON CONFLICT ROLLBACK";
    /**
     * The three separate UNIQUE constraints mean that profile id, list position and user-given
     * name must each be unique on their own; a clash in any of them rolls back the transaction.
     */
    private static final String COLUMNS_PROFILES_TO_TEMPLATES = "ProfileId text not null, TemplateId text not null, "
            + "ListOrder integer not null, ProfileNameByUser text not null, UNIQUE (ProfileId) ON CONFLICT ROLLBACK, "
            + "UNIQUE (ListOrder) ON CONFLICT ROLLBACK, UNIQUE (ProfileNameByUser) ON CONFLICT ROLLBACK";
    private static final String COLUMNS_UPGRADE_INFORMATION = "Key text not null, Value text not null, "
            + "UNIQUE (Key) ON CONFLICT REPLACE";

    public SQLCipherSettingsDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Hides the passphrase from callers by passing it to the library's
     * getWritableDatabase(String).
     */
    public SQLiteDatabase getWritableDatabase()
    {
        return getWritableDatabase(DATABASE_PASSPHRASE);
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        ManagedLog.i(LOG_TAG, "Creating database \"" + DATABASE_NAME + "\", Version = " + DATABASE_VERSION);

        // IF NOT EXISTS makes this loop safe to run on a database that already has some of the
        // tables, which is what onUpgrade relies on.
        for (DatabaseTable databaseTable : DatabaseTable.values())
        {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + databaseTable.toString()
                    + " (_id integer primary key autoincrement, " + getTableColumns(databaseTable) + ");");
        }
    }

    /**
     * The encrypted database already has the current schema of all its versions; tables that are
     * missing are created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // The version numbers are ignored: an upgrade from any older version only creates the
        // tables that are missing.
        onCreate(database);
    }

    /**
     * The test tables share their columns with the matching production tables; any table not
     * listed here, TEMPLATE_PROPERTIES excepted, gets the upgrade information columns.
     */
    private static String getTableColumns(DatabaseTable databaseTable)
    {
        switch (databaseTable)
        {
            case GLOBAL_SETTINGS:
            case GLOBAL_SETTINGS_TEST:
                return COLUMNS_GLOBAL_SETTINGS;
            case PROFILE_SETTINGS:
            case PROFILE_SETTINGS_TEST:
                return COLUMNS_PROFILE_SETTINGS;
            case PROFILE_TEMPLATES:
            case PROFILE_TEMPLATES_TEST:
                return COLUMNS_PROFILE_TEMPLATES;
            case TEMPLATE_PROPERTIES:
                return COLUMNS_TEMPLATE_PROPERTIES;
            case PROFILES_TO_TEMPLATES:
            case PROFILES_TO_TEMPLATES_TEST:
                return COLUMNS_PROFILES_TO_TEMPLATES;
            default:
                return COLUMNS_UPGRADE_INFORMATION;
        }
    }

    /**
     * Databases written by an older SQLCipher version are converted to the format of the current
     * one when they are opened (cipher_migrate). Without a database there is nothing to migrate.
     *
     * @return false if the existing database could not be opened
     */
    public static boolean checkForAndConductDatabaseMigration(Context context, int currentVersion, int lastVersion)
    {
        // Returns true without loading the library when no database file exists, so a first start
        // counts as a success.
        File databaseFile = context.getDatabasePath(DATABASE_NAME);
        if (!databaseFile.exists())
        {
            return true;
        }

        // The two version numbers appear only in this log line and do not change what the
        // migration does.
        ManagedLog.i(LOG_TAG, "Migrating database from version " + lastVersion + " to " + currentVersion);

        // SQLCipher's native libraries must be loaded before any database can be opened.
        SQLiteDatabase.loadLibs(context);
        try
        {
            // Opening with the passphrase and the hook is what performs the migration; the
            // database is closed right after without reading or writing any data.
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(databaseFile.getPath(), DATABASE_PASSPHRASE, null, new SQLiteDatabaseHook()
            {
                @Override
                public void preKey(SQLiteDatabase database)
                {
                }

                @Override
                public void postKey(SQLiteDatabase database)
                {
                    // postKey runs after the key has been applied, which is when cipher_migrate
                    // can read and convert the file.
                    database.rawExecSQL("PRAGMA cipher_migrate;");
                }
            });
            database.close();
        }
        catch (SQLiteException e)
        {
            ManagedLog.w(LOG_TAG, "checkForAndConductDatabaseMigration() " + e.getMessage());
            // An open failure is reported as false instead of thrown; the caller decides what to
            // do with the database.
            return false;
        }

        return true;
    }

    /**
     * Prints all rows of all tables.
     */
    public static void printDatabaseToLog(Context context)
    {
        // Opening through the helper runs onCreate or onUpgrade first if needed, so all tables
        // exist before the loop queries them.
        SQLCipherSettingsDatabaseHelper dbHelper = new SQLCipherSettingsDatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        for (DatabaseTable databaseTable : DatabaseTable.values())
        {
            ManagedLog.i(LOG_TAG, "-- Printing table " + databaseTable.toString());

            Cursor cursor = database.query(databaseTable.toString(), null, null, null, null, null, null);
            try
            {
                // moveToFirst returns false on an empty table, so an empty table prints only its
                // heading.
                for (boolean cursorHasNextElement = cursor.moveToFirst(); cursorHasNextElement; cursorHasNextElement = cursor.moveToNext())
                {
                    StringBuilder row = new StringBuilder();
                    for (int column = 0; column < cursor.getColumnCount(); column++)
                    {
                        // Each row becomes "column: value; " for every column, for example "_id:
                        // 1; Path: ...; Value: ...; ".
                        row.append(cursor.getColumnName(column)).append(": ").append(cursor.getString(column)).append("; ");
                    }
                    ManagedLog.v(LOG_TAG, row.toString());
                }
            }
            finally
            {
                // Closed in finally so a failing row still releases the cursor before the next
                // table.
                cursor.close();
            }
        }

        // Closes the helper's database, which was opened only for this dump.
        dbHelper.close();
    }
}
