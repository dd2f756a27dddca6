package com.allaza.AGEphone.Settings.Validity;

import android.content.Context;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ManagedLog.LogLevel;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinition;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinitionCollection;
import com.allaza.AGEphone.Settings.Exceptions.ConsistencyErrorType;
import com.allaza.AGEphone.Settings.Exceptions.SettingConsistencyException;
import com.allaza.AGEphone.Settings.Exceptions.SettingNotFoundException;
import com.allaza.AGEphone.Settings.GlobalSettings.GlobalSettingsValue;
import com.allaza.AGEphone.Settings.GlobalSettings.GlobalSettingsValueCollection;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.BasicPathBuilderRepository;
import com.allaza.AGEphone.Settings.Path.BasicPathRepository;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileSettings.ProfileSettingsValue;
import com.allaza.AGEphone.Settings.ProfileSettings.ProfileSettingsValueCollection;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Settings.XML.SettingsElementDefinitionParser;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Loads the setting element definitions once, at construction. It then answers path lookups and
 * runs validity checks against those definitions. Every lookup and check goes through the
 * collection parsed in the constructor.
 */
public class SettingsValidator
{
    /**
     * Tag used for every line written by printValidityChecksToLog.
     */
    private static final String LOG_TAG = "SettingsValidator";
    
    /**
     * Assigned only in the constructor. All lookups, checks and the path repository built in
     * finishSetup rely on it.
     */
    private SettingsElementDefinitionCollection elementDefinitions;

    /**
     * Enum containing all possible error types which may occur during setup of the
     * setting database.
     */
    public static enum ValidityErrorType
    {
        UNDEFINED, // Error type has not been set yet 
        PATH_IS_DEFINED_MULTIPLE_TIMES, // A profile setting or a global setting is defined multiple times
        UNKNOWN_PROFILE_ID, // A profile entry could not be matched to a database entry
        UNKNOWN_PATH, // A path could not be matched to a database entry
        VALUE_FAILED_CONSISTENCY_CHECK // A value string failed the consistency check of a database entry
    }

    /**
     * Baseclass for exceptions. Stores information about a singular error which
     * occured during the various operations which influence the settings' validity.
     */
    public static class SettingsValidityException extends Exception
    {
        /**
         * Auto generated value
         */
        private static final long serialVersionUID = -1231114244038391270L;
        
        /**
         * Type of the validity error that occured
         */
        private ValidityErrorType errorType = ValidityErrorType.UNDEFINED;
        
        /**
         * String with an error description that can be shown to the user
         */
        private String userErrorDescription = "";
        
        /**
         * String with an error description that should only be read by developers
         */
        private String internalErrorDescription = "";
        
        /**
         * Constructor. Takes all necessary information 
         * @param errorType - type of the validity error that occured
         * @param userErrorDescription - string with an error description that can be shown to the user
         * @param internalErrorDescription - string with an error description that should only be read by developers
         */
        public SettingsValidityException(ValidityErrorType errorType, String userErrorDescription, String internalErrorDescription)
        {
            // The field defaults are always overwritten here. Passing null for a description makes
            // its getter return null, not an empty string.
            this.errorType = errorType;
            this.userErrorDescription = userErrorDescription;
            this.internalErrorDescription = internalErrorDescription;
        }
        
        /**
         * @return type of the validity error that occured
         */
        public ValidityErrorType getErrorType()
        {
            return errorType;
        }
        
        /**
         * @return string with an error description that can be shown to the user
         */
        public String getUserErrorDescription()
        {
            return userErrorDescription;
        }
        
        /**
         * @return string with an error description that should only be read by developers
         */
        public String getInternalErrorDescription()
        {
            return internalErrorDescription;
        }
    };
    
    /**
     * Class for the exception which is thrown when a validity error occurs during setup of the
     * setting database for the globally stored settings.
     */
    public static class GlobalSettingsValidityException extends SettingsValidityException
    {
        /**
         * Auto generated value
         */
        private static final long serialVersionUID = 7317431493699517482L;
        
        /**
         * Containing the value of the affected setting which caused the exception, if possible
         */
        private GlobalSettingsValue affectedSettingValue;
        
        /**
         * Constructor. Takes all necessary information about the exception to be created.
         * @param affectedSettingsEntry - saves the affected setting entry database entry if applicable
         * @param errorType - type of the validity error that occured
         * @param userErrorDescription - string with an error description that can be shown to the user
         * @param internalErrorDescription - string with an error description that should only be read by developers
         */
        public GlobalSettingsValidityException(GlobalSettingsDatabaseEntry affectedSettingsEntry, ValidityErrorType errorType, String userErrorDescription, String internalErrorDescription)
        {
            // The super call must come first, so a rejected argument below is only detected after
            // the base fields are set.
            super(errorType, userErrorDescription, internalErrorDescription);
            
            // Only VALUE_FAILED_CONSISTENCY_CHECK requires an entry, because the failing value
            // must be reported. All other error types accept a null entry.
            switch (errorType)
            {
                case VALUE_FAILED_CONSISTENCY_CHECK:
                    if (affectedSettingsEntry == null)
                    {
                        throw new NullPointerException("affectedSettingsEntry is not allowed to be null if consistency failed");
                    }
                    break;
                default:
                    break;
            }
            
            if (affectedSettingsEntry != null)
            {
                // Keeps a GlobalSettingsValue built from the entry's path and value, not the
                // database entry itself.
                affectedSettingValue = new GlobalSettingsValue(affectedSettingsEntry.getPath(), affectedSettingsEntry.getValue());
            }
            else
            {
                // Any error type other than VALUE_FAILED_CONSISTENCY_CHECK may arrive with no
                // entry, leaving no affected value.
                affectedSettingValue = null;
            }
        }
        
        /**
         * Returns null when the exception was created without an entry. A
         * VALUE_FAILED_CONSISTENCY_CHECK exception never has a null value.
         */
        public GlobalSettingsValue getAffectedSettingValue()
        {
            return affectedSettingValue;
        }
    }
    
    /**
     * Class for the exception which is thrown when a validity error occurs during setup of the
     * setting database for the globally stored settings.
     * Contains a collection of GlobalSettingsValidityException objects - one for each error which occured.
     */
    public static class GlobalSettingsValidityExceptionCollection extends SettingsValidityExceptionCollection
    {
        /**
         * Auto generated value
         */
        private static final long serialVersionUID = 1506060961987226627L;
        
        /**
         * List containing all collected exceptions
         */
        private List<GlobalSettingsValidityException> collectedExceptions;
        
        /**
         * Constructor. Takes a list of all collected exceptions and information about the error which occured.
         * @param collectedExceptions - list of all collected exceptions
         * @param errorType - type of the validity error that occured
         * @param userErrorDescription - string with an error description that can be shown to the user
         * @param internalErrorDescription - string with an error description that should only be read by developers
         */
        public GlobalSettingsValidityExceptionCollection(List<GlobalSettingsValidityException> collectedExceptions, ValidityErrorType errorType, String userErrorDescription, String internalErrorDescription)
        {
            // An empty profile list goes to the base class, so getCollectedProfileExceptions
            // returns an empty list rather than null for a global-only collection.
            super(collectedExceptions, new LinkedList<ProfileSettingsValidityException>(), errorType, userErrorDescription, internalErrorDescription);
            // This is the same list object the base class holds. getCollectedExceptions and
            // getCollectedGlobalExceptions return one shared list.
            this.collectedExceptions = collectedExceptions;
        }
        
        /**
         * @return list of all collected exceptions 
         */
        public List<GlobalSettingsValidityException> getCollectedExceptions()
        {
            // Returns the stored list itself. Changes made by a caller show through both this
            // getter and the base-class getter.
            return this.collectedExceptions;
        }
    };
    
    /**
     * Class for the exception which is thrown when a validity error occurs during setup of the
     * setting database for the a profile setting.
     */
    public static class ProfileSettingsValidityException extends SettingsValidityException
    {
        /**
         * Auto generated value
         */
        private static final long serialVersionUID = -2061567621941227304L;

        /**
         * Containing the value of the affected setting which caused the exception, if possible
         */
        private ProfileSettingsValue affectedSettingValue;
        
        /**
         * Constructor. Takes all necessary information about the exception to be created.
         * @param affectedSettingsEntry - saves the affected setting entry database entry if applicable
         * @param errorType - type of the validity error that occured
         * @param userErrorDescription - string with an error description that can be shown to the user
         * @param internalErrorDescription - string with an error description that should only be read by developers
         */
        public ProfileSettingsValidityException(ProfileSettingsDatabaseEntry affectedSettingsEntry, ValidityErrorType errorType, String userErrorDescription, String internalErrorDescription)
        {
            // As with the global variant, the super call runs before the entry is validated.
            super(errorType, userErrorDescription, internalErrorDescription);
            
            // Only a consistency failure requires an entry to report. Other error types may pass
            // null.
            switch (errorType)
            {
                case VALUE_FAILED_CONSISTENCY_CHECK:
                    if (affectedSettingsEntry == null)
                    {
                        throw new NullPointerException("affectedSettingsEntry is not allowed to be null if consistency failed");
                    }
                    break;
                default:
                    break;
            }
            if (affectedSettingsEntry != null)
            {
                // Keeps the owning profile's unique ID along with path and value, so the failing
                // value can be traced to its profile.
                affectedSettingValue = new ProfileSettingsValue(affectedSettingsEntry.getProfileUniqueId(), affectedSettingsEntry.getPath(), affectedSettingsEntry.getValue());
            }
            else
            {
                affectedSettingValue = null;
            }
        }
        
        /**
         * Returns null when no entry was given. Never null for VALUE_FAILED_CONSISTENCY_CHECK.
         */
        public ProfileSettingsValue getAffectedSettingValue()
        {
            return affectedSettingValue;
        }
    };
    
    /**
     * Class for the exception which is thrown when a validity error occurs during setup of the
     * setting database for the a profile setting.
     * Contains a collection of ProfileSettingsValidityException objects - one for each error which occured.
     */
    public static class ProfileSettingsValidityExceptionCollection extends SettingsValidityExceptionCollection
    {
        /**
         * Auto generated value
         */
        private static final long serialVersionUID = 1506060961987226627L;
        
        /**
         * List containing all collected exceptions
         */
        private List<ProfileSettingsValidityException> collectedExceptions;
        
        /**
         * Constructor. Takes a list of all collected exceptions and information about the error which occured.
         * @param collectedExceptions - list of all collected exceptions
         * @param errorType - type of the validity error that occured
         * @param userErrorDescription - string with an error description that can be shown to the user
         * @param internalErrorDescription - string with an error description that should only be read by developers
         */
        public ProfileSettingsValidityExceptionCollection(List<ProfileSettingsValidityException> collectedExceptions, ValidityErrorType errorType, String userErrorDescription, String internalErrorDescription)
        {
            // Mirrors the global collection: the global side gets an empty list, so the base
            // getter never returns null for it.
            super(new LinkedList<GlobalSettingsValidityException>(), collectedExceptions, errorType, userErrorDescription, internalErrorDescription);
            // Shares the list object with the base class, so both getters return the same list.
            this.collectedExceptions = collectedExceptions;
        }
        
        /**
         * @return list of all collected exceptions 
         */
        public List<ProfileSettingsValidityException> getCollectedExceptions()
        {
            return this.collectedExceptions;
        }
    };
    
    /**
     * Class for an exception which is thrown when a validity error occurs during setup of the
     * setting database for both the profile settings and the global settings.
     * This exception may also be used as a base of an exception which signals an error during setup
     * of only one of both sets of settings.
     * Contains a collection of GlobalSettingsValidityException objects - one for each error which occured.
     * Also contains a collection of ProfileSettingsValidityException objects - one for each error which occured.
     */
    public static class SettingsValidityExceptionCollection extends SettingsValidityException
    {
        /**
         * Auto generated value
         */
        private static final long serialVersionUID = 5789189107725016051L;
        
        /**
         * List containing all collected global settings exceptions
         */
        private List<GlobalSettingsValidityException> collectedGlobalExceptions;
        
        /**
         * List containing all collected profile settings exceptions
         */
        private List<ProfileSettingsValidityException> collectedProfileExceptions;
        
        /**
         * Constructor. Takes a list of all collected global settings exceptions, a list of all collected profile settings exceptions and information about the error which occured.
         * @param collectedGlobalExceptions - list of all collected global settings exceptions
         * @param collectedProfileExceptions - list of all collected profile settings exceptions
         * @param errorType - type of the validity error that occured
         * @param userErrorDescription - string with an error description that can be shown to the user
         * @param internalErrorDescription - string with an error description that should only be read by developers
         */
        public SettingsValidityExceptionCollection(List<GlobalSettingsValidityException> collectedGlobalExceptions, List<ProfileSettingsValidityException> collectedProfileExceptions, ValidityErrorType errorType, String userErrorDescription, String internalErrorDescription)
        {
            // The lists are stored as given, with no copy and no null check. A null list passed by
            // a caller is returned as null.
            super(errorType, userErrorDescription, internalErrorDescription);
            
            this.collectedGlobalExceptions = collectedGlobalExceptions;
            this.collectedProfileExceptions = collectedProfileExceptions;
        }
        
        /**
         * @return list of all collected global settings exceptions 
         */
        public List<GlobalSettingsValidityException> getCollectedGlobalExceptions()
        {
            return this.collectedGlobalExceptions;
        }
        
        /**
         * @return list of all collected profile settings exceptions 
         */
        public List<ProfileSettingsValidityException> getCollectedProfileExceptions()
        {
            return this.collectedProfileExceptions;
        }
    };
    
    /**
     * Constructor.
     * Loads all setting element definitions from the resources.
     */
    public SettingsValidator(final Context context)
    {
        // Parse all element definitions
        SettingsElementDefinitionParser parser = new SettingsElementDefinitionParser(context);
        // Definitions are parsed from the project's XML resource at construction. Any parse
        // failure surfaces here rather than at the first check.
        this.elementDefinitions = parser.parseFromResources(context, R.xml.project_setting_element_definitions).getSettingsElementDefinitions();
    }
    
    /**
     * Adds all paths of settings from the element definitions to the paths repository.
     * Then it builds the paths repository, finishes the setup of all element definitions and returns the 
     * newly generated repository.
     * @return - the newly generated paths repository
     */
    public BasicPathRepository finishSetup()
    {
        // Every global and profile path must be added before buildRepository is called.
        // Definitions are finished only after the repository exists.
        BasicPathBuilderRepository builder = new BasicPathBuilderRepository();
        
        // Global and profile definitions go into one builder, so the returned repository covers
        // both sets.
        for (SettingsElementDefinition entry : getGlobalElementDefinitionIterator())
        {
            builder.addPath(entry.getBasicPathString(), entry);
        }
        
        for (SettingsElementDefinition entry : getProfileElementDefinitionIterator())
        {
            builder.addPath(entry.getBasicPathString(), entry);
        }
        
        // Built after both loops, so the repository holds the paths of every global and profile
        // definition.
        BasicPathRepository pathRepository = builder.buildRepository();
        
        // Finish setup in the element definition per setting
        for (SettingsElementDefinition entry : getGlobalElementDefinitionIterator())
        {
            // Runs on the same definitions whose paths were just registered, after the repository
            // has been built.
            entry.finishSetup();
        }
        
        for (SettingsElementDefinition entry : getProfileElementDefinitionIterator())
        {
            entry.finishSetup();
        }
        // A fresh repository is returned on every call. The validator does not keep it.
        return pathRepository;
    }
    
    /**
     * Checks the validity of a set of global setting values to be saved to global settings database.
     * @param settings - acccessor to the settings database which contain the old values to reference to during the check
     * @param globalSettingsToUpdate - collection of global settings containing the new values to be checked
     * @throws ValidityCheckFailedExceptionCollection - in case the validity check of one or more of the settings fails
     * @throws SettingNotFoundException - in case of an internal consistency error
     */
    public void checkValidity(SettingsAccessor settings, GlobalSettingsValueCollection globalSettingsToUpdate) throws ValidityCheckFailedExceptionCollection, SettingNotFoundException
    {
        // Null for the profile set means only global values are checked.
        checkValidity(settings, globalSettingsToUpdate, null);
    }

    /**
     * Checks the validity of a set of profile setting values to be saved to profile settings database.
     * @param settings - acccessor to the settings database which contain the old values to reference to during the check
     * @param profileSettingsToUpdate - collection of profile settings containing the new values to be checked
     * @throws ValidityCheckFailedExceptionCollection - in case the validity check of one or more of the settings fails
     * @throws SettingNotFoundException - in case of an internal consistency error
     */
    public void checkValidity(SettingsAccessor settings, ProfileSettingsValueCollection profileSettingsToUpdate) throws ValidityCheckFailedExceptionCollection, SettingNotFoundException
    {
        // Null for the global set means only profile values are checked.
        checkValidity(settings, null, profileSettingsToUpdate);
    }

    /**
     * Checks the validity of a set of global setting values and a set of profile setting values to be saved to the settings database.
     * @param settings - acccessor to the settings database which contain the old values to reference to during the check
     * @param globalSettingsToUpdate - collection of global settings containing the new values to be checked
     * @param profileSettingsToUpdate - collection of profile settings containing the new values to be checked
     * @throws ValidityCheckFailedExceptionCollection - in case the validity check of one or more of the settings fails
     * @throws SettingNotFoundException - in case of an internal consistency error
     */
    public void checkValidity(SettingsAccessor settings, GlobalSettingsValueCollection globalSettingsToUpdate, ProfileSettingsValueCollection profileSettingsToUpdate) throws ValidityCheckFailedExceptionCollection, SettingNotFoundException
    {
        // NOTE: This is a verifier which checks a bunch of settings for validity.
        // This function allows for multiple validit exceptions to occur if multiple setting validities fail at once.
        // The caller should expect multiple such errors and then indicate them to the user on demand.
        
        if (settings == null)
        {
            // Checked before any value is examined, so no partial result is produced.
            throw new NullPointerException();
        }
        
        // Failures from every value are gathered here, so one call reports all invalid settings
        // instead of stopping at the first.
        List<ValidityCheckFailedException> collectedExceptions = new LinkedList<ValidityCheckFailedException>();
        
        // Check all global settings, if a set of global settings is passed
        if (globalSettingsToUpdate != null)
        {
            for (GlobalSettingsValue entry : globalSettingsToUpdate)
            {
                IndexedPath path = entry.getPath();
                
                try
                {
                    // Passes the whole pending update, so a check can refer to other new values in
                    // the same update as well as the stored old ones.
                    this.elementDefinitions.checkGlobalElementValidity(path, entry.getValue(), settings, globalSettingsToUpdate);
                }
                catch (ValidityCheckFailedExceptionCollection e)
                {
                    // Each caught collection may hold several failures for one value. All of them
                    // are kept.
                    for (ValidityCheckFailedException entry2 : e)
                    {
                        collectedExceptions.add(entry2);
                    }
                }
            }
        }
        
        // Check all profile settings, if a set of profile settings is passed
        if (profileSettingsToUpdate != null)
        {
            for (ProfileSettingsValue entry : profileSettingsToUpdate)
            {
                IndexedPath path = entry.getPath();
                
                try
                {
                    // Profile values carry their owning profile's unique ID, which the definition
                    // needs to check them.
                    this.elementDefinitions.checkProfileElementValidity(entry.getProfileUniqueId(), path, entry.getValue(), settings, profileSettingsToUpdate);
                }
                catch (ValidityCheckFailedExceptionCollection e)
                {
                    for (ValidityCheckFailedException entry2 : e)
                    {
                        collectedExceptions.add(entry2);
                    }
                }
            }
        }
        
        // With nothing collected the method returns normally. This includes two null sets or two
        // empty sets.
        if (!collectedExceptions.isEmpty())
        {
            // One exception carries every failure from both the global and the profile sets.
            throw new ValidityCheckFailedExceptionCollection(collectedExceptions);
        }
    }
    
    /**
     * Get the setting element definition for a path.
     * @param path - path to get definition for
     * @return - SettingsElementDefinition
     * @throws SettingConsistencyException in case the path could not be found
     */
    public SettingsElementDefinition getSettingElementDefinition(BasicPath path) throws SettingConsistencyException
    {
        // A path with no definition yields null here, which is turned into an exception below.
        SettingsElementDefinition definition = this.elementDefinitions.getSettingsElementDefinition(path.getPathAsString());
        
        if (definition == null)
        {
            // Thrown with empty descriptions, so no text is available to show or log for this
            // failure.
            throw new SettingConsistencyException(ConsistencyErrorType.UNKNOWN_PATH, "", "");
        }
        
        return definition;
    }
    
    /**
     * Get the global setting element definition for a path.
     * @param path - path to get definition for
     * @return - SettingsElementDefinition
     * @throws SettingConsistencyException in case the path could not be found
     */
    public SettingsElementDefinition getGlobalSettingElementDefinition(BasicPath path) throws SettingConsistencyException
    {
        // Looks only among the global definitions. A path defined only for profiles is reported as
        // unknown here.
        SettingsElementDefinition definition = this.elementDefinitions.getGlobalSettingsElementDefinition(path.getPathAsString());
        
        if (definition == null)
        {
            throw new SettingConsistencyException(ConsistencyErrorType.UNKNOWN_PATH, "", "");
        }
        
        return definition;
    }
    
    /**
     * Get the profile setting element definition for a path.
     * @param path - path to get definition for
     * @return - SettingsElementDefinition
     * @throws SettingConsistencyException in case the path could not be found
     */
    public SettingsElementDefinition getProfileSettingElemenDefinition(BasicPath path) throws SettingConsistencyException
    {
        // Looks only among the profile definitions. A path defined only globally is reported as
        // unknown here.
        SettingsElementDefinition definition = this.elementDefinitions.getProfileSettingsElementDefinition(path.getPathAsString());
        
        if (definition == null)
        {
            throw new SettingConsistencyException(ConsistencyErrorType.UNKNOWN_PATH, "", "");
        }
        
        return definition;
    }
    
    /**
     * Function which gets the element's data type by path.
     * @param path - path to get data type for
     * @return - element data type
     * @throws SettingConsistencyException in case the path could not be found
     */
    public SettingsElementDefinition.SettingsElementDataType getGlobalSettingElementDataType(BasicPath path) throws SettingConsistencyException
    {
        // An unknown path throws from the lookup. This method never returns null for it.
        SettingsElementDefinition entry = getGlobalSettingElementDefinition(path);
        SettingsElementDefinition.SettingsElementDataType result = entry.getDataType();
        
        return result;
    }
    
    /**
     * Function which gets the element's data type by path.
     * @param path - path to get data type for
     * @return - element data type
     * @throws SettingConsistencyException in case the path could not be found
     */
    public SettingsElementDefinition.SettingsElementDataType getProfileSettingElementDataType(BasicPath path) throws SettingConsistencyException
    {
        // An unknown path throws from the lookup. This method never returns null for it.
        SettingsElementDefinition entry = getProfileSettingElemenDefinition(path);
        SettingsElementDefinition.SettingsElementDataType result = entry.getDataType();
        
        return result;
    }
    
    /**
     * Prints all settings definitions of the global settings and profile settings to log, sorted by path, using the log level given, with the object's log tag.
     * @param logLevel - log level the log should be written with
     */
    public void printValidityChecksToLog(LogLevel logLevel)
    {
        ManagedLog.println(logLevel, LOG_TAG, "Printing setting definitions:");
        
        // Copied into a list because the definitions are only available as an Iterable, and
        // sorting needs a list.
        List<SettingsElementDefinition> globalSettingDefinitions = new LinkedList<SettingsElementDefinition>();
        for (SettingsElementDefinition entry : this.elementDefinitions.getGlobalDefinitionIterator())
        {
            globalSettingDefinitions.add(entry);
        }
        // Ordered by String.compareTo on the path string, which is case-sensitive. For example "B"
        // sorts before "a".
        Collections.sort(globalSettingDefinitions, new Comparator<SettingsElementDefinition>() {
            @Override
            public int compare(SettingsElementDefinition lhs, SettingsElementDefinition rhs) {
                return lhs.getBasicPathString().compareTo(rhs.getBasicPathString());
            }
            
        });
        for (SettingsElementDefinition entry : globalSettingDefinitions)
        {
            entry.printToLog(logLevel);
        }
        
        // Profile definitions are printed after all global ones, each group sorted on its own.
        List<SettingsElementDefinition> profileSettingDefinitions = new LinkedList<SettingsElementDefinition>();
        for (SettingsElementDefinition entry : this.elementDefinitions.getProfileDefinitionIterator())
        {
            profileSettingDefinitions.add(entry);
        }
        Collections.sort(profileSettingDefinitions, new Comparator<SettingsElementDefinition>() {
            @Override
            public int compare(SettingsElementDefinition lhs, SettingsElementDefinition rhs) {
                return lhs.getBasicPathString().compareTo(rhs.getBasicPathString());
            }
            
        });
        for (SettingsElementDefinition entry : profileSettingDefinitions)
        {
            entry.printToLog(logLevel);
        }
    }

    /**
     * Iterates the live collection held by the validator. finishSetup walks it twice.
     */
    public Iterable<SettingsElementDefinition> getGlobalElementDefinitionIterator()
    {
        return this.elementDefinitions.getGlobalDefinitionIterator();
    }
    
    public Iterable<SettingsElementDefinition> getProfileElementDefinitionIterator()
    {
        return this.elementDefinitions.getProfileDefinitionIterator();
    }
}
