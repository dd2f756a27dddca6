/*
 * Base for settings rows that pair an indexed settings path with a text value. Subclasses resolve
 * their raw path string through createIndexedPathFromCache, passing their own per-class cache, as
 * an argument to this constructor. The constructor rejects a null path and replaces a null value
 * with empty text. Equality and hashing use only path and value, not the row id, and the typed
 * getters parse the value on every call.
 */
package com.allaza.AGEphone.Settings.Database.Entries;

import android.util.SparseArray;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.Validity.DataTypeCheck;
import com.google.common.base.Objects;

public abstract class PathValueDatabaseEntry extends SettingsDatabaseEntry
{
	private static final String LOG_TAG	=	PathValueDatabaseEntry.class.getName();
	
	/**
	 * The cache is keyed by id. The path string is parsed on a miss and when the cached path is
	 * not the given one (a database created anew gives its ids to other paths).
	 */
	static IndexedPath createIndexedPathFromCache(	final int id,
													final String path,
													final SparseArray<IndexedPath> indexedPathCache) 
	{
		IndexedPath indexedPath	=	indexedPathCache.get(id);
		
		if(indexedPath == null || !indexedPath.getPathAsString().equals(path))
		{
			try
			{
				// Resolution splits the indexed string into its basic path and its list indices,
				// looks up the basic path through the settings accessor, then binds the indices to
				// it.
				final String 	basicPathString			=	IndexedPath.convertToBasicPathString(path);
				final int[]		indices					=	IndexedPath.retrieveListIndicesFromIndexedPathString(path);
				
				final BasicPath	basicPath				=	ApplicationBase.getSettingsAccessor().getBasicPath(basicPathString);
				
				indexedPath		=	basicPath.createIndexedPath(indices);
				
				// Overwrites whatever path was cached under this id before.
				indexedPathCache.put(id, indexedPath);
			}
			catch (Exceptions.SettingBaseException e)
			{
				// The failure is reported as a critical error and not rethrown. The null result
				// then makes the PathValueDatabaseEntry constructor throw NullPointerException.
				ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
				indexedPath	=	null;
			}
		}
		
		return indexedPath;
	}
	
	private final IndexedPath		path;
	private final String			value;
	
	public PathValueDatabaseEntry(	int id,
									IndexedPath path,
									String value)
	{
		super(id);
		
		if(path == null)
		{
			throw new NullPointerException();
		}
		
		if(value == null)
		{
			value		=	new String("");
			ManagedLog.w(LOG_TAG, "value was null, using empty String");
		}
		
		this.path			=	path;
		this.value			=	value;
	}

	@Override
	public int hashCode()
	{
		// Matches equals: both look only at path and value, so two rows with different ids but the
		// same path and value are equal and hash alike.
		return Objects.hashCode(	path,
									value);
	}

	@Override
	public boolean equals(final Object obj)
	{
		boolean result	=	true;
		
		if (this == obj)
		{
			result = true;
		}
		else
		{
			// Comparing getClass() means an entry never equals an instance of another subclass,
			// even when path and value match.
			if (obj == null || getClass() != obj.getClass())
			{
				result = false;
			}
			else
			{
				final
				PathValueDatabaseEntry other = (PathValueDatabaseEntry) obj;
				
				if (	!Objects.equal(path, other.path)
						|| !Objects.equal(value, other.value))
				{
					result = false;
				}
			}
		}
		
		return result;
	}

	public IndexedPath getPath()
	{
		return path;
	}

	public String getValue()
	{
		return value;
	}
	
	public String getStringValue()
	{
		return value;
	}
	
	public boolean getBooleanValue() throws ProfileSettings.InvalidConversionException
	{
		// Boolean.parseBoolean returns false for any text other than "true", so the check first
		// rejects values DataTypeCheck does not accept as boolean.
		if(!DataTypeCheck.checkIfStringIsBoolean(value))
		{
			throw new ProfileSettings.InvalidConversionException();
		}
		
		return Boolean.parseBoolean(value);
	}
	
	public int getIntValue() throws ProfileSettings.InvalidConversionException
	{
		try
		{
			// "42" gives 42, while "4.2", empty text or a number beyond int range throws
			// NumberFormatException, which is turned into InvalidConversionException.
			return Integer.parseInt(value);
		}
		catch(final NumberFormatException e)
		{
			throw new ProfileSettings.InvalidConversionException();
		}
	}
}
