/*
 * Reads profile settings rows into a ProfileSettingsDatabaseEntryCollection, either for every
 * profile or for one given profile. The no-argument constructor stores the
 * INVALID_PROFILE_UNIQUE_ID sentinel, which query turns into an unfiltered read; the other
 * constructor requires a real identifier, which query turns into a ProfileId filter.
 * getDatabaseTable picks the test or regular profile table from operationMode, and query turns
 * each row into a ProfileSettingsDatabaseEntry added to the collection.
 */
package com.allaza.AGEphone.Settings.Database.Transaction;

import android.database.Cursor;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;

/**
 * A transaction class that encapsulates all operations needed to read profile settings from the database
 *
 */
public class ProfileSettingsQueryTransaction extends SettingsDatabaseQueryTransaction<ProfileSettingsDatabaseEntryCollection> {

    /**
     * LOG identifier
     */
    private static final String LOG_TAG = ProfileSettingsQueryTransaction.class.getName();

    /**
     * The profile to query for. Defaults to none, which means all settings of all profiles are queried.
     */
    private final ProfileUniqueIdentifier profileUniqueId;

    /**
     * Constructs a blank ProfileSettingsQueryTransaction instance
     * that will return the settings of all profiles.
     */
    public ProfileSettingsQueryTransaction() {
        this.resultCollection = new ProfileSettingsDatabaseEntryCollection();
        // The sentinel stands for all profiles; query compares it by reference, so only this exact
        // instance disables the filter.
        this.profileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
    }

    /**
     * Constructs a new ProfileSettingsQueryTransaction instance
     * that will return the settings of the specified profile.
     * The profile id must not be null or invalid.
     *
     * @param profileUniqueId The id of the profile that is to be read
     */
    public ProfileSettingsQueryTransaction(ProfileUniqueIdentifier profileUniqueId) {
        this.resultCollection = new ProfileSettingsDatabaseEntryCollection();

        if (profileUniqueId == null) {
            throw new NullPointerException();
        }

        // Rejecting the sentinel keeps the two constructors distinct: a caller who passes an
        // identifier always gets a filtered query.
        if (profileUniqueId == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
            throw new RuntimeException("Cannot specifically query for an invalid profile");
        }

        this.profileUniqueId = profileUniqueId;
    }

    /**
     * @see com.allaza.AGEphone.Settings.Database.Transaction.SettingsDatabaseTransaction#getDatabaseTable()
     */
    @Override
    protected SettingsDatabaseTypes.DatabaseTable getDatabaseTable() {
        SettingsDatabaseTypes.DatabaseTable table;
        // Only TEST selects PROFILE_SETTINGS_TEST; every other mode reads PROFILE_SETTINGS.
        switch (this.operationMode) {
            case TEST:
                table = SettingsDatabaseTypes.DatabaseTable.PROFILE_SETTINGS_TEST;
                break;
            default:
                table = SettingsDatabaseTypes.DatabaseTable.PROFILE_SETTINGS;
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
        String whereClause = null;
        String[] whereArgs = null;

        // For the sentinel both where values stay null, so the query returns the rows of all
        // profiles; otherwise the identifier's toString text is bound to the placeholder and
        // compared with the stored ProfileId column, not concatenated into the SQL.
        if (this.profileUniqueId != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
        {
            whereClause = "ProfileId=?";
            whereArgs = new String[] {
                this.profileUniqueId.toString()
            };
        }

        try {
            cursor = this.database.query(this.table.toString(),
                                          new String[] {
                                              "_id",
                                              "ProfileId",
                                              "Path",
                                              "Value",
                                          },
                                          whereClause,
                                          whereArgs,
                                          null,
                                          null,
                                          null);

            if (cursor != null) {
                boolean cursorHasNextElement = cursor.moveToFirst();
                while (cursorHasNextElement)
                {
                    int id = cursor.getInt(0);
                    // This local shadows the field: it is the identifier read from the row, built
                    // by ProfileUniqueIdentifier.getOrCreate from the stored ProfileId text, and
                    // it is what each entry carries, which matters most in an unfiltered read
                    // where rows belong to different profiles.
                    ProfileUniqueIdentifier profileUniqueId = ProfileUniqueIdentifier.getOrCreate(cursor.getString(1));
                    String path = cursor.getString(2);
                    String value = cursor.getString(3);

                    ProfileSettingsDatabaseEntry entry = new ProfileSettingsDatabaseEntry(id, profileUniqueId, path, value);
                    this.resultCollection.addEntry(entry);

                    cursorHasNextElement = cursor.moveToNext();
                }
            } else {
                ManagedLog.v(LOG_TAG, "query() query result was empty");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
