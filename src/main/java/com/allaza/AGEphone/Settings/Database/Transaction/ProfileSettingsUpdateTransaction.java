/*
 * Removes or writes rows of the profile settings table, where each row holds a profile id, a
 * setting path and a value. The constructor fixes the target. A DELETE with no target clears the
 * table, one with a profile id drops that profile's rows, and one with paths drops those paths for
 * all profiles. One built with a value collection either deletes exactly those profile/path pairs
 * or writes them. A write first tries an UPDATE on the pair and inserts only when no row matched,
 * so a stored pair is overwritten rather than added again. The test or live table follows the
 * inherited operation mode.
 */
package com.allaza.AGEphone.Settings.Database.Transaction;

import android.content.ContentValues;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;

public class ProfileSettingsUpdateTransaction extends SettingsDatabaseUpdateTransaction
{
    private static final String LOG_TAG = ProfileSettingsUpdateTransaction.class.getName();

    /**
     * Values to write, or under DELETE the exact profile/path pairs to remove; never null, so
     * delete() can check its size before looking at the other targets.
     */
    private final ProfileSettings.ProfileSettingsValueCollection profileValuesToUpdate;
    /**
     * INVALID_PROFILE_UNIQUE_ID here means no single profile was chosen for deletion.
     */
    private final ProfileUniqueIdentifier profileToDelete;
    /**
     * Paths to remove for every profile; null unless the path constructor was used.
     */
    private final Iterable<IndexedPath> profileSettingsToDelete;


    /**
     * Builds a delete of the whole table: with an empty value collection, an invalid profile id
     * and no paths, delete() falls through to its last branch. Any type other than DELETE throws.
     */
    public ProfileSettingsUpdateTransaction(UpdateType updateType)
    {
        super(UpdateType.DELETE);

        if(updateType != UpdateType.DELETE)
            throw new RuntimeException("This update type is invalid for this transaction constructor");

        this.profileValuesToUpdate = new ProfileSettings.ProfileSettingsValueCollection();
        this.profileToDelete = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
        this.profileSettingsToDelete = null;
    }


    /**
     * A null collection becomes an empty one, which writes nothing or, under DELETE, clears the
     * whole table. UPDATE_DEFAULTS is rejected here.
     */
    public ProfileSettingsUpdateTransaction(UpdateType updateType, ProfileSettings.ProfileSettingsValueCollection profileValuesToUpdate, boolean throwExceptionInsteadOfInsertingIfUpdateFails)
    {
        super(updateType);

        if(updateType == UpdateType.UPDATE_DEFAULTS)
            throw new RuntimeException("Update defaults update type is invalid for profile transactions");

        if(profileValuesToUpdate == null)
            this.profileValuesToUpdate = new ProfileSettings.ProfileSettingsValueCollection();
        else
            this.profileValuesToUpdate = profileValuesToUpdate;

        this.profileToDelete = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
        this.profileSettingsToDelete = null;
    }


    /**
     * The null check runs before the type check, so a null id throws NullPointerException whatever
     * type was passed.
     */
    public ProfileSettingsUpdateTransaction(UpdateType updateType, ProfileUniqueIdentifier profileUniqueIdentifier)
    {
        super(UpdateType.DELETE);

        if(profileUniqueIdentifier == null)
            throw new NullPointerException();

        if(updateType != UpdateType.DELETE)
            throw new RuntimeException("This update type is invalid for this transaction constructor");

        if(profileUniqueIdentifier == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
            throw new RuntimeException("Cannot use INVALID_PROFILE_UNIQUE_ID when trying to delete a specific profile");

        this.profileValuesToUpdate = new ProfileSettings.ProfileSettingsValueCollection();
        this.profileToDelete = profileUniqueIdentifier;
        this.profileSettingsToDelete = null;
    }

    /**
     * A null iterable leaves profileSettingsToDelete null, so delete() then clears the whole
     * table; an empty one deletes nothing.
     */
    public ProfileSettingsUpdateTransaction(UpdateType updateType, Iterable<IndexedPath> profileSettingPathsToDelete)
    {
        super(UpdateType.DELETE);

        if(updateType != UpdateType.DELETE)
            throw new RuntimeException("This update type is invalid for this transaction constructor");

        this.profileValuesToUpdate = new ProfileSettings.ProfileSettingsValueCollection();
        this.profileToDelete = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
        this.profileSettingsToDelete = profileSettingPathsToDelete;
    }


    @Override
    protected String getTargetColumn()
    {
        return "Value";
    }

    @Override
    protected SettingsDatabaseTypes.DatabaseTable getDatabaseTable()
    {
        // TEST mode targets the separate test table; every other mode uses the live one.
        switch(this.operationMode)
        {
            case TEST:
                return SettingsDatabaseTypes.DatabaseTable.PROFILE_SETTINGS_TEST;
            default:
                return SettingsDatabaseTypes.DatabaseTable.PROFILE_SETTINGS;
        }
    }


    @Override
    protected void updateValues()
    {
        update();
    }

    @Override
    protected void updateDefaults()
    {
        update();
    }

    /**
     * Both write overrides share this loop, so values are stored the same way whichever of them
     * runs.
     */
    private void update()
    {
        for(ProfileSettings.ProfileSettingsValue profileSettingsValueToUpdate : this.profileValuesToUpdate)
        {
            updateProfileSettingsValue(profileSettingsValueToUpdate);
        }
    }

    @Override
    protected void delete()
    {
        if(this.database == null)
            throw new NullPointerException();

        // Only the first branch that applies runs, so a non-empty value collection wins over a
        // profile id or a path list.
        if(this.profileValuesToUpdate.size() > 0)
        {
            for(ProfileSettings.ProfileSettingsValue profileSettingsValue : this.profileValuesToUpdate)
            {
                // Matches both columns, e.g. profile P with path a/b removes only that row,
                // leaving P's other paths and other profiles' a/b in place.
                this.database.delete(this.table.toString(), "ProfileId=? AND Path=?",
                      new String[]{profileSettingsValue.getProfileUniqueId().toString(), profileSettingsValue.getPath().getPathAsString()});
            }
        }
        else if(this.profileToDelete != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
        {
            this.database.delete(this.table.toString(), "ProfileId=?",
                    new String[]{this.profileToDelete.toString()});
        }
        else if(this.profileSettingsToDelete != null)
        {
            for(IndexedPath path : this.profileSettingsToDelete)
            {
                // Matches on path alone, so the setting is removed for every profile.
                this.database.delete(this.table.toString(), "Path=?",
                        new String[]{path.getPathAsString()});
            }
        }
        else
        {
            // Null selection and arguments delete every row; the returned count is only logged.
            int rowsAffected = this.database.delete(this.table.toString(), null, null);
            ManagedLog.v(LOG_TAG, "delete() Deleted " + rowsAffected + " entries from table " + this.table.toString());
        }
    }

    /**
     * update() returns the number of changed rows, and only when that is zero are the same
     * ContentValues inserted; they already carry ProfileId and Path, so the new row gets its full
     * key.
     */
    protected void updateProfileSettingsValue(ProfileSettings.ProfileSettingsValue profileSettingsValueToUpdate)
    {
        if(this.database == null)
            throw new NullPointerException();

        ContentValues updateValues = new ContentValues();
        updateValues.put("ProfileId", profileSettingsValueToUpdate.getProfileUniqueId().toString());
        updateValues.put("Path", profileSettingsValueToUpdate.getPath().getPathAsString());
        updateValues.put(this.targetValueColumn, profileSettingsValueToUpdate.getValue());

        if(this.database.update(this.table.toString(), updateValues, "ProfileId=? AND Path=?",
                new String[]{profileSettingsValueToUpdate.getProfileUniqueId().toString(), profileSettingsValueToUpdate.getPath().getPathAsString()}) <= 0)
        {
            // no entry with this profile ID and path exists, add new entry

            if(this.updateType == UpdateType.UPDATE_DEFAULTS)
                updateValues.put("Value", profileSettingsValueToUpdate.getValue());

            // insert values
            this.database.insertOrThrow(this.table.toString(), null, updateValues);
        }
    }
}
