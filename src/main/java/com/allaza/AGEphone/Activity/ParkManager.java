/*
 * Keeps the current profile's park slots in step with the profile settings and with SIP park
 * events, and tells registered listeners about each slot that is created, updated or deleted.
 * reloadSettingParkSlots reads the slot count and the identifiers into parkSlotDataOrdering, then
 * compares them with parkSlotDataMapping; index lookups, getParkState and the park commands all
 * read these two structures. A profile setting change only sets a flag, and the reload runs once
 * when the changeset finishes; a change of current profile, or a library restart cleanup, drops
 * every slot. In the service process, adding or removing a slot starts or stops native monitoring,
 * while the activity process sends park and unpark commands through the service connector. Every
 * path here shares plain, unsynchronized maps and sets.
 */
package com.allaza.AGEphone.Activity;

import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.allaza.AGEphone.Activity.SipStatus.SipParkSlotData;
import com.allaza.AGEphone.Activity.SipStatus.SipParkStatus;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UserInterface.TopAnimator.ParkSlotTopAnimatorView;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ParkState;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.JNI.NativeInterface;
import com.allaza.AGEphone.Service.ServiceBinderInterface;
import com.allaza.AGEphone.Service.SipService;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// NOTE
// be careful when accessing data in this manager from different threads
// internal datastructures are not synchronized

/**
 Use registerSipParkSlots() to register park slots to service (call this method after logging-in to a SIP account)
 It can be accessed using getParkState
 */

public class ParkManager implements GlobalClassAccess.ParkManagerInterface,
        SettingsAccessor.ProfileSettingChangeListener,
        SettingsAccessor.SettingChangesFinishedListener,
        AGEphone.LibraryRestartListener {

    //##################################################
    // private static constants

    private static final String LOG_TAG = "ParkManager";

    //##################################################
    // private, non-static data

    private SettingsAccessor.GlobalSettingChangeListener globalSettingChangeListener;

    /**
     * Setting paths are resolved once in the constructor; onSettingChanged compares each changed
     * path against these fields to decide whether a reload is needed.
     */
    private IndexedPath settingPathParkSlotCount;
    /**
     * Holds the list path without an index; reloadSettingParkSlots derives the path for each index
     * with createIndexedPath(i), and onSettingChanged matches an edit at any index by comparing
     * basic path strings.
     */
    private BasicPath settingPathParkSlotListEntries;
    /**
     * The two special number paths are read anew on every park or unpark request, so no copy of
     * their values is kept in this class.
     */
    private IndexedPath settingPathParkUnparkSpecialNumber;
    private IndexedPath settingPathParkParkSpecialNumber;

    // NOTE
    // the elements of the slotIdentifiers are guaranteed to be unique
    // in addition, for every element of slotIdentifier, an element with matching identifier will be present in parkSlotDataMapping
    // and vice versa

    // the number of elements in parkSlotDataOrdering should match the number of items in the settings
    private String[] parkSlotDataOrdering = new String[0];
    /**
     * Keys are slot identifiers; each value is built from the same identifier in
     * reloadSettingParkSlots, so a value's getIdentifier() equals its key.
     */
    private Map<String, ApplicationParkSlotData> parkSlotDataMapping = new HashMap<>();

    /**
     * Listeners in this set get events for every slot, after the per-slot listeners for that slot.
     */
    private Set<ParkSlotChangeListener> slotChangeListeners = new HashSet<>();
    /**
     * Per-slot listener sets, created lazily on first add and dropped when their last listener is
     * removed; a key may name a slot that does not exist yet, because adding a listener does not
     * check the mapping.
     */
    private Map<String, Set<ParkSlotChangeListener>> specificSlotChangeListeners = new HashMap<>();

    /**
     * Only the seven modes put in the constructor have entries; getSupportParkSlotStatus reads
     * this table.
     */
    private Map<SipTypes.ParkManagerPluginOperationMode, Boolean> doesSupportParkSlotMonitoring = new HashMap<>();

    /**
     * Set by onSettingChanged and consumed by onSettingChangesFinished, so a changeset that
     * touches the count and several list entries causes one reload instead of one per entry.
     */
    private boolean reloadParkSlotsAfterSettingChanges = false;

    //##################################################
    // constructor + dispose

    public ParkManager() {
        // Resolves the four profile setting paths; a failure is reported as a critical error and
        // construction goes on, so the listener and the support table are still set up.
        try {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
            settingPathParkSlotCount = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.PARK_SLOT_COUNT);
            settingPathParkSlotListEntries = settingsAccessor.getBasicPath(SettingPaths.ProfileSettingPath.PARK_SLOT_LIST_ENTRY);
            settingPathParkUnparkSpecialNumber = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.PARK_UNPARK_SPECIAL_NUMBER);
            settingPathParkParkSpecialNumber = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.PARK_PARK_SPECIAL_NUMBER);
        } catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
        }

        // Registered only for the CURRENT_PROFILE global setting in onGlobalAccessActivation, and
        // unregistered in onGlobalAccessDeactivation.
        globalSettingChangeListener = new SettingsAccessor.GlobalSettingChangeListener() {
            @Override
            // on every change of the current profile, the park slots are reset
            // changes of the park slot count or the park slot list are handled by onSettingChanged
            public void onSettingChanged(SettingsAccessor.SettingChangeType changeType, GlobalSettingsDatabaseEntry oldEntry, GlobalSettingsDatabaseEntry newEntry, int changesetId) {
                // Drops every slot of the previous profile and sends DELETED for each; this
                // listener does not load the new profile's slots itself.
                resetParkSlots();
            }
        };

        // Monitoring support per plugin mode: BRASTEL_BASIX, ISLENET and MOCK map to true, and the
        // other four listed modes map to false.
        doesSupportParkSlotMonitoring.put(SipTypes.ParkManagerPluginOperationMode.NONE, Boolean.valueOf(false));
        doesSupportParkSlotMonitoring.put(SipTypes.ParkManagerPluginOperationMode.ASTERISK, Boolean.valueOf(false));
        doesSupportParkSlotMonitoring.put(SipTypes.ParkManagerPluginOperationMode.BRASTEL_BASIX, Boolean.valueOf(true));
        doesSupportParkSlotMonitoring.put(SipTypes.ParkManagerPluginOperationMode.ISLENET, Boolean.valueOf(true));
        doesSupportParkSlotMonitoring.put(SipTypes.ParkManagerPluginOperationMode.MOCK, Boolean.valueOf(true));
        doesSupportParkSlotMonitoring.put(SipTypes.ParkManagerPluginOperationMode.SR_60VN, Boolean.valueOf(false));
        doesSupportParkSlotMonitoring.put(SipTypes.ParkManagerPluginOperationMode.BIZTEL, Boolean.valueOf(false));
    }

    //##################################################
    // public methods - global access

    @Override
    public void onGlobalAccessActivation() {
        // Registers this object for the count, the list entries and both special numbers, and for
        // the end of each changeset, so that a changeset is seen first entry by entry and then
        // once as a whole.
        try {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
            settingsAccessor.registerSettingSpecificProfileSettingChangeListener(settingPathParkSlotCount, this);
            settingsAccessor.registerSpecificGlobalSettingChangeListener(SettingPaths.GlobalSettingPath.CURRENT_PROFILE, globalSettingChangeListener);
            settingsAccessor.registerSettingSpecificProfileSettingChangeListener(settingPathParkSlotListEntries, this);
            settingsAccessor.registerSettingSpecificProfileSettingChangeListener(settingPathParkUnparkSpecialNumber, this);
            settingsAccessor.registerSettingSpecificProfileSettingChangeListener(settingPathParkParkSpecialNumber, this);
            settingsAccessor.registerSettingChangesFinishedListener(this);
        } catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
        }

        // Initial load of the current profile's slots; if there is no current profile, the reload
        // leaves everything empty and reports nothing.
        reloadSettingParkSlots();

        // register to available LibraryRestartListener providers
        if (ApplicationBase.getProcessType() == ApplicationBase.ProcessType.ACTIVITY)
            GlobalClassAccess.getMainActivity().addLibraryRestartListener(this);
    }

    @Override
    public void onGlobalAccessDeactivation() {
        // Unregisters every listener that activation registered, then dispose() drops any park
        // slot listeners that callers left behind.
        ApplicationBase.getSettingsAccessor().unregisterGlobalSettingChangeListener(globalSettingChangeListener);
        ApplicationBase.getSettingsAccessor().unregisterProfileSettingChangeListener(this);
        ApplicationBase.getSettingsAccessor().unregisterSettingChangesFinishedListener(this);

        // unregister to available LibraryRestartListener providers
        if (ApplicationBase.getProcessType() == ApplicationBase.ProcessType.ACTIVITY)
            GlobalClassAccess.getMainActivity().removeLibraryRestartListener(this);

        dispose();
    }

    //##################################################
    // public methods - general

    public void dispose() {

        // Listeners still registered at this point are logged one by one with a warning and then
        // dropped; the slot data structures are left as they are.
        if (!slotChangeListeners.isEmpty()) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "There are still park slot change listeners registered");
            for (ParkSlotChangeListener listener : slotChangeListeners) {
                ManagedLog.debugPrintTagged(LOG_TAG, "", listener.toString());
            }
            slotChangeListeners.clear();
        }

        if (!specificSlotChangeListeners.isEmpty()) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "There are still specific park slot change listeners registered");
            for (Map.Entry<String, Set<ParkSlotChangeListener>> entry : specificSlotChangeListeners.entrySet()) {
                for (ParkSlotChangeListener listener : entry.getValue()) {
                    ManagedLog.debugPrintTagged(LOG_TAG, "", "%s - %s", entry.getKey(), listener.toString());
                }
            }
            specificSlotChangeListeners.clear();
        }
    }

    /**
     * Synchronizes the park slot information with the data from the SipManager Service.
     */
    public void updateFromService(ServiceBinderInterface serviceInterface) {
        // Only slots already known locally are updated from the service snapshot; identifiers that
        // exist only in the service's state are ignored, and at most one UPDATED event is sent per
        // slot.
        ManagedLog.d(LOG_TAG, "updating park slot states from service");

        try {
            ParkState parkState = serviceInterface.getParkState();
            if (parkState != null) {
                for (Map.Entry<String, ApplicationParkSlotData> entry : parkSlotDataMapping.entrySet()) {
                    String slotIdentifier = entry.getKey();
                    // The service snapshot is looked up by the local key, so the local ordering
                    // and mapping stay untouched and only the two state fields are copied.
                    ApplicationParkSlotData serviceData = parkState.parkSlotDataMapping.get(entry.getKey());

                    if (serviceData != null) {
                        ApplicationParkSlotData applicationParkSlotData = entry.getValue();

                        ManagedLog.d(LOG_TAG, "updating park slot from service: identifier: %s, state: %s, sip state: %s",
                                slotIdentifier, serviceData.getState(), serviceData.getSipState());

                        boolean changed = false;

                        // Both updates always run, not short-circuited, and the order matters:
                        // updateState(DEAD) resets the SIP state to UNKNOWN, so updateSipState
                        // must run afterwards to keep the service's value. Example: local
                        // MONITORED/EMPTY and service DEAD/UNKNOWN; updateState returns true and
                        // resets the SIP state, updateSipState(UNKNOWN) returns false, and one
                        // UPDATED event is sent.
                        if (applicationParkSlotData.updateState(serviceData.getState()))
                            changed = true;
                        if (applicationParkSlotData.updateSipState(serviceData.getSipState()))
                            changed = true;

                        if (changed) {
                            informParkSlotChangeListener(ParkSlotChangeType.UPDATED, slotIdentifier, applicationParkSlotData);
                        }
                    }
                }
            } else {
                ManagedLog.d(LOG_TAG, "service park slot state is not accessible");
            }
        } catch (RemoteException e) {
            // A RemoteException is downgraded to a warning; when it carries no message, its stack
            // trace is printed and a generic text is reported instead.
            if (e.getMessage() != null) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e.getMessage());
            } else {
                e.printStackTrace();
                ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "unknown RemoteException");
            }
        }
    }

    /**
     * Unpark the call in the corresponding park slot
     */
    @Override
    public void unparkSlot(String slotIdentifier) {
        // Runs only in the activity process; in the service process the call does nothing and
        // reports nothing.
        if (ApplicationBase.getProcessType() == ApplicationBase.ProcessType.ACTIVITY) {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            // Stays the empty string when there is no current profile (ignored without a report)
            // or when reading fails (reported); the unpark command is sent in either case.
            String unparkSpecialNumber = "";

            try {
                unparkSpecialNumber = settingsAccessor.readCurrentProfileStringValue(settingPathParkUnparkSpecialNumber);
            } catch (SettingsAccessor.NoCurrentProfileException e) {

            } catch (Exceptions.SettingBaseException e) {
                ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
            }

            GlobalClassAccess.getServiceConnector().sendSipManagerCommandParkSlotUnpark(slotIdentifier, unparkSpecialNumber);
        }
    }

    @Override
    public boolean parkCall(int callId) {
        // Result is true only when a park command was sent; it is false in the service process
        // (reported as a bug) and when no slot is EMPTY.
        boolean parkRequested = false;

        if (ApplicationBase.getProcessType() == ApplicationBase.ProcessType.ACTIVITY) {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            String parkSpecialNumber = "";

            try {
                // A failed read is reported and the empty default is kept; the park command below
                // is still sent.
                parkSpecialNumber = settingsAccessor.readCurrentProfileStringValue(settingPathParkParkSpecialNumber);
            } catch (EntryNotFoundException e) {
                ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
            } catch (SettingsAccessor.NoCurrentProfileException e) {
                ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
            }


            // Chooses the lowest index whose SIP state is EMPTY; UNKNOWN and OCCUPIED slots are
            // skipped. Example: states [OCCUPIED, UNKNOWN, EMPTY, EMPTY] pick index 2, and true is
            // returned; with no EMPTY slot, nothing is sent and false is returned.
            int slotCount = getParkSlotCount();
            ApplicationParkSlotData parkSlotDataToUse = null;

            // search for the first empty park slot
            for (int i = 0; i < slotCount; i++) {
                // getParkSlotData(i) throws IndexOutOfBoundsException if this ordering entry is
                // null, which ends the search with that exception.
                ApplicationParkSlotData parkSlotData = getParkSlotData(i);

                if (parkSlotData.getSipState() == SipParkSlotState.EMPTY) {
                    parkSlotDataToUse = parkSlotData;
                    break;
                }
            }

            if (parkSlotDataToUse != null) {
                GlobalClassAccess.getServiceConnector().sendSipManagerCommandParkSlotPark(callId, parkSlotDataToUse.getIdentifier(), parkSpecialNumber);
                parkRequested = true;
            }
        } else {
            ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "This method currently is not allowed to be called from the service component");
        }

        return parkRequested;
    }

    /**
     * Parks the given call in the specified park slot
     */
    @Override
    public void parkCall(int callId, String slotIdentifier) {
        // Sends the command for the given identifier without checking that it is known or EMPTY;
        // in the service process nothing happens and, unlike the other overload, nothing is
        // reported.
        if (ApplicationBase.getProcessType() == ApplicationBase.ProcessType.ACTIVITY) {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            String parkSpecialNumber = "";

            try {
                parkSpecialNumber = settingsAccessor.readCurrentProfileStringValue(settingPathParkParkSpecialNumber);
            } catch (EntryNotFoundException e) {
                ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
            } catch (SettingsAccessor.NoCurrentProfileException e) {
                ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
            }

            GlobalClassAccess.getServiceConnector().sendSipManagerCommandParkSlotPark(callId, slotIdentifier, parkSpecialNumber);
        }
    }

    //##################################################
    // private methods

    /**
     * Reads all park slots from the settings
     */
    private void reloadSettingParkSlots() {
        // Brings the ordering and the mapping in line with the settings by computing a difference,
        // so slots that stay keep their data objects, monitoring state and listeners, and only
        // added or vanished identifiers cause native calls and events.
        ManagedLog.d(LOG_TAG, "reloadSettingParkSlots()");

        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

        try {
            try {
                int slotCount = settingsAccessor.readCurrentProfileIntValue(settingPathParkSlotCount);

                ManagedLog.d(LOG_TAG, "  slot count: %d", slotCount);

                // The array is reallocated only when the count changes; otherwise its elements are
                // overwritten in place.
                if (slotCount != parkSlotDataOrdering.length)
                    parkSlotDataOrdering = new String[slotCount];

                Set<String> currentSlots = new HashSet<>();
                // Fills the array from the last index down to 0. With a count of 0 the loop is
                // skipped, and every mapped slot is then removed as missing.
                for (int i = slotCount - 1; i >= 0; i--) {
                    IndexedPath settingPathParkSlot = settingPathParkSlotListEntries.createIndexedPath(i);

                    String slotIdentifier = settingsAccessor.readCurrentProfileStringValue(settingPathParkSlot);

                    // Duplicate identifiers at two indices collapse to one entry in currentSlots,
                    // so a single data object serves both indices and the mapping size differs
                    // from the ordering length; printToLog reports this as an inconsistency.
                    parkSlotDataOrdering[i] = slotIdentifier;
                    currentSlots.add(slotIdentifier);

                    ManagedLog.d(LOG_TAG, "  %d. slot: %s", i + 1, slotIdentifier);
                }

                // determine slots to be removed / added
                Set<String> slotsToRemove = new HashSet<>();
                Set<String> slotsToAdd = new HashSet<>();
                Set<ApplicationParkSlotData> deletedSlotData = new HashSet<>();
                Set<ApplicationParkSlotData> addedSlotData = new HashSet<>();

                // The slots to remove are collected first and removed afterwards, because removing
                // from a HashMap while iterating its entrySet would throw
                // ConcurrentModificationException.
                for (Map.Entry<String, ApplicationParkSlotData> entry : parkSlotDataMapping.entrySet()) {
                    String slotIdentifier = entry.getKey();

                    // Example: mapping {A, B} and settings [B, C]; A is removed and C is added, B
                    // keeps its state and gets no event even if its index moved, and listeners
                    // receive DELETED for A and then CREATED for C.
                    if (!currentSlots.contains(slotIdentifier)) {
                        slotsToRemove.add(slotIdentifier);
                        deletedSlotData.add(entry.getValue());
                    }
                }

                for (String slotIdentifier : currentSlots) {
                    if (!parkSlotDataMapping.containsKey(slotIdentifier)) {
                        slotsToAdd.add(slotIdentifier);
                    }
                }

                // remove slots that are not present anymore
                for (String slotIdentifier : slotsToRemove) {
                    // removeApplicationParkSlot needs the entry still present here; it runs the
                    // remove hook first and then deletes the entry from the mapping.
                    removeApplicationParkSlot(slotIdentifier);
                }

                // add new slots
                for (String slotIdentifier : slotsToAdd) {
                    // A new slot starts as CREATED with SIP state UNKNOWN; it is put into the
                    // mapping before the add hook starts monitoring, so the monitoring callbacks
                    // can find it by identifier.
                    ApplicationParkSlotData parkSlotData = new ApplicationParkSlotData(slotIdentifier);
                    parkSlotDataMapping.put(slotIdentifier, parkSlotData);
                    onAddApplicationParkSlot(slotIdentifier, parkSlotData);
                    addedSlotData.add(parkSlotData);
                }

                // inform park slot change listeners
                for (ApplicationParkSlotData slotData : deletedSlotData) {
                    // Events are sent only after both structures are final, so listeners that
                    // query the manager see the new layout. All DELETED events come before any
                    // CREATED event, but within each group the HashSet order does not follow the
                    // slot index.
                    informParkSlotChangeListener(ParkSlotChangeType.DELETED, slotData.getIdentifier(), slotData);
                }

                for (ApplicationParkSlotData slotData : addedSlotData) {
                    informParkSlotChangeListener(ParkSlotChangeType.CREATED, slotData.getIdentifier(), slotData);
                }

                ManagedLog.d(LOG_TAG, "ordered slot count: %d", parkSlotDataOrdering.length);
                ManagedLog.d(LOG_TAG, "mapped slot count: %d", parkSlotDataMapping.size());
            } catch (SettingsAccessor.NoCurrentProfileException e) {
            }
        } catch (Exceptions.SettingBaseException e) {
            // Setting errors other than a missing current profile are reported as errors; a
            // missing profile is skipped without a report and leaves the previous slots in place.
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }

    /**
     * Removes the specified park slot (must have existing ApplicationParkSlotData)
     */
    private void removeApplicationParkSlot(String slotIdentifier) {
        // Precondition: the identifier must be in the mapping, since the hook reads the slot's
        // state in the service process. The hook runs before the entry is deleted.
        ApplicationParkSlotData parkSlotData = parkSlotDataMapping.get(slotIdentifier);

        onRemoveApplicationParkSlot(slotIdentifier, parkSlotData);
        parkSlotDataMapping.remove(slotIdentifier);
    }

    /**
     * Called when a park slot is about to be removed
     */
    protected void onRemoveApplicationParkSlot(
            String slotIdentifier,
            ApplicationParkSlotData parkSlotData
    ) {
        // Hook for removal, called while the slot is still in the mapping. In the service process
        // it stops native monitoring only for MONITORED slots, so CREATED or DEAD slots get no
        // native call; the reference identifier passed is always empty.
        ManagedLog.d(LOG_TAG, "onRemoveApplicationParkSlot(%s)", slotIdentifier);

        String referenceIdentifier = "";

        if (ApplicationBase.getProcessType() == ApplicationBase.ProcessType.SERVICE) {
            if (parkSlotData.getState() == ApplicationParkSlotData.ApplicationParkSlotState.MONITORED) {
                ManagedLog.d(LOG_TAG, "Stopping slot monitoring");
                NativeInterface.sipManagerParkSlotStopMonitoring(slotIdentifier, referenceIdentifier);
            } else {
                ManagedLog.d(LOG_TAG, "Slot is not monitored");
            }
        } else {
            ManagedLog.d(LOG_TAG, "Activity process, nothing to be done");
        }
    }

    /**
     * Called when a park slot is about to be added (is called before the listeners for park slot changes are informed)
     */
    protected void onAddApplicationParkSlot(
            String slotIdentifier,
            ApplicationParkSlotData parkSlotData
    ) {
        // Hook for a new slot, called before CREATED listeners are informed. In the service
        // process monitoring starts only when an account is registered (id not -1); otherwise the
        // slot stays CREATED until registerSipParkSlots starts it.
        ManagedLog.d(LOG_TAG, "onAddApplicationParkSlot(%s)", slotIdentifier);

        String referenceIdentifier = "";

        if (ApplicationBase.getProcessType() == ApplicationBase.ProcessType.SERVICE) {
            GlobalClassAccess.SipServiceInterface sipServiceInterface = GlobalClassAccess.getSipService();
            if (!sipServiceInterface.isValid()) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "SipService is not accessible");
            } else {
                SipService sipService = sipServiceInterface.getService();
                if (sipService.getSipAccountId() != -1) {
                    ManagedLog.d(LOG_TAG, "Starting slot monitoring");
                    NativeInterface.sipManagerParkSlotStartMonitoring(sipService.getSipAccountId(), slotIdentifier, referenceIdentifier);
                } else {
                    ManagedLog.d(LOG_TAG, "no account is registered");
                }
            }
        } else {
            ManagedLog.d(LOG_TAG, "Activity process, nothing to be done");
        }
    }

    /**
     * Registers all park slots to the SipManager
     * Requires a registered account (can only be used from the SipService)
     */
    public void registerSipParkSlots() {
        // Sends a start-monitoring request for each slot in the CREATED or MONITORED state with
        // the current account id; DEAD slots are skipped. The state does not change here; it
        // becomes MONITORED only when onSipParkSlotMonitoringStarted reports back.
        ManagedLog.d(LOG_TAG, "registerSipParkSlots()");

        // NOTE: This function only needs to be called on the service process

        String referenceIdentifier = "";

        // Outside the service process, and when the service is not reachable or no account is
        // registered (id -1), the method only reports and sends nothing.
        if (ApplicationBase.getProcessType() != ApplicationBase.ProcessType.SERVICE) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "This method only can be called from the service process");
        } else {
            GlobalClassAccess.SipServiceInterface sipServiceInterface = GlobalClassAccess.getSipService();
            if (!sipServiceInterface.isValid()) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "SipService is not accessible");
            } else {
                SipService sipService = sipServiceInterface.getService();
                int sipAccountId = sipService.getSipAccountId();

                if (sipAccountId == -1) {
                    ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "There has to be a registered account");
                } else {
                    if (parkSlotDataMapping.isEmpty()) {
                        ManagedLog.d(LOG_TAG, "no slots present");
                    } else {
                        for (ApplicationParkSlotData slotData : parkSlotDataMapping.values()) {
                            switch (slotData.getState()) {
                                case CREATED:
                                    ManagedLog.d(LOG_TAG, "registering slot: %s", slotData.getIdentifier());
                                    NativeInterface.sipManagerParkSlotStartMonitoring(sipAccountId, slotData.getIdentifier(), referenceIdentifier);
                                    break;
                                case MONITORED:
                                    ManagedLog.d(LOG_TAG, "slot %s is already monitored", slotData.getIdentifier());
                                    // An already monitored slot is requested again despite the log
                                    // text, so every non-DEAD slot receives a request for the
                                    // account id read above.
                                    NativeInterface.sipManagerParkSlotStartMonitoring(sipAccountId, slotData.getIdentifier(), referenceIdentifier);
                                    break;
                                case DEAD:
                                    ManagedLog.d(LOG_TAG, "slot %s is not active anymore", slotData.getIdentifier());
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    //##################################################
    // implementation of the SettingsAccessor listeners

    @Override
    public void onSettingChanged(SettingsAccessor.SettingChangeType changeType, ProfileSettingsDatabaseEntry oldEntry, ProfileSettingsDatabaseEntry newEntry, int changesetId) {
        // Only flags a reload; the reload itself waits for onSettingChangesFinished. Changes to
        // the two special number paths match neither branch and are ignored, because those values
        // are read anew on each park or unpark.
        IndexedPath changedPath = newEntry.getPath();

        ManagedLog.d(LOG_TAG, "onSettingChanged(%s, %s, ...)", changeType, changedPath);

        try {
            // A count write that equals the current ordering length does nothing. Example: with 3
            // slots, writing 3 sets no flag, and writing 4 does.
            if (changedPath.equals(settingPathParkSlotCount)) {
                int newParkSlotCount = newEntry.getIntValue();

                // non-effective entry modifications / replacements are filtered
                if (parkSlotDataOrdering.length != newParkSlotCount) {
                    reloadParkSlotsAfterSettingChanges = true;
                }
            } else if (settingPathParkSlotListEntries.getPathAsString().equals(IndexedPath.convertToBasicPathString(changedPath.getPathAsString()))) {
                reloadParkSlotsAfterSettingChanges = true;
            }
        } catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }

    @Override
    public void onSettingChangesFinished(ReturnParameters.BooleanReturnParameter shouldRemainRegistered) {
        ManagedLog.d(LOG_TAG, "onSettingChangesFinished()");

        // This listener always asks to stay registered, so it runs after every changeset, not only
        // the first.
        shouldRemainRegistered.set(true);

        if (reloadParkSlotsAfterSettingChanges) {
            // The flag is cleared before the reload, so the next changeset starts with no reload
            // pending.
            reloadParkSlotsAfterSettingChanges = false;
            reloadSettingParkSlots();
        }
    }

    //##################################################
    // implementation of AGEphone.LibraryRestartListener

    @Override
    public void onLibraryRestartCleanupOldState() {
        ManagedLog.d(LOG_TAG, "onLibraryRestartCleanupOldState()");

        // remove all park slots, they are reloaded in onLibraryRestarted()
        resetParkSlots();
    }

    /**
     * Empties both structures: removedSlotData keeps the data objects for the DELETED events, the
     * ordering is swapped to empty first, and each slot then goes through the remove hook, which
     * stops monitoring in the service process. If the ordering is already empty, nothing happens,
     * even for entries in the mapping.
     */
    private void resetParkSlots() {
        if (parkSlotDataOrdering.length > 0) {
            // inform park slot change listeners
            Set<ApplicationParkSlotData> removedSlotData = new HashSet<>();
            removedSlotData.addAll(parkSlotDataMapping.values());

            // The ordering is replaced before any hook or listener runs, so getParkSlotCount()
            // already returns 0 during those calls.
            String[] slotIdentifiersToRemove = parkSlotDataOrdering;
            parkSlotDataOrdering = new String[0];

            // The containsKey check skips a repeated identifier whose entry the first pass already
            // removed.
            for (String slotIdentifier : slotIdentifiersToRemove)
                if (parkSlotDataMapping.containsKey(slotIdentifier))
                    removeApplicationParkSlot(slotIdentifier);

            // Clears any mapping entry that the ordering did not list, so the mapping is always
            // empty afterwards.
            parkSlotDataMapping.clear();

            for (ApplicationParkSlotData slotData : removedSlotData) {
                informParkSlotChangeListener(ParkSlotChangeType.DELETED, slotData.getIdentifier(), slotData);
            }
        }
    }

    @Override
    public boolean onLibraryRestarted() {
        ManagedLog.d(LOG_TAG, "onLibraryRestarted()");

        // reload park slots from profile settings
        reloadSettingParkSlots();

        return false;
    }

    //##################################################
    // public classes

    public static class ApplicationParkSlotData {
        /**
         * Two separate states per slot: sipState tracks occupancy reported by SIP, and state
         * tracks the monitoring lifecycle (CREATED, MONITORED, DEAD).
         */
        private String identifier;
        private SipParkSlotState sipState;
        private ApplicationParkSlotState state;

        /**
         * A new slot starts with occupancy UNKNOWN and lifecycle CREATED until monitoring
         * callbacks or the service snapshot update it.
         */
        public ApplicationParkSlotData(String identifier) {
            this.identifier = identifier;

            sipState = SipParkSlotState.UNKNOWN;
            state = ApplicationParkSlotState.CREATED;
        }

        // returns false when the value wasn't changed
        public boolean updateSipState(SipParkSlotState sipState) {
            boolean changed = false;
            if (this.sipState != sipState) {
                this.sipState = sipState;
                changed = true;
            }

            return changed;
        }

        /**
         * Returns true only when the lifecycle value differs. Entering DEAD also resets the SIP
         * state to UNKNOWN; leaving DEAD does not restore the old SIP state.
         */
        public boolean updateState(ApplicationParkSlotState state) {
            boolean changed = false;
            if (this.state != state) {
                this.state = state;

                // reset SIP state when the park slot is not active anymore
                if (state == ApplicationParkSlotState.DEAD) {
                    sipState = SipParkSlotState.UNKNOWN;
                }

                changed = true;
            }

            return changed;
        }

        public String getIdentifier() {
            return identifier;
        }

        public SipParkSlotState getSipState() {
            return sipState;
        }

        /**
         * Maps each of the three occupancy values to its localized text; all three cases are
         * covered, so the initial empty string is only a fallback.
         */
        public String getSipStateAsLocalizedString() {
            String statusText = "";

            switch (sipState) {
                case EMPTY:
                    statusText = StringFormatter.getString(R.string.park_slot_status_empty);
                    break;

                case OCCUPIED:
                    statusText = StringFormatter.getString(R.string.park_slot_status_occupied);
                    break;

                case UNKNOWN:
                    statusText = StringFormatter.getString(R.string.park_slot_status_unknown);
                    break;
            }

            return statusText;
        }

        public ApplicationParkSlotState getState() {
            return state;
        }

        public void printToLog() {
            final ManagedLog.LogLevel logLevel = ManagedLog.LogLevel.WARNING;

            ManagedLog.println(logLevel, LOG_TAG, "    identifier: %s", identifier);
            ManagedLog.println(logLevel, LOG_TAG, "    sipState: %s", sipState);
            ManagedLog.println(logLevel, LOG_TAG, "    state: %s", state);
        }

        /**
         * Each constant carries a fixed int code (0, 1, 2) that toInt and fromInt convert to and
         * from.
         */
        public enum ApplicationParkSlotState {
            CREATED(0),
            MONITORED(1),
            DEAD(2),;

            private final int intValue;

            private ApplicationParkSlotState(int value) {
                intValue = value;
            }

            public int toInt() {
                return intValue;
            }

            /**
             * @param data The data to be converted
             * @return Returns the associated integer value
             */
            public static int toInt(ApplicationParkSlotState data) {
                return data.intValue;
            }

            // on parsing error, values are mapped to "DEAD"
            private static final String LOG_TAG = "ApplicationParkSlotState";
            public static final ApplicationParkSlotState DEFAULT_VALUE = ApplicationParkSlotState.DEAD;

            // returns the default value, if an invalid input is detected
            public static ApplicationParkSlotState fromInt(int value) {
                // Linear scan over the three constants. Example: fromInt(1) returns MONITORED, and
                // fromInt(5) logs a warning and returns DEAD.
                for (ApplicationParkSlotState data : values()) {
                    if (value == data.intValue) {
                        return data;
                    }
                }

                ManagedLog.w(LOG_TAG, "fromInt() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
                return DEFAULT_VALUE;
            }

            // returns the default value, if an invalid input is detected
            public static ApplicationParkSlotState safeValueOf(String value) {
                ApplicationParkSlotState result = DEFAULT_VALUE;

                // valueOf needs the exact constant name; an unknown name throws
                // IllegalArgumentException and null throws NullPointerException, and both fall
                // back to DEAD here.
                try {
                    result = valueOf(value);
                } catch (Exception e) {
                    ManagedLog.w(LOG_TAG, "safeValueOf() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
                }

                return result;
            }
        }
    }

    /**
     * SIP occupancy of a slot with fixed int codes 0 to 2; invalid codes or names fall back to
     * UNKNOWN, which is also the value after a slot is created or becomes DEAD.
     */
    public enum SipParkSlotState {
        UNKNOWN(0),
        EMPTY(1),
        OCCUPIED(2),;

        private final int intValue;

        private SipParkSlotState(int value) {
            intValue = value;
        }

        public int toInt() {
            return intValue;
        }

        /**
         * @param data The data to be converted
         * @return Returns the associated integer value
         */
        public static int toInt(SipParkSlotState data) {
            return data.intValue;
        }

        // on parsing error, values are mapped to "UNKNOWN"
        private static final String LOG_TAG = "SipParkSlotState";
        public static final SipParkSlotState DEFAULT_VALUE = SipParkSlotState.UNKNOWN;

        // returns the default value, if an invalid input is detected
        public static SipParkSlotState fromInt(int value) {
            // Example: fromInt(2) returns OCCUPIED, and fromInt(-1) logs a warning and returns
            // UNKNOWN.
            for (SipParkSlotState data : values()) {
                if (value == data.intValue) {
                    return data;
                }
            }

            ManagedLog.w(LOG_TAG, "fromInt() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        // returns the default value, if an invalid input is detected
        public static SipParkSlotState safeValueOf(String value) {
            SipParkSlotState result = DEFAULT_VALUE;

            // Both an unknown name and null end in the catch, so the result is UNKNOWN and never
            // an exception.
            try {
                result = valueOf(value);
            } catch (Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }

            return result;
        }
    }

    /**
     * CREATED and DELETED come from reloads and resets; UPDATED comes from service sync and the
     * SIP callbacks.
     */
    public enum ParkSlotChangeType {
        CREATED,
        UPDATED,
        DELETED,
    }

    public interface ParkSlotChangeListener {
        /**
         * Called synchronously on the thread that caused the change, first for per-slot listeners
         * of the identifier and then for global ones.
         */
        void onParkSlotChanged(ParkSlotChangeType changeType, String slotIdentifier, ApplicationParkSlotData slotData);
    }

    //##################################################
    // SIP park callbacks

    @Override
    public void onSipParkSlotMonitoringStarted(String slotIdentifier, SipParkStatus currentParkStatus) {
        // Marks a known slot MONITORED only when the status also holds data for it; if the slot
        // was already MONITORED, no event is sent. The occupancy is not copied here; that happens
        // in onSipParkStatusUpdate.
        ManagedLog.d(LOG_TAG, "onSipParkSlotMonitoringStarted(%s)", slotIdentifier);

        SipParkSlotData sipParkSlotData = currentParkStatus.getData(slotIdentifier);

        ApplicationParkSlotData applicationParkSlotData = parkSlotDataMapping.get(slotIdentifier);

        if ((sipParkSlotData == null) || (applicationParkSlotData == null)) {
            ManagedLog.d(LOG_TAG, "no slot data exists, skipping...");
        } else {
            if (applicationParkSlotData.updateState(ApplicationParkSlotData.ApplicationParkSlotState.MONITORED)) {
                informParkSlotChangeListener(ParkSlotChangeType.UPDATED, slotIdentifier, applicationParkSlotData);
            }
        }
    }

    @Override
    public void onSipParkSlotMonitoringStopped(String slotIdentifier, SipParkStatus currentParkStatus) {
        // Needs only the local slot, not the status data. DEAD also resets the occupancy to
        // UNKNOWN inside updateState, and both changes go out as one UPDATED event.
        ManagedLog.d(LOG_TAG, "onSipParkSlotMonitoringStopped(%s)", slotIdentifier);

        ApplicationParkSlotData applicationParkSlotData = parkSlotDataMapping.get(slotIdentifier);

        if (applicationParkSlotData == null) {
            ManagedLog.d(LOG_TAG, "no slot data exists, skipping...");
        } else {
            if (applicationParkSlotData.updateState(ApplicationParkSlotData.ApplicationParkSlotState.DEAD)) {
                informParkSlotChangeListener(ParkSlotChangeType.UPDATED, slotIdentifier, applicationParkSlotData);
            }
        }
    }

    @Override
    public void onSipParkStatusUpdate(String slotIdentifier, SipParkStatus currentParkStatus) {
        // Copies the reported occupancy into the local slot and sends UPDATED only if it changed.
        ManagedLog.d(LOG_TAG, "onSipParkStatusUpdate(%s)", slotIdentifier);
        currentParkStatus.PrintToLog(LOG_TAG);

        SipParkSlotData sipParkSlotData = currentParkStatus.getData(slotIdentifier);

        ApplicationParkSlotData applicationParkSlotData = parkSlotDataMapping.get(slotIdentifier);

        if ((sipParkSlotData == null) || (applicationParkSlotData == null)) {
            ManagedLog.d(LOG_TAG, "no slot data exists, skipping...");
        } else {
            if (applicationParkSlotData.updateSipState(sipParkSlotData.getState())) {
                informParkSlotChangeListener(ParkSlotChangeType.UPDATED, slotIdentifier, applicationParkSlotData);
            }

            // In the activity process, an OCCUPIED report is queued for the top animation on every
            // update, even when the occupancy did not change.
            if (ApplicationBase.getProcessType() == ApplicationBase.ProcessType.ACTIVITY) {
                // add occupied park slots to the animation queue
                if ((sipParkSlotData.getState() == SipParkSlotState.OCCUPIED)) {
                    ParkSlotTopAnimatorView.ParkSlotTopAnimatorUpdateScheduler.addParkSlotUpdateForDisplayOfStatusUpdate(applicationParkSlotData);
                }
            }
        }
    }

    //##################################################
    // listener handling

    private void informParkSlotChangeListener(ParkSlotChangeType changeType, String slotIdentifier, ApplicationParkSlotData slotData) {
        // Per-slot listeners are called before global ones, so a listener registered both ways is
        // called twice. Callbacks run while the sets are being iterated, so a listener must not
        // add or remove listeners from inside onParkSlotChanged, or the HashSet iteration throws
        // ConcurrentModificationException.
        Set<ParkSlotChangeListener> correspondingSlotChangeListenerSet = specificSlotChangeListeners.get(slotIdentifier);
        if (correspondingSlotChangeListenerSet != null) {
            for (ParkSlotChangeListener listener : correspondingSlotChangeListenerSet) {
                listener.onParkSlotChanged(changeType, slotIdentifier, slotData);
            }
        }

        for (ParkSlotChangeListener listener : slotChangeListeners) {
            listener.onParkSlotChanged(changeType, slotIdentifier, slotData);
        }
    }

    @Override
    public void addParkStatusChangedListener(ParkSlotChangeListener listener) {
        // Set semantics: adding the same listener twice keeps one registration.
        slotChangeListeners.add(listener);
    }

    @Override
    public void addParkStatusChangedListener(String slotIdentifier, ParkSlotChangeListener listener) {
        // Creates the per-slot set on first use; the slot does not have to exist yet, so a
        // listener can wait for a slot that a later reload creates.
        Set<ParkSlotChangeListener> correspondingSlotChangeListenerSet = specificSlotChangeListeners.get(slotIdentifier);
        if (correspondingSlotChangeListenerSet == null) {
            correspondingSlotChangeListenerSet = new HashSet<>();
            specificSlotChangeListeners.put(slotIdentifier, correspondingSlotChangeListenerSet);
        }

        correspondingSlotChangeListenerSet.add(listener);
    }

    @Override
    public void removeParkStatusChangedListener(ParkSlotChangeListener listener) {
        // Removes the listener from the global set and from every per-slot set it was in; sets
        // left empty are collected during the scan and removed from the map afterwards, so the map
        // is not changed while being iterated.
        slotChangeListeners.remove(listener);

        Set<String> slotIdentifiersToRemove = new HashSet<>();
        for (Map.Entry<String, Set<ParkSlotChangeListener>> entry : specificSlotChangeListeners.entrySet()) {
            if (entry.getValue().remove(listener)) {
                if (entry.getValue().isEmpty()) {
                    slotIdentifiersToRemove.add(entry.getKey());
                }
            }
        }

        for (String slotIdentifierToRemove : slotIdentifiersToRemove) {
            specificSlotChangeListeners.remove(slotIdentifierToRemove);
        }
    }

    @Override
    public void handleMockFunctionData(List<Pair<String, Object[]>> mockFunctionData) {
        // Replays postponed listener calls in list order. For the add call, a single parameter
        // means a global listener and otherwise the parameters are (identifier, listener); removal
        // uses only the first parameter. Any other function name is logged and skipped.
        for (Pair<String, Object[]> entry : mockFunctionData) {
            String functionName = entry.first;
            Object[] functionParameters = entry.second;

            ManagedLog.v(LOG_TAG, "handling postponed function (%s)", functionName);

            if (functionName.equals("addParkStatusChangedListener")) {
                if (functionParameters.length == 1) {
                    ParkSlotChangeListener callback = (ParkSlotChangeListener) functionParameters[0];

                    addParkStatusChangedListener(callback);
                } else {
                    String slotIdentifier = (String) functionParameters[0];
                    ParkSlotChangeListener callback = (ParkSlotChangeListener) functionParameters[1];

                    addParkStatusChangedListener(slotIdentifier, callback);
                }
            } else if (functionName.equals("removeParkStatusChangedListener")) {
                ParkSlotChangeListener callback = (ParkSlotChangeListener) functionParameters[0];
                removeParkStatusChangedListener(callback);
            } else {
                ManagedLog.debugPrint(LOG_TAG, "unhandled mock function (%s)", functionName);
            }
        }
    }

    //##################################################
    // debug methods

    @Override
    public void printToLog() {
        // Logs the caller's stack trace first, then the slots at WARNING level.
        ManagedLog.d(LOG_TAG, Log.getStackTraceString(new Throwable()));

        final ManagedLog.LogLevel logLevel = ManagedLog.LogLevel.WARNING;

        // Consistency check: equal sizes print the slots in index order; unequal sizes (for
        // example after duplicate identifiers) print the ordering and the mapping separately.
        if (parkSlotDataOrdering.length == parkSlotDataMapping.size()) {
            ManagedLog.println(logLevel, LOG_TAG, "printing park slots:");

            if (parkSlotDataOrdering.length == 0) {
                ManagedLog.println(logLevel, LOG_TAG, "  empty");
            } else {
                for (int i = 0; i < parkSlotDataOrdering.length; i++) {
                    String slotIdentifier = parkSlotDataOrdering[i];

                    ManagedLog.println(logLevel, LOG_TAG, "  %d. slot:", i + 1);

                    ApplicationParkSlotData slotData = parkSlotDataMapping.get(slotIdentifier);
                    slotData.printToLog();
                }
            }
        } else {
            ManagedLog.e(LOG_TAG, "Inconsistency detected:");

            ManagedLog.println(logLevel, LOG_TAG, "printing park slot ordering:");

            if (parkSlotDataOrdering.length == 0) {
                ManagedLog.println(logLevel, LOG_TAG, "  empty");
            } else {
                for (int i = 0; i < parkSlotDataOrdering.length; i++) {
                    String slotIdentifier = parkSlotDataOrdering[i];

                    ManagedLog.println(logLevel, LOG_TAG, "  %d. slot: %s", i + 1, slotIdentifier);
                }
            }

            ManagedLog.println(logLevel, LOG_TAG, "printing park slot mapping:");

            if (parkSlotDataMapping.isEmpty()) {
                ManagedLog.println(logLevel, LOG_TAG, "  empty");
            } else {
                for (Map.Entry<String, ApplicationParkSlotData> entry : parkSlotDataMapping.entrySet()) {
                    ManagedLog.println(logLevel, LOG_TAG, "  slot: %s", entry.getKey());

                    ApplicationParkSlotData slotData = entry.getValue();
                    slotData.printToLog();
                }
            }
        }
    }

    //##################################################
    // public methods

    /**
     * Returns the number of park slots
     */
    @Override
    public int getParkSlotCount() {
        // The count comes from the ordering array, not from the mapping, so it follows the
        // configured count even when identifiers repeat.
        return parkSlotDataOrdering.length;
    }

    @Override
    public int getEmptyParkSlotCount() {
        // Counts the slots whose occupancy is EMPTY. Example: [EMPTY, UNKNOWN, EMPTY] gives 2.
        int resultCount = 0;

        int slotCount = parkSlotDataOrdering.length;
        for (int i = 0; i < slotCount; i++) {
            ApplicationParkSlotData parkSlotData = getParkSlotData(i);

            if (parkSlotData.getSipState() == SipParkSlotState.EMPTY) {
                resultCount++;
            }
        }
        return resultCount;
    }

    public boolean getSupportParkSlotStatus(SipTypes.ParkManagerPluginOperationMode mode) {
        // Reads the table filled in the constructor; a mode without an entry yields null there,
        // and unboxing that null throws NullPointerException.
        return doesSupportParkSlotMonitoring.get(mode).booleanValue();
    }

    /**
     * Returns the park slot data given by the index (0-based)
     *
     */
    @Override
    public ApplicationParkSlotData getParkSlotData(int index) throws IndexOutOfBoundsException {
        // An index outside the array throws ArrayIndexOutOfBoundsException, which is a subclass of
        // IndexOutOfBoundsException; a null entry at a valid index throws a plain
        // IndexOutOfBoundsException.
        String slotIdentifier = parkSlotDataOrdering[index];

        if (slotIdentifier == null) throw new IndexOutOfBoundsException();

        // NOTE
        // according to the data structure this may not return null

        return parkSlotDataMapping.get(slotIdentifier);
    }

    /**
     * Returns the park slot data given by the slot identifier
     */
    @Override
    public ApplicationParkSlotData getParkSlotData(String slotIdentifier) {
        // Returns null for an identifier that is not currently configured.
        return parkSlotDataMapping.get(slotIdentifier);
    }

    @Override
    public ParkManager getParkManager() {
        return this;
    }

    @Override
    public ParkState getParkState() {
        // Hands out the current ordering and mapping as one ParkState; updateFromService reads the
        // parkSlotDataMapping of such a state on the other side.
        return new ParkState(parkSlotDataOrdering, parkSlotDataMapping);
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
