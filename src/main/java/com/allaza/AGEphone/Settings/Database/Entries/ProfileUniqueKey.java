/*
 * Unique key of a profile setting: the fixed prefix "Profiles" and the profile's id come before
 * the setting's indexed path. The static toString builds the same prefixes, so a key string can be
 * computed without creating a key object. createKeyPrefixes is the single place that defines the
 * prefix order, and the constructor and toString must both use it to stay equal.
 */
package com.allaza.AGEphone.Settings.Database.Entries;

import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;

/**
 * Unique key of a profile setting: Profiles.ProfileId.Path
 */
public class ProfileUniqueKey extends UniqueKey
{
    private static final String PROFILES_PREFIX = "Profiles";

    public ProfileUniqueKey(ProfileUniqueIdentifier profileUniqueId, IndexedPath indexedPath)
    {
        super(createKeyPrefixes(profileUniqueId), indexedPath);
    }

    /**
     * Returns the same string as toString() of a key created from the specified parameters.
     */
    public static String toString(ProfileUniqueIdentifier profileUniqueId, IndexedPath indexedPath)
    {
        // Goes through UniqueKey.toString with the same prefixes the constructor uses, which is
        // what keeps the two results equal.
        return UniqueKey.toString(createKeyPrefixes(profileUniqueId), indexedPath);
    }

    private static String[] createKeyPrefixes(ProfileUniqueIdentifier profileUniqueId)
    {
        // profileUniqueId.toString() is called directly, so a null id throws NullPointerException.
        return new String[]{PROFILES_PREFIX, profileUniqueId.toString()};
    }
}
