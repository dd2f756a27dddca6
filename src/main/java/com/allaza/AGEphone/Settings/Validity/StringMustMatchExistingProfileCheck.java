package com.allaza.AGEphone.Settings.Validity;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ManagedLog.LogLevel;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalUniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileUniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.UniqueKey;
import com.allaza.AGEphone.Settings.GlobalSettings.GlobalSettingsValueCollection;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings.ProfileSettingsValueCollection;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * The exception-throwing checks accept a value that parses to INVALID_PROFILE_UNIQUE_ID. The
 * boolean checkValidity rejects it unless the existing profile IDs contain it.
 */
public class StringMustMatchExistingProfileCheck extends ValidityCheck
{
    /**
     * Tag used by printToLog.
     */
    private static final String LOG_TAG = "StringMustMatchExistingProfileCheck";

    /**
     * Checks validity of a given value.
     * In contrast to the functions for settings elements given by IndexedPath instances, this function does
     * not throw an exception in case the check has failed, but returns a boolean value indicating the
     * success of the validity check.
     * @param value - value to be checked
     * @param settings - accessor to the settings to read the existing profiles from
     * @return true in case the check has succeeded, false otherwise
     */
    public boolean checkValidity(String value, SettingsAccessor settings)
    {
        // Parse the current profile unique ID
        ProfileUniqueIdentifier valueUniqueId = ProfileUniqueIdentifier.get(value);
        
        // Return true if the set of existing profile unique IDs contains the current profile unique ID, else false
        return settings.readExistingProfileUniqueIds().contains(valueUniqueId);
    }
    
    /**
     * Checks that the value passed matches an existing profile's unique identifier.
     * @param currentPath - the current position in the path to be checked
     * @param currentElementValue - the current value to be checked
     * @param isProfileSetting - indicates whether this path references a profile element
     * @param owningProfileUniqueId - unique ID of the profile the setting path belongs to, if this is a profile-specific setting
     * @param settings - accessor to the settings to read the existing profiles from
     * @throws ValidityCheckFailedException - thrown if the validity check fails
     */
    private void checkValidity(IndexedPath currentPath, String currentElementValue, boolean isProfileSetting, ProfileUniqueIdentifier owningProfileUniqueId, ValidityCheckSettingsAccessInterface settings) throws ValidityCheckFailedException
    {
        // Parse the value passed to us
        ProfileUniqueIdentifier currentProfileIdentifier = ProfileUniqueIdentifier.get(currentElementValue);
        
        // Fail if the profile id is valid but not contained in the set of all existing profiles
        if (currentProfileIdentifier != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID && !settings.readExistingProfileUniqueIds().contains(currentProfileIdentifier))
        {
            // Create the error strings
            String internalErrorMessage = String.format("The value does not match any existing profile. (%s)", currentElementValue);
            // Chosen below, depending on whether the code runs as a jar library.
            String userErrorMessage = "";
            
            // If used as a jar library - set the internal error string as the user's error string,
            // else set a string resource as the user's error string
            if (AGEphoneProfile.usedAsJarLibrary())
            {
                // As a jar library the user sees the internal English text, which includes the
                // rejected value. Otherwise the user gets a string resource without the value.
                userErrorMessage = internalErrorMessage;
            }
            else
            {
                userErrorMessage = StringFormatter.getString(R.string.match_existing_profile_check_failed);
            }

            // Create a unique key containing profile unique ID and setting path, in case of a profile setting
            // Note: if the failed setting was not a profile-specific setting, then no profile unique ID can be sent along.
            UniqueKey owningUniqueKey = null;
            // The key type decides whether the failure is tied to a profile setting or to a global
            // one.
            if (isProfileSetting)
            {
                // Never null here, because checkProfileSettingValidity rejects a null owning
                // profile ID before calling.
                owningUniqueKey = new ProfileUniqueKey(owningProfileUniqueId, currentPath);
            }
            else
            {
                // Global settings have no owning profile, so the key holds only the path.
                owningUniqueKey = new GlobalUniqueKey(currentPath);
            }
    
            // Throw the new validity check fail exception
            throw new ValidityCheckFailedException(this, owningUniqueKey, currentElementValue, userErrorMessage, internalErrorMessage);
        }
    }
    
    /**
     * @see ValidityCheck#checkGlobalSettingValidity(IndexedPath, String, ValidityCheck.ValidityCheckSettingsAccessInterface, GlobalSettingsValueCollection)
     * */
    @Override
    public void checkGlobalSettingValidity(IndexedPath path, String value, ValidityCheckSettingsAccessInterface settings, GlobalSettingsValueCollection updatedGlobalSettings) throws ValidityCheckFailedException
    {
        // All four arguments must be non-null, even though updatedGlobalSettings is not read by
        // this check.
        if ((path == null) || (value == null) || (settings == null) || (updatedGlobalSettings == null))
        {
            throw new NullPointerException();
        }
        
        // Null is passed as the owning profile because a global setting belongs to none. It is
        // only read when isProfileSetting is true.
        checkValidity(path, value, false, null, settings);
    }
    
    /**
     * @see ValidityCheck#checkProfileSettingValidity(ProfileUniqueIdentifier, IndexedPath, String, ValidityCheck.ValidityCheckSettingsAccessInterface, ProfileSettingsValueCollection)
     * */
    @Override
    public void checkProfileSettingValidity(ProfileUniqueIdentifier owningProfileUniqueId, IndexedPath path, String value, ValidityCheckSettingsAccessInterface settings, ProfileSettingsValueCollection updatedProfileSettings) throws ValidityCheckFailedException
    {
        // Every argument must be non-null, including updatedProfileSettings, which this check does
        // not read.
        if ((owningProfileUniqueId == null) || (path == null) || (value == null) || (settings == null) || (updatedProfileSettings == null))
        {
            throw new NullPointerException();
        }
        
        // The owning profile ID is passed along so a failure can be keyed to that profile's
        // setting.
        checkValidity(path, value, true, owningProfileUniqueId, settings);
    }

    /**
     * @see ValidityCheck#printToLog(LogLevel, String)
     * */
    @Override
    public void printToLog(LogLevel logLevel, String indentation)
    {
        ManagedLog.println(logLevel, LOG_TAG, indentation + String.format("value has to equal existing profile"));
    }
}
