package com.allaza.AGEphone.Activity.SipSettings.Profiles;

import android.content.Context;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ConcurrentModificationCollections;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ErrorManager.ErrorEventType;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Helper.ReturnParameters.BooleanReturnParameter;
import com.allaza.AGEphone.Service.SipServiceState.ReadyState;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Exceptions.SettingBaseException;
import com.allaza.AGEphone.Settings.Exceptions.SettingConsistencyException;
import com.allaza.AGEphone.Settings.GlobalSettings.GlobalSettingsUpdateCollection;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths.GlobalSettingPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Settings.SettingsAccessor.SettingChangeType;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Repository, which manages all available settings profiles.
 * This class is the central hub for accessing existing settings profiles, which also acts as
 * change notifier for profile changes (both current changed profiles as well as changes made
 * to any existing profile).
 */
public class SettingsProfileRepository implements SettingsAccessor.GlobalSettingChangeListener, SettingsAccessor.ProfileDefinitionChangeListener,
        SettingsAccessor.SettingChangesFinishedListener {

    /**
     * Log tag used by this class
     */
    private static final String LOG_TAG = "SettingsProfileRepository";

    /**
     * Returned index if the settings profile is invalid / does not exist
     */
    public static final int INVALID_PROFILE_INDEX = -1;

    /**
     * Singleton instance, stores the only existing settings profile repository instance
     */
    private static SettingsProfileRepository instance;

    /**
     * Overview about all available settings profiles, key: unique profile identifier, value: matching profile object
     */
    private HashMap<ProfileUniqueIdentifier, SettingsProfile> profileMapping = new HashMap<ProfileUniqueIdentifier, SettingsProfile>();

    /**
     * Ordering of profiles, which are available within the settings profile repository
     * Note: the ordering of the profileMapping hash map is not defined / not relevant, because the
     * profile entries are delivered in a defined order from the settings accessor.
     */
    private LinkedList<ProfileUniqueIdentifier> profileOrdering = new LinkedList<ProfileUniqueIdentifier>();

    /**
     * Profile object of the current settings profile
     */
    private SettingsProfile currentSettingsProfile = null;

    /**
     * Unique profile identifier of the current settings profile
     */
    private ProfileUniqueIdentifier currentSettingsProfileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;

    /**
     * Index of the current profile, which activated by the user
     */
    private int currentSettingsProfileIndex = INVALID_PROFILE_INDEX;

    /**
     * Flag, which indicates (if true) that the profile definitions (not the current settings profile)
     * must be reread, after the updates to the database have been finished
     */
    private boolean rereadProfileDefinitionsAfterSettingChangesFinished = false;

    /**
     * Flag, which indicates (if true) that the current settings profile must be updated,
     * after the updates to the database have been finished.
     */
    private boolean updateCurrentProfileAfterSettingChangesFinished = false;

    /**
     * If "updateCurrentProfileAfterSettingChangesFinished" is set to true, this value contains the unique profile id of the new profile, which should be tried to be activated
     */
    private ProfileUniqueIdentifier updateCurrentProfileAfterSettingChangesFinishedNewProfileUniqueId = null;

    /**
     * List of current settings profile change listeners
     */
    private ConcurrentModificationCollections.ConcurrentModificationHashSet<CurrentSettingsProfileChangedListener> currentSettingsProfileChangedListeners = new ConcurrentModificationCollections.ConcurrentModificationHashSet<CurrentSettingsProfileChangedListener>();

    /**
     * List of general profile change listeners, which are informed for all profile changes, independent of the
     * affected profile
     */
    private ConcurrentModificationCollections.ConcurrentModificationHashSet<GeneralSettingsProfileChangeListener> generalSettingsProfileChangeListeners = new ConcurrentModificationCollections.ConcurrentModificationHashSet<GeneralSettingsProfileChangeListener>();

    /**
     * List of specific settings profile change listeners, which are only informed if the listener
     * was registered with the affected settings profile.
     * Key identifies the profile, value: listeners, which should be informed on changes of this profile
     */
    private Map<ProfileUniqueIdentifier, ConcurrentModificationCollections.ConcurrentModificationHashSet<SpecificSettingsProfileChangeListener>> specificSettingsProfileChangeListeners = new HashMap<ProfileUniqueIdentifier, ConcurrentModificationCollections.ConcurrentModificationHashSet<SpecificSettingsProfileChangeListener>>();

    /**
     * Map of profile changes, which should be informed on the next occasion, key: the affected profile, value: type of changes, which affected the profile
     */
    private Map<SettingsProfile, Set<SettingsProfileChangeType>> settingsProfileChanges = new HashMap<SettingsProfile, Set<SettingsProfileChangeType>>();

    /**
     * Cached settings accessor object
     */
    private SettingsAccessor settingsAccessor;

    /**
     * Cached indexed path of the current profile within the GlobalSettingsDatabaseTable
     */
    private IndexedPath indexedPathCurrentProfile;

    /**
     * Constructor
     * @param settingsAccessor SettingsAccessor, which allows access to the database
     */
    public SettingsProfileRepository(SettingsAccessor settingsAccessor) {
        // The fields already start with these values. Resetting them again only ensures a fresh
        // instance starts with no profiles and no current profile.
        profileMapping.clear();
        profileOrdering.clear();
        currentSettingsProfile = null;
        currentSettingsProfileIndex = INVALID_PROFILE_INDEX;
        this.settingsAccessor = settingsAccessor;

        try {
            // If this lookup fails, indexedPathCurrentProfile stays null, and every later read or
            // write of the current profile uses that null path.
            indexedPathCurrentProfile = this.settingsAccessor.getIndexedPath(GlobalSettingPath.CURRENT_PROFILE);
        } catch (SettingBaseException e) {
            ErrorManager.handleException(ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
        }
    }

    /**
     * Initializes the settings profile repository instance - this is required before accessing all
     * available settings profiles.
     *
     * During initialization, existing settings profiles are read from the settings database
     * and additional listeners needed for the profile repository are registered.
     * @param context Context, which should be used during the initialization
     * @param settingsAccessor Settings accessor instance, which allows database access
     */
    public static void initializeRepository(Context context, SettingsAccessor settingsAccessor) {
        // The instance is assigned before the startup instantiation runs, because static helpers
        // such as addProfile throw while instance is null.
        SettingsProfileRepository.instance = new SettingsProfileRepository(settingsAccessor);
        SettingsTemplateRepository.instantiateExistingProfilesOnStartup(context, SettingsProfileRepository.instance, settingsAccessor);
        // Only ids already in profileMapping survive this reread, so the profile objects must
        // exist first. Definitions must be read before the current profile, because activation
        // needs both profileMapping and profileOrdering.
        SettingsProfileRepository.instance.rereadProfileDefinitionsFromSettingsDatabase();
        SettingsProfileRepository.instance.rereadCurrentProfileFromSettingsDatabase();

        try {
            // Register this class as change observer with database access
            SettingsProfileRepository.instance.settingsAccessor.registerGeneralProfileDefinitionChangeListener(SettingsProfileRepository.instance);
            // Listeners are registered only after the initial reads. The startup activation
            // therefore does not pass through the deferred change handling.
            SettingsProfileRepository.instance.settingsAccessor.registerSpecificGlobalSettingChangeListener(GlobalSettingPath.CURRENT_PROFILE, SettingsProfileRepository.instance);
            // Create a settings accessor if none is available
            if (SettingsProfileRepository.instance.settingsAccessor == null) {
                SettingsProfileRepository.instance.settingsAccessor = new SettingsAccessor(context);
                settingsAccessor.initialize(context);
            }

            // Listener to get notified on the end of final database actions
            SettingsProfileRepository.instance.settingsAccessor.registerSettingChangesFinishedListener(SettingsProfileRepository.instance);
        } catch (SettingBaseException e) {
            ErrorManager.handleException(ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
        }
    }

    /**
     * Cleans up the settings profile repository (dispose)
     */
    public static void disposeRepository() {
        ManagedLog.d(LOG_TAG, "disposeRepository");
        if (SettingsProfileRepository.instance != null) {
            if (SettingsProfileRepository.instance.settingsAccessor != null) {
                ManagedLog.d(LOG_TAG, "disposeRepository unregister listeners.");
                SettingsProfileRepository.instance.settingsAccessor.unregisterProfileDefinitionChangeListener(SettingsProfileRepository.instance);
                SettingsProfileRepository.instance.settingsAccessor.unregisterGlobalSettingChangeListener(SettingsProfileRepository.instance);
                SettingsProfileRepository.instance.settingsAccessor.unregisterSettingChangesFinishedListener(SettingsProfileRepository.instance);
            }
        }

        // From here on, the static accessors log "not initialized" and return their fallback
        // values: true, 0, null, or INVALID.
        SettingsProfileRepository.instance = null;
    }


    /**
     * Updates the set of available settings profiles in the profile repository using the currently
     * existing profiles, which are stored within the settings database
     */
    private void rereadProfileDefinitionsFromSettingsDatabase() {
        // Only profileOrdering is rebuilt, in the order the database returns. profileMapping is
        // left as it is. Ids found in the database without a matching profile object are logged
        // and left out of the ordering.
        profileOrdering.clear();

        List<ProfileUniqueIdentifier> newProfileOrdering = settingsAccessor.readExistingProfileUniqueIds();
        for (ProfileUniqueIdentifier profileUniqueId : newProfileOrdering) {
            if (profileMapping.containsKey(profileUniqueId)) {
                profileOrdering.add(profileUniqueId);
            } else {
                ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Unknown setting profile is stored within the database (%s)", profileUniqueId);
            }
        }
    }

    /**
     * Updates the currentProfile value based on the current settings profile storage within the
     * settings database.
     */
    private void rereadCurrentProfileFromSettingsDatabase() {
        // Try to read the current profile unique id from the database storage
        // and ignore this value if it is not found / it does not match to the available setting profiles
        boolean resetCurrentProfileUniqueId = false;
        ProfileUniqueIdentifier newProfileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;

        try {
            newProfileUniqueId = ProfileUniqueIdentifier.get(this.settingsAccessor.readGlobalStringValue(indexedPathCurrentProfile));
            // A stored INVALID id is accepted and means no active profile. A stored id that
            // matches no known profile is logged and treated as INVALID, as is a missing entry.
            if ((newProfileUniqueId != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) && (!profileMapping.containsKey(newProfileUniqueId))) {
                ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not match current profile id to setting profile (%s)", newProfileUniqueId);
                resetCurrentProfileUniqueId = true;
            }
        } catch (EntryNotFoundException e) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not read current profile id");
            resetCurrentProfileUniqueId = true;
        }
        if (resetCurrentProfileUniqueId) {
            newProfileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
        }

        // Passing INVALID deactivates any active profile. Nothing is written back, because the
        // value was just read from the database.
        this.activateProfileByInstance(newProfileUniqueId,
                // Do not treat changing the current profile in the database as manual action
                // -> causedByUserAction = false
                false,
                // Do not save changed current profile-id into database
                false);
    }

    /**
     * Adds a new settings profile to the settings profile repository.
     * This is a helper method, which is only intended to be used by SettingsProfileRepository.
     * Adding settings profiles from outside would lead to inconsistencies with the settings database
     * and the SettingsAccessor has to be used instead.
     * @param profileToAdd SettingsProfile object to add to the repository, the exact same object
     *                     is stored within this class
     * @param isAddedDuringStartup Flag, indicating whether this profile is added as part of the
     *                             profile repository loading the available profiles during startup -
     *                             if this is set to true, no notification will be raised to the
     *                             profile repository's overall change listeners
     */
    static void addProfile(SettingsProfile profileToAdd, boolean isAddedDuringStartup) {
        if (SettingsProfileRepository.instance != null) {
            SettingsProfileRepository.instance.addProfileByInstance(profileToAdd, isAddedDuringStartup);
        } else {
            throw new RuntimeException("SettingsProfileRepository is not initialized");
        }
    }

    /**
     * Adds a new profile to the settings profile repository
     * See the info for the static helper method "addProfile" for more details.
     * @param profileToAdd SettingsProfile object to add to the repository, the exact same object
     *                     is stored within this class
     * @param isAddedDuringStartup Flag, indicating whether this profile is added as part of the
     *                             profile repository loading the available profiles during startup -
     *                             if this is set to true, no notification will be raised to the
     *                             profile repository's overall change listeners
     */
    protected void addProfileByInstance(SettingsProfile profileToAdd, boolean isAddedDuringStartup) {
        if (profileMapping.containsKey(profileToAdd.getUniqueProfileIdentifier())) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Profile is already present (%s)", profileToAdd.getUniqueProfileIdentifier().toString());
        } else {
            // Additionally, verify that the profile definition has actually been saved in the settings database
            // and throw an error if this is not the case (inconsistency).
            if (!ApplicationBase.getSettingsAccessor().readExistingProfileUniqueIds().contains(profileToAdd.getUniqueProfileIdentifier())) {
                ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Profile is not registered in the settings database (%s)!", profileToAdd.getUniqueProfileIdentifier());
            } else {
                // Make the settings profile available
                profileMapping.put(profileToAdd.getUniqueProfileIdentifier(), profileToAdd);

                // Profiles added during startup produce no CREATED notification and set no reread
                // flag. initializeRepository rereads the definitions itself right after.
                if (!isAddedDuringStartup) {
                    // The notification is only queued here. It is delivered from
                    // onSettingChangesFinished, once the ordering has been rebuilt.
                    addSettingsProfileChange(profileToAdd, SettingsProfileChangeType.CREATED);

                    // Reload the list of profiles after all changes to the settings database have been finished
                    this.rereadProfileDefinitionsAfterSettingChangesFinished = true;
                }
            }
        }
    }

    /**
     * Shift the list position of the settings profile to specific index value
     * @param settingsProfile SettingsProfile, which should be shifted within the profile list
     * @param newListIndex New list position (index)
     * @throws SettingConsistencyException if a consistency check error occurs
     */
    public static void shiftListPositionOfProfileDefinition(SettingsProfile settingsProfile, int newListIndex) throws SettingConsistencyException {
        // This only writes to the database. The repository's ordering follows later through
        // onProfileDefinitionChanged and onSettingChangesFinished.
        ApplicationBase.getSettingsAccessor().shiftListPositionOfProfileDefinition(settingsProfile.getProfileDefinition(), newListIndex);
    }

    /**
     * Save the profile name to an existing setting profile
     * @param settingsProfileToUpdate Settings profile to update
     * @param profileNameByUser Profile name, which should be saved
     * @throws ValidityCheckFailedException if the validity check of the profile name fails
     */
    public static void updateProfileDefinition(SettingsProfile settingsProfileToUpdate, String profileNameByUser) throws ValidityCheckFailedException {
        // This only writes to the database. The UPDATED_PROFILE_NAME_BY_USER notification follows
        // through the definition change callback.
        ApplicationBase.getSettingsAccessor().updateProfileDefinition(settingsProfileToUpdate.getProfileDefinition(), profileNameByUser);
    }

    /**
     * Clones an existing profile, using a profile name proposal given by the user
     * @param settingsProfileToClone Settings profile, which should be cloned
     * @param profileNameByUserProposal Profile name proposal, which should be used for the cloned settings profile
     * @return Settings profile object, which has been created by cloning the settings profile
     * @throws ValidityCheckFailedException if the cloned profile does not match the settings profile rules
     * @throws ObjectNotAccessibleException if an internal error occurred (logged into the error manager / log file)
     */
    public static SettingsProfile cloneProfileDefinition(SettingsProfile settingsProfileToClone, String profileNameByUserProposal) throws ValidityCheckFailedException, ObjectNotAccessibleException {
        try {
            ProfileDefinition profileDefinition = ApplicationBase.getSettingsAccessor().cloneProfileDefinition(settingsProfileToClone.getProfileDefinition(), profileNameByUserProposal);

            // Resolve the profile definition object to the corresponding settings profile object
            SettingsProfile settingsProfile = getProfile(profileDefinition.getProfileUniqueId());
            if (settingsProfile != null) {
                return settingsProfile;
            } else {
                ManagedLog.e(LOG_TAG, "An error happened while cloning the profile");
                throw new ObjectNotAccessibleException();
            }
        } catch (SettingConsistencyException e) {
            ErrorManager.handleException(ErrorEventType.ERROR, LOG_TAG, e);
            throw new ObjectNotAccessibleException();
        }
    }

    /**
     * Deletes an existing settings profile
     * @param settingsProfileToDelete Settings profile, which should be deleted
     */
    public static void deleteSettingsProfile(SettingsProfile settingsProfileToDelete) {
        // The profile is removed from the repository only when the DELETED definition change
        // arrives, not when this call returns.
        ApplicationBase.getSettingsAccessor().deleteProfileDefinition(settingsProfileToDelete.getProfileDefinition());
    }

    /**
     * Retrieves whether no settings profiles are currently available
     * @return True, if no settings profiles exist, false if at least one settings profile is available
     */
    public static boolean isEmpty() {
        if (SettingsProfileRepository.instance != null) {
            return SettingsProfileRepository.instance.profileOrdering.isEmpty();
        } else {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "SettingsProfileRepository is not initialized");
            // An uninitialized repository counts as empty.
            return  true;
        }
    }

    /**
     * Retrieves the total count of available settings profiles
     * @return Count of available settings profiles
     */
    public static int getProfileCount() {
        if (SettingsProfileRepository.instance != null) {
            return SettingsProfileRepository.instance.profileOrdering.size();
        } else {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "SettingsProfileRepository is not initialized");
            return 0;
        }
    }

    /**
     * Retrieves the settings profile at a defined index (position within the list of available profiles)
     * @param index Index of the settings profile, which should be retrieved [0; getProfileCount() - 1]
     * @return SettingsProfile object at the passed index or null if the index is invalid
     */
    public static SettingsProfile getProfile(int index) {
        if (SettingsProfileRepository.instance != null) {
            // -1 is rejected explicitly. Any other negative or too large index is caught by the
            // IndexOutOfBoundsException below. LinkedList.get walks the list, so the cost grows
            // with the index.
            if (index == INVALID_PROFILE_INDEX) {
                ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Requesting invalid profile");
                return null;
            } else {
                try {
                    ProfileUniqueIdentifier profileUniqueId = SettingsProfileRepository.instance.profileOrdering.get(index);
                    return getProfile(profileUniqueId);
                } catch (IndexOutOfBoundsException e) {
                    // Provided index is not valid (e.g. index may be negative)
                    ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Trying to access invalid profile (index %d)", index);
                }
            }
            return null;
        } else {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "SettingsProfileRepository is not initialized");
            return null;
        }
    }

    /**
     * Retrieves a settings profile with a matching unique profile identifier
     * @param profileUniqueId Unique identifier of the settings profile, which should be retrieved
     * @return Corresponding SettingsProfile object or null if the identifier is invalid / there is no matching settings profile
     */
    public static SettingsProfile getProfile(ProfileUniqueIdentifier profileUniqueId) {
        if (SettingsProfileRepository.instance != null) {
            // Both INVALID and null are rejected with a log entry. An unknown id returns null
            // without any log entry.
            if (profileUniqueId == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
                ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Requesting invalid profile");
                return null;
            } else if (profileUniqueId == null) {
                ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Trying to retrieve invalid profile (null)");
                return null;
            }  else {
                return SettingsProfileRepository.instance.profileMapping.get(profileUniqueId);
            }
        } else {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "SettingsProfileRepository is not initialized");
            return null;
        }
    }

    /**
     * Retrieves the current (active) settings profile
     * @return Current settings profile
     * @throws ObjectNotAccessibleException Error if no profile is active
     */
    public static SettingsProfile getCurrentProfile() throws ObjectNotAccessibleException {
        if (SettingsProfileRepository.instance != null) {
            if (SettingsProfileRepository.instance.currentSettingsProfile == null) {
                throw new ObjectNotAccessibleException();
            } else {
                return SettingsProfileRepository.instance.currentSettingsProfile;
            }
        } else {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "SettingsProfileRepository is not initialized");
            throw new ObjectNotAccessibleException();
        }
    }

    /**
     * Retrieves the unique identifier of the current (active) settings profile
     * If no profile is active, the returned value will match ProfileUniqueIdentifier#INVALID_PROFILE_UNIQUE_ID
     * @return Unique identifier of the current (active) settings profile
     */
    public static ProfileUniqueIdentifier getCurrentProfileUniqueId() {
        if (SettingsProfileRepository.instance != null) {
            return SettingsProfileRepository.instance.currentSettingsProfileUniqueId;
        } else {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "SettingsProfileRepository is not initialized");
            return ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
        }
    }

    /**
     * Retrieves the index in the settings profile array of the current (active) settings profile
     * @return Index of the current settings profile or INVALID_PROFILE_INDEX if no profile is currently active
     */
    public static int getCurrentProfileIndex() {
        if (SettingsProfileRepository.instance != null) {
            return SettingsProfileRepository.instance.currentSettingsProfileIndex;
        } else {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "SettingsProfileRepository is not initialized");
            // This fallback differs from INVALID_PROFILE_INDEX.
            return 0;
        }
    }

    /**
     * Retrieves a profile name based on a given proposal, which is unique (compared to the already existing profile names)
     * @param profileNameProposal Profile name proposal, which was entered by the user
     * @return A unique version of the passed profile name (either the passed name itself or a new name, which is based on the proposal and made unique by appending an increasing number to it)
     */
    public static String retrieveUniqueProfileNameIfPossible(String profileNameProposal) {
        Set<String> existingProfileNames = new HashSet<String>();
        for (int i = 0; i < getProfileCount(); i++) {
            SettingsProfile profile = getProfile(i);
            existingProfileNames.add(profile.getProfileNameByUser());
        }

        return retrieveUniqueProfileNameIfPossible(profileNameProposal, existingProfileNames);
    }

    /**
     * Retrieves a profile name based on a given proposal, which is unique (compared to the already existing profile names)
     * @param profileNameProposal Profile name proposal
     * @param existingProfileNames  Set of existing profile names, which must not be used
     * @return A unique version of the passed profile name (either the passed name itself or a new name, which is based on the proposal and made unique by appending an increasing number to it)
     */
    public static String retrieveUniqueProfileNameIfPossible (String profileNameProposal, Set<String> existingProfileNames) {
        // The profile name is unique, return it
        if (!existingProfileNames.contains(profileNameProposal)) {
            return profileNameProposal;
        }

        // Proposal is not a unique name -> create an optimized version
        String baseProfileNameProposal = profileNameProposal;
        final int maxTries = 10;
        for (int i = 0; i < maxTries; i++) {
            String currentProfileNameProposal = baseProfileNameProposal + " " + String.valueOf(i + 2);
            if (!existingProfileNames.contains(currentProfileNameProposal)) {
                return currentProfileNameProposal;
            }
        }

        // No unique name was found, return the proposal unchanged
        return profileNameProposal;
    }

    /**
     * Activate a specific settings profile
     * @param index Index of the profile, which should be activated
     * @param isCausedByUser Defines whether this change was caused by the user
     * @return True, if the profile was successfully activated, false otherwise (e.g. if this profile was already active)
     */
    public static boolean activateProfile(int index, boolean isCausedByUser) {
        if (SettingsProfileRepository.instance != null) {
            // Only -1 is checked here. Other out-of-range indices come back from getProfile as
            // null.
            if (index == INVALID_PROFILE_INDEX) {
                ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "Trying to active invalid profile (%d)", index);
                return false;
            } else {
                SettingsProfile profile = SettingsProfileRepository.getProfile(index);
                if (profile == null) {
                    ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "Profile is not available (%d)", index);
                    return false;
                } else {
                    if (SettingsProfileRepository.activateProfile(profile.getUniqueProfileIdentifier(), isCausedByUser)) {
                        ManagedLog.d(LOG_TAG, "Activated new profile : %s", profile.getUniqueProfileIdentifier());
                        return true;
                    } else {
                        ManagedLog.d(LOG_TAG, "Skipped activation of profile : %s, is already active", profile.getUniqueProfileIdentifier());
                        return false;
                    }
                }
            }
        } else {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "SettingsProfileRepository is not initialized");
            return false;
        }
    }

    /**
     * Activates a specific settings profile
     * @param profileUniqueId Unique profile identifier of the profile, which should be activated
     * @param isCausedByUser Defines whether this change was caused by the user
     * @return True, if the profile was successfully activated, false otherwise (e.g. if this profile was already active)
     */
    public static boolean activateProfile(ProfileUniqueIdentifier profileUniqueId, boolean isCausedByUser) {
        if (SettingsProfileRepository.instance != null) {
            // Additional check - it is an important bug, if a null value is passed to this method (to distinguish from a potential NullPointerException exception)
            if (profileUniqueId == null) {
                ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Trying to activate invalid profile (null)");
                return false;
            } else {
                // The public path always saves the new current profile to the database.
                return SettingsProfileRepository.instance.activateProfileByInstance(profileUniqueId, isCausedByUser, true);
            }
        } else {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "SettingsProfileRepository is not initialized");
            return false;
        }
    }

    /**
     * Activate a specific settings profile
     * @param profileUniqueId Unique profile identifier of the profile, which should be activated
     * @param isCausedByUser Defines whether this change was caused by the user
     * @param saveCurrentProfileToSettings Defines whether the currently active profile should be saved to the global settings table in the database
     * @return True, if the profile was successfully activated, false otherwise (e.g. if this profile was already active)
     */
    protected boolean activateProfileByInstance(ProfileUniqueIdentifier profileUniqueId, boolean isCausedByUser, boolean saveCurrentProfileToSettings) {
        if (profileUniqueId == null) {
            ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "Null pointer was passed for profileUniqueId");
        } else {
            ProfileUniqueIdentifier currentProfileUniqueId = (currentSettingsProfile != null ? currentSettingsProfile.getUniqueProfileIdentifier() : ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID);
            // Identifiers are compared by reference here and throughout the class, which relies on
            // ProfileUniqueIdentifier.get returning one shared instance per id. Asking for the
            // profile that is already current returns false at once: nothing is deactivated,
            // nothing is saved and no listener is called.
            if (currentProfileUniqueId != profileUniqueId) {
                SettingsProfile oldCurrentSettingsProfile = this.currentSettingsProfile;
                SettingsProfile newCurrentSettingsProfile = null;
                int profileIndex = INVALID_PROFILE_INDEX;
                // INVALID_PROFILE_UNIQUE_ID is a valid request that means "no active profile". In
                // that case the old profile is deactivated, the fields are reset to INVALID and
                // the new profile passed to listeners is null.
                if (profileUniqueId != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
                    newCurrentSettingsProfile = getProfile(profileUniqueId);
                    // Both lookups can fail, and each failure returns before any state has
                    // changed. A profile can be in profileMapping but missing from profileOrdering
                    // until the next reread of the definitions, so it has no index yet and cannot
                    // be activated.
                    if (newCurrentSettingsProfile == null) {
                        ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Requested profile is not registered (%s)", profileUniqueId);
                        return false;
                    } else {
                        profileIndex = getProfileIndex(newCurrentSettingsProfile);
                        if (profileIndex < 0) {
                            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Requested profile is not stored among available profiles (%s)", profileUniqueId);
                            return false;
                        }
                    }
                }

                // Currently some active profile, which will be deactivated now
                if (currentSettingsProfile != null) {
                    /*
                    * If this deactivation is caused at a point in time, when the profile was already
                    * removed from the profileMapping field, then the currently active profile
                    * was already deleted -> passing a "true" value here.
                    */
                    boolean skipProfileUniqueId = !(profileMapping.containsKey(currentSettingsProfile.getUniqueProfileIdentifier()));
                    currentSettingsProfile.deactivate(isCausedByUser, skipProfileUniqueId);
                }

                // Reset the ready state of the account manager while the profile is switched
                GlobalClassAccess.getAccountManager().updateReadyState(ReadyState.NOT_READY);
                // The old profile is deactivated before these three fields change, and the new one
                // is activated only after all three are set. The profile object, its id and its
                // index always change together.
                currentSettingsProfile = newCurrentSettingsProfile;
                currentSettingsProfileUniqueId = profileUniqueId;
                currentSettingsProfileIndex = profileIndex;

                if (currentSettingsProfile != null) {
                    currentSettingsProfile.activate(isCausedByUser);
                }

                // Save the selection of the current profile to the settings database, if requested
                if (saveCurrentProfileToSettings) {
                    // This must come after currentSettingsProfileUniqueId is set, because
                    // saveInitialProfile writes that field. The write comes back later through
                    // onSettingChanged. By then the stored id equals the current id, so no second
                    // activation is queued.
                    saveInitialProfile();
                }

                // Listeners are called last, after the new profile is active and any save has been
                // queued. The old or new argument is null when no profile was active before or
                // after.
                this.informCurrentSettingsProfileChangedListeners(oldCurrentSettingsProfile, newCurrentSettingsProfile);
                return true;
            }
        }

        return false;
    }


    /**
     * Retrieves the index of the profile at a given position in the available settings profile list
     * @param profile Settings profile
     * @return Index (position in the list of available settings profiles) of the profile or -1 if this profile is not available (was not added to the repository beforehand)
     */
    protected int getProfileIndex(SettingsProfile profile) {
        return getProfileIndex(profile.getUniqueProfileIdentifier());
    }

    /**
     * Retrieves the index of a settings profile, which is identifier by a profile unique identifier
     * @param profileUniqueId Unique identifier of the settings profile, which position should be retrieved
     * @return Index (position in the list of available settings profiles) of the profile or -1 if this profile is not available (was not added to the repository beforehand)
     */
    protected int getProfileIndex(ProfileUniqueIdentifier profileUniqueId) {
        int profileIndex;

        // INVALID maps to -1 without a log entry. An id missing from profileOrdering also gives
        // -1, but is logged.
        if (profileUniqueId == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
            // The "invalid profile id" is not allowed, because it does not reference a valid settings profile and -1 is used instead
            profileIndex = INVALID_PROFILE_INDEX;
        } else {
            // Get the index of the requested settings profile, an error is reported if it is not available
            profileIndex = profileOrdering.indexOf(profileUniqueId);
            if (profileIndex < 0) {
                ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Invalid profile (was not added before)");
            }
        }

        return profileIndex;
    }

    /**
     * Loads the last selected profile from the settings database and sets it as current profile
     */
    protected void loadInitialProfile() {
        try {
            currentSettingsProfileUniqueId = ProfileUniqueIdentifier.get(settingsAccessor.readGlobalStringValue(indexedPathCurrentProfile));
            currentSettingsProfileIndex = getProfileIndex(currentSettingsProfileUniqueId);

            // When the database holds no current profile, the first profile in the ordering is
            // used. This only sets the fields: nothing is activated or saved, and no listener is
            // called.
            if (currentSettingsProfileUniqueId == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID &&
                    !profileOrdering.isEmpty()) {
                // If a fallback is required, use the first profile
                currentSettingsProfileUniqueId = profileOrdering.get(/* profile index */ 0);
                currentSettingsProfileIndex = 0;
            }

            if (currentSettingsProfileUniqueId != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
                currentSettingsProfile = getProfile(currentSettingsProfileUniqueId);
                // A stored id that is not in profileMapping ends here and clears all three fields.
                if (currentSettingsProfile == null) {
                    ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "Profile storage is out of sync");
                    currentSettingsProfileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
                    currentSettingsProfileIndex = INVALID_PROFILE_INDEX;
                }
            } else {
                currentSettingsProfile = null;
                currentSettingsProfileIndex = INVALID_PROFILE_INDEX;
            }
        } catch (SettingBaseException e) {
            ErrorManager.handleException(ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
            currentSettingsProfile = null;
            currentSettingsProfileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
            currentSettingsProfileIndex = INVALID_PROFILE_INDEX;
        }
    }

    /**
     * Saves the current profile selection to the database
     */
    protected void saveInitialProfile() {
        try {
            final ProfileUniqueIdentifier initialProfileUniqueId = currentSettingsProfileUniqueId;

            // Set the current profile in the settings
            final GlobalSettingsUpdateCollection updateCollection = new GlobalSettingsUpdateCollection();
            updateCollection.addGlobalSettingUpdate(indexedPathCurrentProfile, initialProfileUniqueId.toString());
            // The write is asynchronous and has no callback. Errors raised while building the
            // update are caught below, and the in-memory selection is kept.
            settingsAccessor.writeSettingRegularValuesAsynchronous(updateCollection, /* callback */ null);
        } catch (SettingBaseException e) {
            ErrorManager.handleException(ErrorEventType.ERROR, LOG_TAG, e);
        }
    }

    @Override
    public void onSettingChanged(SettingsAccessor.SettingChangeType changeType, GlobalSettingsDatabaseEntry oldEntry, GlobalSettingsDatabaseEntry newEntry, int changesetId) {
        // Only updates of the current-profile entry are handled. Activation is deferred to
        // onSettingChangesFinished, because profile definitions written in the same changeset may
        // not have arrived yet. If the entry changes several times before then, the last value
        // wins. A write made by saveInitialProfile already matches the current id and is ignored.
        if ((changeType == SettingChangeType.UPDATED) && (newEntry.getPath().equals(indexedPathCurrentProfile))) {
            final ProfileUniqueIdentifier newProfileUniqueId = ProfileUniqueIdentifier.get(newEntry.getValue());
            if (this.currentSettingsProfileUniqueId != newProfileUniqueId) {
                // Activate the new profile after all setting changes have been finished
                updateCurrentProfileAfterSettingChangesFinished = true;
                updateCurrentProfileAfterSettingChangesFinishedNewProfileUniqueId = newProfileUniqueId;
            }
        }
    }

    @Override
    public void onProfileDefinitionChanged(SettingsAccessor.SettingChangeType changeType, ProfileUniqueIdentifier profileUniqueId,
                                           ProfileDefinition oldEntry, ProfileDefinition newEntry, int changesetId) {
        ManagedLog.i(LOG_TAG, "Profile definition changed: %s (%s)", changeType, newEntry.toString());

        // A CREATED definition is ignored here. The profile object is registered through
        // addProfile, which also queues the notification.
        if (changeType == SettingChangeType.CREATED) {
            // This is handled by the addProfile method
        } else {
            SettingsProfile settingsProfile = this.profileMapping.get(profileUniqueId);
            if (settingsProfile == null) {
                ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "Changed profile is not accessible (%s)", profileUniqueId);
            } else {
                switch (changeType) {
                    case UPDATED: {
                        // A change of list index also needs the ordering rebuilt, which is
                        // deferred until all database changes of this round are finished.
                        if (oldEntry.getListIndex() != newEntry.getListIndex()) {
                            addSettingsProfileChange(settingsProfile, SettingsProfileChangeType.UPDATED_LIST_INDEX);

                            // Reload the profile definition list after all changes to the database have been finished
                            this.rereadProfileDefinitionsAfterSettingChangesFinished = true;
                        }
                        if (!oldEntry.getProfileNameByUser().equals(newEntry.getProfileNameByUser())) {
                            addSettingsProfileChange(settingsProfile, SettingsProfileChangeType.UPDATED_PROFILE_NAME_BY_USER);
                        }
                        // Changes to the unique id or the template are only logged. The new
                        // definition is still passed to the profile below.
                        if (oldEntry.getProfileUniqueId() != newEntry.getProfileUniqueId()) {
                            ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "Changing profile unique identifier is not allowed");
                        }
                        if (!oldEntry.getTemplateId().equals(newEntry.getTemplateId())) {
                            ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "Changing template for profile is not allowed");
                        }

                        settingsProfile.updateProfileDefinition(oldEntry, newEntry);
                        break;
                    }

                    case DELETED: {
                        ManagedLog.i(LOG_TAG, "Profile got deleted: profileUniqueId: %s", profileUniqueId);
                        // The change is recorded before the profile leaves profileMapping. The
                        // disposed SettingsProfile object stays a key in settingsProfileChanges,
                        // so listeners still receive it at the end of the changeset.
                        addSettingsProfileChange(settingsProfile, SettingsProfileChangeType.DELETED);

                        // The deleted profile stays in profileOrdering until the deferred reread.
                        // Until then, index lookups can return an id that getProfile no longer
                        // resolves.
                        profileMapping.remove(profileUniqueId);
                        settingsProfile.dispose();

                        // Reload the profile definition list after all changes to the database have been finished
                        this.rereadProfileDefinitionsAfterSettingChangesFinished = true;
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onSettingChangesFinished(BooleanReturnParameter shouldRemainRegistered) {
        // Keep this listener registered for further changes
        shouldRemainRegistered.set(true);

        // Only one of the two branches runs per changeset. If both flags are set, the definitions
        // reread takes priority.
        if (this.rereadProfileDefinitionsAfterSettingChangesFinished) {
            this.rereadProfileDefinitionsAfterSettingChangesFinished = false;

            // Any pending switch of the current profile is dropped here. It is not needed because
            // rereadCurrentProfileFromSettingsDatabase below reads the current id straight from
            // the database.
            if (this.updateCurrentProfileAfterSettingChangesFinished) {
                this.updateCurrentProfileAfterSettingChangesFinished = false;
                this.updateCurrentProfileAfterSettingChangesFinishedNewProfileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
            }

            // Order matters here. The ordering is rebuilt first so listeners can resolve profiles
            // by index. Then the queued changes are delivered. The current profile is reread last,
            // so a deleted current profile is deactivated only after listeners have seen DELETED.
            // By then the profile is absent from profileMapping, so the reread resets the current
            // id to INVALID.
            this.rereadProfileDefinitionsFromSettingsDatabase();

            /*
            * Inform the change listeners from the SettingsProfileRepository level
            * This is now possible because the list of available profiles is available at this point
            * (the change listeners can access the profile data itself)
            */
            if (!settingsProfileChanges.isEmpty()) {
                // The queue is cleared only after every listener has returned, so one round's
                // changes are delivered exactly once.
                informSettingsProfileChangeListeners();
                settingsProfileChanges.clear();
            }

            this.rereadCurrentProfileFromSettingsDatabase();
        } else {
            if (this.updateCurrentProfileAfterSettingChangesFinished) {
                this.updateCurrentProfileAfterSettingChangesFinished = false;

                ProfileUniqueIdentifier newCurrentProfileUniqueId = this.updateCurrentProfileAfterSettingChangesFinishedNewProfileUniqueId;
                this.updateCurrentProfileAfterSettingChangesFinishedNewProfileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;

                // Activate the updated current profile
                // Return value not used - this method will take care of writing an error on failure
                this.activateProfileByInstance(newCurrentProfileUniqueId,
                    // The update of the current profile setting is treated as manual action
                    // -> causedByUserAction = true
                    true,
                    // Do not save the currently active profile
                    false);
            }

            // The queued changes are sent after the activation above. Listeners for the current
            // profile therefore fire before the general profile change listeners.
            if (!settingsProfileChanges.isEmpty()) {
                informSettingsProfileChangeListeners();
                settingsProfileChanges.clear();
            }
        }
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Registers a listener, which will be informed on changes of the current (active) profile
     * @param currentSettingsProfileChangedListener Listener, which should be added to the list of available listeners
     */
    public static void registerCurrentSettingsProfileChangedListener(CurrentSettingsProfileChangedListener currentSettingsProfileChangedListener) {
        ManagedLog.d(LOG_TAG, "registerCurrentSettingsProfileChangedListener");
        if (SettingsProfileRepository.instance != null) {
            SettingsProfileRepository.instance.currentSettingsProfileChangedListeners.add(currentSettingsProfileChangedListener);
        } else {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "SettingsProfileRepository is not initialized");
        }
    }

    /**
     * Unregisters a listener, which should not be informed anymore on changes to the current (active) settings profile
     * @param currentSettingsProfileChangedListener Listener which should be removed from the currently available listeners
     */
    public static void unregisterCurrentSettingsProfileChangedListener(CurrentSettingsProfileChangedListener currentSettingsProfileChangedListener) {
        ManagedLog.d(LOG_TAG, "unregisterCurrentSettingsProfileChangedListener");
        if (SettingsProfileRepository.instance != null) {
            SettingsProfileRepository.instance.currentSettingsProfileChangedListeners.remove(currentSettingsProfileChangedListener);
        } else {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "SettingsProfileRepository is not initialized");
        }
    }

    /**
     * Informs all registered listeners on the change of the current settings profile
     * @param oldCurrentSettingsProfile Old (previous) current settings profile, which is not active anymore
     * @param newCurrentSettingsProfile New (current) settings profile, which has just been activated
     */
    private void informCurrentSettingsProfileChangedListeners(SettingsProfile oldCurrentSettingsProfile, SettingsProfile newCurrentSettingsProfile) {
        for (CurrentSettingsProfileChangedListener listener : currentSettingsProfileChangedListeners) {
            listener.onCurrentSettingsProfileChanged(oldCurrentSettingsProfile, newCurrentSettingsProfile);
        }
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Register as listener for changes to any settings profile
     * @param settingsProfileChangeListener Listener, which should be registered
     */
    public static void registerGeneralSettingsProfileChangeListener(GeneralSettingsProfileChangeListener settingsProfileChangeListener) {
        if (SettingsProfileRepository.instance != null) {
            SettingsProfileRepository.instance.generalSettingsProfileChangeListeners.add(settingsProfileChangeListener);
        } else {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "SettingsProfileRepository is not initialized");
        }
    }

    /**
     * Register as listener for changes to a specific settings profile
     * @param profileUniqueId Unique identifier of the profile, which should be registered
     * @param settingsProfileChangeListener Listener, which should be registered
     */
    public static void registerSpecificSettingsProfileChangeListener(ProfileUniqueIdentifier profileUniqueId, SpecificSettingsProfileChangeListener settingsProfileChangeListener) {
        if (SettingsProfileRepository.instance != null) {
            if (profileUniqueId != null) {
                // A listener set is created on first registration for an id. The id does not have
                // to belong to a known profile yet.
                ConcurrentModificationCollections.ConcurrentModificationHashSet<SpecificSettingsProfileChangeListener> listeners = SettingsProfileRepository.instance.specificSettingsProfileChangeListeners.get(profileUniqueId);
                if (listeners == null) {
                    listeners = new ConcurrentModificationCollections.ConcurrentModificationHashSet<SpecificSettingsProfileChangeListener>();
                    SettingsProfileRepository.instance.specificSettingsProfileChangeListeners.put(profileUniqueId, listeners);
                }
                listeners.add(settingsProfileChangeListener);
            } else {
                ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Trying to specify invalid profile (null)");
            }
        } else {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "SettingsProfileRepository is not initialized");
        }
    }

    /**
     * Unregister the listener from any settings profile changes, which were registered using registerGeneralSettingsProfileChangeListener
     * @param settingsProfileChangeListener Listener, which should be deregistered
     */
    public static void unregisterSettingsProfileChangeListener(GeneralSettingsProfileChangeListener settingsProfileChangeListener) {
        if (SettingsProfileRepository.instance != null) {
            SettingsProfileRepository.instance.generalSettingsProfileChangeListeners.remove(settingsProfileChangeListener);
        } else {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "SettingsProfileRepository is not initialized");
        }
    }

    /**
     * Unregister the listener from any settings profile changes, specific registered settings profile change listener
     * @param settingsProfileChangeListener Listener, which should be deregistered
     */
    public static void unregisterSettingsProfileChangeListener(SpecificSettingsProfileChangeListener settingsProfileChangeListener) {
        if (SettingsProfileRepository.instance != null) {
            // Remove the listener from any settings profile change listeners
            Set<ProfileUniqueIdentifier> settingsProfilesWithoutListeners = new HashSet<ProfileUniqueIdentifier>();
            // Empty sets are collected first and removed after the loop. Removing map entries
            // while iterating over entrySet would throw ConcurrentModificationException.
            for (Map.Entry<ProfileUniqueIdentifier, ConcurrentModificationCollections.ConcurrentModificationHashSet<SpecificSettingsProfileChangeListener>> specificSettingsProfileChangeListenersEntry : SettingsProfileRepository.instance.specificSettingsProfileChangeListeners.entrySet()) {
                ConcurrentModificationCollections.ConcurrentModificationHashSet<SpecificSettingsProfileChangeListener> listeners = specificSettingsProfileChangeListenersEntry.getValue();
                listeners.remove(settingsProfileChangeListener);
                if (listeners.isEmpty()) {
                    settingsProfilesWithoutListeners.add(specificSettingsProfileChangeListenersEntry.getKey());
                }
            }

            // Remove all settings profile entries, which do not require an entry in the change listener list anymore
            for (ProfileUniqueIdentifier profileUniqueId : settingsProfilesWithoutListeners) {
                SettingsProfileRepository.instance.specificSettingsProfileChangeListeners.remove(profileUniqueId);
            }
        } else {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "SettingsProfileRepository is not initialized");
        }
    }

    /**
     * Add the change type for a specific settings profile, which should be informed on the next occasion
     * @param settingsProfile Settings profile, which is affected by the change
     * @param changeType  Change of this profile, which should be added to the list of changes
     */
    private void addSettingsProfileChange(SettingsProfile settingsProfile, SettingsProfileChangeType changeType) {
        // Insert the new set of profile changes into the list
        Set<SettingsProfileChangeType> changesForSettingsProfile = settingsProfileChanges.get(settingsProfile);
        // One set per profile object. Repeated changes of the same type within one round collapse
        // into a single entry.
        if (changesForSettingsProfile == null) {
            changesForSettingsProfile = new HashSet<SettingsProfileChangeType>();
            settingsProfileChanges.put(settingsProfile, changesForSettingsProfile);
        }

        changesForSettingsProfile.add(changeType);
    }

    /**
     * Informs all applicable observers about the currently set of settings profile changes, which
     * have been happened to the individual settings profiles
     */
    private void informSettingsProfileChangeListeners() {
        // overallChanges is the union of all change types in this round.
        // onSettingsProfileChangesFinished is sent once, after every per-profile notification.
        Set<SettingsProfileChangeType> overallChanges = new HashSet<SettingsProfileChangeType>();

        for (Map.Entry<SettingsProfile, Set<SettingsProfileChangeType>> settingsProfileChangeEntry : settingsProfileChanges.entrySet()) {
            SettingsProfile settingsProfile = settingsProfileChangeEntry.getKey();
            Set<SettingsProfileChangeType> changes = settingsProfileChangeEntry.getValue();

            Set<SpecificSettingsProfileChangeListener> specificListeners = specificSettingsProfileChangeListeners.get(settingsProfile.getUniqueProfileIdentifier());
            if (specificListeners != null) {
                // For each profile, specific listeners are called before general ones. Each
                // listener receives the whole set of change types for that profile.
                for (SpecificSettingsProfileChangeListener specificListener : specificListeners) {
                    specificListener.onSettingsProfileChanged(settingsProfile, changes);
                }
            }

            for (GeneralSettingsProfileChangeListener generalListener : generalSettingsProfileChangeListeners) {
                generalListener.onSettingsProfileChanged(settingsProfile, changes);
            }

            overallChanges.addAll(changes);
        }

        for (GeneralSettingsProfileChangeListener generalListener : generalSettingsProfileChangeListeners) {
            generalListener.onSettingsProfileChangesFinished(overallChanges);
        }
    }

    /**
     * Different types of settings profile changes
     */
    public enum SettingsProfileChangeType {
        DELETED,
        CREATED,
        UPDATED_LIST_INDEX,
        UPDATED_PROFILE_NAME_BY_USER
    }

    /**
     * Interface implemented by listeners, which are notified on the change of the current settings profile
     */
    public interface CurrentSettingsProfileChangedListener {

        /**
         * Notification for the change of the current (active) settings profile
         * @param oldSettingsProfile Old (previous) active profile (before the change)
         * @param newSettingsProfile New (current) active profile (after the change)
         */
        public void onCurrentSettingsProfileChanged(SettingsProfile oldSettingsProfile, SettingsProfile newSettingsProfile);
    }

    /**
     * Interface implemented by global settings profile change listeners
     */
    public interface GeneralSettingsProfileChangeListener {

        /**
         * Notification for the change of a specific settings profile after the settings profile has been updated
         * @param settingsProfile Affected settings profile object
         * @param changes Type of changes that have been applied to the settings profile
         */
        public void onSettingsProfileChanged(SettingsProfile settingsProfile, Set<SettingsProfileChangeType> changes);

        /**
         * Notification for finished changes to any settings profile, which have been done during the last "update" operations to the settings database
         * @param overallChanges Overall types of changes, which have been applied to a settings profile during the last update changeset
         */
        public void onSettingsProfileChangesFinished (Set<SettingsProfileChangeType> overallChanges);
    }

    /**
     * Interface implemented by listeners, which are notified only about changes of specific settings profiles, in which the listener is interested
     */
    public interface SpecificSettingsProfileChangeListener {

        /**
         * Notification for a change to the matching settings profile
         * @param settingsProfile Affected settings profile object
         * @param changes Type of changes, which have been applied to the settings profile
         */
        public void onSettingsProfileChanged(SettingsProfile settingsProfile, Set<SettingsProfileChangeType> changes);
    }
}
