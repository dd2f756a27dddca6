/*
 * Keeps the registry of conversations for the current calls and maps SIP calls to them, so the
 * rest of the app can act on conversations instead of raw call ids. Conversations live in a list
 * indexed by conversation id, where freed ids leave null slots and are handed out again. Each live
 * conversation also sits in a call-id map, a creation-order id list, and exactly one of two
 * filtered/unfiltered maps, and consistency checks compare these. Call actions resolve a
 * conversation to its first call and forward it to the call manager or service connector. Changes
 * reach state, active-conversation, filter and ZRTP listeners, and a timed flag keeps
 * hold-all-except commands from overlapping.
 */
package com.allaza.AGEphone.Activity;

import android.os.Handler;
import android.util.Pair;
import android.util.SparseArray;

import com.allaza.AGEphone.Activity.AGEphone.LibraryRestartListener;
import com.allaza.AGEphone.Activity.CallManager.CallStateChangeType;
import com.allaza.AGEphone.Activity.CallManager.CallStateListener;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.SipStatus.ZrtpInfoProvider.ZrtpProtocolEvent;
import com.allaza.AGEphone.Activity.SipStatus.ZrtpInfoProvider.ZrtpSecurityEvent;
import com.allaza.AGEphone.Activity.UserInterface.TopAnimator.ConversationStatusView;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.CallbackHandlerCollection.IdBasedChangeCallbackHandler;
import com.allaza.AGEphone.Helper.CallbackHandlerCollection.IdBasedChangeCallbackUser;
import com.allaza.AGEphone.Helper.ConcurrentModificationCollections.ConcurrentModificationHashSet;
import com.allaza.AGEphone.Helper.ConcurrentModificationCollections.ConcurrentModificationListForCallbacks;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ErrorManager.ErrorEventType;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.GlobalClassAccess.ConversationManagerInterface;
import com.allaza.AGEphone.Helper.InitializationManager;
import com.allaza.AGEphone.Helper.InitializationManager.InitializationElement;
import com.allaza.AGEphone.Helper.InitializationManager.InitializationElementType;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ReturnParameters.BooleanReturnParameter;
import com.allaza.AGEphone.Settings.Exceptions.SettingBaseException;
import com.allaza.AGEphone.Settings.GlobalSettings.GlobalSettingsUpdateCollection;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths.GlobalSettingPath;
import com.allaza.AGEphone.Settings.SettingsAccessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Class managing conversations in the current call constellation.
 * In this manager the actual conversations are handled and identified by conversation ids.
 */
public class ConversationManager implements ConversationManagerInterface, CallStateListener, InitializationElement, LibraryRestartListener {
    private static final String LOG_TAG = "ConversationManager";
    /**
     * Resolved once in the constructor and used by the user-limit getter and setter; it stays null
     * if the settings lookup throws.
     */
    private IndexedPath userConversationLimitSettingPath;

    /**
     * Receives per-conversation changes through conversationChangeCallbackHandler, either as a
     * general listener or as one registered for a single conversation id.
     */
    public interface ConversationStateListener {
        void handleConversationStateUpdate(int conversationId, ConversationData conversationData, ConversationStateChangeType changeType);
    }

    /**
     * Called from setActivateConversation with the previous and the new active conversation;
     * either side may be null when no conversation is active.
     */
    public interface ActivateConversationChangeListener {
        void handleActiveConversationChanged(ConversationData oldConversationData, ConversationData newConversationData);
    }

    /**
     * Invoked when a conversation moves from the unfiltered to the filtered map, with the reason
     * for the move.
     */
    public interface ConversationFilterChangedCallback {
        void onConversationGotFiltered(ConversationData conversationData, FilterType filterType);
    }

    /**
     * The two show methods are driven by handleZrtpProtocolEvent and handleZrtpSecurityEvent on a
     * copy of the listener set.
     */
    public interface ZrtpEventListener {
        void onZrtpStatusChanged(int status);

        void showZrtpProtocolStatus(CallDataProvider callDataProvider, ZrtpProtocolEvent zrtpProtocolEvent);

        void showZrtpSecurityStatus(CallDataProvider callDataProvider, ZrtpSecurityEvent zrtpSecurityEvent);
    }

    /**
     * Created lazily the first time the hold-all-except flag is set. The no-argument Handler binds
     * to the looper of the thread that makes that first call.
     */
    protected Handler holdAllExceptTimeoutHandler;

    /**
     * Clears the hold-all-except flag 30 seconds after it was set unless someone cleared it first,
     * so a flag that is never reset cannot block later hold-all-except requests forever.
     */
    protected Runnable holdAllExceptTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            ManagedLog.w(LOG_TAG, "Hold all except operation timed out");
            isHoldAllExceptInProgress = false;
        }
    };

    /**
     * While true, setActivateConversation skips sending a further hold-all-except command and only
     * logs a warning.
     */
    private boolean isHoldAllExceptInProgress = false;

    public enum ConversationType {
        CONFERENCE,
        SINGLE_PERSON,
    }

    /**
     * GOT_ACTIVE_CONVERSATION is sent through the same listeners as the structural changes, so
     * listeners must tell them apart by this type.
     */
    public enum ConversationStateChangeType {
        CREATED,
        MEMBER_ADDED,
        MEMBER_REMOVED,
        DELETED,
        GOT_ACTIVE_CONVERSATION,
    }
    
    /**
     * Passed to filter callbacks to say whether the answering machine or the announce path
     * filtered the conversation.
     */
    public enum FilterType {
        FILTERED_BY_ANSWERING_MACHINE,
        FILTERED_BY_ANNOUNCE
    }

    /**
     * Duplicates are rejected in addActiveConversationChangedListener, so each listener gets each
     * change once.
     */
    private ConcurrentModificationListForCallbacks<ActivateConversationChangeListener> activeConversationChangeListeners = new ConcurrentModificationListForCallbacks<ActivateConversationChangeListener>();
    /**
     * A plain HashSet; the dispatch methods iterate over a copy, so a listener may unregister
     * itself while being called.
     */
    private Set<ZrtpEventListener> zrtpEventListeners = new HashSet<ZrtpEventListener>();
    
    /**
     * Receive a filter notification for every conversation, before the per-conversation callbacks
     * run.
     */
    private ConcurrentModificationHashSet<ConversationFilterChangedCallback> generalConversationFilterChangedCallbacks = new ConcurrentModificationHashSet<ConversationFilterChangedCallback>();
    /**
     * Sets are created on demand in addSpecificConversationFilterChangedCallback and dropped once
     * emptied by removeConversationFilterChangedCallback.
     */
    private SparseArray<ConcurrentModificationHashSet<ConversationFilterChangedCallback>> specificConversationFilterChangedCallbacks = new SparseArray<ConcurrentModificationHashSet<ConversationFilterChangedCallback>>(); // Key: conversationId
    
    /**
     * Upper bound for the user limit; setGlobalMaximumActiveConversationCountLimit lowers the
     * stored user limit when it exceeds this value.
     */
    private int globalMaximumActiveConversationCountLimit = AGEphoneProfile.maximumActiveConversation();

    /**
     * Indexed by conversation id. A freed id leaves a null slot instead of shrinking the list, so
     * other ids stay valid. Example: ids 0, 1, 2 then removing 1 gives [A, null, C], and the next
     * new conversation reuses slot 1.
     */
    private ArrayList<ConversationData> conversationData = new ArrayList<ConversationData>(5);
    /**
     * Call id to its conversation; the entry is dropped in removeParticipant only when the
     * conversation loses its last member.
     */
    private SparseArray<ConversationData> mappingCallIdToConversationData = new SparseArray<ConversationData>();
    /**
     * Live conversation ids in allocation order. A position here is the index used by
     * getConversationDataByIndex, and its size is getConversationCount.
     */
    private ArrayList<Integer> mappingConversationIndexToId = new ArrayList<Integer>();
    /**
     * Ids of null slots, reused oldest first because new ids are taken with removeFirst and freed
     * ids are appended.
     */
    private LinkedList<Integer> freeConversationIds = new LinkedList<Integer>();
    /**
     * Keyed by conversation id; each live conversation belongs to exactly one of this and the
     * unfiltered map, which checkExtendedConsistency verifies. SparseArray keeps keys sorted, so
     * valueAt positions follow ascending id.
     */
    private SparseArray<ConversationData> filteredConversationData = new SparseArray<ConversationData>();
    private SparseArray<ConversationData> unfilteredConversationData = new SparseArray<ConversationData>();

    /**
     * Dispatches a change either to all general listeners or to listeners registered for the given
     * conversation id; the adapter only forwards the arguments to handleConversationStateUpdate.
     */
    private IdBasedChangeCallbackHandler<ConversationStateListener, ConversationData, ConversationStateChangeType> conversationChangeCallbackHandler = new IdBasedChangeCallbackHandler<ConversationStateListener, ConversationData, ConversationStateChangeType>(
            new IdBasedChangeCallbackUser<ConversationStateListener, ConversationData, ConversationStateChangeType>() {
                @Override
                public void informListener(ConversationStateListener objectToInform, Integer conversationId, ConversationData conversationData, ConversationStateChangeType changeType) {
                    objectToInform.handleConversationStateUpdate(conversationId, conversationData, changeType);
                }
            });

    /**
     * -1 means no conversation is active; getActiveConversation maps it to null.
     */
    private int activeConversationId = -1;

    /**
     * Registers for call state updates and library restarts, resolves the user-limit setting path,
     * and reports itself initialized last, because dispose refuses to run for an element not
     * marked initialized. A settings failure is reported as critical, but construction continues
     * with a null path.
     */
    public ConversationManager() {
        GlobalClassAccess.getCallManager().addCallStateListener(this);

        try {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
            this.userConversationLimitSettingPath = settingsAccessor.getIndexedPath(GlobalSettingPath.GENERAL_USER_CONVERSATION_COUNT_LIMIT);

        } catch (SettingBaseException e) {
            ErrorManager.handleException(ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
        }

        this.isHoldAllExceptInProgress = false;
        
        GlobalClassAccess.getMainActivity().addLibraryRestartListener(this);

        InitializationManager.elementHasBeenInitialized(this);
    }

    @Override
    public void onGlobalAccessActivation() {
    }

    @Override
    public void onGlobalAccessDeactivation() {
        dispose();
    }

    @Override
    public void dispose() {
        if (!InitializationManager.isElementInitialized(this.getInitializationElementType())) {
            ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "ConversationManager should get disposed but is not initialized (anymore)");
            return;
        }

        this.conversationData.clear();
        this.conversationData = null;

        this.mappingCallIdToConversationData.clear();
        this.mappingCallIdToConversationData = null;

        this.mappingConversationIndexToId.clear();
        this.mappingConversationIndexToId = null;

        this.freeConversationIds.clear();
        this.freeConversationIds = null;

        unfilteredConversationData.clear();
        unfilteredConversationData = null;

        filteredConversationData.clear();
        filteredConversationData = null;

        GlobalClassAccess.getCallManager().removeCallStateListener(this);
        
        GlobalClassAccess.getMainActivity().removeLibraryRestartListener(this);

        // Cancels a pending timeout so the runnable cannot fire on a disposed manager.
        if (this.holdAllExceptTimeoutHandler != null) {
            this.holdAllExceptTimeoutHandler.removeCallbacks(this.holdAllExceptTimeoutRunnable);
        }

        // Leftover listeners are logged and cleared so the manager releases them.
        if (!conversationChangeCallbackHandler.isEmpty()) {
            // this is not proper to have listeners still registered on dispose
            ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "There are still conversation state listeners registered");
            conversationChangeCallbackHandler.printToLog();

            conversationChangeCallbackHandler.clear();
        }

        if (!activeConversationChangeListeners.isEmpty()) {
            // this is not proper to have listeners still registered on dispose
            ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "There are still active conversation changed listeners registered");

            activeConversationChangeListeners.clear();
        }

        if (!generalConversationFilterChangedCallbacks.isEmpty()) {
            ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "There are still general ConversationFilterChangedCallbacks registered");
            generalConversationFilterChangedCallbacks.clear();
        }

        if (specificConversationFilterChangedCallbacks.size() > 0) {
            ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "There are still specific ConversationFilterChangedCallbacks registered");
            specificConversationFilterChangedCallbacks.clear();
        }

        // Counterpart of elementHasBeenInitialized in the constructor.
        InitializationManager.elementHasBeenDisposed(this);
    }

    @Override
    public void setIsHoldAllExceptInProgress(boolean isHoldAllExceptInProgress) {
        this.isHoldAllExceptInProgress = isHoldAllExceptInProgress;

        if (isHoldAllExceptInProgress) {
            if (this.holdAllExceptTimeoutHandler == null) {
                this.holdAllExceptTimeoutHandler = new Handler();
            }

            this.holdAllExceptTimeoutHandler.postDelayed(this.holdAllExceptTimeoutRunnable, 30 * 1000);
        } else {
            if (this.holdAllExceptTimeoutHandler != null) {
                this.holdAllExceptTimeoutHandler.removeCallbacks(this.holdAllExceptTimeoutRunnable);
            }
        }
    }

    @Override
    public void onLibraryRestartCleanupOldState() {
        setIsHoldAllExceptInProgress(false);
    }

    @Override
    public boolean onLibraryRestarted() {
        return false;
    }

    @Override
    public void setActivateConversation(int conversationIdToActivate, boolean unholdOtherConversations) {
        ConversationData oldActiveConversation = getActiveConversation();
        ConversationData newActiveConversation = null;

        this.activeConversationId = conversationIdToActivate;

        if (this.activeConversationId != -1) {
            // if the specified conversation id was -1, no conversation is activated and thus no need to inform the conversation state listeners

            newActiveConversation = getConversationDataById(conversationIdToActivate);
            if (newActiveConversation == null) {
                ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve conversation data for id %d", conversationIdToActivate);
                return;
            }

            switch (newActiveConversation.getConversationType()) {
                case CONFERENCE:
                    // TODO we need here support for conference hold/unhold
                    ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "not implemented");
                    break;

                case SINGLE_PERSON:
                    // Holding all other calls is only attempted when the caller asks for it and
                    // the list holds more than one slot; the first call of the new active
                    // conversation is the one kept unheld.
                    if (this.conversationData.size() > 1 && unholdOtherConversations) {
                        // Only one hold-all-except may be outstanding; the flag is released by the
                        // caller of setIsHoldAllExceptInProgress(false), by the 30 s timeout or by
                        // a library restart.
                        if (!isHoldAllExceptInProgress) {
                            ManagedLog.i(LOG_TAG, "[HOLD_ALL_EXCEPT] setActivateConversation() IsHoldAllExceptInProgress = true (LOCKED)");
                            setIsHoldAllExceptInProgress(true);

                            GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallHoldAllExcept(newActiveConversation.getCallData(0).getCallId());
                        } else {
                            ManagedLog.w(LOG_TAG, "[HOLD_ALL_EXCEPT] setActivateConversation() There is already a HoldAllExcept operation in progress! Skipping");
                        }
                    }
                    break;

                default:
                    ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "Invalid operation performed");
                    break;
            }

            // State listeners learn of the activation before the active-change listeners below.
            informConversationStateListeners(conversationIdToActivate, newActiveConversation, ConversationStateChangeType.GOT_ACTIVE_CONVERSATION);
        }

        informActiveConversationChangedListeners(oldActiveConversation, newActiveConversation);

        // Sound is routed to the first call of the new active conversation, or to -1 when there is
        // none or it has no first call.
        int firstRelatedCallId = -1;
        if (newActiveConversation != null) {
            CallDataProvider firstRelatedCallData = newActiveConversation.getCallData(0);
            if (firstRelatedCallData != null) {
                firstRelatedCallId = firstRelatedCallData.getCallId();
            }
        }

        GlobalClassAccess.getServiceConnector().sendSipManagerCommandSoundSetActiveCallForSound(firstRelatedCallId);
    }

    @Override
    public void addNewConversation(int callId, boolean setAsActiveConversation) {
        CallDataProvider newCallData = GlobalClassAccess.getMainActivity().getActivitySipStatus().getCallData(callId);

        if (mappingCallIdToConversationData.get(callId) != null) {
            if (newCallData == null || !newCallData.isDialing()) { // dialing calls may already have a conversation associated
                ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "callId does already have a conversation associated!");
            }
            return;
        }

        // Guarantees a slot exists at the returned id, either a reused null slot or a newly
        // appended one, which is why the next line can use set.
        int conversationId = getNewConversationId();

        ConversationData newConversationData = new ConversationData(conversationId, new int[]{callId});

        conversationData.set(conversationId, newConversationData);
        mappingCallIdToConversationData.put(callId, newConversationData);

        // A call whose data is missing counts as unfiltered.
        if (newCallData != null && newCallData.isFiltered())
            filteredConversationData.put(conversationId, newConversationData);
        else
            unfilteredConversationData.put(conversationId, newConversationData);

        checkExtendedConsistency();

        // Only unfiltered calls get a status view; a filtered call, or one without call data, gets
        // none.
        if (newCallData != null && newCallData.isUnfiltered()) {
            ConversationStatusView.instantiateConversationStatusView(newConversationData);
        }

        if (setAsActiveConversation)
            setActivateConversation(conversationId, true);

        informConversationStateListeners(conversationId, newConversationData, ConversationStateChangeType.CREATED);
    }

    @Override
    public void removeParticipant(int callId) {
        ConversationData existingConversationData = mappingCallIdToConversationData.get(callId);
        if (existingConversationData == null) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "requested conversation does not exist");
            return;
        }

        existingConversationData.removeMember(callId);
        if (existingConversationData.getMemberCount() == 0) {
            // if there are no more members in the conversation, delete it
            mappingCallIdToConversationData.remove(callId);

            removeConversation(existingConversationData.getId());
        }
    }

    /**
     * If the conversation is active, a successor is activated first, while the conversation data
     * is still retrievable, so the active-change listeners get the old data. Then the slot is
     * nulled, the id is freed, the conversation leaves both filter maps, and DELETED is sent with
     * the old data.
     */
    private void removeConversation(int conversationId) {
        if (activeConversationId == conversationId) {
            int activatedConversationId = getNextCandidateForActiveConversation();
            this.setActivateConversation(activatedConversationId, false); // this does report the new active conversation via callbacks
        }

        ConversationData oldConversationData = getConversationDataById(conversationId);
        Integer conversationIdObject = conversationId;
        conversationData.set(conversationId, null);
        freeUnusedConversationId(conversationIdObject);

        filteredConversationData.delete(conversationId);
        unfilteredConversationData.delete(conversationId);
        checkExtendedConsistency();

        informConversationStateListeners(conversationId, oldConversationData, ConversationStateChangeType.DELETED);
    }

    /**
     * Picks the unfiltered conversation with the highest id, or the next highest if the highest is
     * the current active one. Example: unfiltered ids {0, 2, 5} with 5 active gives 2, and with 0
     * active gives 5. A single unfiltered conversation that is itself active gives -1. With two or
     * more entries the fallback index is at least 0.
     */
    private int getNextCandidateForActiveConversation() {
        int newActiveConversationId;
        int oldActiveConversationId = activeConversationId;        
        int unfilteredConversationCount = getUnfilteredConversationCount();
        if (unfilteredConversationCount == 0) {
            // no conversation for setting new candidate:
            newActiveConversationId = -1;
        } else if (unfilteredConversationCount == 1) {
            ConversationData newConversationData = getUnfilteredConversationDataByIndex(0);
            if (newConversationData == null) {
                ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "Next conversation data not accessible");
                newActiveConversationId = -1;
            } else if (newConversationData.getConversationId() == oldActiveConversationId) {
                // no candidate found to set or it is already active:
                newActiveConversationId = -1;
            } else {
                // one possible candidate for setting active conversation:
                newActiveConversationId = newConversationData.getConversationId();
            }            
        } else {
            // last not filtered conversation please:
            int candidateIndex = getUnfilteredConversationCount() - 1;
            ConversationData newConversationData = getUnfilteredConversationDataByIndex(candidateIndex);
            if (newConversationData == null) {
                ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "Next conversation data not accessible");
                newActiveConversationId = -1;
            } else if (newConversationData.getConversationId() == oldActiveConversationId) {
                candidateIndex -= 1;
                newConversationData = getUnfilteredConversationDataByIndex(candidateIndex);
                if (newConversationData == null) {
                    ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "Next conversation data not accessible");
                    newActiveConversationId = -1;
                } else {
                    newActiveConversationId = newConversationData.getConversationId();
                }
            } else {
                newActiveConversationId = newConversationData.getConversationId();
            }
        }

        return newActiveConversationId;
    }

    /**
     * Reuses the oldest freed id, or else appends a null slot and uses its index. Example: 3 slots
     * and no free ids gives id 3 and 4 slots. The id is appended to the allocation-order list, so
     * a reused id moves to the end of that order.
     */
    private int getNewConversationId() {
        int newId;
        if (freeConversationIds.size() > 0) {
            newId = freeConversationIds.removeFirst();
        } else {
            conversationData.add(null);
            newId = conversationData.size() - 1;
        }

        mappingConversationIndexToId.add(newId);

        checkBasicConsistency();
        return newId;
    }

    /**
     * The loop removes by position i, not by value, and matches with equals on Integer, so boxed
     * ids compare by value. The id is then queued for reuse.
     */
    private void freeUnusedConversationId(Integer idToFree) {
        for (int i = 0; i < mappingConversationIndexToId.size(); i++) {
            if (mappingConversationIndexToId.get(i).equals(idToFree)) {
                mappingConversationIndexToId.remove(i);
                break;
            }
        }

        freeConversationIds.add(idToFree);

        checkBasicConsistency();
    }

    /**
     * Live ids must equal slots minus free ids. Example: 4 slots and 1 free id need exactly 3
     * entries in mappingConversationIndexToId.
     */
    private void checkBasicConsistency() {
        if (mappingConversationIndexToId.size() != conversationData.size() - freeConversationIds.size())
            ErrorManager.handleError(ErrorEventType.CRITICAL_ERROR, LOG_TAG, "Conversation ids/indices are out of sync!");
    }

    /**
     * The count check runs always. The content check runs only in debug builds: each filtered or
     * unfiltered entry must remove one non-null slot from a set built by ConversationData
     * equals/hashCode. A failed remove means an unknown or doubly referenced entry, and leftovers
     * mean a conversation in neither map.
     */
    private void checkExtendedConsistency() {
        if (conversationData.size() - freeConversationIds.size() != filteredConversationData.size() + unfilteredConversationData.size()) {
            printFilteredConversationSituationToLog();
            ErrorManager.handleError(ErrorEventType.CRITICAL_ERROR, LOG_TAG, "Filtered/unfiltered conversations are out of sync!");
        }

        if (AGEphoneProfile.isDebug()) {
            boolean wrongContent = false;
            {
                Set<ConversationData> conversationDataToCheckSet = new HashSet<ConversationData>();
                for (ConversationData data : conversationData) {
                    if (data != null) {
                        conversationDataToCheckSet.add(data);
                    }
                }

                for (int i = 0; i < filteredConversationData.size(); i++) {
                    ConversationData data = filteredConversationData.valueAt(i);
                    if (!conversationDataToCheckSet.remove(data)) {
                        ManagedLog.w(LOG_TAG, "filteredConversationData references invalid conversation (%s)", data.getConversationName());
                        wrongContent = true;
                    }
                }

                for (int i = 0; i < unfilteredConversationData.size(); i++) {
                    ConversationData data = unfilteredConversationData.valueAt(i);
                    if (!conversationDataToCheckSet.remove(data)) {
                        ManagedLog.w(LOG_TAG, "unfilteredConversationData references invalid conversation (%s)", data.getConversationName());
                        wrongContent = true;
                    }
                }

                if (!conversationDataToCheckSet.isEmpty()) {
                    ManagedLog.w(LOG_TAG, "Not all conversations have been registered as filtered/unfiltered");
                    wrongContent = true;
                }
            }

            if (wrongContent) {
                printFilteredConversationSituationToLog();
                ErrorManager.handleError(ErrorEventType.CRITICAL_ERROR, LOG_TAG, "Filtered/unfiltered conversations are out of sync!");
            }
        }
    }

    /**
     * Used after a conversation moves between the filter maps, where both the id bookkeeping and
     * the map contents are checked.
     */
    private void checkConsistency() {
        checkBasicConsistency();
        checkExtendedConsistency();
    }

    /**
     * Dumps the slot list and both filter maps; null slots print as "null", so freed ids are
     * visible in position.
     */
    private void printFilteredConversationSituationToLog() {
        ManagedLog.w(LOG_TAG, "Printing conversation data situation:");

        // print the general conversationData structure:
        {
            ManagedLog.w(LOG_TAG, "Printing general conversation data structure:");
            if (conversationData.isEmpty()) {
                ManagedLog.w(LOG_TAG, " (empty)");
            } else {
                for (ConversationData data : conversationData) {
                    ManagedLog.w(LOG_TAG, " " + (data == null ? String.valueOf(data) : data.getConversationName()));
                }
            }
        }

        // print the filtered conversation data structure:
        {
            ManagedLog.w(LOG_TAG, "Printing filtered conversation data structure:");
            if (filteredConversationData.size() == 0) {
                ManagedLog.w(LOG_TAG, " (empty)");
            } else {
                for (int i = 0; i < filteredConversationData.size(); i++) {
                    ConversationData data = filteredConversationData.valueAt(i);
                    ManagedLog.w(LOG_TAG, " " + (data == null ? String.valueOf(data) : data.getConversationName()));
                }
            }
        }

        // print the unfiltered conversation data structure:
        {
            ManagedLog.w(LOG_TAG, "Printing unfiltered conversation data structure:");
            if (unfilteredConversationData.size() == 0) {
                ManagedLog.w(LOG_TAG, " (empty)");
            } else {
                for (int i = 0; i < unfilteredConversationData.size(); i++) {
                    ConversationData data = unfilteredConversationData.valueAt(i);
                    ManagedLog.w(LOG_TAG, " " + (data == null ? String.valueOf(data) : data.getConversationName()));
                }
            }
        }
    }

    @Override
    public void addConversationStateListener(ConversationStateListener conversationStateListener) {
        if (conversationStateListener == null)
            throw new NullPointerException();

        conversationChangeCallbackHandler.addListener(conversationStateListener);
    }

    @Override
    public void addConversationStateListener(int conversationId, ConversationStateListener conversationStateListener) {
        if (getConversationDataById(conversationId) == null) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Trying to add listener to non existing conversation!");
            return;
        }

        if (conversationStateListener == null)
            throw new NullPointerException();

        conversationChangeCallbackHandler.addListener(conversationId, conversationStateListener);
    }

    @Override
    public void removeConversationStateListener(ConversationStateListener conversationStateListener) {
        if (conversationStateListener == null)
            throw new NullPointerException();

        conversationChangeCallbackHandler.removeListener(conversationStateListener);
    }

    private void informConversationStateListeners(int conversationId, ConversationData conversationData, ConversationStateChangeType changeType) {
        conversationChangeCallbackHandler.informListeners(conversationId, conversationData, changeType);
    }

    @Override
    public void addActiveConversationChangedListener(ActivateConversationChangeListener activeConversationChangeListener) {
        if (activeConversationChangeListener == null)
            throw new NullPointerException();

        if (!activeConversationChangeListeners.contains(activeConversationChangeListener)) {
            activeConversationChangeListeners.add(activeConversationChangeListener);
        }
    }

    @Override
    public void removeActiveConversationChangedListener(ActivateConversationChangeListener activeConversationChangeListener) {
        if (activeConversationChangeListener == null)
            throw new NullPointerException();

        activeConversationChangeListeners.remove(activeConversationChangeListener);
    }

    private void informActiveConversationChangedListeners(ConversationData oldConversationData, ConversationData newConversationData) {
        for (ActivateConversationChangeListener listener : activeConversationChangeListeners) {
            listener.handleActiveConversationChanged(oldConversationData, newConversationData);
        }
    }

    @Override
    public void pickupConversation(int conversationId, boolean holdOnConnect) {
        ConversationData conversationData = getConversationDataById(conversationId);
        if (conversationData == null) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve conversation to pick up");
            return;
        }

        switch (conversationData.getConversationType()) {
            case CONFERENCE:
                ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "not implemented");
                break;

            case SINGLE_PERSON:
                int firstRelatedCallId = conversationData.getCallData(0).getCallId();
                if (holdOnConnect) {
                    GlobalClassAccess.getCallManager().acceptAndHoldCall(firstRelatedCallId);
                } else {
                    GlobalClassAccess.getCallManager().acceptCall(firstRelatedCallId);
                }
                break;
        }
    }    

    @Override
    public void hangUpConversation(int conversationId) {
        ConversationData conversationData = getConversationDataById(conversationId);
        if (conversationData == null) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve conversation to hang up");
            return;
        }

        switch (conversationData.getConversationType()) {
            case CONFERENCE:
                ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "not implemented");
                break;

            case SINGLE_PERSON:
                int firstRelatedCallId = conversationData.getCallData(0).getCallId();
                GlobalClassAccess.getCallManager().hangUpCall(firstRelatedCallId);
                break;
        }
    }

    @Override
    public void rejectConversationWithBusy(int conversationId) {
        ConversationData conversationData = getConversationDataById(conversationId);
        if (conversationData == null) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve conversation to reject");
            return;
        }

        switch (conversationData.getConversationType()) {
            case CONFERENCE:
                ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "not implemented");
                break;

            case SINGLE_PERSON:
                int firstRelatedCallId = conversationData.getCallData(0).getCallId();
                GlobalClassAccess.getCallManager().rejectCallWithBusy(firstRelatedCallId);
                break;
        }
    }

    @Override
    public void rejectConversationWithDecline(int conversationId) {
        ConversationData conversationData = getConversationDataById(conversationId);
        if (conversationData == null) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve conversation to reject");
            return;
        }

        switch (conversationData.getConversationType()) {
            case CONFERENCE:
                ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "not implemented");
                break;

            case SINGLE_PERSON:
                int firstRelatedCallId = conversationData.getCallData(0).getCallId();
                GlobalClassAccess.getCallManager().rejectCallWithDecline(firstRelatedCallId);
                break;
        }
    }

    @Override
    public void answerConversationWithResponseCodeCustom(int conversationId, int responseCode) {
        ConversationData conversationData = getConversationDataById(conversationId);
        if (conversationData == null) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve conversation to reject");
            return;
        }

        switch (conversationData.getConversationType()) {
            case CONFERENCE:
                ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "not implemented");
                break;

            case SINGLE_PERSON:
                int firstRelatedCallId = conversationData.getCallData(0).getCallId();
                GlobalClassAccess.getCallManager().answerCallWithResponseCodeCustom(firstRelatedCallId, responseCode);
                break;
        }
    }

    @Override
    public void ignoreConversation(int conversationId) {
        ConversationData conversationData = getConversationDataById(conversationId);
        if (conversationData == null) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve conversation to reject");
            return;
        }

        switch (conversationData.getConversationType()) {
            case CONFERENCE:
                ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "not implemented");
                break;

            case SINGLE_PERSON:
                int firstRelatedCallId = conversationData.getCallData(0).getCallId();
                GlobalClassAccess.getCallManager().ignoreCall(firstRelatedCallId);
                break;
        }
    }

    @Override
    public void connectConversationToAnsweringMachine(int conversationId) {
        ConversationData conversationData = getConversationDataById(conversationId);
        if (conversationData == null) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve conversation to reject");
            return;
        }

        switch (conversationData.getConversationType()) {
            case CONFERENCE:
                ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "not implemented");
                break;

            case SINGLE_PERSON:
                CallDataProvider callData = conversationData.getCallData(0);
                
                if (callData.wasConnectedToAnsweringMachine()) {
                    ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "The call already was connected to the answering machine");
                }
                
                int firstRelatedCallId = callData.getCallId();
                GlobalClassAccess.getCallManager().connectCallToAnsweringMachine(firstRelatedCallId);
                break;
        }
    }
    
    @Override
    public void connectConversationToAnnounce(int conversationId) {
        ConversationData conversationData = getConversationDataById(conversationId);
        if (conversationData == null) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve conversation to reject");
            return;
        }

        switch (conversationData.getConversationType()) {
            case CONFERENCE:
                ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "not implemented");
                break;

            case SINGLE_PERSON:
                CallDataProvider callData = conversationData.getCallData(0);
                
                int firstRelatedCallId = callData.getCallId();
                GlobalClassAccess.getCallManager().connectCallToAnnounce(firstRelatedCallId);
                break;
        }
    }    

    @Override
    public void holdConversation(int conversationId) {
        ManagedLog.i(LOG_TAG, "holdConversation(" + conversationId + ")");

        ConversationData conversationData = getConversationDataById(conversationId);
        if (conversationData == null) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve conversation to hold");
            return;
        }

        switch (conversationData.getConversationType()) {
            case CONFERENCE:
                // TODO we need here support for conference hold/unhold
                ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "not implemented");
                break;

            case SINGLE_PERSON:
                int firstRelatedCallId = conversationData.getCallData(0).getCallId();
                GlobalClassAccess.getCallManager().holdCall(firstRelatedCallId);
                break;
        }
    }

    @Override
    public boolean canUnholdConversation(int conversationId) {
        boolean result = false;
        
        ConversationData conversationData = getConversationDataById(conversationId);
        
        if (conversationData != null) {
            result = true;
            
            for (ConversationData currentConversation : this.conversationData) {
                if (currentConversation == null)
                    continue;

                if (currentConversation.isBusy() && !currentConversation.isLocalHold()) {
                    result = false;
                    break;
                }
            }
        } else {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve conversation to unhold (id: %d)", conversationId);
            return result;
        }
        
        return result;
    }
    
    @Override
    public void unholdConversation(int conversationId) {
        ConversationData conversationData = getConversationDataById(conversationId);
        if (conversationData == null) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve conversation to unhold (id: %d)", conversationId);
            return;
        } else if (!canUnholdConversation(conversationId)) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Unholding conversation %d is currently not possible", conversationId);
            return;
        }        

        switch (conversationData.getConversationType()) {
            case CONFERENCE:
                // TODO we need here support for conference hold/unhold
                ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "not implemented");
                break;

            case SINGLE_PERSON:
                int firstRelatedCallId = conversationData.getCallData(0).getCallId();
                GlobalClassAccess.getCallManager().unholdCall(firstRelatedCallId);
                break;
        }
    }

    @Override
    public void transferConversation(int fromConversationId, int toConversationId) {
        ConversationData fromConversation = getConversationDataById(fromConversationId);
        ConversationData toConversation = getConversationDataById(toConversationId);

        if (fromConversation == null || toConversation == null) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve conversations to transfer");
            return;
        }

        switch (fromConversation.getConversationType()) {
            case CONFERENCE:
                ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "not implemented");
                break;

            case SINGLE_PERSON:
                switch (toConversation.getConversationType()) {
                    case CONFERENCE:
                        ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "not implemented");
                        break;

                    case SINGLE_PERSON:
                        int fromCallId = fromConversation.getCallData(0).getCallId();
                        int toCallId = toConversation.getCallData(0).getCallId();
                        GlobalClassAccess.getCallManager().transferCall(fromCallId, toCallId);
                        break;
                }
                break;
        }
    }

    @Override
    public void recordingStart(int conversationId) {
        ConversationData conversationData = getConversationDataById(conversationId);
        if (conversationData == null) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve conversation to start recording (id: %d)", conversationId);
            return;
        }

        switch (conversationData.getConversationType()) {
            case CONFERENCE:
                ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "not implemented");
                break;

            case SINGLE_PERSON:
                int conferenceId = conversationData.getCallData(0).getConferenceId();
                GlobalClassAccess.getServiceConnector().sendSipManagerCommandConferenceRecordingStart(conferenceId);
                break;
        }
    }

    @Override
    public void recordingPause(int conversationId) {
        ConversationData conversationData = getConversationDataById(conversationId);
        if (conversationData == null) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve conversation to pause recording (id: %d)", conversationId);
            return;
        }

        switch (conversationData.getConversationType()) {
            case CONFERENCE:
                ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "not implemented");
                break;

            case SINGLE_PERSON:
                int conferenceId = conversationData.getCallData(0).getConferenceId();
                GlobalClassAccess.getServiceConnector().sendSipManagerCommandConferenceRecordingPause(conferenceId);
                break;
        }
    }

    @Override
    public int getConversationCount() {
        return this.mappingConversationIndexToId.size();
    }
    
    @Override
    public int getUnfilteredConversationCount() {
        return unfilteredConversationData.size();
    }

    @Override
    public ArrayList<ConversationData> getUnfilteredConversations() {
        ArrayList<ConversationData> result = new ArrayList<ConversationData>(0);

        for (int i = 0; i < unfilteredConversationData.size(); i++) {
            ConversationData data = unfilteredConversationData.valueAt(i);
            if (data != null && data.getMemberCount() > 0) {
                result.add(data);
            }
        }

        return result;
    }

    @Override
    public ArrayList<ConversationData> getTalkingConversations() {
        ArrayList<ConversationData> result = new ArrayList<ConversationData>(0);

        for (ConversationData data : conversationData) {
            if (data != null && data.getCallData(0).isTalking()) {
                result.add(data);
            }
        }

        return result;
    }
    
    @Override
    public ArrayList<ConversationData> getUnfilteredTalkingConversations() {
        ArrayList<ConversationData> result = new ArrayList<ConversationData>(0);

        for (int i = 0; i < unfilteredConversationData.size(); i++) {
            ConversationData data = unfilteredConversationData.valueAt(i);
            if (data != null && data.getMemberCount() > 0) {
                CallDataProvider callData = data.getCallData(0);
                if (callData.isTalking()) {
                    result.add(data);
                }
            }
        }

        return result;
    }

    @Override
    public ConversationData getConversationDataByIndex(int index) {
        return conversationData.get(mappingConversationIndexToId.get(index));
    }
    
    @Override
    public ConversationData getUnfilteredConversationDataByIndex(int unfilteredIndex) {
        return unfilteredConversationData.valueAt(unfilteredIndex);
    }

    @Override
    public ConversationData getConversationDataById(int id) {
        ConversationData result = null;
        try {
            result = conversationData.get(id);

        } catch (ArrayIndexOutOfBoundsException e) {
            ManagedLog.w(LOG_TAG, "getConversationDataById() ArrayIndexOutOfBoundsException for id " + id);
        }

        return result;
    }

    @Override
    public ConversationData getConversationDataByCallId(int callId) {
        return mappingCallIdToConversationData.get(callId);
    }

    @Override
    public ConversationData getActiveConversation() {
        return (this.activeConversationId == -1) ? null : getConversationDataById(this.activeConversationId);
    }

    @Override
    public void handleCallStateUpdate(int callId, CallDataProvider callData, CallStateChangeType changeType) {
        ConversationData correspondingConversationData = mappingCallIdToConversationData.get(callId);
        if (correspondingConversationData == null) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve conversation data for call id %d", callId);
        }
    }

    @Override
    public InitializationElementType getInitializationElementType() {
        return InitializationElementType.CONVERSATION_MANAGER;
    }

    @Override
    public InitializationElementType[] getInitializationDependencies() {
        return new InitializationElementType[]{
                InitializationElementType.ERROR_MANAGER,
                InitializationElementType.CALL_MANAGER,
                InitializationElementType.USER_INTERFACE
        };
    }

    @Override
    public InitializationElementType[] getWorkingDependencies() {
        return new InitializationElementType[]{
                InitializationElementType.ERROR_MANAGER,
                InitializationElementType.CALL_MANAGER,
                InitializationElementType.USER_INTERFACE,
                InitializationElementType.USER_INTERFACE_COMPONENTS
        };
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public void rollbackInitialization() {
        if (GlobalClassAccess.getConversationManager() == this) {
            GlobalClassAccess.unsetConversationManager();

        } else {
            dispose();
        }
    }

    @Override
    public int getGlobalActiveConversationCountLimit() {
        return this.globalMaximumActiveConversationCountLimit;
    }

    @Override
    public void setGlobalMaximumActiveConversationCountLimit(int globalMaximumActiveConversationCountLimit) {
        setGlobalMaximumActiveConversationCountLimit(globalMaximumActiveConversationCountLimit, null);
    }

    @Override
    public void setGlobalMaximumActiveConversationCountLimit(int globalMaximumActiveConversationCountLimit, BooleanReturnParameter userConversationCountChangedReturnValue) {
        this.globalMaximumActiveConversationCountLimit = globalMaximumActiveConversationCountLimit;

        int userLimit = getUserActiveConversationCountLimit();
        boolean userLimitChanged = false;
        if (globalMaximumActiveConversationCountLimit < userLimit) {
            this.setUserActiveConversationCountLimit(globalMaximumActiveConversationCountLimit);
            userLimitChanged = true;
        }

        if (userConversationCountChangedReturnValue != null) {
            userConversationCountChangedReturnValue.set(userLimitChanged);
        }
    }

    @Override
    public int getUserActiveConversationCountLimit() {
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

        int result = 0;

        try {
            result = settingsAccessor.readGlobalIntValue(this.userConversationLimitSettingPath);

        } catch (SettingBaseException e) {
            ErrorManager.handleException(ErrorEventType.ERROR, LOG_TAG, e);
        }

        return result;
    }

    @Override
    public void setUserActiveConversationCountLimit(int userActiveConversationCountLimit) {
        try {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            int oldUserLimit = settingsAccessor.readGlobalIntValue(this.userConversationLimitSettingPath);

            if (userActiveConversationCountLimit != oldUserLimit) {
                GlobalSettingsUpdateCollection profileUpdates = new GlobalSettingsUpdateCollection();
                profileUpdates.addOrReplaceGlobalSettingUpdate(this.userConversationLimitSettingPath, userActiveConversationCountLimit);
                settingsAccessor.writeSettingRegularValuesSynchronous(profileUpdates);
            }

        } catch (Exception e) {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not update GENERAL_USER_CONVERSATION_COUNT_LIMIT setting");
        }
    }

    @Override
    public void handleLibraryReset() {
        // nothing to clear here
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void handleMockFunctionData(List<Pair<String, Object[]>> mockFunctionData) {

    }

    @Override
    public void registerZrtpEventListener(ZrtpEventListener zrtpEventListener) {
        zrtpEventListeners.add(zrtpEventListener);
    }

    @Override
    public void unregisterZrtpEventListener(ZrtpEventListener zrtpEventListener) {
        zrtpEventListeners.remove(zrtpEventListener);
    }

    @Override
    public void handleZrtpProtocolEvent(CallDataProvider callDataProvider, ZrtpProtocolEvent zrtpProtocolEvent) {
        Set<ZrtpEventListener> zrtpEventListeners = new HashSet<ZrtpEventListener>(this.zrtpEventListeners);
        for (ZrtpEventListener zrtpEventListener : zrtpEventListeners) {
            zrtpEventListener.showZrtpProtocolStatus(callDataProvider, zrtpProtocolEvent);
        }
    }

    @Override
    public void handleZrtpSecurityEvent(CallDataProvider callDataProvider, ZrtpSecurityEvent zrtpSecurityEvent) {
        Set<ZrtpEventListener> zrtpEventListeners = new HashSet<ZrtpEventListener>(this.zrtpEventListeners);
        for (ZrtpEventListener zrtpEventListener : zrtpEventListeners) {
            zrtpEventListener.showZrtpSecurityStatus(callDataProvider, zrtpSecurityEvent);
        }
    }
    
    @Override
    public void addGeneralConversationFilterChangedCallback(ConversationFilterChangedCallback callback) {
        generalConversationFilterChangedCallbacks.add(callback);
    }
    
    @Override
    public void addSpecificConversationFilterChangedCallback(int conversationId, ConversationFilterChangedCallback callback) {
        ConcurrentModificationHashSet<ConversationFilterChangedCallback> callbacks = specificConversationFilterChangedCallbacks.get(conversationId);
        
        if (callbacks == null) {
            callbacks = new ConcurrentModificationHashSet<ConversationFilterChangedCallback>();
            specificConversationFilterChangedCallbacks.put(conversationId, callbacks);
        }
        
        callbacks.add(callback);
    }
    
    @Override
    public void removeConversationFilterChangedCallback(ConversationFilterChangedCallback callback) {
        generalConversationFilterChangedCallbacks.remove(callback);
        
        int usedKeysCount = specificConversationFilterChangedCallbacks.size();
        
        // iterate backwards so removing an entry does not shift the entries still to be checked
        for (int i = usedKeysCount - 1; i >= 0; i--) {
            ConcurrentModificationHashSet<ConversationFilterChangedCallback> callbacks = specificConversationFilterChangedCallbacks.valueAt(i);
            
            if (callbacks.remove(callback)) {
                // callback was removed, now check for empty set:
                if (callbacks.isEmpty()) {
                    // remove unused set:
                    int oldKey = specificConversationFilterChangedCallbacks.keyAt(i);
                    specificConversationFilterChangedCallbacks.remove(oldKey);
                }
            }
        }
    }
    
    /**
     * Defaults the reason to the answering machine.
     */
    private void informOnConversationGotFilteredCallbacks(ConversationData conversationData) {
        informOnConversationGotFilteredCallbacks(conversationData, FilterType.FILTERED_BY_ANSWERING_MACHINE);
    }

    /**
     * General callbacks run first, then those registered for this conversation id; a conversation
     * without specific callbacks only logs at verbose level.
     */
    private void informOnConversationGotFilteredCallbacks(ConversationData conversationData, FilterType filterType) {
        for (Iterator<ConversationFilterChangedCallback> it = generalConversationFilterChangedCallbacks.iterator(); it.hasNext(); ) {
            ConversationFilterChangedCallback conversationFilterChangedCallback = it.next();
            
            conversationFilterChangedCallback.onConversationGotFiltered(conversationData, filterType);
        }
        
        int conversationId = conversationData.getConversationId();
        
        ConcurrentModificationHashSet<ConversationFilterChangedCallback> callbacks = specificConversationFilterChangedCallbacks.get(conversationId);
        
        if (callbacks == null) {
            ManagedLog.v(LOG_TAG, "informOnConversationGotFilteredCallbacks() Not exists specific callbacks for conversationId = %d", conversationId);
            return;
        }
        
        for (Iterator<ConversationFilterChangedCallback> it = callbacks.iterator(); it.hasNext(); ) {
            ConversationFilterChangedCallback conversationFilterChangedCallback = it.next();
            
            conversationFilterChangedCallback.onConversationGotFiltered(conversationData, filterType);
        }
    }
    
    @Override
    public void onConversationWasConnectedToAnsweringMachine(int conversationId) {
        ConversationData conversationData = getConversationDataById(conversationId);

        if (conversationData == null) {
            ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "Could not match callId to conversation");
            return;
        }

        this.unfilteredConversationData.remove(conversationId);
        this.filteredConversationData.put(conversationId, conversationData);
        this.checkConsistency();

        if (this.activeConversationId == conversationData.getConversationId()) {
            int newActiveConversationId = getNextCandidateForActiveConversation();
            this.setActivateConversation(newActiveConversationId, false); // This does report the new active conversation via callbacks
        }

        informOnConversationGotFilteredCallbacks(conversationData);
    }
        
    @Override
    public void onConversationWasConnectedToAnnounce(int conversationId) {
        ConversationData conversationData = getConversationDataById(conversationId);

        if (conversationData == null) {
            ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "Could not match callId to conversation");
            return;
        }

        this.unfilteredConversationData.remove(conversationId);
        this.filteredConversationData.put(conversationId, conversationData);
        this.checkConsistency();

        if (this.activeConversationId == conversationData.getConversationId()) {
            int newActiveConversationId = getNextCandidateForActiveConversation();
            this.setActivateConversation(newActiveConversationId, false); // This does report the new active conversation via callbacks
        }

        informOnConversationGotFilteredCallbacks(conversationData, FilterType.FILTERED_BY_ANNOUNCE);
    }

}
