/*
 * Adds a default value to a path/value settings row. A null default becomes empty text, and the
 * default joins the parent's path and value in equality and hashing.
 */
package com.allaza.AGEphone.Settings.Database.Entries;

import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.google.common.base.Objects;

public abstract class PathValueDefaultDatabaseEntry extends PathValueDatabaseEntry
{
	private final String defaultValue;
	
	public PathValueDefaultDatabaseEntry(	int id,
											IndexedPath path,
											String value,
											String defaultValue)
	{
		super(id, path, value);
		
		this.defaultValue		=	(defaultValue == null) ? new String("") : defaultValue;
	}

	@Override
	public int hashCode()
	{
		// Mixes the parent's path/value hash with the default's, keeping hashCode consistent with
		// equals, which also compares the default.
		return super.hashCode() * 31
								+ Objects.hashCode(defaultValue);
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
			PathValueDefaultDatabaseEntry other = (PathValueDefaultDatabaseEntry) obj;
			
			result = Objects.equal(defaultValue, other.defaultValue);
		}
		
		return result;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}
}
