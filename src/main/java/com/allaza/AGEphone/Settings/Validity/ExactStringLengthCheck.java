/*
 * Rejects a setting value whose length differs from one fixed count, whether too short or too
 * long. Global and profile entry points null-check their arguments and delegate to checkValidity.
 * On failure it builds a global or profile-scoped key and throws ValidityCheckFailedException with
 * the value, a display response and an English message.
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

public class ExactStringLengthCheck extends ValidityCheck {

	private static final String LOG_TAG = "ValidityCheck";
	
	private int exactStringLength;
	
	public ExactStringLengthCheck(int exactStringLength) {
		this.exactStringLength = exactStringLength;
	}
	
	private void checkValidity(IndexedPath settingsPath, String value, boolean isProfileSetting, ProfileUniqueIdentifier profileUniqueIdentifier)
			throws ValidityCheckFailedException {
		// length() counts UTF-16 code units. With exactStringLength 4, "abcd" passes while "abc"
		// and "abcde" both fail, and an empty value fails unless the length is 0.
		if (value.length() != exactStringLength) {
			String errorMessage = String.format("The string length is invalid. The length has to be exactly: %d (%s)", exactStringLength, value);
			
			String response;
			// As a jar library the English message, which includes the value, is reused as the
			// response. Otherwise a resource string is formatted with the required length only.
			if (AGEphoneProfile.usedAsJarLibrary()) {
				response = errorMessage;
			} else {
				response = StringFormatter.getString(R.string.exact_string_length_check_failed_format_string, exactStringLength);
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
		// A null in any argument raises NullPointerException before the length is read, so
		// checkValidity can call value.length() without its own guard.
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
		// Logs the rule after the prefix, for example "length(value) == 8".
		ManagedLog.println(logLevel, LOG_TAG, prefix + String.format("length(value) == %d", exactStringLength));
	}	
}
