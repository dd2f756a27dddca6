package com.allaza.AGEphone.Settings.ProfileDefinitions;

import java.util.HashMap;
import java.util.Map;

// wrapper for a profile unique identifier (preventing invalid profile unique id strings)
public class ProfileUniqueIdentifier implements Comparable<ProfileUniqueIdentifier>
{
	/**
	 * Holds one instance per string, so equal ids are the same object. equals is not overridden,
	 * so this interning is what makes two equal ids compare equal.
	 */
	private static Map<String,ProfileUniqueIdentifier> cache = new HashMap<String,ProfileUniqueIdentifier>();
	
	/**
	 * Must stay below cache, since static fields initialize in textual order and getOrCreate reads
	 * cache.
	 */
	public static final ProfileUniqueIdentifier INVALID_PROFILE_UNIQUE_ID = ProfileUniqueIdentifier.getOrCreate("");

	private final String uniqueStringRepresentation;
	
	private ProfileUniqueIdentifier(String uniqueStringRepresentation)
	{
		this.uniqueStringRepresentation = uniqueStringRepresentation;
	}

	@Override
	public String toString()
	{
		return uniqueStringRepresentation;
	}
	
	@Override
	public int compareTo(ProfileUniqueIdentifier another)
	{
		return this == another ? 0 : this.uniqueStringRepresentation.compareTo(another.uniqueStringRepresentation);
	}

	public static ProfileUniqueIdentifier getOrCreate(Integer databaseId, String templateId)
	{
		if(databaseId == null) throw new NullPointerException();
		if(templateId == null) throw new NullPointerException();
		
		// For example, databaseId 42 and templateId "abc" give "42_abc".
		String uniqueStringRepresentation = String.format("%s_%s", databaseId, templateId);
		return getOrCreate(uniqueStringRepresentation);
	}
	
	public static ProfileUniqueIdentifier getOrCreate(String uniqueStringRepresentation)
	{
		if(uniqueStringRepresentation == null) throw new NullPointerException();
		
		ProfileUniqueIdentifier result = cache.get(uniqueStringRepresentation);
		if(result == null)
		{
			// create a new profile unique identifier
			// (which is created once for each unique string representation)
			result = new ProfileUniqueIdentifier(uniqueStringRepresentation);
			cache.put(uniqueStringRepresentation, result);
		}
		
		return result;
	}

	// get profile unique identifier from unique string representation
	// (if unique string representation is unknown, return INVALID_PROFILE_UNIQUE_ID)
	public static ProfileUniqueIdentifier get(String uniqueStringRepresentation)
	{
		// Never creates an entry. HashMap.get also returns null for a null key, so null maps to
		// INVALID_PROFILE_UNIQUE_ID.
		ProfileUniqueIdentifier result = cache.get(uniqueStringRepresentation);
		if(result == null)
		{
			result = INVALID_PROFILE_UNIQUE_ID;
		}
		
		return result;
	}
}
