/*
 * Signals that no settings entry exists for a unique key, and keeps that key's text so collected
 * failures can report which keys were missing. Both constructors format the same message from the
 * key text.
 */
package com.allaza.AGEphone.Settings.Database.Entries;

import com.allaza.AGEphone.Settings.Exceptions;

public class EntryNotFoundException extends Exceptions.SettingBaseException
{

	private static final String MESSAGE_FORMAT = "Entry not found (%s)";
	private static final long serialVersionUID = -1431006116301881644L;
	private static final String LOG_TAG	=	EntryNotFoundException.class.getName();

	private final String uniqueKeyAsString;
	
	public EntryNotFoundException(UniqueKey uniqueKey) 
	{
		// uniqueKey.toString() runs before the base constructor, so a null key throws
		// NullPointerException at this point.
		super(generateMessage(uniqueKey.toString()),generateMessage(uniqueKey.toString()));
	
		this.uniqueKeyAsString	=	uniqueKey.toString();
	}
	
	public EntryNotFoundException(String uniqueKeyAsString)
	{
		super(generateMessage(uniqueKeyAsString),generateMessage(uniqueKeyAsString));
		
		this.uniqueKeyAsString	=	uniqueKeyAsString;
	}
	
	public String getUniqueKeyAsString()
	{
		return uniqueKeyAsString;
	}
	
	/**
	 * Inserts the key text into MESSAGE_FORMAT, so key text k gives "Entry not found (k)".
	 */
	private static String generateMessage(String uniqueKeyAsString)
	{
		return String.format(MESSAGE_FORMAT,uniqueKeyAsString);
	}

}
