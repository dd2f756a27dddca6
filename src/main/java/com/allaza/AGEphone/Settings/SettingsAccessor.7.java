package com.allaza.AGEphone.Settings;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileUniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.TemplateSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.TemplateSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.UniqueKey;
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
import com.allaza.AGEphone.Settings.Validity.ValidityCheck;
import com.allaza.AGEphoneLibraryBase.R;
import java.util.LinkedList;
import java.util.List;

/**
 * This class handles read access to the profile, template and global settings.
 */
public class SettingsAccessor implements SettingsDatabaseObserver.OnSettingsDatabaseChangedListener,
        ValidityCheck.ValidityCheckSettingsAccessInterface {

    /**
     * The three collections start empty, so every read fails with EntryNotFoundException until
     * they have been filled.
     */
    private ProfileSettingsDatabaseEntryCollection databaseProfileSettings = new ProfileSettingsDatabaseEntryCollection();
    private TemplateSettingsDatabaseEntryCollection databaseTemplateSettings = new TemplateSettingsDatabaseEntryCollection();
    private ProfileDefinitionCollection profileDefinitions = new ProfileDefinitionCollection();

    /**
     * This exception carries two messages: one for the user, taken from string resources, and a
     * fixed English text describing the cause.
     */
    public class NoCurrentProfileException extends Exceptions.SettingBaseException {

        public NoCurrentProfileException() {
            super(StringFormatter.getString(R.string.no_current_profile_exception_user_message),
                    "There currently is no profile active");
        }
    }

    /**
     * Retrieves the default profile setting value defined in the template for a profile setting on a path
     */
    public String readCurrentProfileStringDefaultValue(SettingPaths.ProfileSettingPath profileSettingPath) throws
            EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException,
            NoCurrentProfileException {
        // The default is taken from the template of the currently active profile.
        // NoCurrentProfileException is thrown when there is none.
        return readCurrentProfileDefaultValue(profileSettingPath);
    }

    /**
     * Retrieves the default profile setting value defined in the template for a profile setting on a path
     */
    public String readCurrentProfileStringDefaultValue(BasicPath settingSubPath) throws EntryNotFoundException,
            SettingPathInconsistencyException, ProfileSettings.InvalidConversionException, NoCurrentProfileException {
        return readCurrentProfileDefaultValue(settingSubPath);
    }

    /**
     * Retrieves the default profile setting value defined in the template for a profile setting on a path
     */
    public String readCurrentProfileStringDefaultValue(IndexedPath settingSubPath) throws EntryNotFoundException,
            ProfileSettings.InvalidConversionException, NoCurrentProfileException {
        return readCurrentProfileDefaultValue(settingSubPath);
    }

    /**
     * Retrieves a default profile setting value defined in the template for a profile setting on a path
     */
    public int readCurrentProfileIntDefaultValue(SettingPaths.ProfileSettingPath profileSettingPath) throws
            EntryNotFoundException, SettingPathInconsistencyException, ProfileSettings.InvalidConversionException,
            NoCurrentProfileException {

        // The profile setting path is resolved against this accessor. That resolution is what can
        // raise SettingPathInconsistencyException; the IndexedPath overload cannot.
        IndexedPath indexedPath = SettingsPath.getIndexedPath(this, profileSettingPath);

        return readCurrentProfileIntDefaultValue(indexedPath);
    }

    /**
     * Retrieves a default profile setting value defined in the template for a profile setting on a path
     */
    public int readCurrentProfileIntDefaultValue(BasicPath settingSubPath) throws EntryNotFoundException,
            SettingPathInconsistencyException, ProfileSettings.InvalidConversionException, NoCurrentProfileException {
        // The path is converted without an index before the lookup, which is where
        // SettingPathInconsistencyException can come from.
        return readCurrentProfileIntDefaultValue(settingSubPath.createIndexedPath());
    }

    /**
     * Retrieves a default profile setting value defined in the template for a profile setting on a path
     */
    public int readCurrentProfileIntDefaultValue(IndexedPath settingSubPath) throws EntryNotFoundException,
            ProfileSettings.InvalidConversionException, NoCurrentProfileException {
        String value = readCurrentProfileDefaultValue(settingSubPath);

        // Integer.parseInt does not trim, so " 5" fails. A value outside the int range, such as
        // "2147483648", also fails. A null value fails as well. Each case becomes
        // InvalidConversionException instead of a NumberFormatException.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    private String readCurrentProfileDefaultValue(SettingPaths.ProfileSettingPath profileSettingPath) throws
            EntryNotFoundException, SettingPathInconsistencyException, NoCurrentProfileException {
        IndexedPath indexedPath = SettingsPath.getIndexedPath(this, profileSettingPath);

        return readCurrentProfileDefaultValue(indexedPath);
    }

    private String readCurrentProfileDefaultValue(BasicPath settingSubPath) throws EntryNotFoundException,
            SettingPathInconsistencyException, NoCurrentProfileException {
        return readCurrentProfileDefaultValue(settingSubPath.createIndexedPath());
    }

    private String readCurrentProfileDefaultValue(IndexedPath settingSubPath) throws EntryNotFoundException,
            NoCurrentProfileException {
        ProfileUniqueIdentifier currentProfileUniqueId = readCurrentProfileUniqueId();

        // The comparison is by identity against the sentinel. A current profile id that is not
        // that exact instance gets past this check.
        if (currentProfileUniqueId == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
            throw new NoCurrentProfileException();
        }

        // Defaults come from the template named by the profile definition, not from the profile
        // itself. All profiles that share a template therefore see the same default values.
        String templateId = profileDefinitions.getProfileDefinition(currentProfileUniqueId).getTemplateId();

        // Template entries are looked up by template id plus indexed path. A path the template
        // does not define raises EntryNotFoundException.
        return databaseTemplateSettings.getEntry(templateId, settingSubPath).getValue();
    }

    /**
     * Retrieves a profile setting
     */
    public String readProfileStringValue(ProfileUniqueIdentifier profileUniqueId,
                                         SettingPaths.ProfileSettingPath profileSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException {
        // The value is returned exactly as stored, with no type check. Only the int and boolean
        // readers validate the format.
        String value = readProfileValue(profileUniqueId, profileSettingPath);

        return value;
    }

    /**
     * Retrieves a default profile setting value defined in the template
     */
    public String readProfileStringDefaultValue(ProfileUniqueIdentifier profileUniqueId,
                                                SettingPaths.ProfileSettingPath profileSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException {
        // This reads the template default for the given profile, whether or not that profile is
        // the current one.
        String value = readProfileDefaultValue(profileUniqueId, profileSettingPath);

        return value;
    }

    /**
     * Retrieves a profile setting
     */
    public String readProfileStringValue(ProfileUniqueIdentifier profileUniqueId,
                                         BasicPath settingSubPath) throws EntryNotFoundException,
            SettingPathInconsistencyException {
        String value = readProfileValue(profileUniqueId, settingSubPath);

        return value;
    }

    /**
     * Retrieves a default profile setting value defined in the template
     */
    public String readProfileStringDefaultValue(ProfileUniqueIdentifier profileUniqueId,
                                                BasicPath settingSubPath) throws EntryNotFoundException,
            SettingPathInconsistencyException {
        String value = readProfileDefaultValue(profileUniqueId, settingSubPath);

        return value;
    }

    /**
     * Retrieves a profile setting
     */
    @Override
    public String readProfileStringValue(ProfileUniqueIdentifier profileUniqueId,
                                         IndexedPath settingSubPath) throws EntryNotFoundException {
        String value = readProfileValue(profileUniqueId, settingSubPath);

        return value;
    }

    /**
     * Retrieves a default profile setting value defined in the profile template
     */
    public String readProfileStringDefaultValue(ProfileUniqueIdentifier profileUniqueId,
                                                IndexedPath settingSubPath) throws EntryNotFoundException {
        String value = readProfileDefaultValue(profileUniqueId, settingSubPath);

        return value;
    }

    /**
     * Retrieves an int profile setting
     */
    public int readProfileIntValue(ProfileUniqueIdentifier profileUniqueId,
                                   SettingPaths.ProfileSettingPath profileSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException,
            ProfileSettings.InvalidConversionException {
        // Same conversion rule as every int reader: any NumberFormatException, including one for
        // null or out-of-range text, is turned into InvalidConversionException.
        String value = readProfileValue(profileUniqueId, profileSettingPath);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves the default value of an int profile setting defined in the template
     */
    public int readProfileIntDefaultValue(ProfileUniqueIdentifier profileUniqueId,
                                          SettingPaths.ProfileSettingPath profileSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException,
            ProfileSettings.InvalidConversionException {
        String value = readProfileDefaultValue(profileUniqueId, profileSettingPath);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves an int profile setting
     */
    public int readProfileIntValue(ProfileUniqueIdentifier profileUniqueId,
                                   BasicPath settingSubPath)
            throws EntryNotFoundException, SettingPathInconsistencyException,
            ProfileSettings.InvalidConversionException {
        String value = readProfileValue(profileUniqueId, settingSubPath);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves the default value of an int profile setting defined in the template
     */
    public int readProfileIntDefaultValue(ProfileUniqueIdentifier profileUniqueId,
                                          BasicPath settingSubPath)
            throws EntryNotFoundException, SettingPathInconsistencyException,
            ProfileSettings.InvalidConversionException {
        String value = readProfileDefaultValue(profileUniqueId, settingSubPath);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves an int profile setting
     */
    @Override
    public int readProfileIntValue(ProfileUniqueIdentifier profileUniqueId,
                                   IndexedPath settingSubPath)
            throws EntryNotFoundException, ProfileSettings.InvalidConversionException {
        // This overload takes an already indexed path, so no path resolution happens and
        // SettingPathInconsistencyException cannot occur.
        String value = readProfileValue(profileUniqueId, settingSubPath);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves the default value of an int profile setting defined in the template
     */
    public int readProfileIntDefaultValue(ProfileUniqueIdentifier profileUniqueId,
                                          IndexedPath settingSubPath)
            throws EntryNotFoundException, ProfileSettings.InvalidConversionException {
        String value = readProfileDefaultValue(profileUniqueId, settingSubPath);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves a boolean profile setting
     */
    public boolean readProfileBooleanValue(ProfileUniqueIdentifier profileUniqueId,
                                           SettingPaths.ProfileSettingPath profileSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException,
            ProfileSettings.InvalidConversionException {
        String value = readProfileValue(profileUniqueId, profileSettingPath);
        // Boolean.parseBoolean returns false for anything other than "true" in any case. Without
        // this check a value like "yes" or "1" would silently read as false instead of raising
        // InvalidConversionException.
        if (!DataTypeCheck.checkIfStringIsBoolean(value)) {
            throw new ProfileSettings.InvalidConversionException();
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Retrieves a boolean profile setting
     */
    public boolean readProfileBooleanValue(ProfileUniqueIdentifier profileUniqueId,
                                           BasicPath settingSubPath)
            throws EntryNotFoundException, SettingPathInconsistencyException,
            ProfileSettings.InvalidConversionException {
        String value = readProfileValue(profileUniqueId, settingSubPath);
        if (!DataTypeCheck.checkIfStringIsBoolean(value)) {
            throw new ProfileSettings.InvalidConversionException();
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Retrieves a boolean profile setting
     */
    public boolean readProfileBooleanValue(ProfileUniqueIdentifier profileUniqueId,
                                           IndexedPath settingSubPath)
            throws EntryNotFoundException, ProfileSettings.InvalidConversionException {
        // Same strict check as the other boolean readers. Only text accepted by DataTypeCheck is
        // parsed.
        String value = readProfileValue(profileUniqueId, settingSubPath);
        if (!DataTypeCheck.checkIfStringIsBoolean(value)) {
            throw new ProfileSettings.InvalidConversionException();
        }
        return Boolean.parseBoolean(value);
    }

    private String readProfileValue(ProfileUniqueIdentifier profileUniqueId,
                                    SettingPaths.ProfileSettingPath profileSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException {
        IndexedPath indexedPath = SettingsPath.getIndexedPath(this, profileSettingPath);

        // The key combines profile id and indexed path. The same path under two profiles therefore
        // names two separate entries.
        UniqueKey uniqueKey = ProfileSettingsDatabaseEntry.createUniqueKey(profileUniqueId, indexedPath);

        // A missing entry surfaces as EntryNotFoundException. No fallback to the template default
        // happens here; callers wanting the default use the DefaultValue readers.
        ProfileSettingsDatabaseEntry databaseEntry = databaseProfileSettings.getEntry(uniqueKey);

        return databaseEntry.getValue();
    }

    private String readProfileDefaultValue(ProfileUniqueIdentifier profileUniqueId,
                                           SettingPaths.ProfileSettingPath profileSettingPath) throws
            EntryNotFoundException, SettingPathInconsistencyException {
        IndexedPath indexedPath = SettingsPath.getIndexedPath(this, profileSettingPath);

        return readProfileDefaultValue(profileUniqueId, indexedPath);
    }

    private String readProfileValue(ProfileUniqueIdentifier profileUniqueId,
                                    BasicPath settingSubPath)
            throws EntryNotFoundException, SettingPathInconsistencyException {
        UniqueKey uniqueKey = ProfileSettingsDatabaseEntry.createUniqueKey(profileUniqueId,
                settingSubPath.createIndexedPath());

        ProfileSettingsDatabaseEntry databaseEntry = databaseProfileSettings.getEntry(uniqueKey);

        return databaseEntry.getValue();
    }

    private String readProfileDefaultValue(ProfileUniqueIdentifier profileUniqueId,
                                           BasicPath settingSubPath) throws EntryNotFoundException,
            SettingPathInconsistencyException {
        // The basic path is indexed first, then the lookup goes through the profile definition and
        // its template.
        return readProfileDefaultValue(profileUniqueId, settingSubPath.createIndexedPath());
    }

    private String readProfileValue(ProfileUniqueIdentifier profileUniqueId,
                                    IndexedPath settingSubPath)
            throws EntryNotFoundException {
        // No resolution step is needed here. The indexed path goes straight into the unique key.
        UniqueKey uniqueKey = ProfileSettingsDatabaseEntry.createUniqueKey(profileUniqueId, settingSubPath);

        ProfileSettingsDatabaseEntry databaseEntry = databaseProfileSettings.getEntry(uniqueKey);

        return databaseEntry.getValue();
    }

    private String readProfileDefaultValue(ProfileUniqueIdentifier profileUniqueId,
                                           IndexedPath settingSubPath) throws EntryNotFoundException {
        ProfileDefinition profileDefinition = profileDefinitions.getProfileDefinition(profileUniqueId);

        // An unknown profile is reported the same way as a missing entry. The exception is keyed
        // by the profile id and the requested path, so callers need to handle only one exception
        // type.
        if (profileDefinition == null) {
            throw new EntryNotFoundException(new ProfileUniqueKey(profileUniqueId, settingSubPath));
        }

        TemplateSettingsDatabaseEntry databaseEntry = databaseTemplateSettings.getEntry(profileDefinition.getTemplateId
                (), settingSubPath);

        return databaseEntry.getValue();
    }

    /**
     * Retrieves a list of profile string settings
     */
    public List<String> readProfileStringList(ProfileUniqueIdentifier profileUniqueId,
                                              SettingPaths.ProfileSettingPath profileSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException,
            ProfileSettings.InvalidConversionException, NoCurrentProfileException {
        // The resolved index is discarded on purpose. The list reader builds its own indexed path
        // for each element from the basic path.
        BasicPath basicPath = SettingsPath.getIndexedPath(this, profileSettingPath).getBasicPath();

        return readProfileStringList(profileUniqueId, basicPath);
    }

    /**
     * Retrieves a list of profile string settings
     */
    public List<String> readProfileStringList(ProfileUniqueIdentifier profileUniqueId,
                                              BasicPath settingSubPath)
            throws EntryNotFoundException {
        // The result is always a list, never null. Invalid paths and read errors give an empty or
        // partial list rather than an exception.
        List<String> results = new LinkedList<String>();
        BasicPath basicPathListEntry;
        BasicPath basicPathListCount;

        // The caller may pass either the list node itself or one of its entries. Both cases are
        // brought back to the list node, which provides the entry path and the count path.
        if (settingSubPath.isListNode()) {
            BasicPath basicPathListNode = settingSubPath;
            basicPathListEntry = basicPathListNode.getListEntryPathOrNull();
            basicPathListCount = basicPathListNode.getListCountPathOrNull();
        } else if (settingSubPath.isListEntry()) {
            // For an entry path, the parent is taken as the list node.
            BasicPath basicPathListNode = settingSubPath.getParent();
            basicPathListEntry = basicPathListNode.getListEntryPathOrNull();
            basicPathListCount = basicPathListNode.getListCountPathOrNull();
        } else {
            // A path that is neither a list node nor a list entry is only logged. The caller gets
            // an empty list, not an exception.
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "SettingsAccessor",
                    "Provided path does not specify a list (%s)", settingSubPath.getPathAsString());
            return results;
        }

        try {
            // The element count is stored as its own int setting under the count path. A count of
            // zero or less skips the loop and yields an empty list.
            int count = readProfileIntValue(profileUniqueId, basicPathListCount);

            for (int i = 0; i < count; i++) {
                // Elements are read at indexes 0 through count minus one. Each index must exist as
                // an entry for this profile.
                IndexedPath indexedPath = basicPathListEntry.createIndexedPath(i);

                String result = readProfileStringValue(profileUniqueId, indexedPath);
                results.add(result);
            }
        } catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "SettingsAccessor", "Invalid path setup");
            return results;
        }

        return results;
    }

    /**
     * Retrieves a global setting
     */
    public String readGlobalStringValue(SettingPaths.GlobalSettingPath globalSettingPath) throws EntryNotFoundException,
            SettingPathInconsistencyException {
        // Global values are not tied to a profile, so no current profile is needed and
        // NoCurrentProfileException never arises.
        String value = readGlobalValue(globalSettingPath);

        return value;
    }

    /**
     * Retrieves the default value of a global setting
     */
    public String readGlobalStringDefaultValue(SettingPaths.GlobalSettingPath globalSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException {
        String value = readGlobalDefaultValue(globalSettingPath);

        return value;
    }

    /**
     * Retrieves a global setting
     */
    public String readGlobalStringValue(BasicPath settingPath) throws EntryNotFoundException,
            SettingPathInconsistencyException {
        String value = readGlobalValue(settingPath);

        return value;
    }

    /**
     * Retrieves the default value of a global setting
     */
    public String readGlobalStringDefaultValue(BasicPath settingPath) throws EntryNotFoundException,
            SettingPathInconsistencyException {
        String value = readGlobalDefaultValue(settingPath);

        return value;
    }

    /**
     * Retrieves a global setting
     */
    @Override
    public String readGlobalStringValue(IndexedPath settingPath) throws EntryNotFoundException {
        String value = readGlobalValue(settingPath);

        return value;
    }

    /**
     * Retrieves the default value of a global setting
     */
    public String readGlobalStringDefaultValue(IndexedPath settingPath) throws EntryNotFoundException {
        String value = readGlobalDefaultValue(settingPath);

        return value;
    }

    /**
     * Retrieves an int global setting
     */
    public int readGlobalIntValue(SettingPaths.GlobalSettingPath globalSettingPath) throws EntryNotFoundException,
            SettingPathInconsistencyException, ProfileSettings.InvalidConversionException {
        String value = readGlobalValue(globalSettingPath);

        // Global int values follow the same conversion rule as profile ints. Malformed text
        // becomes InvalidConversionException, even though the exception type is declared under
        // ProfileSettings.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves the default value of an int global setting
     */
    public int readGlobalIntDefaultValue(SettingPaths.GlobalSettingPath globalSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException,
            ProfileSettings.InvalidConversionException {
        String value = readGlobalDefaultValue(globalSettingPath);

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves an int global setting
     */
    public int readGlobalIntValue(BasicPath settingPath) throws EntryNotFoundException,
            SettingPathInconsistencyException, ProfileSettings.InvalidConversionException {
        String value = readGlobalValue(settingPath);

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves the default value of an int global setting
     */
    public int readGlobalIntDefaultValue(BasicPath settingPath) throws EntryNotFoundException,
            SettingPathInconsistencyException, ProfileSettings.InvalidConversionException {
        String value = readGlobalDefaultValue(settingPath);

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves an int global setting
     */
    @Override
    public int readGlobalIntValue(IndexedPath settingPath) throws EntryNotFoundException,
            ProfileSettings.InvalidConversionException {
        // This overload takes an indexed path, which is why it is the one the validity-check
        // interface needs. It skips path resolution and cannot raise
        // SettingPathInconsistencyException.
        String value = readGlobalValue(settingPath);

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves the default value of an int global setting
     */
    public int readGlobalIntDefaultValue(IndexedPath settingPath) throws EntryNotFoundException,
            ProfileSettings.InvalidConversionException {
        String value = readGlobalDefaultValue(settingPath);

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves a float global setting
     */
    public float readGlobalFloatValue(SettingPaths.GlobalSettingPath globalSettingPath) throws EntryNotFoundException,
            SettingPathInconsistencyException, ProfileSettings.InvalidConversionException {
        String value = readGlobalValue(globalSettingPath);
        // Float.parseFloat trims surrounding whitespace and accepts forms such as "1e3", "1.5f"
        // and "NaN". Those values pass here even though the int readers would reject them.
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves the default value of a float global setting
     */
    public float readGlobalFloatDefaultValue(SettingPaths.GlobalSettingPath globalSettingPath)
            throws EntryNotFoundException, SettingPathInconsistencyException,
            ProfileSettings.InvalidConversionException {
        String value = readGlobalDefaultValue(globalSettingPath);
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }

    /**
     * Retrieves a float global setting
     */
    public float readGlobalFloatValue(BasicPath settingPath) throws EntryNotFoundException,
            SettingPathInconsistencyException, ProfileSettings.InvalidConversionException {
        String value = readGlobalValue(settingPath);
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            throw new ProfileSettings.InvalidConversionException();
        }
    }


}
