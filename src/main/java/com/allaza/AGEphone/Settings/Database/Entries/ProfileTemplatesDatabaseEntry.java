/*
 * Settings row holding the value of an indexed path within one template, with the path string
 * resolved through this class's own id-keyed cache. The unique key is a generic UniqueKey made
 * from the template id and the resolved path. Equality and hashing add the template id to the
 * parent's path and value.
 */
package com.allaza.AGEphone.Settings.Database.Entries;

import android.util.SparseArray;

import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.google.common.base.Objects;

public class ProfileTemplatesDatabaseEntry extends PathValueDatabaseEntry
{
	private static SparseArray<IndexedPath> indexedPathCache	=	new SparseArray<IndexedPath>();
	
	public static UniqueKey createUniqueKey(final String templateId,
											final IndexedPath indexedPath)
	{
		// Uses the plain UniqueKey with a one-element array, whereas TemplateSettingsDatabaseEntry
		// builds a TemplateUniqueKey from the same two inputs.
		final UniqueKey uniqueKey		=	new UniqueKey(new String[]{templateId}, indexedPath);
		
		return uniqueKey;
	}
	
	private final String templateId;
	private final UniqueKey uniqueKey;
	
	public ProfileTemplatesDatabaseEntry(	int id,
											String templateId,
											String path,
											String value)
	{
		super(id, createIndexedPathFromCache(id, path, indexedPathCache), value);
		
		// Checked only after super() has resolved the path, so a null template id still causes a
		// cache lookup before failing.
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
			ProfileTemplatesDatabaseEntry other = (ProfileTemplatesDatabaseEntry) obj;
			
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
}
