/*
 * Unchecked exception for an entry added under a unique key that is already in use, with the key's
 * string form in the message.
 */
package com.allaza.AGEphone.Settings.Database.Entries;

/**
 * Thrown when an entry is added under a unique key that is already in use.
 */
public class DuplicateEntryException extends RuntimeException
{
    private static final long serialVersionUID = -5121837785224914466L;

    public DuplicateEntryException(UniqueKey uniqueKey)
    {
        // The message is built from uniqueKey.toString(), so a null key makes this constructor
        // throw NullPointerException.
        super(String.format("Duplicate entry (%s)", uniqueKey.toString()));
    }
}
