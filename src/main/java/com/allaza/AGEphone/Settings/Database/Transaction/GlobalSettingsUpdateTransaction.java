package com.allaza.AGEphone.Settings.Database.Transaction;

import android.content.ContentValues;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes;
import com.allaza.AGEphone.Settings.GlobalDefaultValues.GlobalDefaultValue;
import com.allaza.AGEphone.Settings.GlobalDefaultValues.GlobalDefaultValueCollection;
import com.allaza.AGEphone.Settings.GlobalSettings;

/**
 * A transaction class that encapsulates all operations needed to perform global settings operations on the database
 *
 */
public class GlobalSettingsUpdateTransaction extends SettingsDatabaseUpdateTransaction {
    /**
     * LOG identifier
     */
    private static final String LOG_TAG = GlobalSettingsUpdateTransaction.class.getName();

    /**
     * The global settings to update (for updateValues operations only)
     */
    private final GlobalSettings.GlobalSettingsValueCollection globalSettingsToUpdate;

    /**
     * The global settings defaults to update (for updateDefaults operations only)
     */
    private final GlobalDefaultValueCollection globalDefaultsToUpdate;

    /**
     * Creates a new GlobalSettingsUpdateTransaction instance for updateValues or delete operations
     *
     * @param updateType The type of update to perform
     * @param globalSettingsToUpdate The global settings to update (for updateValues operations only)
     */
    public GlobalSettingsUpdateTransaction(UpdateType updateType,
                                           GlobalSettings.GlobalSettingsValueCollection globalSettingsToUpdate) {
        super(updateType);
        // This constructor handles value updates and deletes. UPDATE_DEFAULTS must use the
        // defaults-collection constructor.
        if (updateType == UpdateType.UPDATE_DEFAULTS) {
            throw new RuntimeException("This update type is invalid for this transaction constructor");
        }
        // A null collection becomes an empty one. For DELETE, an empty collection means delete()
        // clears the whole table.
        if (globalSettingsToUpdate == null) {
            this.globalSettingsToUpdate = new GlobalSettings.GlobalSettingsValueCollection();
        } else {
            this.globalSettingsToUpdate = globalSettingsToUpdate;
        }
        // The collection not used by this update type is still set, so both final fields are never
        // null.
        this.globalDefaultsToUpdate = new GlobalDefaultValueCollection();
    }

    /**
     * Creates a new GlobalSettingsUpdateTransaction instance for updateDefaults operations
     *
     * @param globalDefaultsToUpdate The global settings defaults to update
     */
    public GlobalSettingsUpdateTransaction(GlobalDefaultValueCollection globalDefaultsToUpdate) {
        super(UpdateType.UPDATE_DEFAULTS);
        if (globalDefaultsToUpdate == null) {
            this.globalDefaultsToUpdate = new GlobalDefaultValueCollection();
        } else {
            this.globalDefaultsToUpdate = globalDefaultsToUpdate;
        }
        this.globalSettingsToUpdate = new GlobalSettings.GlobalSettingsValueCollection();
    }

    /**
     * Creates a new GlobalSettingsUpdateTransaction instance for delete operation on all entries
     *
     * @param updateType The update type to use
     */
    public GlobalSettingsUpdateTransaction(UpdateType updateType) {
        super(updateType);
        // Only DELETE is accepted. With no paths given, delete() removes every row.
        if (updateType != UpdateType.DELETE) {
            throw new RuntimeException("This update type is invalid for this transaction constructor");
        }
        this.globalSettingsToUpdate = new GlobalSettings.GlobalSettingsValueCollection();
        this.globalDefaultsToUpdate = new GlobalDefaultValueCollection();
    }

    /**
     * @see com.allaza.AGEphone.Settings.Database.Transaction.SettingsDatabaseUpdateTransaction#getTargetColumn()
     */
    @Override
    protected String getTargetColumn() {
        return "";
    }

    /**
     * @see com.allaza.AGEphone.Settings.Database.Transaction.SettingsDatabaseUpdateTransaction#getDatabaseTable()
     */
    @Override
    protected SettingsDatabaseTypes.DatabaseTable getDatabaseTable() {
        SettingsDatabaseTypes.DatabaseTable table;
        // TEST mode writes to the separate test table. Every other mode writes to the regular
        // global settings table.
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
     * @see com.allaza.AGEphone.Settings.Database.Transaction.SettingsDatabaseUpdateTransaction#updateValues()
     */
    @Override
    protected void updateValues() {
        for (GlobalSettings.GlobalSettingsValue globalSettingsValue : this.globalSettingsToUpdate) {
            updateGlobalSettingsValue(globalSettingsValue);
        }
    }

    /**
     * @see com.allaza.AGEphone.Settings.Database.Transaction.SettingsDatabaseUpdateTransaction#updateDefaults()
     */
    @Override
    protected void updateDefaults() {
        for (GlobalDefaultValue globalDefaultValue : this.globalDefaultsToUpdate) {
            updateGlobalSettingsDefault(globalDefaultValue);
        }
    }

    /**
     * @see com.allaza.AGEphone.Settings.Database.Transaction.SettingsDatabaseUpdateTransaction#delete()
     */
    @Override
    protected void delete() {
        // The database must be assigned before delete() runs.
        if (this.database == null) {
            throw new NullPointerException();
        }

        // With paths given, one row per path is deleted, matched by the path bound as an argument.
        // The values in the collection are ignored.
        if (this.globalSettingsToUpdate.size() > 0) {
            for (GlobalSettings.GlobalSettingsValue globalSettingsValue : this.globalSettingsToUpdate) {
                String whereClause = "Path=?";
                this.database.delete(table.toString(),
                                      whereClause,
                                      new String[] {
                                          globalSettingsValue.getPath().getPathAsString()
                                      });
            }
        } else {
            // A null where clause deletes all rows. The returned count is only logged.
            int deletedRows = this.database.delete(table.toString(), null, null);
            ManagedLog.v(LOG_TAG, "delete() Deleted " + deletedRows + " entries from table " + table.toString());
        }
    }

    /**
     * Updates the value field of the specified GlobalSettingsValues. If the specified path is not present, a new entry will be created with the default value taken from the value parameter
     *
     * @param settingValue The new setting value and path
     */
    protected void updateGlobalSettingsValue(GlobalSettings.GlobalSettingsValue settingValue) {
        // The database must be assigned before any update.
        if (this.database == null) {
            throw new NullPointerException();
        }

        ContentValues updateValues = new ContentValues();
        // Path is put into the same ContentValues so the object can be reused unchanged for the
        // insert below.
        updateValues.put("Path", settingValue.getPath().getPathAsString());
        updateValues.put("Value", settingValue.getValue());
        int changedRows = this.database.update(this.table.toString(),
                                                updateValues,
                                                "Path=?",
                                                new String[] {
                                                    settingValue.getPath().getPathAsString()
                                                });

        // Zero changed rows means no row exists for this path. The new row takes the value as its
        // default too, e.g. value "5" gives Value "5" and DefaultValue "5". insertOrThrow throws
        // on failure instead of returning -1.
        if (changedRows <= 0) {
            updateValues.put("DefaultValue", settingValue.getValue());
            this.database.insertOrThrow(this.table.toString(), null, updateValues);
        }
    }

    /**
     * Updates the default field of the specified GlobalDefaultValue. If the specified path is not present, a new entry will be created;
     * for UPDATE_DEFAULTS operations its value is also set to the default value
     *
     * @param defaultValue The new default value and path
     */
    protected void updateGlobalSettingsDefault(GlobalDefaultValue defaultValue) {
        if (this.database == null) {
            throw new NullPointerException();
        }

        ContentValues updateValues = new ContentValues();
        updateValues.put("Path", defaultValue.getPath().getPathAsString());
        updateValues.put("DefaultValue", defaultValue.getDefaultValue());
        // Only DefaultValue and Path are written, so an existing row keeps its current Value.
        int changedRows = this.database.update(this.table.toString(),
                                                updateValues,
                                                "Path=?",
                                                new String[] {
                                                    defaultValue.getPath().getPathAsString()
                                                });

        if (changedRows <= 0) {
            // For UPDATE_DEFAULTS, a newly inserted row also gets the default as its Value.
            // Otherwise it is inserted without a Value column.
            if (this.updateType == UpdateType.UPDATE_DEFAULTS) {
                updateValues.put("Value", defaultValue.getDefaultValue());
            }
            this.database.insertOrThrow(this.table.toString(), null, updateValues);
        }
    }
}
