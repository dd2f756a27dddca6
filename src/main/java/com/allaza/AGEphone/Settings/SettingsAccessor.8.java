package com.allaza.AGEphone.Settings;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileUniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.TemplateSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.TemplateSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.UniqueKey;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseAdapter;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseObserver;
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
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedExceptionCollection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides access to single settings in the global, profile and template settings databases.<br>
 * <br>
 * All write methods are using the GlobalSettings container classes.
 */
public class SettingsAccessor implements SettingsDatabaseObserver.OnSettingsDatabaseChangedListener, ValidityCheck.ValidityCheckSettingsAccessInterface
{
    /**
     * Stays null until it is assigned. printSettingsToLog dereferences it.
     */
    private SettingsValidator settingsValidator = null;

    /**
     * Every read and change check in this class goes to these in-memory collections. Here
     * databaseAdapter is used only for logging.
     */
    private GlobalSettingsDatabaseEntryCollection databaseGlobalSettings = new GlobalSettingsDatabaseEntryCollection();
    private ProfileSettingsDatabaseEntryCollection databaseProfileSettings = new ProfileSettingsDatabaseEntryCollection();
    private TemplateSettingsDatabaseEntryCollection databaseTemplateSettings = new TemplateSettingsDatabaseEntryCollection();
    private ProfileDefinitionCollection profileDefinitions = new ProfileDefinitionCollection();

    private SettingsDatabaseAdapter databaseAdapter;

    /**
     * Float.parseFloat accepts surrounding whitespace, "NaN", "Infinity" and a trailing type
     * suffix, so " 1.5f " reads as 1.5. Any other non-numeric text becomes
     * InvalidConversionException.
     */
    public float readGlobalFloatDefaultValue(BasicPath settingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException
    {
        String value = readGlobalDefaultValue(settingPath);

        try
        {
            return Float.parseFloat(value);
        }
        catch(NumberFormatException ex)
        {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Reads the current value. The IndexedPath overloads need no path conversion, so they do not
     * declare SettingPathInconsistencyException.
     */
    public float readGlobalFloatValue(IndexedPath settingPath)
            throws EntryNotFoundException, ProfileSettings.InvalidConversionException
    {
        String value = readGlobalValue(settingPath);

        try
        {
            return Float.parseFloat(value);
        }
        catch(NumberFormatException ex)
        {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Reads the stored default, not the current value, of the same entry.
     */
    public float readGlobalFloatDefaultValue(IndexedPath settingPath)
            throws EntryNotFoundException, ProfileSettings.InvalidConversionException
    {
        String value = readGlobalDefaultValue(settingPath);

        try
        {
            return Float.parseFloat(value);
        }
        catch(NumberFormatException ex)
        {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * All three boolean readers apply the same check. They differ only in how the path becomes an
     * indexed path.
     */
    public boolean readGlobalBooleanValue(SettingPaths.GlobalSettingPath globalSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException
    {
        String value = readGlobalValue(globalSettingPath);

        // Boolean.parseBoolean yields false for every string except a case-insensitive "true".
        // Without this check, a stored value such as "yes" would read as false instead of failing.
        if(!DataTypeCheck.checkIfStringIsBoolean(value))
        {
            throw new ProfileSettings.InvalidConversionException();
        }

        return Boolean.parseBoolean(value);
    }

    public boolean readGlobalBooleanValue(BasicPath settingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException
    {
        String value = readGlobalValue(settingPath);

        if(!DataTypeCheck.checkIfStringIsBoolean(value))
        {
            throw new ProfileSettings.InvalidConversionException();
        }

        return Boolean.parseBoolean(value);
    }

    public boolean readGlobalBooleanValue(IndexedPath settingPath)
            throws EntryNotFoundException, ProfileSettings.InvalidConversionException
    {
        String value = readGlobalValue(settingPath);

        if(!DataTypeCheck.checkIfStringIsBoolean(value))
        {
            throw new ProfileSettings.InvalidConversionException();
        }

        return Boolean.parseBoolean(value);
    }

    /**
     * Named and BasicPath paths are converted to an indexed path first, so every read ends in a
     * lookup by the same kind of unique key.
     */
    private String readGlobalValue(SettingPaths.GlobalSettingPath globalSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException
    {
        IndexedPath indexedPath = SettingsPath.getIndexedPath(this, globalSettingPath);
        UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(indexedPath);

        GlobalSettingsDatabaseEntry databaseEntry = databaseGlobalSettings.getEntry(uniqueKey);

        return databaseEntry.getValue();
    }

    private String readGlobalDefaultValue(SettingPaths.GlobalSettingPath globalSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException
    {
        IndexedPath indexedPath = SettingsPath.getIndexedPath(this, globalSettingPath);
        UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(indexedPath);

        GlobalSettingsDatabaseEntry databaseEntry = databaseGlobalSettings.getEntry(uniqueKey);

        return databaseEntry.getDefaultValue();
    }

    private String readGlobalValue(BasicPath settingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException
    {
        UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(settingPath.createIndexedPath());

        GlobalSettingsDatabaseEntry databaseEntry = databaseGlobalSettings.getEntry(uniqueKey);

        return databaseEntry.getValue();
    }

    private String readGlobalDefaultValue(BasicPath settingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException
    {
        UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(settingPath.createIndexedPath());

        GlobalSettingsDatabaseEntry databaseEntry = databaseGlobalSettings.getEntry(uniqueKey);

        return databaseEntry.getDefaultValue();
    }

    private String readGlobalValue(IndexedPath settingPath)
            throws EntryNotFoundException
    {
        UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(settingPath);

        GlobalSettingsDatabaseEntry databaseEntry = databaseGlobalSettings.getEntry(uniqueKey);

        return databaseEntry.getValue();
    }

    private String readGlobalDefaultValue(IndexedPath settingPath)
            throws EntryNotFoundException
    {
        UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(settingPath);

        GlobalSettingsDatabaseEntry databaseEntry = databaseGlobalSettings.getEntry(uniqueKey);

        return databaseEntry.getDefaultValue();
    }

    /**********
     * writeGlobalValue
     **********/


    public void writeGlobalValue(SettingPaths.GlobalSettingPath globalSettingPath, boolean value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException,
            EntryNotFoundException, SettingPathInconsistencyException
    {
        // The named and BasicPath overloads only convert the path and delegate to the IndexedPath
        // overload for the same value type. Validation and writing are therefore done in one place
        // per type.
        IndexedPath indexedPath = getIndexedPath(globalSettingPath);
        writeGlobalValue(indexedPath, value);
    }

    public void writeGlobalValue(BasicPath settingPath, boolean value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException,
            SettingPathInconsistencyException
    {
        IndexedPath indexedPath = settingPath.createIndexedPath();
        writeGlobalValue(indexedPath, value);
    }

    public void writeGlobalValue(IndexedPath settingPath, boolean value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        // All typed writes end here. The single value is wrapped in a one-entry update collection
        // and written through the GlobalSettings container classes, as the class documentation
        // states. A value that fails validation surfaces as
        // ValidityCheckFailedExceptionCollection.
        GlobalSettings.GlobalSettingsUpdateCollection globalSettingsUpdateCollection = new GlobalSettings.GlobalSettingsUpdateCollection();
        globalSettingsUpdateCollection.addOrReplaceGlobalSetting(settingPath, value);
        writeSettingRegularValuesSynchronous(globalSettingsUpdateCollection);
    }

    public void writeGlobalValue(SettingPaths.GlobalSettingPath globalSettingPath, int value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException,
            EntryNotFoundException, SettingPathInconsistencyException
    {
        IndexedPath indexedPath = getIndexedPath(globalSettingPath);
        writeGlobalValue(indexedPath, value);
    }

    public void writeGlobalValue(BasicPath settingPath, int value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException,
            SettingPathInconsistencyException
    {
        IndexedPath indexedPath = settingPath.createIndexedPath();
        writeGlobalValue(indexedPath, value);
    }

    public void writeGlobalValue(IndexedPath settingPath, int value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        GlobalSettings.GlobalSettingsUpdateCollection globalSettingsUpdateCollection = new GlobalSettings.GlobalSettingsUpdateCollection();
        globalSettingsUpdateCollection.addOrReplaceGlobalSetting(settingPath, value);
        writeSettingRegularValuesSynchronous(globalSettingsUpdateCollection);
    }

    public void writeGlobalValue(SettingPaths.GlobalSettingPath globalSettingPath, float value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException,
            EntryNotFoundException, SettingPathInconsistencyException
    {
        IndexedPath indexedPath = getIndexedPath(globalSettingPath);
        writeGlobalValue(indexedPath, value);
    }

    public void writeGlobalValue(BasicPath settingPath, float value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException,
            SettingPathInconsistencyException
    {
        IndexedPath indexedPath = settingPath.createIndexedPath();
        writeGlobalValue(indexedPath, value);
    }

    public void writeGlobalValue(IndexedPath settingPath, float value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        GlobalSettings.GlobalSettingsUpdateCollection globalSettingsUpdateCollection = new GlobalSettings.GlobalSettingsUpdateCollection();
        globalSettingsUpdateCollection.addOrReplaceGlobalSetting(settingPath, value);
        writeSettingRegularValuesSynchronous(globalSettingsUpdateCollection);
    }

    public void writeGlobalValue(SettingPaths.GlobalSettingPath globalSettingPath, String value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException,
            EntryNotFoundException, SettingPathInconsistencyException
    {
        IndexedPath indexedPath = getIndexedPath(globalSettingPath);
        writeGlobalValue(indexedPath, value);
    }

    public void writeGlobalValue(BasicPath settingPath, String value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException,
            SettingPathInconsistencyException
    {
        IndexedPath indexedPath = settingPath.createIndexedPath();
        writeGlobalValue(indexedPath, value);
    }

    public void writeGlobalValue(IndexedPath settingPath, String value)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        GlobalSettings.GlobalSettingsUpdateCollection globalSettingsUpdateCollection = new GlobalSettings.GlobalSettingsUpdateCollection();
        globalSettingsUpdateCollection.addOrReplaceGlobalSetting(settingPath, value);
        writeSettingRegularValuesSynchronous(globalSettingsUpdateCollection);
    }

    /**
     * Returns true as soon as one value differs from its stored default, and false only when all
     * match or the collection is empty. A missing entry counts as a change for a setting in a list
     * and is an error for any other setting.
     */
    public boolean hasChangesToDefaultValues(GlobalSettings.GlobalSettingsValueCollection currentGlobalValues)
            throws Exceptions.SettingNotFoundException
    {
        for(GlobalSettings.GlobalSettingsValue globalSettingValue : currentGlobalValues)
        {

            IndexedPath settingPath = globalSettingValue.getPath();
            String value = globalSettingValue.getValue();

            try
            {
                UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(settingPath);
                GlobalSettingsDatabaseEntry databaseEntry = databaseGlobalSettings.getEntry(uniqueKey);

                //Check if new value is same as default value
                if(!databaseEntry.getDefaultValue().equals(value))
                {
                    return true;
                }
            }
            catch(EntryNotFoundException ex)
            {
                //Getting an entry not found exception for global settings is ok for settings contained in a list.
                //Such entry can but need not exist.

                if(!settingPath.getBasicPath().isContainedInList())
                {
                    throw new Exceptions.SettingNotFoundException(ex);
                }

                //A missing entry of a setting contained in a list counts as a change
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan as hasChangesToDefaultValues, but against the stored current value. The comparison
     * is on strings, so with a stored "5", passing "5" gives false and passing "05" gives true.
     */
    public boolean hasChangesToRegularValues(GlobalSettings.GlobalSettingsValueCollection currentGlobalValues)
            throws Exceptions.SettingNotFoundException
    {
        for(GlobalSettings.GlobalSettingsValue globalSettingValue : currentGlobalValues)
        {

            IndexedPath settingPath = globalSettingValue.getPath();
            String value = globalSettingValue.getValue();

            try
            {
                UniqueKey uniqueKey = GlobalSettingsDatabaseEntry.createUniqueKey(settingPath);
                GlobalSettingsDatabaseEntry databaseEntry = databaseGlobalSettings.getEntry(uniqueKey);

                //Check if new value is same as existing value
                if(!databaseEntry.getValue().equals(value))
                {
                    return true;
                }
            }
            catch(EntryNotFoundException ex)
            {
                //Getting an entry not found exception for global settings is ok for settings contained in a list.
                //Such entry can but need not exist.

                if(!settingPath.getBasicPath().isContainedInList())
                {
                    throw new Exceptions.SettingNotFoundException(ex);
                }

                //A missing entry of a setting contained in a list counts as a change
                return true;
            }
        }

        return false;
    }

    /**
     * Profile defaults are not stored per profile. They are the values of the template the profile
     * is defined with, so each comparison goes from profile id to its definition, then to its
     * template id, then to the template entry. Returns true at the first difference, and false
     * only when every value matches or the collection is empty.
     */
    public boolean hasChangesToDefaultValues(ProfileSettings.ProfileSettingsValueCollection currentProfileValues)
            throws Exceptions.SettingNotFoundException
    {
        for(ProfileSettings.ProfileSettingsValue profileSettingValue : currentProfileValues)
        {
            ProfileUniqueIdentifier profileUniqueId = profileSettingValue.getProfileUniqueId();
            IndexedPath settingSubPath = profileSettingValue.getPath();
            String value = profileSettingValue.getValue();

            try
            {
                ProfileDefinition profileDefinition = profileDefinitions.getProfileDefinition(profileUniqueId);

                // Raising EntryNotFoundException here sends an unknown profile through the same
                // list rule as a missing template entry. For a setting contained in a list, an
                // unknown profile therefore counts as a change instead of failing.
                if(profileDefinition == null)
                {
                    // No profile definition exists for the given profile id
                    throw new EntryNotFoundException(new ProfileUniqueKey(profileUniqueId, settingSubPath));
                }

                TemplateSettingsDatabaseEntry templateEntry;
                templateEntry = databaseTemplateSettings.getEntry(profileDefinition.getTemplateId(), settingSubPath);

                //Compare default values with value from method call params
                if(!templateEntry.getValue().equals(value))
                {
                    return true;
                }
            }
            catch(EntryNotFoundException ex)
            {
                //Getting an entry not found exception for profile settings is ok for settings contained in a list.
                //Such entry can but need not exist.

                if(!settingSubPath.getBasicPath().isContainedInList())
                {
                    throw new Exceptions.SettingNotFoundException(ex);
                }

                //A missing entry of a setting contained in a list counts as a change
                return true;
            }
        }

        return false;
    }

    /**
     * Compares against the values stored per profile, not against the template defaults. The first
     * mismatch or missing list entry ends the scan with true.
     */
    public boolean hasChangesToRegularValues(ProfileSettings.ProfileSettingsValueCollection currentProfileValues)
            throws Exceptions.SettingNotFoundException
    {
        for(ProfileSettings.ProfileSettingsValue profileSettingValue : currentProfileValues)
        {
            ProfileUniqueIdentifier profileUniqueId = profileSettingValue.getProfileUniqueId();
            IndexedPath settingSubPath = profileSettingValue.getPath();
            String value = profileSettingValue.getValue();

            try
            {
                //Read existing value from profile settings database
                UniqueKey uniqueKey =  ProfileSettingsDatabaseEntry.createUniqueKey(profileUniqueId, settingSubPath);
                ProfileSettingsDatabaseEntry databaseEntry = databaseProfileSettings.getEntry(uniqueKey);

                //Compare regular values with value from method call params
                if(!databaseEntry.getValue().equals(value))
                {
                    return true;
                }
            }
            catch(EntryNotFoundException ex )
            {
                //Getting an entry not found exception for profile settings is ok for settings contained in a list.
                //Such entry can but need not exist.

                if(!settingSubPath.getBasicPath().isContainedInList())
                {
                    throw new Exceptions.SettingNotFoundException(ex);
                }

                //A missing entry of a setting contained in a list counts as a change
                return true;
            }
        }

        return false;
    }

    public void printSettingsToLog(ManagedLog.LogLevel logLevel)
    {
        ManagedLog.println(logLevel, "SettingsAccessor", "Printing global settings:");

        // Copies the collection into a list so the log can be sorted by path without reordering
        // the collection itself.
        List<GlobalSettingsDatabaseEntry> sortedGlobalSettings = new LinkedList<>();

        for(GlobalSettingsDatabaseEntry globalEntry : databaseGlobalSettings)
        {
            sortedGlobalSettings.add(globalEntry);
        }

        Collections.sort(sortedGlobalSettings, new Comparator<GlobalSettingsDatabaseEntry>() {
            @Override
            public int compare(GlobalSettingsDatabaseEntry lhs, GlobalSettingsDatabaseEntry rhs)
            {
                return lhs.getPath().compareTo(rhs.getPath());
            }
        });

        for(GlobalSettingsDatabaseEntry globalEntry : sortedGlobalSettings)
        {
            ManagedLog.println(logLevel, "SettingsAccessor", String.format("  path: %s, value: %s, default value: %s",
                    globalEntry.getPath().getPathAsString(),
                    globalEntry.getValue(),
                    globalEntry.getDefaultValue()));
        }

        ManagedLog.println(logLevel, "SettingsAccessor", "Printing profile settings:");

        List<ProfileSettingsDatabaseEntry> sortedProfileSettings = new LinkedList<>();

        for(ProfileSettingsDatabaseEntry profileEntry : databaseProfileSettings)
        {
            sortedProfileSettings.add(profileEntry);
        }

        Collections.sort(sortedProfileSettings, new Comparator<ProfileSettingsDatabaseEntry>() {
            @Override
            public int compare(ProfileSettingsDatabaseEntry lhs, ProfileSettingsDatabaseEntry rhs)
            {
                // Orders by profile first and by path within a profile, so each profile's settings
                // appear together.
                int profileCompareValue = lhs.getProfileUniqueId().compareTo(rhs.getProfileUniqueId());

                if(profileCompareValue == 0)
                {
                    profileCompareValue = lhs.getPath().compareTo(rhs.getPath());
                }

                return profileCompareValue;
            }
        });

        for(ProfileSettingsDatabaseEntry profileEntry : sortedProfileSettings)
        {
            String defaultValue;

            // The logged default comes from the profile's template, which is the same source
            // hasChangesToDefaultValues compares against.
            try
            {
                TemplateSettingsDatabaseEntry templateEntry;
                templateEntry = databaseTemplateSettings.getEntry(profileDefinitions.getProfileDefinition(profileEntry.getProfileUniqueId()).getTemplateId(), profileEntry.getPath());
                defaultValue = templateEntry.getValue();
            }
            catch(EntryNotFoundException ex)
            {
                // A setting outside a list with no template entry means the databases disagree. It
                // is rethrown unchecked because this method declares no checked exceptions.
                if(!profileEntry.getPath().getBasicPath().isContainedInList())
                    throw new RuntimeException(ex);

                // settings contained in a list need not have a template entry
                defaultValue = "-";
            }

            ManagedLog.println(logLevel, "SettingsAccessor",
                    String.format("  profile: %s, path: %s, value: %s, default value: %s",
                    profileEntry.getProfileUniqueId(),
                    profileEntry.getPath().getPathAsString(),
                    profileEntry.getValue(),
                    defaultValue));
        }

        ManagedLog.println(logLevel, "SettingsAccessor", "Printing profile definitions:");

        for(ProfileDefinition profileDefinition : profileDefinitions)
        {
            ManagedLog.println(logLevel, "SettingsAccessor", String.format("  getProfileUniqueId: %s, templateId: %s, listIndex: %d, profileNameByUser: %s",
                    profileDefinition.getProfileUniqueId(),
                    profileDefinition.getTemplateId(),
                    profileDefinition.getListIndex(),
                    profileDefinition.getProfileNameByUser()));
        }

        // Both settingsValidator and databaseAdapter have to be assigned before logging. Neither
        // is set when the object is constructed.
        settingsValidator.printValidityChecksToLog(logLevel);

        databaseAdapter.printDatabaseToLog(ApplicationBase.getContext());
    }
}
