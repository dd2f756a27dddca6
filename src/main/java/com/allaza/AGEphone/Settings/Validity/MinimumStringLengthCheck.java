/*
 * Enforces an inclusive minimum length on a setting value. Both entry points null-check their
 * arguments and delegate to checkValidity. A value that is too short throws
 * ValidityCheckFailedException with a global or profile-scoped key, the value, a display response
 * and an English message. A minimum of exactly 1 gets its own "cannot be empty" wording.
 */
package com.allaza.AGEphone.Settings.Validity;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalUniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileUniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.UniqueKey;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

public class MinimumStringLengthCheck extends ValidityCheck {

	private static final String LOG_TAG = "MinimumStringLengthCheck";
	
	private int minimumStringLength;
	
	public MinimumStringLengthCheck(int minimumStringLength) {
		this.minimumStringLength = minimumStringLength;
	}
	
	private void checkValidity(IndexedPath settingsPath, String value, boolean isProfileSetting, ProfileUniqueIdentifier profileUniqueIdentifier)
			throws ValidityCheckFailedException {
		
		// With minimumStringLength 3, "ab" fails and "abc" passes. A minimum of 0 or less never
		// fails.
		if (value.length() < minimumStringLength) {
			String errorMessage;
			String response;
			
			// With a minimum of 1, only the empty string can fail, so the messages describe an
			// empty value rather than a length.
			if (minimumStringLength == 1) {
				errorMessage = String.format("The value cannot be empty (%s)", value);
				
				if (AGEphoneProfile.usedAsJarLibrary()) {
					response = errorMessage;
				} else {
					// The resource text is joined with " (%s)" and then formatted, so the rejected
					// value follows it in parentheses.
					response = String.format(StringFormatter.getString(R.string.minimum_string_length_check_failed_empty) + " (%s)", value);
				}
			} else {
				errorMessage = String.format("The string is too short. Minimum length: %d (%s)", minimumStringLength, value);
				
				if (AGEphoneProfile.usedAsJarLibrary()) {
					response = errorMessage;
				} else {
					// For minimums other than 1, the resource string is formatted with the minimum
					// length, and this response leaves out the value.
					response = StringFormatter.getString(R.string.minimum_string_length_check_failed_format_string, minimumStringLength);
				}
			}
			
			// Profile settings are keyed by owner profile plus path, global settings by path
			// alone.
			UniqueKey uniqueKey;
			if (isProfileSetting) {
				uniqueKey = new ProfileUniqueKey(profileUniqueIdentifier, settingsPath);
			} else {
				uniqueKey = new GlobalUniqueKey(settingsPath);
			}
			
			throw new ValidityCheckFailedException(this, uniqueKey, value, response, errorMessage);
		}
	}
	
	@Override
	public void checkGlobalSettingValidity(IndexedPath settingsPath, String value,
			ValidityCheck.ValidityCheckSettingsAccessInterface accessInterface, GlobalSettings.GlobalSettingsValueCollection localGlobalSettings)
					throws ValidityCheckFailedException {
		// A null in any argument raises NullPointerException before value.length() is reached in
		// checkValidity.
		if ((settingsPath == null) || (value == null) || (accessInterface == null) || (localGlobalSettings == null)) {
			throw new NullPointerException();
		}

		checkValidity(settingsPath, value, false, null);
	}

	@Override
	public void checkProfileSettingValidity(ProfileUniqueIdentifier settingsOwnerProfileUniqueIdentifier,
			IndexedPath settingsPath, String value, ValidityCheck.ValidityCheckSettingsAccessInterface accessInterface,
			ProfileSettings.ProfileSettingsValueCollection settingsValueCollection)	throws ValidityCheckFailedException {
		if ((settingsOwnerProfileUniqueIdentifier == null) || (settingsPath == null) || (value == null) || (accessInterface == null) || (settingsValueCollection == null)) {
			throw new NullPointerException();
		}

		checkValidity(settingsPath, value, true, settingsOwnerProfileUniqueIdentifier);
	}

	@Override
	public void printToLog(ManagedLog.LogLevel logLevel, String prefix) {
		// Logs the rule after the prefix, for example "length(value) >= 1".
		ManagedLog.println(logLevel, LOG_TAG, prefix + String.format("length(value) >= %d", minimumStringLength));
	}
}
