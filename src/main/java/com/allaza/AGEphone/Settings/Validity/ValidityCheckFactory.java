/*
 * Turns a check-type name and its text argument into a ValidityCheck instance. Numeric types parse
 * the argument as an int. List types split it with ValidityCheck.splitString and gather the parts
 * into a HashSet. Flag types accept only a true value. Only the unique-in-list check uses the path
 * argument.
 */
package com.allaza.AGEphone.Settings.Validity;

import com.allaza.AGEphone.Helper.ManagedLog;

import java.util.HashSet;
import java.util.Set;

public class ValidityCheckFactory
{
	/**
	 * Uses the full class name as the log tag, while the checks use short names.
	 */
	private static final String LOG_TAG = ValidityCheckFactory.class.getName();

	public static final String CHECK_TYPE_MAX_STRING_LENGTH = "maxStringLength";
	public static final String CHECK_TYPE_MIN_STRING_LENGTH = "minStringLength";
	public static final String CHECK_TYPE_EXACT_STRING_LENGTH = "exactStringLength";
	public static final String CHECK_TYPE_VALID_STRING_SUBSETS = "validStringSubsets";
	public static final String CHECK_TYPE_VALID_STRING_SYNTAX = "validStringSyntax";
	public static final String CHECK_TYPE_VALID_STRING_VALUES = "validStringValues";
	public static final String CHECK_TYPE_STRING_MUST_MATCH_EXISTING_PROFILE = "stringMustMatchExistingProfile";
	public static final String CHECK_TYPE_MAX_INTEGER_VALUE = "maxIntegerValue";
	public static final String CHECK_TYPE_MIN_INTEGER_VALUE = "minIntegerValue";
	public static final String CHECK_TYPE_VALID_INTEGER_VALUES = "validIntegerValues";
	public static final String CHECK_TYPE_UNIQUE_IN_LIST = "uniqueInList";

	/**
	 * checkType and value must be non-null; path is not checked. An unknown checkType is logged
	 * and then rejected with IllegalArgumentException.
	 */
	public static ValidityCheck createValidityCheck(String checkType, String path, String value)
	{
		if (checkType == null || value == null)
		{
			throw new NullPointerException();
		}

		if (checkType.equals(CHECK_TYPE_MAX_STRING_LENGTH))
		{
			// Integer.parseInt throws NumberFormatException for text such as "ten", and that
			// exception reaches the caller.
			return new MaximumStringLengthCheck(Integer.parseInt(value));
		}
		else if (checkType.equals(CHECK_TYPE_MIN_STRING_LENGTH))
		{
			return new MinimumStringLengthCheck(Integer.parseInt(value));
		}
		else if (checkType.equals(CHECK_TYPE_EXACT_STRING_LENGTH))
		{
			return new ExactStringLengthCheck(Integer.parseInt(value));
		}
		else if (checkType.equals(CHECK_TYPE_VALID_STRING_SUBSETS))
		{
			// Each split part becomes a subset type through safeValueOf, and the HashSet drops
			// duplicates.
			String[] values = ValidityCheck.splitString(value);

			Set<ValidStringSubsetCheck.ValidStringSubsetType> afterValues = new HashSet<ValidStringSubsetCheck.ValidStringSubsetType>();

			for (String type : values)
			{
				afterValues.add(ValidStringSubsetCheck.ValidStringSubsetType.safeValueOf(type));
			}

			return new ValidStringSubsetCheck(afterValues);
		}
		else if (checkType.equals(CHECK_TYPE_VALID_STRING_SYNTAX))
		{
			String[] values = ValidityCheck.splitString(value);

			Set<ValidStringSyntaxCheck.ValidStringSyntaxType> afterValues = new HashSet<ValidStringSyntaxCheck.ValidStringSyntaxType>();

			for (String type : values)
			{
				// An unknown name silently becomes DOMAIN, so "IP_ADDRESS" plus "bogus" yields
				// {IP_ADDRESS, DOMAIN}. Repeated names collapse to one entry.
				afterValues.add(ValidStringSyntaxCheck.ValidStringSyntaxType.safeValueOf(type));
			}

			return new ValidStringSyntaxCheck(afterValues);
		}
		else if (checkType.equals(CHECK_TYPE_VALID_STRING_VALUES))
		{
			String[] values = ValidityCheck.splitString(value);

			// Strings are stored as split, with no trimming, so any spaces around a part become
			// part of the allowed value.
			Set<String> stringSet = new HashSet<String>();
			for (String stringValue : values)
			{
				stringSet.add(stringValue);
			}

			return new ValidStringValueCheck(stringSet);
		}
		else if (checkType.equals(CHECK_TYPE_STRING_MUST_MATCH_EXISTING_PROFILE))
		{
			// Boolean.valueOf accepts "true" in any letter case. Any other text, for example
			// "false" or "yes", throws IllegalArgumentException, so this flag can only turn the
			// check on.
			if (Boolean.TRUE.equals(Boolean.valueOf(value)) == false)
			{
				throw new IllegalArgumentException();
			}

			return new StringMustMatchExistingProfileCheck();
		}
		else if (checkType.equals(CHECK_TYPE_MAX_INTEGER_VALUE))
		{
			return new MaximumIntegerValueCheck(Integer.parseInt(value));
		}
		else if (checkType.equals(CHECK_TYPE_MIN_INTEGER_VALUE))
		{
			return new MinimumIntegerValueCheck(Integer.parseInt(value));
		}
		else if (checkType.equals(CHECK_TYPE_VALID_INTEGER_VALUES))
		{
			String[] values = ValidityCheck.splitString(value);

			Set<Integer> integerSet = new HashSet<Integer>();
			for (String stringValue : values)
			{
				// Each part must parse as an int, or a NumberFormatException ends the whole call.
				integerSet.add(Integer.parseInt(stringValue));
			}

			return new ValidIntegerValueCheck(integerSet);
		}
		else if (checkType.equals(CHECK_TYPE_UNIQUE_IN_LIST))
		{
			if (Boolean.TRUE.equals(Boolean.valueOf(value)) == false)
			{
				throw new IllegalArgumentException();
			}

			// The path is handed to UniqueInListCheck, the only check built here from it. The
			// value again must be a true flag.
			return new UniqueInListCheck(path);
		}
		else
		{
			ManagedLog.w(LOG_TAG, "createValidityCheck() Invalid checkType error To " + checkType);
			throw new IllegalArgumentException();
		}
	}
}
