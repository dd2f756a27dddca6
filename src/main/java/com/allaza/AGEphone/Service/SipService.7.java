package com.allaza.AGEphone.Service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor;
import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipSettings.CurrentMediaSettings;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplate;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplateRepository;
import com.allaza.AGEphone.Activity.SipStatus.AccountData;
import com.allaza.AGEphone.Activity.SipStatus.AccountStatus;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.AlarmManagerBasedTimer;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.NetworkConnection;
import com.allaza.AGEphone.Helper.ObjectMap;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.JNI.NativeInterface;
import com.allaza.AGEphone.Messaging.ErrorIntent;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Communicates with the native sip library using the JNI (Java-Native-Interface).
 */
public class SipService extends Service implements GlobalClassAccess.SipServiceInterface, ApplicationBase.ApplicationUserInterface
{
    /**
     * Null whenever no OS-timer keep-alive is running.
     */
    private AlarmManagerBasedTimer keepAliveTimer;

    private IndexedPath settingPathVolumeMicrophone;
    private IndexedPath settingPathVolumeSpeaker;

    /**
     * -1 means no account has been added. It is reset to -1 before each add attempt.
     */
    protected int sipAccountId = -1;
    /**
     * Keyed by account id. It is a concurrent map because registration events and stop results
     * both touch it. Every entry is cancelled and removed when the SIP manager stops.
     */
    private Map<Integer, AlarmManagerBasedTimer> timerForAccountReregister = new ConcurrentHashMap<Integer, AlarmManagerBasedTimer>();

	protected SipManagerRestartCommandQueue restartCommandQueue = new SipManagerRestartCommandQueue();

	private void startOsTimerBasedKeepAliveIfAvailable()
	{
		ManagedLog.i("SipService", "startOsTimerBasedKeepAliveIfAvailable()");

		// Cancelling first means repeated calls replace the repeating timer rather than stacking a
		// second one. It also means no timer runs if any later check fails.
		stopOsTimerBasedKeepAliveIfAvailable();


		try
		{
			SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
			SipTypes.KeepAliveType keepAliveType = SipTypes.KeepAliveType.safeValueOf(
					settingsAccessor.readGlobalStringValue(SettingPaths.GlobalSettingPath.NETWORK_KEEP_ALIVE_TYPE));
			ManagedLog.i("SipService", "startOsTimerBasedKeepAliveIfAvailable() keepAliveType:" + keepAliveType);

			if (keepAliveType == SipTypes.KeepAliveType.OS_TIMER)
			{
				ProfileUniqueIdentifier profileId = settingsAccessor.readCurrentProfileUniqueId();
				ManagedLog.i("SipService", "startOsTimerBasedKeepAliveIfAvailable() currentProfileId:" + profileId);

				if (!profileId.equals(ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID))
				{
					boolean preferredNetworkIncludesMobileConnection = settingsAccessor.readProfileBooleanValue(profileId, SettingPaths.ProfileSettingPath.NETWORK_PREFERRED_USE_MOBILE_NETWORK);
					boolean useMobileSettings = false;
					ManagedLog.i("SipService", "startOsTimerBasedKeepAliveIfAvailable() preferredNetworkIncludesMobileConnection: %b", preferredNetworkIncludesMobileConnection);

						// Mobile keep-alive settings apply only when the profile prefers mobile
						// and the device is on a 3G network. Every other case uses the Wi-Fi
						// settings.
						if (preferredNetworkIncludesMobileConnection)
						useMobileSettings = NetworkConnection.uses3gNetwork();

                    ManagedLog.i("SipService", "startOsTimerBasedKeepAliveIfAvailable() useMobileSettings:" + useMobileSettings);
					boolean useKeepAlive;
					int keepAliveIntervalInSec;

					if (useMobileSettings)
					{
						useKeepAlive = settingsAccessor.readProfileBooleanValue(profileId, SettingPaths.ProfileSettingPath.NETWORK_USE_KEEP_ALIVE_MOBILE);
						keepAliveIntervalInSec = settingsAccessor.readProfileIntValue(profileId, SettingPaths.ProfileSettingPath.NETWORK_KEEP_ALIVE_INTERVAL_MOBILE);
					}
					else
					{
						useKeepAlive = settingsAccessor.readProfileBooleanValue(profileId, SettingPaths.ProfileSettingPath.NETWORK_USE_KEEP_ALIVE_WIFI);
						keepAliveIntervalInSec = settingsAccessor.readProfileIntValue(profileId, SettingPaths.ProfileSettingPath.NETWORK_KEEP_ALIVE_INTERVAL_WIFI);
					}

					ManagedLog.i("SipService", "startOsTimerBasedKeepAliveIfAvailable() useKeepAlive:" + useKeepAlive);

					if (useKeepAlive)
					{
						// Seconds are converted to milliseconds in int arithmetic, so 30 s becomes
						// 30000 ms. Intervals above 2147483 s exceed the int range.
						final int keepAliveIntervalInMillis = keepAliveIntervalInSec * 1000;

                        // The start time is now, so the first keep-alive fires at once and then
                        // repeats every interval.
                        keepAliveTimer = AlarmManagerBasedTimer.setRepeatingTimer(
								"KeepAlive",
								System.currentTimeMillis(),
								keepAliveIntervalInMillis,
								new AlarmManagerBasedTimer.OnTimeoutByAlarmManagerBasedTimerListener() {
									@Override
									public void onTimeoutByAlarmManagerBasedTimer() {
										sendKeepAlive();
									}
								});
					}
				}
			}
		}
		catch (Exceptions.SettingBaseException settingBaseException)
		{
			ManagedLog.w("SipService", "startOsTimerBasedKeepAliveIfAvailable() Occurred SettingBaseException message:" + settingBaseException.getMessage());
		}
	}

	private void stopOsTimerBasedKeepAliveIfAvailable()
	{
		ManagedLog.i("SipService", "stopOsTimerBasedKeepAliveIfAvailable()");

        if (keepAliveTimer != null)
        {
            keepAliveTimer.cancel();
			keepAliveTimer = null;
        }
	}

	/**
	 * Initializes the audio system and adds the account.
	 */
	@Override
	public boolean initSoundSystemAndAddAccount(boolean restartForWaveRecording, ObjectMap<SettingPaths.GlobalSettingPath> restartGlobalSettingOverrides, ObjectMap<SettingPaths.ProfileSettingPath> restartProfileSettingOverrides)
	{
		ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Successfully started SipManager.");
		
		int result;

		// initialize the sound system
		ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Initializing Android Audio System...");
		SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

		CurrentMediaSettings currentMediaSettings = new CurrentMediaSettings(settingsAccessor);

		int audioEngine = currentMediaSettings.getAudioEngine().toInt();
		int audioManagerMode = currentMediaSettings.getAudioManagerMode().toInt();
		int audioSource = currentMediaSettings.getAudioSource().toInt();
		int audioSourceForOpenSl = currentMediaSettings.getAudioSourceForOpenSl().toInt();
		int audioStream = currentMediaSettings.getAudioStream().toInt();
		int encoding = currentMediaSettings.getAudioEncoding().toInt();
		int frameLengthInMs = currentMediaSettings.getFrameLengthInMs();

        String externalFilePath = new CurrentGeneralSettings(settingsAccessor).getFilePath();

        // A null or empty configured path falls back to the application default.
        if (externalFilePath == null || externalFilePath.length() == 0)
        {
            ManagedLog.w("SipService", "initSoundSystemAndAddAccount() externalFilePath was not specified, using default.");
            externalFilePath = ApplicationBase.getDefaultExternalFilePath();
        }

		// Overrides passed in for this restart win over the stored media settings. The stored
		// value is the fallback when no override is present.
		audioEngine = restartGlobalSettingOverrides.getIntegerValue(SettingPaths.GlobalSettingPath.MEDIA_AUDIO_ENGINE, audioEngine);
		audioManagerMode = restartGlobalSettingOverrides.getIntegerValue(SettingPaths.GlobalSettingPath.MEDIA_AUDIO_MANAGER_MODE, audioManagerMode);
		audioSource = restartGlobalSettingOverrides.getIntegerValue(SettingPaths.GlobalSettingPath.MEDIA_AUDIO_SOURCE, audioSource);
		audioSourceForOpenSl = restartGlobalSettingOverrides.getIntegerValue(SettingPaths.GlobalSettingPath.MEDIA_AUDIO_SOURCE_FOR_OPENSL, audioSourceForOpenSl);
		audioStream = restartGlobalSettingOverrides.getIntegerValue(SettingPaths.GlobalSettingPath.MEDIA_AUDIO_STREAM, audioStream);
		encoding = restartGlobalSettingOverrides.getIntegerValue(SettingPaths.GlobalSettingPath.MEDIA_AUDIO_ENCODING, encoding);
		frameLengthInMs = restartGlobalSettingOverrides.getIntegerValue(SettingPaths.GlobalSettingPath.MEDIA_FRAME_LENGTH_IN_MS, frameLengthInMs);

		result = NativeInterface.sipManagerInitSoundSystem(
			getAssets(),
			audioEngine,
			audioSource,
			audioSourceForOpenSl,
			audioStream,
			audioManagerMode,
			encoding,
			frameLengthInMs,
			externalFilePath);

		if (result != 0)
		{
			ManagedLog.e("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Could not initialize sound system. Result code: " + result);

			// show error as notification
			String notificationMessage = StringFormatter.getString(R.string.could_not_initialize_sound_system_notification);
			String popupMessage = StringFormatter.getString(R.string.could_not_initialize_sound_system_popup);
			String logMessage = StringFormatter.getString(R.string.could_not_initialize_sound_system_log, Integer.valueOf(result));

			ErrorIntent errorIntent = new ErrorIntent(
				result,
				ManagedLog.LogLevel.ERROR,
				ReachabilityAccessor.LogType.LOG_TYPE_SOUND,
				notificationMessage,
				popupMessage,
				logMessage);

			handleEvent(errorIntent);

			// notify the restart queue that the sound system was not correctly initialized
			onSipManagerStartError(false);
			// Code -1007 tells the restart queue that no account-add result will follow, so the
			// queue does not wait for one.
			restartCommandQueue.onAccountAddError(-1007);
		}
		else
		{
            ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Adjusting initial volume...");

            // A volume of 1.0 is used for both channels if the global volume settings cannot be
            // read.
            float volumeMicrophone = 1.0f;
            float volumeSpeaker = 1.0f;
            try
            {
                GlobalSettings.GlobalSettingsQueryForValueCollection queryCollection = new GlobalSettings.GlobalSettingsQueryForValueCollection();
                queryCollection.addGlobalSettingQueryForValue(settingPathVolumeMicrophone);
                queryCollection.addGlobalSettingQueryForValue(settingPathVolumeSpeaker);

                GlobalSettings.GlobalSettingsResultCollection resultCollection = settingsAccessor.readGlobalSettingRegularValues(queryCollection);

                volumeMicrophone = resultCollection.getFloatValue(settingPathVolumeMicrophone);
                volumeSpeaker = resultCollection.getFloatValue(settingPathVolumeSpeaker);
            }
            catch (Exceptions.SettingBaseException  settingBaseException)
            {
                ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, "SipService", settingBaseException);
            }

			// Volume is applied before the account is added.
			sipManagerSoundSetAndApplyVolume(volumeMicrophone, volumeSpeaker, "");

			boolean accountWasAdded = false;

			// Accounts are added only for a valid current profile and never on a restart for wave
			// recording. Ringer, ringtone and ready-mode setup are skipped as well in those cases.
			if(settingsAccessor.readCurrentProfileUniqueId() == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
			{
				ManagedLog.e("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] No setting profile in use, will not add a SIP Account");
			}
			else if(restartForWaveRecording)
			{
				ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Will NOT add SIP Account because library was restarted for Wave Recording");
			}
			else
			{
				ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Adding SIP Account...");

				// The id is reset before each add, so -1 means no account is known yet.
				sipAccountId = -1;
				
				try
				{
					IndexedPath isEnablePath = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_IS_ENABLE);
					boolean isEnable = settingsAccessor.readCurrentProfileBooleanValue(isEnablePath);
					ManagedLog.d("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] isEnable : " + isEnable);
					
					if (isEnable)
					{
						// now add the account
                        sipManagerAccountAdd();
						// Once this is true, the restart queue finishes only when
						// onAccountAddResult, onAccountRegistrationSuccessful or
						// onAccountUnregister reports back.
						accountWasAdded = true;
					}
				}
				catch (SettingsAccessor.NoCurrentProfileException noCurrentProfileException)
				{
					// no current profile: nothing to add
				}
				catch (Exceptions.SettingBaseException settingBaseException)
				{
					// we shouldn't get any exception here
					ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, "SipService", settingBaseException);
				}

				ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Applying RingerMode dependent settings...");
				
				// set Ringing to silent if RingerMode does not explicitly allow ringing
				if (ServiceAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
				{
					ManagedLog.i("SipService", "[AUDIO] setting ringing to silent");
					NativeInterface.sipManagerSoundSetRingingSilent(true, "");
				}

				ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Initializing CallingRules...");

				// The default ringtone URI stays in use if the profile value cannot be read.
				String ringtoneUriString = RingTonePlayer.getDefaultRingtoneInfo().getUri().toString();
				try
				{
					ringtoneUriString = settingsAccessor.readCurrentProfileStringValue(
							settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.GENERAL_RINGTONE_URI_STRING));
				}
				catch (Exceptions.SettingBaseException settingBaseException)
				{
					ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, "SipService", settingBaseException);
				}

				// NONE is used if READY_MODE cannot be read. Any exception is caught here, not
				// only settings errors.
				SipTypes.AutoAnswerMode autoAnswerMode = SipTypes.AutoAnswerMode.NONE;
				try {
					GlobalSettings.GlobalSettingsQueryForValueCollection queryCollection = new GlobalSettings.GlobalSettingsQueryForValueCollection();
					queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.READY_MODE));

					GlobalSettings.GlobalSettingsResultCollection resultCollection = settingsAccessor.readGlobalSettingRegularValues(queryCollection);

					autoAnswerMode = SipTypes.AutoAnswerMode.safeValueOf(resultCollection.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.READY_MODE)));
				}
				catch (Exception exception) {
					exception.printStackTrace();
				}
				updateCallingRuleAndReadyMode(autoAnswerMode, ringtoneUriString);
			}
						
			if (!accountWasAdded)
			{
				// as no account was added, the restart process is complete, so we can go on with the next one.
				// otherwise, we would stay in the restart, waiting for a result from the account_add command
				ManagedLog.w("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] No account was added.");
				// Code -1008 covers every path where no account was added: no profile, a restart
				// for wave recording, a disabled account, or a failed settings read.
				restartCommandQueue.onAccountAddError(-1008);
			}

			// extract user prefix and add it as an incoming and outgoing calling rule
			ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Adding User Prefix");
			try {
				IndexedPath userPrefixPath = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_USER_PREFIX);
				String userPrefix = settingsAccessor.readCurrentProfileStringValue(userPrefixPath);
                ManagedLog.d("SipService", "initSoundSystemAndAddAccount() userPrefix : " + userPrefix);

				// Rules are added only for a non-empty prefix. With prefix "9", incoming numbers
				// get the rule pattern "^9" with an empty replacement, and outgoing numbers get
				// "9" prepended.
				if (!TextUtils.isEmpty(userPrefix)) {
					NativeInterface.sipManagerCallingRulesSetReplaceFirstStringRuleForIncoming(".*", "^" + userPrefix, "");
					NativeInterface.sipManagerCallingRulesSetPrependPrefixRuleForOutgoing(".*", userPrefix);
				}
			} catch (SettingsAccessor.NoCurrentProfileException noCurrentProfileException) {
                // no current profile: no user prefix to add
			} catch (Exceptions.SettingBaseException settingBaseException) {
				// we shouldn't get any exception here
				ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, "SipService", settingBaseException);
			}

			ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Adding calling rules for current profile.");
            Map<ProfileUniqueIdentifier, ProfileDefinition> profileDefinitions = settingsAccessor.readProfileDefinitions();
			ProfileUniqueIdentifier currentProfileId = settingsAccessor.readCurrentProfileUniqueId();
			// Template calling rules are set up only for a valid profile. A missing profile
			// definition or template is reported as an error, and no template rules are added.
			if (currentProfileId != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
			{
                ProfileDefinition profileDefinition = profileDefinitions.get(currentProfileId);

				try {
                    if (profileDefinition == null)
						throw new ObjectNotAccessibleException("profileDefinition");

					SettingsTemplate settingsTemplate = SettingsTemplateRepository.getTemplate(profileDefinition.getTemplateId());
					if (settingsTemplate == null)
						throw new ObjectNotAccessibleException("settingsTemplate");

					settingsTemplate.initializeTemplateSpecificCallingRules();
				} catch (ObjectNotAccessibleException objectNotAccessibleException) {
					ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, "SipService", objectNotAccessibleException);
				}
			}

			// fire the EventType EVENT_SOUND_SYSTEM_WAS_INITIALIZED, so other components can do their restart tasks that require a initialized sound system
			ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Firing EVENT_SOUND_SYSTEM_WAS_INITIALIZED...");
			Intent libraryRestartFinishedIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_SOUND_SYSTEM_WAS_INITIALIZED);
			handleEvent(libraryRestartFinishedIntent);
			
			ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Done!");
		}

        // The return value is always true, even when the sound system fails to start. Callers
        // learn of failure only through the error event and the codes sent to the restart queue.
        return true;
	}


	/**
	 * The function which is called in case of an error during start.
	 */
	private void onSipManagerStartError(boolean doesNotStartBecauseOfNetworkLimitations)
	{
		ManagedLog.i("SipService", "onSipManagerStartError() [LIFECYCLE] Unlocking Settings...");

		ManagedLog.v("SipService", "[WAKELOCK] onSipManagerStartError() Stopping permanent wakelock and wifilock...");
		stopPermanentWakelock();
		stopPermanentWifilock();

		// send ready status change intent
		Intent readyStatusChangedIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_READY_STATUS_CHANGED);
		if (doesNotStartBecauseOfNetworkLimitations) {
			readyStatusChangedIntent.putExtra("readyState", SipServiceState.ReadyState.DISABLED.toInt());
		} else {
			readyStatusChangedIntent.putExtra("readyState", SipServiceState.ReadyState.NOT_READY.toInt());
		}
		readyStatusChangedIntent.putExtra("unlockButtonsThatCauseLibraryRestart", true);
		handleEvent(readyStatusChangedIntent);
	}

	/**
	 * All reregister timers are cancelled and the map is cleared before the stop result reaches
	 * the queue. A missing "statusCode" is passed on as -1.
	 */
	private void onSipManagerStopResult(Intent intent)
	{
		String result = intent.getStringExtra("statusMessage");

        // loop over the reregister timers
        for(int accountId : timerForAccountReregister.keySet())
		{
            AlarmManagerBasedTimer timer = timerForAccountReregister.get(accountId);
			timer.cancel();
        }

        timerForAccountReregister.clear();

		int resultCode = intent.getIntExtra("statusCode", -1);
		ManagedLog.i("SipService", "onSipManagerStopResult() [LIFECYCLE] result = %s", result);
		restartCommandQueue.onSipManagerStopResult(resultCode);
	}

	private void onAccountAddResult(Intent intent)
	{
		// A missing "statusCode" becomes -1 and is treated as an add error.
		String result = intent.getStringExtra("statusMessage");
		int resultCode = intent.getIntExtra("statusCode", -1);
		// A missing "accountWillRegister" extra counts as true. In that case a zero result does
		// not dequeue the command, and the queue waits for a registration event.
		boolean willRegister = intent.getBooleanExtra("accountWillRegister", true);
		ManagedLog.i("SipService", "onAccountAddResult() [LIFECYCLE] result = %s, willRegister = %b", result, willRegister);
		
		if (resultCode != 0)
		{
			restartCommandQueue.onAccountAddError(resultCode);
		}
		else
		{
			// A zero result with willRegister set is finished later by
			// onAccountRegistrationSuccessful with 0, or by onAccountUnregister with -1005.
			if (!willRegister)
			{
				// we only dequeue this command when all initial registrations are done or failed
				// until then we are waiting for the registration result
				// if no registration was started we can safely dequeue this command
				ManagedLog.v("SipService", "[RESTART_COMMAND_QUEUE] sipManagerAccountAdd() account will not register, so this is the end of the restart cycle.");
				restartCommandQueue.onAccountAddResult(resultCode);
			}
		}
	}

    private void onAccountRegistrationSuccessful(Intent intent)
    {
		boolean enableAlarmManagerForReregister = AGEphoneProfile.enableAlarmManagerForReregister();
		ManagedLog.i("SipService", "onAccountRegistrationSuccessful() [LIFECYCLE][WAKELOCK] enableAlarmManagerForReregister:%b",
				enableAlarmManagerForReregister);

		// Success is reported to the queue before any reregister timers are scheduled.
		restartCommandQueue.onAccountAddResult(0);

		// Reregister timers are set only when the profile enables AlarmManager-based
		// reregistration. Each account's timer uses that account's expire value.
		if (enableAlarmManagerForReregister)
		{
			// schedule a reregister timer for each account when its registration expires
			AccountData[] accountDatas = AccountStatus.readFromIntent(intent);

			for(AccountData accountData : accountDatas)
			{
				int expire = accountData.getExpires();
				setTimerForAccountReregister(accountData.getAccountId(), expire);
			}
		}
    }

    private void onAccountUnregister(Intent intent)
    {
        // A missing "isError" extra counts as an error, so the queue receives -1005.
        boolean isError = intent.getBooleanExtra("isError", true);
		boolean enableAlarmManagerForReregister = AGEphoneProfile.enableAlarmManagerForReregister();
		ManagedLog.i("SipService", "onAccountUnregister() [LIFECYCLE][WAKELOCK] isError:%b, enableAlarmManagerForReregister:%b",
				isError, enableAlarmManagerForReregister);

		// A non-error unregister changes neither the queue nor the timers.
		if (isError)
        {
			restartCommandQueue.onAccountAddResult(-1005);

			if (enableAlarmManagerForReregister)
			{
				// schedule a reregister timer for each account after the retry interval
				int registerRetryInterval = intent.getIntExtra("registerRetryInterval", 0);
				AccountData[] accountDatas = AccountStatus.readFromIntent(intent);

				for(AccountData accountData : accountDatas)
				{
					setTimerForAccountReregister(accountData.getAccountId(), registerRetryInterval);
				}
			}
        }
    }

}
