/*
 * Loads every row of the global settings table into a GlobalSettingsDatabaseEntryCollection, one
 * GlobalSettingsDatabaseEntry per row carrying its id, path, current value and default value. The
 * constructor prepares the empty collection, getDatabaseTable chooses the test or the regular
 * table from operationMode, and query fills the collection from this.table through this.database.
 * No filter is applied, so the collection mirrors the whole table.
 */
package com.allaza.AGEphone.Settings.Database.Transaction;

import android.database.Cursor;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes;

/**
 * A transaction class that encapsulates all operations needed to read global settings and their defaults from the database
 *
 */
public class GlobalSettingsQueryTransaction extends SettingsDatabaseQueryTransaction<GlobalSettingsDatabaseEntryCollection> {
    /**
     * LOG identifier
     */
    private static final String LOG_TAG = GlobalSettingsQueryTransaction.class.getName();

    /**
     * Constructs a new GlobalSettingsQueryTransaction instance
     */
    public GlobalSettingsQueryTransaction() {
        // The collection starts empty and query only appends to it, so a table without rows leaves
        // it empty rather than null.
        this.resultCollection = new GlobalSettingsDatabaseEntryCollection();
    }

    /**
     * @see com.allaza.AGEphone.Settings.Database.Transaction.SettingsDatabaseTransaction#getDatabaseTable()
     */
    @Override
    protected SettingsDatabaseTypes.DatabaseTable getDatabaseTable() {
        SettingsDatabaseTypes.DatabaseTable table;
        // Only TEST selects the test table; any other mode falls through to the regular global
        // settings table.
        switch (this.operationMode) {
            case TEST:
                table = SettingsDatabaseTypes.DatabaseTable.GLOBAL_SETTINGS_TEST;
                break;
            default:
                table = SettingsDatabaseTypes.DatabaseTable.GLOBAL_SETTINGS;
        }
        return table;
    }

    /**
     * @see com.allaza.AGEphone.Settings.Database.Transaction.SettingsDatabaseQueryTransaction#query()
     */
    @Override
    protected void query() {
        if (this.database == null) {
            throw new NullPointerException();
        }

        Cursor cursor = null;
        try {
            // The null selection and arguments read all rows; the projection order fixes the
            // indexes used below, 0 for _id up to 3 for DefaultValue.
            cursor = this.database.query(this.table.toString(),
                                          new String[] {
                                              "_id",
                                              "Path",
                                              "Value",
                                              "DefaultValue"
                                          },
                                          null,
                                          null,
                                          null,
                                          null,
                                          null);
            if (cursor != null) {
                boolean cursorHasNextElement = cursor.moveToFirst();
                while (cursorHasNextElement)
                {
                    int id = cursor.getInt(0);
                    String path = cursor.getString(1);
                    String value = cursor.getString(2);
                    String defaultValue = cursor.getString(3);

                    GlobalSettingsDatabaseEntry entry = new GlobalSettingsDatabaseEntry(id, path, value, defaultValue);
                    // There is no catch here, so an exception from the query or from addEntry
                    // reaches the caller after the finally block closes the cursor.
                    this.resultCollection.addEntry(entry);

                    cursorHasNextElement = cursor.moveToNext();
                }
            } else {
                ManagedLog.v(LOG_TAG, "queryGlobalSettingsValuesOrDefaults() query result was empty");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
