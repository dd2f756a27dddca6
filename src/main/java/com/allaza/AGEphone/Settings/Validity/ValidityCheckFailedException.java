/*
 * Exception raised when a value fails a validity check. It carries the failing check, the key of
 * the failed setting, the rejected value, and separate user and internal descriptions. Both
 * descriptions also go to the superclass constructor, and the getters return the copies kept here.
 */
package com.allaza.AGEphone.Settings.Validity;

import com.allaza.AGEphone.BasicExceptions;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalUniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.UniqueKey;
import com.allaza.AGEphone.Settings.Path.IndexedPath;

public class ValidityCheckFailedException extends BasicExceptions.AGEphoneBasicCheckedException
{
	private static final long serialVersionUID = 3436467727787290916L;

	/**
	 * The check that rejected the value. It is not part of toString.
	 */
	private ValidityCheck validityCheckThatFailed;
	private UniqueKey pathThatFailed;
	private String valueThatFailed;
	private String userErrorDescription;
	private String internalErrorDescription;

	public ValidityCheckFailedException(ValidityCheck validityCheckThatFailed, UniqueKey pathThatFailed, String valueThatFailed, String userErrorDescription, String internalErrorDescription)
	{
		super(userErrorDescription, internalErrorDescription);
		this.validityCheckThatFailed = validityCheckThatFailed;
		this.pathThatFailed = pathThatFailed;
		this.valueThatFailed = valueThatFailed;
		this.userErrorDescription = userErrorDescription;
		this.internalErrorDescription = internalErrorDescription;
	}

	/**
	 * Convenience constructor for callers that have only a path. It always records a global key,
	 * so profile failures must use the UniqueKey constructor.
	 */
	public ValidityCheckFailedException(ValidityCheck validityCheckThatFailed, IndexedPath indexedPathThatFailed, String valueThatFailed, String userErrorDescription, String internalErrorDescription)
	{
		super(userErrorDescription, internalErrorDescription);
		this.validityCheckThatFailed = validityCheckThatFailed;
		this.pathThatFailed = new GlobalUniqueKey(indexedPathThatFailed);
		this.valueThatFailed = valueThatFailed;
		this.userErrorDescription = userErrorDescription;
		this.internalErrorDescription = internalErrorDescription;
	}

	public ValidityCheck getValidityCheckThatFailed()
	{
		return validityCheckThatFailed;
	}

	public UniqueKey getPathThatFailed()
	{
		return this.pathThatFailed;
	}

	public String getValueThatFailed()
	{
		return this.valueThatFailed;
	}

	@Override
	public String getUserErrorDescription()
	{
		return this.userErrorDescription;
	}

	@Override
	public String getInternalErrorDescription()
	{
		return this.internalErrorDescription;
	}

	/**
	 * Format: (pathThatFailed="…", valueThatFailed="…", userErrorDescription="…",
	 * internalErrorDescription="…").
	 */
	@Override
	public String toString()
	{
		String result = "";
		result += "(pathThatFailed=\"" + this.pathThatFailed.toString() + "\", ";
		result += "valueThatFailed=\"" + this.valueThatFailed + "\", ";
		result += "userErrorDescription=\"" + this.userErrorDescription + "\", ";
		result += "internalErrorDescription=\"" + this.internalErrorDescription + "\")";

		return result;
	}
}
