package com.allaza.AGEphone.Settings.Validity;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPathInconsistencyException;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * Validity check: value has to be unique in the lists it is contained in
 */
public class UniqueInListCheck extends ValidityCheck {

    /**
     * Tag under which this check's warnings and log output are written.
     */
    private static final String LOG_TAG = "UniqueInListCheck";

    /**
     * Constructor
     */
    public UniqueInListCheck(String indexedPathString) {
    }

    /**
     * All four arguments must be non-null, or a NullPointerException is thrown before any list is
     * read.
     */
    @Override
    public void checkGlobalSettingValidity(IndexedPath indexedPath, String newValue, ValidityCheckSettingsAccessInterface settingsAccessInterface, GlobalSettings.GlobalSettingsValueCollection globalSettingsValueCollection) throws ValidityCheckFailedException {

        if (indexedPath == null || newValue == null || settingsAccessInterface == null
            || globalSettingsValueCollection == null)
            throw new NullPointerException();

        // call handler method
        checkUniqueInList(indexedPath, newValue, settingsAccessInterface, true, globalSettingsValueCollection,
                null, null);
    }

    /**
     * All five arguments must be non-null, or a NullPointerException is thrown before any list is
     * read.
     */
    @Override
    public void checkProfileSettingValidity(ProfileUniqueIdentifier profileUniqueIdentifier, IndexedPath indexedPath, String newValue, ValidityCheckSettingsAccessInterface settingsAccessInterface, ProfileSettings.ProfileSettingsValueCollection profileSettingsValueCollection) throws ValidityCheckFailedException {

        if (profileUniqueIdentifier == null || indexedPath == null || newValue == null
                || settingsAccessInterface == null
                || profileSettingsValueCollection == null)
            throw new NullPointerException();

        // call handler method
        checkUniqueInList(indexedPath, newValue, settingsAccessInterface, false, null,
                profileUniqueIdentifier, profileSettingsValueCollection);
    }

    /**
     * Handler: value has to be unique in the lists it is contained in
     *
     * @param indexedPathOfSettingToBeChecked     specifies the value to be checked
     * @param newValue                            string value that would result after changing value
     * @param settingsAccessInterface             interface to get values of other settings
     * @param isGlobalSetting                     true, when value corresponds to global setting, which parameters are passed in globalSettingsValueCollection, otherwise the profile setting parameters are set
     * @param globalSettingsValueCollection       contains all global setting values, which are used, when isGlobalSetting is true
     * @param profileUniqueIdentifier             additional parameters, which are used, when isGlobalSetting is false
     * @param profileSettingsValueCollection      contains all profile setting values, which are used, when isGlobalSetting is false
     */
    private void checkUniqueInList(final IndexedPath indexedPathOfSettingToBeChecked, final String newValue, final ValidityCheckSettingsAccessInterface settingsAccessInterface, final boolean isGlobalSetting, final GlobalSettings.GlobalSettingsValueCollection globalSettingsValueCollection, final ProfileUniqueIdentifier profileUniqueIdentifier, final ProfileSettings.ProfileSettingsValueCollection profileSettingsValueCollection) throws ValidityCheckFailedException {

        // check input
        if (isGlobalSetting) {
            // The arguments of the other mode may be null, but the ones for the selected mode must
            // be present.
            if (globalSettingsValueCollection == null)
                throw new NullPointerException();
        } else {
            if (profileUniqueIdentifier == null || profileSettingsValueCollection == null)
                throw new NullPointerException();
        }

        // check parent lists of setting to be checked
        BasicPath basicPath = indexedPathOfSettingToBeChecked.getBasicPath();
        // A setting outside any list always passes, with nothing read and no exception thrown.
        if (!basicPath.isContainedInList())
            return; // indexedPathOfSettingToBeChecked is not contained in any list

        // check last level (only last level has to be checked, as all list indices of parent nodes are also contained in the indexedPathOfSettingToBeChecked)
        BasicPath listBasicPath = basicPath.getNextListBasicParentPath();
        // Only the last entry of this array is rewritten in the loop below. The outer entries stay
        // fixed, so only siblings in the same innermost list are compared.
        int[] listIndices = indexedPathOfSettingToBeChecked.retrieveListIndices();
        // For example, indices {2, 5} give 1, so only the 5 is varied while the outer index stays
        // 2.
        int lastListLevelIndex = listIndices.length - 1;

        // read from value collection
        IndexedPath listCountIndexedPath = null;
        // Every path out of the try block either assigns listCount or leaves the method.
        int listCount;
        try {

            BasicPath listCountBasicPath = listBasicPath.getListCountPathOrNull();
            listCountIndexedPath = listCountBasicPath
                    .createIndexedPath(lastListLevelIndex, listIndices);
            // The value collection is read first. The settings access interface is consulted only
            // when the collection lacks the entry.
            if (isGlobalSetting)
                listCount = globalSettingsValueCollection.getIntValue(listCountIndexedPath);
            else
                listCount = profileSettingsValueCollection.getIntValue(profileUniqueIdentifier,
                        listCountIndexedPath);
        // read using ValidityCheckSettingsAccessInterface
        } catch (Exceptions.SettingNotFoundException e) {

            // Fallback to the stored value of the count when the collection has no entry for it.
            try {
                if (isGlobalSetting)
                    listCount = settingsAccessInterface.readGlobalIntValue(listCountIndexedPath);
                else
                    listCount = settingsAccessInterface.readProfileIntValue(profileUniqueIdentifier,
                            listCountIndexedPath);
            } catch (EntryNotFoundException e1) {
                // A count found in neither source aborts validation with an unchecked exception
                // instead of a ValidityCheckFailedException.
                throw new RuntimeException(String.format("The list is malformed (%s, %s, %s)", indexedPathOfSettingToBeChecked.getPathAsString(),  newValue, listCountIndexedPath.getPathAsString()), e1);
            } catch (ProfileSettings.InvalidConversionException e1) {
                // this point should not be reached, otherwise the list has an invalid structure
                // show error but skip check
                e1.printStackTrace();
                // Returning here accepts the value, because no ValidityCheckFailedException is
                // thrown.
                return;
            }

        } catch (SettingPathInconsistencyException e) {
            // this point should not be reached, as invalid structures are not possible
            // show error but skip check
            e.printStackTrace();
            // Returning here accepts the value without comparing any list entries.
            return;
        } catch (ProfileSettings.InvalidConversionException e) {
            // show error but skip check
            e.printStackTrace();
            // Returning here accepts the value without comparing any list entries.
            return;
        }

        // The checked setting's own slot is counted too. A unique value therefore yields 1, not 0.
        int valueCountInList = 0;
        // A count of 0 skips the loop and ends in the warning for a count of zero, not a failure.
        for (int listIndex = 0; listIndex < listCount; listIndex++) {

            try {
                // This overwrites the array in place, so listIndices no longer holds the checked
                // setting's own index after the loop.
                listIndices[lastListLevelIndex] = listIndex; // set index for this list
                IndexedPath listIndexedPath = basicPath.createIndexedPath(listIndices);

                // read from value collection
                String currentListValue;
                // Each entry is read the same way as the count: first the collection, then the
                // access interface.
                try {
                    if (isGlobalSetting)
                        currentListValue = globalSettingsValueCollection.getStringValue(
                                listIndexedPath);
                    else
                        currentListValue = profileSettingsValueCollection.getStringValue(
                                profileUniqueIdentifier, listIndexedPath);
                // read using ValidityCheckSettingsAccessInterface
                } catch (Exceptions.SettingNotFoundException e) {
                    try {
                        if (isGlobalSetting)
                            currentListValue = settingsAccessInterface.readGlobalStringValue(
                                    listIndexedPath);
                        else
                            currentListValue = settingsAccessInterface.readProfileStringValue(
                                    profileUniqueIdentifier, listIndexedPath);
                    // catch any not found exceptions and raise  run time exception
                    } catch (EntryNotFoundException e1) {
                        // A listed index whose value exists in neither source is treated as a
                        // malformed list and aborts validation.
                        throw new RuntimeException(String.format("The list is malformed (%s, %s, %s, %s, %s)", profileUniqueIdentifier,  indexedPathOfSettingToBeChecked.getPathAsString(), newValue, listCountIndexedPath.getPathAsString(), listIndexedPath.getPathAsString()), e1);
                    }
                }

                // The comparison is exact and case-sensitive, so "A" and "a" count as different
                // values.
                if (currentListValue.equals(newValue))
                    valueCountInList++;

            } catch (SettingPathInconsistencyException e) {
                // this point should not be reached, otherwise the list has an invalid structure (e.g. one or more list indices are missing)
                // show error but skip check
                e.printStackTrace();
                // Aborting mid-loop accepts the value even if duplicates were already counted.
                return;
            }
        }

        checkValueCount(indexedPathOfSettingToBeChecked, newValue, valueCountInList);
    }

    /**
     * A count of 0 only logs a warning, 1 passes, and 2 or more throws.
     */
    private void checkValueCount(IndexedPath indexedPathOfSettingToBeChecked, String newValue, int valueCountInList) throws ValidityCheckFailedException {

        // warning, if setting value not in list
        if (valueCountInList == 0) {
            ManagedLog.w(LOG_TAG, String.format("checkValueCount() setting should be in "
                    + "the list at least once (%s, %s, %d)",
                    indexedPathOfSettingToBeChecked.getPathAsString(), newValue, valueCountInList));
        }

        // actual check: value is more than one time in list
        if (valueCountInList > 1) {
            String errorMessage = String.format("The value cannot be used multiple times. (%s)",
                    newValue);
            String errorMessageForUser = errorMessage;

            // Only outside jar-library use is the user-facing text taken from the string resource.
            // Otherwise the user sees the technical message.
            if (!AGEphoneProfile.usedAsJarLibrary())   // get exception text from resource
                errorMessageForUser = StringFormatter.getString(R.string.unique_in_list_check_failed);
            throw new ValidityCheckFailedException(this, indexedPathOfSettingToBeChecked, newValue,
                    errorMessageForUser, errorMessage);
        }
    }

    @Override
    public void printToLog(ManagedLog.LogLevel logLevel, String prefix) {

        ManagedLog.println(logLevel, LOG_TAG, prefix + String.format("value has to be unique in list"));
    }
}
