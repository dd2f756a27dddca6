package com.allaza.AGEphone.Settings.ElementDefinitions;

import com.allaza.AGEphone.Helper.UnmodifiableIterator;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalUniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileUniqueKey;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedExceptionCollection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stores a collection of SettingsElementDefinition objects, where lookup can be done by using attached unique path
 * string. Also makes sure, that only one path definition exists per path string.
 */
public class SettingsElementDefinitionCollection {
    private static final String LOG_TAG = "SettingsElementDefinitionCollection";

    /**
     * Global and profile definitions live in separate maps keyed by the basic path string. The
     * same path can therefore appear once in each map, and only duplicates within one map are
     * rejected.
     */
    private Map<String, SettingsElementDefinition> globalDefinitions;
    private Map<String, SettingsElementDefinition> profileDefinitions;

    public SettingsElementDefinitionCollection() {
        super();

        globalDefinitions = new HashMap<String, SettingsElementDefinition>();
        profileDefinitions = new HashMap<String, SettingsElementDefinition>();
    }

    /**
     * Adds a new global setting definition to collection. Every path can only be added once to the collection.
     * @throws NullPointerException if definition is null
     * @throws RuntimeException if path was already added to collection
     */
    public void addGlobalSettingsElementDefinition(SettingsElementDefinition definition) {
        if (definition == null) {
            throw new NullPointerException("Definition cannot be null");
        }

        if (globalDefinitions.containsKey(definition.getBasicPathString())) {
            throw new RuntimeException(String.format("Definition was defined multiple times \n(%s)", definition.getBasicPathString()));
        }

        globalDefinitions.put(definition.getBasicPathString(), definition);
    }

    /**
     * Adds a new profile setting definition to collection. Every path can only be added once to the collection.
     * @throws NullPointerException if definition is null
     * @throws RuntimeException if path was already added to collection
     */
    public void addProfileSettingsElementDefinition(SettingsElementDefinition definition) {
        if (definition == null) {
            throw new NullPointerException("Definition cannot be null");
        }

        if (profileDefinitions.containsKey(definition.getBasicPathString())) {
            throw new RuntimeException(String.format("Definition was defined multiple times \n(%s)", definition.getBasicPathString()));
        }

        profileDefinitions.put(definition.getBasicPathString(), definition);
    }

    /**
     * Unlike the add methods, an existing definition for the same path is silently replaced
     * instead of causing an exception.
     */
    public void addOrReplaceGlobalSettingsElementDefinition(SettingsElementDefinition definition) {
        if (definition == null) {
            throw new NullPointerException("Definition cannot be null");
        }

        globalDefinitions.put(definition.getBasicPathString(), definition);
    }

    /**
     * Replaces any profile definition with the same basic path string without complaint.
     */
    public void addOrReplaceProfileSettingsElementDefinition(SettingsElementDefinition definition) {
        if (definition == null) {
            throw new NullPointerException("Definition cannot be null");
        }

        profileDefinitions.put(definition.getBasicPathString(), definition);
    }

    /**
     * Returns a definition stored in global definitions for given path, falling back to profile definitions, or null
     * if no definition was found.
     */
    public SettingsElementDefinition getSettingsElementDefinition(String path) {
        // A global definition takes precedence when the path exists in both maps. The profile
        // definition is only seen on a global miss.
        SettingsElementDefinition settingsElementDefinition = globalDefinitions.get(path);

        if (settingsElementDefinition == null) {
            settingsElementDefinition = profileDefinitions.get(path);
        }

        return settingsElementDefinition;
    }

    /**
     * Returns a definition stored in global definitions for given path or null if no definition was found.
     */
    public SettingsElementDefinition getGlobalSettingsElementDefinition(String path) {
        return globalDefinitions.get(path);
    }

    /**
     * Returns a definition stored in profile definitions for given path or null if no definition was found.
     */
    public SettingsElementDefinition getProfileSettingsElementDefinition(String path) {
        return profileDefinitions.get(path);
    }

    /**
     * Returns an iterable which can be used to iterate over the global definitions list.
     */
    public Iterable<SettingsElementDefinition> getGlobalDefinitionIterator() {
        // Each iterator() call wraps the live map values, so later additions are visible. Adding a
        // definition during iteration makes the HashMap iterator throw
        // ConcurrentModificationException. Iteration order is unspecified.
        return new Iterable<SettingsElementDefinition>() {
            @Override
            public Iterator<SettingsElementDefinition> iterator() {
                return new UnmodifiableIterator<SettingsElementDefinition>(globalDefinitions.values().iterator());
            }
        };
    }

    /**
     * Returns an iterable which can be used to iterate over the profile definitions list.
     */
    public Iterable<SettingsElementDefinition> getProfileDefinitionIterator() {
        return new Iterable<SettingsElementDefinition>() {
            @Override
            public Iterator<SettingsElementDefinition> iterator() {
                return new UnmodifiableIterator<SettingsElementDefinition>(profileDefinitions.values().iterator());
            }
        };
    }


    /**
     * Lookup uses the basic path, so every index of the same list element shares one definition.
     * Only the global map is searched. A path defined just for profiles raises
     * SettingNotFoundException here, even though getSettingsElementDefinition would find it.
     */
    public void checkGlobalElementValidity(IndexedPath indexedPath, String value, SettingsAccessor settingsAccessor, GlobalSettings.GlobalSettingsValueCollection globalSettings) throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException {

        BasicPath basicPath = indexedPath.getBasicPath();

        SettingsElementDefinition definition = globalDefinitions.get(basicPath.getPathAsString());

        if (definition == null) {
            throw new Exceptions.SettingNotFoundException(new GlobalUniqueKey(indexedPath), "Path is not defined as global setting", String.format("Path is not defined as global setting (%s)", basicPath.getPathAsString()));
        }

        definition.checkGlobalSettingValidity(indexedPath, value, settingsAccessor, globalSettings);
    }

    /**
     * Only the profile map is searched. A path defined just globally raises
     * SettingNotFoundException, keyed by the profile and the indexed path.
     */
    public void checkProfileElementValidity(ProfileUniqueIdentifier profileUniqueId, IndexedPath indexedPath, String value, SettingsAccessor settingsAccessor, ProfileSettings.ProfileSettingsValueCollection profileSettings) throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException {

        BasicPath basicPath = indexedPath.getBasicPath();

        SettingsElementDefinition definition = profileDefinitions.get(basicPath.getPathAsString());

        if (definition == null) {
            throw new Exceptions.SettingNotFoundException(new ProfileUniqueKey(profileUniqueId, indexedPath), "Path is not defined as profile setting", String.format("Path is not defined as profile setting (%s)", basicPath.getPathAsString()));
        }

        definition.checkProfileSettingValidity(profileUniqueId, indexedPath, value, settingsAccessor, profileSettings);
    }
}
