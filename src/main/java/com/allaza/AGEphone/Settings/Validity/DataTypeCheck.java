/*
 * Checks a setting's raw string value against one data type fixed at construction. BOOLEAN must be
 * exactly "true" or "false", INTEGER must parse as an int, and every other type passes. The global
 * and profile entry points reject null arguments, then share checkValidity, which differs between
 * them only in the key it builds. A failure throws ValidityCheckFailedException carrying the key,
 * the value, a display response and an English message.
 */
package com.allaza.AGEphone.Settings.Validity;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalUniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileUniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.UniqueKey;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinition;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

public class DataTypeCheck extends ValidityCheck {
	private static final String LOG_TAG = "DataTypeCheck";

	/**
	 * Boolean.toString yields the lowercase literals "true" and "false". These are the only
	 * spellings accepted, and both messages quote them.
	 */
	private final static String TRUE_STRING = Boolean.toString(true);
	private final static String FALSE_STRING = Boolean.toString(false);

	/**
	 * Set once by the constructor. Types other than BOOLEAN and INTEGER reach the default case and
	 * never fail.
	 */
	private SettingsElementDefinition.SettingsElementDataType dataType;

	public DataTypeCheck(SettingsElementDefinition.SettingsElementDataType dataType) {
		this.dataType = dataType;		
	}

	private void checkValidity(IndexedPath settingsPath, String value, boolean isProfileSetting, ProfileUniqueIdentifier profileUniqueIdentifier)
			throws ValidityCheckFailedException {

		switch (dataType) {
		case BOOLEAN:
			if (checkIfStringIsBoolean(value) == false) {
				// errorMessage is always English and ends with the rejected value, e.g. "maybe"
				// gives "... \"true\" or \"false\" (maybe)".
				String errorMessage = String.format("The value has to be spelled as \"%1$s\" or \"%2$s\" (%3$s)", TRUE_STRING, FALSE_STRING, value);
				
				String response;
				// As a jar library the English message doubles as the response. Otherwise a
				// resource string is formatted with the two literals, and that response does not
				// include the value.
				if (AGEphoneProfile.usedAsJarLibrary()) {
					response = errorMessage;
				} else {
					response = String.format(StringFormatter.getString(R.string.data_type_check_failed_boolean_format_string), TRUE_STRING, FALSE_STRING);
				}
				
				// Profile settings are keyed by owner profile plus path and global ones by path
				// alone, so the exception names the exact entry that failed.
				UniqueKey uniqueKey;
				if (isProfileSetting) {
					uniqueKey = new ProfileUniqueKey(profileUniqueIdentifier, settingsPath);
				} else {
					uniqueKey = new GlobalUniqueKey(settingsPath);
				}
				
				throw new ValidityCheckFailedException(this, uniqueKey, value, response, errorMessage);
			}
			break;
		case INTEGER:
			// Integer.parseInt accepts an optional sign followed by decimal digits. "42" and "-7"
			// pass, while " 42", "4.2" or "2147483648" (beyond int range) throw
			// NumberFormatException and reach the failure path.
			try {
				// Check if the given value is a integer value
				Integer.parseInt(value);
			} catch (NumberFormatException e) {
				String errorMessage = String.format("The value is not an integer value. (%1$s)", value);
				
				String response;
				if (AGEphoneProfile.usedAsJarLibrary()) {
					response = errorMessage;
				} else {
					response = StringFormatter.getString(R.string.data_type_check_failed_integer);
				}

				UniqueKey uniqueKey;
				if (isProfileSetting) {
					uniqueKey = new ProfileUniqueKey(profileUniqueIdentifier, settingsPath);
				} else {
					uniqueKey = new GlobalUniqueKey(settingsPath);
				}
				
				throw new ValidityCheckFailedException(this, uniqueKey, value, response, errorMessage);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Case-sensitive exact match: "true" and "false" return true, while "True", "TRUE" or " true"
	 * return false. A null value returns false because equals is called on the constants.
	 */
	public static boolean checkIfStringIsBoolean(String value) {
		if((TRUE_STRING.equals(value) == true) ||
				FALSE_STRING.equals(value) == true) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void checkGlobalSettingValidity(IndexedPath settingsPath, String value,
			ValidityCheck.ValidityCheckSettingsAccessInterface accessInterface, GlobalSettings.GlobalSettingsValueCollection localGlobalSettings)
					throws ValidityCheckFailedException {
		// A null in any of the four arguments raises NullPointerException before the type is
		// checked. Global settings pass no profile identifier.
		if ((settingsPath == null) || (value == null) || (accessInterface == null) || (localGlobalSettings == null)) {
			throw new NullPointerException();
		}

		checkValidity(settingsPath, value, false, null);
	}

	@Override
	public void checkProfileSettingValidity(ProfileUniqueIdentifier settingsOwnerProfileUniqueIdentifier,
			IndexedPath settingsPath, String value, ValidityCheck.ValidityCheckSettingsAccessInterface accessInterface,
			ProfileSettings.ProfileSettingsValueCollection settingsValueCollection)	throws ValidityCheckFailedException {
		// The owning profile identifier is required here because checkValidity uses it to build
		// the profile-scoped key.
		if ((settingsOwnerProfileUniqueIdentifier == null) || (settingsPath == null) || (value == null) || (accessInterface == null) || (settingsValueCollection == null)) {
			throw new NullPointerException();
		}

		checkValidity(settingsPath, value, true, settingsOwnerProfileUniqueIdentifier);
	}

	@Override
	public void printToLog(ManagedLog.LogLevel logLevel, String prefix) {
		// Logs a line such as the prefix followed by "datatype has to be INTEGER", using the
		// enum's toString.
		ManagedLog.println(logLevel, LOG_TAG, prefix + String.format("datatype has to be %s", dataType.toString()));
	}	
}
