package com.allaza.AGEphone.Settings;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundCollectionException;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalUniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.TemplateSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.TemplateSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.UniqueKey;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseObserver;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinition;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPathInconsistencyException;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.Path.SettingsPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinitionCollection;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.Validity.DataTypeCheck;
import com.allaza.AGEphone.Settings.Validity.SettingsValidator;
import com.allaza.AGEphone.Settings.Validity.ValidityCheck;
import com.allaza.AGEphoneLibraryBase.R;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

// Reads setting values for global, profile and template scopes, and for the current profile.
public class SettingsAccessor implements SettingsDatabaseObserver.OnSettingsDatabaseChangedListener, ValidityCheck.ValidityCheckSettingsAccessInterface
{
    /**
     * This is the global setting path whose value holds the current profile's unique id. Every
     * current-profile read goes through it.
     */
    private IndexedPath indexedPathCurrentProfile;

    /**
     * The collections start out empty. Any read made before they are filled either finds no
     * entries or reports them as missing.
     */
    private GlobalSettingsDatabaseEntryCollection databaseGlobalSettings = new GlobalSettingsDatabaseEntryCollection();
    private ProfileSettingsDatabaseEntryCollection databaseProfileSettings = new ProfileSettingsDatabaseEntryCollection();
    private TemplateSettingsDatabaseEntryCollection databaseTemplateSettings = new TemplateSettingsDatabaseEntryCollection();
    private ProfileDefinitionCollection profileDefinitions = new ProfileDefinitionCollection();



    /**
     * This is an inner, non-static class, so it can only be created with an enclosing
     * SettingsAccessor instance. It carries a localized user message and a fixed developer
     * message.
     */
    public class NoCurrentProfileException extends Exceptions.SettingBaseException
    {
        public NoCurrentProfileException()
        {
            super(StringFormatter.getString(R.string.no_current_profile_exception_user_message), "There currently is no profile active");
        }
    }



    public ProfileUniqueIdentifier readCurrentProfileUniqueId()
    {
        ProfileUniqueIdentifier uniqueId;

        GlobalSettings.GlobalSettingsQueryForValueCollection queryCollection;
        GlobalSettings.GlobalSettingsResultCollection resultCollection;

        try
        {
            queryCollection = new GlobalSettings.GlobalSettingsQueryForValueCollection();
            queryCollection.addGlobalSettingQueryForValue(indexedPathCurrentProfile);
            resultCollection = readGlobalSettingRegularValues(queryCollection);

            // Any settings failure while reading the current profile setting, including a missing
            // entry, is reported as a known bug. It then becomes the INVALID_PROFILE_UNIQUE_ID
            // sentinel instead of an exception, so callers must check for that sentinel.
            uniqueId = ProfileUniqueIdentifier.get(resultCollection.getValue(indexedPathCurrentProfile));
        }
        catch (Exceptions.SettingBaseException e)
        {
            ErrorManager.handleKnownException(ErrorManager.KnownIssueType.CURRENT_PROFILE_PATH_NOT_IN_SETTINGS_DATABASE, ErrorManager.ErrorEventType.BUG, "SettingsAccessor", e);
            uniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
        }

        return uniqueId;
    }



    /**
     * This satisfies ValidityCheck's access interface. The order of the ids follows the iteration
     * order of profileDefinitions.
     */
    @Override
    public LinkedList<ProfileUniqueIdentifier> readExistingProfileUniqueIds()
    {
        // A new list is built on every call, so changes to it do not affect profileDefinitions.
        final LinkedList<ProfileUniqueIdentifier> result = new LinkedList<>();

        for (ProfileDefinition profileDefinition : profileDefinitions)
        {
            result.add(profileDefinition.getProfileUniqueId());
        }

        return result;
    }



    public Map<ProfileUniqueIdentifier, ProfileDefinition> readProfileDefinitions()
    {
        final Map<ProfileUniqueIdentifier, ProfileDefinition> result = new HashMap<>();

        for (ProfileDefinition profileDefinition : profileDefinitions)
        {
            // If two definitions share a unique id, the later one overwrites the earlier one in
            // the map.
            result.put(profileDefinition.getProfileUniqueId(), profileDefinition);
        }

        return result;
    }



    public Map<String, LinkedList<ProfileDefinition>> readProfileDefinitionsByTemplateTypeId()
    {
        final Map<String, LinkedList<ProfileDefinition>> result = new HashMap<>();

        for (ProfileDefinition profileDefinition : profileDefinitions)
        {
            String templateId = profileDefinition.getTemplateId();

            // Profiles are grouped in the iteration order of profileDefinitions. A null template
            // id is allowed as a HashMap key and forms its own group.
            LinkedList<ProfileDefinition> templateProfiles = result.get(templateId);

            // If there are no profile definitions for the current template yet, initialize a new list...
            if (templateProfiles == null)
            {
                templateProfiles = new LinkedList<>();
                result.put(templateId, templateProfiles);
            }

            // ...and add the current profile definition
            templateProfiles.add(profileDefinition);
        }

        return result;
    }



    public GlobalSettings.GlobalSettingsResultCollection readGlobalSettingDefaultValues(GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingQueries) throws EntryNotFoundCollectionException
    {
        GlobalSettings.GlobalSettingsResultCollection result = new GlobalSettings.GlobalSettingsResultCollection();
        List<EntryNotFoundException> collectedExceptions = new LinkedList<>();

        // Every query is attempted even after a miss. All misses are then thrown together, and the
        // partial result is discarded. An empty query collection returns an empty result.
        for (GlobalSettings.GlobalSettingQueryForValue globalSettingQuery : globalSettingQueries)
        {
            try
            {
                IndexedPath path = globalSettingQuery.getPath();
                UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(path);
                GlobalSettingsDatabaseEntry globalSettingsDatabaseEntry = databaseGlobalSettings.getEntry(uniqueKey);
                result.addGlobalSettingResult(path, globalSettingsDatabaseEntry.getDefaultValue());
            }
            catch (EntryNotFoundException e)
            {
                collectedExceptions.add(e);
            }
            catch (Exceptions.SettingConsistencyException e)
            {
                // An inconsistent database ends the whole batch with an unchecked exception; it is
                // not collected like a missing entry.
                throw new RuntimeException();
            }
        }

        if (!collectedExceptions.isEmpty())
        {
            throw new EntryNotFoundCollectionException(collectedExceptions);
        }

        return result;
    }



    public GlobalSettings.GlobalSettingsResultCollection readGlobalSettingDefaultValues()
    {
        GlobalSettings.GlobalSettingsResultCollection result = new GlobalSettings.GlobalSettingsResultCollection();

        try
        {
            for (GlobalSettingsDatabaseEntry globalSettingsDatabaseEntry : databaseGlobalSettings)
            {
                IndexedPath indexedPath = globalSettingsDatabaseEntry.getPath();
                BasicPath basicPath = indexedPath.getBasicPath();

                // By default, assume the setting is invalid
                boolean isValid = false;

                try
                {
                    SettingsElementDefinition elementDefinition = basicPath.getElementDefinition();
                    boolean elementIsContainedInList = elementDefinition.getIsContainedInList();

                    // If the element is not contained in a list, it is valid...
                    if (!elementIsContainedInList)
                    {
                        // Entries outside any list have no length to check, so they are always
                        // included.
                        isValid = true;
                    }
                    // ...otherwise, validity needs to be checked
                    else
                    {
                        int[] pathIndices = indexedPath.retrieveListIndices();
                        // Indices are paired with list parents from the innermost outward. The
                        // last index belongs to the nearest list parent, and each step out moves
                        // one index to the left.
                        int pathIndicesIndex = pathIndices.length - 1;

                        BasicPath listNodeBasicPath = basicPath.getNextListBasicParentPath();

                        boolean areAllListNodesValid = true;

                        // Go through all list nodes in this repetitive branch...
                        while (listNodeBasicPath != null)
                        {
                            BasicPath listCountBasicPath = listNodeBasicPath.getListCountPathOrNull();
                            // The count path is built from the indices that lead up to this list
                            // level, so a nested count is looked up for the right outer element.
                            IndexedPath listCountIndexedPath = listCountBasicPath.createIndexedPath(pathIndicesIndex, pathIndices);
                            // List lengths come from the count entry's default value, not its
                            // regular value, so only lists that exist by default make an entry
                            // valid here. Example: indices [1, 3] with an innermost count default
                            // of "2" gives 3 >= 2, so the entry is left out of the result.
                            int listLength = Integer.parseInt(databaseGlobalSettings.getEntry(new GlobalUniqueKey(listCountIndexedPath)).getDefaultValue());

                            // ...and check if the current list index is inside the current list's (valid) length
                            if (pathIndices[pathIndicesIndex] >= listLength)
                            {
                                areAllListNodesValid = false;
                                break;
                            }

                            listNodeBasicPath = listNodeBasicPath.getNextListBasicParentPath();

                            --pathIndicesIndex;
                        }

                        // If all checked list length nodes were valid, the setting is considered valid
                        if (areAllListNodesValid)
                        {
                            isValid = true;
                        }
                    }
                }
                catch (Exceptions.SettingBaseException e)
                {
                    // A failure while checking one entry is logged and only that entry is skipped.
                    // isValid stays false, and the rest of the defaults are still returned.
                    ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, "SettingsAccessor", e);
                }

                // Only add valid settings as a result
                if (isValid)
                {
                    result.addGlobalSettingResult(indexedPath, globalSettingsDatabaseEntry.getDefaultValue());
                }
            }
        }
        catch (Exceptions.SettingConsistencyException e)
        {
            throw new RuntimeException();
        }

        return result;
    }



    /**
     * The same collect-then-throw pattern as readGlobalSettingDefaultValues, but this reads each
     * entry's current value instead of its default.
     */
    public GlobalSettings.GlobalSettingsResultCollection readGlobalSettingRegularValues(GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingQueries) throws EntryNotFoundCollectionException
    {
        GlobalSettings.GlobalSettingsResultCollection result = new GlobalSettings.GlobalSettingsResultCollection();
        List<EntryNotFoundException> collectedExceptions = new LinkedList<>();

        for (GlobalSettings.GlobalSettingQueryForValue globalSettingQuery : globalSettingQueries)
        {
            try
            {
                IndexedPath path = globalSettingQuery.getPath();
                UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(path);
                GlobalSettingsDatabaseEntry globalSettingsDatabaseEntry = databaseGlobalSettings.getEntry(uniqueKey);
                result.addGlobalSettingResult(path, globalSettingsDatabaseEntry.getValue());
            }
            catch (EntryNotFoundException e)
            {
                collectedExceptions.add(e);
            }
            catch (Exceptions.SettingConsistencyException e)
            {
                throw new RuntimeException();
            }
        }

        if (!collectedExceptions.isEmpty())
        {
            throw new EntryNotFoundCollectionException(collectedExceptions);
        }

        return result;
    }



    public GlobalSettings.GlobalSettingsResultCollection readGlobalSettingRegularValues()
    {
        // Unlike the default-value overload, entries here are not checked against list lengths.
        // Every stored global entry is returned.
        GlobalSettings.GlobalSettingsResultCollection result = new GlobalSettings.GlobalSettingsResultCollection();

        try
        {
            for (GlobalSettingsDatabaseEntry globalSettingsDatabaseEntry : databaseGlobalSettings)
            {
                IndexedPath settingPath = globalSettingsDatabaseEntry.getPath();
                result.addGlobalSettingResult(settingPath, globalSettingsDatabaseEntry.getValue());
            }
        }
        catch (Exceptions.SettingConsistencyException e)
        {
            // This is the only one of these conversions that keeps the original exception as the
            // cause.
            throw new RuntimeException(e);
        }

        return result;
    }



    public ProfileSettings.ProfileSettingsResultCollection readProfileSettingDefaultValues(ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries) throws EntryNotFoundCollectionException
    {
        ProfileSettings.ProfileSettingsResultCollection result = new ProfileSettings.ProfileSettingsResultCollection();
        List<EntryNotFoundException> collectedExceptions = new LinkedList<>();

        for (ProfileSettings.ProfileSettingQueryForValue profileSettingQuery : profileSettingQueries)
        {
            try
            {
                ProfileUniqueIdentifier profileUniqueId = profileSettingQuery.getProfileUniqueId();
                IndexedPath settingSubPath = profileSettingQuery.getPath();

                // Profile defaults are the values of the matching entry in the profile's template,
                // so the template id must be resolved first for each query.
                String templateId = profileDefinitions.getProfileDefinition(profileUniqueId).getTemplateId();
                TemplateSettingsDatabaseEntry templateSettingsDatabaseEntry = databaseTemplateSettings.getEntry(templateId, settingSubPath);

                result.addProfileSettingResult(profileUniqueId, settingSubPath, templateSettingsDatabaseEntry.getValue());
            }
            catch (EntryNotFoundException e)
            {
                collectedExceptions.add(e);
            }
            catch (Exceptions.SettingConsistencyException e)
            {
                throw new RuntimeException();
            }
        }

        if (!collectedExceptions.isEmpty())
        {
            throw new EntryNotFoundCollectionException(collectedExceptions);
        }

        return result;
    }



    public ProfileSettings.ProfileSettingsResultCollection readProfileSettingDefaultValues(ProfileUniqueIdentifier profileUniqueId) throws Exceptions.SettingBaseException
    {
        ProfileSettings.ProfileSettingsResultCollection result = new ProfileSettings.ProfileSettingsResultCollection();

        // If there exists a profile with the specified ID, read out all its setting's default values
        String templateId;
        // Any NullPointerException while resolving the template id is reported as a known bug. The
        // caller then gets an empty result rather than an exception.
        try
        {
            templateId = profileDefinitions.getProfileDefinition(profileUniqueId).getTemplateId();
        }
        catch (NullPointerException e)
        {
            ErrorManager.handleKnownException(ErrorManager.KnownIssueType.NPE_IN_SETTINGS_ACCESSOR_READ_PROFILE_SETTING_DEFAULT_VALUES, ErrorManager.ErrorEventType.BUG, "SettingsAccessor", e);
            return result;
        }

        // Every entry of the template is returned under the given profile id, whether or not the
        // profile has a stored value for it.
        for (TemplateSettingsDatabaseEntry entry : databaseTemplateSettings.getTemplateSettings(templateId).values())
        {
            result.addProfileSettingResult(profileUniqueId, entry.getPath(), entry.getValue());
        }

        return result;
    }



    public ProfileSettings.ProfileSettingsResultCollection readProfileSettingRegularValues(ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries) throws EntryNotFoundCollectionException
    {
        ProfileSettings.ProfileSettingsResultCollection result = new ProfileSettings.ProfileSettingsResultCollection();
        List<EntryNotFoundException> collectedExceptions = new LinkedList<>();

        for (ProfileSettings.ProfileSettingQueryForValue profileSettingQuery : profileSettingQueries)
        {
            try
            {
                ProfileUniqueIdentifier profileUniqueId = profileSettingQuery.getProfileUniqueId();
                IndexedPath settingSubPath = profileSettingQuery.getPath();

                // The key combines the profile id and the sub-path, so the same path under
                // different profiles gives different entries.
                UniqueKey uniqueKey = ProfileSettingsDatabaseEntry.createUniqueKey(profileUniqueId, settingSubPath);
                ProfileSettingsDatabaseEntry profileSettingsDatabaseEntry = databaseProfileSettings.getEntry(uniqueKey);
                result.addProfileSettingResult(profileUniqueId, settingSubPath, profileSettingsDatabaseEntry.getValue());
            }
            catch (EntryNotFoundException e)
            {
                collectedExceptions.add(e);
            }
            catch (Exceptions.SettingConsistencyException e)
            {
                throw new RuntimeException();
            }
        }

        if (!collectedExceptions.isEmpty())
        {
            throw new EntryNotFoundCollectionException(collectedExceptions);
        }

        return result;
    }



    public ProfileSettings.ProfileSettingsResultCollection readProfileSettingRegularValues(ProfileUniqueIdentifier profileUniqueId) throws SettingsValidator.SettingsValidityException
    {
        ProfileSettings.ProfileSettingsResultCollection result = new ProfileSettings.ProfileSettingsResultCollection();

        try
        {
            // This scans all profile entries on every call, so the cost grows with the total
            // number of profiles. An unknown id gives an empty result, not an exception.
            for (ProfileSettingsDatabaseEntry profileSettingsDatabaseEntry : databaseProfileSettings)
            {
                // Get the ID of the profile that is described by the current entry...
                ProfileUniqueIdentifier currentEntryProfileUniqueId = profileSettingsDatabaseEntry.getProfileUniqueId();

                // ...and add the entry as a query result if the profile IDs match
                if (currentEntryProfileUniqueId.equals(profileUniqueId))
                {
                    IndexedPath settingSubPath = profileSettingsDatabaseEntry.getPath();

                    result.addProfileSettingResult(profileUniqueId, settingSubPath, profileSettingsDatabaseEntry.getValue());
                }
            }
        }
        catch (Exceptions.SettingConsistencyException e)
        {
            throw new RuntimeException();
        }

        return result;
    }



    // Reads a certain (current) profile setting value as a string, depending on the overload
    public String readCurrentProfileStringValue(SettingPaths.ProfileSettingPath profileSettingPath) throws EntryNotFoundException, SettingPathInconsistencyException, NoCurrentProfileException
    {
        return readCurrentProfileValue(profileSettingPath);
    }



    public String readCurrentProfileStringValue(BasicPath settingSubPath) throws EntryNotFoundException, SettingPathInconsistencyException, NoCurrentProfileException
    {
        return readCurrentProfileValue(settingSubPath);
    }



    public String readCurrentProfileStringValue(IndexedPath settingSubPath) throws EntryNotFoundException, NoCurrentProfileException
    {
        return readCurrentProfileValue(settingSubPath);
    }



    // Reads a certain (current) profile setting value as a string list, depending on the overload
    public List<String> readCurrentProfileStringList(SettingPaths.ProfileSettingPath profileSettingPath) throws EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException, NoCurrentProfileException
    {
        // The profile path is resolved to an indexed path and then reduced to its basic path, so
        // any list indices it carried are not passed on.
        BasicPath basicPath = SettingsPath.getIndexedPath(this, profileSettingPath).getBasicPath();

        return readCurrentProfileStringList(basicPath);
    }



    public List<String> readCurrentProfileStringList(BasicPath settingSubPath) throws EntryNotFoundException, NoCurrentProfileException
    {
        // Without a current profile, this throws instead of reading with the sentinel id.
        ProfileUniqueIdentifier currentProfileUniqueId = readCurrentProfileUniqueId();

        // The same identity check as in readCurrentProfileValue: without a current profile,
        // nothing is read.
        if (currentProfileUniqueId == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
        {
            throw new NoCurrentProfileException();
        }

        return readProfileStringList(currentProfileUniqueId, settingSubPath);
    }



    // Reads a certain (current) profile setting value as an integer, depending on the overload, and throws an InvalidConversionException if there are parsing problems
    public int readCurrentProfileIntValue(SettingPaths.ProfileSettingPath profileSettingPath) throws EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException, NoCurrentProfileException
    {
        IndexedPath indexedPath = SettingsPath.getIndexedPath(this, profileSettingPath);

        return readCurrentProfileIntValue(indexedPath);
    }



    public int readCurrentProfileIntValue(BasicPath settingSubPath) throws EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException, NoCurrentProfileException
    {
        // The path is turned into an indexed path without explicit indices before reading.
        return readCurrentProfileIntValue(settingSubPath.createIndexedPath());
    }



    public int readCurrentProfileIntValue(IndexedPath settingSubPath) throws EntryNotFoundException, ProfileSettings.InvalidConversionException, NoCurrentProfileException
    {
        int result;

        String stringValue = readCurrentProfileValue(settingSubPath);

        try
        {
            // An empty string, a decimal such as "4.2", or a number outside the int range such as
            // "2147483648" all throw NumberFormatException. These are reported as
            // InvalidConversionException. "42" reads as 42.
            result = Integer.parseInt(stringValue);
        }
        catch (NumberFormatException e)
        {
            throw new ProfileSettings.InvalidConversionException();
        }

        return result;
    }



    // Reads a certain (current) profile setting value as a boolean, depending on the overload, and throws an InvalidConversionException if there are parsing problems
    public boolean readCurrentProfileBooleanValue(SettingPaths.ProfileSettingPath profileSettingPath) throws EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException, NoCurrentProfileException
    {
        IndexedPath indexedPath = SettingsPath.getIndexedPath(this, profileSettingPath);

        return readCurrentProfileBooleanValue(indexedPath);
    }



    public boolean readCurrentProfileBooleanValue(BasicPath settingSubPath) throws EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException, NoCurrentProfileException
    {
        return readCurrentProfileBooleanValue(settingSubPath.createIndexedPath());
    }



    public boolean readCurrentProfileBooleanValue(IndexedPath settingSubPath) throws EntryNotFoundException, ProfileSettings.InvalidConversionException, NoCurrentProfileException
    {
        boolean result;

        String stringValue = readCurrentProfileValue(settingSubPath);

        // The check is required because Boolean.parseBoolean returns false for any text other than
        // "true" in any case. Without it, a value such as "yes" or "1" would silently read as
        // false instead of throwing.
        if (!DataTypeCheck.checkIfStringIsBoolean(stringValue))
        {
            throw new ProfileSettings.InvalidConversionException();
        }

        // At this point stringValue is known to be a boolean string, so parsing cannot silently
        // default to false.
        result = Boolean.parseBoolean(stringValue);

        return result;
    }



    // Helper method that reads a setting value of the current profile, depending on the overload
    private String readCurrentProfileValue(SettingPaths.ProfileSettingPath profileSettingPath) throws EntryNotFoundException, SettingPathInconsistencyException, NoCurrentProfileException
    {
        IndexedPath indexedPath = SettingsPath.getIndexedPath(this, profileSettingPath);

        return readCurrentProfileValue(indexedPath);
    }



    // Helper method that reads a setting value of the current profile, depending on the overload
    private String readCurrentProfileValue(BasicPath settingSubPath) throws EntryNotFoundException, SettingPathInconsistencyException, NoCurrentProfileException
    {
        return readCurrentProfileValue(settingSubPath.createIndexedPath());
    }



    // Helper method that reads a setting value of the current profile, depending on the overload
    private String readCurrentProfileValue(IndexedPath settingSubPath) throws EntryNotFoundException, NoCurrentProfileException
    {
        // Query the global setting for the current profile's unique ID...
        ProfileUniqueIdentifier currentProfileUniqueId = readCurrentProfileUniqueId();

        // The check is an identity comparison with the sentinel, so it relies on the failure path
        // of readCurrentProfileUniqueId returning that exact instance.
        if (currentProfileUniqueId == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
        {
            throw new NoCurrentProfileException();
        }

        // ...and get the value of the specified setting for the current profile
        UniqueKey uniqueKey = ProfileSettingsDatabaseEntry.createUniqueKey(currentProfileUniqueId, settingSubPath);
        // Only the profile's own stored value is read, with no fallback to the template default. A
        // missing entry propagates as EntryNotFoundException.
        ProfileSettingsDatabaseEntry databaseEntry = databaseProfileSettings.getEntry(uniqueKey);

        return databaseEntry.getValue();
    }



}
