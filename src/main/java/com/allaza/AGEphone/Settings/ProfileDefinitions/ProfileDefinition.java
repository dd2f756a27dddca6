/*
 * Immutable description of one user profile: its identifier, the template it was made from, two
 * list positions and the name the user gave it. The constructor rejects null object fields, so
 * equals and hashCode, which use all five fields, never meet nulls. Ordering uses only listIndex,
 * so two definitions that differ elsewhere but share a listIndex compare as 0 while equals reports
 * them as different.
 */
package com.allaza.AGEphone.Settings.ProfileDefinitions;

import com.google.common.base.Objects;

public class ProfileDefinition implements Comparable<ProfileDefinition>
{
	private final ProfileUniqueIdentifier profileUniqueId;
	private final String templateId;
	private final int listOrder;
	private final int listIndex;
	private final String profileNameByUser;
	
	public ProfileDefinition(ProfileUniqueIdentifier profileUniqueId, String templateId, int listOrder, int listIndex, String profileNameByUser)
	{
		// The int fields need no check; a null here throws before any field is set.
		if (profileUniqueId == null || templateId == null || profileNameByUser == null)
		{
			throw new NullPointerException();
		}
		this.profileUniqueId = profileUniqueId;
		this.templateId = templateId;
		this.listOrder = listOrder;
		this.listIndex = listIndex;
		this.profileNameByUser = profileNameByUser;
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hashCode(profileUniqueId, templateId, listOrder, listIndex, profileNameByUser);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		
		ProfileDefinition other = (com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition) obj;
		
		boolean retVal;
		retVal = Objects.equal(profileUniqueId, other.profileUniqueId);
		retVal = retVal && Objects.equal(templateId, other.templateId);
		retVal = retVal && Objects.equal(listOrder, other.listOrder);
		retVal = retVal && Objects.equal(listIndex, other.listIndex);
		retVal = retVal && Objects.equal(profileNameByUser, other.profileNameByUser);
		
		return retVal;
	}
	
	@Override
	public int compareTo(ProfileDefinition another)
	{
		// Negative, zero or positive by listIndex alone; for example indexes 2 and 5 give -3, so
		// the first sorts ahead, and listOrder plays no part.
		return listIndex - another.listIndex;
	}

	@Override
	public String toString()
	{
		return String.format("ProfileDefinition(profileUniqueId: %s, templateId: %s, profileNameByUser: %s, listIndex: %d, listOrder: %d)", profileUniqueId, templateId, profileNameByUser, listIndex, listOrder);
	}

	public ProfileUniqueIdentifier getProfileUniqueId()
	{
		return profileUniqueId;
	}
	public String getTemplateId()
	{
		return templateId;
	}
	public int getListOrder()
	{
		return listOrder;
	}
	public int getListIndex()
	{
		return listIndex;
	}
	public String getProfileNameByUser()
	{
		return profileNameByUser;
	}
}
