/*
 * Keeps default values for global settings in a hash map keyed by indexed path, so each path holds
 * at most one default. The typed addOrReplace overloads turn booleans and numbers into strings and
 * all funnel into the single-object overload, which overwrites without complaint.
 * addGlobalDefaultValue instead refuses a path that is already present. The two static methods
 * convert to and from GlobalSettings value collections, carrying each path and string value across
 * unchanged.
 */
package com.allaza.AGEphone.Settings.GlobalDefaultValues;

import com.allaza.AGEphone.Helper.UnmodifiableIterator;
import com.allaza.AGEphone.Settings.Database.Entries.DuplicateEntryException;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalUniqueKey;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GlobalDefaultValueCollection implements Iterable<GlobalDefaultValue> {
    /**
     * Lookup depends on IndexedPath's equals and hashCode, and iteration follows hash-map order
     * rather than insertion order.
     */
    private Map<IndexedPath, GlobalDefaultValue> globalDefaultValues = new HashMap<IndexedPath, GlobalDefaultValue>();

    /**
     * A later call for the same path replaces the earlier entry. A null argument fails with
     * NullPointerException as soon as its path is read.
     */
    public void addOrReplaceGlobalDefaultValue(GlobalDefaultValue globalDefaultValue) {
        IndexedPath path = globalDefaultValue.getPath();
        globalDefaultValues.put(path, globalDefaultValue);
    }

    public void addOrReplaceGlobalDefaultValue(IndexedPath indexedPath, String defaultValue) {
        GlobalDefaultValue globalDefaultValue = new GlobalDefaultValue(indexedPath, defaultValue);
        addOrReplaceGlobalDefaultValue(globalDefaultValue);
    }

    public void addOrReplaceGlobalDefaultValue(IndexedPath indexedPath, boolean defaultValue) {
        // String.valueOf stores the literal text of the value: true becomes "true", 1.5f becomes
        // "1.5" and 42L becomes "42".
        GlobalDefaultValue globalDefaultValue = new GlobalDefaultValue(indexedPath, String.valueOf(defaultValue));
        addOrReplaceGlobalDefaultValue(globalDefaultValue);
    }

    public void addOrReplaceGlobalDefaultValue(IndexedPath indexedPath, float defaultValue) {
        GlobalDefaultValue globalDefaultValue = new GlobalDefaultValue(indexedPath, String.valueOf(defaultValue));
        addOrReplaceGlobalDefaultValue(globalDefaultValue);
    }

    public void addOrReplaceGlobalDefaultValue(IndexedPath indexedPath, int defaultValue) {
        GlobalDefaultValue globalDefaultValue = new GlobalDefaultValue(indexedPath, String.valueOf(defaultValue));
        addOrReplaceGlobalDefaultValue(globalDefaultValue);
    }

    public void addOrReplaceGlobalDefaultValue(IndexedPath indexedPath, long defaultValue) {
        GlobalDefaultValue globalDefaultValue = new GlobalDefaultValue(indexedPath, String.valueOf(defaultValue));
        addOrReplaceGlobalDefaultValue(globalDefaultValue);
    }

    public GlobalDefaultValue removeGlobalDefaultValue(IndexedPath indexedPath) {
        // Returns the removed entry, or null if the path had no default.
        return globalDefaultValues.remove(indexedPath);
    }

    /**
     * Strict variant used when building from settings: a second entry with an equal path throws
     * RuntimeException instead of replacing the first.
     */
    public void addGlobalDefaultValue(GlobalDefaultValue globalDefaultValue) {
        IndexedPath path = globalDefaultValue.getPath();
        if(globalDefaultValues.containsKey(path)) {
            throw new RuntimeException(String.format("Global default value (%s) is defined multiple times", path));
        }

        globalDefaultValues.put(path, globalDefaultValue);
    }

    @Override
    public Iterator<GlobalDefaultValue> iterator() {
        // Exposes the map's values through UnmodifiableIterator rather than through the raw map
        // iterator.
        return new UnmodifiableIterator<GlobalDefaultValue>(globalDefaultValues.values().iterator());
    }

    public int size() {
        return globalDefaultValues.size();
    }

    public boolean containsEntry(IndexedPath indexedPath) {
        return globalDefaultValues.containsKey(indexedPath);
    }

    public GlobalDefaultValue getEntry(IndexedPath indexedPath) {
        return globalDefaultValues.get(indexedPath);
    }

    /**
     * A duplicate path in the source collection aborts the whole conversion with the
     * RuntimeException from addGlobalDefaultValue.
     */
    public static GlobalDefaultValueCollection fromGlobalSettingsValueCollection(GlobalSettings.GlobalSettingsValueCollection globalSettingsValueCollection) {
        GlobalDefaultValueCollection result = new GlobalDefaultValueCollection();
        for(GlobalSettings.GlobalSettingsValue value : globalSettingsValueCollection) {
            result.addGlobalDefaultValue(new GlobalDefaultValue(value.getPath(), value.getValue()));
        }

        return result;
    }

    public static GlobalSettings.GlobalSettingsValueCollection toGlobalSettingsValueCollection(GlobalDefaultValueCollection globalDefaultValueCollection) {
        GlobalSettings.GlobalSettingsValueCollection result = new GlobalSettings.GlobalSettingsValueCollection();
        for(GlobalDefaultValue defaultValue : globalDefaultValueCollection) {
            try {
                result.addGlobalSetting(defaultValue.getPath(), defaultValue.getDefaultValue());
            }
            catch(Exceptions.SettingConsistencyException e) {
                throw new DuplicateEntryException(new GlobalUniqueKey(defaultValue.getPath()));
            }
        }

        return result;
    }
}
