package com.allaza.AGEphone.Settings;
import com.allaza.AGEphone.Helper.ConcurrentModificationCollections;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseObserver;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPathInconsistencyException;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.Validity.ValidityCheck;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Setting change handling and logic.
 */
public class SettingsAccessor implements SettingsDatabaseObserver.OnSettingsDatabaseChangedListener, ValidityCheck.ValidityCheckSettingsAccessInterface {
    /**
     * Passed unchanged as the last argument to every setting change callback made by
     * informProfileListeners. Its starting value is -1.
     */
    private int changesetId = -1;

	private ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileDefinitionChangeListener> generalProfileDefinitionChangeListeners = new ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileDefinitionChangeListener>();
	private Map<ProfileUniqueIdentifier, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileDefinitionChangeListener>> specificProfileDefinitionChangeListeners = new HashMap<ProfileUniqueIdentifier, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileDefinitionChangeListener>>();
	private ConcurrentModificationCollections.ConcurrentModificationHashSet<GlobalSettingChangeListener> generalGlobalSettingChangeListeners = new ConcurrentModificationCollections.ConcurrentModificationHashSet<GlobalSettingChangeListener>();
	private Map<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<GlobalSettingChangeListener>> specificGlobalSettingChangeListeners = new HashMap<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<GlobalSettingChangeListener>>();
	private Map<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<GlobalSettingChangeListener>> specificBasicPathGlobalSettingChangeListeners = new HashMap<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<GlobalSettingChangeListener>>();
	private ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener> generalProfileSettingChangeListeners = new ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>();
	private Map<ProfileUniqueIdentifier, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>> profileSpecificProfileSettingChangeListeners = new HashMap<ProfileUniqueIdentifier, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>>();
	private Map<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>> settingSpecificProfileSettingChangeListeners = new HashMap<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>>();
	private Map<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>> settingSpecificBasicPathProfileSettingChangeListeners = new HashMap<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>>();
	private Map<ProfileUniqueIdentifier, Map<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>>> specificProfileSettingChangeListeners = new HashMap<ProfileUniqueIdentifier, Map<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>>>();
	private Map<ProfileUniqueIdentifier, Map<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>>> specificBasicPathProfileSettingChangeListeners = new HashMap<ProfileUniqueIdentifier, Map<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>>>();	

	public enum SettingChangeType {UPDATED, CREATED, DELETED};
	public interface BaseSettingChangeListener<T> {
		void onSettingChanged(SettingChangeType changeType, T oldEntry, T newEntry, int changesetId);
	}
	public interface GlobalSettingChangeListener extends BaseSettingChangeListener<GlobalSettingsDatabaseEntry> {
	}
	public interface ProfileSettingChangeListener extends BaseSettingChangeListener<ProfileSettingsDatabaseEntry> {
	}
	public interface ProfileDefinitionChangeListener {
		void onProfileDefinitionChanged(SettingChangeType changeType, ProfileUniqueIdentifier profileUniqueId, ProfileDefinition oldDefinition, ProfileDefinition newDefinition, int changesetId);
	}
	
	/**
	 * Informs all listeners, listening for the specified setting, about a setting change.
	 * @param changeType
	 * @param profileUniqueId
	 * @param settingSubPath
	 * @param oldEntry
	 * @param newEntry
	 */
	private void informProfileListeners(SettingChangeType changeType, ProfileUniqueIdentifier profileUniqueId, IndexedPath settingSubPath, ProfileSettingsDatabaseEntry oldEntry, ProfileSettingsDatabaseEntry newEntry) {
		// One change is delivered to up to six listener groups in this order: general, per
		// profile, per IndexedPath, per BasicPath, per profile and IndexedPath, per profile and
		// BasicPath. A listener registered in several matching groups is called once per group,
		// because nothing removes duplicates across groups. settingSubPath must not be null, since
		// its getBasicPath() is called below.
		informListenerSet(generalProfileSettingChangeListeners, changeType, oldEntry, newEntry, changesetId);
		informMappingOfListenerSets(profileSpecificProfileSettingChangeListeners, profileUniqueId, changeType, oldEntry, newEntry, changesetId);
		informMappingOfListenerSets(settingSpecificProfileSettingChangeListeners, settingSubPath, changeType, oldEntry, newEntry, changesetId);
		// BasicPath listeners are keyed by settingSubPath.getBasicPath(). A listener registered
		// for a BasicPath therefore hears every changed IndexedPath whose basic path equals that
		// key.
		informMappingOfListenerSets(settingSpecificBasicPathProfileSettingChangeListeners, settingSubPath.getBasicPath(), changeType, oldEntry, newEntry, changesetId);

		// The per profile nested maps exist only after a registration for that profile, and they
		// are dropped again once emptied. A missing map means nobody listens to this profile.
		Map<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>> settingSubPathCollection = specificProfileSettingChangeListeners.get(profileUniqueId);
		if(settingSubPathCollection!=null) {
			informMappingOfListenerSets(settingSubPathCollection, settingSubPath, changeType, oldEntry, newEntry, changesetId);
		}
		
		Map<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>> settingSubBasicPathPathCollection = specificBasicPathProfileSettingChangeListeners.get(profileUniqueId);
		if(settingSubBasicPathPathCollection!=null) {
			informMappingOfListenerSets(settingSubBasicPathPathCollection, settingSubPath.getBasicPath(), changeType, oldEntry, newEntry, changesetId);
		}
	}
	
	/**
	 * Informs all listeners in the set about a setting change.
	 * @param listeners
	 * @param changeType
	 * @param oldEntry
	 * @param newEntry
	 */
	private static <U, T extends BaseSettingChangeListener<U>> void informListenerSet(Set<T> listeners, SettingChangeType changeType, U oldEntry, U newEntry, int changesetId) {
		// An exception thrown by one listener propagates out of this loop. The remaining listeners
		// in this set, and in every group informed after it, then get no call for this change.
		for(T listener : listeners) {
			listener.onSettingChanged(changeType, oldEntry, newEntry, changesetId);
		}
	}
	
	/**
	 * Informs all listeners in the set mapped to the specified string key about a setting change.
	 * @param listenerMapping
	 * @param key
	 * @param changeType
	 * @param oldEntry
	 * @param newEntry
	 */
	private static <U, T extends BaseSettingChangeListener<U>> void informMappingOfListenerSets(Map<String, ConcurrentModificationCollections.ConcurrentModificationHashSet<T>> listenerMapping, String key, SettingChangeType changeType, U oldEntry, U newEntry, int changesetId) {
		// Java picks this overload over the generic one only when the map is keyed by String and
		// the key's static type is String. IndexedPath and BasicPath keys always resolve to the
		// generic version.
		Set<T> listenerSet = listenerMapping.get(key);
		if(listenerSet!=null) {
			informListenerSet(listenerSet, changeType, oldEntry, newEntry, changesetId);
		}
	}
	
	/**
	 * Informs all listeners in the iterables mapped to the specified key about a setting change.
	 * @param listenerMapping
	 * @param key
	 * @param changeType
	 * @param oldEntry
	 * @param newEntry
	 */
	private static <U, V, T extends BaseSettingChangeListener<U>> void informMappingOfListenerSets(Map<V, ConcurrentModificationCollections.ConcurrentModificationHashSet<T>> listenerMapping, V key, SettingChangeType changeType, U oldEntry, U newEntry, int changesetId) {
		// A missing key is treated the same as an empty set. This works because the removal
		// helpers delete keys whose sets have become empty.
		Set<T> listenerSet = listenerMapping.get(key);
		if(listenerSet!=null) {
			informListenerSet(listenerSet, changeType, oldEntry, newEntry, changesetId);
		}
	}

	/**
	 * Registers the specified profile definition change listener to be called on all profile definition changes.
	 * @param listener
	 */
	public void registerGeneralProfileDefinitionChangeListener(ProfileDefinitionChangeListener listener) {
		// Registration uses set semantics. Adding the same listener again has no effect, so the
		// listener is still called only once per change from this group.
		this.generalProfileDefinitionChangeListeners.add(listener);
	}
	
	/**
	 * Registers the specified profile definition change listener to be called on all profile definition changes for the specified profile.
	 * @param profileUniqueId
	 * @param listener
	 */
	public void registerSpecificProfileDefinitionChangeListener(ProfileUniqueIdentifier profileUniqueId, ProfileDefinitionChangeListener listener) {
		registerListenerAtListenerMapping(this.specificProfileDefinitionChangeListeners, profileUniqueId, listener);
	}
	
	/**
	 * Unregisters the specified listener.
	 * @param listener
	 */
	public void unregisterProfileDefinitionChangeListener(ProfileDefinitionChangeListener listener) {
		// The listener is removed from every key it was registered under, not from one particular
		// profile. A single call undoes all of its registrations in this family.
		this.generalProfileDefinitionChangeListeners.remove(listener);
		removeListenerFromListenerMapping(this.specificProfileDefinitionChangeListeners, listener);
	}
	
	/**
	 * Registers the specified global setting change listener to be called on all global setting changes.
	 * @param listener
	 */
	public void registerGeneralGlobalSettingChangeListener(GlobalSettingChangeListener listener) {
		this.generalGlobalSettingChangeListeners.add(listener);
	}
	
	/**
	 * Registers the specified global setting change listener to be called on all changes for the specified global setting.
	 * @param globalSettingPath
	 * @param listener
	 */
	public void registerSpecificGlobalSettingChangeListener(SettingPaths.GlobalSettingPath globalSettingPath, GlobalSettingChangeListener listener) throws EntryNotFoundException, SettingPathInconsistencyException {
		// If the path cannot be resolved, the exception propagates and no listener is registered.
		IndexedPath indexedPath = this.getIndexedPath(globalSettingPath);
		this.registerSpecificGlobalSettingChangeListener(indexedPath, listener);
	}
	
	/**
	 * Registers the specified global setting change listener to be called on all changes for the specified global setting.
	 * @param globalSettingPath
	 * @param listener
	 */
	public void registerSpecificGlobalSettingChangeListener(IndexedPath globalSettingPath, GlobalSettingChangeListener listener) {
		registerListenerAtListenerMapping(this.specificGlobalSettingChangeListeners, globalSettingPath, listener);
	}
	
	public void registerSpecificGlobalSettingChangeListener(BasicPath globalSettingPath, GlobalSettingChangeListener listener) {
		registerListenerAtListenerMapping(this.specificBasicPathGlobalSettingChangeListeners, globalSettingPath, listener);
	}
	
	/**
	 * Unregisters the specified global setting listener.
	 * @param listener
	 */
	public void unregisterGlobalSettingChangeListener(GlobalSettingChangeListener listener) {
		this.generalGlobalSettingChangeListeners.remove(listener);
		removeListenerFromListenerMapping(this.specificGlobalSettingChangeListeners, listener);
		removeListenerFromListenerMapping(this.specificBasicPathGlobalSettingChangeListeners, listener);
	}
	
	/**
	 * Registers the specified profile setting change listener to be called on all profile setting changes.
	 * @param listener
	 */
	public void registerGeneralProfileSettingChangeListener(ProfileSettingChangeListener listener) {
		this.generalProfileSettingChangeListeners.add(listener);
	}
	
	/**
	 * Registers the specified profile setting change listener to be called on all profile setting changes for the specified profile.
	 * If the profile unique id is INVALID_PROFILE_UNIQUE_ID, the registration will fail with a warning.
	 * @param profileUniqueId
	 * @param listener
	 */
	public void registerProfileSpecificProfileSettingChangeListener(ProfileUniqueIdentifier profileUniqueId, ProfileSettingChangeListener listener) {
		// Compared by reference with the INVALID_PROFILE_UNIQUE_ID constant. On a match the method
		// only raises a warning and returns without registering the listener.
		if(profileUniqueId==ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
			// Register for invalid profile unique id is not allowed
			ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, "SettingsAccessor", "Trying to listen to invalid profile setting changes");
		}
		else {
			registerListenerAtListenerMapping(this.profileSpecificProfileSettingChangeListeners, profileUniqueId, listener);
		}
	}
	
	/**
	 * Registers the specified profile setting change listener to be called on all setting changes for the specified setting, independent of the profile.
	 * @param profileSettingPath
	 * @param listener
	 */
	public void registerSettingSpecificProfileSettingChangeListener(SettingPaths.ProfileSettingPath profileSettingPath, ProfileSettingChangeListener listener) throws EntryNotFoundException, SettingPathInconsistencyException {
		IndexedPath indexedPath = this.getIndexedPath(profileSettingPath);
		this.registerSettingSpecificProfileSettingChangeListener(indexedPath, listener);
	}
	
	/**
	 * Registers the specified profile setting change listener to be called on all setting changes for the specified setting, independent of the profile.
	 * @param settingSubPath
	 * @param listener
	 */
	public void registerSettingSpecificProfileSettingChangeListener(IndexedPath settingSubPath, ProfileSettingChangeListener listener) {
		registerListenerAtListenerMapping(this.settingSpecificProfileSettingChangeListeners, settingSubPath, listener);
	}
	
	public void registerSettingSpecificProfileSettingChangeListener(BasicPath settingSubPath, ProfileSettingChangeListener listener) {
		registerListenerAtListenerMapping(this.settingSpecificBasicPathProfileSettingChangeListeners, settingSubPath, listener);
	}
	
	/**
	 * Registers the specified profile setting change listener to be informed about all setting changes of the specified setting for the specified profile.
	 * @param profileUniqueId
	 * @param profileSettingPath
	 * @param listener
	 */
	public void registerSpecificProfileSettingChangeListener(ProfileUniqueIdentifier profileUniqueId, SettingPaths.ProfileSettingPath profileSettingPath, ProfileSettingChangeListener listener) throws EntryNotFoundException, SettingPathInconsistencyException {
		// The check runs before getIndexedPath. For the invalid id, no path resolution happens and
		// neither checked exception can be thrown.
		if(profileUniqueId==ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
			// Register for invalid profile unique id is not allowed
			ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, "SettingsAccessor", "Trying to listen to invalid profile setting changes");
		}
		else {
			IndexedPath indexedPath = this.getIndexedPath(profileSettingPath);
			this.registerSpecificProfileSettingChangeListener(profileUniqueId, indexedPath, listener);
		}
	}
	
	/**
	 * Registers the specified profile setting change listener to be informed about all setting changes of the specified setting for the specified profile.
	 * @param profileUniqueId
	 * @param settingSubPath
	 * @param listener
	 */
	public void registerSpecificProfileSettingChangeListener(ProfileUniqueIdentifier profileUniqueId, IndexedPath settingSubPath, ProfileSettingChangeListener listener) {
		if(profileUniqueId==ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
			// Register for invalid profile unique id is not allowed
			ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, "SettingsAccessor", "Trying to listen to invalid profile setting changes");
		}
		else {
			// The inner map for a profile is created on that profile's first registration.
			// removeListenerFromListenerMappedMapping deletes it again once it becomes empty.
			Map<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>> profileSpecificCollection = specificProfileSettingChangeListeners.get(profileUniqueId);
			if(profileSpecificCollection==null) {
				profileSpecificCollection = new HashMap<IndexedPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>>();
				specificProfileSettingChangeListeners.put(profileUniqueId, profileSpecificCollection);
			}
			registerListenerAtListenerMapping(profileSpecificCollection, settingSubPath, listener);
		}
	}
	
	/**
	 * Registers the specified profile setting change listener to be informed about all setting changes of the specified setting for the specified profile
	 * @param profileUniqueId
	 * @param settingSubPath
	 * @param listener
	 */
	public void registerSpecificProfileSettingChangeListener(ProfileUniqueIdentifier profileUniqueId, BasicPath settingSubPath, ProfileSettingChangeListener listener) {
		// The inner BasicPath map for a profile is created lazily, just like the IndexedPath map
		// above.
		Map<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>> profileSpecificBasicPathCollection = specificBasicPathProfileSettingChangeListeners.get(profileUniqueId);
		if(profileSpecificBasicPathCollection==null) {
			profileSpecificBasicPathCollection = new HashMap<BasicPath, ConcurrentModificationCollections.ConcurrentModificationHashSet<ProfileSettingChangeListener>>();
			specificBasicPathProfileSettingChangeListeners.put(profileUniqueId, profileSpecificBasicPathCollection);
		}
		registerListenerAtListenerMapping(profileSpecificBasicPathCollection, settingSubPath, listener);
	}
	
	/**
	 * Unregisters the specified listener
	 * @param listener
	 */
	public void unregisterProfileSettingChangeListener(ProfileSettingChangeListener listener) {
		// A profile setting listener may sit in any of six structures. Each one must be cleared
		// here, or the listener would keep receiving calls after unregistering.
		this.generalProfileSettingChangeListeners.remove(listener);
		removeListenerFromListenerMapping(this.profileSpecificProfileSettingChangeListeners, listener);
		removeListenerFromListenerMapping(this.settingSpecificProfileSettingChangeListeners, listener);
		removeListenerFromListenerMapping(this.settingSpecificBasicPathProfileSettingChangeListeners, listener);
		removeListenerFromListenerMappedMapping(this.specificProfileSettingChangeListeners, listener);
		removeListenerFromListenerMappedMapping(this.specificBasicPathProfileSettingChangeListeners, listener);
	}
	
	/**
	 * Registers the specified listener for changes of the specified mapping key.
	 * @param listenerMapping
	 * @param key
	 * @param listener
	 */
	private static <V, T> void registerListenerAtListenerMapping(Map<V, ConcurrentModificationCollections.ConcurrentModificationHashSet<T>> listenerMapping, V key, T listener) {
		// The set for a key is created on first use. A key present in the map therefore always
		// holds at least one listener until a removal empties it.
		ConcurrentModificationCollections.ConcurrentModificationHashSet<T> specificListeners = listenerMapping.get(key);
		if(specificListeners==null) {
			specificListeners = new ConcurrentModificationCollections.ConcurrentModificationHashSet<T>();
			listenerMapping.put(key, specificListeners);
		}
		specificListeners.add(listener);
	}
	
	/**
	 * Removes the listener from all referenced mapping codes in the specified listener mapping.
	 * @param listenerMapping
	 * @param listener
	 * @return true if the listener was removed.
	 */
	private static <V, T> boolean removeListenerFromListenerMapping(Map<V, ConcurrentModificationCollections.ConcurrentModificationHashSet<T>> listenerMapping, T listener) {
		// Returns true if the listener was found under at least one key. The caller relies on this
		// value to decide whether a nested map may be dropped.
		boolean somethingChanged = false;
		// Keys are collected first and removed after the loop. Removing them from the map while
		// iterating its entrySet would make the HashMap iterator throw
		// ConcurrentModificationException.
		Set<V> mappingsToDelete = new HashSet<V>();
		for(Map.Entry<V, ConcurrentModificationCollections.ConcurrentModificationHashSet<T>> entry : listenerMapping.entrySet()) {
			if(entry.getValue().remove(listener)) {
				somethingChanged = true;
				// A key is pruned only when this call removed the listener and the set is now
				// empty. This keeps the rule that every key present in the map has listeners.
				if(entry.getValue().isEmpty()) {
					mappingsToDelete.add(entry.getKey());
				}
			}
		}
		for(V mappingToDelete : mappingsToDelete) {
			listenerMapping.remove(mappingToDelete);
		}
		return somethingChanged;
	}
	
	/**
	 * Removes the listener from all referenced mapping codes in the specified listener mapped mapping.
	 * @param listenerMappedMapping
	 * @param listener
	 */
	private static <V, T> void removeListenerFromListenerMappedMapping(Map<ProfileUniqueIdentifier, Map<V, ConcurrentModificationCollections.ConcurrentModificationHashSet<T>>> listenerMappedMapping, T listener) {
		// Profile entries are removed after the iteration for the same reason as in
		// removeListenerFromListenerMapping: the outer HashMap must not change while its entrySet
		// is being walked.
		Set<ProfileUniqueIdentifier> profileUniqueIdsToDelete = new HashSet<ProfileUniqueIdentifier>();
		for(Map.Entry<ProfileUniqueIdentifier, Map<V, ConcurrentModificationCollections.ConcurrentModificationHashSet<T>>> profileEntry : listenerMappedMapping.entrySet()) {
			ProfileUniqueIdentifier profileUniqueId = profileEntry.getKey();
			Map<V, ConcurrentModificationCollections.ConcurrentModificationHashSet<T>> settingSubPathCollection = profileEntry.getValue();
			boolean somethingChanged = removeListenerFromListenerMapping(settingSubPathCollection, listener);
			// An inner map is dropped only when this call emptied it. Together with lazy creation,
			// this keeps the outer map free of profiles that have no listeners.
			if(somethingChanged && settingSubPathCollection.isEmpty()) {
				profileUniqueIdsToDelete.add(profileUniqueId);
			}
		}
		for(ProfileUniqueIdentifier profileUniqueIdToDelete : profileUniqueIdsToDelete) {
			listenerMappedMapping.remove(profileUniqueIdToDelete);
		}
	}
    
    /**
     * Interface for informing about finished changes to the setting database.
     */
    public interface SettingChangesFinishedListener {
    	/**
    	 * Called, after all changes to the settings database have been finished.
    	 * @param remainRegistered If set to false, the listener gets unregistered after the call.
    	 */
    	void onSettingChangesFinished(ReturnParameters.BooleanReturnParameter remainRegistered);
    }
    
    /** Set of objects listening for finished changes to the settings database. */
    private ConcurrentModificationCollections.ConcurrentModificationHashSet<SettingChangesFinishedListener> settingChangesFinishedListeners = new ConcurrentModificationCollections.ConcurrentModificationHashSet<SettingChangesFinishedListener>();
    
    /** Informs all listeners, that changes to the settings database have been finished. */
    private void informSettingChangesFinishedListeners() {
    	Set<SettingChangesFinishedListener> listenersToRemove = new HashSet<SettingChangesFinishedListener>();
    	// One return parameter object is reused for every listener, so it is reset before each
    	// call.
    	ReturnParameters.BooleanReturnParameter remainRegistered = new ReturnParameters.BooleanReturnParameter(true);
		for(SettingChangesFinishedListener listener : this.settingChangesFinishedListeners) {
			// By default stay registered
			remainRegistered.setToTrue();
			listener.onSettingChangesFinished(remainRegistered);
			// Removal is postponed until the loop has finished. The set being iterated is
			// therefore not modified by this method while the loop runs.
			if(remainRegistered.isFalse()) {
				// Remove from listener list after the loop
				listenersToRemove.add(listener);
			}
		}
		// Remove listeners that should be removed
		for(SettingChangesFinishedListener listener : listenersToRemove) {
			// A listener that asked to be removed is still called once more if it registers again
			// later. Removal here only affects future notifications.
			this.settingChangesFinishedListeners.remove(listener);
		}
    }
    
    /**
     * Registers the specified listener as listener for finished changes to the settings database.
     * @param listener
     */
    public void registerSettingChangesFinishedListener(SettingChangesFinishedListener listener) {
    	// Set semantics apply: registering a listener that is already present does not cause a
    	// second call per notification.
    	this.settingChangesFinishedListeners.add(listener);
    }

    /**
     * Unregisters the specified listener as listener for finished changes to the settings database.
     * @param listener
     */
    public void unregisterSettingChangesFinishedListener(SettingChangesFinishedListener listener) {
    	this.settingChangesFinishedListeners.remove(listener);
    }

}
