/*
 * A path/value/default settings row whose unique key depends only on its indexed path. The raw
 * path string is resolved through a cache shared by all instances of this class.
 */
package com.allaza.AGEphone.Settings.Database.Entries;

import android.util.SparseArray;

import com.allaza.AGEphone.Settings.Path.IndexedPath;

public class GlobalSettingsDatabaseEntry extends PathValueDefaultDatabaseEntry
{
	/**
	 * Keyed by row id and static, so it holds paths for as long as the class is loaded,
	 * independent of the caches kept by the other entry classes.
	 */
	private static SparseArray<IndexedPath> indexedPathCache	=	new SparseArray<IndexedPath>();
	
	public static UniqueKey createUniqueKey(final IndexedPath indexedPath)
	{
		final UniqueKey uniqueKey		=	new GlobalUniqueKey(indexedPath);
		
		return uniqueKey;
	}
	
	private final UniqueKey uniqueKey;

	public GlobalSettingsDatabaseEntry(	int id,
										String path,
										String value,
										String defaultValue)
	{
		// If the path cannot be resolved, the helper returns null and the base constructor throws
		// NullPointerException.
		super(id, createIndexedPathFromCache(id, path, indexedPathCache), value, defaultValue);
		
		// getPath() is read only after super() has stored the resolved path, so the key is built
		// from that path.
		this.uniqueKey		=	createUniqueKey(getPath());
	}

	@Override
	public UniqueKey getUniqueKey() 
	{
		return uniqueKey;
	}
	
	@Override
	public String toString()
	{
		return String.format("key: %s, value: %s, defaultValue: %s", uniqueKey.toString(), super.getValue(), super.getDefaultValue());
	}
}
