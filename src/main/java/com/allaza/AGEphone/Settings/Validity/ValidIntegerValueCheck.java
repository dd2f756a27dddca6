/*
 * Checks that a setting's text is a decimal integer from a fixed set of permitted values. The
 * global and profile entry points both reject null arguments and then call checkValidity.
 * checkValidity parses the text, tests membership, and on failure throws
 * ValidityCheckFailedException with a message listing the permitted values. The exception is keyed
 * by a GlobalUniqueKey or a ProfileUniqueKey depending on which entry point was used.
 */
package com.allaza.AGEphone.Settings.Validity;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalUniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileUniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.UniqueKey;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.Collections;
import java.util.Set;

public class ValidIntegerValueCheck extends ValidityCheck {

    private static final String LOG_TAG = "ValidIntegerValueCheck";

    /**
     * Read-only view over the set given to the constructor. getValidIntegerValues returns this
     * same view, so callers cannot add or remove values through it.
     */
    private Set<Integer> validIntegerValues;

    /**
     * Collections.unmodifiableSet throws NullPointerException for a null set, so a check cannot be
     * built without one.
     */
    public ValidIntegerValueCheck(Set<Integer> validIntegerValues) {

        // create unmodifiable set, as passed by set is not protected
        this.validIntegerValues = Collections.unmodifiableSet(validIntegerValues);

    }

    /**
     * Integer.parseInt throws an unchecked NumberFormatException for text such as "", "1.5" or "
     * 3". Such text is therefore rejected with a ValidityCheckFailedException.
     */
    private void checkValidity(final IndexedPath indexedPathOfSettingToBeChecked, final String newValue, final boolean isProfileSetting, final ProfileUniqueIdentifier profileUniqueIdentifier) throws ValidityCheckFailedException {

        // get integer value
        Integer integerValue;
        try {
            integerValue = Integer.parseInt(newValue);
        } catch (NumberFormatException e) {
            // null stands for "not a number", so the single condition below rejects unparsable
            // text the same way as an integer outside the set.
            integerValue = null;
        }

        // check if integerValue is in set of valid values
        if (integerValue == null || !validIntegerValues.contains(integerValue)) {
            // get valid values as string
            String validValuesString = "";
            // Joins the permitted values in the set's iteration order, e.g. {1, 2, 5} gives "1, 2,
            // 5".
            boolean addComma = false;
            for (Integer validValue : validIntegerValues) {
                validValuesString += (addComma ? ", " : "") + validValue.toString();
                addComma = true;
            }

            // create exception message
            String errorMessage = String.format("The value is not in the set of permitted values. (%s : %s)", newValue, validValuesString);
            String errorMessageForUser = errorMessage;

            // Outside jar-library use, the user sees the localized resource text followed by the
            // permitted values in parentheses, while the English errorMessage is kept as the
            // technical text.
            if (!AGEphoneProfile.usedAsJarLibrary()) { // use exception text from resource
                errorMessageForUser = String.format(StringFormatter.getString(R.string.valid_integer_value_check_failed) + " (%s)", validValuesString);
            }

            // create unique key
            UniqueKey uniqueKey;
            // The key records which store the rejected value belongs to: a profile setting is
            // identified by profile plus path, a global one by path alone.
            if (isProfileSetting) {
                uniqueKey = new ProfileUniqueKey(profileUniqueIdentifier, indexedPathOfSettingToBeChecked);
            } else {
                uniqueKey = new GlobalUniqueKey(indexedPathOfSettingToBeChecked);
            }

            throw new ValidityCheckFailedException(this, uniqueKey, newValue, errorMessageForUser, errorMessage);
        }
    }

    @Override
    public void checkGlobalSettingValidity(IndexedPath indexedPath, String newValue, ValidityCheckSettingsAccessInterface settingsAccessInterface, GlobalSettings.GlobalSettingsValueCollection globalSettingsValueCollection) throws ValidityCheckFailedException {

        // All four arguments are required even though checkValidity only reads the path and the
        // value.
        if (indexedPath == null || newValue == null || settingsAccessInterface == null
                || globalSettingsValueCollection == null)
            throw new NullPointerException();

        // call handler method
        checkValidity(indexedPath, newValue, false, null);
    }

    @Override
    public void checkProfileSettingValidity(ProfileUniqueIdentifier profileUniqueIdentifier, IndexedPath indexedPath, String newValue, ValidityCheckSettingsAccessInterface settingsAccessInterface, ProfileSettings.ProfileSettingsValueCollection profileSettingsValueCollection) throws ValidityCheckFailedException {

        if (profileUniqueIdentifier == null || indexedPath == null || newValue == null
                || settingsAccessInterface == null
                || profileSettingsValueCollection == null)
            throw new NullPointerException();

        // call handler method
        checkValidity(indexedPath, newValue, true, profileUniqueIdentifier);
    }

    @Override
    public void printToLog(ManagedLog.LogLevel logLevel, String prefix) {

        // Same comma join as in checkValidity, written to the log as e.g. "value has to be element
        // of {1, 2, 5}".
        boolean addComma = false;
        String validIntegerValuesString = "";
        for (Integer validValue : validIntegerValues) {
            validIntegerValuesString += (addComma ? ", " : "") + String.valueOf(validValue);
            addComma = true;
        }
        ManagedLog.println(logLevel, LOG_TAG, prefix + String.format("value has to be element of {%s}", validIntegerValuesString));
    }

    public Set<Integer> getValidIntegerValues() {
        return validIntegerValues;
    }

}
