/*
 * Writes or removes upgrade-information key/value pairs in the settings database. The value and
 * default update paths share one routine. For each pair in the collection handed to the
 * constructor, it rewrites rows that match both key and value, and inserts a new row when none
 * matched. Deletion removes rows by key, or clears the whole table when the collection is empty.
 * The table is picked from the inherited operation mode.
 */
package com.allaza.AGEphone.Settings.Database.Transaction;

import android.content.ContentValues;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes;
import com.allaza.AGEphone.Settings.Database.UpgradeInformation.UpgradeInformation;
import com.allaza.AGEphone.Settings.Database.UpgradeInformation.UpgradeInformationCollection;

public class UpgradeInformationUpdateTransaction extends SettingsDatabaseUpdateTransaction {
    private static final String LOG_TAG = UpgradeInformationUpdateTransaction.class.getName();

    private final UpgradeInformationCollection upgradeInformationToUpdate;

    public UpgradeInformationUpdateTransaction(SettingsDatabaseUpdateTransaction.UpdateType updateType, UpgradeInformationCollection upgradeInformationToUpdate) {
        super(updateType);
        this.upgradeInformationToUpdate = upgradeInformationToUpdate;
    }

    @Override
    protected String getTargetColumn() {
        return "";
    }

    @Override
    protected SettingsDatabaseTypes.DatabaseTable getDatabaseTable() {
        // TEST mode uses the test table; any other mode uses the live table.
        switch (operationMode) {
            case TEST:
                return SettingsDatabaseTypes.DatabaseTable.UPGRADE_INFORMATION_TEST;
        }

        return SettingsDatabaseTypes.DatabaseTable.UPGRADE_INFORMATION;
    }

    @Override
    protected void updateValues() {
        update();
    }

    @Override
    protected void updateDefaults() {
        update();
    }

    private void update() {
        for (UpgradeInformation upgradeInformation : upgradeInformationToUpdate) {
            updateUpgradeInformationValue(upgradeInformation);
        }
    }

    @Override
    protected void delete() {
        if (database == null) {
            throw new NullPointerException();
        }
        // An empty collection is read as a request to clear the table: every row is deleted and
        // the deleted count is logged.
        if (this.upgradeInformationToUpdate.size() > 0) {
            for (UpgradeInformation upgradeInformation : this.upgradeInformationToUpdate) {
                // Each key removes all rows with that key, whatever their value.
                database.delete(table.toString(), "Key=?", new String[] { upgradeInformation.getKey() });
            }
        }
        else {
            int deletedRecords = database.delete(table.toString(), null, null);
            ManagedLog.v(LOG_TAG, "delete() Deleted " + deletedRecords + " entries from table " + table.toString());
        }
    }

    protected void updateUpgradeInformationValue(UpgradeInformation upgradeInformation) {
        if (database == null) {
            throw new NullPointerException();
        }

        // define values to write
        ContentValues updateValues = new ContentValues();
        updateValues.put("Key", upgradeInformation.getKey());
        updateValues.put("Value", upgradeInformation.getValue());

        // update matching entry in database, insert it if none matched
        int updatedEntries = database.update(table.toString(), updateValues, "Key=? AND Value=?", new String[] { upgradeInformation.getKey(), upgradeInformation.getValue() });
        // update returns zero when no row holds this exact key and value; insertOrThrow then adds
        // the pair and throws an SQLException if the insert fails.
        if (updatedEntries <= 0) {
            database.insertOrThrow(table.toString(), null, updateValues);
        }
    }
}
