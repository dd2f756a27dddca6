/*
 * Defines what every setting check offers: one method that checks a global value, one that checks
 * a profile value, and a log dump. Both check methods throw ValidityCheckFailedException when the
 * value fails. A check that compares against other settings reads them through the access
 * interface the caller supplies, together with the collection of values passed into the same call.
 */
package com.allaza.AGEphone.Settings.Validity;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Base of all checks a setting value has to pass (defined per setting in the element definitions).
 */
public abstract class ValidityCheck {

	/** Separates the values of a multi-valued check attribute (e.g. validStringValues="a|b|c"). */
	private static final String VALUE_SEPARATOR = "|";

	/**
	 * Read access to the settings that a check may need to compare a value against.
	 */
	public interface ValidityCheckSettingsAccessInterface {
		/**
		 * Profile reads take a profile id and a sub path, while global reads take a full path. A
		 * value that is absent surfaces as EntryNotFoundException, and the int reads can also fail
		 * conversion.
		 */
		String readProfileStringValue(ProfileUniqueIdentifier profileUniqueId, IndexedPath settingSubPath) throws EntryNotFoundException;

		int readProfileIntValue(ProfileUniqueIdentifier profileUniqueId, IndexedPath settingSubPath) throws EntryNotFoundException, ProfileSettings.InvalidConversionException;

		String readGlobalStringValue(IndexedPath settingPath) throws EntryNotFoundException;

		int readGlobalIntValue(IndexedPath settingPath) throws EntryNotFoundException, ProfileSettings.InvalidConversionException;

		List<ProfileUniqueIdentifier> readExistingProfileUniqueIds();
	}

	public abstract void checkGlobalSettingValidity(IndexedPath settingsPath, String value, ValidityCheckSettingsAccessInterface accessInterface, GlobalSettings.GlobalSettingsValueCollection localGlobalSettings) throws ValidityCheckFailedException;

	public abstract void checkProfileSettingValidity(ProfileUniqueIdentifier settingsOwnerProfileUniqueIdentifier, IndexedPath settingsPath, String value, ValidityCheckSettingsAccessInterface accessInterface, ProfileSettings.ProfileSettingsValueCollection settingsValueCollection) throws ValidityCheckFailedException;

	public abstract void printToLog(ManagedLog.LogLevel logLevel, String prefix);

	/**
	 * Splits a multi-valued check attribute into its values.
	 */
	public static String[] splitString(String value) {
		// Pattern.quote is needed because split takes a regex, in which a bare | matches the empty
		// string. So "a|b|c" gives a, b, c; trailing empty parts are dropped, so "a|b|" gives a,
		// b; and a null value throws NullPointerException.
		return value.split(Pattern.quote(VALUE_SEPARATOR));
	}
}
