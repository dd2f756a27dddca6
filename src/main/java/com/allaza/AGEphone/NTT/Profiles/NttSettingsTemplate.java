/*
 * Base template for the East and West NTT templates. It reads the area value stored for the old
 * fixed "NTT" profile, and each subclass checks that value to decide whether it takes over that
 * profile during the upgrade. The inner handling class then sends that one old profile id to the
 * template type of whichever subclass created it.
 */
package com.allaza.AGEphone.NTT.Profiles;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allaza.AGEphone.Activity.SipSettings.Profiles.DefaultSettingsTemplate;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplate;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes;
import com.allaza.AGEphone.Settings.Database.UnencryptedSettingsDatabaseHelper;

public abstract class NttSettingsTemplate extends DefaultSettingsTemplate
{
    private static final String LOG_TAG = "NttSettingsTemplate";

    public NttSettingsTemplate(final String templateType)
    {
        super(templateType);
    }

    /**
     * Returns the Value column of the row whose ProfileId is "NTT" and whose Path is the area
     * path. It returns "" when no row matches or the query throws, so callers only ever see a
     * string and never null from this method.
     */
    protected String readOldSettingsForAreaType(SQLiteDatabase database)
    {
        // reads the area setting of the old profile with the fixed id "NTT"
        final String PATH_NTT_AREA_TYPE = "Profile/NTTSpecific/Area";

        String areaType = "";
        Cursor cursor = null;
        try {
            cursor = database.query(
                    SettingsDatabaseTypes.DatabaseTable.PROFILE_SETTINGS.toString(),
                    new String[]{"Value"},
                    "ProfileId=? AND ( Path=? )",
                    new String[]{"NTT", PATH_NTT_AREA_TYPE},
                    null,
                    null,
                    null);

            // Only the first matching row is read. moveToFirst is false on an empty result, which
            // keeps areaType at "".
            if (cursor != null && cursor.moveToFirst()) {

                areaType = cursor.getString(0);
            } else {
                ManagedLog.d(LOG_TAG, "readOldSettingsForAreaType() query result was empty");
            }
        } catch (Exception exception) {
            ManagedLog.w(LOG_TAG, "readOldSettingsForAreaType() occurred exception message:" + exception.getMessage());
        } finally {
            // Closing in finally releases the cursor on both the normal path and the exception
            // path.
            if (cursor != null)
                cursor.close();
        }

        ManagedLog.d(LOG_TAG, "readOldSettingsForAreaType() areaType:" + areaType);
        return areaType;
    }

    /**
     * The class is non-static so it can read the enclosing template's type. The subclass that
     * creates it decides whether the old "NTT" profile maps to "ntt_east" or "ntt_west".
     */
    public class NttDeprecatedProfileHandling implements SettingsTemplate.DeprecatedProfileHandling
    {
        private static final String NTT_TEMPLATE_ID = "NTT Template";
        private static final String NTT_PROFILE_ID = "NTT";

        @Override
        public String[] handlesDeprecatedProfileIds()
        {
            return new String[]{NTT_PROFILE_ID};
        }

        @Override
        public boolean checkAndRemoveProfileIfNotInUse(UnencryptedSettingsDatabaseHelper.UpgradeToProfileManagementInterface upgradeHelper, SQLiteDatabase database, String deprecatedProfileId)
        {
            // Passes the fixed old profile id and template id together with this template's type,
            // and ignores deprecatedProfileId. The boolean returned is the helper's own result.
            return upgradeHelper.checkAndClearDefaultUnusedProfile(
                    database,
                    NTT_PROFILE_ID,
                    NTT_TEMPLATE_ID,
                    NttSettingsTemplate.this.getTemplateType() );
        }

        @Override
        public String getNewTemplateIdForDeprecatedProfile(String profileId, String oldTemplateId)
        {
            // Every deprecated profile this handles moves to the creating template's type,
            // whatever its old template id was.
            return NttSettingsTemplate.this.getTemplateType();
        }

        @Override
        public void conductCustomInstructionsBeforeDatabaseUpgrade(String deprecatedProfileId)
        {

        }

        @Override
        public void conductCustomInstructionsAfterDatabaseUpgrade(String oldProfileId, String newProfileId)
        {

        }
    }
}
