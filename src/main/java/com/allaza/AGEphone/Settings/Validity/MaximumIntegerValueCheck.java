/*
 * Enforces an inclusive upper bound on a setting value read as an int. Both entry points
 * null-check their arguments and delegate to checkValidity. A value above the bound throws
 * ValidityCheckFailedException with a global or profile-scoped key, a display response and an
 * English message. getMaximumIntegerValue exposes the bound.
 */
package com.allaza.AGEphone.Settings.Validity;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Helper.ErrorManager;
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

public class MaximumIntegerValueCheck extends ValidityCheck {

	private static final String LOG_TAG = "MaximumIntegerValueCheck";
	
	private int maximumIntegerValue;
	
	public MaximumIntegerValueCheck(int maximumIntegerValue) {
		this.maximumIntegerValue = maximumIntegerValue;
	}
	
	private void checkValidity(IndexedPath settingsPath, String value, boolean isProfileSetting, ProfileUniqueIdentifier profileUniqueIdentifier)
			throws ValidityCheckFailedException {
		
		// Starts at 0 so the comparison below still has a value when parsing fails.
		int intValue = 0;
		
		try {
			intValue = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// A non-integer value is reported through ErrorManager and not rethrown. intValue then
			// stays 0, so such a value fails this check only when maximumIntegerValue is negative.
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "This is not a valid integer value (%s)", value);
		}		
			
		// Inclusive bound: with maximumIntegerValue 100, "100" passes and "101" throws.
		if (intValue > maximumIntegerValue) {
			String errorMessage = String.format("The number is too big. Maximum: %d (%s)", maximumIntegerValue, value);
			
			String response;
			// As a jar library the English message with the value doubles as the response.
			// Otherwise a resource string is formatted with the maximum.
			if (AGEphoneProfile.usedAsJarLibrary()) {
				response = errorMessage;
			} else {
				response = StringFormatter.getString(R.string.maximum_integer_check_failed_format_string, maximumIntegerValue);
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
		// Any null argument raises NullPointerException here, so Integer.parseInt never receives a
		// null value.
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
		// Logs the rule after the prefix, for example "value <= 100".
		ManagedLog.println(logLevel, LOG_TAG, prefix + String.format("value <= %d", maximumIntegerValue));
	}	
	
	/**
	 * Returns the bound given to the constructor; nothing in this class changes it afterwards.
	 */
	public int getMaximumIntegerValue() {
		return maximumIntegerValue;
	}
}
