/*
 * Holds profile definitions keyed by their unique identifier and keeps a second list of the same
 * objects sorted by listIndex, which is what iteration returns. Add, remove and clear each change
 * both structures, and add and remove then re-sort the list, so the map and the list hold the same
 * definitions.
 */
package com.allaza.AGEphone.Settings.ProfileDefinitions;

import com.allaza.AGEphone.Helper.UnmodifiableIterator;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Database.Entries.UniqueKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProfileDefinitionCollection implements Iterable<ProfileDefinition>
{
	/**
	 * Keys are ProfileUniqueIdentifier instances, which are created once per string and compare by
	 * identity, so lookups need an identifier obtained through getOrCreate or get.
	 */
	private Map<ProfileUniqueIdentifier, ProfileDefinition> profileDefinitions = new HashMap<ProfileUniqueIdentifier, ProfileDefinition>();
	private List<ProfileDefinition> profileOrdering = new LinkedList<ProfileDefinition>();
	
	public void addProfileDefinition(ProfileDefinition profileDefinition)
	{
		// A definition whose identifier is already present is ignored, keeping the first one; the
		// list is still re-sorted.
		if(!profileDefinitions.containsKey(profileDefinition.getProfileUniqueId()))
		{
			profileDefinitions.put(profileDefinition.getProfileUniqueId(), profileDefinition);
			profileOrdering.add(profileDefinition);
		}
		
		resortOrdering();
	}
	
	public void clear()
	{
		profileDefinitions.clear();
		profileOrdering.clear();
	}
	
	// provide unmodifiable iterator to profile definition collection
	@Override
	public Iterator<ProfileDefinition> iterator()
	{
		return new UnmodifiableIterator<ProfileDefinition>(profileOrdering.iterator());
	}
	
	public int size()
	{
		return profileDefinitions.size();
	}
	
	public boolean isEmpty()
	{
		return profileDefinitions.isEmpty();
	}
	
	public boolean containsProfileDefinition(ProfileUniqueIdentifier profileUniqueId)
	{
		return profileDefinitions.containsKey(profileUniqueId);
	}
	
	public ProfileDefinition getProfileDefinition(ProfileUniqueIdentifier profileUniqueId)
	{
		return profileDefinitions.get(profileUniqueId);
	}
	
	public void removeProfileDefinition(ProfileUniqueIdentifier profileUniqueId) throws EntryNotFoundException
	{
		if(!profileDefinitions.containsKey(profileUniqueId))
		{
			throw new EntryNotFoundException(new UniqueKey(new String[]{profileUniqueId.toString()}));
		}
		profileDefinitions.remove(profileUniqueId);
		
		// The loop breaks right after removing, since continuing to iterate a LinkedList after a
		// structural change would throw ConcurrentModificationException.
		for (ProfileDefinition profileDefinition : profileOrdering)
		{
			if(profileDefinition.getProfileUniqueId().equals(profileUniqueId))
			{
				profileOrdering.remove(profileDefinition);
				break;
			}
		}
		
		resortOrdering();
	}
	
	private void resortOrdering()
	{
		// Collections.sort is stable, so definitions sharing a listIndex keep their insertion
		// order.
		Collections.sort(profileOrdering);
	}
}
