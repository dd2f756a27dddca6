/*
 * Settings row holding the value of an indexed path within one template, keyed by template id plus
 * path through TemplateUniqueKey. One constructor resolves a path string through this class's
 * id-keyed cache. The other takes an already resolved IndexedPath and leaves the cache untouched.
 * Equality and hashing add the template id to the parent's path and value.
 */
package com.allaza.AGEphone.Settings.Database.Entries;

import android.util.SparseArray;

import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.google.common.base.Objects;

public class TemplateSettingsDatabaseEntry extends PathValueDatabaseEntry
{
	private static SparseArray<IndexedPath> indexedPathCache	=	new SparseArray<IndexedPath>();
	
	public static UniqueKey createUniqueKey(final String templateId,
											final IndexedPath indexedPath)
	{
		final UniqueKey uniqueKey		=	new TemplateUniqueKey(templateId, indexedPath);
		
		return uniqueKey;
	}
	
	private final String templateId;
	private final UniqueKey uniqueKey;
	
	public TemplateSettingsDatabaseEntry(	int id,
											String templateId,
											String path,
											String value)
	{
		// A path that fails to resolve yields null here, and the base constructor then throws
		// NullPointerException.
		super(id, createIndexedPathFromCache(id, path, indexedPathCache), value);
		
		if(templateId == null)
		{
			throw new NullPointerException();
		}
		
		this.templateId			=	templateId;
		
		this.uniqueKey			=	createUniqueKey(this.templateId,
													getPath());
	}
	
	public TemplateSettingsDatabaseEntry(	int id,
											String templateId,
											IndexedPath indexedPath,
											String value)
	{
		// Skips the cache entirely, and a null indexedPath throws NullPointerException in the base
		// constructor.
		super(id, indexedPath, value);
		
		if(templateId == null)
		{
			throw new NullPointerException();
		}
		
		this.templateId			=	templateId;
		
		this.uniqueKey			=	createUniqueKey(this.templateId,
													getPath());
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals, which adds templateId to the parent's path and value.
		return super.hashCode() * 31
								+ Objects.hashCode(templateId);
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
			TemplateSettingsDatabaseEntry other = (TemplateSettingsDatabaseEntry) obj;
			
			result = Objects.equal(templateId, other.templateId);
		}
		
		return result;
	}

	public String getTemplateId()
	{
		return templateId;
	}

	@Override
	public UniqueKey getUniqueKey() 
	{
		return uniqueKey;
	}

	@Override
	public String toString()
	{
		// Prints the key and value only, since this row type carries no default value.
		return String.format("key: %s, value: %s", uniqueKey.toString(), super.getValue());
	}
}
