/*
 * Unique key of a global setting, consisting only of the setting's indexed path with no prefixes.
 */
package com.allaza.AGEphone.Settings.Database.Entries;

import com.allaza.AGEphone.Settings.Path.IndexedPath;

/**
 * Unique key of a global setting: its indexed path.
 */
public class GlobalUniqueKey extends UniqueKey
{
    public GlobalUniqueKey(IndexedPath indexedPath)
    {
        super(indexedPath);
    }
}
