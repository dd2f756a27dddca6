package com.allaza.AGEphone.Settings;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.TemplatePropertiesDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseAdapter;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseObserver;
import com.allaza.AGEphone.Settings.Database.Transaction.SettingsDatabaseTransactionCollection;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinition;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.BasicPathRepository;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPathInconsistencyException;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.Validity.SettingsValidator;
import com.allaza.AGEphone.Settings.Validity.ValidityCheck;
import com.allaza.AGEphoneLibraryBase.R;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Resolves setting path names to their definitions, reads profile settings into text, and checks
 * the stored list counts against the settings they count. It listens for settings database changes
 * and serves the validity check's settings access.
 */
public class SettingsAccessor implements SettingsDatabaseObserver.OnSettingsDatabaseChangedListener, ValidityCheck.ValidityCheckSettingsAccessInterface {

    /**
     * Carries a user-facing message from the string resources and a separate fixed English
     * message.
     */
    public class NoCurrentProfileException extends Exceptions.SettingBaseException {

        public NoCurrentProfileException() {
            super(StringFormatter.getString(R.string.no_current_profile_exception_user_message), "There currently is no profile active");
        }
    }

    /**
     * Variables
     */
    // members
    private SettingsValidator settingsValidator = null;
    private ProfileSettingsDatabaseEntryCollection databaseProfileSettings = new ProfileSettingsDatabaseEntryCollection();

    private BasicPathRepository basicPathRepository;
    private SettingsDatabaseAdapter databaseAdapter;


    /**
     * Internal classes
     */
    // listener interfaces
    public interface SettingUpdateConductedCallback {
        void onSettingUpdateConducted();
    }

    public enum SettingChangeType {
        UPDATED,
        CREATED,
        DELETED,
    }

    public interface BaseSettingChangeListener<T> {
        void onSettingChanged(SettingChangeType changeType, T oldEntry, T newEntry, int position);
    }

    public interface GlobalSettingChangeListener extends BaseSettingChangeListener<GlobalSettingsDatabaseEntry> {
    }

    public interface ProfileSettingChangeListener extends BaseSettingChangeListener<ProfileSettingsDatabaseEntry> {
    }

    public interface ProfileDefinitionChangeListener {
        void onProfileDefinitionChanged(SettingChangeType changeType, ProfileUniqueIdentifier profileUniqueId, ProfileDefinition oldProfileDefinition, ProfileDefinition newProfileDefinition, int position);
    }

    public interface SettingChangesFinishedListener {
        void onSettingChangesFinished(ReturnParameters.BooleanReturnParameter resultParameter);
    }

    /**
     * Setting definition access
     */
    public BasicPath getBasicPath(SettingPaths.GlobalSettingPath globalSettingPath) throws EntryNotFoundException {
        String basicPathString = globalSettingPath.getPath();
        return basicPathRepository.getBasicPath(basicPathString);
    }

    public BasicPath getBasicPath(SettingPaths.ProfileSettingPath profileSettingPath) throws EntryNotFoundException {
        String basicPathString = profileSettingPath.getPath();
        return basicPathRepository.getBasicPath(basicPathString);
    }

    public BasicPath getBasicPath(String basicPathString) throws EntryNotFoundException {
        return basicPathRepository.getBasicPath(basicPathString);
    }

    public IndexedPath getIndexedPath(SettingPaths.GlobalSettingPath globalSettingPath) throws EntryNotFoundException, SettingPathInconsistencyException {
        String basicPathString = globalSettingPath.getPath();
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath();
    }

    public IndexedPath getIndexedPath(SettingPaths.GlobalSettingPath globalSettingPath, int index) throws EntryNotFoundException, SettingPathInconsistencyException {
        String basicPathString = globalSettingPath.getPath();
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(index);
    }

    public IndexedPath getIndexedPath(SettingPaths.GlobalSettingPath globalSettingPath, int index1, int index2) throws EntryNotFoundException, SettingPathInconsistencyException {
        String basicPathString = globalSettingPath.getPath();
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(index1, index2);
    }

    /**
     * For one or two indices Java picks the fixed-arity overloads above, so this varargs form runs
     * only for zero or three or more indices.
     */
    public IndexedPath getIndexedPath(SettingPaths.GlobalSettingPath globalSettingPath, int ... indices) throws EntryNotFoundException, SettingPathInconsistencyException {
        String basicPathString = globalSettingPath.getPath();
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(indices);
    }

    public IndexedPath getIndexedPath(SettingPaths.ProfileSettingPath profileSettingPath) throws EntryNotFoundException, SettingPathInconsistencyException {
        String basicPathString = profileSettingPath.getPath();
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath();
    }

    public IndexedPath getIndexedPath(SettingPaths.ProfileSettingPath profileSettingPath, int index) throws EntryNotFoundException, SettingPathInconsistencyException {
        String basicPathString = profileSettingPath.getPath();
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(index);
    }

    public IndexedPath getIndexedPath(SettingPaths.ProfileSettingPath profileSettingPath, int index1, int index2) throws EntryNotFoundException, SettingPathInconsistencyException {
        String basicPathString = profileSettingPath.getPath();
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(index1, index2);
    }

    /**
     * For one or two indices Java picks the fixed-arity overloads above, so this varargs form runs
     * only for zero or three or more indices.
     */
    public IndexedPath getIndexedPath(SettingPaths.ProfileSettingPath profileSettingPath, int ... indices) throws EntryNotFoundException, SettingPathInconsistencyException {
        String basicPathString = profileSettingPath.getPath();
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(indices);
    }

    public IndexedPath getIndexedPath(String basicPathString) throws EntryNotFoundException, SettingPathInconsistencyException {
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath();
    }

    public IndexedPath getIndexedPath(String basicPathString, int index) throws EntryNotFoundException, SettingPathInconsistencyException {
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(index);
    }

    public IndexedPath getIndexedPath(String basicPathString, int index1, int index2) throws EntryNotFoundException, SettingPathInconsistencyException {
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(index1, index2);
    }

    /**
     * For one or two indices Java picks the fixed-arity overloads above, so this varargs form runs
     * only for zero or three or more indices.
     */
    public IndexedPath getIndexedPath(String basicPathString, int ... indices) throws EntryNotFoundException, SettingPathInconsistencyException {
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(indices);
    }

    public IndexedPath getIndexedPath(String basicPathString, int[] indices, int usedArrayLength) throws EntryNotFoundException, SettingPathInconsistencyException {
        // createIndexedPath takes the used length first, the reverse of this method's parameter
        // order.
        return basicPathRepository.getBasicPath(basicPathString).createIndexedPath(usedArrayLength, indices);
    }

    public TemplatePropertiesDatabaseEntryCollection getTemplateProperties() {
        return databaseAdapter.getTemplatePropertiesDatabaseEntries();
    }

    public SettingsValidator getSettingsValidator() {
        return settingsValidator;
    }

    public BasicPathRepository getBasicPathRepository() {
        return basicPathRepository;
    }

    /**
     * Special value reading
     */
    public String readProfileSettingsWithoutPersonalDataToString(ProfileUniqueIdentifier profileUniqueId) {
        // Uses a newline as the default separator.
        return readProfileSettingsWithoutPersonalDataToString(profileUniqueId, "\n");
    }

    public String readProfileSettingsWithoutPersonalDataToString(ProfileUniqueIdentifier profileUniqueId, String separator) {
        // prepare list of paths to hide
        HashSet<BasicPath> personalDataPaths = new HashSet<>();
        // A failed lookup only logs a warning. Paths added before the failing one still filter
        // entries; the ones after it are not added.
        try {
            personalDataPaths.add(getBasicPath(SettingPaths.ProfileSettingPath.ACCOUNT_USER_ID));
            personalDataPaths.add(getBasicPath(SettingPaths.ProfileSettingPath.ACCOUNT_AUTHENTICATION_ID));
            personalDataPaths.add(getBasicPath(SettingPaths.ProfileSettingPath.ACCOUNT_PASSWORD));
        } catch (EntryNotFoundException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, "SettingsAccessor", "Paths to hide personal data could not be read in!");
        }

        // retrieve setting entries and values
        HashMap<String, String> settingMapping = new HashMap<>();
        LinkedList<String> settingOrdering = new LinkedList<>();

        for (ProfileSettingsDatabaseEntry e : databaseProfileSettings) {
            if (e.getProfileUniqueId() == profileUniqueId) {
                IndexedPath path = e.getPath();
                // Filtering goes by basic path, so every indexed instance of a hidden setting is
                // dropped, whatever its indices.
                if (!personalDataPaths.contains(path.getBasicPath())) {
                    String pathAsString = path.getPathAsString();
                    // A repeated path string overwrites the value here but is added twice to the
                    // ordering, so it prints twice with the last value.
                    settingMapping.put(pathAsString, e.getStringValue());
                    settingOrdering.add(pathAsString);
                }
            }
        }

        // sort them ascending for later output
        Collections.sort(settingOrdering);

        // build the resulting string
        String result = "";
        for (String path: settingOrdering) {
            String value = settingMapping.get(path);
            // The separator follows every entry, the last one included. With no matching entries
            // the result is "".
            result += path + ": " + value + separator;
        }

        return result;
    }

    /**
     * Internal database access
     */
    SettingsDatabaseAdapter getDatabaseAdapter() {
        return databaseAdapter;
    }

    public boolean prepareDatabaseTransaction(SettingsDatabaseTransactionCollection transaction) {
        // Without an open database the transaction is left untouched and false is returned.
        SQLiteDatabase database = databaseAdapter.getDatabase();
        boolean result = true;

        if(database == null) {
            result = false;
        } else {
            transaction.setDatabase(database);
        }

        return result;
    }

    /*
     * Settings list validity check
     */
    private class SettingsListValidityCheck {
        /**
         * Checks list counts for global settings and then for profile settings. Any count whose
         * entries cannot all be read is reset to zero in one synchronous write.
         */
        public void checkAndFixCurrentSettingsListValidity() {
            long startTime = System.currentTimeMillis();
            long lastTime = startTime;
            lastTime = printElapsedTime(startTime, lastTime, "list check start");

            // initialise list of settings to reset
            GlobalSettings.GlobalSettingsUpdateCollection globalSettingsToUpdate = new GlobalSettings.GlobalSettingsUpdateCollection();
            ProfileSettings.ProfileSettingsUpdateCollection profileSettingsToUpdate = new ProfileSettings.ProfileSettingsUpdateCollection();

            // check global settings
            checkAndFixGlobalSettings(globalSettingsToUpdate);

            // check profile settings
            checkAndFixProfileSettings(profileSettingsToUpdate);

            // write values if necessary
            if ( !globalSettingsToUpdate.isEmpty() || !profileSettingsToUpdate.isEmpty() ) {
                try {
                    writeSettingRegularValuesSynchronous(globalSettingsToUpdate, profileSettingsToUpdate);
                    // Raised only when something had to be reset and the write succeeded. If the
                    // write fails, only the BUG exception below is reported.
                    ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "SettingsAccessor", StringFormatter.getString(R.string.setting_list_consistency_check_failed_message));
                } catch (Exceptions.SettingBaseException e) {
                    ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, "SettingsAccessor", e, "internal error while checking list validity");
                }
            }

            printElapsedTime(startTime, lastTime, "list check end");
        }

        private void checkAndFixGlobalSettings(GlobalSettings.GlobalSettingsUpdateCollection globalSettingsToUpdate) {
            checkAndFixSettings(false, globalSettingsToUpdate, null);
        }

        private void checkAndFixProfileSettings(ProfileSettings.ProfileSettingsUpdateCollection profileSettingsToUpdate) {
            checkAndFixSettings(true, null, profileSettingsToUpdate);
        }

        /**
         * Phase one builds the tree of list paths from the definitions. Phase two walks it from
         * each root, reading the counts. Only the update collection matching isProfileSetting is
         * used; the caller passes null for the other.
         */
        private void checkAndFixSettings(boolean isProfileSetting, GlobalSettings.GlobalSettingsUpdateCollection globalSettingsToUpdate, ProfileSettings.ProfileSettingsUpdateCollection profileSettingsToUpdate) {

            // initialise tracking collections
            Map<BasicPath, Integer> pathDepthData = new HashMap<>();
            Set<BasicPath> rootPaths = new HashSet<>();
            Map<BasicPath, Set<BasicPath>> pathHierarchyData = new HashMap<>();
            Map<BasicPath, Set<BasicPath>> pathFinalSettingData = new HashMap<>();

            // go through entire list of definitions
            Iterable<SettingsElementDefinition> definitionIterable;
            if (isProfileSetting) {
                definitionIterable = settingsValidator.getProfileElementDefinitionIterator();
            } else {
                definitionIterable = settingsValidator.getGlobalElementDefinitionIterator();
            }

            for (SettingsElementDefinition definition : definitionIterable) {
                if (definition.getIsContainedInList()) {
                    BasicPath settingBasicPath = definition.getBasicPath();

                    // Only atomic definitions hold values. The lists above them enter the tree
                    // through buildListSubTree.
                    if (settingBasicPath.getType() == BasicPath.PathElementType.ATOMIC || settingBasicPath.getType() == BasicPath.PathElementType.ATOMIC_LIST_ENTRY) {
                        // determine the nearest parent "list" path
                        BasicPath listBasicPath;
                        if (definition.getIsListCount()) {
                            // A list-count setting skips one extra list level, so it is grouped
                            // under the list two levels up rather than the nearest one.
                            listBasicPath = settingBasicPath.getNextListBasicParentPath().getNextListBasicParentPath();
                        } else {
                            listBasicPath = settingBasicPath.getNextListBasicParentPath();
                        }

                        // collect information on the final element of the list
                        Set<BasicPath> existingFinalSettingSet = pathFinalSettingData.get(listBasicPath);
                        if (existingFinalSettingSet == null) {
                            existingFinalSettingSet = new HashSet<>();
                            pathFinalSettingData.put(listBasicPath, existingFinalSettingSet);
                        }
                        existingFinalSettingSet.add(settingBasicPath);

                        // collect information about the tree-like structure of the list
                        buildListSubTree(listBasicPath, pathDepthData, rootPaths, pathHierarchyData);
                    }
                }
            }

            // determine the maximum depth
            int maximumDepth = 0;
            for (Integer depth : pathDepthData.values()) {
                if (depth > maximumDepth) {
                    maximumDepth = depth;
                }
            }

            // prepare indices for read/write access
            int[] indices = new int[maximumDepth];
            // -1 means no enclosing list: the root's count path gets 0 indices and its entries use
            // slot 0.
            int currentIndex = -1;
            Set<IndexedPath> pathsToReset = new HashSet<>();

            // check list sub tree
            if (isProfileSetting) {
                // for all profiles
                for (ProfileUniqueIdentifier profileUniqueId : readExistingProfileUniqueIds()) {
                    // checkListSubTree removes visited paths from these maps. Each profile needs
                    // its own copy, or later profiles would find them gone. The copies are
                    // shallow; the child sets themselves are not changed.
                    Map<BasicPath, Integer> pathDepthDataCopy = new HashMap<>(pathDepthData);
                    Map<BasicPath, Set<BasicPath>> pathHierarchyDataCopy = new HashMap<>(pathHierarchyData);

                    // for every root
                    for (BasicPath listBasicPath : rootPaths) {
                        // check and fix validity counts recursively
                        checkListSubTree(true, profileUniqueId, pathsToReset, listBasicPath, pathDepthDataCopy, pathHierarchyDataCopy, pathFinalSettingData, indices, currentIndex);
                    }

                    // set validity count to zero where necessary
                    for (IndexedPath pathToReset : pathsToReset) {
                        // The count is written as 0. addOrReplace keeps at most one update per
                        // path.
                        profileSettingsToUpdate.addOrReplaceProfileSettingUpdate(profileUniqueId, pathToReset, 0);
                    }
                    // Cleared per profile so one profile's resets are not applied to the next.
                    pathsToReset.clear();
                }
            } else { // global setting
                // for every root
                for (BasicPath listBasicPath : rootPaths) {
                    // check and fix validity counts recursively
                    checkListSubTree(false, null, pathsToReset, listBasicPath, pathDepthData, pathHierarchyData, pathFinalSettingData, indices, currentIndex);
                }

                // set validity count to zero where necessary
                for (IndexedPath pathToReset : pathsToReset) {
                    globalSettingsToUpdate.addOrReplaceGlobalSettingUpdate(pathToReset, 0);
                }
            }
        }

        /**
         * Returns the depth of a list path, where a list not contained in another list is a root
         * at depth 1 and each nested list is its parent's depth + 1. Results are cached in
         * existingPathDepthData, so shared parents are walked only once.
         */
        private int buildListSubTree(BasicPath currentBasicPath, Map<BasicPath, Integer> existingPathDepthData, Set<BasicPath> rootPaths, Map<BasicPath, Set<BasicPath>> existingPathHierarchyData) {
            int depth;

            // check if we have cached depth information for this path
            if (existingPathDepthData.containsKey(currentBasicPath)) {
                depth = existingPathDepthData.get(currentBasicPath);
            } else {
                // insert placeholder
                Set<BasicPath> currentChildren = existingPathHierarchyData.get(currentBasicPath);
                // Every visited list gets a child set, even an empty one, so the later remove in
                // checkListSubTree finds it.
                if (currentChildren == null) {
                    Set<BasicPath> newChildren = new HashSet<>();
                    existingPathHierarchyData.put(currentBasicPath, newChildren);
                }

                // check if the parent is still in the list
                if (currentBasicPath.isContainedInList()) {
                    // add to parent's children
                    BasicPath parentBasicPath = currentBasicPath.getNextListBasicParentPath();
                    Set<BasicPath> parentChildren = existingPathHierarchyData.get(parentBasicPath);
                    if (parentChildren == null) {
                        parentChildren = new HashSet<>();
                        existingPathHierarchyData.put(parentBasicPath, parentChildren);
                    }
                    parentChildren.add(currentBasicPath);

                    // determine parent's depth
                    int subDepth = buildListSubTree(parentBasicPath, existingPathDepthData, rootPaths, existingPathHierarchyData);
                    depth = subDepth + 1;
                } else {
                    // path is no longer in the list -> it is a root
                    depth = 1;
                    rootPaths.add(currentBasicPath);
                }

                // write depth information to the map
                existingPathDepthData.put(currentBasicPath, depth);

            }
            return depth;
        }

        /**
         * Returns true if a count or an entry could not be read. pathsToReset only receives counts
         * whose entries are missing. An unreadable count stays 0, so its entries and sub-lists are
         * skipped.
         */
        private boolean checkListSubTree(boolean isProfileSetting, ProfileUniqueIdentifier profileUniqueId, Set<IndexedPath> pathsToReset, BasicPath currentBasicPath, Map<BasicPath, Integer> existingPathDepthData, Map<BasicPath, Set<BasicPath>> existingPathHierarchyData, Map<BasicPath, Set<BasicPath>> pathFinalSettingData, int[] indices, int currentIndex) {
            boolean result = false;

            try {
                // determine the validity count setting
                BasicPath listCountBasicPath = currentBasicPath.getListCountPathOrNull();

                // remove current subtree stuff from temporary map
                existingPathDepthData.remove(currentBasicPath);
                // Removes the path's own children, so this walk consumes the maps passed in.
                Set<BasicPath> children = existingPathHierarchyData.remove(currentBasicPath);

                // create setting path for read/write access
                IndexedPath listCountIndexedPath = listCountBasicPath.createIndexedPath(currentIndex + 1, indices);

                // read current validity count
                int count = 0;
                try {
                    if (isProfileSetting) {
                        count = readProfileIntValue(profileUniqueId, listCountIndexedPath);
                    } else {
                        count = readGlobalIntValue(listCountIndexedPath);
                    }
                } catch (ProfileSettings.InvalidConversionException e) {
                    result = true;
                } catch (EntryNotFoundException e) { // should not happen...
                    result = true;
                    ManagedLog.w("SettingsAccessor", "internal error while checking list validity");
                }

                // next list level index
                int childIndex = currentIndex + 1;

                // if this is the last element of a list
                if (pathFinalSettingData.containsKey(currentBasicPath)) {
                    // for all poses according to the validity count
                    for (int i = 0; i < count; i++) {
                        indices[childIndex] = i;

                        // for all final settings of the list entry
                        for (BasicPath finalSettingPath : pathFinalSettingData.get(currentBasicPath)) {
                            // A final setting takes one more index than its list's count path: the
                            // entry index just written to slot childIndex.
                            IndexedPath finalSettingIndexedPath = finalSettingPath.createIndexedPath(childIndex + 1, indices);

                            try {
                                if (isProfileSetting) {
                                    readProfileValue(profileUniqueId, finalSettingIndexedPath);
                                } else {
                                    readGlobalValue(finalSettingIndexedPath);
                                }
                            } catch (EntryNotFoundException e) {
                                // reading the setting was not possible
                                result = true;

                                // reset list count
                                pathsToReset.add(listCountIndexedPath);

                                // subsequent attempts are futile
                                break;
                            }
                        }
                    }
                }

                // check all subpaths
                for (BasicPath childPath : children) {
                    // for all poses according to the validity count
                    for (int i = 0; i < count; i++) {
                        indices[childIndex] = i;

                        boolean resultOfChild = checkListSubTree(isProfileSetting, profileUniqueId, pathsToReset, childPath, existingPathDepthData, existingPathHierarchyData, pathFinalSettingData, indices, childIndex);
                        result |= resultOfChild;
                    }
                }
            } catch (SettingPathInconsistencyException e) { // should not happen...
                ManagedLog.w("SettingsAccessor", "internal error while checking list validity");
            }

            return result;
        }
    }
}
