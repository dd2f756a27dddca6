/*
 * Reads every row of the upgrade-information table into a collection of entries. The table is
 * chosen from the inherited operation mode, so test runs read a separate table. query() walks the
 * cursor row by row and turns each row's id, key and value into an entry added to the result
 * collection created in the constructor.
 */
package com.allaza.AGEphone.Settings.Database.Transaction;

import android.database.Cursor;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.Entries.UpgradeInformationDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.UpgradeInformationDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes;

public class UpgradeInformationQueryTransaction extends SettingsDatabaseQueryTransaction<UpgradeInformationDatabaseEntryCollection> {
    private static final String LOG_TAG = UpgradeInformationQueryTransaction.class.getName();

    public UpgradeInformationQueryTransaction() {
        this.resultCollection = new UpgradeInformationDatabaseEntryCollection();
    }

    @Override
    protected SettingsDatabaseTypes.DatabaseTable getDatabaseTable() {
        // Only TEST mode picks the test table; every other mode falls through to the live table.
        switch (operationMode) {
            case TEST:
                return SettingsDatabaseTypes.DatabaseTable.UPGRADE_INFORMATION_TEST;
        }

        return SettingsDatabaseTypes.DatabaseTable.UPGRADE_INFORMATION;
    }

    @Override
    protected void query() {
        if (database == null) {
            throw new NullPointerException();
        }

        Cursor cursor = null;

        try {
            cursor = database.query(table.toString(), new String[] { "_id", "Key", "Value" }, null, null, null, null, null);

            if (cursor != null) {
                boolean cursorHasNextElement = cursor.moveToFirst();
                while (cursorHasNextElement) {
                    // Column indexes 0, 1 and 2 follow the projection order _id, Key, Value given
                    // to the query.
                    int id = cursor.getInt(0);

                    String key = cursor.getString(1);
                    String value = cursor.getString(2);

                    UpgradeInformationDatabaseEntry newEntry = new UpgradeInformationDatabaseEntry(id, key, value);
                    this.resultCollection.addEntry(newEntry);

                    cursorHasNextElement = cursor.moveToNext();
                }
            }
            else {
                ManagedLog.v(LOG_TAG, "query() query result was empty");
            }
        }
        finally {
            // Closing in finally releases the cursor even if reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
