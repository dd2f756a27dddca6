/*
 * Settings row holding the value of an indexed path within one profile. The path string is
 * resolved through this class's own id-keyed cache. The unique key combines the profile identifier
 * with the resolved path, so the same path in two profiles gives two different keys. Equality and
 * hashing add the profile identifier to the parent's path and value.
 */
package com.allaza.AGEphone.Settings.Database.Entries;

import android.util.SparseArray;

import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.google.common.base.Objects;

public class ProfileSettingsDatabaseEntry extends PathValueDatabaseEntry
{
	/**
	 * Kept separate from the other entry classes' caches, so the same id used by another entry
	 * class does not share a cached path.
	 */
	private static SparseArray<IndexedPath> indexedPathCache	=	new SparseArray<IndexedPath>();
	
	public static UniqueKey createUniqueKey(final ProfileUniqueIdentifier profileUniqueId,
											final IndexedPath indexedPath)
	{
		final UniqueKey uniqueKey		=	new ProfileUniqueKey(profileUniqueId, indexedPath);
		
		return uniqueKey;
	}
	
	private final ProfileUniqueIdentifier profileUniqueId;
	private final UniqueKey uniqueKey;
	
	public ProfileSettingsDatabaseEntry(int id,
										ProfileUniqueIdentifier profileUniqueId,
										String path,
										String value)
	{
		// Path resolution has to happen inside the super() argument because no statement may
		// precede it, so the profile null check only runs after the cache is consulted.
		super(id, createIndexedPathFromCache(id, path, indexedPathCache), value);
		
		if(profileUniqueId == null)
		{
			throw new NullPointerException();
		}
		
		this.profileUniqueId		=	profileUniqueId;
		
		// Built once, from final fields, so the key cannot drift from the entry's profile and
		// path.
		this.uniqueKey			=	createUniqueKey(this.profileUniqueId,
													getPath());
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals, which adds the profile identifier to the parent's comparison.
		return super.hashCode() * 31
								+ Objects.hashCode(profileUniqueId);
	}

	@Override
	public boolean equals(final Object obj)
	{
		boolean result	=	false;
		
		if (this == obj)
		{
			result = true;
		}
		else if (obj == null || getClass() != obj.getClass())
		{
			result = false;
		}
		else if (!super.equals(obj))
		{
			result = false;
		}
		else
		{
			final
			ProfileSettingsDatabaseEntry other = (ProfileSettingsDatabaseEntry) obj;
			
			result = Objects.equal(profileUniqueId, other.profileUniqueId);
		}
		
		return result;
	}

	public ProfileUniqueIdentifier getProfileUniqueId()
	{
		return profileUniqueId;
	}

	@Override
	public UniqueKey getUniqueKey() 
	{
		return uniqueKey;
	}

	@Override
	public String toString()
	{
		return String.format("key: %s, value: %s", uniqueKey.toString(), super.getValue());
	}
}
