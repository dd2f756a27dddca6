/*
 * Checks that a setting's string value matches one or more syntax kinds (IP address, domain,
 * empty) and throws a ValidityCheckFailedException when it matches none. The constructor joins one
 * regular expression per chosen kind into a single alternation. The global and profile entry
 * points both check their arguments for null and then share one private matcher. That matcher
 * builds the error messages and the key for the failed setting. The regular expression is built
 * once and only read afterwards, so one instance can serve every later check.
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

import java.util.Set;

/**
 * checks the string syntax
 */
public class ValidStringSyntaxCheck extends ValidityCheck
{
	private static final String LOG_TAG = "ValidStringSyntaxCheck";

	/**
	 * Chosen syntax kinds. They are read again only to list the kinds in error messages and in the
	 * log.
	 */
	private Set<ValidStringSyntaxType> validStringSyntaxTypes;

	/**
	 * Alternation of the patterns for each chosen kind, joined by "|". For an empty set it stays
	 * "", which matches() accepts only for the empty string.
	 */
	private String validRegularExpression;

	/**
	 * Syntax kinds, each with a fixed integer code that fromInt and toInt convert to and from.
	 */
	public enum ValidStringSyntaxType
	{
		EMPTY(0), IP_ADDRESS(1), EMAIL(2), DOMAIN(3);

		private static final String LOG_TAG = "ValidStringSyntaxType";
		/**
		 * Fallback kind returned by fromInt and safeValueOf when their input names no constant.
		 */
		public static final ValidStringSyntaxType DEFAULT_VALUE = DOMAIN;

		private final int intValue;

		ValidStringSyntaxType(int intValue)
		{
			this.intValue = intValue;
		}

		public int toInt()
		{
			return this.intValue;
		}

		public static int toInt(ValidStringSyntaxType data)
		{
			return data.intValue;
		}

		/**
		 * Linear search over the codes. An unknown code, for example 7, logs a warning and returns
		 * DOMAIN instead of throwing.
		 */
		public static ValidStringSyntaxType fromInt(int intValue)
		{
			for (ValidStringSyntaxType type : ValidStringSyntaxType.values())
			{
				if (intValue == type.intValue)
				{
					return type;
				}
			}

			ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);

			return DEFAULT_VALUE;
		}

		/**
		 * valueOf needs the exact constant name, so "DOMAIN" works but "domain" does not. A null
		 * input or unknown name throws, is caught here, and yields DOMAIN.
		 */
		public static ValidStringSyntaxType safeValueOf(String input)
		{
			ValidStringSyntaxType result = DEFAULT_VALUE;

			try
			{
				result = ValidStringSyntaxType.valueOf(input);
			}
			catch (Exception e)
			{
				ManagedLog.w(LOG_TAG, "safeValueOf() \"" + input + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
			}

			return result;
		}
	}

	/**
	 * Keeps a reference to the given set and derives the combined regular expression from it.
	 */
	public ValidStringSyntaxCheck(Set<ValidStringSyntaxType> validStringSyntaxTypes)
	{
		this.validStringSyntaxTypes = validStringSyntaxTypes;

		validRegularExpression = "";

		// Puts "|" before every pattern except the first. For {IP_ADDRESS, DOMAIN} this gives
		// "ip-pattern|domain-pattern".
		boolean isNotFirstEntry = false;
		for (ValidStringSyntaxType subsetType : validStringSyntaxTypes)
		{
			if (isNotFirstEntry)
			{
				validRegularExpression += "|";
			}

			switch (subsetType)
			{
				case IP_ADDRESS:
					validRegularExpression += "" +
						// ip address
						"(25[0-5]|2[0-4]\\p{Digit}|1?\\p{Digit}?\\p{Digit})." +
						"(25[0-5]|2[0-4]\\p{Digit}|1?\\p{Digit}?\\p{Digit})." +
						"(25[0-5]|2[0-4]\\p{Digit}|1?\\p{Digit}?\\p{Digit})." +
						"(25[0-5]|2[0-4]\\p{Digit}|1?\\p{Digit}?\\p{Digit})" +
						// optional port
						"(:\\p{Digit}+)?";
					break;

				case DOMAIN:
					// Labels start and end with a letter or digit and may hold hyphens inside.
					// Each label ends with a dot, and an alphabetic top label comes last, with an
					// optional ":digits" port. "sip.example.com:5060" matches.
					validRegularExpression += "" +
						// domain name
						"(\\p{Alnum}([\\-\\p{Alnum}]*\\p{Alnum})?\\.)+\\p{Alpha}+" +
                        // optional port
                        "(:\\p{Digit}+)?";
					break;

				case EMPTY:
					// matches() already needs the whole string, so "^$" accepts only the empty
					// string.
					validRegularExpression += "" +
						// empty means nothing
							"^$";
					break;

				case EMAIL:
					// EMAIL adds no pattern of its own; it only reports a BUG event through
					// ErrorManager.
					ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "not implemented");
					break;

				default:
					throw new RuntimeException();
			}

			isNotFirstEntry = true;
		}
	}

	/**
	 * value must be non-null, which both public entry points enforce. profileUniqueId is used only
	 * when isProfileSetting is true.
	 */
	private void checkValidity(IndexedPath indexedPath, String value, boolean isProfileSetting, ProfileUniqueIdentifier profileUniqueId) throws ValidityCheckFailedException
	{
		ManagedLog.debugPrint(LOG_TAG, "checking: %s", value);

		// String.matches needs the whole value to fit one alternative. Backtracking tries every
		// alternative, so the set's iteration order does not change which values pass.
		if (value.matches(validRegularExpression) == false)
		{
			String combinedValidValuesString = "";
			boolean firstElementHandled = false;

			for (ValidStringSyntaxType syntaxType : validStringSyntaxTypes)
			{
				combinedValidValuesString += (firstElementHandled ? ", " : "") + syntaxType.toString();
				firstElementHandled = true;
			}

			String internalErrorMessage = String.format("The value has the wrong syntax. (%s : %s)", value, combinedValidValuesString);

			String userErrorMessage;
			// As a jar library the technical message is shown to the user. Otherwise the localized
			// resource text is used, followed by the list of allowed kinds.
			if (AGEphoneProfile.usedAsJarLibrary())
			{
				userErrorMessage = internalErrorMessage;
			}
			else
			{
				userErrorMessage = String.format(StringFormatter.getString(R.string.valid_string_syntax_check_failed) + " (%s)", combinedValidValuesString);
			}

			// Profile settings are keyed by profile and path, global settings by path alone, so
			// the exception names the exact entry that failed.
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
		// All four arguments must be non-null, or a NullPointerException is thrown before any
		// matching.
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

		// Joins the kinds with " | ", giving for example "value has to be of type {IP_ADDRESS |
		// DOMAIN}".
		for (ValidStringSyntaxType t : this.validStringSyntaxTypes)
		{
			validValuesString += (firstElement ? "" : " | ") + t.toString();
			firstElement = false;
		}

		ManagedLog.println(logLevel, LOG_TAG, prefix + String.format("value has to be of type {%s}", validValuesString));
	}
}
