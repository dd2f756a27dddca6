/*
 * Base type for settings path objects compared by their string form, plus static helpers that turn
 * SettingPaths enum constants into IndexedPath values through a SettingsAccessor. The single-path
 * lookups memoize results in two process-wide SparseArrays keyed by enum ordinal. They fill lazily
 * on first request, and no method here clears them. The remaining helpers split a path string on
 * SettingsPathConstants.PATH_SEPARATOR and join elements back with it.
 */
package com.allaza.AGEphone.Settings.Path;

import android.util.SparseArray;

import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.SettingsAccessor;

import java.util.HashMap;
import java.util.Map;

public abstract class SettingsPath
{
    /**
     * Shared by all callers. The first accessor that resolves a given constant fills the slot, and
     * later calls return that result even when passed a different accessor.
     */
    private static SparseArray<IndexedPath> globalIndexedPathIdCache = new SparseArray<IndexedPath>();

    private static SparseArray<IndexedPath> profileIndexedPathIdCache = new SparseArray<IndexedPath>();

    /**
     * equals and hashCode read this field, so changing it while the object is a key in a
     * hash-based collection makes later lookups miss it.
     */
    protected String pathAsString;

    /**
     * Package-private, so only classes in this package can subclass this abstract type.
     */
    SettingsPath(String pathAsString)
    {
        this.pathAsString = pathAsString;
    }

    public String getPathAsString()
    {
        return pathAsString;
    }

    /**
     * Any two SettingsPath objects with equal strings are equal, even if they are different
     * subclasses. pathAsString must be non-null, since equals is called on it.
     */
    @Override
    public boolean equals(Object other)
    {
        boolean result;
        if (this == other)
        {
            result = true;
        }
        else if (!(other instanceof SettingsPath))
        {
            result = false;
        }
        else
        {
            result = pathAsString.equals(((SettingsPath) other).getPathAsString());
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        return pathAsString.hashCode();
    }

    public static String get(SettingPaths.GlobalSettingPath globalSettingPath)
    {
        return globalSettingPath.getPath();
    }

    public static String get(SettingPaths.ProfileSettingPath profileSettingPath)
    {
        return profileSettingPath.getPath();
    }

    public static IndexedPath getIndexedPath(SettingsAccessor settingsAccessor,
                                             SettingPaths.GlobalSettingPath globalSettingPath)
            throws SettingPathInconsistencyException, EntryNotFoundException
    {
        // SparseArray.get returns null for a missing key. A null the accessor returned earlier
        // also reads back as null here, so such a constant is looked up again on every call.
        IndexedPath indexedPath = globalIndexedPathIdCache.get(globalSettingPath.ordinal());
        if (indexedPath == null)
        {
            // If the accessor throws, the put below is skipped, so failures are never cached and
            // the next call retries.
            indexedPath = settingsAccessor.getIndexedPath(globalSettingPath.getPath());

            globalIndexedPathIdCache.put(globalSettingPath.ordinal(), indexedPath);
        }

        return indexedPath;
    }

    public static IndexedPath getIndexedPath(SettingsAccessor settingsAccessor,
                                             SettingPaths.ProfileSettingPath profileSettingPath)
            throws SettingPathInconsistencyException, EntryNotFoundException
    {
        // Same memo scheme as the global overload, but with its own array, so equal ordinals from
        // the two enums never collide.
        IndexedPath indexedPath = profileIndexedPathIdCache.get(profileSettingPath.ordinal());
        if (indexedPath == null)
        {
            indexedPath = settingsAccessor.getIndexedPath(profileSettingPath.getPath());

            profileIndexedPathIdCache.put(profileSettingPath.ordinal(), indexedPath);
        }

        return indexedPath;
    }

    public static Map<SettingPaths.GlobalSettingPath, IndexedPath> getIndexedPaths(
            SettingsAccessor settingsAccessor, SettingPaths.GlobalSettingPath... globalSettingPaths)
            throws SettingPathInconsistencyException, EntryNotFoundException
    {
        Map<SettingPaths.GlobalSettingPath, IndexedPath> result = new HashMap<SettingPaths.GlobalSettingPath, IndexedPath>(
                globalSettingPaths.length);

        for (SettingPaths.GlobalSettingPath globalSettingPath : globalSettingPaths)
        {
            // Delegates to the accessor's enum overload rather than to this class's cached
            // getIndexedPath. An empty argument list yields an empty map, and a repeated constant
            // leaves one entry. The first exception aborts the whole call, and no partial map is
            // returned.
            IndexedPath indexedPath = settingsAccessor.getIndexedPath(globalSettingPath);

            result.put(globalSettingPath, indexedPath);
        }

        return result;
    }

    public static Map<SettingPaths.ProfileSettingPath, IndexedPath> getIndexedPaths(
            SettingsAccessor settingsAccessor, SettingPaths.ProfileSettingPath... profileSettingPaths)
            throws SettingPathInconsistencyException, EntryNotFoundException
    {
        Map<SettingPaths.ProfileSettingPath, IndexedPath> result = new HashMap<SettingPaths.ProfileSettingPath, IndexedPath>(
                profileSettingPaths.length);

        for (SettingPaths.ProfileSettingPath profileSettingPath : profileSettingPaths)
        {
            IndexedPath indexedPath = settingsAccessor.getIndexedPath(profileSettingPath);

            result.put(profileSettingPath, indexedPath);
        }

        return result;
    }

    public static String[] splitStringPath(String path)
    {
        // String.split treats the separator as a regular expression and drops trailing empty
        // elements, so a path ending in the separator splits the same as one without it.
        String[] pathStringElements = path.split(SettingsPathConstants.PATH_SEPARATOR);

        return pathStringElements;
    }

    public static String combineStringPath(String[] splitPath)
    {
        return combineStringPath(splitPath, splitPath.length);
    }

    /**
     * Joins the first length elements with the separator, e.g. {"A","B","C"} with length 2 gives
     * "A" + separator + "B". length 0 gives "", and length must not exceed splitPath.length.
     */
    public static String combineStringPath(String[] splitPath, int length)
    {
        String result;
        if (length == 0)
        {
            result = "";
        }
        else
        {
            result = splitPath[0];

            for (int i = 1; i < length; ++i)
            {
                result += SettingsPathConstants.PATH_SEPARATOR + splitPath[i];
            }
        }

        return result;
    }
}
