/*
 * Groups several ValidityCheckFailedExceptions into one throwable. It takes its own descriptions
 * from the first entry and exposes the entries through iteration, size and a line-per-entry
 * toString.
 */
package com.allaza.AGEphone.Settings.Validity;

import com.allaza.AGEphone.Helper.UnmodifiableIterator;
import com.allaza.AGEphone.Settings.Exceptions;

import java.util.Iterator;
import java.util.List;

public class ValidityCheckFailedExceptionCollection extends Exceptions.SettingBaseException implements Iterable<ValidityCheckFailedException>
{
	private static final long serialVersionUID = 7325222605418594938L;

	private List<ValidityCheckFailedException> collectedExceptions;

	/**
	 * The list must be non-empty, since get(0) supplies the descriptions. The list is stored by
	 * reference, so later changes to it show through here.
	 */
	public ValidityCheckFailedExceptionCollection(List<ValidityCheckFailedException> collectedExceptions)
	{
		super(collectedExceptions.get(0).getUserErrorDescription(), collectedExceptions.get(0).getInternalErrorDescription());
		this.collectedExceptions = collectedExceptions;
	}

	@Override
	public Iterator<ValidityCheckFailedException> iterator()
	{
		// Returns the list's iterator wrapped in UnmodifiableIterator instead of handing it out
		// directly.
		return new UnmodifiableIterator<ValidityCheckFailedException>(this.collectedExceptions.iterator());
	}

	@Override
	public String toString()
	{
		String result = "";
		for (ValidityCheckFailedException exception : this.collectedExceptions)
		{
			// Each entry ends with "\r\n", so the text also ends with a line break.
			result += exception.toString() + "\r\n";
		}

		return result;
	}

	public int size()
	{
		return this.collectedExceptions.size();
	}
}
