/*
 * Maintains the ordered rows of a multi-line list: one row per conversation, one per park slot,
 * and one trailing "new line" row. initialize registers the adapter with the park, conversation,
 * call and library-restart managers and loads both row groups, and dispose undoes all of that.
 * Each relevant event rebuilds the affected group from its manager. resortLines then regroups the
 * rows as sorted conversations, then park slots, then the new-line row, and notifies the list.
 * getView reuses or inflates a view per row type and records it, so that views can be disposed
 * before conversation rows are rebuilt.
 */
package com.allaza.AGEphone.Activity.UserInterface.MultiLine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.CallManager;
import com.allaza.AGEphone.Activity.ConversationManager;
import com.allaza.AGEphone.Activity.ParkManager;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;
import com.allaza.AGEphone.Activity.UserInterface.LayoutManager;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class MultiLineListAdapter extends BaseAdapter implements
        ConversationManager.ConversationStateListener, CallManager.CallStateListener,
        ParkManager.ParkSlotChangeListener, AGEphone.LibraryRestartListener,
        ConversationManager.ConversationFilterChangedCallback {
    private static final String LOG_TAG = "MultiLineListAdapter";

    /**
     * Views handed out by getView, kept so disposeCreatedViews can dispose them before a rebuild;
     * sets, so a recycled view that is shown again at another position is recorded once.
     */
    private Set<ConversationLineView> createdConversationLineViews;
    private Set<ParkSlotLineView> createdParkSlotLineViews;
    /**
     * Single view shared by the NEW_LINE row, inflated lazily on the first getView for that row
     * and returned for every later one.
     */
    private NewLineView newLineView;

    /**
     * Row order shown by the list; getView, getItem and getCount index straight into it, so it
     * must only change through resortLines, which ends with a change notification.
     */
    private ArrayList<BasicLineData> lines;
    /**
     * One shared instance that every resortLines call appends last, so the list has exactly one
     * new-line row after any reload.
     */
    private NewLineData newLineData;

    /**
     * Decides both which view getView builds for a row and which group resortLines puts it in.
     */
    public enum LineType {
        CONVERSATION, PARK_SLOT, NEW_LINE
    }

    /**
     * Row tag fixed at construction; callers switch on getType and then cast to the matching
     * subclass.
     */
    public static abstract class BasicLineData {
        private LineType type;

        protected BasicLineData(LineType type) {
            this.type = type;
        }

        public LineType getType() {
            return type;
        }
    }

    public static class ConversationLineData extends BasicLineData {
        private ConversationData conversationData;

        public ConversationLineData(ConversationData conversationData) {
            super(LineType.CONVERSATION);

            this.conversationData = conversationData;
        }

        public ConversationData getConversationData() {
            return conversationData;
        }
    }

    public static class ParkSlotLineData extends BasicLineData {
        private ParkManager.ApplicationParkSlotData parkSlotData;

        public ParkSlotLineData(ParkManager.ApplicationParkSlotData parkSlotData) {
            super(LineType.PARK_SLOT);

            this.parkSlotData = parkSlotData;
        }

        public ParkManager.ApplicationParkSlotData getParkSlotData() {
            return parkSlotData;
        }
    }

    public static class NewLineData extends BasicLineData {
        public NewLineData() {
            super(LineType.NEW_LINE);
        }
    }

    public MultiLineListAdapter(Context context) {
        this.createdConversationLineViews = new HashSet<ConversationLineView>();
        this.createdParkSlotLineViews = new HashSet<ParkSlotLineView>();
        // Capacity hint only; the list stays empty, and getCount returns 0, until initialize
        // reloads the data.
        this.lines = new ArrayList<BasicLineData>(GlobalClassAccess.getConversationManager()
                .getUnfilteredConversationCount());

        this.newLineData = new NewLineData();
    }

    /**
     * Must run before the list shows data; MultiLineView calls it each time the view is attached
     * to a window.
     */
    public void initialize() {
        GlobalClassAccess.getParkManager().addParkStatusChangedListener(this);
        GlobalClassAccess.getConversationManager().addConversationStateListener(this);
        GlobalClassAccess.getConversationManager()
                .addGeneralConversationFilterChangedCallback(this);

        GlobalClassAccess.getCallManager().addCallStateListener(this);
        GlobalClassAccess.getMainActivity().addLibraryRestartListener(this);

        // Conversations load first; reloadParkData can return before calling resortLines, so the
        // new-line row comes from this earlier resort in that case.
        this.reloadConversationData();
        this.reloadParkData();
    }

    /**
     * Counterpart of initialize: disposes views, empties the rows and removes every registration
     * made there, so events stop reaching a detached adapter.
     */
    public void dispose() {
        if(this.newLineView != null) {
            this.newLineView.dispose();
        }

        this.disposeCreatedViews();
        this.lines.clear();

        GlobalClassAccess.getMainActivity().removeLibraryRestartListener(this);
        GlobalClassAccess.getCallManager().removeCallStateListener(this);
        GlobalClassAccess.getConversationManager().removeConversationStateListener(this);

        GlobalClassAccess.getConversationManager()
                .removeConversationFilterChangedCallback(this);
        GlobalClassAccess.getParkManager().removeParkStatusChangedListener(this);
    }

    /**
     * Drops only conversation rows and appends one per unfiltered conversation in manager order,
     * leaving park rows in place; e.g. [C1, P1, N] with two conversations becomes [P1, N, C1',
     * C2'] here and [C1', C2', P1, N] after resortLines.
     */
    private void reloadConversationData() {
        GlobalClassAccess.ConversationManagerInterface conversationManagerInterface = GlobalClassAccess
                .getConversationManager();

        this.removeLinesOfSpecificType(LineType.CONVERSATION);

        ConversationData currentConversationData;
        int count = conversationManagerInterface.getUnfilteredConversationCount();
        for (int i = 0; i < count; i++) {
            currentConversationData = conversationManagerInterface
                    .getUnfilteredConversationDataByIndex(i);

            this.lines.add(new ConversationLineData(currentConversationData));
        }

        this.resortLines();
    }

    /**
     * Leaves existing park rows untouched when the park manager is invalid or the configured mode
     * reports no slot status, since both return before any removal.
     */
    private void reloadParkData() {
        ManagedLog.d(LOG_TAG, "reloadParkData()");
        GlobalClassAccess.ParkManagerInterface parkManagerInterface = GlobalClassAccess
                .getParkManager();

        if (!parkManagerInterface.isValid()) {
            return;
        }

        ParkManager parkManager = parkManagerInterface.getParkManager();

        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

        // Fallback mode used when reading the profile setting throws; the exception is only
        // printed. valueOf below throws IllegalArgumentException if the stored string names no
        // constant of the mode enum.
        String operationModeSettingValue = SipTypes.ParkManagerPluginOperationMode.DEFAULT_VALUE
                .toString();

        try {
            operationModeSettingValue = settingsAccessor
                    .readCurrentProfileStringDefaultValue(settingsAccessor
                            .getIndexedPath(SettingPaths.ProfileSettingPath.PARK_OPERATION_MODE));
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean supportsParkSlotStatus = parkManager
                .getSupportParkSlotStatus(SipTypes.ParkManagerPluginOperationMode
                        .valueOf(operationModeSettingValue));

        if (!supportsParkSlotStatus) {
            // nothing to do
            return;
        }

        // Removal happens only after the support check, so in an unsupported mode the list keeps
        // whatever park rows it had.
        this.removeLinesOfSpecificType(LineType.PARK_SLOT);

        // add park slots
        int parkSlotCount = parkManager.getParkSlotCount();
        ParkManager.ApplicationParkSlotData slotData;

        ManagedLog.d(LOG_TAG, "slot count: %d", parkSlotCount);
        // Slots are appended in park manager index order; resortLines keeps that order because it
        // does not sort the park group.
        for (int i = 0; i < parkSlotCount; i++) {
            slotData = parkManager.getParkSlotData(i);

            ManagedLog.d(LOG_TAG, "adding park slot item(%s)", slotData.getIdentifier());
            this.lines.add(new ParkSlotLineData(slotData));

        }

        this.resortLines();
    }

    /**
     * Removes in place: i counts original positions, and subtracting reductionCount maps it to the
     * current index, since each removal shifts later rows left. E.g. removing CONVERSATION from
     * [C, P, C]: i=0 removes index 0; i=1 reads index 0 (P) and keeps it; i=2 reads index 1 (C)
     * and removes it, leaving [P].
     */
    private void removeLinesOfSpecificType(LineType type) {
        int totalCount = this.lines.size();
        int reductionCount = 0;

        BasicLineData currentLine;
        for (int i = 0; i < totalCount; i++) {
            currentLine = this.lines.get(i - reductionCount);

            if (currentLine.getType() == type) {
                this.lines.remove(i - reductionCount);
                reductionCount++;
            }
        }
    }

    /**
     * Conversation and park views are reinitialized with their row's data on every call, so a
     * recycled view never shows stale data; the NEW_LINE branch ignores convertView and always
     * returns the shared view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CustomLinearLayout viewToReturn;

        BasicLineData baseData = this.lines.get(position);
        switch (baseData.getType()) {
            case CONVERSATION: {
                ConversationLineView conversationView;

                // The type check keeps a recycled view of another row type from being cast; in
                // that case a fresh view is inflated.
                if (convertView != null && convertView instanceof ConversationLineView) {
                    conversationView = (ConversationLineView) convertView;
                } else {
                    conversationView = (ConversationLineView) LayoutManager.inflateLayout(
                            R.layout.view_multi_line_conversation_list_item, parent, false);
                }

                // Recording the view here is what lets disposeCreatedViews reach it on the next
                // conversation rebuild.
                this.createdConversationLineViews.add(conversationView);

                ConversationData currentConversationData = ((ConversationLineData) this
                        .getItem(position)).getConversationData();
                conversationView.initialize(currentConversationData);

                viewToReturn = conversationView;
                break;
            }
            case PARK_SLOT: {
                ParkSlotLineView parkSlotItemView;

                if (convertView != null && convertView instanceof ParkSlotLineView) {
                    parkSlotItemView = (ParkSlotLineView) convertView;
                } else {
                    parkSlotItemView = (ParkSlotLineView) LayoutManager.inflateLayout(
                            R.layout.view_multi_line_list_park_slot_item, parent, false);
                }

                this.createdParkSlotLineViews.add(parkSlotItemView);

                ParkSlotLineData currentLineData = (ParkSlotLineData) this
                        .getItem(position);
                parkSlotItemView.initialize(currentLineData.getParkSlotData());

                viewToReturn = parkSlotItemView;
                break;
            }
            case NEW_LINE:
                // Inflated and initialized once; later calls return the same instance whatever the
                // parent.
                if (this.newLineView == null) {
                    this.newLineView = (NewLineView) LayoutManager.inflateLayout(
                            R.layout.view_multi_line_new_line_item, parent, false);
                    this.newLineView.initialize();
                }

                viewToReturn = this.newLineView;
                break;
            default:
                throw new RuntimeException();
        }

        return viewToReturn;
    }

    @Override
    public int getCount() {
        return this.lines.size();
    }

    @Override
    public Object getItem(int position) {
        return this.lines.get(position);
    }

    /**
     * Every row reports id 0, so ids do not distinguish rows.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Only CREATED and DELETED change which conversation rows exist; views are disposed before the
     * rebuild because their rows are replaced. Member changes and activation leave the rows alone,
     * and any other type is reported through ErrorManager.
     */
    @Override
    public void handleConversationStateUpdate(int conversationId,
                                              ConversationData data,
                                              ConversationManager.ConversationStateChangeType state) {
        switch (state) {
            case GOT_ACTIVE_CONVERSATION:
            case MEMBER_ADDED:
            case MEMBER_REMOVED:
                // nothing to do in this context
                break;
            case CREATED:
            case DELETED: {
                this.disposeCreatedViews();
                this.reloadConversationData();
                break;
            }
            default:
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG,
                        "unhandled conversation event encountered (%s)", String.valueOf(state));
                break;
        }
    }

    /**
     * Handled like CREATED and DELETED: the unfiltered set may have changed, so views are disposed
     * and conversation rows rebuilt.
     */
    @Override
    public void onConversationGotFiltered(ConversationData conversationData,
                                          ConversationManager.FilterType type) {
        ManagedLog.i(LOG_TAG, "conversation got filtered(%s, %s), updating conversation lines",
                conversationData.getConversationName(), String.valueOf(type));

        this.disposeCreatedViews();
        this.reloadConversationData();
    }

    /**
     * These call events trigger a reload, so resortLines reruns the sort on first-call connect
     * durations; views are not disposed here, and getView reinitializes them as the list redraws.
     */
    @Override
    public void handleCallStateUpdate(int callId, CallDataProvider callDataProvider,
                                      CallManager.CallStateChangeType callStateChangeType) {
        switch (callStateChangeType) {
            case ESTABLISHED:
            case HOLD:
            case UNHOLD:
            case DISCONNECTED:
                this.reloadConversationData();
                break;
            default:
                // nothing to do in this context
                break;
        }
    }

    /**
     * Disposes and forgets every recorded conversation and park view; the shared new-line view is
     * not touched here.
     */
    private void disposeCreatedViews() {
        for (ConversationLineView current : this.createdConversationLineViews) {
            current.dispose();
        }
        this.createdConversationLineViews.clear();

        for (ParkSlotLineView current : this.createdParkSlotLineViews) {
            current.dispose();
        }
        this.createdParkSlotLineViews.clear();
    }

    /**
     * During a library restart only the call and conversation state listeners are dropped and
     * re-added; park, filter and restart registrations stay in place.
     */
    @Override
    public void onLibraryRestartCleanupOldState() {
        GlobalClassAccess.getCallManager().removeCallStateListener(this);
        GlobalClassAccess.getConversationManager().removeConversationStateListener(this);
    }

    @Override
    public boolean onLibraryRestarted() {
        GlobalClassAccess.getConversationManager().addConversationStateListener(this);
        GlobalClassAccess.getCallManager().addCallStateListener(this);

        return false;
    }

    /**
     * Rebuilds the whole list as conversations, park slots, then the new-line row, and notifies
     * the list; every reload path ends here.
     */
    private void resortLines() {
        // get by grouping
        LinkedList<ConversationLineData> conversationGroup = new LinkedList<ConversationLineData>();
        LinkedList<ParkSlotLineData> parkSlotGroup = new LinkedList<ParkSlotLineData>();

        for (BasicLineData currentLine : this.lines) {
            switch (currentLine.getType()) {
                case NEW_LINE:
                    // nothing to do here
                    break;
                case CONVERSATION:
                    ConversationLineData conversationLineData = (ConversationLineData) currentLine;
                    conversationGroup.add(conversationLineData);
                    break;
                case PARK_SLOT:
                    ParkSlotLineData parkSlotLineData = (ParkSlotLineData) currentLine;
                    parkSlotGroup.add(parkSlotLineData);
                    break;
                default:
                    throw new RuntimeException();
            }
        }

        // sort conversation list
        Comparator<ConversationLineData> comparator = new Comparator<MultiLineListAdapter.ConversationLineData>() {
            @Override
            public int compare(ConversationLineData lhs,
                               ConversationLineData rhs) {
                ConversationData conversationDataLhs = lhs.getConversationData();
                ConversationData conversationDataRhs = rhs.getConversationData();

                long firstCallConnectDurationLhs = 0;

                if (conversationDataLhs.getMemberCount() > 0) {
                    firstCallConnectDurationLhs = conversationDataLhs
                            .getCallDataProvider(0).getConnectDuration();
                }

                long firstCallConnectDurationRhs = 0;

                if (conversationDataRhs.getMemberCount() > 0) {
                    firstCallConnectDurationRhs = conversationDataRhs
                            .getCallDataProvider(0).getConnectDuration();
                }

                // Explicit comparison instead of subtracting the longs, so a large difference
                // cannot overflow when narrowed to the int result.
                if (firstCallConnectDurationLhs < firstCallConnectDurationRhs) {
                    return -1;
                } else if (firstCallConnectDurationLhs == firstCallConnectDurationRhs) {
                    return 0;
                } else {
                    return 1;
                }
            }
        };

        // Collections.sort is stable, so conversations with equal durations keep their manager
        // order.
        Collections.sort(conversationGroup, comparator);

        // recombine lines
        this.lines.clear();
        this.lines.addAll(conversationGroup);
        this.lines.addAll(parkSlotGroup);
        this.lines.add(this.newLineData);

        // Makes the list query getCount and getView again for the rebuilt rows.
        this.notifyDataSetChanged();
    }

    /**
     * Only slot creation and deletion change which park rows exist; other change types leave the
     * rows as they are.
     */
    @Override
    public void onParkSlotChanged(
            ParkManager.ParkSlotChangeType parkSlotChangeType, String slotIdentifier,
            ParkManager.ApplicationParkSlotData applicationParkSlotData) {
        switch (parkSlotChangeType) {
            case CREATED:
            case DELETED:
                this.reloadParkData();
                break;
            default:
                // no need to handle these
                break;
        }
    }
}
