/*
 * Describes one setting element: its name, group, path, list role, data type, what to do when it
 * is missing, and the validity checks its values must pass. A definition is built with its path as
 * a string, then receives the matching parsed path through setBasicPath exactly once. finishSetup
 * then confirms that the list flags agree with that path. The two check methods run the data-type
 * check and then the extra checks, gathering every failure into one collection exception. The
 * nested enums map each constant to an integer code and fall back to a default on unknown input.
 */
package com.allaza.AGEphone.Settings.ElementDefinitions;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.Validity.DataTypeCheck;
import com.allaza.AGEphone.Settings.Validity.ValidityCheck;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedException;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedExceptionCollection;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This class saves the definitions of generic setting elements, which will be used, e.g., for validity checks of new
 * settings values.
 */
public class SettingsElementDefinition {
    private static final String LOG_TAG = SettingsElementDefinition.class.getSimpleName();

    private String settingName;
    private String settingGroupName;
    private boolean isGlobalSetting;
    private boolean isHiddenFromUser;
    private String basicPathString;
    /**
     * Stays null until setBasicPath is called, so getBasicPath returns null before that.
     */
    private BasicPath basicPath = null;
    private boolean isList;
    private boolean isListEntry;
    private boolean isContainedInList;
    private boolean isListCount;
    private String listEntryNodeName;
    private SettingsElementDataType dataType;
    private SettingsElementMissingAction actionIfMissing;
    /**
     * Built from dataType in the constructor and always run before the checks in validityChecks.
     */
    private DataTypeCheck dataTypeCheck;
    /**
     * Read-only view over the set passed to the constructor; changes the caller makes to that set
     * still show through.
     */
    private Set<ValidityCheck> validityChecks;

    /**
     * Data kinds a setting can hold, each with a fixed integer code used by toInt and fromInt.
     */
    public enum SettingsElementDataType {
        LIST(0),
        COMPLEX(1),
        STRING(2),
        INTEGER(3),
        BOOLEAN(4),
        ;

        private static final String LOG_TAG = "SettingsElementDataType";

        /**
         * Returned by fromInt and safeValueOf whenever the input matches no constant.
         */
        public static final SettingsElementDataType DEFAULT_VALUE = STRING;

        private final int intValue;

        SettingsElementDataType(int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return this.intValue;
        }

        public static int toInt(SettingsElementDataType c) {
            return c.intValue;
        }

        /**
         * Linear search over all constants by code; for example fromInt(7) matches nothing, logs a
         * warning and returns STRING.
         */
        public static SettingsElementDataType fromInt(int intValue) {
            for (SettingsElementDataType c : SettingsElementDataType.values()) {
                if (intValue == c.intValue) return c;
            }

            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);

            return DEFAULT_VALUE;
        }

        /**
         * valueOf is case-sensitive and throws for unknown or null names. Any such exception is
         * caught, so "string" yields the default after a warning instead of failing.
         */
        public static SettingsElementDataType safeValueOf(String stringValue) {
            SettingsElementDataType value = DEFAULT_VALUE;

            try {
                value = SettingsElementDataType.valueOf(stringValue);
            }
            catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + stringValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }

            return value;
        }
    }

    /**
     * Policy for a setting absent from incoming data, with integer codes 0 to 2.
     */
    public enum SettingsElementMissingAction {
        THROW_ERROR(0),
        KEEP_EXISTING_VALUE(1),
        USE_DEFAULT_VALUE(2),
        ;

        private static final String LOG_TAG = "SettingsElementMissingAction";
        public static final SettingsElementMissingAction DEFAULT_VALUE = USE_DEFAULT_VALUE;

        private final int intValue;

        SettingsElementMissingAction(int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return this.intValue;
        }

        public static int toInt(SettingsElementMissingAction c) {
            return c.intValue;
        }

        /**
         * Same lookup as the data-type enum: an unknown code such as 5 logs a warning and yields
         * USE_DEFAULT_VALUE.
         */
        public static SettingsElementMissingAction fromInt(int intValue) {
            for (SettingsElementMissingAction c : SettingsElementMissingAction.values()) {
                if (intValue == c.intValue) return c;
            }

            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);

            return DEFAULT_VALUE;
        }

        /**
         * Any name valueOf rejects, including null or a different case such as
         * "keep_existing_value", logs a warning and returns USE_DEFAULT_VALUE.
         */
        public static SettingsElementMissingAction safeValueOf(String stringValue) {
            SettingsElementMissingAction value = DEFAULT_VALUE;

            try {
                value = SettingsElementMissingAction.valueOf(stringValue);
            }
            catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + stringValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }

            return value;
        }
    }

    /**
     * Six arguments must be non-null or a NullPointerException is thrown. listEntryNodeName may be
     * null here, but finishSetup requires it for list entries. basicPath is not set here and must
     * follow through setBasicPath.
     */
    public SettingsElementDefinition(String settingName, String settingGroupName, boolean isGlobalSetting, boolean isHiddenFromUser, String basicPathString, boolean isList, boolean isListEntry, boolean isContainedInList, boolean isListCount, String listEntryNodeName, SettingsElementDataType dataType, SettingsElementMissingAction actionIfMissing, Set<ValidityCheck> validityChecks) {
        if (settingName == null || settingGroupName == null || basicPathString == null || dataType == null || actionIfMissing == null || validityChecks == null) {
            throw new NullPointerException();
        }

        this.settingName = settingName;
        this.settingGroupName = settingGroupName;
        this.isGlobalSetting = isGlobalSetting;
        this.isHiddenFromUser = isHiddenFromUser;
        this.basicPathString = basicPathString;
        this.isList = isList;
        this.isListEntry = isListEntry;
        this.isContainedInList = isContainedInList;
        this.isListCount = isListCount;
        this.listEntryNodeName = listEntryNodeName;
        this.dataType = dataType;
        this.dataTypeCheck = new DataTypeCheck(this.dataType);
        this.actionIfMissing = actionIfMissing;
        this.validityChecks = Collections.unmodifiableSet(validityChecks);
    }

    /**
     * Binds the parsed path once. A second call throws, as does a path whose string form differs
     * from basicPathString; the message carries both strings.
     */
    public void setBasicPath(BasicPath basicPath) {
        if (this.basicPath != null) {
            throw new RuntimeException(String.format("%s - %s", this.basicPathString, this.basicPath.getPathAsString()));
        }

        if (!basicPathString.equals(basicPath.getPathAsString())) {
            throw new RuntimeException(String.format("%s - %s", this.basicPathString, basicPath.getPathAsString()));
        }

        this.basicPath = basicPath;
    }

    /**
     * Must run after setBasicPath when isListEntry or isContainedInList is true, since those
     * branches read basicPath; with both flags false nothing is checked.
     */
    public void finishSetup() {
        // A list entry needs both a path that is itself a list entry and a node name; otherwise
        // setup fails with a RuntimeException.
        if (isListEntry) {
            if (!this.basicPath.isListEntry() || this.listEntryNodeName == null) {
                throw new RuntimeException(String.format("%s - %s", this.basicPathString, this.basicPath.getPathAsString()));
            }
        }

        // A definition flagged as inside a list must sit on a path that reports the same.
        if (isContainedInList) {
            if (!this.basicPath.isContainedInList()) {
                throw new RuntimeException(String.format("isContainedInList: elementDefinition: %b (%s), basicPath: %b (%s)", isContainedInList, this.basicPathString, this.basicPath.isContainedInList(), this.basicPath.getPathAsString()));
            }
        }
    }

    /**
     * Collects failures instead of stopping at the first, so callers see every broken rule at
     * once. Example: the data type passes and two of three checks fail, giving a collection of
     * two. If the data type fails, the other checks are skipped and the collection holds just that
     * one failure.
     */
    public void checkGlobalSettingValidity(IndexedPath indexedPath, String value, ValidityCheck.ValidityCheckSettingsAccessInterface settingsAccess, GlobalSettings.GlobalSettingsValueCollection globalSettings) throws ValidityCheckFailedExceptionCollection {
        // first, collect all ValidityCheckFailedException which will be "thrown" during check
        List<ValidityCheckFailedException> collectedValidityExceptions = new LinkedList<ValidityCheckFailedException>();

        // next, check data type; further checks only run if it passed
        try {
            dataTypeCheck.checkGlobalSettingValidity(indexedPath, value, settingsAccess, globalSettings);

            // Each check runs even after an earlier one failed; the order follows the set's
            // iteration.
            for (ValidityCheck validityCheck : this.validityChecks) {
                try {
                    validityCheck.checkGlobalSettingValidity(indexedPath, value, settingsAccess, globalSettings);
                }
                catch (ValidityCheckFailedException e) {
                    collectedValidityExceptions.add(e);
                }
            }
        }
        catch (ValidityCheckFailedException e) {
            collectedValidityExceptions.add(e);
        }

        // Returns normally only when no check failed.
        if (!collectedValidityExceptions.isEmpty()) {
            throw new ValidityCheckFailedExceptionCollection(collectedValidityExceptions);
        }
    }

    /**
     * Profile counterpart of checkGlobalSettingValidity: same order and collecting, with the
     * profile identifier passed to every check.
     */
    public void checkProfileSettingValidity(ProfileUniqueIdentifier profileUnqiueId, IndexedPath indexedPath, String value, ValidityCheck.ValidityCheckSettingsAccessInterface settingsAccess, ProfileSettings.ProfileSettingsValueCollection profileSettings) throws ValidityCheckFailedExceptionCollection {
        // first, collect all ValidityCheckFailedException which will be "thrown" during check
        List<ValidityCheckFailedException> collectedValidityExceptions = new LinkedList<ValidityCheckFailedException>();

        // next, check data type; further checks only run if it passed
        try {
            dataTypeCheck.checkProfileSettingValidity(profileUnqiueId, indexedPath, value, settingsAccess, profileSettings);

            for (ValidityCheck validityCheck : this.validityChecks) {
                try {
                    validityCheck.checkProfileSettingValidity(profileUnqiueId, indexedPath, value, settingsAccess, profileSettings);
                }
                catch (ValidityCheckFailedException e) {
                    collectedValidityExceptions.add(e);
                }
            }
        }
        catch (ValidityCheckFailedException e) {
            collectedValidityExceptions.add(e);
        }

        if (!collectedValidityExceptions.isEmpty()) {
            throw new ValidityCheckFailedExceptionCollection(collectedValidityExceptions);
        }
    }

    public String getSettingName() {
        return this.settingName;
    }

    public String getSettingGroupName() {
        return settingGroupName;
    }

    public boolean isGlobalSetting() {
        return isGlobalSetting;
    }

    public boolean isHiddenFromUser() {
        return isHiddenFromUser;
    }

    public String getBasicPathString() {
        return this.basicPathString;
    }

    /**
     * Null until setBasicPath has run.
     */
    public BasicPath getBasicPath() {
        return this.basicPath;
    }

    public boolean getIsList() {
        return this.isList;
    }

    public boolean getIsListEntry() {
        return this.isListEntry;
    }

    public boolean getIsContainedInList() {
        return isContainedInList;
    }

    public boolean getIsListCount() {
        return isListCount;
    }

    public String getListEntryNodeName() {
        return this.listEntryNodeName;
    }

    public SettingsElementDataType getDataType() {
        return this.dataType;
    }

    public SettingsElementMissingAction getActionIfMissing() {
        return this.actionIfMissing;
    }

    /**
     * The returned set cannot be modified through this reference.
     */
    public Set<ValidityCheck> getValidityChecks() {
        return this.validityChecks;
    }

    /**
     * Logs a header with the path string, then each validity check indented by two spaces; the
     * data-type check is not printed.
     */
    public void printToLog(ManagedLog.LogLevel logLevel) {
        ManagedLog.println(logLevel, LOG_TAG, String.format("Definition for: %s", this.basicPathString));

        for (ValidityCheck validityCheck : this.validityChecks) {
            validityCheck.printToLog(logLevel, "  ");
        }
    }
}
