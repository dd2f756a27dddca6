/*
 * Checks that a setting's string value is one of a fixed set of allowed strings and throws a
 * ValidityCheckFailedException naming that setting when it is not. The global and profile entry
 * points check their arguments for null and then share one private check. That check builds the
 * user and internal messages and picks a global or profile key. printToLog writes the allowed
 * strings to the log.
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

import java.util.Set;

/**
 * checks if the string value is in a predefined set
 */
public class ValidStringValueCheck extends ValidityCheck
{
	private static final String LOG_TAG = "ValidStringValueCheck";

	/**
	 * Allowed strings, held by reference as passed in. An empty set rejects every value.
	 */
	private Set<String> validStringValues;

	public ValidStringValueCheck(Set<String> validStringValues)
	{
		this.validStringValues = validStringValues;
	}

	private void checkValidity(IndexedPath indexedPath, String value, boolean isProfileSetting, ProfileUniqueIdentifier profileUniqueId) throws ValidityCheckFailedException
	{
		// contains uses String equality, so matching is exact and case-sensitive: "UDP" does not
		// match "udp".
		if (validStringValues.contains(value) == false)
		{
			String combinedValidValuesString = "";
			boolean firstElementHandled = false;

			// Lists the allowed values, separated by commas, in the set's iteration order, for
			// example "(x : TCP, UDP)".
			for (String validValue : validStringValues)
			{
				combinedValidValuesString += (firstElementHandled ? ", " : "") + validValue;
				firstElementHandled = true;
			}

			String internalErrorMessage = String.format("The string is not in the set of permitted strings. (%s : %s)", value, combinedValidValuesString);

			String userErrorMessage;
			// As a jar library the internal message doubles as the user message. Otherwise the
			// localized resource text is shown, followed by the allowed values.
			if (AGEphoneProfile.usedAsJarLibrary())
			{
				userErrorMessage = internalErrorMessage;
			}
			else
			{
				userErrorMessage = String.format(StringFormatter.getString(R.string.valid_string_value_check_failed) + " (%s)", combinedValidValuesString);
			}

			// The profile key carries the profile id, so profile failures are reported against
			// that profile's entry rather than a global one.
			UniqueKey uniqueKey;
			if (isProfileSetting == true)
			{
				uniqueKey = new ProfileUniqueKey(profileUniqueId, indexedPath);
			}
			else
			{
				uniqueKey = new GlobalUniqueKey(indexedPath);
			}

			throw new ValidityCheckFailedException(this, uniqueKey, value, userErrorMessage, internalErrorMessage);
		}
	}

	@Override
	public void checkGlobalSettingValidity(IndexedPath indexedPath, String value, ValidityCheck.ValidityCheckSettingsAccessInterface settingsAccess, GlobalSettings.GlobalSettingsValueCollection globalSettings) throws ValidityCheckFailedException
	{
		// Every argument must be non-null, or a NullPointerException is thrown before the set is
		// consulted.
		if (indexedPath == null ||
			value == null ||
			settingsAccess == null ||
			globalSettings == null)
		{
			throw new NullPointerException();
		}

		checkValidity(indexedPath, value, false, null);
	}

	@Override
	public void checkProfileSettingValidity(ProfileUniqueIdentifier profileUniqueId, IndexedPath indexedPath, String value,
	                                        ValidityCheckSettingsAccessInterface settingsAccess, ProfileSettings.ProfileSettingsValueCollection profileSettings) throws ValidityCheckFailedException
	{
		// Same null rule as the global path, with the profile id also required.
		if (profileUniqueId == null ||
			indexedPath == null ||
			value == null ||
			settingsAccess == null ||
			profileSettings == null)
		{
			throw new NullPointerException();
		}

		checkValidity(indexedPath, value, true, profileUniqueId);
	}

	@Override
	public void printToLog(ManagedLog.LogLevel logLevel, String prefix)
	{
		boolean firstElement = true;
		String validValuesString = "";

		// Uses " | " here, where error messages use ", ". {"TCP","UDP"} logs as "value has to be
		// {TCP | UDP}".
		for (String s : validStringValues)
		{
			validValuesString += (firstElement ? "" : " | ") + s;
			firstElement = false;
		}

		ManagedLog.println(logLevel, LOG_TAG, prefix + String.format("value has to be {%s}", validValuesString));
	}
}
