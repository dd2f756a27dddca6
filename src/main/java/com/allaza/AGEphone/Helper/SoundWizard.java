/*
 * Runs an interactive audio test wizard that walks a graph of test nodes, where each node names
 * audio settings to try and how to try them. For each node the service is restarted with those
 * settings as temporary overrides, and a dialog plays a sound or records and replays one, then
 * asks the user to rate it. The rating picks the next node from that node's passed or failed
 * sub-node list. When no node remains, working settings are stored, or after a failed OpenSL run
 * the user may rerun with the Java engine. SoundWizard owns the current node, the merged current
 * settings, the result log and the current dialog, while dialogs call back into it through
 * continueGraphTraversal and stop. Service events reach both through ActivityBroadcastReceiver
 * handlers and are matched to a dialog by a per-dialog reference identifier.
 */
package com.allaza.AGEphone.Helper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver;
import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver.CustomServiceEventHandler;
import com.allaza.AGEphone.Activity.Fragments.FragmentSettings;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.AudioEncoding;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.AudioEngine;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.AudioManagerMode;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.AudioSource;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.AudioSourceForOpenSl;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.AudioStream;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsMediaDetailedView;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsSubView;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager.MessageBoxAboutToGetShownCallback;
import com.allaza.AGEphone.Helper.DialogManager.MessageBoxData;
import com.allaza.AGEphone.Helper.DialogManager.MessageBoxDialogLayoutInflatedCallback;
import com.allaza.AGEphone.Helper.ErrorManager.ErrorEventType;
import com.allaza.AGEphone.Helper.ErrorManager.KnownIssueType;
import com.allaza.AGEphone.Helper.InteractionMonitoring.InteractionSource;
import com.allaza.AGEphone.Helper.SoundWizard.Node.NodePrecondition;
import com.allaza.AGEphone.Helper.SoundWizard.Node.NodeType;
import com.allaza.AGEphone.JNI.PrioritizedAudioRecord;
import com.allaza.AGEphone.Messaging.MessagingSystem;
import com.allaza.AGEphone.Messaging.MessagingTypes.EventType;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Service.SipServiceState;
import com.allaza.AGEphone.Settings.Exceptions.SettingBaseException;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths.GlobalSettingPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths.ProfileSettingPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as a service event handler so it can stop on calls and filter ready-state updates during
 * tests, and as a shutdown callback so it stops with the main activity. One instance is bound to
 * one audio engine for its whole life; switching to the Java engine creates a new instance that
 * carries the result log over.
 */
public class SoundWizard implements CustomServiceEventHandler, AGEphone.ShutdownCallback
{
    /**
     * Shared by every nested dialog class for logging and error reporting, so all wizard output
     * appears under one tag.
     */
    private static final String LOG_TAG = "SoundWizard";
    /**
     * Name of the SharedPreferences file opened by loadSharedPreferences; the wizard stores only
     * the automatic-start flag in it.
     */
    public static final String SHARED_PREFERENCES_IDENTIFIER = "SoundWizard";
    /**
     * Key of the boolean read by doNotShowAgainAutomatically, which returns false when the key has
     * never been written.
     */
    public static final String SHARED_PREFERENCES_IDENTIFIER_DO_NOT_SHOW_AGAIN_AUTOMATICALLY = "doNotShowAgainAutomatically";
    
    /**
     * Recipient placed into EXTRA_EMAIL of the feedback intent built by SoundWizardSuccessDialog.
     */
    public final static String USER_FEEDBACK_EMAIL_ADDRESS = "feedback@vendor.example";
    /**
     * The service records into this file during RECORD_AND_PLAY nodes and PlayRecordedSoundDialog
     * plays it back; it is deleted when that playback dialog closes and again on stop.
     */
    public final static String AUDIO_RECORDING_TEST_FILENAME = "sound_wizard_recording.wav";
    /**
     * Wave file used by PlaySoundDialog when no file name is passed; ringtone nodes ignore it and
     * use the ringtone name below.
     */
    public final static String AUDIO_PLAYBACK_TEST_FILENAME = "LocalHoldMusic";
    /**
     * Sent by requestPlayback only when the node type is PLAY_RINGTONE, in place of the dialog's
     * sound file name.
     */
    public final static String AUDIO_RINGTONE_TEST_FILENAME = "DefaultRingTone0";
    
    /**
     * Chooses which graph buildTestGraph builds and how start behaves: OPEN_SL first shows the
     * explanation dialog, any other engine goes straight into testing. A failed run on a non-Java
     * engine offers a rerun as a new instance with JAVA.
     */
    private final AudioEngine currentAudioEngine;
    
    /**
     * Only set in start(), and test dialogs read it to set and restore stream volume, so no test
     * dialog may be shown before start() has run.
     */
    private AudioManager audioManager = null;
    
    // Results of all tests run so far, including those of previous sound wizard runs
    private final LinkedList<TestResultEntry> testResults;
    
    /**
     * Notified once after start succeeds and once in stop; stop clears it, so onSoundWizardStopped
     * fires at most once per instance.
     */
    private SoundWizardFlowListener soundWizardFlowListener = null;
    
    /**
     * Built in the constructor and not replaced; checkGraph validates it only in debug builds.
     */
    private Graph graph;
    /**
     * Node whose test dialog is shown or was just rated; test dialog constructors read it through
     * getCurrentNode, so it must be set before a dialog is created.
     */
    private Node currentNode;
    /**
     * Running, fully populated settings: it starts with a base node's complete settings and each
     * later node's non-null fields are merged in by update.
     */
    private AudioSettings currentAudioSettings;
    
    /**
     * Dialog that stop() dismisses; record and playback dialogs overwrite it when they hand over
     * to each other, so stop always reaches the dialog on screen.
     */
    private SoundWizardDialogInterface currentDialog;
    /**
     * True from startGraphTraversal until stopTesting; while true, handleServiceEvent swallows
     * ready-state updates other than NOT_READY.
     */
    private boolean testsAreActive = false;
    
    /**
     * User rating of one test; only GOOD_QUALITY counts as success, so BAD_QUALITY and NO_SOUND
     * both lead into the failed sub-node list.
     */
    public enum TestResult
    {
        NO_SOUND(false),
        BAD_QUALITY(false),
        GOOD_QUALITY(true);
        
        private boolean wasTestSuccessful;
        
        private TestResult(boolean wasTestSuccessful)
        {
            this.wasTestSuccessful = wasTestSuccessful;
        }
        
        /**
         * Selects which sub-node list getFirstAvailableSubNode walks and whether the run ends as
         * success or failure.
         */
        public boolean wasTestSuccessful()
        {
            return wasTestSuccessful;
        }
    }
    
    /**
     * Callback pair for outside observers: started fires at the end of a start that was not
     * refused, stopped fires from stop.
     */
    public interface SoundWizardFlowListener
    {
        void onSoundWizardStarted();
        void onSoundWizardStopped();
    }
    
    /**
     * Snapshot of one rated test; it is only read when the success dialog formats the feedback
     * email.
     */
    private static class TestResultEntry
    {
        public Node testedNode;
        public AudioSettings testedAudioSettings;
        public TestResult testResult;
        
        public TestResultEntry(Node testedNode, AudioSettings testedAudioSettings, TestResult testResult)
        {
            this.testedNode = testedNode;
            this.testedAudioSettings = testedAudioSettings;
            this.testResult = testResult;
        }
    }
    
    /**
     * Five audio settings that travel together; in node definitions a null field means keep the
     * value from the previously tested node, which update resolves.
     */
    public static class AudioSettings
    {
        public AudioEngine audioEngine;
        public AudioManagerMode audioManagerMode;
        public AudioSource audioSource;
        public AudioSourceForOpenSl audioSourceForOpenSl;
        public AudioStream audioStream;
        
        public AudioSettings(AudioEngine audioEngine, AudioManagerMode audioManagerMode, AudioSource audioSource, AudioSourceForOpenSl audioSourceForOpenSl, AudioStream audioStream)
        {
            this.audioEngine = audioEngine;
            this.audioManagerMode = audioManagerMode;
            this.audioSource = audioSource;
            this.audioSourceForOpenSl = audioSourceForOpenSl;
            this.audioStream = audioStream;
        }
        
        /**
         * continueGraphTraversal logs a copy because currentAudioSettings is changed in place
         * later; without the copy every log entry would show the final settings.
         */
        public AudioSettings(AudioSettings audioSettingsToCopy)
        {
            this(audioSettingsToCopy.audioEngine, audioSettingsToCopy.audioManagerMode, audioSettingsToCopy.audioSource, audioSettingsToCopy.audioSourceForOpenSl, audioSettingsToCopy.audioStream);
        }
        
        /**
         * Merges field by field: each non-null field of the argument overwrites, nulls keep the
         * current value. Example: current (OPEN_SL, MODE_NORMAL, DEFAULT, DEFAULT, VOICE_CALL)
         * updated with (null, MODE_IN_CALL, null, null, null) becomes (OPEN_SL, MODE_IN_CALL,
         * DEFAULT, DEFAULT, VOICE_CALL).
         */
        public void update(AudioSettings newAudioSettings)
        {
            this.audioEngine = ((newAudioSettings.audioEngine != null) ? newAudioSettings.audioEngine : this.audioEngine);
            this.audioManagerMode = ((newAudioSettings.audioManagerMode != null) ? newAudioSettings.audioManagerMode : this.audioManagerMode);
            this.audioSource = ((newAudioSettings.audioSource != null) ? newAudioSettings.audioSource : this.audioSource);
            this.audioSourceForOpenSl = ((newAudioSettings.audioSourceForOpenSl != null) ? newAudioSettings.audioSourceForOpenSl : this.audioSourceForOpenSl);
            this.audioStream = ((newAudioSettings.audioStream != null) ? newAudioSettings.audioStream : this.audioStream);
        }

        @Override
        public String toString()
        {
            // String.valueOf prints unset fields as null; the same text appears in logs, the debug
            // label of test dialogs and the feedback email.
            return String.format("audioEngine: %s, audioManagerMode: %s, audioSource: %s, audioSourceForOpenSl: %s, audioStream: %s", String.valueOf(this.audioEngine), String.valueOf(this.audioManagerMode), String.valueOf(this.audioSource), String.valueOf(this.audioSourceForOpenSl), String.valueOf(this.audioStream));
        }
    }
    
    /**
     * Holds the ordered candidate start nodes and the full node set; the full set is only used by
     * checkGraph to prove that every node is reachable.
     */
    public static class Graph
    {
        private List<Node> baseNodes;
        private Set<Node> nodes;
        
        /**
         * In debug builds the constructor throws unless some base node has no precondition; in
         * that case getBaseNode finds at least that node and cannot return null.
         */
        public Graph(Set<Node> nodes, Node... baseNodes)
        {
            if (AGEphoneProfile.isDebug())
            {
                boolean oneBaseNodeHasNoPrecondition = false;
                for(Node baseNode : baseNodes)
                {
                    if (baseNode.getPrecondition() == null)
                    {
                        oneBaseNodeHasNoPrecondition = true;
                    }
                }
                
                if (!oneBaseNodeHasNoPrecondition)
                {
                    throw new RuntimeException("At least one base node is required to have no precondition");
                }
            }
            
            // Arrays.asList keeps the argument order, which is the preference order getBaseNode
            // relies on.
            this.baseNodes = Arrays.asList(baseNodes);
            this.nodes = nodes;
        }
        
        /**
         * Returns the first base node whose precondition is missing or met, in constructor order,
         * or null if none qualifies. Example: with base nodes (play1, play2) on a device without
         * MODE_IN_COMMUNICATION support, play1's precondition is false, so play2 is returned.
         */
        public Node getBaseNode()
        {
            Node baseNode = null;
            for(Node node : this.baseNodes)
            {
                NodePrecondition precondition = node.getPrecondition();
                if ( (precondition == null) || precondition.isPreconditionMet() )
                {
                    baseNode = node;
                    break;
                }
            }
            
            return baseNode;
        }
        
        /**
         * Used by checkGraph as the starting points of its breadth-first search.
         */
        public List<Node> getBaseNodes()
        {
            return this.baseNodes;
        }
        
        public Set<Node> getNodes()
        {
            return this.nodes;
        }
    }
    
    /**
     * A single test step: the type selects the dialog, the settings are partial, and the two
     * ordered sub-node lists say where a passed or failed rating leads.
     */
    public static class Node
    {
        /**
         * Preconditions built in buildTestGraph return a boolean captured once when the graph is
         * built, so a node's availability does not change during a run.
         */
        public interface NodePrecondition
        {
            boolean isPreconditionMet();
        }
        
        /**
         * PLAY_SOUND_EFFECT and PLAY_RINGTONE both open PlaySoundDialog, differing in stream and
         * service command; RECORD_AND_PLAY opens RecordSoundDialog and then
         * PlayRecordedSoundDialog.
         */
        public enum NodeType
        {
            PLAY_SOUND_EFFECT,
            PLAY_RINGTONE,
            RECORD_AND_PLAY
        }
        
        private String name;
        private NodeType nodeType;
        private NodePrecondition precondition;
        private AudioSettings audioSettingsToTest;
        private List<Node> testPassedSubNodes;
        private List<Node> testFailedSubNodes;
        
        /**
         * Builds an unconditional node, which is always available. A null name, type or settings
         * throws at once; a null sub-node array becomes an empty list, meaning that rating ends
         * the run.
         */
        public Node(String name, NodeType nodeType, AudioSettings audioSettingsToTest, Node[] testPassedSubNodes, Node[] testFailedSubNodes)
        {
            if (name == null)
            {
                throw new NullPointerException();
            }
            if (nodeType == null)
            {
                throw new NullPointerException();
            }
            if (audioSettingsToTest == null)
            {
                throw new NullPointerException();
            }
            
            this.name = name;
            this.nodeType = nodeType;
            this.audioSettingsToTest = audioSettingsToTest;
            // Arrays.asList gives a fixed-size view of the passed array, and null becomes an empty
            // list, so getFirstAvailableSubNode can iterate without a null check.
            this.testPassedSubNodes = ((testPassedSubNodes != null) ? Arrays.asList(testPassedSubNodes) : new LinkedList<Node>());
            this.testFailedSubNodes = ((testFailedSubNodes != null) ? Arrays.asList(testFailedSubNodes) : new LinkedList<Node>());
        }
        
        /**
         * Conditional variant; a null precondition is rejected, so unconditional nodes must use
         * the other constructor. checkGraph does not count nodes built here as covering a rating,
         * because they may be unavailable.
         */
        public Node(String name, NodeType nodeType, NodePrecondition precondition, AudioSettings audioSettingsToTest, Node[] testPassedSubNodes, Node[] testFailedSubNodes)
        {
            this(name, nodeType, audioSettingsToTest, testPassedSubNodes, testFailedSubNodes);
            
            if (precondition == null)
            {
                throw new NullPointerException();
            }
            this.precondition = precondition;
        }
        
        /**
         * Walks the passed or failed list in declared order and returns the first available node,
         * or null when the list is empty or every entry is unavailable; continueGraphTraversal
         * treats null as the end of the run. Example: play2 fails, its failed list is (play4,
         * play5); without MODE_IN_COMMUNICATION support play4 is skipped and play5 is returned.
         */
        public Node getFirstAvailableSubNode(boolean wasTestSuccessful)
        {
            Node subNode = null;

            List<Node> subNodeList = ((wasTestSuccessful) ? this.testPassedSubNodes : this.testFailedSubNodes);
            
            Iterator<Node> nodeIterator = subNodeList.iterator();
            while (nodeIterator.hasNext())
            {
                Node node = nodeIterator.next();
                
                if ( node.isAvailable() )
                {
                    subNode = node;
                    break;
                }
            }

            return subNode;
        }
        
        /**
         * A node without a precondition counts as available.
         */
        public boolean isAvailable()
        {
            return ( ((this.precondition != null) ? this.precondition.isPreconditionMet() : true) );
        }
        
        /**
         * Produces text such as OPEN_SL_test01(PLAY_SOUND_EFFECT), since buildTestGraph prefixes
         * names with the engine name and an underscore.
         */
        public String toString()
        {
            return String.format("%s(%s)", this.name, this.nodeType.toString());
        }

        public String getName()
        {
            return name;
        }

        public NodePrecondition getPrecondition()
        {
            return precondition;
        }

        public NodeType getNodeType()
        {
            return nodeType;
        }

        public AudioSettings getAudioSettingsToTest()
        {
            return audioSettingsToTest;
        }

        public List<Node> getTestPassedSubNodes()
        {
            return testPassedSubNodes;
        }

        public List<Node> getTestFailedSubNodes()
        {
            return testFailedSubNodes;
        }
    }
    
    /**
     * Shown when the last rated node passed and stopTesting(true) has already stored the settings;
     * Close only stops the wizard, the positive button stops it and then offers a feedback email.
     */
    public static class SoundWizardSuccessDialog extends BasicSoundWizardDialog implements DialogInterface.OnClickListener
    {
        private AudioSettings workingAudioSettings;
        private List<TestResultEntry> testResults;
        
        /**
         * Keeps a reference to the wizard's own result list rather than a copy, so the email shows
         * every entry logged up to the click.
         */
        public SoundWizardSuccessDialog(SoundWizard soundWizardInstance, AudioSettings workingAudioSettings, List<TestResultEntry> testResults)
        {
            super(soundWizardInstance);
            
            this.workingAudioSettings = workingAudioSettings;
            this.testResults = testResults;
        }
        
        @Override
        protected MessageBoxData getDataForDialog()
        {
            // The negative button goes through getSoundWizardInstance().stop(); the positive
            // button is handled by this class's onClick below.
            MessageBoxData messageBoxData = new MessageBoxData();
            messageBoxData.layoutResourceId = R.layout.dialog_sound_wizard_success;
            messageBoxData.titleResourceId = R.string.sound_wizard_success_dialog_title;
            messageBoxData.negativeButtonTextResourceId = R.string.close;
            messageBoxData.negativeButtonOnClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    getSoundWizardInstance().stop();
                }
            };
            messageBoxData.positiveButtonTextResourceId = R.string.sound_wizard_success_dialog_button_text_send_data;
            messageBoxData.positiveButtonOnClickListener = this;
            
            return messageBoxData;
        }
        
        /**
         * Stops the wizard first, which unregisters its handlers and deletes any recording, then
         * builds and launches the email. Stopping here does not restart the service, because
         * currentDialog is this dialog and not a test dialog.
         */
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            super.soundWizardInstance.stop();
            
            String testOverviewString = "";
            // Each entry becomes one line: node name, node type, logged settings and rating, for
            // example OPEN_SL_test03(PLAY_RINGTONE) - audioEngine: OPEN_SL, ... -> GOOD_QUALITY.
            for (TestResultEntry testResult : this.testResults)
            {
                testOverviewString += String.format("%s(%s) - %s -> %s\n", testResult.testedNode.name, testResult.testedNode.nodeType.toString(), testResult.testedAudioSettings.toString(), testResult.testResult.toString());
            }
            
            String emailBody = "SoundWizard found working audio settings:\n"
                + "App: " + ApplicationBase.getApplicationName() + "\n"
                + "Version: " + ApplicationBase.getVersion() + "\n"
                + "\n"
                + "DeviceInfo:\n"
                + DeviceInfo.osInfoToString() + "\n"
                + "\n"
                + "Audio settings:\n"
                + this.workingAudioSettings.toString() + "\n"
                + "\n"
                + "\n"
                + "Test overview:\n"
                + testOverviewString + "\n"
                + "\n"
                + "\n"
                + "Thank you for your assistance!";
            
            // ACTION_SEND with the message/rfc822 type limits the chooser to apps that accept
            // mail-style content.
            Intent sendEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendEmailIntent.setType("message/rfc822");
            sendEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {USER_FEEDBACK_EMAIL_ADDRESS});
            sendEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "SoundWizard result");
            sendEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);

            // The chooser starts from the main activity's display context only when that activity
            // is valid; without one, or when no app handles the intent, an error is reported
            // instead of crashing.
            try
            {
                if ( GlobalClassAccess.getMainActivity().isValid() )
                {
                    GlobalClassAccess.getMainActivity().getDisplayContext().startActivity(Intent.createChooser(sendEmailIntent, StringFormatter.getText(R.string.sound_wizard_email_activity_chooser_dialog_title)));
                }
                else
                {
                    ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Main activity is not accessible");
                }
            }
            catch (ActivityNotFoundException e)
            {
                ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "No activity available to send email feedback report");
            }
        }
        
        @Override
        protected void onDialogGotClosed(){}
    }
    
    /**
     * Shown when the run ends with a failed rating; it can send the user to the media settings
     * view unless that view is already open.
     */
    public static class SoundWizardFailedDialog extends BasicSoundWizardDialog
    {
        /**
         * Controls both the positive button and the MediaSettingHint view of the failure layout.
         */
        boolean mentionMediaSettings = false;
        
        public SoundWizardFailedDialog(SoundWizard soundWizardInstance)
        {
            super(soundWizardInstance);
            
            // Starts as true and is cleared below only when the user is already inside the media
            // detail view.
            this.mentionMediaSettings = true;
            
            // if we are in the media setting view, we should not mention the media settings
            if ( (UserInterface.getCurrentTabType() == CustomTabHost.TabType.SETTINGS) && (((SettingsView) UserInterface.getCurrentSocketView()).getCurrentSettingSubView() instanceof SettingsMediaDetailedView) )
            {
                mentionMediaSettings = false;
            }
        }
        
        @Override
        protected MessageBoxData getDataForDialog()
        {
            // Close only stops the wizard; the positive button is added only when
            // mentionMediaSettings is true.
            MessageBoxData messageBoxData = new MessageBoxData();
            messageBoxData.layoutResourceId = R.layout.dialog_sound_wizard_failure;
            messageBoxData.titleResourceId = R.string.sound_wizard_failure_dialog_title;
            messageBoxData.negativeButtonTextResourceId = R.string.close;
            messageBoxData.negativeButtonOnClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    getSoundWizardInstance().stop();
                }
            };
            
            if (this.mentionMediaSettings)
            {
                messageBoxData.positiveButtonTextResourceId = R.string.sound_wizard_failure_dialog_button_text_media_settings;
                messageBoxData.positiveButtonOnClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Stops the wizard before navigating, so no wizard dialog or handler stays
                        // active. If the settings view is not valid, only an error is reported and
                        // the settings tab stays open without the media sub-view.
                        getSoundWizardInstance().stop();
                        
                        UserInterface.openView(CustomTabHost.TabType.SETTINGS);
                        
                        // open media settings view
                        FragmentSettings.SettingsViewInterface settingsViewInterface = UserInterface.getSettingsView();
                        if ( !settingsViewInterface.isValid() )
                        {
                            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "SettingsView is not accessible");
                        }
                        else
                        {
                            // Opens the media detail view for the current profile.
                            SettingsSubView.showSettingsSubView(R.layout.view_settings_media_detailed, SettingsProfileRepository.getCurrentProfileUniqueId());
                        }
                    }
                };
            }
            
            return messageBoxData;
        }
        
        @Override
        public void onDialogLayoutInflated(AlertDialog dialog, View layout)
        {
            // Uses findViewById without an assertion and dereferences the result, so the failure
            // layout must contain MediaSettingHint.
            View mediaSettingHintText = layout.findViewById(R.id.MediaSettingHint);
            mediaSettingHintText.setVisibility((this.mentionMediaSettings) ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void onDialogGotClosed()
        {
        }
    }
    
    /**
     * Common base for every wizard dialog: it shows through DialogManager with itself registered
     * as inflate, about-to-show and dismiss callback, and keeps the AlertDialog so dismissDialog
     * can close it.
     */
    public static abstract class BasicSoundWizardDialog implements MessageBoxDialogLayoutInflatedCallback, MessageBoxAboutToGetShownCallback, DialogInterface.OnDismissListener, SoundWizardDialogInterface
    {
        /**
         * Null until the layout is inflated and again after dismissal; dismissDialog does nothing
         * while it is null.
         */
        private AlertDialog dialog = null;
        private SoundWizard soundWizardInstance;
        
        public BasicSoundWizardDialog(SoundWizard soundWizardInstance)
        {
            this.soundWizardInstance = soundWizardInstance;
        }
        
        /**
         * Subclasses supply the button and layout data, and show then adds the three callbacks.
         */
        public void showDialog()
        {
            show(getDataForDialog());
        }
        
        protected void show(MessageBoxData messageBoxData)
        {
            // Overwrites any callback fields the subclass set, so these three fields always point
            // to this object.
            messageBoxData.messageBoxDialogLayoutInflatedCallback = this;
            messageBoxData.messageBoxAboutToGetShownCallback = this;
            messageBoxData.onDismissListener = this;
            DialogManager.showMessageBox(messageBoxData);
        }
        
        /**
         * Subclasses that override this must call super, otherwise the reference is never stored
         * and dismissDialog cannot close the dialog.
         */
        @Override
        public void onDialogLayoutInflated(AlertDialog dialog, View layout)
        {
            this.dialog = dialog;
        }
        
        @Override
        public void onMessageBoxAboutToGetShown(AlertDialog dialog){}
        
        /**
         * Clears the reference before the subclass hook runs, so a later dismissDialog, for
         * example from stop, does nothing.
         */
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            this.dialog = null;
            onDialogGotClosed();
        }
        
        public void dismissDialog()
        {
            if (this.dialog != null)
            {
                this.dialog.dismiss();
            }
        }
        
        public SoundWizard getSoundWizardInstance()
        {
            return this.soundWizardInstance;
        }
        
        /**
         * getDataForDialog builds a fresh MessageBoxData per show; onDialogGotClosed runs on every
         * dismissal, whatever caused it.
         */
        protected abstract MessageBoxData getDataForDialog();
        protected abstract void onDialogGotClosed();
    }
    
    /**
     * Type of currentDialog, so stop can dismiss any wizard dialog without knowing its class.
     */
    public interface SoundWizardDialogInterface
    {
        void showDialog();
        void dismissDialog();
    }
    
    /**
     * First dialog of an OpenSL run. It offers a start, or for devices with known settings it says
     * those are in use or offers to apply them. The automatic variant uses in-layout buttons and a
     * do-not-ask-again checkbox instead of a positive dialog button.
     */
    public static class SoundWizardExplanationDialog extends BasicSoundWizardDialog implements DialogInterface.OnClickListener, View.OnClickListener
    {
        /**
         * Read by the Cancel handler; the hosting group is only visible for automatic starts.
         */
        private CheckBox doNotAskAgainCheckBox;
        private boolean wasStartedAutomatically;
        private boolean isKnownDevice;
        private boolean areKnownDeviceSettingsAlreadyInUse;
        
        /**
         * Known-device state is computed once here; willSoundSettingsChange reads the stored
         * global settings synchronously during construction.
         */
        public SoundWizardExplanationDialog(SoundWizard soundWizardInstance, boolean wasStartedAutomatically)
        {
            super(soundWizardInstance);
            
            this.wasStartedAutomatically = wasStartedAutomatically;
            
            this.isKnownDevice = isDeviceInDatabase();
            if (this.isKnownDevice)
            {
                DeviceInfo deviceInfo = ApplicationBase.getDeviceInfo();
                
                // Known device: the suggested settings count as in use when none of the five
                // differs from the stored value.
                this.areKnownDeviceSettingsAlreadyInUse = !willSoundSettingsChange(deviceInfo.getSuggestedAudioEngine(), deviceInfo.getSuggestedAudioManagerMode(), deviceInfo.getSuggestedAudioSource(), deviceInfo.getSuggestedAudioSourceForOpenSl(), deviceInfo.getSuggestedAudioStream());
            }
            else
            {
                // Unknown device: set to true so the padding branch for a known device with
                // differing settings is not taken.
                this.areKnownDeviceSettingsAlreadyInUse = true;
            }
        }
        
        @Override
        protected void onDialogGotClosed()
        {
        }
        
        /**
         * The positive Start button is added only for a manual start; an automatic start uses the
         * in-layout StartButton instead. Cancel is present in both cases.
         */
        @Override
        protected MessageBoxData getDataForDialog()
        {
            MessageBoxData messageBoxData = new MessageBoxData();
            messageBoxData.titleResourceId = R.string.sound_wizard_explanation_dialog_title;
            messageBoxData.layoutResourceId = R.layout.dialog_sound_wizard_explanation;
            
            if ( !this.wasStartedAutomatically )
            {
                messageBoxData.positiveButtonTextResourceId = R.string.sound_wizard_explanation_dialog_button_text_start;
                messageBoxData.positiveButtonOnClickListener = this;
            }
            
            messageBoxData.negativeButtonTextResourceId = R.string.cancel;
            messageBoxData.negativeButtonOnClickListener = this;
            
            messageBoxData.messageBoxDialogLayoutInflatedCallback = this;
            
            return messageBoxData;
        }
        
        /**
         * Visibility follows three cases. Automatic start shows the start button group and
         * do-not-ask-again group. A manual start on a known device whose suggested settings are in
         * use shows the in-use description. A manual start on a known device with differing
         * settings shows the use-suggested group.
         */
        @Override
        public void onDialogLayoutInflated(AlertDialog dialog, View layout)
        {
            super.onDialogLayoutInflated(dialog, layout);
            
            // Stored even when its group is hidden, because the Cancel handler reads it in every
            // case.
            this.doNotAskAgainCheckBox = (CheckBox) UserInterface.findSubViewWithAssertion(layout, R.id.DoNotAskAgainCheckbox);
            
            View knownDeviceSettingsAreAlreadyInUseDescriptionGroup = UserInterface.findSubViewWithAssertion(layout, R.id.KnownDeviceSettingsAreAlreadyInUseGroup);
            knownDeviceSettingsAreAlreadyInUseDescriptionGroup.setVisibility( ((!this.wasStartedAutomatically && this.isKnownDevice && this.areKnownDeviceSettingsAlreadyInUse) ? View.VISIBLE : View.GONE) );
            
            View knownDeviceUseSuggestedSettingsGroup = UserInterface.findSubViewWithAssertion(layout, R.id.KnownDeviceUseSuggestedSettingsGroup);
            knownDeviceUseSuggestedSettingsGroup.setVisibility( ((!this.wasStartedAutomatically && this.isKnownDevice && !this.areKnownDeviceSettingsAlreadyInUse) ? View.VISIBLE : View.GONE) );
            
            Button useSuggestedSettingsButton = (Button) UserInterface.findSubViewWithAssertion(layout, R.id.UseSuggestedSettingsButton);
            useSuggestedSettingsButton.setOnClickListener(this);
            
            View startButtonGroup = UserInterface.findSubViewWithAssertion(layout, R.id.StartButtonGroup);
            startButtonGroup.setVisibility( ((this.wasStartedAutomatically) ? View.VISIBLE : View.GONE) );
            
            Button startButton = (Button) UserInterface.findSubViewWithAssertion(layout, R.id.StartButton);
            startButton.setOnClickListener(this);
            
            View doNotAskAgainGroup = UserInterface.findSubViewWithAssertion(layout, R.id.DoNotAskAgainGroup);
            doNotAskAgainGroup.setVisibility( ((this.wasStartedAutomatically) ? View.VISIBLE : View.GONE) );
            
            // Bottom padding of the scroll view is removed when a button group sits below the
            // text, that is for automatic starts or a known device with differing settings.
            if ( this.wasStartedAutomatically || (this.isKnownDevice && !this.areKnownDeviceSettingsAlreadyInUse) )
            {
                View scrollView = UserInterface.findSubViewWithAssertion(layout, R.id.ScrollView);
                scrollView.setPadding(scrollView.getPaddingLeft(),
                        scrollView.getPaddingTop(),
                        scrollView.getPaddingRight(),
                        0);
            }
            else if ( !this.wasStartedAutomatically && this.isKnownDevice && this.areKnownDeviceSettingsAlreadyInUse )
            {
                View scrollView = UserInterface.findSubViewWithAssertion(layout, R.id.ScrollView);
                scrollView.setPadding(scrollView.getPaddingLeft(),
                        0,
                        scrollView.getPaddingRight(),
                        scrollView.getPaddingBottom());
            }
        }

        /**
         * Handles the dialog's own buttons. Cancel persists the flag only when the checkbox is
         * ticked and then stops the wizard. Start begins traversal, which sets currentDialog to
         * the first test dialog.
         */
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_NEGATIVE: // Cancel button
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Cancel button activated");
                    if (this.doNotAskAgainCheckBox.isChecked())
                    {
                        ManagedLog.d(LOG_TAG, "Will not show sound wizard again");
                        super.soundWizardInstance.setDoNotShowAgainAutomatically(true);
                    }
                    
                    super.soundWizardInstance.stop();
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
                    break;
                    
                case DialogInterface.BUTTON_POSITIVE: // Start button
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Start button activated");
                    super.soundWizardInstance.startGraphTraversal();
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
                    break;
            }
        }
        
        /**
         * Handles the in-layout buttons, which do not close the dialog themselves, so every branch
         * calls dismissDialog. Start then begins the tests. Use suggested stores the suggested
         * settings, which writes them or restarts the service, and ends the wizard without running
         * any test.
         */
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            if (id == R.id.StartButton)
            {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Start button activated");
                dismissDialog();
                super.soundWizardInstance.startGraphTraversal();
            }
            else if (id == R.id.UseSuggestedSettingsButton)
            {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Button to use recommended settings activated");
                DeviceInfo deviceInfo = ApplicationBase.getDeviceInfo();
                storeSoundSettings(deviceInfo.getSuggestedAudioEngine(), deviceInfo.getSuggestedAudioManagerMode(), deviceInfo.getSuggestedAudioSource(), deviceInfo.getSuggestedAudioSourceForOpenSl(), deviceInfo.getSuggestedAudioStream());
                
                dismissDialog();
                super.soundWizardInstance.stop();
            }
            else
            {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Unknown button activated");
                dismissDialog();
                super.soundWizardInstance.stop();
            }
            
            InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
        }


    }
    
    /**
     * Base for dialogs that test the current node. It binds to the node current at construction
     * and restarts the service with the current settings right before it is shown. Failed restarts
     * for its own identifier are retried a limited number of times.
     */
    public static abstract class BasicSoundWizardTestDialog extends BasicSoundWizardDialog implements CustomServiceEventHandler, Runnable
    {
        /**
         * Counts failed restarts. A retry is scheduled while the count is below 3, so the sequence
         * is fail 1 then retry, fail 2 then retry, fail 3 then give up, three attempts in all.
         */
        private static final int MAXIMUM_RESTART_RETRY_COUNT = 3;
        
        /**
         * Fixed at construction, so a record dialog and the playback dialog it hands over to refer
         * to the same node.
         */
        private Node node;
        private String dialogIdentifier;
        /**
         * Bound to the looper of the thread that constructs the dialog; subclasses post this
         * Runnable on it and cancel it with removeCallbacks(this).
         */
        private Handler handlerForPostponedChanges = new Handler();
        
        /**
         * Set by the record and playback handover before showDialog, so the recording is played
         * and re-recorded under the service started for the record dialog. playSound and
         * startRecording then act at once instead of waiting for the sound system event.
         */
        protected boolean preventLibraryRestartWhenDialogGetsShown = false;

        private int restartRetryCount = 0;
        
        public BasicSoundWizardTestDialog(SoundWizard soundWizardInstance)
        {
            super(soundWizardInstance);
            
            this.node = soundWizardInstance.getCurrentNode();
            // The identifier is the node name, an underscore and the current time in milliseconds.
            // The time part keeps events for an earlier dialog on the same node from being taken
            // as this dialog's events.
            this.dialogIdentifier = getNode().name + "_" + String.valueOf(System.currentTimeMillis());
        }

        /**
         * Adds a neutral Cancel that stops the whole wizard; a subclass that also set a neutral
         * button would have it replaced here.
         */
        protected void show(MessageBoxData messageBoxData)
        {
            messageBoxData.neutralButtonTextResourceId = R.string.cancel;
            messageBoxData.neutralButtonOnClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    getSoundWizardInstance().stop();
                }
            };
            
            super.show(messageBoxData);
        }
        
        /**
         * Runs after the layout is inflated and just before display. If the restart command cannot
         * be sent, onInternalError stops the wizard and shows a generic error box.
         */
        @Override
        public void onMessageBoxAboutToGetShown(AlertDialog dialog)
        {
            super.onMessageBoxAboutToGetShown(dialog);
            
            // As this is a test dialog, the service is restarted with the audio settings to test
            if ((preventLibraryRestartWhenDialogGetsShown == false) && !restartServiceWithSpecificAudioSettingOverrides(this.getCurrentAudioSettings(), this.getDialogIdentifier()))
            {
                ManagedLog.w(LOG_TAG, "Service process is not available, cannot continue to test");
                this.getSoundWizardInstance().onInternalError();
            }
        }

        /**
         * Hands the rating to the wizard, which logs it and shows the next dialog or the result
         * dialog.
         */
        protected void soundWizardStepFinished(TestResult testResult)
        {
            super.soundWizardInstance.continueGraphTraversal(testResult);
        }
        
        public Node getNode()
        {
            return this.node;
        }
        
        /**
         * Returns the wizard's live settings object, so a retried restart uses whatever the
         * settings are at retry time.
         */
        public AudioSettings getCurrentAudioSettings()
        {
            return ((BasicSoundWizardDialog)this).getSoundWizardInstance().getCurrentAudioSettings();
        }
        
        public String getDialogIdentifier()
        {
            return this.dialogIdentifier;
        }
        
        protected Handler getHandlerForPostponedChanges()
        {
            return this.handlerForPostponedChanges;
        }
        
        /**
         * Only reacts to restart results carrying this dialog's identifier. Status 0 needs no
         * action here, because subclasses wait for the sound-system and start-finished events. It
         * returns false, the value the wizard's own handler uses for events it does not filter.
         */
        @Override
        public boolean handleServiceEvent(ServiceEventIntent intent)
        {
            switch (intent.getEventType())
            {
                case EVENT_CMD_ON_RESTART_RESULT:
                    String referenceIdentifier = intent.getStringExtra("referenceIdentifier");
                    ManagedLog.d(LOG_TAG, "Received service event: %s (%s)", intent.getEventType(), String.valueOf(referenceIdentifier));
                    
                    if ( !this.getDialogIdentifier().equals(intent.getStringExtra("referenceIdentifier")) )
                    {
                        ManagedLog.i(LOG_TAG, "The event is not intended for this dialog instance, skipping...");
                        break;
                    }
                    
                    String statusMessage = intent.getStringExtra("statusMessage");
                    ManagedLog.d(LOG_TAG, "status message: %s", String.valueOf(statusMessage));
                    // Any status other than 0 counts as failure, including the default returned
                    // when the extra is missing.
                    int statusCode = intent.getIntExtra("statusCode", -143643);
                    if (statusCode != 0)
                    {
                        ManagedLog.w(LOG_TAG, "service could not get restarted");
                        
                        this.restartRetryCount++;
                        
                        if (this.restartRetryCount < MAXIMUM_RESTART_RETRY_COUNT)
                        {
                            // The retry waits 2000 ms on a new handler created on the current
                            // thread; a retry whose command cannot be sent ends the wizard the
                            // same way as the first attempt.
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ManagedLog.w(LOG_TAG, "Retrying service restart");
                                    
                                    // try to restart the service again
                                    if (!restartServiceWithSpecificAudioSettingOverrides(getCurrentAudioSettings(), getDialogIdentifier()))
                                    {
                                        ManagedLog.w(LOG_TAG, "Service process is not available, cannot continue to test");
                                        getSoundWizardInstance().onInternalError();
                                    }
                                }
                            }, 2000);
                        }
                        else
                        {
                            ManagedLog.w(LOG_TAG, "Tried to restart the service multiple times, giving up, sound wizard will be closed");
                            getSoundWizardInstance().onInternalError();
                        }
                    }
                default: break;
            }
            
            return false;
        }
    }
    
    /**
     * Plays a wave file or ringtone through the service, toggles Play, Stop and Replay, and shows
     * the rating buttons 2500 ms after the first request or when playback stops. A rating stops
     * the service and continues the traversal.
     */
    public static class PlaySoundDialog extends BasicSoundWizardTestDialog
    {
        /**
         * Delay before rating buttons appear during the first playback; replays do not schedule it
         * again.
         */
        public static final long TIME_TILL_FEEDBACK_OPTIONS_GET_VISIBLE = 2500; // in ms
        
        private TextView internalDataTextView;
        
        private Button playButton;

        private Button stopButton;
        private Button replayButton;
        
        private TextView userFeedbackDuringPlayback;
        private TextView userFeedbackAfterPlayback;
        private LinearLayout userFeedbackGroup;
        private Button userFeedbackGoodQualityButton;
        private Button userFeedbackBadQualityButton;
        private Button userFeedbackNoSoundButton;
        
        /**
         * Set false by the first onSoundStoppedPlaying; it decides whether Play or Replay is shown
         * and whether the feedback timer is posted.
         */
        private boolean isFirstPlay = true;
        /**
         * Set true when playback is requested, before the service confirms it, and cleared only by
         * onSoundStoppedPlaying; it blocks a second start and allows stopSound.
         */
        private boolean isSoundPlaying = false;
        /**
         * Cleared when the start is confirmed; until then a second playSound call is ignored.
         */
        private boolean isStartPlaybackRequested = false;
        /**
         * Set by stopSound and cleared by onSoundStoppedPlaying, so repeated stop taps send one
         * command.
         */
        private boolean isStopPlaybackRequested = false;
        
        /**
         * Volume saved before the test changes it; onDialogGotClosed writes it back.
         */
        private int initialVolumeForUsedStream;
        
        /**
         * Set by the one-shot handler registered in getDataForDialog once the sound system reports
         * initialization.
         */
        private boolean isServiceRestartedForCurrentAudioSettings = false;
        /**
         * Set when Play is pressed before that event, so the handler starts playback as soon as it
         * arrives; stopSound clears it.
         */
        private boolean doDirectlyPlaySoundWhenServiceGotRestartedForCurrentAudioSettings = false;
        
        /**
         * Derived from the node type; both flags are false for RECORD_AND_PLAY nodes, which is the
         * recorded playback case.
         */
        private boolean playRingtone = false;
        private boolean playSoundEffect = false;
        
        private TestResult testResult;
        
        private String soundFilename;
        
        public PlaySoundDialog(SoundWizard soundWizardInstance)
        {
            this(soundWizardInstance, AUDIO_PLAYBACK_TEST_FILENAME);
        }
        
        /**
         * For RECORD_AND_PLAY nodes neither flag is set, so playback uses the voice call stream
         * and the wave file commands, and a start is only confirmed by the status-changed event.
         */
        public PlaySoundDialog(SoundWizard soundWizardInstance, String soundFilename)
        {
            super(soundWizardInstance);
            
            this.playRingtone = (super.getNode().getNodeType() == NodeType.PLAY_RINGTONE);
            this.playSoundEffect = (super.getNode().getNodeType() == NodeType.PLAY_SOUND_EFFECT);
            
            this.soundFilename = soundFilename;
            
            ManagedLog.d(LOG_TAG, "Creating play sound dialog (%s)", super.getNode().toString());
        }
        
        @Override
        protected MessageBoxData getDataForDialog()
        {
            return getDataForDialog(R.layout.dialog_sound_wizard_play);
        }
        
        /**
         * Registers a one-shot handler each time data is built. Because it is registered before
         * the dialog is shown, it is active before onMessageBoxAboutToGetShown sends the restart.
         * It does not check the reference identifier, so any sound-system initialization counts.
         */
        protected MessageBoxData getDataForDialog(int layoutResourceId)
        {
            MessageBoxData messageBoxData = new MessageBoxData();
            messageBoxData.layoutResourceId = layoutResourceId;
            messageBoxData.titleResourceId = R.string.sound_wizard_play_dialog_title;
            
            ActivityBroadcastReceiver.addCustomIntentHandler(new CustomServiceEventHandler()
            {
                @Override
                public boolean handleServiceEvent(ServiceEventIntent intent)
                {
                    if (intent.getEventType() == EventType.EVENT_SOUND_SYSTEM_WAS_INITIALIZED)
                    {
                        ManagedLog.d(LOG_TAG, "Sound System was initialized.");
                        
                        isServiceRestartedForCurrentAudioSettings = true;
                        if (doDirectlyPlaySoundWhenServiceGotRestartedForCurrentAudioSettings)
                        {
                            requestPlayback();
                        }
                        
                        ActivityBroadcastReceiver.removeCustomIntentHandler(this);
                    }
                    
                    return false;
                }
            });
            
            return messageBoxData;
        }
        
        /**
         * Binds the views and click listeners; this runs before onMessageBoxAboutToGetShown, which
         * sets their initial states.
         */
        @Override
        public void onDialogLayoutInflated(AlertDialog dialog, View layout)
        {
            super.onDialogLayoutInflated(dialog, layout);
            
            this.internalDataTextView = (TextView) UserInterface.findSubViewWithAssertion(layout, R.id.TextInternalData);
            
            // only show the extra description text if we are in the first SoundWizard test
            TextView descriptionTextFirstStart = (TextView)layout.findViewById(R.id.DescriptionTextFirstStart);
            TextView descriptionText = (TextView)layout.findViewById(R.id.DescriptionText);
            // The first-start text is shown only while this dialog's node is the graph's base
            // node; getBaseNode returns the same node as at construction because preconditions do
            // not change.
            boolean isVisibleTheFirstTime = (super.getNode() == super.getSoundWizardInstance().graph.getBaseNode());
            if (descriptionTextFirstStart != null)
            {
                descriptionTextFirstStart.setVisibility((isVisibleTheFirstTime) ? View.VISIBLE : View.GONE);
            }
            
            if (descriptionTextFirstStart != null)
            {
                descriptionText.setVisibility((!isVisibleTheFirstTime) ? View.VISIBLE : View.GONE);
            }
            
            // Uses findViewById without an assertion and dereferences the result, so every
            // playback layout must contain RingtoneIndication and EarpieceIndication.
            View ringtoneIndication = layout.findViewById(R.id.RingtoneIndication);
            ringtoneIndication.setVisibility( ((this.playRingtone) ? View.VISIBLE : View.GONE) );
            
            View earpieceIndication = layout.findViewById(R.id.EarpieceIndication);
            earpieceIndication.setVisibility( ((!this.playRingtone) ? View.VISIBLE : View.GONE) );
            
            this.playButton = (Button) UserInterface.findSubViewWithAssertion(layout, R.id.ButtonPlay);
            
            this.stopButton = (Button) UserInterface.findSubViewWithAssertion(layout, R.id.ButtonStop);
            
            this.replayButton = (Button) UserInterface.findSubViewWithAssertion(layout, R.id.ButtonReplay);

            this.userFeedbackGroup = (LinearLayout) UserInterface.findSubViewWithAssertion(layout, R.id.GroupFeedback);
            this.userFeedbackDuringPlayback = (TextView) UserInterface.findSubViewWithAssertion(layout, R.id.TextFeedbackDuringPlayback);
            this.userFeedbackAfterPlayback = (TextView) UserInterface.findSubViewWithAssertion(layout, R.id.TextFeedbackAfterPlayback);
            this.userFeedbackGoodQualityButton = (Button) UserInterface.findSubViewWithAssertion(layout, R.id.ButtonFeedbackGoodQuality);
            this.userFeedbackBadQualityButton = (Button) UserInterface.findSubViewWithAssertion(layout, R.id.ButtonFeedbackBadQuality);
            this.userFeedbackNoSoundButton = (Button) UserInterface.findSubViewWithAssertion(layout, R.id.ButtonFeedbackNoSound);

            // Play and Replay both call playSound; its state checks decide whether anything is
            // sent.
            this.playButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Play button activated");
                    playSound();
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
                }
            });
            
            this.stopButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Stop button activated");
                    stopSound();
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
                }
            });
            
            this.replayButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Replay button activated");
                    playSound();
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
                }
            });
            
            // The three rating buttons differ only in the TestResult passed to handleUserFeedback.
            this.userFeedbackGoodQualityButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "User feedback button (Good quality) activated");
                    handleUserFeedback(TestResult.GOOD_QUALITY);
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
                }
            });
            
            this.userFeedbackBadQualityButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "User feedback button (Bad quality) activated");
                    handleUserFeedback(TestResult.BAD_QUALITY);
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
                }
            });
            
            this.userFeedbackNoSoundButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "User feedback button (No sound) activated");
                    handleUserFeedback(TestResult.NO_SOUND);
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
                }
            });
        }
        
        /**
         * Resets all controls to disabled. Play becomes usable only after
         * EVENT_SIP_MANAGER_START_FINISHED arrives for this identifier. The super call sends the
         * service restart before the volume is changed.
         */
        @Override
        public void onMessageBoxAboutToGetShown(AlertDialog dialog)
        {
            ManagedLog.d(LOG_TAG, "Displaying play sound dialog");
            super.onMessageBoxAboutToGetShown(dialog);
            
            // In debug builds the node and merged settings are shown, such as
            // OPEN_SL_test01(PLAY_SOUND_EFFECT) (audioEngine: OPEN_SL, ...).
            if (AGEphoneProfile.isDebug())
            {
                this.internalDataTextView.setText(String.format("%s (%s)", super.getNode(), super.getCurrentAudioSettings()));
                this.internalDataTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                this.internalDataTextView.setVisibility(View.GONE);
            }
            
            this.playButton.setVisibility(View.VISIBLE);
            this.playButton.setEnabled(false);
            this.stopButton.setVisibility(View.GONE);
            this.stopButton.setEnabled(false);
            this.replayButton.setVisibility(View.GONE);
            this.replayButton.setEnabled(false);

            this.userFeedbackGroup.setVisibility(View.GONE);
            this.userFeedbackDuringPlayback.setVisibility(View.GONE);
            this.userFeedbackAfterPlayback.setVisibility(View.GONE);
            this.userFeedbackGoodQualityButton.setEnabled(false);
            this.userFeedbackBadQualityButton.setEnabled(false);
            this.userFeedbackNoSoundButton.setEnabled(false);
            
            // set the volume of the used stream,
            // for ringtone to 50%, otherwise to 100%
            int streamType = getStreamTypeToUse();
            AudioManager audioManager = super.getSoundWizardInstance().audioManager;
            this.initialVolumeForUsedStream = audioManager.getStreamVolume(streamType);
            // Flag 0 changes the volume without showing system UI. Integer division rounds down,
            // so a ring stream maximum of 7 gives 3, while other streams go to their maximum.
            audioManager.setStreamVolume(streamType, ((streamType == AudioManager.STREAM_RING) ? audioManager.getStreamMaxVolume(streamType) / 2 : audioManager.getStreamMaxVolume(streamType)), 0);
            
            // Removed again in onDialogGotClosed, so a dismissed dialog no longer reacts to
            // playback events.
            ActivityBroadcastReceiver.addCustomIntentHandler(this);
        }
        
        /**
         * @return the stream type to use for playback, also fitting for changing the volume for the test
         */
        private int getStreamTypeToUse()
        {
            int streamType = AudioManager.STREAM_VOICE_CALL;
            if (this.playRingtone)
            {
                streamType = AudioManager.STREAM_RING;
            }
            else if (this.playSoundEffect)
            {
                streamType = AudioManager.STREAM_MUSIC;
            }
            
            return streamType;
        }
        
        @Override
        public boolean handleServiceEvent(ServiceEventIntent intent)
        {
            // The base class handles restart results and retries before any playback handling
            // here.
            super.handleServiceEvent(intent);
            
            String referenceIdentifier;
            if (intent.getEventType() == EventType.EVENT_SIP_MANAGER_START_FINISHED)
            {
                referenceIdentifier = intent.getStringExtra("referenceIdentifier");
                ManagedLog.i(LOG_TAG, "handleServiceEvent EVENT_SIP_MANAGER_START_FINISHED : %s", String.valueOf(referenceIdentifier));
            }
            
            // This switch only logs the reference identifier of playback-related events; the
            // handling follows in the next switch.
            switch (intent.getEventType())
            {
                case EVENT_SIP_MANAGER_START_FINISHED:
                case EVENT_CMD_ON_SOUND_START_PLAYING_WAVE_FILE_RESULT:
                case EVENT_CMD_ON_SOUND_START_PLAYING_RINGTONE_RESULT:
                case EVENT_ON_PLAYING_WAVE_FILE_STATUS_CHANGED:
                case EVENT_CMD_ON_SOUND_STOP_PLAYING_WAVE_FILE_RESULT:
                case EVENT_CMD_ON_SOUND_STOP_PLAYING_RINGTONE_RESULT:
                case EVENT_CMD_ON_STOP_RESULT:
                    referenceIdentifier = intent.getStringExtra("referenceIdentifier");
                    ManagedLog.d(LOG_TAG, "Received service event: %s (%s)", intent.getEventType(), String.valueOf(referenceIdentifier));
                    break;
                    
                default: break;
            }
            
            // Events that carry an identifier are skipped on mismatch; matching ones fall through
            // into default for the actual handling. The wave status event carries no identifier
            // check and goes straight to default.
            switch (intent.getEventType())
            {
                case EVENT_SIP_MANAGER_START_FINISHED:
                case EVENT_CMD_ON_SOUND_START_PLAYING_WAVE_FILE_RESULT:
                case EVENT_CMD_ON_SOUND_START_PLAYING_RINGTONE_RESULT:
                case EVENT_CMD_ON_SOUND_STOP_PLAYING_WAVE_FILE_RESULT:
                case EVENT_CMD_ON_SOUND_STOP_PLAYING_RINGTONE_RESULT:
                case EVENT_CMD_ON_STOP_RESULT:
                    if ( !super.getDialogIdentifier().equals(intent.getStringExtra("referenceIdentifier")) )
                    {
                        ManagedLog.i(LOG_TAG, "The event is not intended for this dialog instance, skipping...");
                        break;
                    }
                    
                    // only react to events for the current dialog instance, skip the handling otherwise
                default:
                    switch (intent.getEventType())
                    {
                        // Playback can only start after the service start for this dialog's
                        // identifier has finished.
                        case EVENT_SIP_MANAGER_START_FINISHED:
                            this.playButton.setEnabled(true);
                            break;
                            
                        // Drives the dialog for wave playback; the recorded playback dialog
                        // depends on it, because for it no start or stop result counts as
                        // confirmation.
                        case EVENT_ON_PLAYING_WAVE_FILE_STATUS_CHANGED:
                            boolean isPlaying = intent.getBooleanExtra("playingWaveFileStatus", false);
                            ManagedLog.i(LOG_TAG, "EVENT_ON_PLAYING_WAVE_FILE_STATUS_CHANGED, isPlaying: %s", String.valueOf(isPlaying));
                            
                            if (isPlaying)
                            {
                                this.onSoundStartedPlaying();
                            }
                            else
                            {
                                this.onSoundStoppedPlaying();
                            }
                            break;
                            
                        case EVENT_CMD_ON_SOUND_START_PLAYING_WAVE_FILE_RESULT:
                        case EVENT_CMD_ON_SOUND_START_PLAYING_RINGTONE_RESULT:
                            // A failed start cancels the feedback timer and is treated as a stop,
                            // so the user sees Replay and the rating buttons and can rate no
                            // sound.
                            int statusCode = intent.getIntExtra("statusCode", 0);
                            if (statusCode != 0)
                            {
                                ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not start playback of sound file!");
                                this.getHandlerForPostponedChanges().removeCallbacks(this);
                                this.onSoundStoppedPlaying();
                            }
                            else if ( (this.playRingtone && (intent.getEventType() == EventType.EVENT_CMD_ON_SOUND_START_PLAYING_RINGTONE_RESULT)) )
                            {
                                this.onSoundStartedPlaying();
                            }
                            else if ( (this.playSoundEffect && (intent.getEventType() == EventType.EVENT_CMD_ON_SOUND_START_PLAYING_WAVE_FILE_RESULT)) )
                            {
                                this.onSoundStartedPlaying();
                            }
                            break;
                            
                        case EVENT_CMD_ON_SOUND_STOP_PLAYING_WAVE_FILE_RESULT:
                        case EVENT_CMD_ON_SOUND_STOP_PLAYING_RINGTONE_RESULT:
                            // Chooses between stopping the dialog at once and waiting for a status
                            // event. Example: recorded playback with status 0 matches neither
                            // check, so the dialog waits for playingWaveFileStatus false.
                            boolean expectNoEventForSoundStopped = false;
                            statusCode = intent.getIntExtra("statusCode", 0);
                            if (statusCode != 0)
                            {
                                // no playback stopped event is expected in this case, stop the playback in the dialog directly
                                expectNoEventForSoundStopped = true;
                            }
                            else
                            {
                                if ( (this.playRingtone && (intent.getEventType() == EventType.EVENT_CMD_ON_SOUND_STOP_PLAYING_RINGTONE_RESULT)) )
                                {
                                    // no playback stopped event is expected in this case, stop the playback in the dialog directly
                                    expectNoEventForSoundStopped = true;
                                }
                                if ( (this.playSoundEffect && (intent.getEventType() == EventType.EVENT_CMD_ON_SOUND_STOP_PLAYING_WAVE_FILE_RESULT)) )
                                {
                                    // no playback stopped event is expected in this case, stop the playback in the dialog directly
                                    expectNoEventForSoundStopped = true;
                                }
                            }

                            // Cancels the pending feedback timer too, since the stop handling
                            // shows the rating buttons.
                            if (expectNoEventForSoundStopped)
                            {
                                this.getHandlerForPostponedChanges().removeCallbacks(this);
                                this.onSoundStoppedPlaying();
                            }
                            break;
                            
                        default: break;
                    }
                    break;
            }
            
            return false;
        }
        
        /**
         * Sets both flags at once so repeated taps are ignored until the service answers. It shows
         * Play on the first run and Replay afterwards, disabled. The command is sent now if the
         * service is ready for these settings or no restart happens, otherwise it is deferred to
         * the sound system handler.
         */
        private void playSound()
        {
            ManagedLog.d(LOG_TAG, "Play sound method was called");
            
            if (this.isSoundPlaying)
            {
                ManagedLog.w(LOG_TAG, "Sound is already playing, skipping additional playSound call");
                return;
            }
            else if (this.isStartPlaybackRequested)
            {
                ManagedLog.i(LOG_TAG, "Start playback is already requested, skipping additional playSound call");
                return;
            }
            else
            {
                this.isSoundPlaying = true;
                this.isStartPlaybackRequested = true;
            }
            
            ManagedLog.d(LOG_TAG, "Showing disabled play/replay button");
            
            this.stopButton.setVisibility(View.GONE);
            this.stopButton.setEnabled(false);
            this.playButton.setEnabled(false);
            this.replayButton.setEnabled(false);
            if (this.isFirstPlay)
            {
                this.playButton.setVisibility(View.VISIBLE);
                this.replayButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.GONE);
                this.replayButton.setVisibility(View.VISIBLE);
            }
            
            if ( this.isServiceRestartedForCurrentAudioSettings || (this.preventLibraryRestartWhenDialogGetsShown == true) )
            {
                this.requestPlayback();
            }
            else
            {
                ManagedLog.d(LOG_TAG, "Service is still restarting, will send play command once the service restart is completed");
                this.doDirectlyPlaySoundWhenServiceGotRestartedForCurrentAudioSettings = true;
            }
        }
        
        /**
         * Sends the command with the dialog identifier so result events can be matched. The
         * feedback timer is posted only on the first play; later, the buttons are already visible
         * from the first stop.
         */
        private void requestPlayback()
        {
            ManagedLog.d(LOG_TAG, "Requesting native sound playback");
            if (this.playRingtone)
            {
                GlobalClassAccess.getServiceConnector().sendSipManagerCommandSoundStartPlayingRingtone(AUDIO_RINGTONE_TEST_FILENAME, super.getDialogIdentifier());
            }
            else
            {
                GlobalClassAccess.getServiceConnector().sendSipManagerCommandSoundStartPlayingWaveFile(this.soundFilename, super.getDialogIdentifier());
            }
            
            // only show the user feedback options after a little while of playing
            if (this.isFirstPlay)
            {
                this.getHandlerForPostponedChanges().postDelayed(this, TIME_TILL_FEEDBACK_OPTIONS_GET_VISIBLE);
            }
        }
        
        /**
         * Requires playback to be flagged and no stop pending. Clearing the deferred-start flag
         * keeps a late sound system event from starting playback after a stop. If the user stops
         * within 2500 ms, the cancelled timer is replaced by onSoundStoppedPlaying showing the
         * buttons.
         */
        private void stopSound()
        {
            ManagedLog.d(LOG_TAG, "Requesting stop of sound playback");
            
            if (!this.isSoundPlaying)
            {
                ManagedLog.w(LOG_TAG, "Sound is not playing, cannot stop sound");
                return;
            }
            else if (this.isStopPlaybackRequested)
            {
                ManagedLog.i(LOG_TAG, "Stop playback is already requested, skipping additional stopSound call");
                return;
            }
            else
            {
                this.isStopPlaybackRequested = true;
                this.doDirectlyPlaySoundWhenServiceGotRestartedForCurrentAudioSettings = false;
            }
            
            this.getHandlerForPostponedChanges().removeCallbacks(this);
            
            ManagedLog.d(LOG_TAG, "Showing disabled stop button");
            
            // Shows a disabled Stop until the service confirms, so nothing can be pressed
            // mid-transition.
            this.playButton.setVisibility(View.GONE);
            this.playButton.setEnabled(false);
            this.stopButton.setVisibility(View.VISIBLE);
            this.stopButton.setEnabled(false);
            this.replayButton.setVisibility(View.GONE);
            this.replayButton.setEnabled(false);
            
            if (this.playRingtone)
            {
                GlobalClassAccess.getServiceConnector().sendSipManagerCommandSoundStopPlayingRingtone(super.getDialogIdentifier());
            }
            else
            {
                GlobalClassAccess.getServiceConnector().sendSipManagerCommandSoundStopPlayingWaveFile(super.getDialogIdentifier());
            }
        }
        
        /**
         * Reveals the rating buttons while playback continues; the during-playback text was
         * already made visible by onSoundStartedPlaying.
         */
        private void showFeedbackOptions()
        {
            this.userFeedbackGroup.setVisibility(View.VISIBLE);
            this.userFeedbackGoodQualityButton.setEnabled(true);
            this.userFeedbackBadQualityButton.setEnabled(true);
            this.userFeedbackNoSoundButton.setEnabled(true);
        }

        /**
         * Leaves isSoundPlaying true and clears only the start flag, so Stop works and another
         * Play is still refused.
         */
        private void onSoundStartedPlaying()
        {
            ManagedLog.d(LOG_TAG, "Native sound playback started");
            
            this.isStartPlaybackRequested = false;
            
            ManagedLog.d(LOG_TAG, "Showing enabled stop button");
            
            this.playButton.setVisibility(View.GONE);
            this.playButton.setEnabled(false);
            this.stopButton.setVisibility(View.VISIBLE);
            this.stopButton.setEnabled(true);
            this.replayButton.setVisibility(View.GONE);
            this.replayButton.setEnabled(false);
            
            this.userFeedbackDuringPlayback.setVisibility(View.VISIBLE);
            this.userFeedbackAfterPlayback.setVisibility(View.GONE);
            // the user feedback button visibility (and the handler post) is initiated from the requestPlayback() method
        }

        /**
         * Resets every playback flag and marks the first play as done, so later starts show Replay
         * and do not schedule the timer again.
         */
        private void onSoundStoppedPlaying()
        {
            ManagedLog.d(LOG_TAG, "Native sound playback stopped, showing replay button");
            
            this.isFirstPlay = false;
            this.isSoundPlaying = false;
            this.isStopPlaybackRequested = false;
            
            ManagedLog.d(LOG_TAG, "Showing enabled replay button");
            
            this.playButton.setVisibility(View.GONE);
            this.playButton.setEnabled(false);
            this.stopButton.setVisibility(View.GONE);
            this.stopButton.setEnabled(false);
            this.replayButton.setVisibility(View.VISIBLE);
            this.replayButton.setEnabled(true);
            
            this.userFeedbackGroup.setVisibility(View.VISIBLE);
            this.userFeedbackDuringPlayback.setVisibility(View.GONE);
            this.userFeedbackAfterPlayback.setVisibility(View.VISIBLE);
            this.userFeedbackGoodQualityButton.setEnabled(true);
            this.userFeedbackBadQualityButton.setEnabled(true);
            this.userFeedbackNoSoundButton.setEnabled(true);
        }
        
        /**
         * Posted by requestPlayback on the first play and cancelled by stop, failure or rating, so
         * it only runs while the first playback is still going.
         */
        @Override
        public void run()
        {
            // this runs a while after the first playback was requested (unless it got cancelled before)
            // and enables the user feedback
            this.showFeedbackOptions();
        }
        
        /**
         * If playback is still flagged, the timer is cancelled and the stopped state is applied
         * locally without a stop command, because the whole service is stopped next. All buttons
         * are disabled so a second rating cannot be sent. Then the stop command goes out and the
         * wizard proceeds.
         */
        protected void handleUserFeedback(TestResult testResult)
        {
            if (this.isSoundPlaying)
            {
                // remove potential feedback options showing timer
                this.getHandlerForPostponedChanges().removeCallbacks(this);
                onSoundStoppedPlaying();
            }
            
            this.playButton.setEnabled(false);
            this.stopButton.setEnabled(false);
            this.replayButton.setEnabled(false);
            this.userFeedbackGoodQualityButton.setEnabled(false);
            this.userFeedbackBadQualityButton.setEnabled(false);
            this.userFeedbackNoSoundButton.setEnabled(false);
            
            this.testResult = testResult;
            GlobalClassAccess.getServiceConnector().sendSipManagerCommandStop(super.getDialogIdentifier()); 
            proceed(this.testResult);
        }
        
        /**
         * Dismisses first, so onDialogGotClosed restores the volume and unregisters this handler
         * before the wizard creates and shows the next dialog.
         */
        protected void proceed(TestResult testResult)
        {
            this.dismissDialog();
            super.soundWizardStepFinished(testResult);
        }
        
        public boolean isFirstPlay()
        {
            return this.isFirstPlay;
        }
        
        public boolean isSoundPlaying()
        {
            return this.isSoundPlaying;
        }

        /**
         * Runs on every dismissal: rating, Cancel, stop or record-again handover. It stops
         * playback still flagged, writes back the volume saved when the dialog was shown and
         * unregisters the handler.
         */
        @Override
        protected void onDialogGotClosed()
        {
            ManagedLog.d(LOG_TAG, "Play sound dialog got closed");
            
            if (this.isSoundPlaying)
            {
                stopSound();
            }
            
            // restore old volume
            int streamType = getStreamTypeToUse();
            AudioManager audioManager = super.getSoundWizardInstance().audioManager;
            audioManager.setStreamVolume(streamType, this.initialVolumeForUsedStream, 0);
            
            ActivityBroadcastReceiver.removeCustomIntentHandler(this);
        }
    }
    
    /**
     * Records into the test file through the service for at most 30 seconds, then hands over to
     * PlayRecordedSoundDialog, which rates the same node.
     */
    public static class RecordSoundDialog extends BasicSoundWizardTestDialog
    {
        /**
         * 30 * 1000 = 30000 ms, the timeout armed on every recording request.
         */
        public static final long MAXIMUM_RECORDING_TIME_IN_MS = 30 * 1000;
        
        private Button recordButton;
        private Button stopButton;
        private Button recordAnewButton;
        private LinearLayout recordingGroup;
        
        private TextView internalDataTextView;
        
        /**
         * True when the dialog is reopened through record again, so recording starts as soon as
         * the dialog is shown.
         */
        private boolean directlyStartRecording = false;
        private boolean isFirstRecording = true;
        /**
         * Set true at request time, before the service confirms, and cleared by onRecordingStopped
         * or a failed start result.
         */
        private boolean isRecordingActive = false;
        private boolean isStartRecordingRequested = false;
        private boolean isStopRecordingRequested = false;
        
        /**
         * Set by the one-shot sound system handler; a record request made earlier is deferred
         * until then.
         */
        private boolean isServiceRestartedForCurrentAudioSettings = false;
        private boolean doDirectlyStartRecordingWhenServiceGotRestartedForCurrentAudioSettings = false;
        
        public RecordSoundDialog(SoundWizard soundWizardInstance)
        {
            this(soundWizardInstance, false);
        }
        
        public RecordSoundDialog(SoundWizard soundWizardInstance, boolean directlyStartRecording)
        {
            super(soundWizardInstance);
            
            this.directlyStartRecording = directlyStartRecording;
            
            ManagedLog.d(LOG_TAG, "Creating record sound dialog (%s)", super.getNode().toString());
        }
        
        /**
         * Registers the same kind of one-shot sound system handler as the playback dialog, before
         * the restart is sent in onMessageBoxAboutToGetShown.
         */
        @Override
        protected MessageBoxData getDataForDialog()
        {
            MessageBoxData messageBoxData = new MessageBoxData();
            messageBoxData.layoutResourceId = R.layout.dialog_sound_wizard_record;
            messageBoxData.titleResourceId = R.string.sound_wizard_record_dialog_title;
            
            ActivityBroadcastReceiver.addCustomIntentHandler(new CustomServiceEventHandler()
            {
                @Override
                public boolean handleServiceEvent(ServiceEventIntent intent)
                {
                    if (intent.getEventType() == EventType.EVENT_SOUND_SYSTEM_WAS_INITIALIZED)
                    {
                        ManagedLog.d(LOG_TAG, "Sound System was initialized");
                        
                        isServiceRestartedForCurrentAudioSettings = true;
                        if (doDirectlyStartRecordingWhenServiceGotRestartedForCurrentAudioSettings)
                        {
                            requestRecording();
                        }
                        
                        ActivityBroadcastReceiver.removeCustomIntentHandler(this);
                    }
                    
                    return false;
                }
            });
            
            return messageBoxData;
        }

        @Override
        public void onDialogLayoutInflated(AlertDialog dialog, View layout)
        {
            super.onDialogLayoutInflated(dialog, layout);
            
            this.internalDataTextView = (TextView) UserInterface.findSubViewWithAssertion(layout, R.id.TextInternalData);
            
            this.recordButton = (Button) UserInterface.findSubViewWithAssertion(layout, R.id.ButtonRecord);
            
            this.stopButton = (Button) UserInterface.findSubViewWithAssertion(layout, R.id.ButtonStop);
            
            this.recordAnewButton = (Button) UserInterface.findSubViewWithAssertion(layout, R.id.ButtonRecordAnew);
            
            this.recordingGroup = (LinearLayout) UserInterface.findSubViewWithAssertion(layout, R.id.GroupRecording);
            
            // Record and Record anew both call startRecording; Stop passes true so the playback
            // dialog follows.
            this.recordButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Start recording button activated");
                    startRecording();
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
                }
            });
            
            this.stopButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Stop recording button activated");
                    stopRecording(true);
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
                }
            });
            
            this.recordAnewButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Record anew button activated");
                    startRecording();
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
                }
            });
            
            // let the recording indicator text blink
            View recordingActiveTextView = layout.findViewById(R.id.RecordingActiveText);
            // The label fades from transparent to opaque over 500 ms and back, repeating
            // indefinitely, so one blink takes about a second.
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500);
            anim.setStartOffset(20);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            recordingActiveTextView.startAnimation(anim);
        }

        /**
         * Resets all controls to disabled; Record is enabled by EVENT_SIP_MANAGER_START_FINISHED
         * for this identifier. With directlyStartRecording the restart is skipped, so
         * startRecording sends its command right away.
         */
        @Override
        public void onMessageBoxAboutToGetShown(AlertDialog dialog)
        {
            ManagedLog.d(LOG_TAG, "Displaying record sound dialog");
            
            super.onMessageBoxAboutToGetShown(dialog);
            
            if (AGEphoneProfile.isDebug())
            {
                this.internalDataTextView.setText(String.format("%s (%s)", super.getNode(), super.getCurrentAudioSettings()));
                this.internalDataTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                this.internalDataTextView.setVisibility(View.GONE);
            }
            
            ManagedLog.d(LOG_TAG, "Showing disabled record button");
            
            this.recordButton.setVisibility(View.VISIBLE);
            this.recordButton.setEnabled(false);
            this.stopButton.setVisibility(View.GONE);
            this.stopButton.setEnabled(false);
            this.recordAnewButton.setVisibility(View.GONE);
            this.recordAnewButton.setEnabled(false);
            this.recordingGroup.setVisibility(View.GONE);
            
            if (this.directlyStartRecording)
            {
                startRecording();
            }
            
            // This is removed again in onRecordingStopped, or when the dialog closes.
            ActivityBroadcastReceiver.addCustomIntentHandler(this);
        }
        
        /**
         * Mirrors the playback handler: identifier-checked events are skipped on mismatch and fall
         * through otherwise, while the recording status event is handled without an identifier
         * check.
         */
        @Override
        public boolean handleServiceEvent(ServiceEventIntent intent)
        {
            super.handleServiceEvent(intent);
            
            switch (intent.getEventType())
            {
                // Logging only; the cases fall through to default's break.
                case EVENT_SIP_MANAGER_START_FINISHED:
                case EVENT_CMD_ON_SOUND_START_RECORDING_WAVE_FILE_RESULT:
                case EVENT_ON_RECORDING_WAVE_FILE_STATUS_CHANGED:
                    ManagedLog.d(LOG_TAG, "Received service event: %s", intent.getEventType());
                default:
                    break;
            }
            
            switch (intent.getEventType())
            {
                case EVENT_SIP_MANAGER_START_FINISHED:
                case EVENT_CMD_ON_SOUND_START_RECORDING_WAVE_FILE_RESULT:
                    if ( !super.getDialogIdentifier().equals(intent.getStringExtra("referenceIdentifier")) )
                    {
                        ManagedLog.i(LOG_TAG, "The event is not intended for this dialog instance, skipping...");
                        break;
                    }
                    
                    // only react to events for the current dialog instance, skip the handling otherwise
                default:
                    switch (intent.getEventType())
                    {
                        case EVENT_SIP_MANAGER_START_FINISHED:
                            ManagedLog.d(LOG_TAG, "Enabling record button");
                            this.recordButton.setEnabled(true);
                            break;
                            
                        // A true status confirms the recording; false is treated as the end of
                        // recording and opens the playback dialog.
                        case EVENT_ON_RECORDING_WAVE_FILE_STATUS_CHANGED:
                            Boolean isRecording = null;
                            if (intent.hasExtra("recordingWaveFileStatus"))
                            {
                                isRecording = intent.getBooleanExtra("recordingWaveFileStatus", false);
                            }
                            ManagedLog.i(LOG_TAG, "EVENT_ON_RECORDING_WAVE_FILE_STATUS_CHANGED, isRecording: %s", String.valueOf(isRecording));
                            
                            if (isRecording)
                            {
                                this.onRecordingStarted();
                            }
                            else
                            {
                                this.onRecordingStopped(true);
                            }
                            break;
                            
                        case EVENT_CMD_ON_SOUND_START_RECORDING_WAVE_FILE_RESULT:
                            // A failed start also cancels the 30 second timeout posted by
                            // requestRecording, so run does not later try to stop a recording that
                            // never started.
                            int statusCode = intent.getIntExtra("statusCode", 0);
                            if (statusCode != 0)
                            {
                                ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not start recording!");
                                this.getHandlerForPostponedChanges().removeCallbacks(this);
                                this.isRecordingActive = false;
                                this.isStartRecordingRequested = false;
                                
                                // After a failed start only the record button is offered again.
                                // The dialog keeps listening, so a retried start is seen.
                                
                                this.recordButton.setVisibility(View.VISIBLE);
                                this.recordButton.setEnabled(true);
                                this.stopButton.setVisibility(View.GONE);
                                this.stopButton.setEnabled(false);
                                this.recordAnewButton.setVisibility(View.GONE);
                                this.recordAnewButton.setEnabled(false);
                            }
                            break;
                            
                        default: break;
                    }
                    break;
            }
            
            return false;
        }
        
        /**
         * Sets both flags at once so repeated taps are ignored until the service answers. Shows
         * Record the first time and Record anew afterwards, both disabled. The command is sent now
         * or deferred until the sound system is initialized, as in playSound.
         */
        private void startRecording()
        {
            ManagedLog.d(LOG_TAG, "Record sound method was called");
            
            if (this.isRecordingActive)
            {
                ManagedLog.w(LOG_TAG, "Sound is already being recorded, skipping additional startRecording call");
                return;
            }
            else if (this.isStartRecordingRequested)
            {
                ManagedLog.i(LOG_TAG, "Start recording is already requested, skipping additional startRecording call");
                return;
            }
            else
            {
                this.isRecordingActive = true;
                this.isStartRecordingRequested = true;
            }
            
            ManagedLog.d(LOG_TAG, "Showing disabled record/record anew button");
            
            this.stopButton.setVisibility(View.GONE);
            this.stopButton.setEnabled(false);
            this.recordButton.setEnabled(false);
            this.recordAnewButton.setEnabled(false);
            
            if (this.isFirstRecording)
            {
                this.recordButton.setVisibility(View.VISIBLE);
                this.recordAnewButton.setVisibility(View.GONE);
            }
            else
            {
                this.recordButton.setVisibility(View.GONE);
                this.recordAnewButton.setVisibility(View.VISIBLE);
            }

            if ( this.isServiceRestartedForCurrentAudioSettings || (this.preventLibraryRestartWhenDialogGetsShown == true) )
            {
                this.requestRecording();
            }
            else
            {
                ManagedLog.d(LOG_TAG, "Service is still restarting, will send record command once the service restart is completed");
                this.doDirectlyStartRecordingWhenServiceGotRestartedForCurrentAudioSettings = true;
            }
        }
        
        /**
         * Unlike playback, every request arms the timeout, so each recording is capped at 30000
         * ms.
         */
        private void requestRecording()
        {
            ManagedLog.d(LOG_TAG, "Requesting native sound recording");
            GlobalClassAccess.getServiceConnector().sendSipManagerCommandSoundStartRecordingWaveFile(AUDIO_RECORDING_TEST_FILENAME, super.getDialogIdentifier());

            this.getHandlerForPostponedChanges().postDelayed(this, MAXIMUM_RECORDING_TIME_IN_MS); // stop capture after max. 30 seconds
        }
        
        /**
         * Requires an active recording and no pending stop, and cancels the timeout. The parameter
         * decides whether the playback dialog follows; false is used when the dialog closes or
         * when handleUserWantsToProceed already runs, so it does not call itself again.
         */
        private void stopRecording(boolean proceedToPlayDialog)
        {
            ManagedLog.d(LOG_TAG, "Stop sound recording method was called");
            
            if (!this.isRecordingActive)
            {
                ManagedLog.w(LOG_TAG, "Recording is not active, cannot stop");
                return;
            }
            else if (this.isStopRecordingRequested)
            {
                ManagedLog.i(LOG_TAG, "Stop recording is already requested, skipping additional stopRecording call");
                return;
            }
            else
            {
                this.isStopRecordingRequested = true;
            }
            
            this.getHandlerForPostponedChanges().removeCallbacks(this);
            
            ManagedLog.d(LOG_TAG, "Showing disabled stop button");
            
            this.recordButton.setVisibility(View.GONE);
            this.recordButton.setEnabled(false);
            this.stopButton.setVisibility(View.VISIBLE);
            this.stopButton.setEnabled(false);
            this.recordAnewButton.setVisibility(View.GONE);
            this.recordAnewButton.setEnabled(false);
            
            GlobalClassAccess.getServiceConnector().sendSipManagerCommandSoundStopRecordingWaveFile(super.getDialogIdentifier());
            
            // handle the stop directly instead of waiting for a status event from the service
            this.onRecordingStopped(proceedToPlayDialog);
        }
        
        /**
         * Shows the group with the blinking label once the service has confirmed the recording.
         */
        private void showRecordingView()
        {
            this.recordingGroup.setVisibility(View.VISIBLE);
        }

        /**
         * Clears only the start flag; isRecordingActive stays true so Stop and the timeout can
         * act.
         */
        private void onRecordingStarted()
        {
            ManagedLog.d(LOG_TAG, "Native sound recording started");
            
            this.isStartRecordingRequested = false;
            
            ManagedLog.d(LOG_TAG, "Showing enabled stop button");
            
            this.recordButton.setVisibility(View.GONE);
            this.recordButton.setEnabled(false);
            this.stopButton.setVisibility(View.VISIBLE);
            this.stopButton.setEnabled(true);
            this.recordAnewButton.setVisibility(View.GONE);
            this.recordAnewButton.setEnabled(false);
            
            this.showRecordingView();
        }

        /**
         * Resets the recording flags and unregisters the handler. A status event arriving after a
         * local stop therefore cannot trigger a second handover to the playback dialog.
         */
        private void onRecordingStopped(boolean proceedToPlayDialog)
        {
            ManagedLog.d(LOG_TAG, "Native sound recording stopped");
            
            this.isStopRecordingRequested = false;
            this.isFirstRecording = false;
            this.isRecordingActive = false;
            
            ActivityBroadcastReceiver.removeCustomIntentHandler(this);
            
            if (proceedToPlayDialog)
            {
                this.handleUserWantsToProceed();
            }
        }
        
        /**
         * Timeout after 30000 ms; it stops only if still recording and then proceeds to playback
         * as if Stop had been pressed.
         */
        @Override
        public void run()
        {
            // this runs once the maximum recording time is reached (unless the recording stopped before)
            if (this.isRecordingActive)
            {
                this.stopRecording(true);
            }
        }
        
        /**
         * Dismisses this dialog, which runs its close hook, then creates the playback dialog for
         * the same node. It stores that dialog in currentDialog so stop can reach it. The restart
         * flag must be set before showDialog, because onMessageBoxAboutToGetShown reads it.
         */
        private void handleUserWantsToProceed()
        {
            if (this.isRecordingActive)
            {
                stopRecording(false);
            }
            
            super.dismissDialog();
            
            PlayRecordedSoundDialog dialog = new PlayRecordedSoundDialog(super.getSoundWizardInstance());
            super.getSoundWizardInstance().currentDialog = dialog;
            dialog.preventLibraryRestartWhenDialogGetsShown = true; // the recording is played back without restarting the service
            
            dialog.showDialog();
        }

        /**
         * Stops a recording still flagged active without opening playback, and unregisters the
         * handler even if onRecordingStopped already did.
         */
        @Override
        protected void onDialogGotClosed()
        {
            ManagedLog.d(LOG_TAG, "Record sound dialog got closed");
            
            if (this.isRecordingActive)
            {
                stopRecording(false);
            }
            
            ActivityBroadcastReceiver.removeCustomIntentHandler(this);
        }
    }
    
    /**
     * Plays the fresh recording automatically; a rating is reported as the result of the record
     * node, and Record again returns to a record dialog for the same node.
     */
    public static class PlayRecordedSoundDialog extends PlaySoundDialog
    {
        private Button recordAgainButton;
        
        /**
         * The node is RECORD_AND_PLAY, so both play flags are false: STREAM_VOICE_CALL is used and
         * the wave file commands play the recording.
         */
        public PlayRecordedSoundDialog(SoundWizard soundWizardInstance)
        {
            super(soundWizardInstance, AUDIO_RECORDING_TEST_FILENAME);
            
            ManagedLog.d(LOG_TAG, "Created play recorded sound dialog");
        }
        
        @Override
        protected MessageBoxData getDataForDialog()
        {
            // This layout adds ButtonRecordAgain to the playback controls.
            return super.getDataForDialog(R.layout.dialog_sound_wizard_play_recording);
        }
        
        @Override
        public void onDialogLayoutInflated(AlertDialog dialog, View layout)
        {
            super.onDialogLayoutInflated(dialog, layout);
            
            this.recordAgainButton = (Button) UserInterface.findSubViewWithAssertion(layout, R.id.ButtonRecordAgain);
            this.recordAgainButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Record again button activated");
                    handleUserWantsToRecordAgain();
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
                }
            });
        }
        
        /**
         * Starts playback right after the base setup; with the restart flag set, playSound sends
         * the command at once even though Play is still disabled.
         */
        @Override
        public void onMessageBoxAboutToGetShown(AlertDialog dialog)
        {
            super.onMessageBoxAboutToGetShown(dialog);
            super.playSound();
        }
        
        /**
         * Disables Record again together with the other controls, so no handover can start while
         * the rating is processed.
         */
        @Override
        public void handleUserFeedback(TestResult testResult)
        {
            // Disable the recordAgainButton here, after that nothing is possible anymore
            this.recordAgainButton.setEnabled(false);
            
            super.handleUserFeedback(testResult);
        }
        
        /**
         * Stops playback if flagged, and dismisses this dialog, which restores the volume and
         * deletes the recording. It then opens a record dialog that starts recording at once
         * without a restart; the flag is set before showDialog for the same reason as in the
         * record dialog.
         */
        protected void handleUserWantsToRecordAgain()
        {
            if (super.isSoundPlaying())
            {
                super.stopSound();
            }
            
            super.dismissDialog();
            
            RecordSoundDialog dialog = new RecordSoundDialog(super.getSoundWizardInstance(), true);
            super.getSoundWizardInstance().currentDialog = dialog;
            dialog.preventLibraryRestartWhenDialogGetsShown = true; // recording again happens without restarting the service
            
            dialog.showDialog();
        }
        
        /**
         * Runs the playback cleanup first, so playback is stopped before the recording file is
         * deleted. The file is deleted on every close, including after a rating.
         */
        @Override
        protected void onDialogGotClosed()
        {
            super.onDialogGotClosed();
            ManagedLog.d(LOG_TAG, "Play recorded sound dialog got closed");
            
            deleteSoundRecordingIfOneExists();
        }
    }
    
    /**
     * Without a listener, started and stopped notifications are skipped.
     */
    public SoundWizard()
    {
        this(null);
    }
    
    /**
     * Public runs start with the OpenSL engine; the Java engine is only used by the rerun offered
     * after a failed run.
     */
    public SoundWizard(SoundWizardFlowListener soundWizardFlowListener)
    {
        this(soundWizardFlowListener, AudioEngine.OPEN_SL, null);
    }
    
    /**
     * Building the graph probes the device here: it switches the audio manager mode briefly and
     * creates a test AudioRecord. Previous results are copied into a new list, so the two
     * instances do not share one.
     */
    private SoundWizard(SoundWizardFlowListener soundWizardFlowListener, AudioEngine currentAudioEngine, List<TestResultEntry> previousTestResults)
    {
        this.currentAudioEngine = currentAudioEngine;
        // Each audio engine has its own graph, the test node names are prefixed with the audio engine name:
        //  OpenSL tests have ID prefix 'OPEN_SL_'
        //  Java tests have ID prefix 'JAVA_'
        this.graph = buildTestGraph(currentAudioEngine);
        this.currentNode = this.graph.getBaseNode();
        // Both graphs give their base nodes all five settings, so later partial nodes always have
        // complete values to merge into.
        this.currentAudioSettings = this.currentNode.getAudioSettingsToTest();
        this.soundWizardFlowListener = soundWizardFlowListener;
        
        if (previousTestResults != null)
        {
            this.testResults = new LinkedList<TestResultEntry>(previousTestResults);
        }
        else
        {
            this.testResults = new LinkedList<TestResultEntry>();
        }
    }
    
    /**
     * Returns false when the flag has never been written.
     */
    public static boolean doNotShowAgainAutomatically(Context context)
    {
        boolean didAlreadyRun = loadSharedPreferences(context).getBoolean(SHARED_PREFERENCES_IDENTIFIER_DO_NOT_SHOW_AGAIN_AUTOMATICALLY, false);
        
        return didAlreadyRun;
    }
    
    /**
     * Uses the application context, so it works while no activity is at hand.
     */
    public void setDoNotShowAgainAutomatically(boolean doNotShowAgainAutomatically)
    {
        this.setDoNotShowAgainAutomatically(ApplicationBase.getContext(), doNotShowAgainAutomatically);
    }
    
    /**
     * SharedPreferences.commit writes synchronously, so the flag is persisted before the backup
     * agent is told that data changed.
     */
    public void setDoNotShowAgainAutomatically(Context context, boolean doNotShowAgainAutomatically)
    {
        SharedPreferences sharedPreferences = loadSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SHARED_PREFERENCES_IDENTIFIER_DO_NOT_SHOW_AGAIN_AUTOMATICALLY, doNotShowAgainAutomatically);
        editor.commit();

        AGEphoneBackupAgent.onDataChanged();
    }
    
    /**
     * Reports whether DeviceInfo marks this device as known.
     */
    private static boolean isDeviceInDatabase()
    {
        return ApplicationBase.getDeviceInfo().isKnownDevice();
    }
    
    /**
     * True only when the user has not opted out of automatic starts and the device is not known,
     * since known devices already have suggested settings.
     */
    public static boolean canBasicallyStart(Context context)
    {
        boolean canStartResult = false;
        
        // Check whether the user wants to show the Sound Wizard automatically
        boolean didAlreadyRun = doNotShowAgainAutomatically(context);
        if (didAlreadyRun)
        {
            ManagedLog.i(LOG_TAG, "will not show sound wizard, did already run");
        }
        else
        {
            // Check if the device is in the database
            boolean isDeviceInDatabase = isDeviceInDatabase();
            if (isDeviceInDatabase)
            {
                ManagedLog.i(LOG_TAG, "will not show sound wizard, device is in database");
            }
            else
            {
                canStartResult = true;
            }
        }
        
        return canStartResult;
    }
    
    /**
     * Adds a profile check to canBasicallyStart; without a valid profile the settings view and
     * stored settings would have nothing to apply to.
     */
    public static boolean canStart(Context context)
    {
        boolean canStartResult = false;
        
        if (canBasicallyStart(context))
        {
            // Ensure there is a settings profile available
            if (SettingsProfileRepository.getCurrentProfileUniqueId() == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
            {
                ManagedLog.i(LOG_TAG, "will not show sound wizard, no settings profile is available");
            }
            else
            {
                canStartResult = true;
            }
        }
        
        return canStartResult;
    }
    
    /**
     * Automatic entry point; a true start argument selects the automatic layout of the explanation
     * dialog.
     */
    public void checkStateAndStartIfApplicable(Context context)
    {
        ManagedLog.i(LOG_TAG, "checkStateAndStartIfApplicable()");
        if (canStart(context))
        {
            this.start(true);
        }
    }
    
    public void start()
    {
        this.start(false, false);
    }
    
    public void start(boolean wasStartedAutomatically)
    {
        this.start(wasStartedAutomatically, false);
    }
    
    /**
     * Unless overridden, refuses to run outside the idle call state; a refusal only reports an
     * error, registers nothing and does not notify the listener. Otherwise it registers for
     * service events and activity shutdown, then shows the OpenSL explanation or starts testing at
     * once for other engines.
     */
    public void start(boolean wasStartedAutomatically, boolean startEvenWithCallsActive)
    {
        ManagedLog.i(LOG_TAG, "Starting sound wizard");
        
        if (!startEvenWithCallsActive && (GlobalClassAccess.getCallManager().getOverallCallState() != CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE))
        {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Cannot start Sound Wizard, a call is active or about to become active");
        }
        else
        {
            // Fetched before any dialog is created, because test dialogs use it for volume
            // handling.
            this.audioManager = (AudioManager) ApplicationBase.getContext().getSystemService(Context.AUDIO_SERVICE);
            ActivityBroadcastReceiver.addCustomIntentHandler(this);
            GlobalClassAccess.getMainActivity().addShutdownCallback(this);
            
            if (this.currentAudioEngine == AudioEngine.OPEN_SL)
            {
                currentDialog = new SoundWizardExplanationDialog(this, wasStartedAutomatically);
                currentDialog.showDialog();
            }
            else
            {
                startGraphTraversal();
            }
            
            if (this.soundWizardFlowListener != null)
            {
                this.soundWizardFlowListener.onSoundWizardStarted();
            }
        }
    }

    /**
     * Stops first so dialogs and handlers are gone, then tells the user through a plain message
     * box.
     */
    public void onInternalError()
    {
        stop();
        
        DialogManager.showMessageBox(StringFormatter.getString(R.string.sound_wizard), StringFormatter.getString(R.string.sound_wizard_internal_error_description));
    }
    
    /**
     * Dismissing the current dialog runs its close hook. If a test dialog was current, the run was
     * cut short and stopTesting(false) restarts the service with the stored settings. A second
     * call finds no dialog and no listener, so only the deregistration and file check repeat.
     */
    public void stop()
    {
        if (this.currentDialog != null)
        {
            this.currentDialog.dismissDialog();
            
            if (this.currentDialog instanceof BasicSoundWizardTestDialog)
            {
                stopTesting(false);
            }
            
            this.currentDialog = null;
        }
        
        // no longer monitor intents
        GlobalClassAccess.getMainActivity().removeShutdownCallback(this);
        ActivityBroadcastReceiver.removeCustomIntentHandler(this);
        
        // The recording is removed even when stop happens during a record or playback dialog.
        deleteSoundRecordingIfOneExists();
        
        ManagedLog.i(LOG_TAG, "Sound wizard stopped");
        
        if (this.soundWizardFlowListener != null)
        {
            this.soundWizardFlowListener.onSoundWizardStopped();
            this.soundWizardFlowListener = null;
        }
    }
    
    /**
     * Incoming and outgoing calls end the wizard at once. During tests, ready-state updates other
     * than NOT_READY are filtered by returning true. Everything else returns false.
     */
    @Override
    public boolean handleServiceEvent(ServiceEventIntent intent)
    {
        switch (intent.getEventType())
        {
            case EVENT_ON_CALL_INCOMING:
            case EVENT_ON_CALL_OUTGOING_PLACED:
                stop();
                break;
                
            case EVENT_ON_READY_STATUS_CHANGED:
                if (this.testsAreActive)
                {
                    // Example: while tests are active, READY is logged and filtered, while
                    // NOT_READY falls through to default and is passed on.
                    SipServiceState.ReadyState readyState = SipServiceState.ReadyState.fromInt(MessagingSystem.getInt(intent, "readyState"));
                    // while tests are active, only ready state updates to NOT_READY are passed on, all others are filtered
                    if (readyState != SipServiceState.ReadyState.NOT_READY)
                    {
                        ManagedLog.d(LOG_TAG, "Filtered ready state update (%s)", String.valueOf(readyState));
                        return true;
                    }
                }
                
            default: break;
        }
        
        return false;
    }

    /**
     * Stopping here removes handlers and the recording file before the activity goes away.
     */
    @Override
    public void onActivityShutdown()
    {
        ManagedLog.d(LOG_TAG, "onActivityShutdown() Activity is shutting down, stopping the SoundWizard...");
        stop();
    }
    
    /**
     * Entered from the explanation dialog's Start, or directly from start for non-OpenSL engines.
     * It marks tests active and opens the dialog for the current node, or the failure dialog when
     * there is no node.
     */
    private void startGraphTraversal()
    {
        if (this.currentNode != null)
        {
            this.testsAreActive = true;
            
            switch(this.currentNode.getNodeType())
            {
                case PLAY_SOUND_EFFECT:
                case PLAY_RINGTONE:
                    ManagedLog.i(LOG_TAG, "Sound wizard displays new playback dialog (%s)", this.currentNode.toString());
                    this.currentDialog = new PlaySoundDialog(this);
                    break;
                    
                case RECORD_AND_PLAY:
                    ManagedLog.i(LOG_TAG, "Sound wizard displays new recording dialog (%s)", this.currentNode.toString());
                    this.currentDialog = new RecordSoundDialog(this);
                    break;
                    
                default: break;
            }
        }
        else
        {
            this.currentDialog = new SoundWizardFailedDialog(this);
        }
        
        this.currentDialog.showDialog();
    }
    
    /**
     * On success it sets the do-not-show flag and stores the current settings, which writes them
     * or restarts the service when nothing differs. On failure it restarts with empty override
     * maps so the service returns to the stored settings.
     */
    void stopTesting(boolean wasSuccessful)
    {
        this.testsAreActive = false;
        
        if (wasSuccessful)
        {
            // Do not test again
            setDoNotShowAgainAutomatically(true);
            
            // Save current Audio settings
            storeSoundSettings(this.currentAudioSettings.audioEngine, this.currentAudioSettings.audioManagerMode, this.currentAudioSettings.audioSource, this.currentAudioSettings.audioSourceForOpenSl, this.currentAudioSettings.audioStream);
        }
        else
        {
            // This is necessary to restore the original audio settings
            GlobalClassAccess.getServiceConnector().sendSipManagerCommandRestart(new HashMap<GlobalSettingPath, Object>(), new HashMap<ProfileSettingPath, Object>());
        }
    }
    
    /**
     * Logs a copy of the current settings with the rating, then follows the passed or failed list.
     * Example, OpenSL with MODE_IN_COMMUNICATION support: test01 passes to test03, test03 passes
     * to test07 with audioSourceForOpenSl VOICE_COMMUNICATION, and test07 passing ends in success.
     * If test07 fails, test08 with DEFAULT follows, and test08 failing ends the OpenSL run with
     * the Java rerun offer.
     */
    private void continueGraphTraversal(TestResult testResult)
    {
        // log the result
        TestResultEntry testResultEntry = new TestResultEntry(this.currentNode, new AudioSettings(this.currentAudioSettings), testResult);
        this.testResults.add(testResultEntry);
        
        boolean testWasSuccessful = testResult.wasTestSuccessful();

        // continue with sub node
        Node nextNode = this.currentNode.getFirstAvailableSubNode(testWasSuccessful);
        
        if (nextNode != null)
        {
            // Settings are merged and the node is advanced before the dialog is created, because
            // test dialog constructors read both from the wizard.
            this.currentAudioSettings.update(nextNode.getAudioSettingsToTest());
            this.currentNode = nextNode;
            
            switch(this.currentNode.getNodeType())
            {
                case PLAY_RINGTONE:
                case PLAY_SOUND_EFFECT:
                    ManagedLog.i(LOG_TAG, "Sound wizard displays new playback dialog (%s)", this.currentNode.toString());
                    this.currentDialog = new PlaySoundDialog(this);
                    break;
                    
                case RECORD_AND_PLAY:
                    ManagedLog.i(LOG_TAG, "Sound wizard displays new recording dialog (%s)", this.currentNode.toString());
                    this.currentDialog = new RecordSoundDialog(this);
                    break;
                    
                default: break;
            }
            
            this.currentDialog.showDialog();
        }
        else
        {
            ManagedLog.i(LOG_TAG, "Sound wizard finished its tests.");
            
            // Check whether this was a test with another audio engine than AudioEngine.JAVA which failed.
            // If so let the user test again with AudioEngine.JAVA.
            if (this.currentAudioEngine != AudioEngine.JAVA && !testWasSuccessful)
            {
                // testsAreActive stays true while this choice is open, so ready-state filtering
                // continues until the user answers.
                MessageBoxData messageBoxData = new MessageBoxData();
                messageBoxData.titleResourceId = R.string.sound_wizard_dialog_restart_with_opensl_title;
                messageBoxData.messageResourceId = R.string.sound_wizard_dialog_restart_with_opensl_message;
                messageBoxData.negativeButtonTextResourceId = R.string.sound_wizard_dialog_restart_with_opensl_negative_button;
                messageBoxData.negativeButtonOnClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Not running sound wizard again with Java audio engine");
                        // Declining restarts the service with stored settings and then shows the
                        // failure dialog from this instance.
                        SoundWizard.this.stopTesting(false);
                        
                        ManagedLog.i(LOG_TAG, "Sound wizard finished tests with FAILURE");
                        currentDialog = new SoundWizardFailedDialog(SoundWizard.this);
                        currentDialog.showDialog();
                        
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
                    }
                };
                messageBoxData.positiveButtonTextResourceId = R.string.sound_wizard_dialog_restart_with_opensl_positive_button;
                messageBoxData.positiveButtonOnClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Running sound wizard again with Java audio engine");
                        
                        // Restart the sound wizard with java audio engine
                        SoundWizardFlowListener soundWizardFlowListener = SoundWizard.this.soundWizardFlowListener;
                        SoundWizard.this.soundWizardFlowListener = null;
                        // The last test dialog is still currentDialog, so this stop also triggers
                        // stopTesting(false) and a restart with stored settings before the Java
                        // run begins.
                        SoundWizard.this.stop();
                        (new SoundWizard(soundWizardFlowListener, AudioEngine.JAVA, SoundWizard.this.testResults)).start();
                        
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
                    }
                };
                DialogManager.showMessageBox(messageBoxData);
            }
            else
            {
                // Stores or reverts settings before the result dialog appears; the success
                // dialog's own stop does not restart again, because it is not a test dialog.
                stopTesting(testWasSuccessful);
                
                // Show success or failure dialog
                if (testWasSuccessful)
                {
                    ManagedLog.i(LOG_TAG, "Sound wizard finished tests with SUCCESS", this.currentAudioSettings.toString());
                    // Passes the live settings and result list; both still hold the final run
                    // values when the user sends feedback.
                    this.currentDialog = new SoundWizardSuccessDialog(this, this.currentAudioSettings, this.testResults);
                }
                else
                {
                    ManagedLog.i(LOG_TAG, "Sound wizard finished tests with FAILURE");
                    this.currentDialog = new SoundWizardFailedDialog(this);
                }
                this.currentDialog.showDialog();
            }
        }
    }
    
    public Node getCurrentNode()
    {
        return this.currentNode;
    }
    
    /**
     * Returns the mutable object the wizard updates node by node, not a copy.
     */
    public AudioSettings getCurrentAudioSettings()
    {
        return this.currentAudioSettings;
    }
    
    /**
     * Deletes the recorded sound file in case there is one
     */
    private static void deleteSoundRecordingIfOneExists()
    {
        // Checks existence first, so nothing is deleted when no recording was made.
        if (FileUtils.doesFileExistInStorage(AUDIO_RECORDING_TEST_FILENAME))
        {
            FileUtils.deleteFileInStorage(AUDIO_RECORDING_TEST_FILENAME);
        }
    }
    
    /**
     * Reads the five stored global audio values in one query and compares them with the arguments
     * through Enum.valueOf. Any difference, or a stored value that cannot be converted, returns
     * true; a settings read error is reported and returns false. Example: stored engine JAVA
     * against argument OPEN_SL returns true.
     */
    private static boolean willSoundSettingsChange(AudioEngine audioEngine, AudioManagerMode audioManagerMode, AudioSource audioSource, AudioSourceForOpenSl audioSourceForOpenSl, AudioStream audioStream)
    {
        boolean willSettingsChange = false;
        
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        
        GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingsToQuery = null;
        
        try
        {
            IndexedPath audioEngineIndexedPath = settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_ENGINE);
            IndexedPath audioManagerModeIndexedPath = settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_MANAGER_MODE);
            IndexedPath audioSourceIndexedPath = settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_SOURCE);
            IndexedPath audioSourceForOpenSlIndexedPath = settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_SOURCE_FOR_OPENSL);
            IndexedPath audioStreamIndexedPath = settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_STREAM);
            
            globalSettingsToQuery = new GlobalSettings.GlobalSettingsQueryForValueCollection();
            
            globalSettingsToQuery.addGlobalSettingQueryForValue(audioEngineIndexedPath);
            globalSettingsToQuery.addGlobalSettingQueryForValue(audioManagerModeIndexedPath);
            globalSettingsToQuery.addGlobalSettingQueryForValue(audioSourceIndexedPath);
            globalSettingsToQuery.addGlobalSettingQueryForValue(audioSourceForOpenSlIndexedPath);
            globalSettingsToQuery.addGlobalSettingQueryForValue(audioStreamIndexedPath);
            
            GlobalSettings.GlobalSettingsResultCollection globalSettingResults = settingsAccessor.readGlobalSettingRegularValues(globalSettingsToQuery);
            // Enum.valueOf throws for an unknown name or a null string, and either case counts as
            // a change here.
            try
            {
                // Check audio engine
                if (audioEngine != AudioEngine.valueOf(globalSettingResults.getStringValue(audioEngineIndexedPath)))
                {
                    willSettingsChange = true;
                }
                
                // Check audio manager mode
                if (audioManagerMode != AudioManagerMode.valueOf(globalSettingResults.getStringValue(audioManagerModeIndexedPath)))
                {
                    willSettingsChange = true;
                }
                
                // Check audio source
                if (audioSource != AudioSource.valueOf(globalSettingResults.getStringValue(audioSourceIndexedPath)))
                {
                    willSettingsChange = true;
                }
                
                // Check audio source for OpenSL
                if (audioSourceForOpenSl != AudioSourceForOpenSl.valueOf(globalSettingResults.getStringValue(audioSourceForOpenSlIndexedPath)))
                {
                    willSettingsChange = true;
                }
                
                // Check audio stream
                if (audioStream != AudioStream.valueOf(globalSettingResults.getStringValue(audioStreamIndexedPath)))
                {
                    willSettingsChange = true;
                }
            }
            catch (Exception e)
            {
                // One of the converts failed, something should be changed
                willSettingsChange = true;
            }
        }
        catch (SettingBaseException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
        
        
        return willSettingsChange;
    }
    
    /**
     * Writes all five values as enum names synchronously when any differs from the stored ones,
     * otherwise it only restarts the service. A read error inside willSoundSettingsChange returns
     * false and so leads to the restart path.
     */
    private static void storeSoundSettings(AudioEngine audioEngine, AudioManagerMode audioManagerMode, AudioSource audioSource, AudioSourceForOpenSl audioSourceForOpenSl, AudioStream audioStream)
    {
        try
        {
            if (willSoundSettingsChange(audioEngine, audioManagerMode, audioSource, audioSourceForOpenSl, audioStream))
            {
                SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
                
                IndexedPath audioEngineIndexedPath = settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_ENGINE);
                IndexedPath audioManagerModeIndexedPath = settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_MANAGER_MODE);
                IndexedPath audioSourceIndexedPath = settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_SOURCE);
                IndexedPath audioSourceForOpenSlIndexedPath = settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_SOURCE_FOR_OPENSL);
                IndexedPath audioStreamIndexedPath = settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_STREAM);
                
                GlobalSettings.GlobalSettingsUpdateCollection globalSettingsToUpdate = new GlobalSettings.GlobalSettingsUpdateCollection();
                
                globalSettingsToUpdate.addOrReplaceGlobalSettingUpdate(audioEngineIndexedPath, audioEngine.toString());
                globalSettingsToUpdate.addOrReplaceGlobalSettingUpdate(audioManagerModeIndexedPath, audioManagerMode.toString());
                globalSettingsToUpdate.addOrReplaceGlobalSettingUpdate(audioSourceIndexedPath, audioSource.toString());
                globalSettingsToUpdate.addOrReplaceGlobalSettingUpdate(audioSourceForOpenSlIndexedPath, audioSourceForOpenSl.toString());
                globalSettingsToUpdate.addOrReplaceGlobalSettingUpdate(audioStreamIndexedPath, audioStream.toString());
                
                settingsAccessor.writeSettingRegularValuesSynchronous(globalSettingsToUpdate);
            }
            else
            {
                // Settings did not change, only restart the service
                GlobalClassAccess.getServiceConnector().sendSipManagerCommandRestart();
            }
        }
        catch (SettingBaseException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }
    
    /**
     * Restarts the SipService with the given audio settings.
     * The given settings are overridden for the restart only, those are <b>not</b> persisted
     * 
     * @param audioSettings audioSettings to be used
     * @param referenceIdentifier any value which shall be forwarded with the results of the restart
     * @return true if the restart command could be sent successfully, false otherwise
     */
    protected static boolean restartServiceWithSpecificAudioSettingOverrides(AudioSettings audioSettings, String referenceIdentifier)
    {
        // Overrides are passed as integer values, while storeSoundSettings persists names. Every
        // field must be non-null here; base nodes set all five and update never clears a field.
        HashMap<GlobalSettingPath, Object> restartGlobalSettingOverrides = new HashMap<GlobalSettingPath, Object>();
        restartGlobalSettingOverrides.put(GlobalSettingPath.MEDIA_AUDIO_ENGINE, audioSettings.audioEngine.toInt());
        restartGlobalSettingOverrides.put(GlobalSettingPath.MEDIA_AUDIO_MANAGER_MODE, audioSettings.audioManagerMode.toInt());
        restartGlobalSettingOverrides.put(GlobalSettingPath.MEDIA_AUDIO_SOURCE, audioSettings.audioSource.toInt());
        restartGlobalSettingOverrides.put(GlobalSettingPath.MEDIA_AUDIO_SOURCE_FOR_OPENSL, audioSettings.audioSourceForOpenSl.toInt());
        restartGlobalSettingOverrides.put(GlobalSettingPath.MEDIA_AUDIO_STREAM, audioSettings.audioStream.toInt());
        
        // No profile settings are overridden, so a null map is passed.
        HashMap<ProfileSettingPath, Object> restartProfileSettingOverrides = null;
        
        return GlobalClassAccess.getServiceConnector().sendSipManagerCommandRestartForWaveRecording(restartGlobalSettingOverrides, restartProfileSettingOverrides, referenceIdentifier);
    }
    
    /**
     * Returns false below API level 11. Otherwise it creates a throwaway AudioRecord with the
     * VOICE_COMMUNICATION source, default sample rate, mono input and configured encoding, and
     * reports support when it reaches STATE_INITIALIZED.
     */
    private boolean isAudioSourceInCommunicationSupported()
    {
        boolean isAudioSourceInCommunicationSupported = false;
        
        if ( DeviceInfo.supportsApiLevel(11) )
        {
            int sampleRateInHz = SipTypes.SampleRate.DEFAULT_VALUE.toInt();
            int channelConfig = android.media.AudioFormat.CHANNEL_IN_MONO;
            
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
            AudioEncoding encoding = AudioEncoding.DEFAULT_VALUE;
            
            try
            {
                // If reading the encoding fails, the error is reported and the default encoding
                // stays in use.
                encoding = AudioEncoding.safeValueOf(settingsAccessor.readGlobalStringValue(GlobalSettingPath.MEDIA_AUDIO_ENCODING));
            }
            catch (SettingBaseException e)
            {
                ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, e.getMessage());
            }
            int audioFormat = encoding.toInt();
            
            int minimumBufferSize = PrioritizedAudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            // use twice the minimum buffer size
            final int FACTOR = 2;
            // Example: a minimum buffer of 640 bytes gives 1280 bytes.
            int bufferSizeInBytes = minimumBufferSize * FACTOR;
            
            AudioRecord audioRecord = null;
            
            try
            {
                audioRecord = new AudioRecord(AudioSource.VOICE_COMMUNICATION.toInt(), sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
                
                isAudioSourceInCommunicationSupported = (audioRecord.getState() == AudioRecord.STATE_INITIALIZED);
                
                // Released right away; the recorder only serves as a probe.
                audioRecord.release();
                audioRecord = null;
            }
            catch (IllegalArgumentException e)
            {
                ManagedLog.v(LOG_TAG, "isAudioSourceInCommunicationSupported() Could not create AudioRecord with AudioSource = %d, sampleRateInHz = %d, channelConfig = %d, audioFormat = %d, minBufferSize = %d",
                        AudioSource.VOICE_COMMUNICATION.toInt(),
                        sampleRateInHz,
                        channelConfig,
                        audioFormat,
                        bufferSizeInBytes);
                ErrorManager.handleKnownException(KnownIssueType.SOUND_WIZARD_ILLEGAL_ARGUMENT_EXCEPTION, ErrorEventType.BUG, LOG_TAG, e);
            }
        }
        
        return isAudioSourceInCommunicationSupported;
    }
    
    /**
     * Switches the audio manager to MODE_IN_COMMUNICATION, reads the mode back and then restores
     * the previous mode; any exception is reported and gives false.
     */
    private boolean isAudioManagerModeInCommunicationSupported()
    {
        boolean isAudioManagerModeInCommunicationSupported = false;
        
        AudioManager audioManager = (AudioManager) ApplicationBase.getContext().getSystemService(Context.AUDIO_SERVICE);
        int currentMode = audioManager.getMode();
        
        try
        {
            audioManager.setMode(AudioManagerMode.MODE_IN_COMMUNICATION.toInt());
            isAudioManagerModeInCommunicationSupported = (audioManager.getMode() == AudioManagerMode.MODE_IN_COMMUNICATION.toInt());

            // Restore old mode
            audioManager.setMode(currentMode);
        }
        catch (Exception e)
        {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, e.getMessage());
        }
        
        return isAudioManagerModeInCommunicationSupported;
    }
    
    /**
     * Builds the test graph which is used for the test runs.
     *
     * @param audioEngine the audio engine type the graph is built for
     * @return the tests graph describing all nodes for the given audio engine which are run through
     */
    public Graph buildTestGraph(AudioEngine audioEngine)
    {
        // Both probes run once per graph build, and the preconditions only return the captured
        // booleans, so availability stays fixed for the whole run.
        final boolean deviceSupportsAudioManagerModeInCommunication = this.isAudioManagerModeInCommunicationSupported();
        if (deviceSupportsAudioManagerModeInCommunication)
        {
            ManagedLog.i(LOG_TAG, "Device supports AudioManagerMode.MODE_IN_COMMUNICATION");
        }
        else
        {
            ManagedLog.i(LOG_TAG, "Device does not support AudioManagerMode.MODE_IN_COMMUNICATION");
        }
        final NodePrecondition deviceSupportsAudioManagerModeInCommunicationPrecondition = new NodePrecondition()
        {
            @Override
            public boolean isPreconditionMet()
            {
                return deviceSupportsAudioManagerModeInCommunication;
            }
        };
        
        final boolean deviceSupportsAudioSourceInCommunication = this.isAudioSourceInCommunicationSupported();
        if (deviceSupportsAudioSourceInCommunication)
        {
            ManagedLog.i(LOG_TAG, "Device supports AudioSource.IN_COMMUNICATION");
        }
        else
        {
            ManagedLog.i(LOG_TAG, "Device does not support AudioSource.IN_COMMUNICATION");
        }
        final NodePrecondition deviceSupportsAudioSourceInCommunicationPrecondition = new NodePrecondition()
        {
            @Override
            public boolean isPreconditionMet()
            {
                return deviceSupportsAudioSourceInCommunication;
            }
        };
        
        // Example: the Java graph names its nodes JAVA_test01 to JAVA_test10.
        String nodeNamePrefix = audioEngine.name() + "_";
        Graph graph;
        switch (audioEngine)
        {
            case JAVA:
            {
                // Sub nodes are declared before their parent nodes, the base nodes come last.
                // Settings which are null are taken over from the previously tested node.
                Node record10 = new Node(nodeNamePrefix + "test10",
                                Node.NodeType.RECORD_AND_PLAY,
                                new AudioSettings(null, null, AudioSource.MIC, null, null),
                                new Node[] {},
                                new Node[] {} /* last tests, this is why there are no fail nodes */);
                
                // Reached only after record7 or record8 fails, and only where the
                // VOICE_COMMUNICATION source is supported; otherwise record10 with MIC is chosen.
                Node record9 = new Node(nodeNamePrefix + "test09",
                                Node.NodeType.RECORD_AND_PLAY,
                                deviceSupportsAudioSourceInCommunicationPrecondition,
                                new AudioSettings(null, null, AudioSource.DEFAULT, null, null),
                                new Node[] {},
                                new Node[] {} /* last tests, this is why there are no fail nodes */);
                
                // Tried after play6 or record3 pass when record7 is unavailable; passing ends the
                // run, failing moves on to record9 or record10.
                Node record8 = new Node(nodeNamePrefix + "test08",
                                Node.NodeType.RECORD_AND_PLAY,
                                new AudioSettings(null, null, AudioSource.DEFAULT, null, null),
                                new Node[] {},
                                new Node[] {record9, record10});
                
                Node record7 = new Node(nodeNamePrefix + "test07",
                                Node.NodeType.RECORD_AND_PLAY,
                                deviceSupportsAudioSourceInCommunicationPrecondition,
                                new AudioSettings(null, null, AudioSource.VOICE_COMMUNICATION, null, null),
                                new Node[] {},
                                new Node[] {record9,record10});

                // Ringtone check reached after play4 or play5 passes; null settings keep the mode
                // chosen there. Passing leads to recording, failing ends the run.
                Node play6 = new Node(nodeNamePrefix + "test06",
                                Node.NodeType.PLAY_RINGTONE,
                                new AudioSettings(null, null, null, null, null),
                                new Node[] {record7, record8},
                                new Node[]{} /* a failure ends the tests */);

                Node play5 = new Node(nodeNamePrefix + "test05",
                                Node.NodeType.PLAY_SOUND_EFFECT,
                                new AudioSettings(null, AudioManagerMode.MODE_IN_CALL, null, null, null),
                                new Node[] {play6},
                                new Node[] {} /* a failure ends the tests */);

                // Preferred after a failed first playback where MODE_IN_COMMUNICATION is
                // supported; it retries with MODE_NORMAL.
                Node play4 = new Node(nodeNamePrefix + "test04",
                                Node.NodeType.PLAY_SOUND_EFFECT,
                                deviceSupportsAudioManagerModeInCommunicationPrecondition,
                                new AudioSettings(null, AudioManagerMode.MODE_NORMAL, null, null, null),
                                new Node[] {play6},
                                new Node[] {} /* a failure ends the tests */);

                // Ringtone step after play1 or play2 passes; a failure sends the run back to the
                // mode alternatives play4 and play5.
                Node record3 = new Node(nodeNamePrefix + "test03",
                                Node.NodeType.PLAY_RINGTONE,
                                new AudioSettings(null, null, null, null, null),
                                new Node[] {record7, record8},
                                new Node[] {play4, play5});

                Node play2 = new Node(nodeNamePrefix + "test02",
                                Node.NodeType.PLAY_SOUND_EFFECT,
                                new AudioSettings(audioEngine, AudioManagerMode.MODE_NORMAL, AudioSource.DEFAULT, AudioSourceForOpenSl.DEFAULT, AudioStream.VOICE_CALL),
                                new Node[] {record3},
                                new Node[] {play4, play5});

                // Complete settings as a base node; it is tried first, with MODE_IN_COMMUNICATION,
                // whenever that mode is supported.
                Node play1 = new Node(nodeNamePrefix + "test01",
                                Node.NodeType.PLAY_SOUND_EFFECT,
                                deviceSupportsAudioManagerModeInCommunicationPrecondition,
                                new AudioSettings(audioEngine, AudioManagerMode.MODE_IN_COMMUNICATION, AudioSource.DEFAULT, AudioSourceForOpenSl.DEFAULT, AudioStream.VOICE_CALL),
                                new Node[] {record3},
                                new Node[] {play4, play5});

                Set<Node> nodes = new HashSet<Node>();
                nodes.add(play1);
                nodes.add(play2);
                nodes.add(record3);
                nodes.add(play4);
                nodes.add(play5);
                nodes.add(play6);
                nodes.add(record7);
                nodes.add(record8);
                nodes.add(record9);
                nodes.add(record10);

                /*
                * The order in the Graph constructor is important.
                * Nodes are searched for a base node which precondition is met.
                * If no precondition is set for a node, it will always be considered valid
                */
                graph = new Graph(nodes, play1, play2);
                
                if (AGEphoneProfile.isDebug())
                {
                    // Check the current graph
                    Map<Node, Boolean> finalNodesToResult = new HashMap<Node, Boolean>();
                    finalNodesToResult.put(record10, null);
                    finalNodesToResult.put(record9, null);
                    finalNodesToResult.put(record8, true);
                    finalNodesToResult.put(record7, true);
                    finalNodesToResult.put(play6, false);
                    finalNodesToResult.put(play5, false);
                    finalNodesToResult.put(play4, false);
                    checkGraph(audioEngine, graph, finalNodesToResult);
                }
                
                break;
            }
                
            // Graph for OpenSL and any other non-Java engine; it varies audioSourceForOpenSl for
            // the recording steps instead of the Java audio source.
            default:
            {
                // Sub nodes are declared before their parent nodes, the base nodes come last.
                // Settings which are null are taken over from the previously tested node.
                Node record8 = new Node(nodeNamePrefix + "test08",
                                Node.NodeType.RECORD_AND_PLAY,
                                new AudioSettings(null, null, null, AudioSourceForOpenSl.DEFAULT, null),
                                new Node[] {},
                                new Node[] {} /* last test, this is why there are no fail nodes */);

                Node record7 = new Node(nodeNamePrefix + "test07",
                                Node.NodeType.RECORD_AND_PLAY,
                                new AudioSettings(null, null, null, AudioSourceForOpenSl.VOICE_COMMUNICATION, null),
                                new Node[] {},
                                new Node[] { record8 });

                // After play4 or play5 passes, the ringtone is checked; a failure ends the run.
                Node play6 = new Node(nodeNamePrefix + "test06",
                                Node.NodeType.PLAY_RINGTONE,
                                new AudioSettings(null, null, null, null, null),
                                new Node[] { record7 },
                                new Node[] {});

                Node play5 = new Node(nodeNamePrefix + "test05",
                                Node.NodeType.PLAY_SOUND_EFFECT,
                                new AudioSettings(null, AudioManagerMode.MODE_IN_CALL, null, null, null),
                                new Node[] { play6 },
                                new Node[] {});

                Node play4 = new Node(nodeNamePrefix + "test04",
                                Node.NodeType.PLAY_SOUND_EFFECT,
                                deviceSupportsAudioManagerModeInCommunicationPrecondition,
                                new AudioSettings(null, AudioManagerMode.MODE_NORMAL, null, null, null),
                                new Node[] { play6 },
                                new Node[] {});

                // Ringtone check after play1 or play2 passes; passing leads to the
                // VOICE_COMMUNICATION recording, failing back to the mode alternatives.
                Node play3 = new Node(nodeNamePrefix + "test03",
                                Node.NodeType.PLAY_RINGTONE,
                                new AudioSettings(null, null, null, null, null),
                                new Node[] { record7 },
                                new Node[] { play4, play5 });

                Node play2 = new Node(nodeNamePrefix + "test02",
                                Node.NodeType.PLAY_SOUND_EFFECT,
                                new AudioSettings(audioEngine, AudioManagerMode.MODE_NORMAL, AudioSource.DEFAULT, AudioSourceForOpenSl.DEFAULT, AudioStream.VOICE_CALL),
                                new Node[] { play3 },
                                new Node[] { play4, play5 });

                // Listed first in the Graph constructor, so it wins over play2 whenever
                // MODE_IN_COMMUNICATION is supported.
                Node play1 = new Node(nodeNamePrefix + "test01",
                                Node.NodeType.PLAY_SOUND_EFFECT,
                                deviceSupportsAudioManagerModeInCommunicationPrecondition,
                                new AudioSettings(audioEngine, AudioManagerMode.MODE_IN_COMMUNICATION, AudioSource.DEFAULT, AudioSourceForOpenSl.DEFAULT, AudioStream.VOICE_CALL),
                                new Node[] { play3 },
                                new Node[] { play4, play5 });

                Set<Node> nodes = new HashSet<Node>();
                nodes.add(play1);
                nodes.add(play2);
                nodes.add(play3);
                nodes.add(play4);
                nodes.add(play5);
                nodes.add(play6);
                nodes.add(record7);
                nodes.add(record8);

                /*
                * The order in the Graph constructor is important.
                * Nodes are searched for a base node which precondition is met.
                * If no precondition is set for a node, it will always be considered valid
                */
                graph = new Graph(nodes, play1, play2);
                
                if (AGEphoneProfile.isDebug())
                {
                    // Check the current graph
                    Map<Node, Boolean> finalNodesToResult = new HashMap<Node, Boolean>();
                    // record8 ends the run for either rating; record7 only ends it on a pass,
                    // because failing leads to record8.
                    finalNodesToResult.put(record8, null);
                    finalNodesToResult.put(record7, true);
                    finalNodesToResult.put(play6, false);
                    finalNodesToResult.put(play5, false);
                    finalNodesToResult.put(play4, false);
                    
                    checkGraph(audioEngine, graph, finalNodesToResult);
                }
                
                break;
            }
        }
        
        return graph;
    }
    
    /**
     * Checks the graph
     * <ul>
     *  <li>checks whether each node gets complete audio settings, with missing settings taken from its parent node</li>
     *  <li>checks whether a node of the same type as its parent node changes at least one audio setting</li>
     *  <li>checks whether endpoints are correct</li>
     *  <li>checks whether each node of the graph is visited exactly once and is therefore correctly linked</li>
     * </ul>
     * 
     * @param audioEngine audio engine the graph was built for
     * @param graph graph which should be checked with a breadth-first search
     * @param finalNodesToResult map of final nodes and the test result with which the tests end there (null for both results)
     */
    private void checkGraph(AudioEngine audioEngine, Graph graph, Map<Node, Boolean> finalNodesToResult)
    {
        // Start nodes
        List<Node> baseNodes = graph.getBaseNodes();
        // Visited nodes
        Set<Node> finishedNodes = new HashSet<Node>();
        // Those are visited with breadth first search; and a parent node type for checking purposes
        LinkedList< Triple<Node, NodeType, AudioSettings> > nodesToVisit = new LinkedList< Triple<Node, NodeType, AudioSettings> >();
        // Mirrors the queue for fast membership tests, so a node reachable from several parents is
        // queued once.
        Set<Node> nodesToVisitSet = new HashSet<Node>();
        
        for (Node baseNode : baseNodes)
        {
            // Base nodes start with parent settings that hold only the engine, so their own
            // settings must be complete. A null parent type skips the same-type check.
            nodesToVisit.add(new Triple<Node, NodeType, AudioSettings>(baseNode, null, new AudioSettings(audioEngine, null, null, null, null)));
            nodesToVisitSet.add(baseNode);
        }
        
        // Expands null expectations to both ratings, so they can be compared with the set of
        // unhandled ratings computed per node.
        Map<Node, Set<Boolean>> finalNodesToResultSet = new HashMap<Node, Set<Boolean>>();
        for (Map.Entry<Node, Boolean> entry : finalNodesToResult.entrySet())
        {
            Set<Boolean> values = new HashSet<Boolean>();
            if (entry.getValue() == null)
            {
                values.add(true);
                values.add(false);
            }
            else
            {
                values.add(entry.getValue());
            }
            finalNodesToResultSet.put(entry.getKey(), values);
        }
        // Copied so removing visited nodes leaves the graph's own set untouched; whatever remains
        // at the end was never reached.
        Set<Node> allNodes = new HashSet<Node>(graph.getNodes());
        
        Triple<Node, NodeType, AudioSettings> nextNodeTriple = nodesToVisit.poll();
        while (nextNodeTriple != null)
        {
            Node nextNode = nextNodeTriple.first;
            NodeType parentNodeType = nextNodeTriple.second;
            AudioSettings parentAudioSettings = nextNodeTriple.third;
            
            // The node is no longer waiting to be visited
            nodesToVisitSet.remove(nextNode);
            
            // Merge the node's audio settings with the ones of the parent node
            AudioSettings adjustedAudioSettings = new AudioSettings(audioEngine,
                    nextNode.audioSettingsToTest.audioManagerMode == null ? parentAudioSettings.audioManagerMode : nextNode.audioSettingsToTest.audioManagerMode,
                    nextNode.audioSettingsToTest.audioSource == null ? parentAudioSettings.audioSource : nextNode.audioSettingsToTest.audioSource,
                    nextNode.audioSettingsToTest.audioSourceForOpenSl == null ? parentAudioSettings.audioSourceForOpenSl : nextNode.audioSettingsToTest.audioSourceForOpenSl,
                    nextNode.audioSettingsToTest.audioStream == null ? parentAudioSettings.audioStream : nextNode.audioSettingsToTest.audioStream);
            
            if (adjustedAudioSettings.audioManagerMode == null)
                throw new RuntimeException(String.format("Incomplete audio settings for test node (%s)", nextNode.getName()));
            if (adjustedAudioSettings.audioSource == null)
                throw new RuntimeException(String.format("Incomplete audio settings for test node (%s)", nextNode.getName()));
            if (adjustedAudioSettings.audioSourceForOpenSl == null)
                throw new RuntimeException(String.format("Incomplete audio settings for test node (%s)", nextNode.getName()));
            if (adjustedAudioSettings.audioStream == null)
                throw new RuntimeException(String.format("Incomplete audio settings for test node (%s)", nextNode.getName()));
            
            // If we are visiting a node of the same type as its parent,
            // then at least one audio setting has to change.
            if (parentNodeType == nextNode.getNodeType())
            {
                boolean changeDetected = false;
                changeDetected |= adjustedAudioSettings.audioManagerMode != parentAudioSettings.audioManagerMode;
                changeDetected |= adjustedAudioSettings.audioSource != parentAudioSettings.audioSource;
                changeDetected |= adjustedAudioSettings.audioSourceForOpenSl != parentAudioSettings.audioSourceForOpenSl;
                changeDetected |= adjustedAudioSettings.audioStream != parentAudioSettings.audioStream;
                if (!changeDetected && !baseNodes.contains(nextNode))
                    throw new RuntimeException(String.format("Test node did not change audio settings! (%s)", nextNode.getName()));
            }
            
            // true if a sub node without precondition exists for positive or negative test result
            boolean positiveTestResultHandled = false;
            boolean negativeTestResultHandled = false;
            
            // Add possible sub nodes to nodesToVisit list
            for (Node subNode : nextNode.getTestPassedSubNodes())
            {
                // Only a sub-node without precondition counts as covering a rating, because a
                // conditional one may be unavailable at runtime and leave the run without a next
                // step.
                if (subNode.precondition == null)
                    positiveTestResultHandled = true;
                // Skip finished nodes or nodes which are already in the list
                if (!finishedNodes.contains(subNode) && nodesToVisitSet.add(subNode))
                    nodesToVisit.addLast(new Triple<Node, NodeType, AudioSettings>(subNode, nextNode.getNodeType(), adjustedAudioSettings));
            }
            for (Node subNode : nextNode.getTestFailedSubNodes())
            {
                if (subNode.precondition == null)
                    negativeTestResultHandled = true;
                // Skip finished nodes or nodes which are already in the list
                if (!finishedNodes.contains(subNode) && nodesToVisitSet.add(subNode))
                    nodesToVisit.addLast(new Triple<Node, NodeType, AudioSettings>(subNode, nextNode.getNodeType(), adjustedAudioSettings));
            }
            // Example: the OpenSL record7 has an empty passed list and an unconditional failed
            // sub-node, so the unhandled set is true, which must equal its expected entry.
            Set<Boolean> unhandledResults = new HashSet<Boolean>();
            if (!positiveTestResultHandled)
                unhandledResults.add(true);
            if (!negativeTestResultHandled)
                unhandledResults.add(false);
            
            if (!unhandledResults.isEmpty())
            {
                // Check for correct endpoints and correct unhandled test result
                if (!unhandledResults.equals(finalNodesToResultSet.get(nextNode)))
                    throw new RuntimeException(String.format("Graph endpoint not correct (%s)", nextNode.getName()));
            }
            else if (finalNodesToResult.containsKey(nextNode))
            {
                throw new RuntimeException(String.format("Graph does not end at this point (%s)", nextNode.getName()));
            }
            
            // Each node has to be part of the graph and must be visited only once
            if (!finishedNodes.add(nextNode))
            {
                throw new RuntimeException();
            }
            if (!allNodes.remove(nextNode))
            {
                throw new RuntimeException();
            }
            
            nextNodeTriple = nodesToVisit.poll();
        }
        
        // Each node of the graph has to be reachable
        if (!allNodes.isEmpty())
        {
            throw new RuntimeException();
        }
        
        ManagedLog.v(LOG_TAG, "Graph checked, no issues found");
    }
    
    /**
     * The opening mode comes from DeviceInfo.
     */
    private static SharedPreferences loadSharedPreferences(Context context)
    {
        return context.getSharedPreferences(SHARED_PREFERENCES_IDENTIFIER, DeviceInfo.getModeForSharedPreferences());
    }
}
