/*
 * Shows the call history as a filterable, sortable list and reloads it off the UI thread whenever
 * the call log, the contacts or the current settings profile change. onFinishInflate wires the
 * filter switch and the sort button, initialize builds the adapter, the context menu, item clicks
 * and the content observer, and onViewOpen registers the observers and starts the first load, so
 * these must run in that order. Every reload goes through doAsyncLoadToCallHistoryItems, which
 * starts a new task only when none is recorded as pending and otherwise sets a flag to run once
 * more afterwards. The cached callHistoryItems array is refilled only on a requery, while filter
 * changes just re-filter it. The current profile's theme colour is applied to the filter buttons
 * and the sort button on open and on profile change.
 */
package com.allaza.AGEphone.Activity.UserInterface.History;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.ActivityResultManager;
import com.allaza.AGEphone.Activity.Data.CallHistory.CallHistoryAccessor;
import com.allaza.AGEphone.Activity.Data.CallHistory.CallHistoryChangeListener;
import com.allaza.AGEphone.Activity.Data.CallHistory.CallHistoryDisplayItem;
import com.allaza.AGEphone.Activity.Data.CallHistory.CallHistoryDisplayItemsFilter;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactAccessor;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactInfo;
import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.UserInterface.ContextMenuHandler;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomButton;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomListView;
import com.allaza.AGEphone.Activity.UserInterface.DeleteConfirmatonDialog;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.BackgroundProgressLayer;
import com.allaza.AGEphone.Activity.UserInterface.Various.StateSwitcher;
import com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy.BaseViewInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy.SocketViewInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy.ViewHierarchyController;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.FileUtils;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.NotInitializedException;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphoneLibraryBase.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The listener interfaces let contact changes, call log changes and profile switches lead to a
 * reload or a recolour, while the view hierarchy drives it through the open, close and focus
 * hooks.
 */
public class CallHistoryView extends LinearLayout
        implements ContactAccessor.ContactsChangeListener, SocketViewInterface,
        BaseViewInterface, CallHistoryChangeListener,
        SettingsProfileRepository.CurrentSettingsProfileChangedListener {
    private static final String LOG_TAG = "CallHistoryView";

    /**
     * These defaults are replaced by localized strings in onFinishInflate and are compared with
     * the switch's current state string, so they must match the state names the StateSwitcher
     * reports or the filter falls through to "show all".
     */
    private String filterNameIncoming = "Incoming";
    private String filterNameOutgoing = "Outgoing";
    private String filterNameRecording = "Recording";

    /**
     * These labels stay empty until initialize fills them, so a context or options menu built
     * before initialize would show blank entries.
     */
    private String contextMenuCallString = "";
    private String contextMenuCreateContactString = "";
    private String contextMenuOpenContactString = "";
    private String contextMenuDeleteItemString = "";
    private String contextMenuDeleteAllString = "";
    private String contextMenuShareString = "";
    private String contextMenuReachabilityLogString = "";
    private String contextMenuPlayRecordingString = "";
    private String contextMenuDeleteRecordingString = "";
    private String contextMenuShareRecordingString = "";

    private CustomButton sortHistoryItem;
    /**
     * Starts as newest first; the sort button toggles it, and it only takes effect on the next
     * requery, because sorting is done by CallHistoryAccessor during retrieval.
     */
    private CallHistoryDisplayItem.SortType currentSortType = CallHistoryDisplayItem.SortType.DATE_DESC;

    private StateSwitcher filterSwitch;
    private BackgroundProgressLayer backgroundProgressLayer;

    /**
     * Created in initialize, registered in onViewOpen and unregistered in onViewClose, so call log
     * changes only trigger reloads while the view is open.
     */
    private ContentObserver callHistoryObserver;

    protected CustomListView callHistoryList;

    protected CallHistoryViewListAdapter callHistoryListAdapter;

    /**
     * A weak reference, so this view does not keep the host view alive; registerSubViews
     * dereferences it and needs the host to still exist.
     */
    private WeakReference<HistoryHostView> historyHostViewReference;

    /**
     * Holds a colour resource id, not a colour value; each use resolves it through
     * getResources().getColor.
     */
    private int themeColorId;

    /**
     * The ids are consecutive from Menu.FIRST, and onContextItemSelected treats exactly this group
     * as its own items; the Cancel entry is added without an id and so falls outside the group.
     */
    public static final int CONTEXT_MENU_CALL_CONTACT = Menu.FIRST;
    public static final int CONTEXT_MENU_CREATE_CONTACT = Menu.FIRST + 1;
    public static final int CONTEXT_MENU_OPEN_CONTACT = Menu.FIRST + 2;
    public static final int CONTEXT_MENU_DELETE_ITEM = Menu.FIRST + 3;
    public static final int CONTEXT_MENU_PLAY_RECORDING = Menu.FIRST + 4;
    public static final int CONTEXT_MENU_DELETE_RECORDING = Menu.FIRST + 5;
    public static final int CONTEXT_MENU_SHARE_RECORDING = Menu.FIRST + 6;

    /**
     * Starts as an empty array, so a filter-only load before the first requery filters zero items
     * instead of dereferencing null.
     */
    private CallHistoryDisplayItem[] callHistoryItems = new CallHistoryDisplayItem[0];
    private CallHistoryDisplayItemsFilter callHistoryDisplayItemsFilter
            = new CallHistoryDisplayItemsFilter();

    /**
     * In debug builds, creating this view while the profile has call history disabled throws at
     * once; release builds skip the check.
     */
    public CallHistoryView(Context context) {
        super(context);

        if (AGEphoneProfile.isDebug()) {
            if (AGEphoneProfile.useCallHistory() == false) {
                throw new RuntimeException();
            }
        }
    }

    /**
     * Same debug-only check as the single-argument constructor; this is the constructor used when
     * the view is inflated from XML.
     */
    public CallHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (AGEphoneProfile.isDebug()) {
            if (AGEphoneProfile.useCallHistory() == false) {
                throw new RuntimeException();
            }
        }
    }

    /**
     * Looks up the child views, loads the localized filter names and installs the filter and sort
     * listeners; the adapter and context menu come later in initialize.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // get a reference to the view components
        callHistoryList = (CustomListView) UserInterface.findSubViewWithAssertion(this,
                R.id.CallHistoryViewList);
        backgroundProgressLayer = (BackgroundProgressLayer) UserInterface
                .findSubViewWithAssertion(this, R.id.ProgressLayer);
        filterSwitch = (StateSwitcher) UserInterface.findSubViewWithAssertion(this,
                R.id.CallHistoryViewFilterSwitch);
        sortHistoryItem = (CustomButton) UserInterface.findSubViewWithAssertion(this,
                R.id.CallHistoryViewSort);

        filterNameIncoming = StringFormatter
                .getString(R.string.call_history_filter_name_incoming);
        filterNameOutgoing = StringFormatter
                .getString(R.string.call_history_filter_name_outgoing);
        filterNameRecording = StringFormatter
                .getString(R.string.call_history_filter_name_recording);

        filterSwitch.setOnFilterChangedListener(
                new StateSwitcher.OnStateChangedListener() {
                    public void onStateChanged() {
                        String currentState = filterSwitch.getCurrentState();
                        // Example: state "Incoming" sets direction INCOMING and clears recording
                        // conditions; "Recording" admits CALL_RECORDING and ANSWERING_MACHINE and
                        // clears the direction; any other state clears both, so every item passes.
                        if (filterNameIncoming.equals(currentState)) {
                            callHistoryDisplayItemsFilter.clearRecordingTypeConditions();
                            callHistoryDisplayItemsFilter
                                    .setCallDirectionCondition(CallDataProvider.CallDirection.INCOMING);
                        } else if (filterNameOutgoing.equals(currentState)) {
                            callHistoryDisplayItemsFilter.clearRecordingTypeConditions();
                            callHistoryDisplayItemsFilter
                                    .setCallDirectionCondition(CallDataProvider.CallDirection.OUTGOING);
                        } else if (filterNameRecording.equals(currentState)) {
                            callHistoryDisplayItemsFilter.setRecordingTypeConditions(
                                    CallHistoryDisplayItem.RecordingType.CALL_RECORDING,
                                    CallHistoryDisplayItem.RecordingType.ANSWERING_MACHINE
                            );
                            callHistoryDisplayItemsFilter.clearCallDirectionCondition();
                        } else {
                            callHistoryDisplayItemsFilter.clearCallDirectionCondition();
                            callHistoryDisplayItemsFilter.clearRecordingTypeConditions();
                        }
                        // False means no database query: only the cached items are filtered again,
                        // since a filter change does not alter the underlying history.
                        doAsyncLoadToCallHistoryItems(false);

                        // The default colour is set first so that a missing current profile still
                        // leaves a valid colour before the font update below.
                        themeColorId = R.color.profile_default_theme_color;
                        try {
                            ManagedLog.d(LOG_TAG, "onFinishInflate");
                            themeColorId = SettingsProfileRepository.getCurrentProfile().getProfileThemeColorId();
                        } catch (ObjectNotAccessibleException e) {
                            ErrorManager.handleKnownException(
                                    ErrorManager.KnownIssueType.NO_CURRENT_PROFILE_IN_CALL_HISTORY_VIEW_ON_STATE_CHANGED,
                                    ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
                        }
                        // Only font colours change here, because a filter change moves the
                        // selection but does not alter the button backgrounds.
                        updateHeaderChildItemsFontColor();
                    }
                }

        );

        sortHistoryItem.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // Toggles between the two date orders and sets the button text to the
                        // newly chosen order; any other SortType leaves the order and label as
                        // they are but still reloads.
                        switch (currentSortType) {
                            case DATE_DESC:
                                sortHistoryItem.setText(StringFormatter
                                        .getString(R.string.history_header_order_asc));
                                currentSortType = CallHistoryDisplayItem.SortType.DATE_ASC;
                                break;
                            case DATE_ASC:
                                sortHistoryItem.setText(StringFormatter
                                        .getString(R.string.history_header_order_desc));
                                currentSortType = CallHistoryDisplayItem.SortType.DATE_DESC;
                                break;
                        }

                        // True forces a fresh retrieval, because the order is applied by the
                        // accessor query rather than by the filter.
                        doAsyncLoadToCallHistoryItems(true);
                    }
                }

        );
    }

    /**
     * Must run after inflation, since it uses callHistoryList, and before onViewOpen and
     * registerSubViews, which rely on the observer and the host reference created here; the
     * adapter starts with an empty list until the first load.
     */
    public void initialize(Context context, HistoryHostView historyHostView) {

        callHistoryListAdapter = new CallHistoryViewListAdapter(context,
                new LinkedList<CallHistoryDisplayItem>()
        );

        callHistoryList.setAdapter(callHistoryListAdapter);

        contextMenuCallString = StringFormatter.getString(R.string.call);
        contextMenuCreateContactString = StringFormatter.getString(R.string.create_contact);
        contextMenuOpenContactString = StringFormatter.getString(R.string.open_contact);
        contextMenuPlayRecordingString = StringFormatter.getString(R.string.play_recording);
        contextMenuDeleteRecordingString = StringFormatter.getString(R.string.delete_recording);
        contextMenuShareRecordingString = StringFormatter.getString(R.string.share_recording);

        contextMenuDeleteItemString = StringFormatter.getString(R.string.delete_item);

        contextMenuDeleteAllString = StringFormatter.getString(R.string.delete_all);
        contextMenuShareString = StringFormatter.getString(R.string.share);
        contextMenuReachabilityLogString = StringFormatter.getString(R.string.reachability_log);

        UserInterface
                .registerForContextMenu(callHistoryList, new ContextMenuHandler() {
                    public void onCreateContextMenu(ContextMenu menu, View v,
                                                    ContextMenu.ContextMenuInfo menuInfo) {
                        // retrieve the context menu for the call history item
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                        // info.position indexes the adapter's currently loaded, filtered list, not
                        // the full history.
                        CallHistoryDisplayItem item = callHistoryListAdapter.getItem(info.position);
                        // The contact lookup by number runs on the UI thread; the header shows the
                        // contact's name when one is found and the raw number otherwise.
                        ContactInfo contactInfo = ContactAccessor
                                .loadContactInfoByPhoneNumber(item.getRemoteNumber());
                        if (contactInfo.isValid()) {
                            menu.setHeaderTitle(contactInfo.getDisplayName());
                        } else {
                            menu.setHeaderTitle(item.getRemoteNumber());
                        }
                        menu.add(Menu.NONE, CONTEXT_MENU_CALL_CONTACT, Menu.NONE,
                                contextMenuCallString);

                        // On a settings read failure a warning is logged and the mode falls back
                        // to BOTH, which hides the delete item since deletion is offered only in
                        // OWN mode.
                        SipGeneralSettings.CallHistoryMode callHistoryMode;
                        try{
                            callHistoryMode = SipGeneralSettings.CallHistoryMode
                                    .safeValueOf(ApplicationBase.getSettingsAccessor().readCurrentProfileStringValue(
                                            SettingPaths.ProfileSettingPath.GENERAL_CALL_HISTORY_MODE));
                        } catch (Exceptions.SettingBaseException e){
                            ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
                            callHistoryMode = SipGeneralSettings.CallHistoryMode.BOTH;
                        }

                        if (AGEphoneProfile.enableCallHistoryDeletion()
                                && callHistoryMode == SipGeneralSettings.CallHistoryMode.OWN) {
                            menu.add(Menu.NONE, CONTEXT_MENU_DELETE_ITEM, Menu.NONE,
                                    contextMenuDeleteItemString
                            );
                        }

                        // Contact entries are offered only with the system address book: "create"
                        // when no contact matches and editing is allowed, "open" when one matches.
                        if (AGEphoneProfile.useCustomAddressBook() == false) {
                            if (contactInfo.isValid() == false) {
                                if (AGEphoneProfile.canEditAddressBook()) {
                                    menu.add(Menu.NONE, CONTEXT_MENU_CREATE_CONTACT, Menu.NONE,
                                            contextMenuCreateContactString
                                    );
                                }
                            } else {
                                menu.add(Menu.NONE, CONTEXT_MENU_OPEN_CONTACT, Menu.NONE,
                                        contextMenuOpenContactString
                                );
                            }
                        }

                        // Play, delete and share of a recording appear only when the item has a
                        // recording type other than NONE.
                        if (item.getRecordingType() != CallHistoryDisplayItem.RecordingType.NONE) {
                            menu.add(Menu.NONE, CONTEXT_MENU_PLAY_RECORDING, Menu.NONE,
                                    contextMenuPlayRecordingString
                            );
                            menu.add(Menu.NONE, CONTEXT_MENU_DELETE_RECORDING, Menu.NONE,
                                    contextMenuDeleteRecordingString
                            );
                            menu.add(Menu.NONE, CONTEXT_MENU_SHARE_RECORDING, Menu.NONE,
                                    contextMenuShareRecordingString
                            );
                        }

                        // Added by title resource alone, so its item id is Menu.NONE; selecting it
                        // reaches the default return of false.
                        menu.add(R.string.cancel);
                    }

                    // The outer switch collects all of this view's ids so the menu info and
                    // history item are resolved once; the inner switch then dispatches, and true
                    // marks the item as handled.
                    public boolean onContextItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case CONTEXT_MENU_CALL_CONTACT:
                            case CONTEXT_MENU_CREATE_CONTACT:
                            case CONTEXT_MENU_OPEN_CONTACT:
                            case CONTEXT_MENU_DELETE_ITEM:
                            case CONTEXT_MENU_PLAY_RECORDING:
                            case CONTEXT_MENU_DELETE_RECORDING:
                            case CONTEXT_MENU_SHARE_RECORDING:

                                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                                        .getMenuInfo();
                                CallHistoryDisplayItem callHistoryDisplayItem = callHistoryListAdapter
                                        .getItem(info.position);
                                switch (item.getItemId()) {
                                    case CONTEXT_MENU_CALL_CONTACT:
                                        GlobalClassAccess.getCallManager()
                                                .call(callHistoryDisplayItem.getRemoteNumber());
                                        break;
                                    case CONTEXT_MENU_CREATE_CONTACT:
                                        ContactAccessor.openCreateContactActivity(
                                                GlobalClassAccess.getMainActivity().getDisplayContext(),
                                                callHistoryDisplayItem.getRemoteNumber());
                                        break;
                                    case CONTEXT_MENU_OPEN_CONTACT:
                                        ContactInfo contactInfo = ContactAccessor
                                                .loadContactInfoByPhoneNumber(callHistoryDisplayItem.getRemoteNumber());
                                        // The contact is looked up again because it may have
                                        // changed since the menu was built; opening needs both a
                                        // valid contact and a URI, otherwise only a warning is
                                        // logged.
                                        if (contactInfo.isValid() && contactInfo.getContactUri() != null) {
                                            ContactAccessor.openEditContactActivity(
                                                    GlobalClassAccess.getMainActivity().getDisplayContext(),
                                                    contactInfo.getContactUri());
                                        } else {
                                            ManagedLog.w(LOG_TAG, "Cannot edit contact, invalid contact info in use");
                                        }
                                        break;
                                    case CONTEXT_MENU_DELETE_ITEM:
                                        // The recording file is deleted before the history entry,
                                        // while the item still carries its path.
                                        FileUtils.deleteFile(callHistoryDisplayItem.getRecordingFile());
                                        CallHistoryAccessor.deleteHistoryItem(callHistoryDisplayItem);
                                        break;
                                    case CONTEXT_MENU_PLAY_RECORDING:
                                        CallHistoryView.this.playRecording(callHistoryDisplayItem);
                                        break;
                                    case CONTEXT_MENU_DELETE_RECORDING:
                                        // Only the file is removed and the history entry stays; a
                                        // full reload is requested directly because the change is
                                        // on disk, not in the history data.
                                        FileUtils.deleteFile(callHistoryDisplayItem.getRecordingFile());
                                        CallHistoryView.this.onCallHistoryChanged();
                                        break;
                                    case CONTEXT_MENU_SHARE_RECORDING:
                                        CallHistoryView.this.shareRecording(callHistoryDisplayItem);
                                        break;
                                }
                                return true;
                        }
                        return false;
                    }

                    // Nothing is held while the menu is open, so closing needs no cleanup.
                    public void onContextMenuClosed(Menu menu) {
                    }
                }

        );

        callHistoryList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    /**
                     * onClick listener for items of the call history.
                     * Will place phone call if one-click dialing is enabled, otherwise the context menu for the clicked item
                     * will be shown.
                     */
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        // Negative positions are ignored without any message.
                        if (position >= 0) {
                            CallHistoryDisplayItem item = callHistoryListAdapter.getItem(position);
                            // A null item means the list changed after it was drawn; the click is
                            // reported as an error instead of placing a call.
                            if (item != null) {
                                if (AGEphoneProfile.enableOneClickDialFromHistory()) {
                                    if (item.getRecordingType() == CallHistoryDisplayItem.RecordingType.NONE) {
                                        // no recording available - place call
                                        GlobalClassAccess.getCallManager().call(item.getRemoteNumber());
                                    } else {
                                        // play call recording
                                        playRecording(item);
                                    }
                                } else {
                                    UserInterface.openContextMenu(view);
                                }
                            } else {
                                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG,
                                        "history item is not available anymore, cannot place call");
                            }
                        }
                    }
                }
        );

        // new Handler() binds to the Looper of the thread running initialize, so onChange is
        // delivered there; every change causes a full requery.
        callHistoryObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                onCallHistoryChanged();
            }
        };

        // Registered once here and removed in onViewClose.
        SettingsProfileRepository.registerCurrentSettingsProfileChangedListener(this);

        // Stored weakly so the host can be released while this view still exists.
        historyHostViewReference = new WeakReference<HistoryHostView>(historyHostView);
    }

    /**
     * Resolves the recording path, opens it in an external audio viewer and marks the item as
     * listened to. A reload follows both success and an exception, but the early return for a
     * missing file skips it.
     */
    private void playRecording(CallHistoryDisplayItem callHistoryDisplayItem) {
        try {
            String argumentFileRecording = new String(callHistoryDisplayItem.getRecordingFile());

            ReturnParameters.BooleanReturnParameter isFolder = new ReturnParameters.BooleanReturnParameter(false);
            ReturnParameters.StringReturnParameter fileSubstitute = new ReturnParameters.StringReturnParameter("");
            // check if required file exists. If not, try falling back.
            boolean fileRecordingExists = FileUtils.doesRecordingFileExist(argumentFileRecording, isFolder, fileSubstitute);
            // Example: the stored path is not found but FileUtils reports it as a folder; the
            // substitute path it supplies is then used and counted as existing without a second
            // check.
            if (fileRecordingExists == false && isFolder.get())  {
                fileRecordingExists = true;
                argumentFileRecording = fileSubstitute.get();
            }

            // double check if required file (or folder) exists now.
            if (fileRecordingExists == false) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "File for playback does not exist (%s)", argumentFileRecording);
                return;
            }

            ManagedLog.d(LOG_TAG, "Playing recording \""+argumentFileRecording+"\"");
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File(argumentFileRecording);
            // Uri.fromFile yields a file URI, and the audio wildcard type lets the system pick any
            // matching player.
            intent.setDataAndType(Uri.fromFile(file), "audio/*");
            GlobalClassAccess.getMainActivity().startActivity(intent);

            // the user did listen to the recording - raise flag
            CallHistoryAccessor.raiseUserDidListenToRecordingFlag(callHistoryDisplayItem);

        } catch (Exception e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG,
                    "Could not play recording: %s", e.getMessage());
        }
        // in any case, the state should now be updated and shown properly.
        onCallHistoryChanged();
    }

    /**
     * Uses the same path resolution as playRecording, then shares the file with a subject and a
     * message naming the number and call date. Failures are only logged and no reload follows.
     */
    private void shareRecording(CallHistoryDisplayItem callHistoryDisplayItem) {
        try {
            String argumentFileRecording = new String(callHistoryDisplayItem.getRecordingFile());

            ReturnParameters.BooleanReturnParameter isFolder = new ReturnParameters.BooleanReturnParameter(false);
            ReturnParameters.StringReturnParameter fileSubstitute = new ReturnParameters.StringReturnParameter("");
            // check if required file exists. If not, try falling back.
            boolean fileRecordingExists = FileUtils.doesRecordingFileExist(argumentFileRecording, isFolder, fileSubstitute);
            if (fileRecordingExists == false && isFolder.get())  {
                fileRecordingExists = true;
                argumentFileRecording = fileSubstitute.get();
            }
            // check if required file (or folder) exists now.
            if (fileRecordingExists == false) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "File to share does not exist (%s)", argumentFileRecording);
                return;
            }

            Uri uri = FileUtils.getUriForFile(argumentFileRecording);
            String subject = StringFormatter.getString(R.string.share_recording_subject);
            String title = StringFormatter.getString(R.string.share_recording_title);
            // The pattern comes from a localized resource, while Locale.US fixes the month and day
            // names the formatter prints.
            SimpleDateFormat sdf = new SimpleDateFormat(StringFormatter.getString(R.string.date_time_format_string), Locale.US);
            String formattedDate = sdf.format(callHistoryDisplayItem.getDate());

            String message = StringFormatter.getString(R.string.share_recording_message_format, callHistoryDisplayItem.getRemoteNumber(), formattedDate);

            ManagedLog.d(LOG_TAG, "Sharing recording \""+argumentFileRecording+"\"");
            // The multiple-send action carries one stream URI in a list next to the text extras.
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(uri);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            // Opened through a chooser under the share-recording request code, so the result is
            // routed by ActivityResultManager.
            GlobalClassAccess.getMainActivity().getActivity().startSafeActivityForResult(Intent.createChooser(intent, title),
                    ActivityResultManager.ACTIVITYRESULT_REQUESTCODE_SHARE_RECORDING);

        } catch (Exception e) {
            ManagedLog.e(LOG_TAG, "Could not share recording: " + e.getMessage());
        }
    }

    /**
     * The passed holder is ignored; the host's reachability view is registered as this view's
     * subview, which needs initialize to have run and the host to still exist.
     */
    public void registerSubViews(SocketViewInterface viewHolder) {
        ViewHierarchyController
                .registerSubView(this, historyHostViewReference.get().getSubViewReachability());
    }

    /**
     * Non-null while a load task is pending; cleared in onPostExecute and by the shutdown
     * callback, and read to decide between starting a task and flagging a rerun.
     */
    private AsyncTask<Void, Void, List<CallHistoryDisplayItem>> asyncItemRetrievalTaskOrNull = null;

    /**
     * Starts a load task when none is pending, otherwise sets rerunAsyncTask. Example: a filter
     * change arrives during a requery; the flag is set, and when the task ends one more load runs
     * with requery true, even though the waiting request asked for false. Several requests during
     * one run collapse into a single rerun.
     */
    private void doAsyncLoadToCallHistoryItems(final boolean requery) {

        if (asyncItemRetrievalTaskOrNull != null)
        // task to retrieve call history items is already running, will reschedule
        {
            ManagedLog.d(LOG_TAG, "task to retrieve call history items is already running, will reschedule...");
            rerunAsyncTask = true;
        } else {
            // subscribe to activity callbacks to cancel task in the end
            GlobalClassAccess.getMainActivity().addShutdownCallback(activityShutdownCallback);

            asyncItemRetrievalTaskOrNull = new AsyncTask<Void, Void, List<CallHistoryDisplayItem>>() {
                @Override
                protected void onPreExecute() {
                    // The progress layer is hidden only when a result arrives; after a failed load
                    // it stays visible until a later successful load or onViewClose.
                    backgroundProgressLayer.setVisibilityWithFading(View.VISIBLE);
                }

                @Override
                protected List<CallHistoryDisplayItem> doInBackground(Void... params) {
                    // collect the call history items
                    List<CallHistoryDisplayItem> result = null;

                    try {
                        if (requery) {
                            // Replaces the cached array that later filter-only loads reuse, so a
                            // requery refreshes both the order and the data.
                            callHistoryItems = CallHistoryAccessor
                                    .retrieveCallHistoryDisplayItems(currentSortType);
                        }

                        // A cancelled task skips filtering and returns null, so onPostExecute
                        // leaves the list unchanged.
                        if (!isCancelled()) {
                            result = callHistoryDisplayItemsFilter.getFilteredList(callHistoryItems);
                        }

                    } catch (NotInitializedException ex) {
                        ManagedLog.w(LOG_TAG, "Could not complete history retrieval operation");
                        ex.printStackTrace();
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(List<CallHistoryDisplayItem> result) {
                    // Cleared before the rerun check, so the recursive call below starts a new
                    // task instead of setting the flag again.
                    asyncItemRetrievalTaskOrNull = null; // task has been completed

                    if (result != null) { // might be null if an error occurred
                        callHistoryListAdapter.reload(result);
                        backgroundProgressLayer.setVisibilityWithFading(View.GONE);
                    }

                    // A pending rerun restarts the chain and keeps the shutdown callback
                    // registered; otherwise the chain is over and the callback is removed.
                    if (rerunAsyncTask) {
                        rerunAsyncTask = false;
                        // rerun task
                        ManagedLog.d(LOG_TAG, "task to retrieve call history items finished but was requested to run again");
                        doAsyncLoadToCallHistoryItems(true); // requery
                    } else {
                        GlobalClassAccess.getMainActivity().removeShutdownCallback(activityShutdownCallback);
                    }
                }
            };

            // Reset just before starting, so only requests arriving while this task runs cause a
            // rerun.
            rerunAsyncTask = false;
            //noinspection unchecked
            asyncItemRetrievalTaskOrNull.execute((Void[]) null);
        }
    }

    /**
     * Set when a load is requested while another is pending; read and reset in onPostExecute and
     * cleared by the shutdown callback so no follow-up load starts.
     */
    private boolean rerunAsyncTask = false;

    /**
     * On activity shutdown, blocks the calling thread for up to 1000 ms waiting for the pending
     * load. On timeout it cancels without interrupting, which makes doInBackground skip filtering
     * once it checks isCancelled. The reference is cleared in every case and the rerun flag is
     * reset first, so no further load is chained.
     */
    private AGEphone.ShutdownCallback activityShutdownCallback = new AGEphone.ShutdownCallback() {

        @Override
        public void onActivityShutdown() {
            if (asyncItemRetrievalTaskOrNull != null) {
                rerunAsyncTask = false;

                // wait 1 sec
                try {
                    ManagedLog.i(LOG_TAG, "waiting till final task finished");
                    // Interrupted or failed waits are only printed; the reference is still cleared
                    // below.
                    asyncItemRetrievalTaskOrNull.get(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    ManagedLog.i(LOG_TAG, "waiting timed out, canceling task");
                    e.printStackTrace();
                    asyncItemRetrievalTaskOrNull.cancel(false);
                }

                asyncItemRetrievalTaskOrNull = null;
            }
        }
    };

    /**
     * Attaches the call log observer and the contact listener, starts a requery, clears a
     * notification, opens the filter switch and applies the current profile's theme colour;
     * onGetFocus also routes here.
     */
    public void onViewOpen() {
        CallHistoryAccessor.registerObserver(callHistoryObserver);

        ContactAccessor.addChangeListener(this);

        onCallHistoryChanged();

        // Clear the notification with id 1
        NotificationManager notificationManager = (NotificationManager) ApplicationBase
                .getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

        filterSwitch.onViewOpen();

        // Default colour first, so a missing current profile still yields a usable colour for the
        // header update.
        themeColorId = R.color.profile_default_theme_color;
        try {
            themeColorId = SettingsProfileRepository.getCurrentProfile().getProfileThemeColorId();
        } catch (ObjectNotAccessibleException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e.getMessage());
            e.printStackTrace();
        }

        updateHeaderChildItemViews();
    }

    /**
     * Tints the sort button's text and background with the theme colour; the background drawable
     * is filtered in place with SRC_ATOP and set back through the API 16 call or its older
     * equivalent.
     */
    @SuppressLint("NewApi")
    private void updateSortHistoryItemColor() {
        int themeColor = getResources().getColor(themeColorId);
        sortHistoryItem.setTextColor(themeColor);
        Drawable buttonBackgroundDrawable = sortHistoryItem.getBackground();
        buttonBackgroundDrawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        if(DeviceInfo.supportsApiLevel(16)){
            sortHistoryItem.setBackground(buttonBackgroundDrawable);
        }
        else {
            sortHistoryItem.setBackgroundDrawable(buttonBackgroundDrawable);
        }
    }

    /**
     * Each filter button needs a non-null tag equal to its state name. The selected button gets
     * the header background colour and the others get the theme colour, which sets the selection
     * apart.
     */
    private void updateHeaderChildItemFontColor(Button headerChildItem){
        String currentFilterStatus = filterSwitch.getCurrentState();
        if(headerChildItem.getTag().equals(currentFilterStatus)){
            headerChildItem.setTextColor(getResources().getColor(R.color.view_header_background));
        }
        else {
            headerChildItem.setTextColor(getResources().getColor(themeColorId));
        }
    }

    /**
     * Tints a filter button's background with the theme colour in the same way as the sort button.
     */
    @SuppressLint("NewApi")
    private void updateHeaderChildItemBackground(Button headerChildItem) {
        int themeColor = getResources().getColor(themeColorId);
        Drawable buttonBackgroundDrawable = headerChildItem.getBackground();
        buttonBackgroundDrawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        if(DeviceInfo.supportsApiLevel(16)){
            headerChildItem.setBackground(buttonBackgroundDrawable);
        }
        else {
            headerChildItem.setBackgroundDrawable(buttonBackgroundDrawable);
        }
    }

    /**
     * Updates fonts only, for selection changes where the backgrounds keep their colour.
     */
    private void updateHeaderChildItemsFontColor(){
        // Every child of the filter switch must be a Button, or the cast fails.
        for(int itemIndex = 0; itemIndex < filterSwitch.getChildCount(); itemIndex++) {
            Button filterSwitchButton = (Button) filterSwitch.getChildAt(itemIndex);
            updateHeaderChildItemFontColor(filterSwitchButton);
        }
    }

    /**
     * Full recolour of all filter buttons, fonts and backgrounds, plus the sort button; used on
     * open and on profile change, where the theme colour itself may differ.
     */
    private void updateHeaderChildItemViews() {
        ManagedLog.d(LOG_TAG, "updateHeaderItemViews");
        for(int itemIndex = 0; itemIndex < filterSwitch.getChildCount(); itemIndex++)
        {
            Button filterSwitchButton = (Button) filterSwitch.getChildAt(itemIndex);
            updateHeaderChildItemBackground(filterSwitchButton);
            updateHeaderChildItemFontColor(filterSwitchButton);
        }
        updateSortHistoryItemColor();
    }

    /**
     * Reverses the registrations of onViewOpen and removes the profile listener that initialize
     * registered, so no reloads or recolours run while the view is closed; the progress layer is
     * hidden at once.
     */
    public void onViewClose() {
        CallHistoryAccessor.unregisterObserver(callHistoryObserver);

        ContactAccessor.removeChangeListener(this);

        backgroundProgressLayer.setVisibility(View.GONE, true);

        SettingsProfileRepository.unregisterCurrentSettingsProfileChangedListener(this);
    }

    /**
     * Delete all needs deletion enabled and a non-empty list, share needs a non-empty list, and
     * the reachability log entry is always added. The counts come from the adapter, so an empty
     * filtered list hides both delete and share.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // create delete all item
        if (AGEphoneProfile.enableCallHistoryDeletion() &&
                (callHistoryListAdapter.getCount() > 0)) {
            MenuItem item = menu.add(contextMenuDeleteAllString);
            item.setIcon(UserInterface.getResourceIdInCurrentTheme(R.attr.iconMenuItemDeleteAll));

            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                public boolean onMenuItemClick(MenuItem item) {
                    InteractionMonitoring.interactionEntry(LOG_TAG,
                            InteractionMonitoring.InteractionSource.USER,
                            "Options menu delete item was activated");

                    // Nothing is deleted until the dialog is confirmed. The whole history is
                    // deleted only if call history is in use; the recordings are removed either
                    // way.
                    DeleteConfirmatonDialog deleteDialog = new DeleteConfirmatonDialog(
                            new DeleteConfirmatonDialog.DeleteConfirmatonDialogListener() {

                                public void onDeletionConfirmed() {
                                    if (AGEphoneProfile.useCallHistory()) {
                                        CallHistoryAccessor.deleteCompleteHistory();
                                    } else {
                                        ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG,
                                                "Call history is not in use!");
                                    }

                                    // delete all call recordings as well (only files supposed to be recordings)
                                    try {
                                        CurrentGeneralSettings currentGeneralSettings = new CurrentGeneralSettings(
                                                ApplicationBase.getSettingsAccessor());
                                        String recordingFolder = currentGeneralSettings.getWriteableFilePath();
                                        // Example: a folder holding a.wav, b.wav,
                                        // answering_machine_announce.wav and notes.txt loses a.wav
                                        // and b.wav only. Any exception here is logged and the
                                        // history deletion still stands.
                                        FileUtils.deleteAllFilesOfExtensionInFolder(
                                                recordingFolder,
                                                ".wav",
                                                new String[]{"answering_machine_announce.wav"}
                                        );
                                    } catch (Exception e) {
                                        ManagedLog.e(LOG_TAG, "Error deleting recordings.");
                                    }

                                }
                            }
                    );
                    deleteDialog.show();

                    InteractionMonitoring.interactionExit(LOG_TAG,
                            InteractionMonitoring.InteractionSource.USER);

                    return true;
                }
            });
        }

        // Only add "share history" option if we actually have history
        if (callHistoryListAdapter.getCount() > 0) {
            MenuItem item = menu.add(contextMenuShareString);
            item.setIcon(android.R.drawable.ic_menu_share);

            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                public boolean onMenuItemClick(MenuItem item) {

                    // The shared text comes from the adapter, so it holds only the items the
                    // current filter and order show, not the whole history.
                    AsyncTask<Void, Void, Void> historyShareTask =
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected void onPreExecute() {
                                    backgroundProgressLayer.setVisibilityWithFading(View.VISIBLE);
                                }

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Build intent for sharing
                                    String subject = StringFormatter.getString(R.string.share_history_subject);
                                    String title = StringFormatter.getString(R.string.share_history_title);

                                    Intent intent = new Intent(
                                            android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                    intent.putExtra(Intent.EXTRA_TEXT,
                                            callHistoryListAdapter.retrieveAllItemsAsString()
                                    );
                                    GlobalClassAccess.getMainActivity().getActivity().startSafeActivityForResult(Intent.createChooser(intent, title),
                                            ActivityResultManager.ACTIVITYRESULT_REQUESTCODE_SHARE_HISTORY);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    backgroundProgressLayer.setVisibilityWithFading(View.GONE);
                                }
                            };

                    //noinspection unchecked
                    historyShareTask.execute((Void[]) null);

                    return true;
                }
            });
        }

        MenuItem item = menu.add(contextMenuReachabilityLogString);
        item.setIcon(UserInterface.getResourceIdInCurrentTheme(R.attr.iconMenuItemEventLog));

        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Options menu change to reachability log item was activated");
                // The host is looked up through UserInterface rather than the weak reference; if
                // it is null the click does nothing beyond the monitoring calls.
                HistoryHostView historyHostView = UserInterface.getHistoryHostView();
                if (historyHostView != null) {
                    historyHostView.changeToSubView(UserInterface.getHistoryHostView().getSubViewReachability());
                }
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                return true;
            }
        });

        return true;
    }

    /**
     * Returns false because every options item handles clicks through its own listener.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Every change source (observer, contacts, recording actions) ends here and triggers a full
     * requery.
     */
    public void onCallHistoryChanged() {
        doAsyncLoadToCallHistoryItems(true);
    }

    public void registerViewHierarchy() {
    }

    /**
     * Gaining focus is handled like opening the view, so the observers are registered again and
     * the list reloads.
     */
    public void onGetFocus() {
        onViewOpen();
    }

    /**
     * Losing focus is handled like closing the view, so the observers are detached until focus
     * returns.
     */
    public void onLoseFocus() {
        onViewClose();
    }

    public boolean handleSettingsHeaderDoneButtonPressed() {
        return false;
    }

    /**
     * Only identifier 0, meaning this view itself, is accepted; any other value throws.
     */
    public void openSubView(int subViewIdentifier) throws IndexOutOfBoundsException {
        // this view does not provide any subviews!

        if (subViewIdentifier == 0) {
            return;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Contact edits lead to a full requery through the same path as call log changes.
     */
    public void onContactsChange(boolean selfChange) {
        onCallHistoryChanged();
    }

    /**
     * A null new profile is ignored and the previous theme colour stays in place.
     */
    @Override
    public void onCurrentSettingsProfileChanged(SettingsProfile oldCurrentSettingsProfile, SettingsProfile newCurrentSettingsProfile) {
        if (newCurrentSettingsProfile != null) {
            ManagedLog.d(LOG_TAG, "onCurrentSettingsProfileChanged");
            themeColorId = newCurrentSettingsProfile.getProfileThemeColorId();
            updateHeaderChildItemViews();
        }
    }
}
