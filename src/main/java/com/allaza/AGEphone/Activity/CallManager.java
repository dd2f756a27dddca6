package com.allaza.AGEphone.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.Data.CallHistory.CallHistoryAccessor;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules.CurrentDialingRule.DialBehavior;
import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.CallData;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.SipStatus.SipStatus;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.UserInteractionListener;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.CallbackHandlerCollection;
import com.allaza.AGEphone.Helper.ConcurrentModificationCollections;
import com.allaza.AGEphone.Helper.DeviceDialer;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ErrorManager.ErrorEventType;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InitializationManager;
import com.allaza.AGEphone.Helper.InitializationManager.InitializationElementType;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Service.SipServiceState;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.List;

/**
 * Class which realizes call handling
 */
public class CallManager implements
	GlobalClassAccess.CallManagerInterface,
	UserInteractionListener,
	Runnable,
	ScreenlockManager.ScreenlockListener,
	SettingsAccessor.ProfileSettingChangeListener,
	InitializationManager.InitializationElement
{
	// Constants //////////////////////////////////////////////////////////////
	private static final String LOG_TAG = "CallManager";


	// Public classes and enums ///////////////////////////////////////////////
	public enum CallStateQuery
	{
		/**
		 * A query is an array of these values combined with AND, for example {INCOMING, RINGING}
		 * selects an incoming call that is still ringing.
		 */
		BUSY,
		NOT_BUSY,
		RINGING,
		ESTABLISHED,
		LOCAL_HOLD,
		NOT_ON_LOCAL_HOLD,
		INCOMING,
		OUTGOING;
	}

	public enum CallStateChangeType
	{
		/*
		 * Dependencies: (which kind of CallStateChangeTypes have to be considered by implementers)
		 * -------------
		 *
		 * Client                  Caller
		 * 1. INCOMING
		 * 2. ESTABLISHED
		 * 3. DISCONNECTED
		 *
		 * Caller                  Client
		 * 1. OUTGOING_PLACED
		 * 2. ESTABLISHED
		 * 3. DISCONNECTED
		 */

		INCOMING,
		OUTGOING_PLACED,
		ESTABLISHED,
		HOLD,
		UNHOLD,
		DISCONNECTED,
		/**
		 * RECORDING and STREAMING are sent once per call of the conference and carry no on/off
		 * flag; listeners read the state from the call data.
		 */
		RECORDING,
		STREAMING;
	}

	/**
	 * Receives every change type for a call, or only for one call id when registered with
	 * addCallStateListener(int, listener).
	 */
	public interface CallStateListener
	{
		public void handleCallStateUpdate(int callId, CallDataProvider callData, CallStateChangeType changeType);
	}

	/**
	 * Started when the first conversation appears and stopped when the last one is removed.
	 */
	public interface CallEnvironmentListener
	{
		public void onCallEnvironmentStarted();
		public void onCallEnvironmentStopped();
	}

	// Private members ///////////////////////////////////////////////////////
	private boolean proximitySensorIsTriggered;
	private boolean missingProximitySensorCompensationIsActive = false;
	private String lastNumberDialed = "";
	private Handler missingProximitySensorHandlerObject = null;
	private ConcurrentModificationCollections.ConcurrentModificationUniqueListNotAllowingIntermediaryInsertion<CallEnvironmentListener> callEnvironmentListeners = new ConcurrentModificationCollections.ConcurrentModificationUniqueListNotAllowingIntermediaryInsertion<CallManager.CallEnvironmentListener>();
	/**
	 * A change of the current profile re-registers the setting listeners, because the
	 * profile-specific settings now come from another profile.
	 */
	private SettingsAccessor.GlobalSettingChangeListener globalSettingChangeListener = new SettingsAccessor.GlobalSettingChangeListener()
	{
		@Override
		public void onSettingChanged(SettingsAccessor.SettingChangeType changeType, com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry oldEntry,
				GlobalSettingsDatabaseEntry newEntry, int changesetId)
		{
			// Reload the setting handling as the current profile might have changed
			stopListeningForSettingChanges();
			startListeningForSettingChanges();
		}
	};
	/**
	 * Field initializers run before the constructor body, so the main activity and its SipStatus
	 * must already exist when a CallManager is created.
	 */
	private CallStatus callStatus = GlobalClassAccess.getMainActivity().getActivitySipStatus().getCallStatus();
	private SensorManager sensorManager;
	private SensorEventListener proximityScreenlockListener;
	private boolean proximitySensorIsActive;
	private CallbackHandlerCollection.IdBasedChangeCallbackHandler<CallStateListener, CallDataProvider, CallStateChangeType> callChangeCallbackHandler;

	private boolean useMissingProximitySensorCompensation;
	private long missingProximitySensorCompensationDelay;

	// Construction, disposing and general properties ////////////////////////
	public CallManager()
	{
		lastNumberDialed = "";

		sensorManager = (SensorManager)ApplicationBase.getContext().getSystemService(Context.SENSOR_SERVICE);

		proximityScreenlockListener = new SensorEventListener()
		{
			// A reading below the sensor's maximum range counts as "near". A sensor that reports
			// only 0 or its maximum range therefore acts as a simple near/far switch.
			public void onSensorChanged(SensorEvent event)
			{
				float distance = event.values[0];
				if (distance < event.sensor.getMaximumRange())
				{
					proximitySensorIsTriggered = true;

					// Too close -> lock the screen
					ScreenlockManager.lockScreen();
				}
				else
				{
					proximitySensorIsTriggered = false;

					// Maximum distance reached -> unlock the screen
					ScreenlockManager.unlockScreen();
				}
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy)
			{

			}
		};

		proximitySensorIsActive = false;

		// Forwards each change to the listener's handleCallStateUpdate. Listeners can be
		// registered for all calls or for a single call id.
		callChangeCallbackHandler = new CallbackHandlerCollection.IdBasedChangeCallbackHandler<CallManager.CallStateListener, CallDataProvider, CallManager.CallStateChangeType>(
			new CallbackHandlerCollection.IdBasedChangeCallbackUser<CallStateListener, CallDataProvider, CallStateChangeType>() {
				@Override
				public void informListener(CallStateListener listener, Integer id, CallDataProvider userData, CallStateChangeType change)
				{
					listener.handleCallStateUpdate(id, userData, change);
				}
			});

		useMissingProximitySensorCompensation = false;
		// Delay in milliseconds: the screen locks 1000 ms after the last user interaction.
		missingProximitySensorCompensationDelay = 1000;

		// The redial number is loaded asynchronously. Until onPostExecute runs, lastNumberDialed
		// keeps its initial value.
		if (AGEphoneProfile.useCallHistory())
		{
			initializeRedialNumber();
		}

		// Initialization completes synchronously here, which is why isInitialized() always returns
		// true.
		InitializationManager.elementHasBeenInitialized(this);
	}

	@Override
	public boolean getProximitySensorIsTriggered()
	{
		return proximitySensorIsTriggered;
	}

	@Override
	public void onGlobalAccessActivation()
	{
		// We were activated as the global access to the call manager
	}

	@Override
	public void onGlobalAccessDeactivation()
	{
		// We were deactivated as the global access to the call manager
		dispose();
	}

	private void initializeRedialNumber()
	{
		if (AGEphoneProfile.useCallHistory())
		{
			AsyncTask<Void, Void, String> redialNumberAsyncTask = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params)
				{
					InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.OS, "Retrieving redial number on background thread");

					// Wrapping is switched off again only if this call switched it on, so an
					// allowance set by an enclosing interaction is kept.
					boolean interactionWrappingGotActivated = InteractionMonitoring.setWetherWrappedInteractionIsCurrentlyAllowed(true);

					String redialNumber = CallHistoryAccessor.retrieveRedialNumber();

					if (interactionWrappingGotActivated)
					{
						InteractionMonitoring.setWetherWrappedInteractionIsCurrentlyAllowed(false);
					}

					InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);

					return redialNumber;
				}

				@Override
				protected void onPostExecute(String redialNumber)
				{
					// Runs on the main thread and replaces whatever lastNumberDialed holds at that
					// moment.
					lastNumberDialed = redialNumber;
				}
			};

			redialNumberAsyncTask.execute((Void[]) null);
		}
		else
		{
			lastNumberDialed = "";
		}
	}

	public void dispose()
	{
		// Releases the sensor, the compensation timer, the setting listeners and the call-state
		// listeners before reporting disposal to the InitializationManager.
		sensorManager.unregisterListener(proximityScreenlockListener);

		// stopMissingProximitySensorCompensation dereferences the handler, so it is called only
		// while the compensation is active.
		if (missingProximitySensorCompensationIsActive)
		{
			stopMissingProximitySensorCompensation();
		}

		stopListeningForSettingChanges();

		callChangeCallbackHandler.clear();

		InitializationManager.elementHasBeenDisposed(this);
	}

	// Public methods ////////////////////////////////////////////////////////
	@Override
	public CallStatus.OverallCallState getOverallCallState()
	{
		return callStatus.getOverallCallState();
	}

	@Override
	public boolean isCallActive()
	{
		return getOverallCallState() != CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE;
	}

	@Override
	public int getFirstCallMatchingQuery(CallManager.CallStateQuery[] query)
	{
		return getNextCallMatchingQuery(query, true, -1);
	}

	/**
	 * Without a previous call id this behaves exactly like getFirstCallMatchingQuery.
	 */
	@Override
	public int getNextCallMatchingQuery(CallManager.CallStateQuery[] query)
	{
		return getNextCallMatchingQuery(query, true, -1);
	}

	@Override
	public int getNextCallMatchingQuery(CallManager.CallStateQuery[] query, int callPreviousCallId)
	{
		return getNextCallMatchingQuery(query, false, callPreviousCallId);
	}

	/**
	 * Shared search behind the three public query methods; returns a call id or -1. With
	 * useFirstResult it returns the first match in callStatus order. Otherwise it finds
	 * callPreviousCallId among the matches and returns the next match after it, wrapping to the
	 * start. Example: matches with ids 3, 5 and 8 in that order give 8 after 5 and 3 after 8. If
	 * callPreviousCallId is absent or does not itself match the query, the result is -1.
	 */
	private int getNextCallMatchingQuery(CallManager.CallStateQuery[] query, boolean useFirstResult, int callPreviousCallId)
	{
		int nextCallId = -1;
		int result = -1;
		boolean callPreviousCallIdFound = false;
		CallDataProvider[] completeCallData = callStatus.getData();

		int completeCallDataLength = completeCallData.length;
		int index = 0;
		for (; index < completeCallDataLength; index++)
		{
			CallDataProvider callData = completeCallData[index];
			boolean doesCallDataMatchQuery = doesCallDataMatchQuery(callData, query);
			if (doesCallDataMatchQuery)
			{
				int callId = callData.getCallId();
				if (useFirstResult)
				{
					result = callId;
					break;
				}
				else if (callId == callPreviousCallId)
				{
					callPreviousCallIdFound = true;
					break;
				}
			}
		}

		if (result != -1)
		{
			nextCallId = result;
		}
		else if (callPreviousCallIdFound)
		{
			// Search for next match after the found call-id
			for (index++; index < completeCallDataLength; index++)
			{
				CallDataProvider callData = completeCallData[index];
				boolean doesCallDataMatchQuery = doesCallDataMatchQuery(callData, query);
				if (doesCallDataMatchQuery)
				{
					result = callData.getCallId();
					break;
				}
			}

			if (result != -1)
			{
				nextCallId = result;
			}
			else
			{
				// Wrap around and search for the first match from the start
				for (index = 0; index < completeCallDataLength; index++)
				{
					CallDataProvider callData = completeCallData[index];
					boolean doesCallDataMatchQuery = doesCallDataMatchQuery(callData, query);
					if (doesCallDataMatchQuery)
					{
						result = callData.getCallId();
						break;
					}

				}

				// The previous call matched the query, so this wrap-around search finds at least
				// that call. With a single match, the previous id itself is returned, not -1.
				nextCallId = result;
			}
		}

		return nextCallId;
	}

	@Override
	public String getLastNumberDialed()
	{
		return lastNumberDialed;
	}

	/**
	 * All entries of the query must hold (logical AND); the first failing entry returns false. An
	 * empty query matches every call, and contradictory entries such as BUSY with NOT_BUSY match
	 * none.
	 */
	private boolean doesCallDataMatchQuery(CallDataProvider callData, CallManager.CallStateQuery[] query)
	{
		boolean result = false;
		for (CallStateQuery callStateQuery: query)
		{
			switch (callStateQuery)
			{
				case BUSY:
					if (!callData.isBusy())
					{
						return result;
					}
					break;
				case NOT_BUSY:
					if (callData.isBusy())
					{
						return result;
					}
					break;
				case RINGING:
					if (!callData.isRinging())
					{
						return result;
					}
					break;
				case ESTABLISHED:
					if (!callData.isTalking())
					{
						return result;
					}
					break;
				case LOCAL_HOLD:
					if (!callData.isLocalHold())
					{
						return result;
					}
					break;
				case NOT_ON_LOCAL_HOLD:
					if (callData.isLocalHold())
					{
						return result;
					}
					break;
				case INCOMING:
					if (callData.getCallDirection() != CallDataProvider.CallDirection.INCOMING)
					{
						return result;
					}
					break;
				case OUTGOING:
					if (callData.getCallDirection() != CallDataProvider.CallDirection.OUTGOING)
					{
						return result;
					}
					break;
				// Reached only for a value added to CallStateQuery without a case here. The entry
				// is reported and then ignored, so it does not fail the match.
				default:
					ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "Unknown CallStateQuery");
					break;
			}
		}

		return true;
	}

	@Override
	public boolean canMakeCall()
	{
		boolean result = false;
		if (!GlobalClassAccess.getAccountManager().isReady())
		{
			ManagedLog.d(LOG_TAG, "cannot make call because not ready");
		}
		else if (GlobalClassAccess.getServiceConnector().getRealCallIsActive())
		{
			ManagedLog.d(LOG_TAG, "cannot make call because real call is active");
		}
		else
		{
			GlobalClassAccess.ConversationManagerInterface conversationManager = GlobalClassAccess.getConversationManager();

			// Rejects when the count has reached the limit. Example: with a limit of 3, a count of
			// 2 passes (2 > 2 is false) and a count of 3 is rejected.
			if (conversationManager.getUnfilteredConversationCount() > (conversationManager.getUserActiveConversationCountLimit() - 1))
			{
				ManagedLog.d(LOG_TAG, "cannot make call because maximum call count is exceeded");
			}
			else
			{
				// There is no real call and the conversations are fine
				result = true;

				// Any conversation still dialing or ringing blocks a new call, including an
				// incoming call that has not been answered yet.
				for (int i = 0; i < conversationManager.getConversationCount(); i++)
				{
					ConversationData conversationData = conversationManager.getConversationDataByIndex(i);
					boolean conversationDataIsUnconnected = conversationData.isDialing() || conversationData.isRinging();
					if (conversationDataIsUnconnected)
					{
						// Make sure that only one call is ringing/dialing at a time
						result = false;
						break;
					}
				}
			}
		}

		return result;
	}

	@Override
	public boolean redial()
	{
		ManagedLog.d(LOG_TAG, "[CALL_INTENT] redial() lastNumberDialed = ", lastNumberDialed);
		// Takes the normal call() path, so dialing rules and canMakeCall() apply to the redialed
		// number as well.
		return call(lastNumberDialed);
	}

	@Override
	public boolean call(String addressToCall)
	{
		return this.call(addressToCall, false, null, null);
	}

	/**
	 * Central calling function that is called both for calls from within the App and from the system.
	 *
	 * @param addressToCall The number to be called, may already be formatted using spaces, '-' etc.
	 * @param isFromExternal If true, original call request that originated from outside of the App.
	 * @param dialBehaviorOverrideOrNull If not null, use this dialBehavior regardless of the original one. If you don't want to override, pass "null" as parameter.
	 * @param customData Some kind of custom data passed on when dialing with AGEphone, "null" if you don't want to send any custom data.
	 * @return Whether the number got called, successfully dialing might still be canceled by the user.
	 */
	@Override
	public boolean call(String addressToCall, boolean isFromExternal, DialBehavior dialBehaviorOverrideOrNull, String customData)
	{
		boolean result = false;

		// Spaces and hyphens are stripped below before rules are matched or anything is dialed,
		// e.g. "090-1234 5678" becomes "09012345678". Other characters such as parentheses are
		// kept. addressToCall must not be null, because replaceAll would throw.
		ManagedLog.dTagged(LOG_TAG, "CALL_INTENT", "call("+addressToCall+", "+isFromExternal+")");

		// Replace characters which are possibly used to format phonenumbers
		String replacedNumber = addressToCall.replaceAll("[ -]", "");

		ManagedLog.dTagged(LOG_TAG, "CALL_INTENT", "replaced number : "+replacedNumber);

		DialBehavior dialBehavior;
		if (dialBehaviorOverrideOrNull != null)
		{
			// Override the dial behavior as requested by caller
			dialBehavior = dialBehaviorOverrideOrNull;
		}
		else
		{
			dialBehavior = CallManager.determineDialBehaviorForCall(replacedNumber, isFromExternal, ApplicationBase.getSettingsAccessor());
		}

		ManagedLog.dTagged(LOG_TAG, "CALL_INTENT", "dialBehavior : %s", dialBehavior);


		switch (dialBehavior)
		{
			case DEVICE_DIALER:
				makeCallWithDeviceDialer(replacedNumber);
				break;
			case AGEPHONE:
				// makeCallWithAgephone checks canMakeCall() again, so a call started from the
				// choice dialog is also guarded.
				if (!canMakeCall())
				{
					ManagedLog.dTagged(LOG_TAG, "CALL_INTENT", "cannot make call in the current situation");
					return result;
				}

				makeCallWithAgephone(replacedNumber, customData);
				break;
			case ASK:
				showDialogForChooseApplicationToDial(replacedNumber, customData);
				break;
		}

		// Also true for DEVICE_DIALER and ASK, where the actual dialing may still be confirmed or
		// cancelled by the user. False is returned only when AGEPHONE is chosen and canMakeCall()
		// fails.
		result = true;

		return result;
	}

	/**
	 * Shows dialog to let user choose which application should be used to place a call.
	 *
	 * @param phoneNumber The formatted number to call.
	 * @param customData Custom data passed on when dialing with AGEphone.
	 */
	@Override
	public void showDialogForChooseApplicationToDial(final String phoneNumber, final String customData)
	{
		DialogManager.showMessageBox(
				StringFormatter.getString(R.string.choose_phone_application),
				R.layout.dialog_context_menu_choose_application_to_dial,
				StringFormatter.getString(R.string.cancel),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Phone application dialog canceled");
						InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
					}
				},
				new DialogManager.MessageBoxDialogLayoutInflatedCallback() {
					@SuppressLint("NewApi")
					@Override
					public void onDialogLayoutInflated(final AlertDialog dialog, View layout)
					{
						LinearLayout agePhoneArea = (LinearLayout)UserInterface.findSubViewWithAssertion(layout, R.id.AGEphoneArea);
						LinearLayout standardPhoneArea = (LinearLayout)UserInterface.findSubViewWithAssertion(layout, R.id.StandardPhoneArea);

						ImageView agePhoneIcon = (ImageView) UserInterface.findSubViewWithAssertion(agePhoneArea, R.id.AGEphoneIcon);
						TextView agePhoneText = (TextView)UserInterface.findSubViewWithAssertion(agePhoneArea, R.id.AGEphoneText);

						// Availability is evaluated once, when the dialog is inflated. A disabled
						// area still gets a click listener, but a disabled view does not deliver
						// clicks.
						if (canMakeCall())
						{
							agePhoneArea.setEnabled(true);
							// ImageView.setImageAlpha exists only from Jelly Bean on, so older
							// releases use the int setAlpha. 128 is about half opacity.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
							{
								agePhoneIcon.setAlpha(255);
							}
							else
							{
								agePhoneIcon.setImageAlpha(255);
							}
							agePhoneText.setTextColor(ApplicationBase.getContext().getResources().getColor(R.color.choose_app_dialog_text));
						}
						else
						{
							agePhoneArea.setEnabled(false);
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
							{
								agePhoneIcon.setAlpha(128);
							}
							else
							{
								agePhoneIcon.setImageAlpha(128);
							}
							agePhoneText.setTextColor(Color.GRAY);
						}

						agePhoneArea.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Phone application dialog AGEphone button activated");
								// The dialog is cancelled before dialing; cancelling calls the
								// cancel button's listener, so the dialog closes even if dialing
								// fails.
								dialog.cancel();
								makeCallWithAgephone(phoneNumber, customData);
								InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
							}
						});

						standardPhoneArea.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Phone application dialog default application button activated");
								dialog.cancel();
								makeCallWithDeviceDialer(phoneNumber);
								InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
							}
						});
					}
		});
	}

	/**
	 * Determines the dial behavior for a given phone number.
	 * @param phoneNumber A phone number that might already be formatted using '-', spaces etc.
	 * @param isFromExternal Whether the call request originated from outside App
	 * @return The dial behavior that should be applied to this call.
	 */
	public static DialBehavior determineDialBehaviorForCall(String phoneNumber, boolean isFromExternal, SettingsAccessor settingsAccessor)
	{
		return determineDialBehaviorForCall(phoneNumber, isFromExternal, settingsAccessor, null);
	}

	/**
	 * Determines the dial behavior for a given phone number.
	 * @param phoneNumber A phone number that might already be formatted using '-', spaces etc.
	 * @param isFromExternal Whether the call request originated from outside App
	 * @param cannotDecideRightNowOrNull Will be set to "true", if information necessary to determine
	 *                                   dial behavior is not accessible right now, e.g. the sip service
	 *                                   is not yet connected.
	 * @return The dial behavior that should be applied to this call.
	 */
	public static DialBehavior determineDialBehaviorForCall(String phoneNumber, boolean isFromExternal, SettingsAccessor settingsAccessor, ReturnParameters.BooleanReturnParameter cannotDecideRightNowOrNull)
	{
		ManagedLog.i(LOG_TAG, "Determining dial behavior for call to \"%s\"", phoneNumber);

		if (cannotDecideRightNowOrNull != null)
		{
			// Reset first so that every return path leaves a defined value; the flag is set to
			// true only in the external-request branch below.
			cannotDecideRightNowOrNull.setToFalse();
		}

		CurrentDialingRules currentDialingRules = new CurrentDialingRules(settingsAccessor);
		CurrentDialingRules.CurrentDialingRule matchingRuleOrNull = currentDialingRules.getFirstMatchingRule(phoneNumber);

		DialBehavior dialBehavior;
		// Order of precedence: a matching dialing rule, then the profile default (AGEPHONE or ASK,
		// never DEVICE_DIALER), then ASK when the profile cannot be read. External requests are
		// adjusted afterwards.
		if (matchingRuleOrNull != null)
		{
			ManagedLog.d(LOG_TAG, "Using dialing rule %s", matchingRuleOrNull.toString());
			// A matching rule was found, use this rule
			dialBehavior = matchingRuleOrNull.getDialBehavior();
		}
		else
		{
			ManagedLog.i(LOG_TAG, "No matching dialing rule found");
			// No matching rule was found
			// Apply default value specified by the general settings
			boolean defaultDialWithAgephone;
			try
			{
				defaultDialWithAgephone = ApplicationBase.getSettingsAccessor().readCurrentProfileBooleanValue(SettingPaths.ProfileSettingPath.GENERAL_DIAL_WITH_AGEPHONE);
				if (defaultDialWithAgephone)
				{
					dialBehavior = DialBehavior.AGEPHONE;
				}
				else
				{
					dialBehavior = DialBehavior.ASK;
				}
			}
			catch (SettingsAccessor.NoCurrentProfileException e)
			{
				// No profile is currently defined
				dialBehavior = DialBehavior.ASK;
			}
			catch (Exceptions.SettingBaseException e)
			{
				// This normally shouldn't happen
				ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
				dialBehavior = DialBehavior.ASK;
			}
		}

		if (isFromExternal)
		{
			ManagedLog.d(LOG_TAG, "Intermediary dial behavior: %s", dialBehavior);
			ManagedLog.d(LOG_TAG, "Call request originates from external source");

			// External requests never ask at this stage. ASK can come back only through the
			// ready-state check below.
			if (dialBehavior == DialBehavior.ASK)
			{
				// Calls from external sources get dialed with AGEphone instead of asking
				dialBehavior = DialBehavior.AGEPHONE;
			}

			// Additionally this is only allowed when the default account is ready to call
			SipServiceState.ReadyState readyState = SipServiceState.ReadyState.NOT_READY;
			// readyState stays NOT_READY unless it is actually read below. In any other process
			// type, or with an invalid SIP service, every non-DEVICE_DIALER behavior becomes ASK.
			boolean readyStateIsNotAccessible = false;
			// Only in the activity process can the service connection be missing. Only that case
			// reports cannotDecideRightNowOrNull, because the state may become readable later.
			if (ApplicationBase.getProcessType() == ApplicationBase.ProcessType.ACTIVITY)
			{
				if (GlobalClassAccess.getServiceConnector().isServiceConnected())
				{
					readyState = GlobalClassAccess.getAccountManager().getReadyState();
				}
				else
				{
					readyStateIsNotAccessible = true;
				}
			}
			else if (ApplicationBase.getProcessType() == ApplicationBase.ProcessType.SERVICE)
			{
				GlobalClassAccess.SipServiceInterface sipService = GlobalClassAccess.getSipService();
				if (sipService.isValid())
				{
					readyState = sipService.getSipServiceState().getReadyState();
				}
			}

			// Even a rule that explicitly chose AGEPHONE falls back to ASK when the account is not
			// READY. DEVICE_DIALER needs no account and is left unchanged.
			if (
				dialBehavior != DialBehavior.DEVICE_DIALER
				&&
				(readyState != SipServiceState.ReadyState.READY)
			)
			{
				// Current account is not ready (e.g. broken/not configured/connecting), ask how the call should be done anyway
				ManagedLog.d(LOG_TAG, "Current account is not ready");

				dialBehavior = DialBehavior.ASK;

				if (readyStateIsNotAccessible && cannotDecideRightNowOrNull != null)
				{
					// The ready state could not be determined, so no decision can be made right now
					cannotDecideRightNowOrNull.setToTrue();
				}
			}
		}

		ManagedLog.d(LOG_TAG, "Final dial behavior: %s", dialBehavior);
		return dialBehavior;
	}

	/**
	 * This method places a call using AGEphone.
	 * @param addressToCall	Address or name of callee
	 * @return true: call placed, false: call could not be placed.
	 */
	protected boolean makeCallWithAgephone(String addressToCall, String customData)
	{
		ManagedLog.i(LOG_TAG, "makeCallWithAgephone("+addressToCall+")");

		boolean result = false;
		GlobalClassAccess.MainActivityInterface mainActivity = GlobalClassAccess.getMainActivity();

		// Both checks are repeated because this method is also reached from the choice dialog,
		// after the situation may have changed.
		if (!mainActivity.isValid() || !canMakeCall())
		{
			ManagedLog.dTagged(LOG_TAG, "CALL_INTENT", "cannot make call in the current situation");
		}
		else
		{
			// Check if the number is valid
			if ((addressToCall == null) || (addressToCall.length() == 0))
			{
				ManagedLog.e(LOG_TAG, "[CALL_INTENT] invalid parameter");
				UserInterface.messageToUser("UserInterface.call() invalid parameter!");
				return result;
			}

			// Save last called number
			lastNumberDialed = addressToCall;

			// Hold all active calls every time a new call is initiated
			CallDataProvider[] callDataArray = mainActivity.getActivitySipStatus().getCallStatus().getData();
			// Calls to hold are collected before the dial command is sent, so the new call is
			// never in this list. The holds are sent only after the dial. Each slot holds the id
			// to hold, or -1 for a call that is idle or already held.
			int[] callIdsToHold = new int[callDataArray.length];
			int index = 0;
			for (CallDataProvider callData: callDataArray)
			{
				if (callData.isBusy() && !callData.isHold())
				{
					// Active call, not on hold yet
					callIdsToHold[index] = callData.getId();
				}
				else
				{
					// No active call
					callIdsToHold[index] = -1;
				}

				index++;
			}

			// Initiate the call
			GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallDial(addressToCall, customData);

			// Hold all previously active calls
			for (int callId: callIdsToHold)
			{
				if (callId != -1)
				{
					GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallHold(callId);
				}
			}

			// The proximity lock starts as soon as dialing begins, before the call is placed or
			// established.
			startCallScreenLock();

			result = true;
		}

		return result;
	}

	/**
	 * This method places a call using Android Dialer Intent - external application will do the job.
	 */
	@Override
	public void makeCallWithDeviceDialer(String addressToCall)
	{
		// An empty or null address is only logged; lastNumberDialed keeps its old value.
		if ((addressToCall != null) && (addressToCall.length() > 0))
		{
			// Save last called number
			lastNumberDialed = addressToCall;

			DeviceDialer deviceDialer = new DeviceDialer();
			deviceDialer.callWithConfimation(addressToCall);
		}
		else
		{
			ManagedLog.i(LOG_TAG, "makeCallWithDeviceDialer() addressToCall is invalid");
		}
	}

	/**
	 * Bypasses the confirmation and does not update lastNumberDialed.
	 */
	public static void makeCallWithDeviceDialerWithoutAdditionalProcessing(String addressToCall)
	{
		DeviceDialer deviceDialer = new DeviceDialer();
		deviceDialer.call(addressToCall);
	}

	/**
	 * Accept the first incoming call
	 */
	@Override
	public void acceptCall()
	{
		boolean holdOnConnect = false;
		// Picks the first incoming ringing call in callStatus order, if more than one is ringing.
		int callId = getFirstCallMatchingQuery(new CallManager.CallStateQuery[] {CallManager.CallStateQuery.INCOMING, CallManager.CallStateQuery.RINGING});

		if (callId == -1)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve incoming ringing call");
		}
		else
		{
			// holdOnConnect false answers normally; the acceptAndHoldCall variants pass true.
			GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallAcceptWithResponseCodeOk(callId, holdOnConnect);
		}
	}

	/**
	 * Accept an incoming call (using the callId that belongs to that call)
	 */
	@Override
	public void acceptCall(int callId)
	{
		boolean holdOnConnect = false;

		if (callId == -1)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve incoming ringing call");
		}
		else
		{
			GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallAcceptWithResponseCodeOk(callId, holdOnConnect);
		}
	}

	@Override
	public void acceptAndHoldCall()
	{
		boolean holdOnConnect = true;
		int callId = getFirstCallMatchingQuery(new CallManager.CallStateQuery[] {CallManager.CallStateQuery.INCOMING, CallManager.CallStateQuery.RINGING});

		if (callId == -1)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve incoming ringing call");
		}
		else
		{
			GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallAcceptWithResponseCodeOk(callId, holdOnConnect);
		}
	}

	@Override
	public void acceptAndHoldCall(int callId)
	{
		boolean holdOnConnect = true;
		if (callId == -1)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve incoming ringing call");
		}
		else
		{
			GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallAcceptWithResponseCodeOk(callId, holdOnConnect);
		}
	}

	/**
	 * Hang up an incoming or outgoing call (using the callId that belongs to that call)
	 */
	@Override
	public void hangUpCall(int callId)
	{
		if (callId == -1)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve call to hang up");
		}
		else
		{
			GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallHangup(callId);
		}
	}

	@Override
	public void hangUpCall()
	{
		// Get the right callId
		int callId = -1;

		GlobalClassAccess.ConversationManagerInterface conversationManager = GlobalClassAccess.getConversationManager();
		ConversationData conversationDataOrNull = conversationManager.getActiveConversation();
		if (conversationDataOrNull != null)
		{
			// Only the first call of the active conversation is hung up.
			callId = conversationDataOrNull.getCallData(0).getCallId();
		}

		if (callId == -1)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve call to hang up");
		}
		else
		{
			GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallHangup(callId);
		}
	}

	@Override
	public void holdOrUnholdCall()
	{
		// Get the right callId
		int callId = -1;

		GlobalClassAccess.ConversationManagerInterface conversationManager = GlobalClassAccess.getConversationManager();
		ConversationData conversationDataOrNull = conversationManager.getActiveConversation();
		if (conversationDataOrNull != null)
		{
			callId = conversationDataOrNull.getCallData(0).getCallId();
		}
		else
		{
			ManagedLog.w(LOG_TAG, "[HOLD] holdOrUnholdCall() no conversationData");
		}

		if (callId == -1)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve call to hold/unhold");
		}
		else
		{
			GlobalClassAccess.MainActivityInterface mainActivityInterface = GlobalClassAccess.getMainActivity();
			if (!mainActivityInterface.isValid())
			{
				// This shouldn't happen
				ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Main activity is not active");
			}
			else
			{
				CallDataProvider callData = mainActivityInterface.getActivitySipStatus().getCallData(callId);
				if (callData == null)
				{
					ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Error accessing call data for call id %d", callId);
				}
				else
				{
					// Disable the button immediately so that it cannot be pressed twice
					// while the hold/unhold command is being executed
					UserInterface.getDialView().setHoldButtonEnabledState(false);
					// Only a call that is not held is put on hold, and only a local hold is
					// released. A call held only by the remote side gets neither command.
					if (!callData.isHold())
					{
						ManagedLog.d(LOG_TAG, "[HOLD] holdOrUnholdCall() holding call");
						// Call is not on hold -> put call on hold
						GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallHold(callId);
					}
					else if (callData.isLocalHold())
					{
						ManagedLog.d(LOG_TAG, "[HOLD] holdOrUnholdCall() unholding call");
						// Local hold -> take call off hold
						GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallUnhold(callId);
					}
				}
			}
		}
	}

	/**
	 * Throw call on hold
	 */
	@Override
	public void holdCall(int callId)
	{
		if (callId == -1)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve call to hold");
		}
		else
		{
			ManagedLog.i(LOG_TAG, "holdCall("+callId+")");
			GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallHold(callId);
		}
	}

	/**
	 * Returns whether a hold call can currently be unheld, this is not possible while another
	 * call is active and not on hold.
	 *
	 * @param callId The call to be unheld.
	 * @return true: You can unhold the call, false: You cannot unhold the call.
	 */
	@Override
	public boolean canUnholdCall(int callId)
	{
		// True only when no valid, busy call is active without hold. The requested call is part of
		// the scan, so a call that is not on hold makes the result false.
		boolean result = false;

		GlobalClassAccess.MainActivityInterface mainActivityInterface = GlobalClassAccess.getMainActivity();
		if (!mainActivityInterface.isValid())
		{
			// This shouldn't happen
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Main activity is not active");
		}
		else
		{
			SipStatus sipStatus = mainActivityInterface.getActivitySipStatus();
			CallDataProvider requestedCallData = sipStatus.getCallData(callId);

			if (requestedCallData == null)
			{
				ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Error accessing call data for call id %d", callId);
			}
			else
			{
				CallStatus callStatus = sipStatus.getCallStatus();
				CallDataProvider[] callDataArray = callStatus.getData();

				boolean callIsNotOnHoldFound = false;
				for (CallDataProvider callData: callDataArray)
				{
					if (callData.isValid() && callData.isBusy() && !callData.isHold())
					{
						callIsNotOnHoldFound = true;
						break;
					}
				}

				if (!callIsNotOnHoldFound)
				{
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Throw call off hold
	 */
	@Override
	public void unholdCall(int callId)
	{
		if (callId == -1)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve call to hold");
		}
		else if (!canUnholdCall(callId))
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Unhold call %d is currently not possible", callId);
		}
		else
		{
			GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallUnhold(callId);
		}
	}

	/**
	 * Reject incoming call with BUSY response
	 */
	@Override
	public void rejectCall()
	{
		// CallId of the incoming ringing call
		int callId = getFirstCallMatchingQuery(new CallStateQuery[] {CallStateQuery.INCOMING, CallStateQuery.RINGING});

		if (callId == -1)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve call to reject");
		}
		else
		{
			GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallRejectWithResponseCodeBusy(callId);
		}
	}

	/**
	 * Reject incoming call with BUSY response code (using the callId that belongs to that call)
	 */
	@Override
	public void rejectCallWithBusy(int callId)
	{
		// Unlike hangUpCall and holdCall, the reject, ignore and connect commands below pass the
		// id on without checking for -1.
		GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallRejectWithResponseCodeBusy(callId);
	}

	/**
	 * Reject incoming call with DECLINE response code
	 */
	@Override
	public void rejectCallWithDecline(int callId)
	{
		GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallRejectWithResponseCodeDecline(callId);
	}

	@Override
	public void answerCallWithResponseCodeCustom(int callId, int responseCode)
	{
		GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallAnswerWithResponseCodeCustom(callId, responseCode);
	}

	/**
	 * Ignore incoming call
	 */
	@Override
	public void ignoreCall(int callId)
	{
		GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallIgnore(callId);
	}

	/**
	 * Connect incoming call to answering machine
	 */
	@Override
	public void connectCallToAnsweringMachine(int callId)
	{
		GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallConnectToAnsweringMachine(callId);
	}

	/**
	 * Connect incoming call to announcement application
	 */
	@Override
	public void connectCallToAnnounce(int callId)
	{
		GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallConnectToAnnounce(callId);
	}

	/**
	 * Send DTMF
	 *
	 * @param dtmfDigit	dtmf digit
	 */
	@Override
	public void sendDTMF(String dtmfDigit)
	{
		int callId = -1;

		GlobalClassAccess.ConversationManagerInterface conversationManager = GlobalClassAccess.getConversationManager();
		ConversationData conversationDataOrNull = conversationManager.getActiveConversation();
		if (conversationDataOrNull != null)
		{
			callId = conversationDataOrNull.getCallData(0).getCallId();
		}

		// only send if we have a call ID

		if (callId == -1)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve call to send DTMF");
		}
		else
		{
			GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallSendDtmf(callId, dtmfDigit);
		}
	}

	/**
	 * Transfer a call to another call
	 */
	@Override
	public void transferCall(int sourceCallId, int targetCallId)
	{
		GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallTransfer(sourceCallId, targetCallId);
	}


	// Public eventhandlers of call results //////////////////////////////////////////////////////
	// (events referring to commands observable by user)

	@Override
	public void onCallAcceptWithResponseCodeOkResult(int callId)
	{
		// Do nothing
	}

	@Override
	public void onCallAnswerWithResponseCodeCustomResult(int callId)
	{
		// Do nothing
	}

	@Override
	public void onCallIgnoreResult(int callId)
	{
		// Do nothing
	}

	@Override
	public void onCallConnectToAnnounceResult(int callId)
	{
		// Do nothing
	}

	@Override
	public void onCallRejectWithResponseCodeBusyResult(int callId)
	{
		// Do nothing
	}

	@Override
	public void onCallRejectWithResponseCodeDeclineResult(int callId)
	{
		// Do nothing
	}

	@Override
	public void onCallDialResult(boolean success, int callId)
	{
		if (!success)
		{
			// A failed dial undoes the startCallScreenLock() from makeCallWithAgephone, but only
			// if no other call keeps the overall state non-idle.
			stopCallScreenLock();
		}
	}

	@Override
	public void onCallSendDTMFResult(int callId)
	{
		// Do nothing
	}

	@Override
	public void onCallHoldResult(int callId, int status_code)
	{
		// Any non-zero status counts as failure. Only a failure re-enables the button disabled in
		// holdOrUnholdCall; on success the onCallHold event does it.
		if (status_code != 0)
		{
			// Call could not be held, re-enable hold button
			ManagedLog.d(LOG_TAG, "[HOLD] onCallHoldResult() returned error, re-enabling hold button!");
			UserInterface.getDialView().setHoldButtonEnabledState(true);
		}
	}

	@Override
	public void onCallUnholdResult(int callId, int status_code)
	{
		if (status_code != 0)
		{
			// Call could not be unheld, re-enable hold button
			ManagedLog.d(LOG_TAG, "[HOLD] onCallUnholdResult() returned error, re-enabling hold button!");
			UserInterface.getDialView().setHoldButtonEnabledState(true);
		}
	}

	@Override
	public void onCallHangupResult(int callId)
	{
		// Do nothing
	}

	// Public eventhandlers of internal call events (server->App) ///////////////////////////////

	@Override
	public void onCallIncoming(int callId)
	{
		onCallIncoming(callId, true);
	}

	@Override
	public void onCallIncoming(int callId, boolean setAsActive)
	{
		CallDataProvider callData = callStatus.getData(callId);
		if (callData == null)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve call data for call id %d", callId);
		}
		else
		{
			// The conversation is added before the count check below. A count of 1 therefore means
			// this is the first conversation, and only then is the call environment started.
			GlobalClassAccess.getConversationManager().addNewConversation(callId, setAsActive);

			// Notify the call state
			informCallStateListeners(callId, callData, CallStateChangeType.INCOMING);

			ScreenlockManager.handleCallStateChanged();

			// If this is the first call, also start the call environment
			if (GlobalClassAccess.getConversationManager().getUnfilteredConversationCount() == 1)
			{
				startCallEnvironment();
			}
		}
	}

	@Override
	public void onCallOutgoingPlaced(int callId)
	{
		onCallOutgoingPlaced(callId, true);
	}

	@Override
	public void onCallOutgoingPlaced(int callId, boolean setAsActive)
	{
		CallDataProvider callData = callStatus.getData(callId);
		if (callData == null)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve call data for call id %d", callId);
		}
		else
		{
			GlobalClassAccess.getConversationManager().addNewConversation(callId, setAsActive);

			// Notify the call state
			informCallStateListeners(callId, callData, CallStateChangeType.OUTGOING_PLACED);

			ScreenlockManager.handleCallStateChanged();

			startCallScreenLock();

			// If this is the first call, also start the call environment
			if (GlobalClassAccess.getConversationManager().getUnfilteredConversationCount() == 1)
			{
				startCallEnvironment();
			}
		}
	}

	@Override
	public void onCallEstablished(int callId)
	{
		CallDataProvider callData = callStatus.getData(callId);
		if (callData == null)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve call data for call id %d", callId);
		}
		else
		{
			// Notify the call state
			informCallStateListeners(callId, callData, CallStateChangeType.ESTABLISHED);

			ScreenlockManager.handleCallStateChanged();

			startCallScreenLock();

		}
	}

	@Override
	public void onCallHold(int callId, boolean isHold)
	{
		ManagedLog.d(LOG_TAG, "[HOLD] onCallHold()");
		CallDataProvider callData = callStatus.getData(callId);
		if (callData == null)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve call data for call id %d", callId);
		}
		else
		{
			// Notify the call state
			informCallStateListeners(callId, callData, isHold ? CallStateChangeType.HOLD : CallStateChangeType.UNHOLD);

			ScreenlockManager.handleCallStateChanged();

			// Only enable the hold button if the event wasn't triggered because of a remote hold
			if ((!isHold) || (callData.isLocalHold()))
			{
				UserInterface.getDialView().setHoldButtonEnabledState(true);
			}
		}
	}

	@Override
	public void onCallReplaced(int callIdOld, int callIdNew)
	{
		CallDataProvider callDataOld = callStatus.getData(callIdOld);

		if (callDataOld == null)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve call data for call id %d", callIdOld);
		}
		else
		{
			CallDataProvider callDataNew = callStatus.getData(callIdNew);

			if (callDataNew == null)
			{
				ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve call data for call id %d", callIdNew);
			}
			else
			{
				// A replacing call is reported to listeners as INCOMING and becomes the active
				// conversation. The old call's conversation is not touched here.
				GlobalClassAccess.getConversationManager().addNewConversation(callIdNew, true);

				// Notify the call state
				informCallStateListeners(callIdNew, callDataNew, CallStateChangeType.INCOMING);

				ScreenlockManager.handleCallStateChanged();
			}


		}
	}

	@Override
	public void onConferenceRecording(int conferenceId, boolean isRecording)
	{
		ManagedLog.d(LOG_TAG, "onConferenceRecording() conferenceId = %d, isRecording = %b", conferenceId, isRecording);

		// Any failure while collecting the conference calls is logged and swallowed; listeners
		// already informed keep their update.
		try
		{
			GlobalClassAccess.MainActivityInterface mainActivity = GlobalClassAccess.getMainActivity();
			SipStatus sipStatus = mainActivity.getActivitySipStatus();
			CallStatus activeCallStatus = sipStatus.getCallStatus();

			// Get the conference information
			List<CallData> callsInConference = activeCallStatus.getCallsInConference(conferenceId);
			for (CallData callData: callsInConference)
			{
				informCallStateListeners(callData.getCallId(), callData, CallStateChangeType.RECORDING);
			}
		}
		catch (Exception e)
		{
			ManagedLog.e(LOG_TAG, "onConferenceRecording() Error: " + e.getMessage());
		}
	}

	@Override
	public void onConferenceStreaming(int conferenceId, boolean isStreaming)
	{
		ManagedLog.d(LOG_TAG, "onConferenceStreaming() conferenceId = %d, isStreaming = %b", conferenceId, isStreaming);

		try
		{
			GlobalClassAccess.MainActivityInterface mainActivity = GlobalClassAccess.getMainActivity();
			SipStatus sipStatus = mainActivity.getActivitySipStatus();
			CallStatus activeCallStatus = sipStatus.getCallStatus();

			// Get the conference information
			List<CallData> callsInConference = activeCallStatus.getCallsInConference(conferenceId);
			for (CallData callData: callsInConference)
			{
				informCallStateListeners(callData.getCallId(), callData, CallStateChangeType.STREAMING);
			}
		}
		catch (Exception e)
		{
			ManagedLog.e(LOG_TAG, "onConferenceStreaming() Error: " + e.getMessage());
		}
	}

	@Override
	public void onCallDisconnected(int callId)
	{
		// Retrieve the call data from the callstatus
		CallDataProvider callData = callStatus.getData(callId);

		if (callData == null)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve call data for call id %d", callId);
		}
		else
		{

			// Listeners are informed while the call is still part of its conversation. Removal
			// comes next, so the count check below sees the remaining conversations only.
			informCallStateListeners(callId, callData, CallStateChangeType.DISCONNECTED);

			// Remove Participant from its conversation
			GlobalClassAccess.getConversationManager().removeParticipant(callId);

			UserInterface.getDialView().setHoldButtonEnabledState(true);

			ScreenlockManager.handleCallStateChanged();
			// The lock is torn down only if the overall call state is already idle; other calls
			// keep the proximity lock running.
			stopCallScreenLock();

			// Check if the call environment needs to be stopped
			if (GlobalClassAccess.getConversationManager().getUnfilteredConversationCount() == 0)
			{
				stopCallEnvironment();
			}
		}
	}

	@Override
	public void onCallWasConnectedToAnsweringMachine(int callId)
	{
		GlobalClassAccess.ConversationManagerInterface conversationManager = GlobalClassAccess.getConversationManager();
		ConversationData conversationData = conversationManager.getConversationDataByCallId(callId);

		if (conversationData == null)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve conversation data for call id %d", callId);
		}
		else
		{
			conversationManager.onConversationWasConnectedToAnsweringMachine(conversationData.getConversationId());
		}
	}

	@Override
	public void onCallWasConnectedToAnnounce(int callId)
	{
		GlobalClassAccess.ConversationManagerInterface conversationManager = GlobalClassAccess.getConversationManager();
		ConversationData conversationData = conversationManager.getConversationDataByCallId(callId);

		if (conversationData == null)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Could not retrieve conversation data for call id %d", callId);
		}
		else
		{
			conversationManager.onConversationWasConnectedToAnnounce(conversationData.getConversationId());
		}
	}

	@Override
	public void handleLibraryReset()
	{
		// Clearing removes every registered call-state listener, not only those for a single call
		// id.
		handleLibraryResetByInstance();

		// Re-enable hold button (e.g. in case that a hold call got cancelled due to library reset)
		UserInterface.getDialView().setHoldButtonEnabledState(true);

		// Reset screen lock
		stopCallScreenLock();
	}

	private void handleLibraryResetByInstance()
	{
		callChangeCallbackHandler.clear();
	}


	// Change callback handling //////////////////////////////////////////////

	@Override
	public void addCallStateListener(CallManager.CallStateListener callStateListener)
	{
		callChangeCallbackHandler.addListener(callStateListener);
	}

	@Override
	public void addCallStateListener(int callId, CallManager.CallStateListener callStateListener)
	{
		callChangeCallbackHandler.addListener(callId, callStateListener);
	}

	@Override
	public void removeCallStateListener(CallManager.CallStateListener callStateListener)
	{
		callChangeCallbackHandler.removeListener(callStateListener);
	}

	private void informCallStateListeners(int callId, CallDataProvider callData, CallStateChangeType changeType)
	{
		callChangeCallbackHandler.informListeners(callId, callData, changeType);
	}

	// Private methods ///////////////////////////////////////////////////////

	/**
	 * Starts the call environment which might result in disabled settings etc.
	 */
	private void startCallEnvironment()
	{
		// Make sure that the user interface is loaded as we don't want to handle any view logic while we are loading
		UserInterface.addLayoutLoadingCompletedCallback(new UserInterface.LayoutLoadingCompletedCallback() {
			// The view changes wait until the layout is loaded; the environment listeners are
			// informed right away, possibly before this runs.
			@Override
			public void handleLayoutLoadingCompleted()
			{
				// Lock the settings while a call is ongoing
				UserInterface.getSettingsView().lockSettingsAndDiscardChanges(true);

				// Switch to call view on call detection
				SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

				SipGeneralSettings.TransitionOnCall transitionOnCall;
				try
				{
					// Setting errors fall back to NO_TRANSITION, which keeps the current tab.
					transitionOnCall = SipGeneralSettings.TransitionOnCall.safeValueOf(settingsAccessor.readGlobalStringValue(SettingPaths.GlobalSettingPath.GENERAL_TRANSITION_ON_CALL));
				}
				catch (Exceptions.SettingBaseException e)
				{
					// This normally shouldn't happen
					ErrorManager.handleException(ErrorEventType.WARNING, LOG_TAG, e);

					transitionOnCall = SipGeneralSettings.TransitionOnCall.NO_TRANSITION;
				}

				CustomTabHost.TabType newTabType = CustomTabHost.TabType.DIALPAD;
				switch (transitionOnCall)
				{
					case DIALPAD:
						newTabType = CustomTabHost.TabType.DIALPAD;
						break;

					case MULTILINE:
						newTabType = CustomTabHost.TabType.MULTILINE;
						break;

					case NO_TRANSITION:
						// No transition during call
						newTabType = UserInterface.getCurrentTabType();
						break;
				}

				UserInterface.openView(newTabType);
			}
		});
		informCallEnvironmentListener(true);
	}

	/**
	 * Stops the call environment and thus returning to the standard environment
	 */
	private void stopCallEnvironment()
	{
		// Unlock the settings which were locked while a call was ongoing
		UserInterface.getSettingsView().unlockSettings();

		// The last error code is cleared only when the last call ends.
		ErrorManager.clearLastErrorCode();

		informCallEnvironmentListener(false);
	}

	@Override
	public void addCallEnvironmentListener(CallEnvironmentListener listener)
	{
		callEnvironmentListeners.add(listener);
	}

	@Override
	public void removeCallEnvironmentListener(CallEnvironmentListener listener)
	{
		callEnvironmentListeners.remove(listener);
	}

	private void informCallEnvironmentListener(boolean callEnvironmentWasStarted)
	{
		for (CallEnvironmentListener listener: callEnvironmentListeners)
		{
			if (callEnvironmentWasStarted)
			{
				listener.onCallEnvironmentStarted();
			}
			else
			{
				listener.onCallEnvironmentStopped();
			}
		}
	}

	private void startCallScreenLock()
	{
		// The CURRENT_PROFILE listener is registered again on every call start and event;
		// stopListeningForSettingChanges removes it together with the profile listener.
		startListeningForSettingChanges();

		// Turn on the proximity sensor
		if (!proximitySensorIsActive)
		{
			// Cleared before registering so that a stale "near" from an earlier call does not
			// survive until the first sensor event.
			proximitySensorIsTriggered = false;

			Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

			// If the device has no proximity sensor, getDefaultSensor returns null and
			// registerListener returns false. The flag then stays false, so the next call start
			// tries again.
			boolean success = sensorManager.registerListener(proximityScreenlockListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
			if (!success)
			{
				ManagedLog.w(LOG_TAG, "Proximity sensor is not available");
			}
			else
			{
				proximitySensorIsActive = true;
			}
		}

		// The compensation timer is started only when the flag is set, and never a second time
		// while it is running.
		if (useMissingProximitySensorCompensation && !missingProximitySensorCompensationIsActive)
		{
			startMissingProximitySensorCompensation();
		}

		ScreenlockManager.addScreenlockListener(this);
	}

	private void stopCallScreenLock()
	{
		// Sensor, compensation timer and screen-lock listener are released only when no call is
		// left. The setting listener below is removed in every case.
		if (getOverallCallState() == CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE)
		{
			// Call is not active anymore -> disable screen lock and proximity sensor
			if (proximitySensorIsActive)
			{
				sensorManager.unregisterListener(proximityScreenlockListener);
				proximitySensorIsActive = false;

				// The sensor stops reporting once unregistered, so a screen locked by a "near"
				// reading is unlocked here; otherwise it would stay locked.
				if (proximitySensorIsTriggered)
				{
					proximitySensorIsTriggered = false;
					ScreenlockManager.unlockScreen();
				}
			}

			if (missingProximitySensorHandlerObject != null)
			{
				stopMissingProximitySensorCompensation();
				missingProximitySensorHandlerObject = null;
			}

			ScreenlockManager.removeScreenlockListener(this);
		}

		stopListeningForSettingChanges();
	}

	private void startMissingProximitySensorCompensation()
	{
		// This instance becomes both the user-interaction listener and the Runnable posted to the
		// handler, so the screen locks missingProximitySensorCompensationDelay ms after the last
		// interaction.
		GlobalClassAccess.getMainActivity().addUserInteractionListener(this);
		missingProximitySensorHandlerObject = new Handler();
		missingProximitySensorHandlerObject.postDelayed(this, missingProximitySensorCompensationDelay);
		missingProximitySensorCompensationIsActive = true;
	}

	private void stopMissingProximitySensorCompensation()
	{
		missingProximitySensorHandlerObject.removeCallbacks(this);

		GlobalClassAccess.getMainActivity().removeUserInteractionListener(this);

		missingProximitySensorHandlerObject = null;
		missingProximitySensorCompensationIsActive = false;
	}

	@Override
	public void onUserInteraction()
	{
		// Called only while the compensation is registered, which is when the handler exists. Each
		// interaction pushes the lock back by the full delay.
		missingProximitySensorHandlerObject.removeCallbacks(this);

		// Restart the screen lock timer after the user interaction
		missingProximitySensorHandlerObject.postDelayed(this, missingProximitySensorCompensationDelay);
	}

	@Override
	public void run()
	{
		// Runs when the compensation delay passes without user interaction, or on a pending post
		// after an unlock.
		ScreenlockManager.lockScreen();
	}

	// Event handlers ////////////////////////////////////////////////////////
	@Override
	public void onScreenLocked()
	{
		// A pending timed lock is dropped while the screen is already locked; onScreenUnlocked
		// posts it again.
		if (missingProximitySensorHandlerObject != null)
		{
			missingProximitySensorHandlerObject.removeCallbacks(this);
		}
	}

	@Override
	public void onScreenUnlocked()
	{
		if (missingProximitySensorHandlerObject != null)
		{
			missingProximitySensorHandlerObject.postDelayed(this, missingProximitySensorCompensationDelay);
		}
	}

	@Override
	public void onSettingChanged(SettingsAccessor.SettingChangeType changeType, ProfileSettingsDatabaseEntry oldEntry, ProfileSettingsDatabaseEntry newEntry, int changesetId)
	{
		// Only updates matter: with a running handler the compensation is stopped or its timer
		// restarted, and without one it is started when enabled.
		if (changeType == SettingsAccessor.SettingChangeType.UPDATED)
		{
			if (missingProximitySensorHandlerObject != null)
			{
				// Update already existing subscription
				if (!useMissingProximitySensorCompensation)
				{
					// It was turned off
					// Unregister from user-interaction events
					stopMissingProximitySensorCompensation();
				}
				else
				{
					// Restart the timer for screen locking
					missingProximitySensorHandlerObject.removeCallbacks(this);
					missingProximitySensorHandlerObject.postDelayed(this, missingProximitySensorCompensationDelay);
				}
			}
			else
			{
				// No subscription yet
				if (useMissingProximitySensorCompensation)
				{
					// Subscribe for events as setting was turned on
					startMissingProximitySensorCompensation();
				}
			}
		}
	}

	// Listener handling ///////////////////////////////////////////////////////////
	private void startListeningForSettingChanges()
	{
		try
		{
			SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
			// Only CURRENT_PROFILE changes are observed here. A failure to register is reported as
			// critical.
			settingsAccessor.registerSpecificGlobalSettingChangeListener(SettingPaths.GlobalSettingPath.CURRENT_PROFILE, globalSettingChangeListener);
		}
		catch (Exceptions.SettingBaseException e)
		{
			ErrorManager.handleException(ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
		}
	}

	private void stopListeningForSettingChanges()
	{
		SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

		// Unregisters the profile listener as well, even if only the global one was registered.
		settingsAccessor.unregisterGlobalSettingChangeListener(globalSettingChangeListener);

		settingsAccessor.unregisterProfileSettingChangeListener(this);
	}

	@Override
	public InitializationElementType getInitializationElementType()
	{
		return InitializationElementType.CALL_MANAGER;
	}

	@Override
	public InitializationElementType[] getInitializationDependencies()
	{
		// These must be ready before construction; the working dependencies below must be ready
		// before calls are handled.
		return new InitializationElementType[] {
			// Manager dependencies
			InitializationElementType.ERROR_MANAGER,
			InitializationElementType.USER_INTERFACE,
			InitializationElementType.DIALOG_MANAGER,
		};
	}

	@Override
	public InitializationElementType[] getWorkingDependencies()
	{
		return new InitializationElementType[] {
			// Manager dependencies
			InitializationElementType.ERROR_MANAGER,
			InitializationElementType.SCREENLOCK_MANAGER,
			InitializationElementType.SERVICE_CONNECTOR,
			InitializationElementType.CONVERSATION_MANAGER,

			// User interface dependencies
			InitializationElementType.USER_INTERFACE,
			InitializationElementType.USER_INTERFACE_COMPONENTS,

			// Helper dependencies
			InitializationElementType.DIALOG_MANAGER
		};
	}

	@Override
	public boolean isInitialized()
	{
		// Construction does all initialization, so there is no partly initialized state.
		return true;
	}

	@Override
	public void rollbackInitialization()
	{
		// Reset the global access, will cause a dispose call
		if (GlobalClassAccess.getCallManager() == this)
		{
			// Unsetting the global access calls onGlobalAccessDeactivation, which disposes this
			// instance. Only an instance that is not the global one is disposed directly, so
			// dispose runs once.
			GlobalClassAccess.unsetCallManager();
		}
		else
		{
			dispose();
		}
	}

	@Override
	public boolean isValid()
	{
		return true;
	}

	@Override
	public void handleMockFunctionData(List<Pair<String, Object[]>> mockFunctionData)
	{

	}
}
