/*
 * Root of the settings row types: it holds the row id and requires each subclass to supply the
 * unique key under which SettingsDatabaseEntryCollection files the row.
 */
package com.allaza.AGEphone.Settings.Database.Entries;

import com.google.common.base.Objects;

public abstract class SettingsDatabaseEntry
{
	protected final int id;

	public SettingsDatabaseEntry(	int id)
	{
		this.id		=	id;
	}

	public int getId()
	{
		return id;
	}

	@Override
	public int hashCode()
	{
		// Hashes the id alone. Subclasses that call super.hashCode() mix the id into their own
		// hash, while those that don't ignore it.
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(final Object obj)
	{
		boolean result;
		
		if (this == obj)
		{
			result = true;
		}
		else
		{
			// An exact class match is required, so different entry types with the same id are
			// never equal.
			if (obj == null || getClass() != obj.getClass())
			{
				result = false;
			}
			else
			{
				final
				SettingsDatabaseEntry other	=	(SettingsDatabaseEntry) obj;
				
				result = Objects.equal(id, other.id);
			}
		}
		
		return result;
	}
	
	public abstract UniqueKey getUniqueKey();
}
