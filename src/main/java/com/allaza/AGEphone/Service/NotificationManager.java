/*
 * Turns events from the SIP service into Android notifications, wake and Wi-Fi locks, log entries
 * and ordered broadcasts. Everything is static, so every caller shares one set of flags, cached
 * notifications and locks. handleEvent takes each event intent, changes state by the event's group
 * and type, and then broadcasts the intent. When a call starts or the last call ends, it switches
 * the call environment on or off, which means the locks, foreground mode and thread priority. Call
 * initialize before any notify or cancel, and call dispose at shutdown to clear all of this.
 */
package com.allaza.AGEphone.Service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactAccessor;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactInfo;
import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor;
import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.AccountData;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.SipStatus.SipResponseCodes;
import com.allaza.AGEphone.Activity.SipStatus.SipStatus;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Messaging.ErrorIntent;
import com.allaza.AGEphone.Messaging.MessagingSystem;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Service.Wear.WearManager;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphoneLibraryBase.R;

import java.security.InvalidParameterException;
import java.util.Date;

/**
 * Holds no instance state and is never built as an object; each field below is process-wide and is
 * shared by the service thread and the notification activation handlers.
 */
public class NotificationManager {
	private final static String LOG_TAG = "NotificationManager";

	/**
	 * Set by initialize and set back to null by dispose; any method that posts or cancels through
	 * this reference needs initialize to have run first.
	 */
	private static android.app.NotificationManager androidNotificationManager = null;

	/**
	 * Fixed ids, so posting again with the same id replaces the earlier notification instead of
	 * adding one; the service-state id is also the one passed to startForeground.
	 */
	public static final int NOTIFICATION_ID_MISSED_CALL = 1;
	public static final int NOTIFICATION_ID_ERROR = 2;
	public static final int NOTIFICATION_ID_SERVICE_STATE = 3;

	/**
	 * Broadcast by the PendingIntents attached to the missed-call and error notifications, so a
	 * tap on either comes back as an intent with this action.
	 */
	public static final String ACTION_HANDLE_MISSED_CALL_NOTIFICATION_ACTIVATION = ApplicationBase
			.getApplicationPackageName() + ".ACTION.HANDLE_MISSED_CALL_NOTIFICATION_ACTIVATION";
	public static final String ACTION_HANDLE_ERROR_NOTIFICATION_ACTIVATION = ApplicationBase
			.getApplicationPackageName() + ".ACTION.HANDLE_ERROR_NOTIFICATION_ACTIVATION";

	/**
	 * Non-null only while this class believes the notification is showing; the activation handlers
	 * and dispose check it before cancelling, and auto-cancel on tap does not clear it.
	 */
	private static Notification missedCallNotification = null;
	private static Notification errorNotification = null;

	/**
	 * Throttle state for registration errors: the flag says one has been seen since the last
	 * logged success, and the date is when one was last actually shown.
	 */
	private static boolean isRegistrationErrorLogged = false;
	private static Date lastRegistrationErrorDate = null;

	// do not flood user by showing more than 1 message every SPAM_BLOCK ms
	public static final int SPAM_BLOCK_TIME_IN_MS = 216000000; // 216000000ms = 60 hours

	/**
	 * The flag makes startCallEnvironment and endCallEnvironment idempotent, and the two locks are
	 * non-null only between those two calls.
	 */
	private static boolean isCallEnvironmentEstablished = false;
	private static PowerManager.WakeLock wakeLockForCallEnvironment = null;
	private static WifiManager.WifiLock wifiLockForCallEnvironment = null;

	/**
	 * Used to hide repeats of one error code; reset to 0 on initialize, dispose and at the end of
	 * each call environment, so the first such error in a call is always shown.
	 */
	private static int lastErrorCode = 0;

	public static void initialize(Context context) {
		isRegistrationErrorLogged = false;
		lastErrorCode = 0;
		androidNotificationManager = (android.app.NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Ends a call environment still open when the service stops, so no wake lock or Wi-Fi lock
	 * stays held, then cancels the posted notifications before dropping the manager reference.
	 */
	public static void dispose() {
		isRegistrationErrorLogged = false;
		lastErrorCode = 0;
		lastRegistrationErrorDate = null;

		if (isCallEnvironmentEstablished) {
			// service gets destroyed within a call without calling endCallEnvironment() before
			// --> endCallEnvironment()
			ManagedLog.e(LOG_TAG, "Service gets disposed within call!");
			endCallEnvironment();

			isCallEnvironmentEstablished = false;
			wakeLockForCallEnvironment = null;
			wifiLockForCallEnvironment = null;
		}

		// remove all notifications
		if (missedCallNotification != null) {
			androidNotificationManager.cancel(NOTIFICATION_ID_MISSED_CALL);
			missedCallNotification = null;
		}
		if (errorNotification != null) {
			ManagedLog.v(LOG_TAG, "[NOTIFICATION] dispose() cancelling id = "+NOTIFICATION_ID_ERROR);
			// cancel only the error notification
			androidNotificationManager.cancel(NOTIFICATION_ID_ERROR);
			errorNotification = null;
		}
		// cancel possible stuck service state notification
		androidNotificationManager.cancel(NOTIFICATION_ID_SERVICE_STATE);

		// From here until initialize runs again, addErrorNotification(String) and both activation
		// handlers would dereference a null manager.
		androidNotificationManager = null;
	}

	/**
	 * Reads the "eventType" extra and looks up its group and category; the type must be in both
	 * maps, because switching on a null enum throws NullPointerException. State changes run first,
	 * then the intent is broadcast unless cancelDispatch is true, and only after that can a
	 * follow-up error event be raised.
	 */
	public static void handleEvent(Intent eventIntent, Context context, boolean cancelDispatch) {
		MessagingTypes.EventType eventType = (MessagingTypes.EventType) eventIntent.getSerializableExtra("eventType");
		MessagingTypes.EventGroup eventGroup = MessagingTypes.mappingEventTypeToEventGroup.get(eventType);
		MessagingTypes.EventCategory eventCategory = MessagingTypes.mappingEventTypeToEventCategory.get(eventType);

		ManagedLog.logIntent(LOG_TAG, "handleEvent()", eventIntent);

		// pre process
		switch (eventCategory) {
		default:
			switch (eventGroup) {
			case ACCOUNT_SPECIFIC:
				switch (eventType) {
				case EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL:
				case EVENT_ON_ACCOUNT_UNREGISTER:
					break;
				default:
					break;
				}
				break;
			case CALL_SPECIFIC:
				switch (eventType) {
				case EVENT_ON_CALL_DISCONNECTED:
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		}

		switch (eventGroup) {
		case ACCOUNT_SPECIFIC:
			switch (eventType) {
			case EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL:
			case EVENT_ON_ACCOUNT_UNREGISTER: {
				int accountId = MessagingSystem.getInt(eventIntent, "accountId");

				SipStatus currentSipStatus = GlobalClassAccess.getSipService().getCurrentSipStatus();
				// These early exits leave only the inner switch, so the event is still broadcast
				// below.
				if (currentSipStatus == null) {
					// invalid
					new NullPointerException().printStackTrace();
					break;
				}

				AccountData accountData = currentSipStatus.getAccountData(accountId);
				if (accountData == null) {
					// invalid
					new NullPointerException().printStackTrace();
					break;
				}

				Date currentDate = new Date();

				// A successful registration never reaches the error branch, and an unregister only
				// does when its "isError" extra is true.
				if (eventType == MessagingTypes.EventType.EVENT_ON_ACCOUNT_UNREGISTER) {
					boolean isError = MessagingSystem.getBoolean(eventIntent, "isError");
					if (isError) {
						// show and log registration errors at most once within SPAM_BLOCK_TIME_IN_MS

						String logMessage;

						// check if this notification is to be shown to the user
						boolean showNotificationAndLogError = false;
						// Example: the first error shows and sets the date. A second error 1 hour
						// later has a gap of 3,600,000 ms, which is within 216,000,000, so it is
						// hidden. One 61 hours after the shown error passes and resets the date.
						// When used as a jar library, errors are never shown.
						if (AGEphoneProfile.usedAsJarLibrary() == false && (isRegistrationErrorLogged == false
								|| currentDate.getTime() - lastRegistrationErrorDate.getTime() > SPAM_BLOCK_TIME_IN_MS)) {
							lastRegistrationErrorDate = currentDate;
							// log registration as error
							showNotificationAndLogError = true;
							ManagedLog.e(LOG_TAG, "Notifying registration error");
						} else {
							ManagedLog.d(LOG_TAG, "NOT Notifying registration error");
						}
						// Set even when the error is hidden, so later errors stay throttled; the
						// window counts from the last shown error, not the last error.
						isRegistrationErrorLogged = true;

						logMessage = StringFormatter.getString(R.string.registration_error_message_format,
								accountData.getAccountUri(), accountData.getStatusText());
						String notificationMessage = StringFormatter
								.getString(R.string.registration_error_message_short);

						// The last argument is the inverse of the show decision, so a throttled
						// error is still built and dispatched, just flagged to stay hidden.
						ErrorIntent errorIntent = new ErrorIntent(accountData.getStatus(), ManagedLog.LogLevel.ERROR.toInt(),
								ReachabilityAccessor.LogType.LOG_TYPE_SIP_REGISTRATION, notificationMessage, logMessage, logMessage,
								showNotificationAndLogError == false);
						// Re-enters this method, so the error intent gets the same filtering and
						// is broadcast before the unregister event that caused it.
						handleEvent(errorIntent, context, false);
					}
				} else {
					// The throttle only resets when success events are logged; with the event log
					// off, errors after a success stay throttled against the old date.
					if (AGEphoneProfile.useEventLog()) {
						// success
						// isRegistrationErrorLogged is only reset if successful registrations are logged
						isRegistrationErrorLogged = false;
						String logMessage = StringFormatter.getString(R.string.registration_success_message_format,
								accountData.getAccountUri(), accountData.getExpires());

						if (AGEphoneProfile.useEventLog()) {
							ReachabilityAccessor.addToReachabilityLog(ReachabilityAccessor.LogType.LOG_TYPE_SIP_REGISTRATION,
									LOG_TAG, "", "SIP_REGISTRATION", logMessage, currentDate);
						}
					}
				}

				break;
			}
			default:
				break;
			}
			break;
		case CALL_SPECIFIC: {
			switch (eventType) {
			// Both cases start the call environment, and that only acts on the first active call;
			// only incoming calls also send caller data and a picture to the wearable.
			case EVENT_ON_CALL_OUTGOING_PLACED:
			case EVENT_ON_CALL_INCOMING: {
				if(eventType == MessagingTypes.EventType.EVENT_ON_CALL_INCOMING)  {
					sendCallDataToWearDevice(eventIntent);
				}
				startCallEnvironment();
				break;
			}
			case EVENT_ON_CALL_ESTABLISHED: {
				GlobalClassAccess.SipServiceInterface sipService = GlobalClassAccess.getSipService();
				// A missing "callId" extra yields INVALID_INT, which is passed to getData as it
				// stands.
				int callId = eventIntent.getIntExtra("callId", MessagingTypes.INVALID_INT);

				CallDataProvider currentCall = sipService.getCurrentSipStatus().getCallStatus().getData(callId);

				WearManager.getInstance().sendHideIncomingCallNotification(currentCall.getMainRemoteInfo());

				break;
			}
			case EVENT_ON_CALL_DISCONNECTED: {
				GlobalClassAccess.SipServiceInterface sipService = GlobalClassAccess.getSipService();
				// The environment is torn down only once no call at all remains, so ending one of
				// two calls keeps the locks held.
				if (sipService.getCurrentSipStatus().getCallStatus().getOverallCallState() == CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE) {
					endCallEnvironment();
				}

				int callId = eventIntent.getIntExtra("callId", MessagingTypes.INVALID_INT);
				CallDataProvider currentCall = sipService.getCurrentSipStatus().getCallStatus().getData(callId);

				WearManager.getInstance().sendHideIncomingCallNotification(currentCall.getMainRemoteInfo());


				// Call data comes from the last SIP status, not the current one, and a
				// notification is added only when that call was confirmed or went through to an
				// answering machine.
				if (AGEphoneProfile.useMissedCallNotification() == true && callId != MessagingTypes.INVALID_INT) {
					// notification should be thrown
					CallDataProvider callData = sipService.getLastSipStatus().getCallData(callId);

					// if punchthrough an answering machine (=confirmed call) was in between, a missed call was attempted
					boolean wasConfirmed = false;

					if (callData.isValid()) {
						// state 2 = confirmed
						if (callData.getState() == 2
								|| callData.wasConnectedToAnsweringMachine() == true) {
							wasConfirmed = true;
						}

						// add missed call to missed call history
						if (wasConfirmed == true) {
							addMissedCallNotification(currentCall);
						}
					}
				}

				// add SIP protocol error to debug log (if call was not busy)
				if (currentCall.isBusy() == false && SipResponseCodes.isErrorResponse(currentCall.getLastStatus())) {
					if (AGEphoneProfile.useEventLog()) {
						String logMessage = StringFormatter.getString(R.string.sip_protocol_error_format,
								currentCall.getMainRemoteInfo(), currentCall.getLastStatusText());

						if (AGEphoneProfile.useEventLog()) {
							ReachabilityAccessor.addToReachabilityLog(ReachabilityAccessor.LogType.LOG_TYPE_SIP_PROTOCOL_ERROR, NotificationManager.class.getName(),
									"handleEvent()", "SIP_PROTOCOL_ERROR", logMessage, new Date());
						}
					}
				}

			}
			default:
				break;
			}

			break;
		}
		case OTHER: {
			switch (eventType) {
			// Only a repeat of the DTMF 2833 code right after the same code is hidden; the break
			// skips both the lastErrorCode update and the AccountAdd check. Any other code just
			// becomes the new lastErrorCode.
			case EVENT_ON_ERROR:
				try {
					int currentErrorCode = MessagingSystem.getInt(eventIntent, "statusCode");
					if (currentErrorCode == lastErrorCode && currentErrorCode == SipTypes.SIP_MANAGER_ERROR_CODE_DTMF_2833_UNSUPPORTED_BY_REMOTE) {
						ManagedLog.i(LOG_TAG,
								"Hiding repetitive SIP_MANAGER_ERROR_CODE_DTMF_2833_UNSUPPORTED_BY_REMOTE");
						ErrorIntent.setHideFromUser(eventIntent, true);
						break;
					}
					lastErrorCode = currentErrorCode;

					// hide AccountAdd error
					ReachabilityAccessor.LogType logType = ReachabilityAccessor.LogType.fromInt(MessagingSystem.getInt(
							eventIntent, "logType"));
					String notificationMessage = MessagingSystem
							.getString(eventIntent, "notificationMessage");
					String logMessage = MessagingSystem.getString(eventIntent, "logMessage");

					// Hides an invalid-URI manager error when either message mentions AccountAdd;
					// the intent is still broadcast, with the hide flag set.
					if (logType == ReachabilityAccessor.LogType.LOG_TYPE_SIP_MANAGER_ERROR
							&& currentErrorCode == SipTypes.SIP_MANAGER_ERROR_CODE_INVALID_URI
							&& (notificationMessage.contains("AccountAdd") || logMessage.contains("AccountAdd"))) {
						ManagedLog.i(LOG_TAG, "Hiding AccountAdd error");
						ErrorIntent.setHideFromUser(eventIntent, true);
					}
				} catch (InvalidParameterException e) {
					// Turns a missing or wrong extra from the MessagingSystem getters into an
					// unchecked exception, dropping the original as cause.
					throw new RuntimeException();
				}
				break;
			default:
				break;
			}
			break;
		}
		default:
			break;
		}

		// handling wrapped up
		if (cancelDispatch == false) {
			String receiverPermission = null;
			context.sendOrderedBroadcast(eventIntent, receiverPermission);
		} else {
			ManagedLog.i(LOG_TAG, "handleEvent() Event was cancelled");
		}

		// Runs after the confirmation was broadcast: any non-zero status becomes a new error event
		// with log level 1, dispatched recursively.
		switch (eventCategory) {
		case SIP_COMMAND_CONFIRMATION: {
			int statusCode = MessagingSystem.getInt(eventIntent, "statusCode");
			if (statusCode != 0) {
				// this is confirmation of a SIP command: check for errors
				int logLevel = 1;
				ReachabilityAccessor.LogType logType = ReachabilityAccessor.LogType.LOG_TYPE_SIP_MANAGER_ERROR;
				String statusMessage = MessagingSystem.getString(eventIntent, "statusMessage");
				String userMessage = MessagingSystem.getString(eventIntent, "userMessage");
				String fullMessage = MessagingSystem.getString(eventIntent, "fullMessage");
				ErrorIntent errorIntent = new ErrorIntent(statusCode, logLevel, logType, statusMessage, userMessage, fullMessage);
				handleEvent(errorIntent, context, false);
			}
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Looks up the call by its "callId" extra. When the service is valid, it sends the caller's
	 * info, call id and picture to the wearable, using the default contact bitmap when no contact
	 * matches or the contact has no picture.
	 */
	private static void sendCallDataToWearDevice(Intent eventIntent) {
		GlobalClassAccess.SipServiceInterface sipService = GlobalClassAccess.getSipService();
		int callId = eventIntent.getIntExtra("callId", MessagingTypes.INVALID_INT);

		CallDataProvider currentCall = sipService.getCurrentSipStatus().getCallStatus().getData(callId);
		if (sipService.isValid()) {
			// Valid sip status available

			ContactInfo contactInfo = ContactAccessor.loadContactInfoByPhoneNumber(currentCall.getRemoteInfo().getUserId());
			Bitmap image = null;

			if (contactInfo != null) {
				image = contactInfo.getContactPicture();
			}

			if(image == null) {
				image = UserInterface.getDefaultContactBitmap();
			}

			WearManager  wearManager = WearManager.getInstance();

			wearManager.sendCallingStart(currentCall.getMainRemoteInfo(), currentCall.getCallId(), image);
		}

	}

	/**
	 * Does nothing if the environment is already up. Otherwise it acquires the wake lock and Wi-Fi
	 * lock only if the general settings enable them, goes foreground with the service-state
	 * notification if that profile option is set, and raises this thread's priority. The flag is
	 * set last.
	 */
	private static void startCallEnvironment() {
		boolean isFirstCall = false;

		if (isCallEnvironmentEstablished == false) {
			// first active call (only idle or incoming calls before)
			// -> establish call environment
			isFirstCall = true;
		} else {
			// already in call
			return;
		}

		if (isFirstCall) {
			ManagedLog.d(LOG_TAG, "Starting call environment");

			CurrentGeneralSettings generalSettings = new CurrentGeneralSettings(ApplicationBase.getSettingsAccessor());

			// during call: grab wake lock to keep the CPU working and the screen on
			if (generalSettings.getUseWakeLockForCallEnvironment()) {
				// set WakeLock

				ManagedLog.v(LOG_TAG, "[WAKELOCK] startCallEnvironment() Acquiring Wakelock for Call Environment...");

				PowerManager powerManager = (PowerManager) ApplicationBase.getContext().getSystemService(
						Context.POWER_SERVICE);

				// dimmed screen wake lock that wakes the device and keeps the screen on briefly after release
				wakeLockForCallEnvironment = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "AGEphoneCallWakeLock");

				// Held until endCallEnvironment releases it; the reference stays null when the
				// setting is off, and the end method relies on that.
				wakeLockForCallEnvironment.acquire();
			} else {
				ManagedLog.v(LOG_TAG, "[WAKELOCK] startCallEnvironment() NOT acquiring Wakelock for Call Environment.");
			}

			if (generalSettings.getUseWifiLockForCallEnvironment()) {
				// set WifiLock

				ManagedLog.v(LOG_TAG,
						"[WAKELOCK] startCallEnvironment() Acquiring high performance Wifilock for Call Environment...");

				WifiManager wifiManager = (WifiManager) ApplicationBase.getContext().getSystemService(
						Context.WIFI_SERVICE);

				int WIFI_MODE_FULL_HIGH_PERF = 0x00000003; // value of WifiManager.WIFI_MODE_FULL_HIGH_PERF
				wifiLockForCallEnvironment = wifiManager.createWifiLock(WIFI_MODE_FULL_HIGH_PERF, "AGEphoneInCallWifiLock");

				wifiLockForCallEnvironment.acquire();
			} else {
				ManagedLog.v(LOG_TAG,
						"[WAKELOCK] startCallEnvironment() NOT acquiring high performance Wifilock for Call Environment.");
			}

			// start as foreground service
			SipServiceState serviceState = GlobalClassAccess.getSipService().getSipServiceState();

			GlobalClassAccess.SipServiceInterface sipService = GlobalClassAccess.getSipService();
			// The locks are already held at this point even if the service is invalid, and the
			// flag is still set below, so endCallEnvironment will release them later.
			if (sipService.isValid()) {
				if (AGEphoneProfile.useCallStateNotification()) {
					sipService.getService().startForeground(NOTIFICATION_ID_SERVICE_STATE,
							serviceState.getServiceStateNotification());
				}
			} else {
				ManagedLog.e(LOG_TAG, "bringUpCallEnvironment() SIP service is not initialized");
			}

			// call centric priority
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			isCallEnvironmentEstablished = true;
		}
	}

	/**
	 * Mirrors startCallEnvironment: it releases each lock only if it is still held, nulls both,
	 * puts the thread back to default priority and leaves foreground mode, which lets the next
	 * call set everything up fresh.
	 */
	private static void endCallEnvironment() {
		if (isCallEnvironmentEstablished == false) {
			// wasn't in call environment at all
			ManagedLog.w(LOG_TAG, "endCallEnvironment() Call Environment not started");
			return;
		}

		ManagedLog.d(LOG_TAG, "endCallEnvironment() Stopping call environment");

		// release WakeLock
		if (wakeLockForCallEnvironment != null) {
			// "always check isHeld() before calling release()"

			if (wakeLockForCallEnvironment.isHeld()) {
				ManagedLog.v(LOG_TAG, "[WAKELOCK] endCallEnvironment() Releasing Wakelock for Call Environment...");

				wakeLockForCallEnvironment.release();
			} else {
				ManagedLog.v(LOG_TAG, "[WAKELOCK] endCallEnvironment() Wakelock for Call Environment was not acquired.");
			}

			ManagedLog.v(LOG_TAG, "[WAKELOCK] endCallEnvironment() Removing Wakelock for Call Environment...");

			wakeLockForCallEnvironment = null;
		} else {
			ManagedLog.v(LOG_TAG, "[WAKELOCK] endCallEnvironment() Wakelock for Call Environment was not created.");
		}

		// release WifiLock
		if (wifiLockForCallEnvironment != null) {
			// "always check isHeld() before calling release()"

			if (wifiLockForCallEnvironment.isHeld()) {
				ManagedLog.v(LOG_TAG,
						"[WAKELOCK] endCallEnvironment() Releasing high performance Wifilock for Call Environment...");

				wifiLockForCallEnvironment.release();
			} else {
				ManagedLog
						.v(LOG_TAG,
								"[WAKELOCK] endCallEnvironment() high performance Wifilock for Call Environment was not acquired.");
			}

			ManagedLog.v(LOG_TAG,
					"[WAKELOCK] endCallEnvironment() Removing high performance Wifilock for Call Environment...");

			wifiLockForCallEnvironment = null;
		} else {
			ManagedLog.v(LOG_TAG,
					"[WAKELOCK] endCallEnvironment() high performance Wifilock for Call Environment was not created.");
		}

		// reset thread priorities (= normal)
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

		// exit foreground (remove foreground notification immediately if service state notification is not enabled)
		if (AGEphoneProfile.useCallStateNotification()) {
			// Example: with the service-state notification enabled, false is passed and the
			// foreground notification stays posted; with it disabled, true removes it at once.
			boolean removeNotificationImmediately = AGEphoneProfile.useServiceStateNotification() == false;
			GlobalClassAccess.getSipService().getService().stopForeground(removeNotificationImmediately);
		}

		isCallEnvironmentEstablished = false;

		// Clearing this means a DTMF 2833 error in the next call is shown once more, not hidden as
		// a repeat.
		lastErrorCode = 0; // reset last error code to always handle first error in call
	}

	/**
	 * Returns without posting when the hide setting is true or cannot be read; a read failure is
	 * reported as a warning only. Otherwise it builds an auto-cancel notification and posts it
	 * under the missed-call id, replacing any one already shown.
	 */
	private static void addMissedCallNotification(CallDataProvider currentCall) {
		// check if disabled in settings
		try {
			if (ApplicationBase.getSettingsAccessor().readGlobalBooleanValue(
					SettingPaths.GlobalSettingPath.GENERAL_HIDE_MISSED_CALL_NOTIFICATIONS) == true) {
				// no missed call notifications
				return;
			}
		} catch (Exceptions.SettingBaseException e) {
			ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
			return;
		}

		Context context = ApplicationBase.getContext();
		int icon = R.drawable.missed_call_notification_small;
		CharSequence tickerText = StringFormatter.getString(R.string.missed_call_ticker_text);
		long when = System.currentTimeMillis();

		CharSequence contentTitle = StringFormatter.getString(R.string.missed_call_heading);
		CharSequence contentText = StringFormatter.getString(R.string.missed_call_text);

		Intent notificationIntent = new Intent(ACTION_HANDLE_MISSED_CALL_NOTIFICATION_ACTIVATION);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this action, so
		// repeated missed calls update it rather than making new ones.
		PendingIntent contentIntent = PendingIntent.getBroadcast(GlobalClassAccess.getSipService().getService(), 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

		notificationBuilder.setSmallIcon(icon);
		notificationBuilder.setTicker(tickerText);
		notificationBuilder.setWhen(when);
		notificationBuilder.setContentTitle(contentTitle);
		notificationBuilder.setContentText(contentText);
		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setAutoCancel(true);

		missedCallNotification = notificationBuilder.getNotification();

		androidNotificationManager.notify(NOTIFICATION_ID_MISSED_CALL, missedCallNotification);
	}

	/**
	 * Re-posting with number 0 and then cancelling clears any count shown on the notification
	 * before it disappears. The history tab opens even when no notification was cached.
	 */
	public static void handleMissedCallNotificationActivated() {
		// missed call notification is active
		if (missedCallNotification != null) {
			missedCallNotification.number = 0;
			androidNotificationManager.notify(NOTIFICATION_ID_MISSED_CALL, missedCallNotification);
			androidNotificationManager.cancel(NOTIFICATION_ID_MISSED_CALL);
			missedCallNotification = null;
		}

		// start main activity showing the "History" tab
		ApplicationBase.startMainActivity(CustomTabHost.TabType.HISTORY, 0,
				"missedCallNotification");
	}

	/**
	 * Posts through the manager set by initialize, so it needs initialize to have run.
	 */
	public static int addErrorNotification(String userMessage) {
		return addErrorNotification(userMessage, androidNotificationManager);
	}

	/**
	 * Lets a caller pass its own manager instead of the static one; the returned id is always
	 * NOTIFICATION_ID_ERROR, and each call replaces the error notification already shown.
	 */
	public static int addErrorNotification(String userMessage, android.app.NotificationManager androidNotificationManager) {
		Context context = ApplicationBase.getContext();
		int icon = R.drawable.error_notification_small;
		CharSequence tickerText = StringFormatter.getString(R.string.error_ticker_text);
		long when = System.currentTimeMillis();

		CharSequence contentTitle = StringFormatter.getString(R.string.error_heading);
		CharSequence contentText = userMessage;

		Intent notificationIntent = new Intent(ACTION_HANDLE_ERROR_NOTIFICATION_ACTIVATION);
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

		notificationBuilder.setSmallIcon(icon);
		notificationBuilder.setTicker(tickerText);
		notificationBuilder.setWhen(when);
		notificationBuilder.setContentTitle(contentTitle);
		notificationBuilder.setContentText(contentText);
		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setAutoCancel(true);

		// The cached notification is shared whichever manager posted it, and the activation
		// handler and dispose later cancel it through the static manager.
		errorNotification = notificationBuilder.getNotification();

		ManagedLog.v(LOG_TAG, "[NOTIFICATION] addErrorNotification() title = " + contentTitle + ", text = " + contentText);
		ManagedLog.v(LOG_TAG, "[NOTIFICATION] addErrorNotification() notifying id = "+NOTIFICATION_ID_ERROR);
		androidNotificationManager.notify(NOTIFICATION_ID_ERROR, errorNotification);

		return NOTIFICATION_ID_ERROR;
	}

	/**
	 * Same clear-then-cancel sequence as the missed-call handler, but for the error id; it then
	 * opens the history tab with a different second argument.
	 */
	public static void handleErrorNotificationActivated() {
		// error notification is active
		if (errorNotification != null) {
			errorNotification.number = 0;
			ManagedLog.v(LOG_TAG, "[NOTIFICATION] handleErrorNotificationActivated() notifying id = "+NOTIFICATION_ID_ERROR);
			androidNotificationManager.notify(NOTIFICATION_ID_ERROR, errorNotification);
			ManagedLog.v(LOG_TAG, "[NOTIFICATION] handleErrorNotificationActivated() cancelling id = "+NOTIFICATION_ID_ERROR);
			androidNotificationManager.cancel(NOTIFICATION_ID_ERROR);
			errorNotification = null;
		}

		// start main activity showing the "History" tab
		ApplicationBase.startMainActivity(CustomTabHost.TabType.HISTORY, 1,
				"errorNotification");
	}
}
