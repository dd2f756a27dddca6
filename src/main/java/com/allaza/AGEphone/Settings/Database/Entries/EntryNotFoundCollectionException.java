/*
 * Bundles several EntryNotFoundException instances into one exception whose message lists the key
 * text of each bundled failure, one per line. Callers then walk the individual failures by
 * iterating over the exception itself, through a wrapper around the stored list's iterator.
 */
package com.allaza.AGEphone.Settings.Database.Entries;

import com.allaza.AGEphone.Helper.UnmodifiableIterator;
import com.allaza.AGEphone.Settings.Exceptions;

import java.util.Iterator;
import java.util.List;

public class EntryNotFoundCollectionException extends Exceptions.SettingBaseException implements Iterable<EntryNotFoundException>
{

	private static final long serialVersionUID = -5589725898872498893L;
	
	private List<EntryNotFoundException> collectedExceptions;
	
	public EntryNotFoundCollectionException(List<EntryNotFoundException> collectedExceptions)
	{
		// The description is built twice, once for each base-constructor argument. It has to be a
		// static helper because nothing of this instance exists before super() returns.
		super(collectedExceptionDescription(collectedExceptions),collectedExceptionDescription(collectedExceptions));
		
		this.collectedExceptions	=	collectedExceptions;
	}
	
	@Override
	public Iterator<EntryNotFoundException> iterator() 
	{
		// only read access to the collected exceptions is allowed
		return new UnmodifiableIterator<EntryNotFoundException>(collectedExceptions.iterator());
	}

	/**
	 * Appends each exception's key text followed by a newline, so keys a and b give "a\nb\n". An
	 * empty list yields no text.
	 */
	private static String collectedExceptionDescription(List<EntryNotFoundException> collectedExceptions)
	{
		String result	=	"";
		
		for(EntryNotFoundException exception : collectedExceptions)
		{
			result	+=	exception.getUniqueKeyAsString()+"\n";
		}
		
		return result;
	}

}
