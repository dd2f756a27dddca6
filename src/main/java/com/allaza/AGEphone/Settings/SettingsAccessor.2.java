package com.allaza.AGEphone.Settings;
import android.util.SparseIntArray;
import com.allaza.AGEphone.Helper.ConcurrentModificationCollections;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.ProfilesToTemplatesDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfilesToTemplatesDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.Entries.UniqueKey;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseObserver;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinitionCollection;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.Validity.ValidityCheck;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps its own copy of global settings, profile settings and profile definitions. It compares new
 * database entries with that copy and sends per-entry change events to registered listeners.
 */
public class SettingsAccessor implements SettingsDatabaseObserver.OnSettingsDatabaseChangedListener, ValidityCheck.ValidityCheckSettingsAccessInterface {

    /**
     * Starts at -1 and is passed unchanged to every listener callback.
     */
    private int changesetId = -1;

    //Copies of settings that are prior to the setting changed event of the SettingsDatabaseObserver
    private GlobalSettingsDatabaseEntryCollection databaseGlobalSettings = new GlobalSettingsDatabaseEntryCollection();
    private ProfileSettingsDatabaseEntryCollection databaseProfileSettings = new ProfileSettingsDatabaseEntryCollection();

    /**
     * Current profile definitions, looked up and replaced by profile unique id.
     */
    private ProfileDefinitionCollection profileDefinitions = new ProfileDefinitionCollection();

    private ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileDefinitionChangeListener> generalProfileDefinitionChangeListeners = new ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileDefinitionChangeListener>();
    private Map<ProfileUniqueIdentifier, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileDefinitionChangeListener>> specificProfileDefinitionChangeListeners = new HashMap<ProfileUniqueIdentifier, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileDefinitionChangeListener>>();
    private ConcurrentModificationCollections.ConcurrentModificationHashSet<GlobalSettingChangeListener> generalGlobalSettingChangeListeners = new ConcurrentModificationCollections.ConcurrentModificationHashSet<GlobalSettingChangeListener>();
    private Map<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<GlobalSettingChangeListener>> specificGlobalSettingChangeListeners = new HashMap<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<GlobalSettingChangeListener>>();
    private Map<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<GlobalSettingChangeListener>> specificBasicPathGlobalSettingChangeListeners = new HashMap<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<GlobalSettingChangeListener>>();

    /**
     * For DELETED and CREATED, oldDefinition and newDefinition are the same object.
     */
    public interface ProfileDefinitionChangeListener {
        void onProfileDefinitionChanged(SettingChangeType changeType, ProfileUniqueIdentifier profileUniqueId, ProfileDefinition oldDefinition, ProfileDefinition newDefinition, int changesetId);
    }

    public enum SettingChangeType {
        UPDATED,
        CREATED,
        DELETED
    }


    /**
     * Informs the listeners about changes in the settings
     */
    private void informListeners(
            Set<ProfileDefinition> addedProfileDefinitions,
            Map<ProfileDefinition, ProfileDefinition> updatedProfileDefinitions,
            Set<ProfileDefinition> deletedProfileDefinitions,
            Set<GlobalSettingsDatabaseEntry> addedGlobalSettings,
            Map<GlobalSettingsDatabaseEntry, GlobalSettingsDatabaseEntry> updatedGlobalSettings,
            Set<GlobalSettingsDatabaseEntry> deletedGlobalSettings,
            Set<ProfileSettingsDatabaseEntry> addedProfileSettings,
            Map<ProfileSettingsDatabaseEntry, ProfileSettingsDatabaseEntry> updatedProfileSettings,
            Set<ProfileSettingsDatabaseEntry> deletedProfileSettings) {

        //Note: order of triggering is profile definitions -> global settings -> profile settings, each as DELETE -> CREATE -> UPDATE


        //handle changes in profile definitions
        for(ProfileDefinition oldDefinition : deletedProfileDefinitions) {
            // Changing the order of these loops changes the order in which listeners see events.
            // DELETED and CREATED pass the same object as both old and new value, so listeners
            // never get null for either.
            informProfileDefinitionListeners(SettingChangeType.DELETED, oldDefinition.getProfileUniqueId(), oldDefinition, oldDefinition);
        }
        for(ProfileDefinition newDefinition : addedProfileDefinitions) {
            informProfileDefinitionListeners(SettingChangeType.CREATED, newDefinition.getProfileUniqueId(), newDefinition, newDefinition);
        }
        for(Map.Entry<ProfileDefinition, ProfileDefinition> updatedSetting : updatedProfileDefinitions.entrySet()) {
            ProfileDefinition newDefinition = updatedSetting.getValue();
            informProfileDefinitionListeners(SettingChangeType.UPDATED, newDefinition.getProfileUniqueId(), updatedSetting.getKey(), newDefinition);
        }


        //handle changes in global settings
        for(GlobalSettingsDatabaseEntry oldSetting : deletedGlobalSettings) {
            informGlobalListeners(SettingChangeType.DELETED, oldSetting.getPath(), oldSetting, oldSetting);
        }
        for(GlobalSettingsDatabaseEntry newSetting : addedGlobalSettings) {
            informGlobalListeners(SettingChangeType.CREATED, newSetting.getPath(), newSetting, newSetting);
        }
        for(Map.Entry<GlobalSettingsDatabaseEntry, GlobalSettingsDatabaseEntry> updatedSetting : updatedGlobalSettings.entrySet()) {
            GlobalSettingsDatabaseEntry newSetting = updatedSetting.getValue();
            informGlobalListeners(SettingChangeType.UPDATED, newSetting.getPath(), updatedSetting.getKey(), newSetting);
        }


        //handle changes in profile settings
        for(ProfileSettingsDatabaseEntry oldProfileSetting : deletedProfileSettings) {
            ProfileUniqueIdentifier profileUniqueId = oldProfileSetting.getProfileUniqueId();
            IndexedPath path = oldProfileSetting.getPath();
            informProfileListeners(SettingChangeType.DELETED, profileUniqueId, path, oldProfileSetting, oldProfileSetting);
        }
        for(ProfileSettingsDatabaseEntry newProfileSetting : addedProfileSettings) {
            ProfileUniqueIdentifier profileUniqueId = newProfileSetting.getProfileUniqueId();
            IndexedPath path = newProfileSetting.getPath();
            informProfileListeners(SettingChangeType.CREATED, profileUniqueId, path, newProfileSetting, newProfileSetting);
        }
        for(Map.Entry<ProfileSettingsDatabaseEntry, ProfileSettingsDatabaseEntry> updatedProfileSetting : updatedProfileSettings.entrySet()) {
            ProfileSettingsDatabaseEntry newProfileSetting = updatedProfileSetting.getValue();
            ProfileUniqueIdentifier profileUniqueId = newProfileSetting.getProfileUniqueId();
            IndexedPath path = newProfileSetting.getPath();
            informProfileListeners(SettingChangeType.UPDATED, profileUniqueId, path, updatedProfileSetting.getKey(), newProfileSetting);
        }

        // Called once after all single events, even when every collection was empty.
        informSettingChangesFinishedListeners();
    }

    private void informProfileDefinitionListeners(SettingChangeType changeType, ProfileUniqueIdentifier profileUniqueId, ProfileDefinition oldDefinition, ProfileDefinition newDefinition) {
        //inform listeners that are interested in the setting change
        for(ProfileDefinitionChangeListener settingChangeListener : generalProfileDefinitionChangeListeners) {
            // All callbacks of one notification run get the same changesetId, the current value of
            // the field.
            settingChangeListener.onProfileDefinitionChanged(changeType, profileUniqueId, oldDefinition, newDefinition, this.changesetId);
        }
        // The specific maps have no entry for ids without registered listeners, so get returns
        // null then.
        Set<ProfileDefinitionChangeListener> listenersOfProfileUniqueId = specificProfileDefinitionChangeListeners.get(profileUniqueId);
        if(listenersOfProfileUniqueId != null) {
            for(ProfileDefinitionChangeListener listener : listenersOfProfileUniqueId) {
                listener.onProfileDefinitionChanged(changeType, profileUniqueId, oldDefinition, newDefinition, this.changesetId);
            }
        }
    }

    private void informGlobalListeners(SettingChangeType changeType, IndexedPath path, GlobalSettingsDatabaseEntry oldSetting, GlobalSettingsDatabaseEntry newSetting) {
        //inform listeners that are interested in the setting change
        for(GlobalSettingChangeListener settingChangeListener : generalGlobalSettingChangeListeners) {
            settingChangeListener.onSettingChanged(changeType, oldSetting, newSetting, this.changesetId);
        }
        // A listener registered both generally and for this path, or for both the indexed and the
        // basic path, gets the event once per registration.
        Set<GlobalSettingChangeListener> listenersOfIndexedPath = specificGlobalSettingChangeListeners.get(path);
        if(listenersOfIndexedPath != null) {
            for(GlobalSettingChangeListener listener : listenersOfIndexedPath) {
                listener.onSettingChanged(changeType, oldSetting, newSetting, this.changesetId);
            }
        }

        //inform listeners that are interested in all value definitions of a setting
        Set<GlobalSettingChangeListener> listenersOfBasicPath = specificBasicPathGlobalSettingChangeListeners.get(path.getBasicPath());
        if(listenersOfBasicPath != null) {
            for(GlobalSettingChangeListener listener : listenersOfBasicPath) {
                listener.onSettingChanged(changeType, oldSetting, newSetting, this.changesetId);
            }
        }
    }

    /**
     * Compares the new profile-to-template entries with profileDefinitions and fills the three
     * output collections. It then applies the result, so profileDefinitions matches the new
     * entries afterwards. The output collections should be empty on entry, because whatever is
     * already in them gets removed or added as well. With no new entries, every current definition
     * ends up deleted.
     */
    private void handleProfileDefinitionEntryUpdates(
            ProfilesToTemplatesDatabaseEntryCollection newProfileDefinitionEntries,
            Set<ProfileDefinition> addedProfileDefinitions,
            Map<ProfileDefinition, ProfileDefinition> updatedProfileDefinitions,
            Set<ProfileDefinition> deletedProfileDefinitions) throws EntryNotFoundException {
        //create initial list of new profile definitions from all available new profile definition entries
        Set<ProfileDefinition> newProfileDefinitions = new HashSet<ProfileDefinition>();

        int[] ordering = new int[newProfileDefinitionEntries.size()];
        int currentIndex = 0;

        for(ProfilesToTemplatesDatabaseEntry profileToTemplateDatabaseEntry : newProfileDefinitionEntries) {
            ordering[currentIndex] = profileToTemplateDatabaseEntry.getListOrder();
            currentIndex++;
        }

        // After sorting, the array position of a listOrder is its list index.
        Arrays.sort(ordering);
        SparseIntArray orderingMapping = new SparseIntArray();

        // Example: listOrder values 10, 3 and 7 sort to 3, 7, 10 and map to indices 0, 1, 2, so
        // listIndex is a position without gaps. Equal listOrder values share one index, the last
        // of their sorted positions, because put replaces the earlier value: 5 and 5 both get
        // index 1.
        for(int i = 0; i < ordering.length; i++) { //map each listOrder to its corresponding list position index (listOrder values may have gaps)
            orderingMapping.put(ordering[i], i);
        }

        for(ProfilesToTemplatesDatabaseEntry profileToTemplateDatabaseEntry : newProfileDefinitionEntries) {
            ProfileUniqueIdentifier profileUniqueId = profileToTemplateDatabaseEntry.getProfileUniqueId();
            String templateId = profileToTemplateDatabaseEntry.getTemplateId();
            int listOrder = profileToTemplateDatabaseEntry.getListOrder();
            // Every listOrder was put into the mapping above, so the -1 default only marks a value
            // the mapping does not hold.
            int listIndex = orderingMapping.get(listOrder, -1);

            // On a failed lookup the profile gets the count of definitions built so far as its
            // index instead of -1, and the error is reported as a bug.
            if(listIndex == -1) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, "SettingsAccessor", "Error during profile order mapping creation");
                listIndex = newProfileDefinitions.size();
            }

            String profileNameByUser = profileToTemplateDatabaseEntry.getProfileNameByUser();
            ProfileDefinition profileDefinition = new ProfileDefinition(profileUniqueId, templateId, listOrder, listIndex, profileNameByUser);
            newProfileDefinitions.add(profileDefinition);
        }


        //mark all old profile definitions as such which have to be deleted (later those that still are available will be removed from this list )
        for(ProfileDefinition oldProfileDefinition : profileDefinitions) {
            deletedProfileDefinitions.add(oldProfileDefinition);
        }

        //find out which profiles have been changed - note: some might have been updated instead of deleted and then added
        for(ProfileDefinition newProfileDefinition : newProfileDefinitions) {
            // Profiles are matched by unique id only, so a profile whose other fields changed
            // becomes an update rather than a delete plus a create.
            if(profileDefinitions.containsProfileDefinition(newProfileDefinition.getProfileUniqueId())) { //check: do we already have this profile definition
                ProfileDefinition oldProfileDefinition = profileDefinitions.getProfileDefinition(newProfileDefinition.getProfileUniqueId());

                //if so, remove it from the list of deleted ones, because it still is available
                deletedProfileDefinitions.remove(oldProfileDefinition);

                //check: whether we have entry of same profile but with different profile definition
                if(!oldProfileDefinition.equals(newProfileDefinition)) {
                    updatedProfileDefinitions.put(oldProfileDefinition, newProfileDefinition);
                }

            } else {
                addedProfileDefinitions.add(newProfileDefinition);
            }
        }

        //Now delete the deleted definitions, replace the updated ones and add the new ones
        for(ProfileDefinition profileDefinition : deletedProfileDefinitions) {
            profileDefinitions.removeProfileDefinition(profileDefinition.getProfileUniqueId());
        }
        for(Map.Entry<ProfileDefinition, ProfileDefinition> pair : updatedProfileDefinitions.entrySet()) {
            ProfileDefinition profileDefinition = pair.getKey();
            ProfileDefinition newProfileDefinition = pair.getValue();

            // An update is a remove plus an add under the same id, which replaces the stored
            // definition.
            profileDefinitions.removeProfileDefinition(profileDefinition.getProfileUniqueId());
            profileDefinitions.addProfileDefinition(newProfileDefinition);
        }
        for(ProfileDefinition profileDefinition : addedProfileDefinitions) {
            profileDefinitions.addProfileDefinition(profileDefinition);
        }
    }

    /**
     * Same comparison as for profile definitions, keyed by UniqueKey and applied to
     * databaseGlobalSettings. The output collections should be empty on entry.
     */
    private void handleGlobalSettingEntryUpdates(GlobalSettingsDatabaseEntryCollection newGlobalEntries, Set<GlobalSettingsDatabaseEntry> addedGlobalSettings, Map<GlobalSettingsDatabaseEntry, GlobalSettingsDatabaseEntry> updatedGlobalSettings, Set<GlobalSettingsDatabaseEntry> deletedGlobalSettings) throws EntryNotFoundException {

        //mark all old entries as such which have to be deleted (later those that still are available will be removed from this list )
        for(GlobalSettingsDatabaseEntry existingGlobalEntry : databaseGlobalSettings) {
            deletedGlobalSettings.add(existingGlobalEntry);
        }

        //find out which entries have been changed - note: some might have been updated instead of deleted and then added
        for(GlobalSettingsDatabaseEntry newGlobalEntry : newGlobalEntries) {
            UniqueKey uniqueKey = newGlobalEntry.getUniqueKey();
            if(databaseGlobalSettings.containsEntry(uniqueKey)) { //check: do we already have this entry
                GlobalSettingsDatabaseEntry existingGlobalEntry = databaseGlobalSettings.getEntry(uniqueKey);

                //if so, remove it from the list of deleted ones, because it still is available
                deletedGlobalSettings.remove(existingGlobalEntry);

                //check: whether we have entry of same name but with different value
                if(!existingGlobalEntry.equals(newGlobalEntry)) {
                    // Key is the old entry and value the new one, so UPDATED events can carry
                    // both.
                    updatedGlobalSettings.put(existingGlobalEntry, newGlobalEntry);
                }

            } else {
                addedGlobalSettings.add(newGlobalEntry);
            }
        }

        //Now delete the deleted entries, replace the updated ones and add the new ones
        for(GlobalSettingsDatabaseEntry globalEntry : deletedGlobalSettings) {
            databaseGlobalSettings.removeEntry(globalEntry.getUniqueKey());
        }
        for(Map.Entry<GlobalSettingsDatabaseEntry, GlobalSettingsDatabaseEntry> pair : updatedGlobalSettings.entrySet()) {
            GlobalSettingsDatabaseEntry entry = pair.getKey();
            GlobalSettingsDatabaseEntry newEntry = pair.getValue();

            databaseGlobalSettings.removeEntry(entry.getUniqueKey());
            databaseGlobalSettings.addEntry(newEntry);
        }
        for(GlobalSettingsDatabaseEntry globalEntry : addedGlobalSettings) {
            databaseGlobalSettings.addEntry(globalEntry);
        }
    }

    /**
     * Same comparison as for global settings, keyed by UniqueKey and applied to
     * databaseProfileSettings. The output collections should be empty on entry.
     */
    private void handleProfileSettingEntryUpdates(ProfileSettingsDatabaseEntryCollection newProfileEntries, Set<ProfileSettingsDatabaseEntry> addedProfileSettings, Map<ProfileSettingsDatabaseEntry, ProfileSettingsDatabaseEntry> updatedProfileSettings, Set<ProfileSettingsDatabaseEntry> deletedProfileSettings) throws EntryNotFoundException {
        //mark all old profile settings as such which have to be deleted (later those that still are available will be removed from this list )
        for(ProfileSettingsDatabaseEntry profileSetting : databaseProfileSettings) {
            deletedProfileSettings.add(profileSetting);
        }

        //find out which entries have been changed - note: some might have been updated instead of deleted and then added
        for(ProfileSettingsDatabaseEntry newProfileEntry : newProfileEntries) {
            UniqueKey uniqueKey = newProfileEntry.getUniqueKey();
            if(databaseProfileSettings.containsEntry(uniqueKey)) { //check: do we already have this entry
                ProfileSettingsDatabaseEntry existingProfileEntry = databaseProfileSettings.getEntry(uniqueKey);

                //if so, remove it from the list of deleted ones, because it still is available
                deletedProfileSettings.remove(existingProfileEntry);

                //check: whether we have entry of same profile and key but with different value
                if(!existingProfileEntry.equals(newProfileEntry)) {
                    updatedProfileSettings.put(existingProfileEntry, newProfileEntry);
                }

            } else {
                addedProfileSettings.add(newProfileEntry);
            }
        }

        //Now delete the deleted entries, replace the updated ones and add the new ones
        for(ProfileSettingsDatabaseEntry profileSetting : deletedProfileSettings) {
            databaseProfileSettings.removeEntry(profileSetting.getUniqueKey());
        }
        for(Map.Entry<ProfileSettingsDatabaseEntry, ProfileSettingsDatabaseEntry> pair : updatedProfileSettings.entrySet()) {
            ProfileSettingsDatabaseEntry setting = pair.getKey();
            ProfileSettingsDatabaseEntry newSetting = pair.getValue();

            databaseProfileSettings.removeEntry(setting.getUniqueKey());
            databaseProfileSettings.addEntry(newSetting);
        }
        for(ProfileSettingsDatabaseEntry profileSetting : addedProfileSettings) {
            databaseProfileSettings.addEntry(profileSetting);
        }
    }


    /**
     * Listens for global setting changes
     */
    public interface GlobalSettingChangeListener extends BaseSettingChangeListener<GlobalSettingsDatabaseEntry> { }
}
