/*
 * Row linking one profile to a template id, with its list position and a name chosen by the user.
 * Its unique key holds only the profile identifier's text, so a SettingsDatabaseEntryCollection
 * keeps at most one such link per profile. Equality and hashing cover the four data fields and
 * leave out the row id, because the base class is not consulted.
 */
package com.allaza.AGEphone.Settings.Database.Entries;

import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.google.common.base.Objects;

public class ProfilesToTemplatesDatabaseEntry extends SettingsDatabaseEntry
{
	public static UniqueKey createUniqueKey(final ProfileUniqueIdentifier profileUniqueId)
	{	
		// Calls toString() on the identifier, so a null identifier throws NullPointerException.
		// The constructor rejects null before calling this.
		final UniqueKey uniqueKey		=	new UniqueKey(new String[]{profileUniqueId.toString()});
		
		return uniqueKey;
	}
	
	private final ProfileUniqueIdentifier profileUniqueId;
	private final String templateId;
	private final int listOrder;
	private final String profileNameByUser;
	private final UniqueKey uniqueKey;
	
	public ProfilesToTemplatesDatabaseEntry(int id,
											ProfileUniqueIdentifier profileUniqueId,
											String templateId,
											int listOrder,
											String profileNameByUser)
	{
		super(id);
		
		// All three references are required. listOrder is a primitive int, so it needs no check.
		if(	(profileUniqueId == null)
			|| (templateId == null)
			|| (profileNameByUser == null))
		
		{
			throw new NullPointerException();
		}
		
		this.profileUniqueId	=	profileUniqueId;
		this.listOrder			=	listOrder;
		this.templateId			=	templateId;
		this.profileNameByUser	=	profileNameByUser;
		
		this.uniqueKey			=	createUniqueKey(this.profileUniqueId);
	}

	@Override
	public int hashCode()
	{
		// Hashes exactly the fields equals compares, with listOrder autoboxed, so equal entries
		// hash equally whatever their ids.
		return Objects.hashCode(	profileUniqueId,
									listOrder,
									templateId,
									profileNameByUser);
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
			if (obj == null || getClass() != obj.getClass())
			{
				result = false;
			}
			else
			{
				final
				ProfilesToTemplatesDatabaseEntry other = (ProfilesToTemplatesDatabaseEntry) obj;
				
				// Objects.equal boxes both listOrder ints and compares them with Integer.equals,
				// which gives the same result as ==.
				if (	!Objects.equal(profileUniqueId, other.profileUniqueId)
						|| !Objects.equal(listOrder, other.listOrder)
						|| !Objects.equal(templateId, other.templateId)
						|| !Objects.equal(profileNameByUser, other.profileNameByUser))
				{
					result = false;
				}
			}
		}
		
		return result;
	}

	public ProfileUniqueIdentifier getProfileUniqueId()
	{
		return profileUniqueId;
	}

	public int getListOrder()
	{
		return listOrder;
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

	public String getProfileNameByUser()
	{
		return profileNameByUser;
	}
}
