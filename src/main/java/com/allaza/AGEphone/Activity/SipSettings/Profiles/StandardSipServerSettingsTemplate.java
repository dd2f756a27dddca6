/*
 * A settings template of type "standard_sip_server" that builds StandardSipServerSettingsProfile
 * objects and hands out a handler for migrating the old fixed "Primary Profile" and "Secondary
 * Profile" entries. The handler claims exactly those two ids. It asks the upgrade helper to clear
 * whichever one is unused, passing that profile's matching template id. It maps every deprecated
 * profile to this template's type, and its before-upgrade and after-upgrade hooks do nothing.
 */
package com.allaza.AGEphone.Activity.SipSettings.Profiles;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Settings.Database.UnencryptedSettingsDatabaseHelper;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;

public class StandardSipServerSettingsTemplate extends DefaultSettingsTemplate {

	private static final String LOG_TAG = "StandardSipServerSettingsTemplate";

	/**
	 * Serves as the type passed to the base class, as the new template id for each deprecated
	 * profile, and as the type argument to checkAndClearDefaultUnusedProfile.
	 */
	public static final String TEMPLATE_TYPE = "standard_sip_server";
	
	public StandardSipServerSettingsTemplate() {
		super(TEMPLATE_TYPE);
	}

	@Override
	public SettingsProfile instantiateProfile(final Context context,
			final ProfileDefinition profileDefinition) {
		return new StandardSipServerSettingsProfile(context, profileDefinition);
	}

	@Override
	public DeprecatedProfileHandling getDeprecatedProfileHandling(
			final SQLiteDatabase database) {
		return new DeprecatedProfileHandling() {
			// These ids must agree with the array returned by handlesDeprecatedProfileIds and with
			// the equals branches below. Each profile id is paired with the template id of the
			// same rank.
			private String PRIMARY_PROFILE_ID = "Primary Profile";
			private String PRIMARY_TEMPLATE_ID = "Primary Template";
			private String SECONDARY_PROFILE_ID = "Secondary Profile";
			private String SECONDARY_TEMPLATE_ID = "Secondary Template";
			
			@Override
			public String[] handlesDeprecatedProfileIds() {
				return new String[]{ PRIMARY_PROFILE_ID, SECONDARY_PROFILE_ID };
			}

			@Override
			public boolean checkAndRemoveProfileIfNotInUse(
					final UnencryptedSettingsDatabaseHelper.UpgradeToProfileManagementInterface upgradeHelper,
					final SQLiteDatabase database, final String profileIdToBeConverted) {
				// For an id other than the two handled ones, this stays false: an error is
				// reported and the caller is told nothing was removed.
				boolean wasProfileRemoved = false;
				
				// According to the given profileIdToBeConverted we need to
				// give the correct parameter to checkAndClearDefaultUnusedProfile.
				if (profileIdToBeConverted.equals(PRIMARY_PROFILE_ID))
					wasProfileRemoved = upgradeHelper
							.checkAndClearDefaultUnusedProfile(database,
									PRIMARY_PROFILE_ID, PRIMARY_TEMPLATE_ID,
									TEMPLATE_TYPE);
				else if (profileIdToBeConverted.equals(SECONDARY_PROFILE_ID))
					wasProfileRemoved = upgradeHelper
							.checkAndClearDefaultUnusedProfile(database,
									SECONDARY_PROFILE_ID, SECONDARY_TEMPLATE_ID,
									TEMPLATE_TYPE);
				else
					ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR,
							LOG_TAG,
							"Unknown profile (%s)",
							profileIdToBeConverted);
				
				return wasProfileRemoved;
			}

			// Ignores both arguments, so Primary and Secondary profiles both land on the same
			// template.
			@Override
			public String getNewTemplateIdForDeprecatedProfile(
					final String oldProfileId,
					final String oldProfileTemplateId) {
				// Simple case, map to our template
				return TEMPLATE_TYPE;
			}
			
			@Override
			public void conductCustomInstructionsBeforeDatabaseUpgrade(
					final String oldProfileId) {
				// No instructions required
			}
			
			@Override
			public void conductCustomInstructionsAfterDatabaseUpgrade(
					final String oldProfileId, final String newProfileId) {
				// No instructions required
			}
		};
	}
}
