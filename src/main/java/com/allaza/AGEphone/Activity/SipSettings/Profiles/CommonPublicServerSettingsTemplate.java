/*
 * Settings template for the common public server type: it is created with the type string
 * "common_public_server" and builds a CommonPublicServerSettingsProfile for each of its profiles.
 * Its deprecated-profile handling takes over no profile ids, never removes a profile and runs no
 * extra steps before or after the database upgrade, so stored profiles are left as they are.
 */
package com.allaza.AGEphone.Activity.SipSettings.Profiles;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.allaza.AGEphone.Settings.Database.UnencryptedSettingsDatabaseHelper;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;

public class CommonPublicServerSettingsTemplate extends DefaultSettingsTemplate {

    private static final String LOG_TAG = CommonPublicServerSettingsTemplate.class.getSimpleName();

    public static final String TEMPLATE_TYPE = "common_public_server";

    public CommonPublicServerSettingsTemplate() {
        super(TEMPLATE_TYPE);
    }

    @Override
    public DeprecatedProfileHandling getDeprecatedProfileHandling(SQLiteDatabase db) {
        // A new handler object is built on each call, and the database argument is not used.
        return new DeprecatedProfileHandling() {
            @Override
            public String[] handlesDeprecatedProfileIds() {
                // Empty array, so no deprecated profile id is mapped to this template.
                return new String[] {
                };
            }

            @Override
            public boolean checkAndRemoveProfileIfNotInUse(UnencryptedSettingsDatabaseHelper.UpgradeToProfileManagementInterface profileManagement, SQLiteDatabase db, String profileId) {
                // No profile is ever removed, and false is returned for any profileId.
                return false;
            }

            @Override
            public String getNewTemplateIdForDeprecatedProfile(String profileId, String currentTemplateId) {
                // Gives this template's type for any input and ignores both arguments.
                return TEMPLATE_TYPE;
            }

            @Override
            public void conductCustomInstructionsBeforeDatabaseUpgrade(String profileId) {
                // No custom instructions
            }

            @Override
            public void conductCustomInstructionsAfterDatabaseUpgrade(String profileId, String newProfileType) {
                // No custom instructions
            }
        };
    }

    @Override
    public SettingsProfile instantiateProfile(Context context, ProfileDefinition profileDefinition) {
        // Ties this template to its own profile class; the context and definition are passed
        // straight to the profile constructor.
        return new CommonPublicServerSettingsProfile(context, profileDefinition);
    }
}
