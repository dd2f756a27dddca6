/*
 * Receives command broadcasts from other applications, checks each against the SIP service state
 * and the settings, and answers with a numeric result code and optional result data; it also turns
 * call events from the service into call-info broadcasts. prepareThirdPartyInterface must run
 * first: it creates the shared static instance, registers it as a receiver unless the manifest
 * declares one, and adds it to the service's event handlers, which disposeThirdPartyInterface
 * undoes. onReceive sends each command action to an onCommand method. The settings-update command
 * parses XML, checks list settings for completeness using PathIndices and ListPathData keys, and
 * writes the values asynchronously.
 */
package com.allaza.AGEphone.Service.ThirdParty;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver;
import com.allaza.AGEphone.Activity.CallManager;
import com.allaza.AGEphone.Activity.Fragments.FragmentSettings;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsBaseView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Messaging.ActivityCommandIntent;
import com.allaza.AGEphone.Messaging.InAppMessagingSystem;
import com.allaza.AGEphone.Messaging.MessagingSystem;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Service.SipService;
import com.allaza.AGEphone.Service.SipServiceState;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPathInconsistencyException;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedExceptionCollection;
import com.allaza.AGEphone.Settings.XML.ThirdPartySettingsParser;
import com.allaza.AGEphone.Settings.XML.XMLGlobalSettingsAndProfileSettingsResult;
import com.allaza.AGEphone.Settings.XML.XmlSettingsParser;
import com.allaza.AGEphoneLibraryBase.R;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Plays two roles. As a BroadcastReceiver it handles the command actions listed in
 * prepareThirdPartyInterface. As a custom service event handler it forwards call events. Command
 * handlers report their outcome with setResultCode. A sender of an ordered broadcast reads that
 * value back as one of the ThirdPartyInterfaceResultCode integers, so the numbers in that enum are
 * part of the external contract.
 */
public class ThirdPartyInterface extends BroadcastReceiver implements ActivityBroadcastReceiver.CustomServiceEventHandler {

	/**
	 * Action and identifier suffixes (appended to the application package name).
	 */
	public static final String ACTION_SUFFIX_ACTIVITY_EXIT = ".ACTION.EXIT_ACTIVITY";
	/**
	 * These are bare suffixes. The full ACTION_ and IDENTIFIER_ constants further down join the
	 * application package name with the same text, so a sender can build the full name by
	 * prepending its target package name to a suffix.
	 */
	public static final String ACTION_SUFFIX_ADD_CURRENT_ACCOUNT = ".thirdpartyinterface.commands.action.ADD_CURRENT_ACCOUNT";
	public static final String ACTION_SUFFIX_CALL_DIAL = ".thirdpartyinterface.commands.action.CALL_DIAL";
	public static final String ACTION_SUFFIX_CALL_HANGUP = ".thirdpartyinterface.commands.action.CALL_HANGUP";
	public static final String ACTION_SUFFIX_CALL_HANGUP_ALL = ".thirdpartyinterface.commands.action.CALL_HANGUP_ALL";
	public static final String ACTION_SUFFIX_CALL_INFO = ".thirdpartyinterface.events.action.CALL_INFO";
	public static final String ACTION_SUFFIX_EXIT = ".thirdpartyinterface.commands.action.EXIT";
	public static final String ACTION_SUFFIX_GET_OVERALL_CALL_STATE = ".thirdpartyinterface.commands.action.GET_OVERALL_CALL_STATE";
	public static final String ACTION_SUFFIX_GET_READY_STATE = ".thirdpartyinterface.commands.action.GET_READY_STATE";
	public static final String ACTION_SUFFIX_ON_CRASH = ".thirdpartyinterface.events.action.ON_CRASH";
	public static final String ACTION_SUFFIX_ON_SIP_SERVICE_DESTROYED = ".thirdpartyinterface.events.action.ON_SIP_SERVICE_DESTROYED";
	public static final String ACTION_SUFFIX_OVERALL_CALL_STATE = ".thirdpartyinterface.events.action.OVERALL_CALL_STATE";
	public static final String ACTION_SUFFIX_READY_STATE = ".thirdpartyinterface.events.action.READY_STATE";
	public static final String ACTION_SUFFIX_REMOVE_CURRENT_ACCOUNT = ".thirdpartyinterface.commands.action.REMOVE_CURRENT_ACCOUNT";
	public static final String ACTION_SUFFIX_RESTART = ".thirdpartyinterface.commands.action.RESTART";
	public static final String ACTION_SUFFIX_SETTINGS_UPDATE = ".thirdpartyinterface.commands.action.SETTINGS_UPDATE";
	public static final String ACTION_SUFFIX_SHUTDOWN = ".thirdpartyinterface.commands.action.SHUTDOWN";
	public static final String ACTION_SUFFIX_STARTUP = ".thirdpartyinterface.commands.action.STARTUP";
	public static final String IDENTIFIER_ACTIVITY_ONLY_SUFFIX = ".thirdpartyinterface.identifier.ACTIVITY_ONLY";
	public static final String IDENTIFIER_APPLICATION_ID_SUFFIX = ".thirdpartyinterface.identifier.APPLICATION_ID";
	public static final String IDENTIFIER_CALL_CONNECT_DURATION_SUFFIX = ".thirdpartyinterface.identifier.CALL_CONNECT_DURATION";
	public static final String IDENTIFIER_CALL_DIRECTION_SUFFIX = ".thirdpartyinterface.identifier.CALL_DIRECTION";
	public static final String IDENTIFIER_CALL_RECORD_FILE_PATH_SUFFIX = ".thirdpartyinterface.identifier.RECORD_FILE_PATH";
	public static final String IDENTIFIER_CALL_REMOTE_SIP_URI_SUFFIX = ".thirdpartyinterface.identifier.REMOTE_SIP_URI";
	public static final String IDENTIFIER_CALL_STARTED_TIMESTAMP_SUFFIX = ".thirdpartyinterface.identifier.CALL_STARTED_TIMESTAMP";
	public static final String IDENTIFIER_CALL_STATE_SUFFIX = ".thirdpartyinterface.identifier.CALL_STATE";
	public static final String IDENTIFIER_CURRENT_PROFILE_SUFFIX = ".thirdpartyinterface.identifier.CURRENT_PROFILE";
	public static final String IDENTIFIER_DIRECT_DIAL_SUFFIX = ".thirdpartyinterface.identifier.DIRECT_DIAL";
	public static final String IDENTIFIER_HIDE_AFTER_CALL_SUFFIX = ".thirdpartyinterface.identifier.HIDE_AFTER_CALL";
	public static final String IDENTIFIER_ONLY_DIAL_IF_NO_CALL_SUFFIX = ".thirdpartyinterface.identifier.ONLY_DIAL_IF_NO_CALL";
	public static final String IDENTIFIER_ONLY_START_SERVICE_SUFFIX = ".thirdpartyinterface.identifier.ONLY_START_SERVICE";
	public static final String IDENTIFIER_OVERALL_CALL_STATE_SUFFIX = ".thirdpartyinterface.identifier.OVERALL_CALL_STATE";
	public static final String IDENTIFIER_PHONE_NUMBER_SUFFIX = ".thirdpartyinterface.identifier.PHONE_NUMBER";
	public static final String IDENTIFIER_READY_STATE_SUFFIX = ".thirdpartyinterface.identifier.READY_STATE";
	public static final String IDENTIFIER_SETTINGS_DATA_SUFFIX = ".thirdpartyinterface.identifier.settings.DATA";
	public static final String IDENTIFIER_SETTINGS_FILENAME_SUFFIX = ".thirdpartyinterface.identifier.settings.FILENAME";
	public static final String IDENTIFIER_SHOW_NOTICE_TO_USER_SUFFIX = ".thirdpartyinterface.identifier.settings.SHOW_NOTICE_TO_USER";
	public static final String IDENTIFIER_TAB_TYPE_TO_SHOW_SUFFIX = ".thirdpartyinterface.identifier.TAB_TYPE_TO_SHOW";

	/**
	 * Possible ready states.
	 */
	public static final int READY_STATE_NOT_READY = 0;
	public static final int READY_STATE_TRYING = 1;
	public static final int READY_STATE_READY = 2;

	/**
	 * Possible call states.
	 */
	public static enum CallState {
		/**
		 * The call is incoming and still ringing on the phone.
		 */
		RINGING,

		/**
		 * An outgoing call was placed, it was not answered yet (either rejected or
		 * not answered), but is not yet hang up.
		 */
		DIALING,

		/**
		 * The call is currently active and the conversation may take place.
		 */
		CONNECTED,

		/**
		 * The call was ended.
		 */
		DISCONNECTED
	}

	/**
	 * Possible overall call states.
	 */
	public static enum OverallCallState {

		/**
		 * No call is taking place.
		 */
		IDLE,

		/**
		 * At least one call is active.
		 */
		TALKING,

		/**
		 * At least one call was placed, it was not yet given feedback (the
		 * receiving side did not answer or reject the call).
		 */
		DIALING,

		/**
		 * At least one call was received, its user did not give feedback yet. (For
		 * example, the user did not decide if to answer or reject the call)
		 */
		RINGING
	}

    /**
     * The Intent action used to request a shutdown of AGEphone from external sources.
     */
    public static final String INTENT_ACTION_EXTERNAL_SHUTDOWN_REQUEST
                    = ApplicationBase.getApplicationPackageName() + ".ACTION.EXTERNAL_SHUTDOWN_REQUEST";

	/**
	 * Passed to registerReceiver in prepareThirdPartyInterface, so a dynamically registered
	 * instance only receives commands from senders that hold this permission.
	 */
	public static final String PERMISSION_COMMAND_ACCESS
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.COMMAND_ACCESS";

	/**
	 * Passed to sendBroadcast for the overall call state reply and for call-info events, so only
	 * receivers holding this permission get those broadcasts.
	 */
	public static final String PERMISSION_EVENT_ACCESS
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.EVENT_ACCESS";

    /**
     * The full action names are computed once, at class initialisation, from the application
     * package name, so they follow whatever package name the build uses. onReceive matches the
     * incoming action against them with equals, so a sender must use the exact same string.
     */
    public static final String ACTION_CALL_INFO
            = ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.events.action.CALL_INFO";
    public static final String ACTION_ON_SIP_SERVICE_DESTROYED
            = ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.events.action.READY_STATE";
    public static final String ACTION_ON_CRASH
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.events.action.ON_CRASH";
    public static final String ACTION_READY_STATE
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.events.action.READY_STATE";
    public static final String ACTION_OVERALL_CALL_STATE
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.events.action.OVERALL_CALL_STATE";

	public static final String ACTION_GET_READY_STATE
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.commands.action.GET_READY_STATE";
	public static final String ACTION_GET_OVERALL_CALL_STATE
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.commands.action.GET_OVERALL_CALL_STATE";
	public static final String ACTION_SETTINGS_UPDATE
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.commands.action.SETTINGS_UPDATE";
	public static final String ACTION_STARTUP
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.commands.action.STARTUP";
	public static final String ACTION_SHUTDOWN
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.commands.action.SHUTDOWN";
	public static final String ACTION_REMOVE_CURRENT_ACCOUNT
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.commands.action.REMOVE_CURRENT_ACCOUNT";
	public static final String ACTION_ADD_CURRENT_ACCOUNT
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.commands.action.ADD_CURRENT_ACCOUNT";
    public static final String ACTION_EXIT
            = ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.commands.action.EXIT";
    public static final String ACTION_RESTART
            = ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.commands.action.RESTART";
    public static final String ACTION_ACTIVITY_EXIT
            = ApplicationBase.getApplicationPackageName() + ".ACTION.EXIT_ACTIVITY";
    public static final String ACTION_CALL_DIAL
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.commands.action.CALL_DIAL";
	public static final String ACTION_CALL_HANGUP
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.commands.action.CALL_HANGUP";
	public static final String ACTION_CALL_HANGUP_ALL
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.commands.action.CALL_HANGUP_ALL";

	/**
	 * These are the keys of the extras that command intents carry. onReceive rejects any command
	 * without an IDENTIFIER_APPLICATION_ID extra, whatever its value.
	 */
	public static final String IDENTIFIER_APPLICATION_ID
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.APPLICATION_ID";
	public static final String IDENTIFIER_ONLY_START_SERVICE
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.ONLY_START_SERVICE";
	public static final String IDENTIFIER_TAB_TYPE_TO_SHOW
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.TAB_TYPE_TO_SHOW";
    public static final String IDENTIFIER_CALL_DIRECTION
            = ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.CALL_DIRECTION";
    public static final String IDENTIFIER_CALL_STATE
            = ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.CALL_STATE";
    public static final String IDENTIFIER_CALL_REMOTE_SIP_URI
            = ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.REMOTE_SIP_URI";
    public static final String IDENTIFIER_CALL_CONNECT_DURATION
            = ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.CALL_CONNECT_DURATION";
    public static final String IDENTIFIER_CALL_STARTED_TIMESTAMP
            = ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.CALL_STARTED_TIMESTAMP";
    public static final String IDENTIFIER_CALL_RECORD_FILE_PATH
            = ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.RECORD_FILE_PATH";
    public static final String IDENTIFIER_READY_STATE
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.READY_STATE";
	public static final String IDENTIFIER_CURRENT_PROFILE
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.CURRENT_PROFILE";
	public static final String IDENTIFIER_OVERALL_CALL_STATE
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.OVERALL_CALL_STATE";
	/**
	 * For SETTINGS_UPDATE, IDENTIFIER_SETTINGS_DATA carries the settings XML as a string, and
	 * IDENTIFIER_SHOW_NOTICE_TO_USER decides whether the activity is told about the update
	 * afterwards.
	 */
	public static final String IDENTIFIER_SETTINGS_FILENAME
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.settings.FILENAME";
	public static final String IDENTIFIER_SETTINGS_DATA
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.settings.DATA";
	public static final String IDENTIFIER_SHOW_NOTICE_TO_USER
			= ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.settings.SHOW_NOTICE_TO_USER";
    public static final String IDENTIFIER_PHONE_NUMBER
            = ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.PHONE_NUMBER";
    public static final String IDENTIFIER_HIDE_AFTER_CALL
            = ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.HIDE_AFTER_CALL";
    public static final String IDENTIFIER_DIRECT_DIAL
            = ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.DIRECT_DIAL";
    public static final String IDENTIFIER_ONLY_DIAL_IF_NO_CALL
            = ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.ONLY_DIAL_IF_NO_CALL";
    public static final String IDENTIFIER_ACTIVITY_ONLY
            = ApplicationBase.getApplicationPackageName() + ".thirdpartyinterface.identifier.ACTIVITY_ONLY";


	/**
	 * Private definitions.
	 */
	private static final String LOG_TAG = "ThirdPartyInterface";

	/**
	 * This is the in-app message identifier sent by onCommandSettingsUpdate when a notice is
	 * requested. The listener installed by prepareActivitySettingUpdateDialog waits for it, so the
	 * two must use this same constant.
	 */
	public static final String IDENTIFIER_THIRD_PARTY_INTERFACE_UPDATED_SETTINGS = "ThirdPartyInterfaceUpdatedSettings";

	/**
	 * Holds the receiver and event handler created by prepareThirdPartyInterface. It is replaced
	 * on each prepare and set back to null by disposeThirdPartyInterface, which uses it to
	 * unregister.
	 */
	private static ThirdPartyInterface instance = null;

    /**
     * Checks run in a fixed order. A null context gives ERROR_INVALID_PROGRAM_STATE, and a missing
     * application id gives ERROR_INVALID_COMMAND. STARTUP, SHUTDOWN, EXIT and RESTART are then
     * handled even when the service is down. Every other command first needs a valid SIP service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
		String ReceiveIntentAction = intent.getAction();
        ManagedLog.v(LOG_TAG, "Receive() [ThirdPartyCommand] ReceiveIntentAction : " + ReceiveIntentAction);

        // Without a context no broadcast or activity start is possible, so the command is refused
        // before the extras are read.
        if (context == null) {
            ManagedLog.i(LOG_TAG, "onReceive() context is Null");
            this.setResultCode(ThirdPartyInterfaceResultCode.ERROR_INVALID_PROGRAM_STATE.getIntValue());
            return;
        }

        // Only the presence of the application id is checked. Its value is logged here and is
        // passed on only by the dial command.
        String applicationId = intent.getStringExtra(IDENTIFIER_APPLICATION_ID);
        if (applicationId == null) {
            ManagedLog.i(LOG_TAG, "onReceive() no application id provided");
            this.setResultCode(ThirdPartyInterfaceResultCode.ERROR_INVALID_COMMAND.getIntValue());
            return;
        }

        ManagedLog.v(LOG_TAG, "onReceive() [ThirdPartyCommand] applicationId : " + applicationId);

        // These four commands are handled before the service check because they start, stop or
        // restart the service component or the activity themselves.
        if (ACTION_STARTUP.equals(ReceiveIntentAction)) {
            onCommandStartup(context, intent);
            return;
        }

        if (ACTION_SHUTDOWN.equals(ReceiveIntentAction)) {
            onCommandShutdown(context, intent);
            return;
        }

        if (ACTION_EXIT.equals(ReceiveIntentAction)) {
            onCommandExit(context);
            return;
        }

        if (ACTION_RESTART.equals(ReceiveIntentAction)) {
            onCommandRestart(context);
            return;
        }

        // All remaining commands read service state or send work to the service. When it is not
        // valid they are all answered with ERROR_SERVICE_IS_NOT_RUNNING.
        if (!GlobalClassAccess.getSipService().isValid()) {
            ManagedLog.i(LOG_TAG, "onReceive() SipService is not ready");
            this.setResultCode(ThirdPartyInterfaceResultCode.ERROR_SERVICE_IS_NOT_RUNNING.getIntValue());
            return;
        }

        // An action that matches none of these branches is ignored here, and its result code is
        // left as the broadcast delivered it.
        if (ACTION_SETTINGS_UPDATE.equals(ReceiveIntentAction)) {
            onCommandSettingsUpdate(context, intent);
        } else if (ACTION_CALL_DIAL.equals(ReceiveIntentAction)) {
            onCommandCallDial(context, intent);
        } else if (ACTION_REMOVE_CURRENT_ACCOUNT.equals(ReceiveIntentAction)) {
            onCommandRemoveCurrentAccount();
        } else if (ACTION_ADD_CURRENT_ACCOUNT.equals(ReceiveIntentAction)) {
            onCommandAddCurrentAccount();
        } else if (ACTION_GET_READY_STATE.equals(ReceiveIntentAction)) {
            onCommandGetReadyState(context);
        } else if (ACTION_GET_OVERALL_CALL_STATE.equals(ReceiveIntentAction)) {
            onCommandGetOverallCallState(context);
        } else if (ACTION_CALL_HANGUP.equals(ReceiveIntentAction)) {
            onCommandCallHangup(context, intent);
        } else if (ACTION_CALL_HANGUP_ALL.equals(ReceiveIntentAction)) {
            onCommandCallHangupAll(context, intent);
        }
    }

    /**
     * handles the GET_READY_STATE command
     */
    private void onCommandGetReadyState(Context context) {
		// Used as the reported state when the service has no state object, so the caller still
		// receives a ready-state event.
		SipServiceState.ReadyState readyState = SipServiceState.ReadyState.NOT_READY;

		ManagedLog.v(LOG_TAG, "onCommandGetReadyState()");

		SipServiceState sipServiceState = GlobalClassAccess.getSipService().getSipServiceState();

		if (sipServiceState != null) {
			readyState = sipServiceState.getReadyState();
		}
		else {
            ManagedLog.w(LOG_TAG, "onCommandGetReadyState() ReadyState is null");
		}

        // The state itself travels back in a separate broadcast built by ThirdPartyNotifications.
        // It is sent with plain sendBroadcast, while the overall call state reply requires
        // PERMISSION_EVENT_ACCESS.
        Intent intent = ThirdPartyNotifications.createReadyStateIntent(readyState);
        ManagedLog.v(LOG_TAG, "onCommandGetReadyState() [ThirdPartyNotification] SendIntentAction : " + intent.getAction());
        context.sendBroadcast(intent);

        // ACCEPTED only confirms that the reply broadcast was sent. The ready state is not put
        // into the result data.
        setResultCode(ThirdPartyInterfaceResultCode.ACCEPTED.getIntValue());
    }

    /**
     * handles the GET_OVERALL_CALL_STATE command
     */
    private void onCommandGetOverallCallState(Context context) {
        // Reported when the service has no state object.
        CallStatus.OverallCallState overallCallState = CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE;
        ManagedLog.v(LOG_TAG, "onCommandGetOverallCallState()");

        SipServiceState sipServiceState = GlobalClassAccess.getSipService().getSipServiceState();
        if (sipServiceState != null) {
            overallCallState = sipServiceState.getOverallCallState();
        } else {
            ManagedLog.w(LOG_TAG, "onCommandGetOverallCallState() OverallCallState is null");
        }

        // createOverallCallStateIntentOrNull may return null. In that case nothing is broadcast.
        Intent intent = ThirdPartyNotifications.createOverallCallStateIntentOrNull(overallCallState);
        if (intent == null) {
            ManagedLog.w(LOG_TAG, "onCommandGetOverallCallState() Failed to create intent");
        } else {
            ManagedLog.v(LOG_TAG, "onCommandGetOverallCallState() [ThirdPartyNotification] SendIntentAction : " + intent.getAction());
            context.sendBroadcast(intent, PERMISSION_EVENT_ACCESS);

            setResultCode(ThirdPartyInterfaceResultCode.ACCEPTED.getIntValue());
        }
    }

	/**
	 * handles the SETTINGS_UPDATE command
	 */
	private void onCommandSettingsUpdate(Context context, Intent intent) {
		// Result data stays empty on success. On failure it carries a message for the caller, such
		// as the list of unknown profile ids or the text of a validity or format error.
		int resultCode;
		String resultData = "";

		// Starts as ACCEPTED, and each failed check below overwrites it. The code and data are
		// written together at the end, so there is a single exit point.
		resultCode = ThirdPartyInterfaceResultCode.ACCEPTED.getIntValue();

		// check if extra data is present
        if (intent == null) {
			// A command without extras cannot carry settings data, so it is an invalid command
			// rather than a state problem.
			resultCode = ThirdPartyInterfaceResultCode.ERROR_INVALID_COMMAND.getIntValue();
		} else {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                resultCode = ThirdPartyInterfaceResultCode.ERROR_INVALID_COMMAND.getIntValue();
            } else {

                // After the accessor exists, checkStateValidity(false) must pass. That means the
                // service is running, no call is active, and the account is not in TRYING.
                // Otherwise the caller gets ERROR_SETTINGS_CANNOT_BE_APPLIED_NOW and may retry
                // later.
                SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
                if (settingsAccessor == null) {
                    ManagedLog.w(LOG_TAG, "onCommandSettingsUpdate() SettingsAccessor is null");
                    resultCode = ThirdPartyInterfaceResultCode.ERROR_INVALID_PROGRAM_STATE.getIntValue();
                } else if (!checkStateValidity(false)) {
                    ManagedLog.w(LOG_TAG, "onCommandSettingsUpdate() Settings cannot be applied now.");
                    resultCode = ThirdPartyInterfaceResultCode.ERROR_SETTINGS_CANNOT_BE_APPLIED_NOW.getIntValue();
                } else {
                    // Parse XML
                    String settingsData = extras.getString(IDENTIFIER_SETTINGS_DATA);
                    // The data is trimmed before the emptiness test, so an extra of only
                    // whitespace counts as missing and gives ERROR_INVALID_COMMAND.
                    if (settingsData != null) {
                        settingsData = settingsData.trim();
                    }

                    if (TextUtils.isEmpty(settingsData)) {
                        ManagedLog.w(LOG_TAG, "onCommandSettingsUpdate() no settings data provided");
                        resultCode = ThirdPartyInterfaceResultCode.ERROR_INVALID_COMMAND.getIntValue();
                    } else {

                        // the settings data may contain account credentials, so only its length is logged
                        ManagedLog.d(LOG_TAG, "onCommandSettingsUpdate() settingsData length = " + settingsData.length());

                        // The steps run in order: parse, check list completeness, check profile
                        // ids, then write. An exception at any step skips the write, so invalid
                        // input never reaches the settings store.
                        try {

                            // parse settings
                            ThirdPartySettingsParser xmlSettingsParser = new ThirdPartySettingsParser();

                            // Parsing yields the global values and the per-profile values. Parser
                            // failures arrive as XmlSettingsParserException and are mapped to
                            // result codes by xmlExceptionTypeToCommandResult.
                            XMLGlobalSettingsAndProfileSettingsResult result = xmlSettingsParser.parseFromString(settingsData);

                            // Throws MissingSettingException when list counts and list entries
                            // disagree. A non-numeric list count makes Integer.parseInt throw
                            // NumberFormatException, which falls through to the general catch
                            // below.
                            checkForMissingListSettings(result.getGlobalValues(), result.getProfileValues());

                            // Check profile names
                            Set<ProfileUniqueIdentifier> updatedProfileIds = result.getProfileValues().getProfileIds();
                            // Profiles named in the XML must already exist; they are updated,
                            // never created. For example, with existing ids {A, B} and XML ids {B,
                            // C}, the invalid set is {C}. The result is ERROR_SETTINGS_INVALID
                            // with the data "Invalid profile id(s) were specified (C)".
                            Set<ProfileUniqueIdentifier> existingProfileIds = new HashSet<ProfileUniqueIdentifier>(settingsAccessor.readExistingProfileUniqueIds());

                            Set<ProfileUniqueIdentifier> invalidProfileIds = new HashSet<ProfileUniqueIdentifier>();

                            for (ProfileUniqueIdentifier updatedProfileId : updatedProfileIds) {
                                if (!existingProfileIds.contains(updatedProfileId)) {
                                    invalidProfileIds.add(updatedProfileId);
                                }
                            }

                            if (!invalidProfileIds.isEmpty()){
                                String invalidProfileIdsString = TextUtils.join(", ", invalidProfileIds);
                                resultData = String.format("Invalid profile id(s) were specified (%s)", invalidProfileIdsString);
                                resultCode = ThirdPartyInterfaceResultCode.ERROR_SETTINGS_INVALID.getIntValue();
                                ManagedLog.w(LOG_TAG, "onCommandSettingsUpdate() " + resultData);
                            } else {
                                // The write runs asynchronously, so ACCEPTED means the values
                                // passed every check here, not that they have already been stored.
                                settingsAccessor.writeSettingRegularValuesAsynchronous(result.getGlobalValues(), result.getProfileValues());

                                // The notice reaches the activity through InAppMessagingSystem. It
                                // shows only if prepareActivitySettingUpdateDialog has registered
                                // a listener for this identifier.
                                boolean showNoticeToUser = extras.getBoolean(IDENTIFIER_SHOW_NOTICE_TO_USER, false);
                                if (showNoticeToUser) {
                                    InAppMessagingSystem.sendMessageToActivity(IDENTIFIER_THIRD_PARTY_INTERFACE_UPDATED_SETTINGS, null);
                                }
                            }
                        } catch (ValidityCheckFailedExceptionCollection e) {
                            // These validity exceptions are collected by the parser, and their
                            // combined text is returned as result data so the caller can see which
                            // values failed.
                            resultData = e.toString();
                            resultCode = ThirdPartyInterfaceResultCode.ERROR_SETTINGS_INVALID.getIntValue();
                            ManagedLog.w(LOG_TAG, "onCommandSettingsUpdate() ValidityCheckFailedExceptions: " + resultData);
                        } catch (Exceptions.SettingNotFoundException e) {
                            // A setting path in the XML that does not exist is reported as a
                            // format error, with the exception text as result data.
                            resultData = e.toString();
                            resultCode = ThirdPartyInterfaceResultCode.ERROR_FORMAT.getIntValue();
                            ManagedLog.w(LOG_TAG, "onCommandSettingsUpdate() SettingNotFoundExceptions: " + resultData);

                        } catch (XmlSettingsParser.XmlSettingsParserException e) {
                            // Only format errors put the parser message into the result data.
                            // File, read, XML and validity errors return the code alone.
                            e.printStackTrace();
                            resultCode = xmlExceptionTypeToCommandResult(e.getType());
                            if (resultCode == ThirdPartyInterfaceResultCode.ERROR_FORMAT.getIntValue()) {
                                resultData = e.getMessage();
                            }
                        } catch (Exceptions.MissingSettingException e) {
                            // This is the exception thrown by checkForMissingListSettings. Its
                            // message is logged at debug level only, and the caller receives
                            // ERROR_SETTINGS_INCOMPLETE with empty data.
                            ManagedLog.d(LOG_TAG, e.getMessage());
                            resultCode = ThirdPartyInterfaceResultCode.ERROR_SETTINGS_INCOMPLETE.getIntValue();
                        } catch (Exception e) {
                            // Also catches the RuntimeException "internal error detected" from the
                            // list check and any NumberFormatException from a list count. Both
                            // become ERROR_INVALID_PROGRAM_STATE.
                            e.printStackTrace();
                            resultCode = ThirdPartyInterfaceResultCode.ERROR_INVALID_PROGRAM_STATE.getIntValue();
                        }

                    }
                }
            }
        }

        // Both values are set on every path through this method, including the early failures
        // above.
        this.setResultCode(resultCode);
        this.setResultData(resultData);
    }

    /**
     * Checks that every list in the incoming settings is complete. First, each value is indexed by
     * list node, list instance and entry index. Then the checks require a count setting for each
     * list, entries 0 to count-1 with no gaps, and every sub-setting of each entry present. A gap
     * throws MissingSettingException. A mismatch inside the path bookkeeping throws
     * RuntimeException.
     */
    private static void checkForMissingListSettings(GlobalSettings.GlobalSettingsValueCollection globalSettings, ProfileSettings.ProfileSettingsValueCollection profileSettings) throws Exceptions.MissingSettingException {
        // Holds one mapping per group of values. Each mapping goes from a list instance
        // (ListPathData) to entry index to the set of paths seen under that entry.
        LinkedList<Map<ListPathData, Map<Integer, Set<BasicPath>>>> listNodesToContentNodesMappings = new LinkedList<Map<ListPathData, Map<Integer, Set<BasicPath>>>>();

        // Each global value gets a fresh mapping of its own, so the checks below look at one
        // global value at a time.
        for (GlobalSettings.GlobalSettingsValue globalValue : globalSettings) {
            Map<ListPathData, Map<Integer, Set<BasicPath>>> listNodesToContentNodesMapping = new HashMap<ListPathData, Map<Integer, Set<BasicPath>>>();
            listNodesToContentNodesMappings.add(listNodesToContentNodesMapping);

            IndexedPath currentIndexedPath = globalValue.getPath();

            checkForMissingListSettings_FillInSettingIfApplicable(currentIndexedPath, globalValue.getStringValue(), listNodesToContentNodesMapping);
        }

        // All values of one profile share one mapping, so a profile's list counts and list entries
        // are matched against each other.
        for (ProfileUniqueIdentifier profileId : profileSettings.getProfileIds()) {
            Map<ListPathData, Map<Integer, Set<BasicPath>>> listNodesToContentNodesMapping = new HashMap<ListPathData, Map<Integer, Set<BasicPath>>>();
            listNodesToContentNodesMappings.add(listNodesToContentNodesMapping);

            for (ProfileSettings.ProfileSettingsValue profileValue : profileSettings.getProfileIterable(profileId)) {
                IndexedPath currentIndexedPath = profileValue.getPath();

                checkForMissingListSettings_FillInSettingIfApplicable(currentIndexedPath, profileValue.getStringValue(), listNodesToContentNodesMapping);
            }
        }

        // Printing happens before the check because the check removes paths from the entry sets as
        // it confirms them, which would leave the log empty.
        if (AGEphoneProfile.isDebug()){
            checkForMissingListSettings_printToLog(listNodesToContentNodesMappings);
        }

		try {
			// One queue is reused and cleared for each entry index. It drives a breadth-first walk
			// over the expected paths beneath the list entry.
			Queue<BasicPath> recursiveSubPaths = new ConcurrentLinkedQueue<BasicPath>();

			for (Map<ListPathData, Map<Integer, Set<BasicPath>>> listNodesToContentNodesMapping : listNodesToContentNodesMappings) {
				for (Map.Entry<ListPathData, Map<Integer, Set<BasicPath>>> listNodeEntry : listNodesToContentNodesMapping.entrySet()) {
					ListPathData listNodeData = listNodeEntry.getKey();
					PathIndices currentIndices = listNodeData.pathIndices;

					// listCountPath is set only by the four-argument ListPathData constructor,
					// which is used when a count setting is seen. A key still lacking it was
					// created only by entry values, so the list has entries but no count.
					if (listNodeData.listCountPath == null) {
						String message = String.format("list count was not specified (%s)", listNodeData.listNodePath.createIndexedPath(currentIndices.createNewIndexArray()));
						ManagedLog.w(LOG_TAG, message);

						throw new Exceptions.MissingSettingException(message);
					}

					// The highest expected index must be present. For example, a count of 3
					// requires index 2. A count of 0 skips this test.
					if ((listNodeData.listCount > 0) && !listNodeEntry.getValue().containsKey(listNodeData.listCount - 1)) {
						String message = String.format("list lacks entries according to specified list count (%d, %s)", listNodeData.listCount, listNodeData.listNodePath.getListEntryPathOrNull().createIndexedPath(currentIndices.createNewIndexSubArray(listNodeData.listCount - 1)));
						ManagedLog.w(LOG_TAG, message);

						throw new Exceptions.MissingSettingException(message);
					}

					for (Map.Entry<Integer, Set<BasicPath>> listIndexEntry : listNodeEntry.getValue().entrySet()) {
						int currentListIndex = listIndexEntry.getKey().intValue();
						Set<BasicPath> givenListIndexSubnodes = listIndexEntry.getValue();

						// Each present index needs its predecessor, so together with the test
						// above all indices from 0 to count-1 are covered. For example, count 3
						// with indices {0, 2} fails here at index 2 with "list index is not
						// covered", because index 1 is missing.
						if ((currentListIndex > 0) && !listNodeEntry.getValue().containsKey(currentListIndex - 1)) {
							String message = String.format("list index is not covered (%s)", listNodeData.listNodePath.getListEntryPathOrNull().createIndexedPath(currentIndices.createNewIndexSubArray(currentListIndex)));
							ManagedLog.w(LOG_TAG, message);

							throw new Exceptions.MissingSettingException(message);
						}

						// The walk starts at the list entry path. Its descendants are the paths
						// that every entry of this list must supply.
						recursiveSubPaths.clear();
						recursiveSubPaths.add(listNodeData.listNodePath.getListEntryPathOrNull());

						while (!recursiveSubPaths.isEmpty()) {
							BasicPath subPath = recursiveSubPaths.poll();

							ManagedLog.i(LOG_TAG, "Checking %s", subPath.getPathAsString());

							// A nested list under this entry must have its own key in the same
							// mapping, keyed by the outer indices plus the current entry index.
							// Otherwise the whole sub list is missing.
							if (subPath.isListNode()) {
								int[] subPathListIndices = currentIndices.createNewIndexSubArray(currentListIndex);

								if (!listNodesToContentNodesMapping.containsKey(new ListPathData(subPath, new PathIndices(subPathListIndices)))) {
									String message = String.format("sub list is not covered (%s)", subPath.createIndexedPath(subPathListIndices));
									ManagedLog.w(LOG_TAG, message);

									throw new Exceptions.MissingSettingException(message);
								}
							}

							// Removing from the set both tests presence and consumes the path.
							// Anything left over afterwards was seen in the input but never
							// matched an expected path.
							if ((subPath.getType().isAtomic() || subPath.getType().isListEntry()) && !givenListIndexSubnodes.remove(subPath)) {
								String message = String.format("setting value not covered (%s)", subPath.createIndexedPath(currentIndices.createNewIndexSubArray(currentListIndex)));
								ManagedLog.w(LOG_TAG, message);

								throw new Exceptions.MissingSettingException(message);
							}

							// Only non-atomic paths have children to expand. Atomic values end
							// their branch of the walk.
							if (!subPath.getType().isAtomic()) {
								recursiveSubPaths.addAll(subPath.getChildren());
							}
						}

						// Leftover paths mean the expected structure and the collected values
						// disagree. This is treated as an internal error, not as incomplete input.
						// The RuntimeException reaches the caller's general catch.
						if (!givenListIndexSubnodes.isEmpty()) {
							String message = String.format("internal error detected");
							ManagedLog.w(LOG_TAG, message);

							for (BasicPath subPath : givenListIndexSubnodes) {
								ManagedLog.w(LOG_TAG, "%s", subPath.createIndexedPath(currentIndices.usedLength, currentIndices.indices));
							}

							throw new RuntimeException(message);
						}
					}
				}
			}
		}
        catch (SettingPathInconsistencyException e){
            // Any path index mismatch met while building messages or checking sub lists is also
            // turned into the same internal RuntimeException.
            e.printStackTrace();
            String message = String.format("internal error detected");
            ManagedLog.w(LOG_TAG, message);
            throw new RuntimeException(message);
        }
    }

    /**
     * Records one setting value in the mapping. A list count value creates or upgrades the key of
     * its list instance. A value inside lists is added, for every enclosing list level, to the
     * entry set of its index at that level. Values outside any list are ignored.
     */
    private static void checkForMissingListSettings_FillInSettingIfApplicable(IndexedPath currentIndexedPath, String value, Map<ListPathData, Map<Integer, Set<BasicPath>>> listNodesToContentNodesMapping) {
        BasicPath currentBasicPath = currentIndexedPath.getBasicPath();

        if (currentBasicPath.isListCount() || currentBasicPath.isContainedInList()) {
            // These are the list indices of this value, from outermost to innermost. Together with
            // the path they identify the exact list entry the value belongs to.
            int[] listIndices = currentIndexedPath.retrieveListIndices();
            BasicPath currentListNodePath = currentBasicPath.getListNodePathOrNull();

            if (currentBasicPath.isListCount()) {
                PathIndices currentListNodePathIndices = new PathIndices(listIndices);
                // Parses the count value. A non-numeric count throws NumberFormatException here,
                // which ends the whole settings update as ERROR_INVALID_PROGRAM_STATE.
                ListPathData currentListPathData = new ListPathData(currentListNodePath, currentBasicPath, Integer.parseInt(value), currentListNodePathIndices);

                // The old key is removed and the new one inserted. A plain put on an equal key
                // would keep the old key object, which lacks the count, while this keeps any entry
                // sets already collected for that list instance.
                Map<Integer, Set<BasicPath>> currentCoveredListIndicesMapping = listNodesToContentNodesMapping.remove(currentListPathData);

                if (currentCoveredListIndicesMapping == null) {
                    currentCoveredListIndicesMapping = new HashMap<Integer, Set<BasicPath>>();
                }

                listNodesToContentNodesMapping.put(currentListPathData, currentCoveredListIndicesMapping);
            }

            if (currentBasicPath.isContainedInList()) {
                // Walks from the innermost list outwards. For example, for a path under a[2].b[5]
                // with indices [2, 5]: when i is 1, the key is (b list, [2]) and the value path
                // goes into the set of index 5. When i is 0, the key is (a list, []) and the b
                // list node goes into the set of index 2.
                for (int currentListIndex, wrappedListIndexCount, i = listIndices.length - 1; i >= 0; i--) {
                    currentListIndex = listIndices[i];
                    wrappedListIndexCount = i;

                    PathIndices listNodePathIndices = new PathIndices(listIndices, wrappedListIndexCount);
                    ListPathData listPathData = new ListPathData(currentListNodePath, listNodePathIndices);

                    Map<Integer, Set<BasicPath>> coveredListIndicesMapping = listNodesToContentNodesMapping.get(listPathData);

                    if (coveredListIndicesMapping == null) {
                        coveredListIndicesMapping = new HashMap<Integer, Set<BasicPath>>();
                        listNodesToContentNodesMapping.put(listPathData, coveredListIndicesMapping);
                    }

                    Set<BasicPath> coveredListEntries = coveredListIndicesMapping.get(currentListIndex);

                    if (coveredListEntries == null) {
                        coveredListEntries = new HashSet<BasicPath>();
                        coveredListIndicesMapping.put(currentListIndex, coveredListEntries);
                    }

                    coveredListEntries.add(currentBasicPath);

                    // Moves one level out, so at the next, outer index the enclosing list node is
                    // recorded as the content of its own list entry.
                    currentBasicPath = currentListNodePath;
                    currentListNodePath = currentListNodePath.getListNodePathOrNull();
                }
            }
        }
    }

    /**
     * Debug-only dump of every mapping: the raw indices, the used length, the entry index, the
     * entry and count paths, and each collected sub-path. It is called before the check removes
     * those sub-paths.
     */
    private static void checkForMissingListSettings_printToLog(LinkedList<Map<ListPathData, Map<Integer, Set<BasicPath>>>> listNodesToContentNodesMappings) {
        ManagedLog.i(LOG_TAG, "Printing list subpath mapping");
        ManagedLog.i(LOG_TAG, "-----------------------------");

        try {
            for (Map<ListPathData, Map<Integer, Set<BasicPath>>> listNodesToContentNodesMapping : listNodesToContentNodesMappings) {
                for (Map.Entry<ListPathData, Map<Integer, Set<BasicPath>>> listNodeEntry : listNodesToContentNodesMapping.entrySet()) {
                    ListPathData listNodeData = listNodeEntry.getKey();
                    PathIndices currentIndices = listNodeData.pathIndices;

                    for (Map.Entry<Integer, Set<BasicPath>> listIndexEntry : listNodeEntry.getValue().entrySet()) {
                        Integer currentIndex = listIndexEntry.getKey();
                        Set<BasicPath> givenListIndexSubnodes = listIndexEntry.getValue();

                        // The entry indices are the list instance's prefix plus this entry's
                        // index, used to print fully indexed paths.
                        int[] listEntryIndices = currentIndices.createNewIndexSubArray(currentIndex);

                        ManagedLog.i(LOG_TAG, Arrays.toString(currentIndices.indices));
                        ManagedLog.i(LOG_TAG, String.valueOf(currentIndices.usedLength));
                        ManagedLog.i(LOG_TAG, String.valueOf(currentIndex));
                        ManagedLog.i(LOG_TAG, "  list entry path: %s", listNodeData.listNodePath.getListEntryPathOrNull().createIndexedPath(listEntryIndices));
                        ManagedLog.i(LOG_TAG, "  list count path: %s", String.valueOf(listNodeData.listCountPath));

                        for (BasicPath subPath : givenListIndexSubnodes) {
                            ManagedLog.i(LOG_TAG, "    %s", subPath.createIndexedPath(listEntryIndices));
                        }
                    }
                }

                ManagedLog.i(LOG_TAG, "-----------------------------");
            }
        } catch (SettingPathInconsistencyException e){
            e.printStackTrace();
            String message = String.format("internal error detected");
            ManagedLog.w(LOG_TAG, message);
            throw new RuntimeException(message);
        }


        ManagedLog.i(LOG_TAG, "Finished printing list subpath mapping");
    }

	/**
	 * Returns false in three cases: when the service is running and a call is not idle, when it is
	 * idle but the account is in TRYING, or when the service is offline and
	 * allowServiceComponentBeingOffline is false. A missing state object or ready state counts as
	 * idle and not ready, which passes.
	 */
	private boolean checkStateValidity(boolean allowServiceComponentBeingOffline) {
		boolean valid = true;

		CallStatus.OverallCallState overallCallState = CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE;

		GlobalClassAccess.SipServiceInterface sipServiceInterface = GlobalClassAccess.getSipService();
		if (sipServiceInterface.isValid()) {

			// check call state
			SipServiceState sipServiceState = sipServiceInterface.getSipServiceState();
			if (sipServiceState == null) {
                ManagedLog.v(LOG_TAG, "checkStateValidity() sipService state is null (assuming OVERALL_CALL_STATE_IDLE)");
            } else {
				overallCallState = sipServiceState.getOverallCallState();

                ManagedLog.v(LOG_TAG, "checkStateValidity() overallCallState = " + overallCallState.toString());
				// Every overall state other than idle, such as ringing or talking, blocks the
				// change.
				switch (overallCallState) {
					case OVERALL_CALL_STATE_IDLE:

						// check account state
						SipServiceState.ReadyState readyState = sipServiceState.getReadyState();
						if (readyState == null) {
							ManagedLog.v(LOG_TAG, "checkStateValidity() readyState state is null (assuming NOT_READY)");
                        } else {
                            ManagedLog.v(LOG_TAG, "checkStateValidity() readyState = " + readyState.toString());
                            // Only TRYING blocks. READY and NOT_READY both allow settings to be
                            // applied.
                            switch (readyState) {
                                case TRYING:
                                    valid = false;
                                    break;
                                default:
                                    break;
                            }
                        }

                        break;
                    default:
                        valid = false;
                        break;
                }
            }
		} else {
            ManagedLog.v(LOG_TAG, "checkStateValidity() SipService is not active");

            // The settings update passes false, so it always needs a running service.
            if (!allowServiceComponentBeingOffline) {
                valid = false;
            }

        }

		return valid;
	}

	/**
	 * Turns a parser failure type into a command result code. Any type not listed falls back to
	 * ERROR_INVALID_PROGRAM_STATE.
	 */
	private static int xmlExceptionTypeToCommandResult(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType type) {
		int result = ThirdPartyInterfaceResultCode.ERROR_INVALID_PROGRAM_STATE.getIntValue();

		switch (type) {
			case FILE_DOES_NOT_EXIST:
				result = ThirdPartyInterfaceResultCode.ERROR_FILE_DOES_NOT_EXIST.getIntValue();
				break;
			case FORMAT_ERROR:
				result = ThirdPartyInterfaceResultCode.ERROR_FORMAT.getIntValue();
				break;
			case READ_ERROR:
				result = ThirdPartyInterfaceResultCode.ERROR_READ.getIntValue();
				break;
			case XML_ERROR:
				result = ThirdPartyInterfaceResultCode.ERROR_XML.getIntValue();
				break;
			case SETTINGS_INVALID_ERROR:
				result = ThirdPartyInterfaceResultCode.ERROR_SETTINGS_INVALID.getIntValue();
				break;
			default:
				break;
		}

		return result;
	}

	/**
	 * Answers ACCEPTED at once and removes the account later through a Handler bound to the
	 * calling thread's Looper, after 10 ms. The caller therefore learns only that the removal was
	 * queued, not whether it succeeded.
	 */
	private void onCommandRemoveCurrentAccount() {
		setResultCode(ThirdPartyInterfaceResultCode.ACCEPTED.getIntValue());

		// deferred method call to put it on the UI queue
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// remove current account
				GlobalClassAccess.getSipService().sipManagerAccountRemove();
			}
		}, 10);
	}

	/**
	 * Same pattern as the removal. ACCEPTED is set first, and the account add is posted 10 ms
	 * later on the calling thread's Looper.
	 */
	private void onCommandAddCurrentAccount() {
		setResultCode(ThirdPartyInterfaceResultCode.ACCEPTED.getIntValue());

		// deferred method call to put it on the UI queue
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// add current account
				GlobalClassAccess.getSipService().sipManagerAccountAdd();
			}
		}, 10);
	}

    /**
     * Asks the activity to close by broadcasting AGEphone's custom exit action. It answers
     * ACCEPTED whether or not an activity is there to receive it.
     */
    private void onCommandExit(Context context) {
        setResultCode(ThirdPartyInterfaceResultCode.ACCEPTED.getIntValue());

        Intent intent = new Intent(AGEphone.ACTION_CUSTOM_EXIT_ACTIVITY);
        ManagedLog.v(LOG_TAG, "onCommandExit() [ThirdPartyNotification] SendIntentAction : " + intent.getAction());
        context.sendBroadcast(intent);
    }

    private void onCommandRestart(Context context) {
        setResultCode(ThirdPartyInterfaceResultCode.ACCEPTED.getIntValue());

        // The restart command is broadcast with distributeIntentIfLibraryIsOffline set, so it is
        // sent even though the command does not require a running service.
        ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_RESTART);
        intent.putExtra("distributeIntentIfLibraryIsOffline", true);
        intent.putExtra("referenceIdentifier", "");
        ManagedLog.v(LOG_TAG, "onCommandRestart() [ThirdPartyNotification] SendIntentAction : " + intent.getAction());
        context.sendBroadcast(intent);
    }

    /**
     * Checks, in order: a phone number is present, the service is valid and has state, the account
     * is usable when AGEphone itself will dial, and the call state allows another call. Only then
     * does it answer ACCEPTED and hand the number to the main activity, which does the actual
     * dialing.
     */
    private void onCommandCallDial(Context context, Intent intent) {
        // parse identifiers
        String phoneNumber = intent.getStringExtra(IDENTIFIER_PHONE_NUMBER);
        boolean hideAfterCall = intent.getBooleanExtra(IDENTIFIER_HIDE_AFTER_CALL, false);
        boolean onlyDialIfNoCall = intent.getBooleanExtra(IDENTIFIER_ONLY_DIAL_IF_NO_CALL, false);
        String applicationId = intent.getStringExtra(IDENTIFIER_APPLICATION_ID);

        ManagedLog.d(LOG_TAG, "onCommandCallDial() phoneNumber: %s", String.valueOf(phoneNumber));
        ManagedLog.d(LOG_TAG, "onCommandCallDial() hideAfterCall: %b", hideAfterCall);
        ManagedLog.d(LOG_TAG, "onCommandCallDial() onlyDialIfNoCall: %b", onlyDialIfNoCall);

        // A null or empty number gives ERROR_INVALID_COMMAND before any service state is read.
        if (TextUtils.isEmpty(phoneNumber)){
            ManagedLog.w(LOG_TAG, "onCommandCallDial() no phone number was passed");

            setResultCode(ThirdPartyInterfaceResultCode.ERROR_INVALID_COMMAND.getIntValue());
            return;
        }

        // check service state
        GlobalClassAccess.SipServiceInterface sipServiceInstane = GlobalClassAccess.getSipService();

        if (!sipServiceInstane.isValid()){
            ManagedLog.w(LOG_TAG, "onCommandCallDial() Service component is not running");

            setResultCode(ThirdPartyInterfaceResultCode.ERROR_SERVICE_IS_NOT_RUNNING.getIntValue());
            return;
        }

        // This state object is used for every later readiness and call-state test in this method.
        SipServiceState sipServiceState = sipServiceInstane.getSipServiceState();
        if (sipServiceState == null){
            ManagedLog.w(LOG_TAG, "onCommandCallDial() sipService state is not accessible");

            setResultCode(ThirdPartyInterfaceResultCode.ERROR_INVALID_PROGRAM_STATE.getIntValue());
            return;
        }

        // determine how the call is to be dialed (ASK is treated as AGEPHONE)
        CurrentDialingRules.CurrentDialingRule.DialBehavior dialBehavior = CallManager.determineDialBehaviorForCall(phoneNumber, true, ApplicationBase.getSettingsAccessor());

        // With ASK there is no user to ask, so the call is dialed as AGEPHONE. Any other dial
        // behaviour skips the account and call-limit checks below.
        if (dialBehavior == CurrentDialingRules.CurrentDialingRule.DialBehavior.ASK) {
            dialBehavior = CurrentDialingRules.CurrentDialingRule.DialBehavior.AGEPHONE;
        }

        // verify account is in a valid state
        if (dialBehavior == CurrentDialingRules.CurrentDialingRule.DialBehavior.AGEPHONE) {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            try {
                // The current profile needs both a user id and a domain. If either is empty, the
                // command gives ERROR_NO_VALID_ACCOUNT. Failing to read them gives the same code.
                String userId = settingsAccessor.readCurrentProfileStringValue(SettingPaths.ProfileSettingPath.ACCOUNT_USER_ID);
                String domain = settingsAccessor.readCurrentProfileStringValue(SettingPaths.ProfileSettingPath.ACCOUNT_DOMAIN);

                if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(domain)) {
                    ManagedLog.w(LOG_TAG, "onCommandCallDial() Current domain does not specify userId or domain");

                    setResultCode(ThirdPartyInterfaceResultCode.ERROR_NO_VALID_ACCOUNT.getIntValue());
                    return;
                }

                // Registration is required only when the profile is set to register. An account
                // that registers but is not READY gives ERROR_ACCOUNT_NOT_REGISTERED.
                boolean doRegister = settingsAccessor.readCurrentProfileBooleanValue(SettingPaths.ProfileSettingPath.ACCOUNT_DO_REGISTER);

                if (doRegister && (sipServiceInstane.getSipServiceState().getReadyState() != SipServiceState.ReadyState.READY)) {
                    ManagedLog.w(LOG_TAG, "onCommandCallDial() Account is not registered");

                    setResultCode(ThirdPartyInterfaceResultCode.ERROR_ACCOUNT_NOT_REGISTERED.getIntValue());
                    return;
                }
            } catch (Exceptions.SettingBaseException e) {
                ManagedLog.w(LOG_TAG, "onCommandCallDial() Could not read current account data");

                setResultCode(ThirdPartyInterfaceResultCode.ERROR_NO_VALID_ACCOUNT.getIntValue());
                return;
            }

            // Even without registration, the service must report READY, otherwise the command
            // gives ERROR_INVALID_PROGRAM_STATE.
            if (sipServiceState.getReadyState() != SipServiceState.ReadyState.READY) {
                ManagedLog.w(LOG_TAG, "onCommandCallDial() service component is not ready");

                setResultCode(ThirdPartyInterfaceResultCode.ERROR_INVALID_PROGRAM_STATE.getIntValue());
                return;
            }
        }

        // check call state
        CallStatus.OverallCallState overallCallState = sipServiceState.getOverallCallState();

        ManagedLog.v(LOG_TAG, "onCommandCallDial() overallCallState = " + overallCallState.toString());
        // An idle state needs no further checks. Any active, dialing or ringing call leads to the
        // two checks below.
        switch (overallCallState) {
            case OVERALL_CALL_STATE_IDLE:
                // no other calls are conflicting with the new call

                break;
            default:
                // there are calls that might be conflicting with a new call we place

                // check if new calls are allowed
                if (onlyDialIfNoCall) {
                    // The caller asked for a call only when none is in progress, so any existing
                    // call gives ERROR_INVALID_CALL_STATE.
                    ManagedLog.w(LOG_TAG, "onCommandCallDial() there already is another call");

                    setResultCode(ThirdPartyInterfaceResultCode.ERROR_INVALID_CALL_STATE.getIntValue());
                    return;
                }


                // check if we are allowed to place another call based on the maximum call count
                if (dialBehavior == CurrentDialingRules.CurrentDialingRule.DialBehavior.AGEPHONE) {
                    int userActiveConversationCountLimit;
                    // An unreadable limit is taken as 0. Since the busy count is never below 0,
                    // every call made while another is in progress is then refused.
                    try {
                        userActiveConversationCountLimit = ApplicationBase.getSettingsAccessor().readGlobalIntValue(SettingPaths.GlobalSettingPath.GENERAL_USER_CONVERSATION_COUNT_LIMIT);
                    } catch (Exceptions.SettingBaseException e) {
                        ManagedLog.w(LOG_TAG, "onCommandCallDial() could not read in conversation count limit");
                        userActiveConversationCountLimit = 0;
                    }

                    // For example, with a limit of 2 and two busy calls, 2 >= 2 refuses the new
                    // call with ERROR_TOO_MANY_CALLS, while one busy call lets it through.
                    if (sipServiceInstane.getCurrentSipStatus().getCallStatus().getBusyCallCountWithoutFilteredCalls() >= userActiveConversationCountLimit) {
                        ManagedLog.w(LOG_TAG, "onCommandCallDial() maximum call count exceeded");

                        setResultCode(ThirdPartyInterfaceResultCode.ERROR_TOO_MANY_CALLS.getIntValue());
                        return;
                    }
                }

                break;
        }

        ManagedLog.v(LOG_TAG, "onCommandCallDial() Command was accepted.");
        setResultCode(ThirdPartyInterfaceResultCode.ACCEPTED.getIntValue());

        // since its possible that the UI was not yet loaded and the activity is not currently in the foreground, we have to first start the activity and pass on the required parameters
        Intent startActivityIntent = ApplicationBase.retrieveIntentToStartMainActivity("placeCall");
        // The activity may not be loaded or in the foreground yet, so the dial request goes to it
        // as extras of a "placeCall" start intent rather than straight to the service.
        startActivityIntent.putExtra("phoneNumber", phoneNumber);
        startActivityIntent.putExtra("hideAfterCall", hideAfterCall);
        startActivityIntent.putExtra("onlyDialIfNoCall", onlyDialIfNoCall);
        startActivityIntent.putExtra("applicationId", applicationId);
        context.startActivity(startActivityIntent);
    }

	/**
	 * starts AGEphone (either the activity or only the service);
	 * the tab to show is an optional command extra
	 */
    private void onCommandStartup(Context context, Intent intent) {
        // Starts the activity unless only the service was requested. If the activity cannot be
        // found it starts the service instead. The command is always answered ACCEPTED.
        ManagedLog.v(LOG_TAG, "onCommandStartup()");

        boolean onlyStartService = intent.getBooleanExtra(IDENTIFIER_ONLY_START_SERVICE, false);
        boolean wasActivityStarted = false;
        if (!onlyStartService) {
            Log.i(LOG_TAG, "Starting activity");

            String tabToShowString = intent.getStringExtra(IDENTIFIER_TAB_TYPE_TO_SHOW);

            // This is an explicit intent to the main activity class. NEW_TASK is needed to start
            // an activity from a receiver context, and CLEAR_TOP removes activities above an
            // existing instance.
            Intent startActivityIntent = new Intent();
            startActivityIntent.setAction(ApplicationBase.getApplicationPackageName() + ".ACTION.START_ACTIVITY");
            startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            ComponentName componentName = new ComponentName(ApplicationBase.getApplicationPackageName(),
                    ApplicationBase.getActivityClassName());

            startActivityIntent.setComponent(componentName);

            if (tabToShowString != null) {
                startActivityIntent.putExtra("tabToShow", tabToShowString);
            }

            // ActivityNotFoundException is caught so a missing activity leads to the service-only
            // start below instead of failing the command.
            try {
                context.startActivity(startActivityIntent);

                wasActivityStarted = true;
            } catch (ActivityNotFoundException e) {
                // the activity may not exist; fall back to starting only the service
                ManagedLog.e(LOG_TAG, "Error starting activity, was not found");
            }
        }

        if (!wasActivityStarted) {
            Log.i(LOG_TAG, "Starting service");

            // only start service
            Intent startServiceIntent = new Intent();
            // The service is started by a broadcast to the StartupServiceCreator component, so it
            // also works when the activity is absent.
            ComponentName comp = new ComponentName(ApplicationBase.getApplicationPackageName(), "com.allaza.AGEphone.Service.StartupServiceCreator");

            startServiceIntent.setComponent(comp);

            context.sendBroadcast(startServiceIntent);
        }

        setResultCode(ThirdPartyInterfaceResultCode.ACCEPTED.getIntValue());
    }

    private void onCommandShutdown(Context context, Intent intent) {
        ManagedLog.v(LOG_TAG, "onCommandShutdown()");

        // With activityOnly set, the request asks that only the activity be closed. The extra is
        // forwarded as "activityOnly".
        boolean activityOnly = intent.getBooleanExtra(IDENTIFIER_ACTIVITY_ONLY, false);

        Intent shutdownIntent = new Intent(INTENT_ACTION_EXTERNAL_SHUTDOWN_REQUEST);
        shutdownIntent.putExtra("activityOnly", activityOnly);
        // The shutdown request is sent as an ordered broadcast without a permission. ACCEPTED is
        // set straight after sending, before any receiver has acted on it.
        context.sendOrderedBroadcast(shutdownIntent, null);

        setResultCode(ThirdPartyInterfaceResultCode.ACCEPTED.getIntValue());
    }

    /**
     * Reads the call id, then hands a hangup command straight to the service through receiveIntent
     * instead of broadcasting it. InvalidParameterException gives ERROR_FORMAT, and a missing
     * service gives ERROR_SERVICE_IS_NOT_RUNNING.
     */
    private void onCommandCallHangup(Context context, Intent intent) {
        try {
            int callId = MessagingSystem.getInt(intent, "callId");

            ManagedLog.v(LOG_TAG, "onCommandCallHangup(%d)", callId);

            GlobalClassAccess.SipServiceInterface sipService = GlobalClassAccess.getSipService();

            if (sipService.isValid() && (sipService.getService() != null)) {
                // send hangup intent
                ActivityCommandIntent hangupIntent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_HANGUP);
                hangupIntent.putExtra("callId", callId);
                hangupIntent.putExtra("referenceIdentifier", "");

                // The command goes to the service object in the same process, so it does not
                // depend on broadcast delivery.
                sipService.getService().receiveIntent(hangupIntent);

                setResultCode(ThirdPartyInterfaceResultCode.ACCEPTED.getIntValue());
            } else {
                setResultCode(ThirdPartyInterfaceResultCode.ERROR_SERVICE_IS_NOT_RUNNING.getIntValue());
            }
        } catch (InvalidParameterException e) {
            this.setResultCode(ThirdPartyInterfaceResultCode.ERROR_FORMAT.getIntValue());
        }
    }

    /**
     * Sends a hang-up-all command to the service only when the overall call state is not idle. In
     * that case it answers ACCEPTED. When no call is active, nothing is sent.
     */
    private void onCommandCallHangupAll(Context context, Intent intent) {

        try {
            ManagedLog.v(LOG_TAG, "onCommandCallHangupAll()");

            GlobalClassAccess.SipServiceInterface sipServiceInterface = GlobalClassAccess.getSipService();

            if (sipServiceInterface.isValid() && (sipServiceInterface.getService() != null)) {
                SipService sipService = sipServiceInterface.getService();

                // only hang up if there is a call
                if (sipService.getCurrentSipStatus().getCallStatus().getOverallCallState() != CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE) {

                    // send hangup intent
                    ActivityCommandIntent hangupIntent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_HANGUP_ALL);
                    hangupIntent.putExtra("referenceIdentifier", "");

                    sipService.getService().receiveIntent(hangupIntent);

                    setResultCode(ThirdPartyInterfaceResultCode.ACCEPTED.getIntValue());

                }
            } else {
                setResultCode(ThirdPartyInterfaceResultCode.ERROR_SERVICE_IS_NOT_RUNNING.getIntValue());
            }
        } catch (InvalidParameterException e) {
            this.setResultCode(ThirdPartyInterfaceResultCode.ERROR_FORMAT.getIntValue());
        }
    }

    /**
     * Sets up command and event handling for a starting service. Any earlier instance is disposed
     * first. The receiver is registered only when the manifest does not declare it, and the
     * instance is always added as a service event handler. disposeThirdPartyInterface must be
     * called with the same service to undo this.
     */
    public static void prepareThirdPartyInterface(SipService sipService) {
        ManagedLog.v(LOG_TAG, "prepareThirdPartyInterface()");

		// A second prepare without a dispose in between first unregisters the old instance, so a
		// service never keeps two registered receivers from this method.
		if (instance != null) {
			ManagedLog.w(LOG_TAG, "ThirdPartyInterface is already prepared");

            // dispose of old instance
            disposeThirdPartyInterface(sipService);
        }
		instance = new ThirdPartyInterface();

        // When the manifest declares the receiver, Android creates receiver objects for the
        // commands itself, and the instance here handles service events only.
        if (!AGEphoneProfile.isThirdPartyInterfaceSpecifiedInManifest()){
            // prepare filtered intents
            ManagedLog.i(LOG_TAG, "registering action: %s", ACTION_STARTUP);
            ManagedLog.i(LOG_TAG, "registering action: %s", ACTION_SHUTDOWN);
            ManagedLog.i(LOG_TAG, "registering action: %s", ACTION_EXIT);
            ManagedLog.i(LOG_TAG, "registering action: %s", ACTION_RESTART);
            ManagedLog.i(LOG_TAG, "registering action: %s", ACTION_GET_READY_STATE);
            ManagedLog.i(LOG_TAG, "registering action: %s", ACTION_GET_OVERALL_CALL_STATE);
            ManagedLog.i(LOG_TAG, "registering action: %s", ACTION_SETTINGS_UPDATE);
            ManagedLog.i(LOG_TAG, "registering action: %s", ACTION_REMOVE_CURRENT_ACCOUNT);
            ManagedLog.i(LOG_TAG, "registering action: %s", ACTION_ADD_CURRENT_ACCOUNT);
            ManagedLog.i(LOG_TAG, "registering action: %s", ACTION_CALL_DIAL);
            ManagedLog.i(LOG_TAG, "registering action: %s", ACTION_CALL_HANGUP);
            ManagedLog.i(LOG_TAG, "registering action: %s", ACTION_CALL_HANGUP_ALL);

			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_STARTUP);
			filter.addAction(ACTION_SHUTDOWN);
			filter.addAction(ACTION_EXIT);
			filter.addAction(ACTION_RESTART);
			filter.addAction(ACTION_GET_READY_STATE);
			filter.addAction(ACTION_GET_OVERALL_CALL_STATE);
			filter.addAction(ACTION_SETTINGS_UPDATE);
			filter.addAction(ACTION_REMOVE_CURRENT_ACCOUNT);
			filter.addAction(ACTION_ADD_CURRENT_ACCOUNT);
			filter.addAction(ACTION_CALL_DIAL);
			filter.addAction(ACTION_CALL_HANGUP);
			filter.addAction(ACTION_CALL_HANGUP_ALL);

			// A priority of 1 orders this receiver ahead of receivers at the default priority 0
			// for ordered command broadcasts.
			filter.setPriority(1);

			// register intents
			instance = new ThirdPartyInterface();
			// Registered on the service's context with PERMISSION_COMMAND_ACCESS. Commands arrive
			// only while the service is prepared, and only from senders holding that permission.
			sipService.registerReceiver(instance, filter, PERMISSION_COMMAND_ACCESS, null);
		}

		// register to service events
		sipService.addCustomEventHandler(instance);
	}

	/**
	 * Reverses prepareThirdPartyInterface. It unregisters the receiver under the same manifest
	 * condition, removes the event handler, and broadcasts the service-destroyed notification.
	 * Calling it without a prepared instance only logs a warning.
	 */
	public static void disposeThirdPartyInterface(SipService sipService) {
        ManagedLog.v(LOG_TAG, "Disposing ThirdPartyInterface...");

        if (instance == null) {
            ManagedLog.w(LOG_TAG, "ThirdPartyInterface was not prepared");
        } else {

            if (!AGEphoneProfile.isThirdPartyInterfaceSpecifiedInManifest()){
                sipService.unregisterReceiver(instance);
            }

            // unregister from service events
            sipService.removeCustomEventHandler(instance);


            // The destroyed notification goes out with plain sendBroadcast, so receivers need no
            // permission to learn that the service has stopped.
            Intent intent = ThirdPartyNotifications.createOnSipServiceDestroyedIntent();
            ManagedLog.v(LOG_TAG, "disposeThirdPartyInterface() [ThirdPartyNotification] SendIntentAction : " + intent.getAction());
            sipService.sendBroadcast(intent);

            // Cleared last, so a later prepare starts fresh and a repeated dispose only logs a
            // warning.
            instance = null;
        }
    }

    /**
     * Called from the activity side. It makes the notice sent by a settings update with
     * IDENTIFIER_SHOW_NOTICE_TO_USER appear as a dialog.
     */
    public static void prepareActivitySettingUpdateDialog() {
        InAppMessagingSystem.registerListener(IDENTIFIER_THIRD_PARTY_INTERFACE_UPDATED_SETTINGS, new InAppMessagingSystem.InAppMessagingListener() {

            @Override
            public void onMessage(String identifier, Bundle data) {
                // If the activity has not finished starting, the dialog is deferred to its
                // startup-completed callback, so it is not shown over a half-built interface.
                if (GlobalClassAccess.getMainActivity().hasStartupCompleted()) {
                    displayActivitySettingUpdateDialog();
                } else {
                    GlobalClassAccess.getMainActivity().addStartupCompletedCallback(new AGEphone.StartupCompletedCallback() {
                        @Override
                        public void onActivityStartupCompleted() {
                            displayActivitySettingUpdateDialog();
                        }
                    });
                }

            }

        });
    }

    /**
     * Refreshes a valid settings view so it shows the new values. It then shows a plain notice
     * when the settings tab is already open, or a notice with a button to open settings when it is
     * not.
     */
    private static void displayActivitySettingUpdateDialog() {
        FragmentSettings.SettingsViewInterface settingsView = UserInterface.getSettingsView();
        if ((settingsView != null) && settingsView.isValid()) {
            SettingsBaseView settingsBaseView = settingsView.getSettingsBaseView();
            if (settingsBaseView == null) {
                ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NO_SETTINGS_VIEW, ErrorManager.ErrorEventType.BUG, LOG_TAG, "No settings base view");
            } else{
                settingsBaseView.onViewOpen();
            }
        }


        // A user already looking at the settings needs no button to go there.
        if (UserInterface.getCurrentTabType() == CustomTabHost.TabType.SETTINGS) {
            DialogManager.showMessageBox(StringFormatter.getString(R.string.third_party_interface_settings_updated_dialog_title),
                    StringFormatter.getString(R.string.third_party_interface_settings_updated_dialog_message));
        } else {

            // inform user that there are now new updated settings
            DialogManager.showMessageBox(StringFormatter.getString(R.string.third_party_interface_settings_updated_dialog_title),
                    StringFormatter.getString(R.string.third_party_interface_settings_updated_dialog_message),

                    StringFormatter.getString(R.string.third_party_interface_settings_updated_dialog_ok),  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    },

                    StringFormatter.getString(R.string.third_party_interface_settings_updated_dialog_open_settings),  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Third party setting update, switching to settings");
                            UserInterface.openView(CustomTabHost.TabType.SETTINGS);
                            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                        }
                    });

        }
    }

	/**
	 * Holds the list indices that identify one list instance. Only the first usedLength entries
	 * count for hashing, equality and copying, so a prefix of a longer index array can serve as
	 * the key of an outer list.
	 */
	private static class PathIndices {
		private int[] indices;
		/**
		 * The number of leading entries of indices in use. It may be smaller than the array length
		 * when the object shares a larger array.
		 */
		private int usedLength;

		public PathIndices(int[] indices) {
			if (indices == null)
				throw new NullPointerException();

			this.indices = indices;

			this.usedLength = indices.length;
		}

		/**
		 * The array is kept as given, not copied, so several PathIndices may share one array with
		 * different used lengths. Changing the array would change their hash codes.
		 */
		public PathIndices(int[] indices, int usedLength) {
			if (indices == null)
				throw new NullPointerException();
			if (indices.length < usedLength)
				throw new InvalidParameterException();

			this.indices = indices;

			this.usedLength = usedLength;
		}

		@Override
		public int hashCode() {
			// Combines the used prefix with a multiplier of 31. For example, for [2, 5] with
			// usedLength 2: (1*31+2)*31+5 = 1028.
			int result = 1;

			for (int i = 0; i < usedLength; i++) {
				int element = indices[i];

				result = (result * 31) + element;
			}

			return result;
		}

		/**
		 * Equal only when the used lengths match and the used prefixes hold the same values.
		 * Entries past usedLength are ignored.
		 */
		@Override
		public boolean equals(Object other) {
			boolean isEqual = false;

			if ((other != null) && (other instanceof PathIndices)) {
				PathIndices otherPathIndices = (PathIndices) other;

				if (this.usedLength == otherPathIndices.usedLength) {
					for (int i = 0; i < usedLength - 1; i++) {
						if (this.indices[i] != otherPathIndices.indices[i]) {
							return isEqual;
						}
					}

					if (this.indices[usedLength - 1] == otherPathIndices.indices[usedLength - 1]) {
						isEqual = true;
					}
				}
			}

			return isEqual;
		}

		/**
		 * Returns a copy of just the used prefix, for example [2] from indices [2, 5] with
		 * usedLength 1.
		 */
		public int[] createNewIndexArray() {
			int[] result = new int[usedLength];
			for (int i = 0; i < usedLength; i++) {
				result[i] = indices[i];
			}

			return result;
		}

		/**
		 * Appends an entry index to the used prefix, producing the indices of one entry. For
		 * example, [2, 5] with usedLength 1 and subIndex 7 gives [2, 7].
		 */
		public int[] createNewIndexSubArray(int subIndex) {
			int[] result = new int[usedLength + 1];
			for (int i = 0; i < usedLength; i++) {
				result[i] = indices[i];
			}

			result[usedLength] = subIndex;

			return result;
		}
	}

	/**
	 * Used as the map key for one list instance in the completeness check. It combines the list
	 * node path with the indices of its enclosing lists, and when known also the count setting and
	 * its value.
	 */
	private static class ListPathData {
		private BasicPath listNodePath = null;
		/**
		 * Null until a count setting for this list instance has been seen. The check treats null
		 * as "list count was not specified".
		 */
		private BasicPath listCountPath = null;
		/**
		 * The declared number of entries. It matters only when listCountPath is set.
		 */
		private int listCount = 0;

		private PathIndices pathIndices = null;

		/**
		 * Builds the lookup key used for entry values. It carries no count, so it matches any
		 * counted key with equal fields.
		 */
		public ListPathData(BasicPath listPath, PathIndices pathIndices) {
			if (listPath == null)
				throw new NullPointerException();
			if (pathIndices == null)
				throw new NullPointerException();

			this.listNodePath = listPath;

			this.pathIndices = pathIndices;
		}

		/**
		 * Builds the key used for a count setting. It replaces an earlier count-less key through
		 * the remove and put in the fill-in method.
		 */
		public ListPathData(BasicPath listNodePath, BasicPath listCountPath, int listCount, PathIndices pathIndices) {
			if (listNodePath == null)
				throw new NullPointerException();
			if (listCountPath == null)
				throw new NullPointerException();
			if (pathIndices == null)
				throw new NullPointerException();

			this.listNodePath = listNodePath;
			this.listCountPath = listCountPath;
			this.listCount = listCount;

			this.pathIndices = pathIndices;
		}

		/**
		 * Mixes in the indices, so two instances of the same list at different positions usually
		 * fall into different hash buckets.
		 */
		@Override
		public int hashCode() {
			return this.listNodePath.hashCode() + this.pathIndices.hashCode();
		}

		/**
		 * Compares only the list node path. Against a BasicPath it compares that path directly.
		 */
		@Override
		public boolean equals(Object other) {
			boolean result = false;

			if (other == null) {
				result = false;
			} else {
				if (other instanceof BasicPath) {
					result = this.listNodePath.equals(other);
				} else if (other instanceof ListPathData) {
					result = this.listNodePath.equals(((ListPathData) other).listNodePath);
				}
			}

			return result;
		}

		@Override
		public String toString() {
			return this.listNodePath.getPathAsString();
		}
	}

    /**
     * For calls being placed, incoming, established or disconnected, looks up the call's data and
     * broadcasts a call-info event to holders of PERMISSION_EVENT_ACCESS. If the service, the call
     * data or the intent is missing, it only logs a warning.
     */
    @Override
    public boolean handleServiceEvent(ServiceEventIntent intent) {
        switch (intent.getEventType()) {

            case EVENT_ON_CALL_OUTGOING_PLACED:
            case EVENT_ON_CALL_INCOMING:
            case EVENT_ON_CALL_ESTABLISHED:
            case EVENT_ON_CALL_DISCONNECTED: {
                boolean wasIntentSent = false;

                GlobalClassAccess.SipServiceInterface sipServiceInterface = GlobalClassAccess.getSipService();

                if (sipServiceInterface.isValid()) {
                    // The call id from the event selects the call data. Data that is null or
                    // invalid means no broadcast is sent.
                    int callId = MessagingSystem.getCallId(intent);

                    CallDataProvider callData = sipServiceInterface.getCurrentSipStatus().getCallStatus().getData(callId);

                    if ((callData != null) && callData.isValid()) {
                        Intent thirdPartyInterfaceIntent = ThirdPartyNotifications.createCallInfoIntentOrNull(callData);
                        if (thirdPartyInterfaceIntent != null) {
                            ManagedLog.logIntent(LOG_TAG, "Sending call info intent", thirdPartyInterfaceIntent);

                            sipServiceInterface.getService().sendBroadcast(thirdPartyInterfaceIntent, PERMISSION_EVENT_ACCESS);
                            wasIntentSent = true;
                        }
                    }
                }

                if (!wasIntentSent) {
                    ManagedLog.w(LOG_TAG, "Could not send call info intent (%s)", intent.getEventType().toString());
                }

            } break;

            default:
                break;
        }

        // Returns false for every event, including the call events it has just forwarded.
        return false;
    }

    /**
     * Maps each command outcome to a fixed integer returned as the broadcast result code. 0 means
     * accepted. Thousands group the codes: 1000s for calls, 2000s for settings, 3000s for program
     * state and commands, and 4000s for accounts.
     */
    public enum ThirdPartyInterfaceResultCode {
        /**
         * The command was accepted.
         */
        ACCEPTED(0),

        /**
         * AGEphone was not found.
         */
        ERROR_NO_AGEPHONE(-1),

        /**
         * There was no call to which the command could be applied.
         */
        ERROR_NO_CALL(1001),

        /**
         * The current call state did not allow the requested action.
         */
        ERROR_INVALID_CALL_STATE(1002),

        /**
         * There are too many concurrent call, no new ones can be placed.
         */
        ERROR_TOO_MANY_CALLS(1003),

        /**
         * The specified settings file could not be found.
         */
        ERROR_FILE_DOES_NOT_EXIST(2001),

        /**
         * The specified settings file could not be read.
         */
        ERROR_READ(2002),

        /**
         * The specified settings file could not be parsed as a valid XML file.
         */
        ERROR_XML(2003),

        /**
         * The specified settings file does not comply with the AGEphone particular specification.
         */
        ERROR_FORMAT(2004),

        /**
         * A subset of required settings are missing.
         */
        ERROR_SETTINGS_INCOMPLETE(2005),

        /**
         * A subset of required settings are not valid.
         */
        ERROR_SETTINGS_INVALID(2006),

        /**
         * Due to the current call or account state, the specified settings could not be written (at this particular time).
         */
        ERROR_SETTINGS_CANNOT_BE_APPLIED_NOW(2007),

        /**
         * Some or all of the specified settings could not be written to the database.
         */
        ERROR_WRITING_TO_DB(2008),

        /**
         * Internal program state was different than required by command.
         */
        ERROR_INVALID_PROGRAM_STATE(3001),

        /**
         * Invalid command was sent. Check required combination of input parameters and data structure.
         */
        ERROR_INVALID_COMMAND(3002),

        /**
         * The command requires the service component, which is not running.
         */
        ERROR_SERVICE_IS_NOT_RUNNING(3003),

        /**
         * There is no valid account.
         */
        ERROR_NO_VALID_ACCOUNT(4001),

        /**
         * The current account is not registered.
         */
        ERROR_ACCOUNT_NOT_REGISTERED(4002);


        private final int intValue;

        ThirdPartyInterfaceResultCode(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }


        public static int toInt(ThirdPartyInterfaceResultCode result) {
            return result.intValue;
        }

        /**
         * Linear search over all codes. For example, fromInt(2004) returns ERROR_FORMAT, while
         * fromInt(5) matches nothing and throws InvalidParameterException.
         */
        public static ThirdPartyInterfaceResultCode fromInt(int intValue) throws InvalidParameterException {
            for (ThirdPartyInterfaceResultCode result : ThirdPartyInterfaceResultCode.values()) {
                if (intValue == result.intValue) {
                    return result;
                }
            }

            throw new InvalidParameterException(String.format("Cannot convert %d to ThirdPartyInterfaceResultCode", intValue));
        }
    }
}
