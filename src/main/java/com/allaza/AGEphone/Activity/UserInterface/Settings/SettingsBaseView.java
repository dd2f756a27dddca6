/*
 * Shows a settings panel that trims its inflated layout to a profile button, a profile spinner or
 * a plain single-profile area, and wires a reconnect button, a speaker toggle and microphone and
 * speaker volume seek bars. onFinishInflate validates and prunes the layout. initialize(context)
 * must then run before the view is opened, because it builds the snap ranges, the VolumeLevel
 * mappings and the toasts that loadFromStorage and the seek bar callbacks use. Volumes move from
 * global settings to seek bar positions through VolumeLevel, and are written back only when a
 * position changed since the last load or save. While attached, the view listens to profile,
 * conversation, service and billing events: a ViewAnimator switches between the profile area and
 * the speaker button, and profile switches or reconnects lock buttons until a matching restart
 * result arrives.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ViewAnimator;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver;
import com.allaza.AGEphone.Activity.ActivityResultManager;
import com.allaza.AGEphone.Activity.ConversationManager;
import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomSpinner;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.MappedCustomSpinner;
import com.allaza.AGEphone.Activity.UserInterface.Various.ResetSettingsDialog;
import com.allaza.AGEphone.Activity.UserInterface.Various.SpeakerToast;
import com.allaza.AGEphone.Activity.UserInterface.Various.VolumeToast;
import com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy.BaseViewInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy.SocketViewInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.InAppPurchase.PurchaseConnector;
import com.allaza.AGEphone.InAppPurchase.PurchaseItemChangeListeners;
import com.allaza.AGEphone.LogReader.LogReader;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.Path.SettingsPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsBaseView extends LinearLayout implements SettingsView.SettingsSubViewInterface, SeekBar.OnSeekBarChangeListener, BaseViewInterface, PurchaseItemChangeListeners.BillingSupportedChangeListener, ConversationManager.ConversationStateListener, SettingsProfileRepository.CurrentSettingsProfileChangedListener, ConversationManager.ConversationFilterChangedCallback, SettingsProfileRepository.GeneralSettingsProfileChangeListener, ActivityBroadcastReceiver.ServiceEventCallback {
    private final static String LOG_TAG = "SettingsBaseView";

    private final static String IN_APP_PURCHASE_LOG_TAG = "IN_APP_PURCHASE";

    /**
     * Child indices of the ViewAnimator that onFinishInflate checks against the layout.
     * onAttachedToWindow and the conversation callbacks pass the literals 1 and 0, which match
     * these.
     */
    private static final int CHILD_ID_SWITCH_PROFILE_LAYOUT = 0;
    private static final int CHILD_ID_SWITCH_SPEAKER_LAYOUT = 1;


    /**
     * Arguments for the two VolumeLevel mappings built in initialize. Speaker and microphone share
     * the base position, the maximum and the level size, and differ only in their boost.
     */
    private static final int VOLUME_LEVEL_SIZE = 5;
    private static final float SPEAKER_BOOST = 18;
    private static final float MICROPHONE_BOOST = 58;
    private static final int VOLUME_PROGRESS_MAX = 100;
    private static final int VOLUME_PROGRESS_BASE = 50;


    /**
     * Non-null only when profile management is disabled and more than one profile exists.
     * profileManagementButtonOrNull is non-null only when management is enabled, so at most one of
     * the two is ever set.
     */
    private MappedCustomSpinner<ProfileUniqueIdentifier, String> profileSelectionSpinnerOrNull = null;
    private Button profileManagementButtonOrNull = null;
    private View reconnectAccountButton;
    private ViewGroup profileManagementLayoutGroup;
    private ViewAnimator switchProfileOrSwitchSpeakerSelector;
    private Button buttonSwitchSpeaker;
    /**
     * Set by setLockedStateForButtonsThatCauseLibraryRestart. It is read by
     * updateVisibleProfileManagementData, so a refresh does not re-enable a locked reconnect
     * button, and by onServiceEvent, which only looks for the unlock event while this is true.
     */
    private boolean areButtonsThatReconnectAccountLocked = false;
    private SeekBar volumeSpeaker, volumeMicrophone;
    private VolumeToast volumeToast = null;
    private SpeakerToast speakerToast = null;


    private SettingsBaseViewDynamicButtons widgetDynamicButtons;

    /**
     * Filled in onFinishInflate with the request codes for the two setting buttons, index 0 and
     * index 1.
     */
    private int[] buttonActivityRequestCodes = new int[2];

    /**
     * Snap ranges rebuilt by initialize. setVolumeProgress walks them in insertion order and uses
     * the first range that contains the value.
     */
    private List<ProgressLevel> progressLevels = new LinkedList<ProgressLevel>();
    private VolumeLevel speakerVolumeLevel = null,
                micVolumeLevel = null;

    /**
     * Replaced in onConstruction by the resolved paths for the two volume settings. If resolution
     * throws, it stays this empty map, and the later get calls in load and save return null.
     */
    private Map<SettingPaths.GlobalSettingPath, IndexedPath> indexedPathIdCache = new HashMap<SettingPaths.GlobalSettingPath, IndexedPath>();


    /**
     * Seek bar positions as last loaded from or written to storage. saveVolumesToStorage compares
     * the current positions against these to skip writes that would change nothing.
     */
    private int lastStoredVolumeSpeakerProgressValue,
                lastStoredVolumeMicrophoneProgressValue;


    /**
     * Both constructors end in onConstruction, so the path cache is resolved whichever way the
     * view is created.
     */
    public SettingsBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onConstruction();
    }

    public SettingsBaseView(Context context) {
        super(context);
        onConstruction();

    }
    /**
     * Resolves the indexed paths of the microphone and speaker volume settings once, so
     * loadFromStorage and saveVolumesToStorage can fetch them from indexedPathIdCache by key.
     */
    private void onConstruction() {
        try {
            indexedPathIdCache = SettingsPath.getIndexedPaths(ApplicationBase.getSettingsAccessor(),
                    SettingPaths.GlobalSettingPath.VOLUME_MICROPHONE,
                    SettingPaths.GlobalSettingPath.VOLUME_SPEAKER);
        } catch (Exceptions.SettingBaseException e) {
            // Reported as critical. The cache is left empty, so every volume query and update
            // built later carries null paths.
            ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
        }
    }

    /**
     * Finds the fixed parts of the layout and throws a RuntimeException if their nesting is not as
     * expected. It then removes either the single-profile area or the management group, keeping
     * exactly one of button or spinner in the management case. After that it attaches the click
     * handlers, looks up the seek bars and the dynamic buttons widget, and finally registers this
     * view as listener of both seek bars. It runs before initialize, so the toasts and volume
     * mappings are still null at this point.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        profileManagementLayoutGroup = (ViewGroup)UserInterface.findSubViewWithAssertion(this, R.id.ProfileManagementGroup);

        switchProfileOrSwitchSpeakerSelector = (ViewAnimator) UserInterface.findSubViewWithAssertion(this, R.id.SwitchProfileOrSwitchSpeakerSelector);
        // The profile area must be child 0 and the speaker button must sit inside child 1;
        // setDisplayedChild elsewhere relies on this order.
        if (switchProfileOrSwitchSpeakerSelector.getChildAt(CHILD_ID_SWITCH_PROFILE_LAYOUT) != profileManagementLayoutGroup) {
            throw new RuntimeException("Invalid setup of setting base view");
        }
        if (switchProfileOrSwitchSpeakerSelector.getChildAt(CHILD_ID_SWITCH_SPEAKER_LAYOUT).findViewById(R.id.SettingsBaseViewSwitchSpeaker) == null) {
            throw new RuntimeException("Invalid setup of setting base view");
        }

        // Example: management disabled with one profile takes the else branch; management disabled
        // with three profiles takes this branch and keeps the spinner; management enabled keeps
        // the button whatever the profile count.
        if (AGEphoneProfile.enableSettingProfileManagement() || SettingsProfileRepository.getProfileCount() > 1) {
            // profile management allowed or multiple profiles available, remove the single profile layout
            final ViewGroup buttonAreaGroup = (ViewGroup)UserInterface.findSubViewWithAssertion(profileManagementLayoutGroup, R.id.ProfileManagementNotAllowedAndOnlyOneProfileAvailable);
            if (buttonAreaGroup.getParent() != profileManagementLayoutGroup) {
                throw new RuntimeException("Invalid setup of setting base view");
            }
            // The single-profile area must be a direct child of the group, because removeView only
            // detaches direct children; this is also why the parents are checked before each
            // removal.
            profileManagementLayoutGroup.removeView(buttonAreaGroup);

            final Button tempProfileManagementButton = (Button)UserInterface.findSubViewWithAssertion(profileManagementLayoutGroup, R.id.ProfileManagementButton);
            final CustomSpinner tempProfileSelectionSpinner = (CustomSpinner)UserInterface.findSubViewWithAssertion(profileManagementLayoutGroup, R.id.ProfileSelectionSpinner);
            final ViewGroup managementViewGroup = (ViewGroup)UserInterface.findSubViewWithAssertion(profileManagementLayoutGroup, R.id.ProfileManagementAllowedOrMultipleProfilesAvailableGroup);

            if (tempProfileManagementButton.getParent() != managementViewGroup) {
                throw new RuntimeException("Invalid setup of setting base view");
            }
            if (tempProfileSelectionSpinner.getParent() != managementViewGroup) {
                throw new RuntimeException("Invalid setup of setting base view");
            }

            // With management enabled the spinner is dropped and the button opens the management
            // sub view. Otherwise the spinner is wrapped in a MappedCustomSpinner, which is filled
            // later by refillProfileSpinner, and the button is dropped.
            if (AGEphoneProfile.enableSettingProfileManagement()) {
                profileManagementButtonOrNull = tempProfileManagementButton;

                managementViewGroup.removeView(tempProfileSelectionSpinner);
                profileSelectionSpinnerOrNull = null;
            }
            else {
                profileSelectionSpinnerOrNull = new MappedCustomSpinner<ProfileUniqueIdentifier, String>();
                profileSelectionSpinnerOrNull.initializeSpinner(tempProfileSelectionSpinner);

                profileManagementButtonOrNull = null;

                managementViewGroup.removeView(tempProfileManagementButton);
            }
        }
        else {
            // only one profile available and no management allowed, remove the selection fields
            final ViewGroup managementViewGroup = (ViewGroup)UserInterface.findSubViewWithAssertion(profileManagementLayoutGroup, R.id.ProfileManagementAllowedOrMultipleProfilesAvailableGroup);
            if (managementViewGroup.getParent() != profileManagementLayoutGroup) {
                throw new RuntimeException("Invalid setup of setting base view");
            }
            profileManagementLayoutGroup.removeView(managementViewGroup);
        }

        final View.OnClickListener profileManagementOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Profile management button activated");
                SettingsSubView.showSettingsSubView(R.layout.view_settings_profiles_management);
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        };
        // The handler is attached only when the button survived the pruning above.
        if (profileManagementButtonOrNull != null)
            profileManagementButtonOrNull.setOnClickListener(profileManagementOnClickListener);

        // Saves the volumes before reconnecting so the current seek bar positions are in storage
        // first. If conductReconnect reports success, the buttons are locked with causedByCall
        // false, which leaves the dynamic buttons unlocked. They stay locked until onServiceEvent
        // sees the matching restart result. ObjectNotAccessibleException from getCurrentProfile is
        // reported as a bug and leaves the lock unchanged.
        final View.OnClickListener reconnectAccountOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Reconnect account button activated");

                ManagedLog.v(LOG_TAG, "[VOLUME] onClick() saving the volume");
                saveVolume();

                try {
                    final boolean success = SettingsProfileRepository.getCurrentProfile().conductReconnect(true);
                    if (success) {
                        lockButtonsThatCauseLibraryRestart(false);
                    }
                } catch (ObjectNotAccessibleException e) {
                    ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
                }
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        };
        reconnectAccountButton = UserInterface.findSubViewWithAssertion(this, R.id.ReconnectAccountButton);
        reconnectAccountButton.setOnClickListener(reconnectAccountOnClickListener);

        // Sets the button text and the reconnect enabled state now that the button and the
        // reconnect view are known.
        updateVisibleProfileManagementData();

        // Unlike the other lookups, these use findViewById without an assertion, so a missing seek
        // bar only fails later, when it is first used.
        volumeSpeaker = (SeekBar)findViewById(R.id.SettingsBaseViewVolumeSpeaker);
        volumeMicrophone = (SeekBar)findViewById(R.id.SettingsBaseViewVolumeMicrophone);

        buttonSwitchSpeaker = (Button)UserInterface.findSubViewWithAssertion(this, R.id.SettingsBaseViewSwitchSpeaker);
        // Does nothing while no call is active. Otherwise it asks the service for the route
        // opposite to the one the audio manager currently reports: speakerphone on gives INTERNAL,
        // off gives EXTERNAL. speakerToast is created in initialize, so a press before initialize
        // would fail on it.
        buttonSwitchSpeaker.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Switch speaker button activated");

                final GlobalClassAccess.CallManagerInterface callManager = GlobalClassAccess.getCallManager();
                final CallStatus.OverallCallState overallCallState = callManager.getOverallCallState();
                if (overallCallState != CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE) {
                    final SipTypes.SpeakerRoute newSpeakerRoute;
                    // toggle between the internal and the external speaker
                    if (AGEphone.audioManager.isSpeakerphoneOn()) {
                        newSpeakerRoute = SipTypes.SpeakerRoute.INTERNAL;
                    } else {
                        newSpeakerRoute = SipTypes.SpeakerRoute.EXTERNAL;
                    }
                    GlobalClassAccess.getServiceConnector().sendSipManagerCommandSoundSetUserPreferredSpeakerRoute(newSpeakerRoute);

                    speakerToast.setGravity(Gravity.CENTER, 0, 0);
                    speakerToast.showSpeakerStatus(newSpeakerRoute);
                }

                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        });

        // The dynamic buttons widget receives the open and close notifications, the billing state
        // and the lock state from this view.
        widgetDynamicButtons = (SettingsBaseViewDynamicButtons) UserInterface.findSubViewWithAssertion(this, R.id.DynamicButtons);

        buttonActivityRequestCodes[0] = ActivityResultManager.ACTIVITYRESULT_REQUESTCODE_SETTING_BUTTON_1;
        buttonActivityRequestCodes[1] = ActivityResultManager.ACTIVITYRESULT_REQUESTCODE_SETTING_BUTTON_2;

        // Done last, after both seek bars have been looked up.
        this.volumeSpeaker.setOnSeekBarChangeListener(this);
        this.volumeMicrophone.setOnSeekBarChangeListener(this);
    }

    /**
     * Chooses fade animations for the profile/speaker switch only in high performance mode, and
     * none otherwise. It builds the snap ranges, the volume mappings and the toasts, fills the
     * spinner, loads the stored profile and volume values, and then wires profile selection from
     * the spinner. loadFromStorage depends on the mappings created here, so onViewOpen must not
     * run before this.
     */
    public void initialize(Context context) {
        final CurrentGeneralSettings currentGeneralSettings = new CurrentGeneralSettings(ApplicationBase.getSettingsAccessor());
        final SipTypes.PerformanceMode performanceMode = currentGeneralSettings.getPerformanceMode();
        if (performanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE) {
            switchProfileOrSwitchSpeakerSelector.setInAnimation(context, android.R.anim.fade_in);
            switchProfileOrSwitchSpeakerSelector.setOutAnimation(context, android.R.anim.fade_out);
        }
        else {
            switchProfileOrSwitchSpeakerSelector.setInAnimation(null);
            switchProfileOrSwitchSpeakerSelector.setOutAnimation(null);
        }

        // Cleared first, so calling initialize again does not append a second set of ranges that
        // setVolumeProgress would also walk.
        progressLevels.clear();

        // progress ranges snapped to a single desired value
        progressLevels.add(new ProgressLevel(ProgressLevel.PROGRESS_LEVEL_100_LOWER_BORDER, ProgressLevel.PROGRESS_LEVEL_100_UPPER_BORDER, ProgressLevel.PROGRESS_LEVEL_100_DESIRED_VALUE));
        progressLevels.add(new ProgressLevel(ProgressLevel.PROGRESS_LEVEL_BOOST_1_LOWER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_1_UPPER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_1_DESIRED_VALUE));
        progressLevels.add(new ProgressLevel(ProgressLevel.PROGRESS_LEVEL_BOOST_2_LOWER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_2_UPPER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_2_DESIRED_VALUE));
        progressLevels.add(new ProgressLevel(ProgressLevel.PROGRESS_LEVEL_BOOST_3_LOWER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_3_UPPER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_3_DESIRED_VALUE));
        progressLevels.add(new ProgressLevel(ProgressLevel.PROGRESS_LEVEL_BOOST_4_LOWER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_4_UPPER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_4_DESIRED_VALUE));
        progressLevels.add(new ProgressLevel(ProgressLevel.PROGRESS_LEVEL_BOOST_MAX_LOWER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_MAX_UPPER_BORDER, ProgressLevel.PROGRESS_LEVEL_BOOST_MAX_DESIRED_VALUE));

        this.speakerVolumeLevel = new VolumeLevel(VOLUME_PROGRESS_BASE, VOLUME_PROGRESS_MAX, SPEAKER_BOOST, VOLUME_LEVEL_SIZE);
        this.micVolumeLevel = new VolumeLevel(VOLUME_PROGRESS_BASE, VOLUME_PROGRESS_MAX, MICROPHONE_BOOST, VOLUME_LEVEL_SIZE);

        this.volumeToast = new VolumeToast(context);
        this.speakerToast = new SpeakerToast(context, false);

        // The spinner is filled before loadFromStorage, because loadFromStorage selects the
        // current profile index in it.
        refillProfileSpinner(context);
        loadFromStorage();

        // The initial selection is set before the item listener is attached. Each later valid
        // selection activates the profile at that position; on success the buttons are locked
        // (causedByCall false) until the restart result arrives. INVALID_POSITION is ignored.
        if (profileSelectionSpinnerOrNull != null) {
            profileSelectionSpinnerOrNull.setSelectedItemPosition(SettingsProfileRepository.getCurrentProfileIndex());
            profileSelectionSpinnerOrNull.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != AdapterView.INVALID_POSITION) {
                        final boolean success = SettingsProfileRepository.activateProfile(position, true);
                        if (success) {
                            lockButtonsThatCauseLibraryRestart(false);
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Sets the button text to the user-given name of the current profile. The string resource
     * profile_management is used instead when there are no profiles, when the name is null, or
     * when the current profile is not accessible. It then recomputes the reconnect button state:
     * with zero profiles it is disabled even when unlocked.
     */
    private void updateVisibleProfileManagementData() {
        // update button text that shows the name of the current profile
        if (profileManagementButtonOrNull != null) {
            String newButtontext = null;
            try {
                if (SettingsProfileRepository.getProfileCount() > 0)
                    newButtontext = SettingsProfileRepository.getCurrentProfile().getProfileNameByUser();
            } catch (ObjectNotAccessibleException e) {
                // ignored, the default text is used
            }

            if (newButtontext == null)
                newButtontext = StringFormatter.getString(R.string.profile_management);

            profileManagementButtonOrNull.setText(newButtontext);
        }

        final boolean newEnabledStateForAccountReconnectLockedButtons = !areButtonsThatReconnectAccountLocked && (SettingsProfileRepository.getProfileCount() > 0);
        reconnectAccountButton.setEnabled(newEnabledStateForAccountReconnectLockedButtons);
    }

    /**
     * Builds two arrays in which index i holds profile i's unique id and name, so spinner
     * positions equal repository indices. setSelectedItemPosition(getCurrentProfileIndex()) and
     * activateProfile(position) rely on that. With zero profiles the adapter is given empty
     * arrays.
     */
    private void refillProfileSpinner(Context context) {
        if (profileSelectionSpinnerOrNull != null) {
            final int profileCount = SettingsProfileRepository.getProfileCount();
            final ProfileUniqueIdentifier[] profileUniqueIds = new ProfileUniqueIdentifier[profileCount];
            final String profileNames[] = new String[profileCount];
            for (int i = 0; i < profileCount; ++i) {
                profileUniqueIds[i] = SettingsProfileRepository.getProfile(i).getUniqueProfileIdentifier();
                profileNames[i] = SettingsProfileRepository.getProfile(i).getProfileNameByUser();
            }
            profileSelectionSpinnerOrNull.initializeAdapter(context, R.layout.view_settings_base_spinner_item, android.R.layout.simple_spinner_dropdown_item, profileUniqueIds, profileNames);
        }
    }

    /**
     * Refreshes the profile data, then registers with the profile repository, the conversation
     * manager, the broadcast receiver and, if purchases are usable, the purchase connector.
     * clearListeners undoes these registrations on detach. The displayed child is chosen from the
     * current overall call state, because calls may have started or ended while the view was
     * detached.
     */
    @Override
    public void onAttachedToWindow() {
        ManagedLog.d(LOG_TAG, "onAttachedToWindow");
        super.onAttachedToWindow();

        updateVisibleProfileManagementData();

        SettingsProfileRepository.registerCurrentSettingsProfileChangedListener(this);
        SettingsProfileRepository.registerGeneralSettingsProfileChangeListener(this);

        // show the switch speaker layout while a call is active, otherwise the profile layout
        final GlobalClassAccess.CallManagerInterface callManager = GlobalClassAccess.getCallManager();
        final CallStatus.OverallCallState overallCallState = callManager.getOverallCallState();
        if (overallCallState != CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE) {
            switchProfileOrSwitchSpeakerSelector.setDisplayedChild(1);
        } else {
            switchProfileOrSwitchSpeakerSelector.setDisplayedChild(0);
        }

        GlobalClassAccess.getConversationManager().addConversationStateListener(this);
        GlobalClassAccess.getConversationManager().addGeneralConversationFilterChangedCallback(this);

        ActivityBroadcastReceiver.addIntentCallback(this);

        // Reads the billing state once for the dynamic buttons, and onBillingSupportedChanged
        // keeps it current afterwards. A null connector is reported as an error, and no listener
        // is registered.
        if (PurchaseConnector.isAvailableForUse()) {
            final PurchaseConnector purchaseConnector = ApplicationBase.getPurchaseConnector();
            if (purchaseConnector != null) {
                final boolean isBillingSupported = purchaseConnector.isBillingSupported();
                widgetDynamicButtons.setBillingSupported(isBillingSupported);
                purchaseConnector.addBillingSupportedChangeListener(this);
            }
            else {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Purchase connector is not available");
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        ManagedLog.d(LOG_TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();

        clearListeners();
    }
    
    /**
     * Removes the registrations made in onAttachedToWindow, so the static repositories and
     * managers no longer call back into a detached view. Purchase listener removal uses the same
     * availability and null checks as registration.
     */
    private void clearListeners() {
        GlobalClassAccess.getConversationManager().removeConversationStateListener(this);
        GlobalClassAccess.getConversationManager().removeConversationFilterChangedCallback(this);
        SettingsProfileRepository.unregisterCurrentSettingsProfileChangedListener(this);
        SettingsProfileRepository.unregisterSettingsProfileChangeListener(this);

        ActivityBroadcastReceiver.removeIntentCallback(this);

        if (PurchaseConnector.isAvailableForUse()) {
            final PurchaseConnector purchaseConnector = ApplicationBase.getPurchaseConnector();
            if (purchaseConnector != null) {
                purchaseConnector.removeBillingSupportedChangeListener(this);
            }
        }
    }

    /**
     * causedByCall true also locks the dynamic buttons; false locks only the profile area and the
     * reconnect button.
     */
    public void lockButtonsThatCauseLibraryRestart(boolean causedByCall) {
        ManagedLog.d(LOG_TAG, "[RECONNECT] lockButtonsThatCauseLibraryRestart()");
        setLockedStateForButtonsThatCauseLibraryRestart(true, causedByCall);
    }

    public void unlockButtonsThatCauseLibraryRestart() {
        ManagedLog.d(LOG_TAG, "[RECONNECT] unlockButtonsThatCauseLibraryRestart()");
        setLockedStateForButtonsThatCauseLibraryRestart(false, false);
    }

    /**
     * Example: lock with causedByCall true disables the profile area and the reconnect button and
     * locks the dynamic buttons. Lock with causedByCall false, or any unlock, leaves the dynamic
     * buttons unlocked. The reconnect button is enabled only if the state is unlocked and at least
     * one profile exists, matching updateVisibleProfileManagementData.
     */
    private void setLockedStateForButtonsThatCauseLibraryRestart(boolean isLocked, boolean causedByCall) {
        areButtonsThatReconnectAccountLocked = isLocked;
        final boolean newEnabledState = !isLocked;
        profileManagementLayoutGroup.setEnabled(newEnabledState);
        reconnectAccountButton.setEnabled(newEnabledState && (SettingsProfileRepository.getProfileCount() > 0));

        if (isLocked && causedByCall) {
            // a lock caused by a call also locks the dynamic buttons
            widgetDynamicButtons.setLockedState(true);
        }
        else {
            widgetDynamicButtons.setLockedState(false);
        }
    }


    @Override
    public void registerSubViews(SocketViewInterface subViewHolder) {

    }

    /**
     * Reloads the stored volumes so the seek bars show what storage holds, then refills the
     * dynamic buttons before notifying them that the view opened.
     */
    @Override
    public void onViewOpen() {
        loadFromStorage();
        rearrangeSettingButtons();
        widgetDynamicButtons.onViewOpen();
    }

    public void rearrangeSettingButtons() {
        widgetDynamicButtons.refillButtons();
    }

    /**
     * Saves the volumes after notifying the dynamic buttons; nothing is written if neither seek
     * bar moved since the last load or save.
     */
    @Override
    public void onViewClose() {
        widgetDynamicButtons.onViewClose();

        ManagedLog.v(LOG_TAG, "[VOLUME] onViewClose() saving the volume");
        saveVolume();
    }

    /**
     * Runs the plain close whatever the reason and always returns true.
     */
    @Override
    public boolean onViewClose(SettingsSubView.CloseViewSpecialReason closeViewSpecialReason) {
        onViewClose();
        return true;
    }

    public void closeProfileSpinner() {
        if (profileSelectionSpinnerOrNull != null) {
            profileSelectionSpinnerOrNull.getSpinner().onViewClose();
        }
    }

    /**
     * Selects the current profile in the spinner if one is current; index -1 leaves the spinner as
     * it is. Volumes default to 1.0f, so a failed read shows progress for 1.0f. The progress
     * recorded as last stored equals what is set on each bar, so saving right after a load writes
     * nothing. setProgress calls onProgressChanged with fromUser false, so snapping can apply but
     * no toast is shown.
     */
    private void loadFromStorage() {
        if (profileSelectionSpinnerOrNull != null) {
            final int currentProfileIndex = SettingsProfileRepository.getCurrentProfileIndex();
            if (currentProfileIndex != -1) {
                profileSelectionSpinnerOrNull.getSpinner().setSelectionSilent(currentProfileIndex);
            }
        }

        float microphoneVolume = 1.0f;
        float speakerVolume = 1.0f;
        try {
            final SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
            GlobalSettings.GlobalSettingsQueryForValueCollection queryCollection = new GlobalSettings.GlobalSettingsQueryForValueCollection();
            queryCollection.addGlobalSettingQueryForValue(indexedPathIdCache.get(SettingPaths.GlobalSettingPath.VOLUME_MICROPHONE));
            queryCollection.addGlobalSettingQueryForValue(indexedPathIdCache.get(SettingPaths.GlobalSettingPath.VOLUME_SPEAKER));
            final GlobalSettings.GlobalSettingsResultCollection resultCollection = settingsAccessor.readGlobalSettingRegularValues(queryCollection);
            microphoneVolume = resultCollection.getFloatValue(indexedPathIdCache.get(SettingPaths.GlobalSettingPath.VOLUME_MICROPHONE));
            speakerVolume = resultCollection.getFloatValue(indexedPathIdCache.get(SettingPaths.GlobalSettingPath.VOLUME_SPEAKER));
        } catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }

        this.lastStoredVolumeMicrophoneProgressValue = volumeToProgress(micVolumeLevel, microphoneVolume);
        this.volumeMicrophone.setProgress(volumeToProgress(micVolumeLevel, microphoneVolume));

        this.lastStoredVolumeSpeakerProgressValue = volumeToProgress(speakerVolumeLevel, speakerVolume);
        this.volumeSpeaker.setProgress(volumeToProgress(speakerVolumeLevel, speakerVolume));
    }

    private void saveVolume() {
        ManagedLog.v(LOG_TAG, "[VOLUME] saveVolume()");

        this.saveVolumesToStorage();
    }

    /**
     * Writes the volumes to the global settings if they changed since the last load or save.
     */
    private void saveVolumesToStorage() {
        final int newVolumeSpeakerValue = this.volumeSpeaker.getProgress();
        final int newVolumeMicrophoneValue = this.volumeMicrophone.getProgress();

        // Example: the microphone bar moved and the speaker did not, so both volumes are still
        // written together in one update collection.
        if (lastStoredVolumeSpeakerProgressValue == newVolumeSpeakerValue &&
            lastStoredVolumeMicrophoneProgressValue == newVolumeMicrophoneValue) {
            ManagedLog.v(LOG_TAG, "[VOLUME] no change");
            return;
        }
        
        try {
            final SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            GlobalSettings.GlobalSettingsUpdateCollection updateCollection = new GlobalSettings.GlobalSettingsUpdateCollection();
            // Progress is turned back into a volume through the same VolumeLevel that
            // loadFromStorage used for the opposite direction.
            updateCollection.addGlobalSettingUpdate(indexedPathIdCache.get(SettingPaths.GlobalSettingPath.VOLUME_MICROPHONE), SettingsBaseView.this.progressToVolume(this.micVolumeLevel, this.volumeMicrophone.getProgress()));
            updateCollection.addGlobalSettingUpdate(indexedPathIdCache.get(SettingPaths.GlobalSettingPath.VOLUME_SPEAKER), SettingsBaseView.this.progressToVolume(this.speakerVolumeLevel, this.volumeSpeaker.getProgress()));

            settingsAccessor.writeSettingRegularValuesAsynchronous(updateCollection);

            // Updated only after the write was queued without an exception, so a failed save
            // leaves the old values and the next save tries again.
            lastStoredVolumeSpeakerProgressValue = newVolumeSpeakerValue;
            lastStoredVolumeMicrophoneProgressValue = newVolumeMicrophoneValue;
        } catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }

    private static float progressToVolume(VolumeLevel volumeLevel, int progress) {
        return volumeLevel.progressToVolume(progress);
    }

    private static int volumeToProgress(VolumeLevel volumeLevel, float volume) {
        // Thin wrappers over the VolumeLevel conversions so load, save and onProgressChanged go
        // through one place.
        ManagedLog.d(LOG_TAG, "volumeToProgress() is calls");
        return volumeLevel.volumeToProgress(volume);
    }

    /**
     * Moves the bar to the desired value of the first range that contains value, and leaves it
     * unchanged if no range matches. The setProgress call re-enters onProgressChanged with
     * fromUser false.
     */
    private void setVolumeProgress(SeekBar seekBar, int value) {
        for (ProgressLevel progressLevel : this.progressLevels) {
            if (progressLevel.isValueInLevelRange(value) == true) {
                seekBar.setProgress(progressLevel.getDesiredValue());
                break;
            }
        }
    }

    /**
     * Both volumes are computed from the bar positions before any snapping, and the toast receives
     * the raw progress. Only changes made by the user show the toast; the last argument marks
     * speaker (true) versus microphone (false). Programmatic changes from loadFromStorage and from
     * snapping show no toast.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        final int seekbarValueMicrophone = this.volumeMicrophone.getProgress();
        final int seekbarValueSpeaker = this.volumeSpeaker.getProgress();

        final float volumeMicrophone = progressToVolume(this.micVolumeLevel, seekbarValueMicrophone);
        final float volumeSpeaker = progressToVolume(this.speakerVolumeLevel, seekbarValueSpeaker);

        setVolumeProgress(seekBar, progress);

        if (fromUser) {
            if (seekBar == this.volumeMicrophone) {
                this.volumeToast.showVolume(volumeMicrophone, progress, false);

            } else if (seekBar == this.volumeSpeaker && this.volumeSpeaker != null) {
                this.volumeToast.showVolume(volumeSpeaker, progress, true);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Every drag ends with a save; saveVolumesToStorage skips the write if the position is back
     * where it was.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        saveVolume();
    }


    @Override
    public void applyChanges() {
        // this base view does not have any setting fields that are handled by general data base accessors
    }

    @Override
    public void discardChanges() {
        // this base view does not have any setting fields that are handled by general data base accessors
    }

    @Override
    public void setDefaults() {
        // this base view does not have any setting fields that are handled by general data base accessors
    }

    @Override
    public boolean hasChanges() {
        // this base view does not have any setting fields that are handled by general data base accessors
        return false;
    }

    @Override
    public boolean differsFromDefaults() {
        // this base view does not have any setting fields that are handled by general data base accessors
        return false;
    }

    @Override
    public void lockView() {
        // this base view does not have any setting fields that should be locked for session changes
    }

    @Override
    public void unlockView() {
        // this base view does not have any setting fields that should be locked for session changes
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(R.string.about);
        item.setIcon(android.R.drawable.ic_menu_info_details);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "About item activated");

                final String versionInfo = StringFormatter.getString(R.string.version_info_format,
                                                                     ApplicationBase.getVersion(), Build.VERSION.RELEASE,
                                                                     Build.DEVICE, Build.MODEL, Build.PRODUCT);
                final String copyright = StringFormatter.getString(R.string.copyright);
                final String message = versionInfo + copyright;

                if (AGEphoneProfile.logToFile()) {
                    final boolean loggingIsHidden = LogReader.loadLoggingIsHidden();
                    if (loggingIsHidden) {
                        DialogManager.showMessageBox(StringFormatter.getString(R.string.about),
                                message,
                                StringFormatter.getString(R.string.ok),
                                null,
                                StringFormatter.getString(R.string.enable_logging),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Unhide logging button clicked");
                                        LogReader.hideLogging(false);
                                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                                    }
                                }
                        );
                    } else {
                        DialogManager.showMessageBox(StringFormatter.getString(R.string.about),
                                message,
                                StringFormatter.getString(R.string.ok),
                                null,
                                StringFormatter.getString(R.string.disable_logging),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Hide logging button clicked");
                                        LogReader.hideLogging(true);
                                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                                    }
                                }
                        );
                    }
                } else {
                    DialogManager.showMessageBox(StringFormatter.getString(R.string.about),
                            message,
                            StringFormatter.getString(R.string.ok),
                            null
                    );
                }
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                return true;
            }
        });

        final ProfileUniqueIdentifier currentProfileUniqueId = SettingsProfileRepository.getCurrentProfileUniqueId();
        if (currentProfileUniqueId != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
            final boolean canResetSettings = ResetSettingsDialog.doesCurrentProfileHaveNonDefaultValuesAccessibleByTheUser();

            item = menu.add(StringFormatter.getString(R.string.reset_all_settings));
            item.setIcon(android.R.drawable.ic_menu_delete);
            item.setEnabled(canResetSettings);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Resetting all settings...");
                    ResetSettingsDialog.show();
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    return true;
                }
            });
        }
        
        return true;
    }

    /**
     * Both items handle their clicks through their own listeners, so nothing is handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onBillingSupportedChanged(boolean isBillingSupported) {
        ManagedLog.dTagged(LOG_TAG, IN_APP_PURCHASE_LOG_TAG, "onBillingSupportedChanged(%b)", isBillingSupported);
        this.widgetDynamicButtons.setBillingSupported(isBillingSupported);
    }

    /**
     * CREATED shows the speaker button only when the unfiltered conversation count is exactly 1,
     * which means the first conversation. DELETED returns to the profile area only once the
     * overall call state is idle. Other change types leave the displayed child as it is.
     */
    @Override
    public void handleConversationStateUpdate(int uniqueID, ConversationData conversationData, ConversationManager.ConversationStateChangeType type) {
        switch (type) {
            case CREATED: {
                // if this is the first conversation, the switch speaker button is made visible
                if (GlobalClassAccess.getConversationManager().getUnfilteredConversationCount() == 1) {
                    switchProfileOrSwitchSpeakerSelector.setDisplayedChild(1);
                }
                break;
            }

            case DELETED: {
                // if no call is left, the switch speaker button becomes invisible
                if (GlobalClassAccess.getCallManager().getOverallCallState() == CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE) {
                    switchProfileOrSwitchSpeakerSelector.setDisplayedChild(0);
                }
                break;
            }

            default:
                break;

        }

    }

    /**
     * A filtered conversation may leave no active call, so the profile area is shown again if the
     * overall state is idle.
     */
    @Override
    public void onConversationGotFiltered(ConversationData conversationData, ConversationManager.FilterType activeFilter) {
        ManagedLog.i(LOG_TAG, "conversation got filtered(%s, %s), checking switch speaker button visibility", conversationData.getConversationName(), String.valueOf(activeFilter));

        if (GlobalClassAccess.getCallManager().getOverallCallState() == CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE) {
            switchProfileOrSwitchSpeakerSelector.setDisplayedChild(0);
        }
    }

    /**
     * A null new profile leaves the spinner selection unchanged, but the button text is still
     * refreshed and then falls back to the default string.
     */
    @Override
    public void onCurrentSettingsProfileChanged(SettingsProfile oldCurrentSettingsProfile, SettingsProfile newCurrentSettingsProfile) {
        if (profileSelectionSpinnerOrNull != null) {
            // the new profile may be null
            if (newCurrentSettingsProfile != null) {
                profileSelectionSpinnerOrNull.setSelectedItemPositionByMappedObject(newCurrentSettingsProfile.getUniqueProfileIdentifier());
            }
        }

        updateVisibleProfileManagementData();
    }

    @Override
    public void onSettingsProfileChanged(SettingsProfile settingsProfile, Set<SettingsProfileRepository.SettingsProfileChangeType> changeTypes) {
        // not required, see onSettingsProfileChangesFinished()
    }
    
    /**
     * Per-profile change notifications are ignored; this batch-end callback refreshes the button
     * text and, when at least one profile exists, rebuilds the spinner and reselects the current
     * index. With zero profiles the spinner keeps its old entries.
     */
    @Override
    public void onSettingsProfileChangesFinished(Set<SettingsProfileRepository.SettingsProfileChangeType> changeTypes) {
        updateVisibleProfileManagementData();

        if (profileSelectionSpinnerOrNull != null) {
            if (SettingsProfileRepository.getProfileCount() >= 1) {
                refillProfileSpinner(super.getContext());
                profileSelectionSpinnerOrNull.setSelectedItemPosition(SettingsProfileRepository.getCurrentProfileIndex());
            }
        }
    }

    public boolean areButtonsThatReconnectAccountLocked() {
        return areButtonsThatReconnectAccountLocked;
    }

    /**
     * Acts only while the buttons are locked. A restart result event whose statusCode extra equals
     * exactly -143643 unlocks them. A missing extra reads as 0 and does not match, so the lock
     * stays, as it does for every other event type.
     */
    @Override
    public void onServiceEvent(ServiceEventIntent intent) {
        if (areButtonsThatReconnectAccountLocked()) {
            final MessagingTypes.EventType eventType = intent.getEventType();
            if (eventType == MessagingTypes.EventType.EVENT_CMD_ON_RESTART_RESULT) {
                final int statusCode = intent.getIntExtra("statusCode", 0);
                if (statusCode == -143643) {
                    unlockButtonsThatCauseLibraryRestart();
                }
            }
        }
    }
}
