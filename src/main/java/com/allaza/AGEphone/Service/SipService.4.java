package com.allaza.AGEphone.Service;

import android.app.Service;
import android.content.Intent;
import android.text.TextUtils;
import com.allaza.AGEphone.Activity.SipSettings.CurrentNetworkSettings;
import com.allaza.AGEphone.Activity.SipSettings.CurrentSipSettings;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.ContactRewriteMethod;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.ContactRewriteType;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.HoldType;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.KeepAliveType;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.PrivacyType;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.PushNotificationType;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.SpeakerRoute;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.TransportType;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.ApplicationBase.ApplicationUserInterface;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ErrorManager.ErrorEventType;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.NetworkConnection;
import com.allaza.AGEphone.JNI.NativeInterface;
import com.allaza.AGEphone.JNI.PrioritizedAudioRecord;
import com.allaza.AGEphone.Messaging.MessagingSystem;
import com.allaza.AGEphone.Settings.Exceptions.SettingBaseException;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths.GlobalSettingPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths.ProfileSettingPath;
import com.allaza.AGEphone.Settings.Path.SettingsPath;
import com.allaza.AGEphone.Settings.ProfileSettings.CurrentProfileSettingsQueryForValueCollection;
import com.allaza.AGEphone.Settings.ProfileSettings.CurrentProfileSettingsResultCollection;
import com.allaza.AGEphone.Settings.SettingsAccessor;

import java.security.InvalidParameterException;
import java.util.Map;

/**
 * Android service that reads profile and global settings and forwards account, call and sound
 * commands to the native SIP layer. Most intent handlers pass the "referenceIdentifier" extra
 * through unchanged.
 */
public class SipService extends Service implements GlobalClassAccess.SipServiceInterface, ApplicationUserInterface {
	/**
	 * Sip account related data
	 */
	protected int sipAccountId = -1;
	/**
	 * Native account-add failures are reported to this queue.
	 */
	protected SipManagerRestartCommandQueue restartCommandQueue = new SipManagerRestartCommandQueue();
	
	@Override
	public void sipManagerAccountAdd() {
		ManagedLog.i("SipService", "sipManagerAccountAdd() Adding account for current profile...");
		try {
			SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
			Map<ProfileSettingPath, IndexedPath> indexedPaths = SettingsPath.getIndexedPaths(
				settingsAccessor,
				ProfileSettingPath.ACCOUNT_DOMAIN,
				ProfileSettingPath.ACCOUNT_PROXY,
				ProfileSettingPath.ACCOUNT_REGISTRAR,
				ProfileSettingPath.ACCOUNT_USER_ID,
				ProfileSettingPath.ACCOUNT_DISPLAY_NAME,
				ProfileSettingPath.ACCOUNT_AUTHENTICATION_ID,
				ProfileSettingPath.ACCOUNT_PASSWORD,
				ProfileSettingPath.ACCOUNT_DO_REGISTER,
				ProfileSettingPath.ACCOUNT_REGISTER_EXPIRES,
				ProfileSettingPath.ACCOUNT_USE_SESSION_EXPIRES,
				ProfileSettingPath.ACCOUNT_SESSION_EXPIRES,
				ProfileSettingPath.ACCOUNT_HOLD_TYPE,
				ProfileSettingPath.ACCOUNT_TRANSPORT_TYPE,
				ProfileSettingPath.ACCOUNT_CONTACT_REWRITE_TYPE,
				ProfileSettingPath.ACCOUNT_CONTACT_REWRITE_METHOD,
				ProfileSettingPath.ACCOUNT_PRIVACY_TYPE,
				ProfileSettingPath.ACCOUNT_ENABLE_RANDOM_USER_INFO_IN_CONTACT_HEADER,
				ProfileSettingPath.ACCOUNT_DECLINE_CALL_IF_CALL_HAS_VIDEO,
				ProfileSettingPath.ACCOUNT_ENABLE_BANDWIDTH_INFO_IN_SDP_MEDIA,
				ProfileSettingPath.ACCOUNT_ENABLE_MULTIPLE_STREAMS_IN_SDP_MEDIA,
				ProfileSettingPath.ACCOUNT_ENABLE_RFC_5626_OUTBOUND,
				ProfileSettingPath.ACCOUNT_USE_EXTENSION_DIGIT_COUNT,
				ProfileSettingPath.ACCOUNT_EXTENSION_DIGIT_COUNT,
				ProfileSettingPath.ACCOUNT_EXTERNAL_ADDRESS_PREFIX,
				ProfileSettingPath.ACCOUNT_USE_REMOTE_WAKEUP,
				ProfileSettingPath.ACCOUNT_REMOTE_WAKEUP_APPLICATION_SERVER_ADDRESS,
				ProfileSettingPath.NETWORK_PREFERRED_USE_MOBILE_NETWORK,
				ProfileSettingPath.NETWORK_PREFERRED_USE_WIFI_NETWORK,
				ProfileSettingPath.NETWORK_USE_KEEP_ALIVE_WIFI,
				ProfileSettingPath.NETWORK_USE_KEEP_ALIVE_MOBILE,
				ProfileSettingPath.NETWORK_KEEP_ALIVE_INTERVAL_WIFI,
				ProfileSettingPath.NETWORK_KEEP_ALIVE_INTERVAL_MOBILE);
			
			// All profile values are fetched in one query using the indexed paths built above.
			// Every getter below must use a path listed in that call.
			CurrentProfileSettingsResultCollection settingsCollection = CurrentProfileSettingsQueryForValueCollection.queryCurrentProfileSettings(ApplicationBase.getSettingsAccessor(), indexedPaths);
			
			String internalAccountDomain = settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_DOMAIN));
			String internalAccountProxy = settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_PROXY));
			String internalAccountRegistrar = settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_REGISTRAR));
			String internalAccountUserId = settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_USER_ID));
			String internalAccountDisplayName = settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_DISPLAY_NAME));
			String internalAccountAuthenticationId = settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_AUTHENTICATION_ID));
			String internalAccountPasswordString = settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_PASSWORD));
			boolean internalAccountDoRegister = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_DO_REGISTER));
			int internalAccountRegistrationExpires = settingsCollection.getIntValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_REGISTER_EXPIRES));
			boolean internalAccountUseSessionExpires = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_USE_SESSION_EXPIRES));
			int internalAccountSessionExpires = settingsCollection.getIntValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_SESSION_EXPIRES));
			HoldType internalAccountHoldType = SipTypes.HoldType.safeValueOf(settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_HOLD_TYPE)));
			TransportType internalTransportType = SipTypes.TransportType.safeValueOf(settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_TRANSPORT_TYPE)));
			ContactRewriteType internalContactRewriteType = SipTypes.ContactRewriteType.safeValueOf(settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_CONTACT_REWRITE_TYPE)));
			ContactRewriteMethod internalContactRewriteMethod = SipTypes.ContactRewriteMethod.safeValueOf(settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_CONTACT_REWRITE_METHOD)));
			PrivacyType internalPrivacyType = SipTypes.PrivacyType.safeValueOf(settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_PRIVACY_TYPE)));
			boolean internalEnableRandomUserInfoInContactHeader = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_ENABLE_RANDOM_USER_INFO_IN_CONTACT_HEADER));
			boolean internalDeclineCallIfCallHasVideo = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_DECLINE_CALL_IF_CALL_HAS_VIDEO));
			boolean internalEnableBandwidthInfoInSdpMedia = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_ENABLE_BANDWIDTH_INFO_IN_SDP_MEDIA));
			boolean internalEnableMultipleStreamsInSdpMedia = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_ENABLE_MULTIPLE_STREAMS_IN_SDP_MEDIA));
			boolean internalEnableRfc5626Outbound = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_ENABLE_RFC_5626_OUTBOUND));
			boolean internalUseExtensionDigitCount = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_USE_EXTENSION_DIGIT_COUNT));
			int internalExtensionDigitCount = settingsCollection.getIntValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_EXTENSION_DIGIT_COUNT));
			String internalExternalAddressPrefix = settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_EXTERNAL_ADDRESS_PREFIX));
			
			// decide which keep alive setting (mobile or wifi) to use based on the current connection type
			boolean internalKeepAlive;
			int internalKeepAliveInterval;
			
			boolean preferredNetworkIncludesMobileConnection = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.NETWORK_PREFERRED_USE_MOBILE_NETWORK));
			boolean currentNetworkIsMobileNetwork = false;
			// The network is checked for mobile only if the profile allows mobile. Otherwise the
			// wifi keep-alive settings are used, even if the device is on a mobile connection.
			if (preferredNetworkIncludesMobileConnection) {
				currentNetworkIsMobileNetwork = NetworkConnection.uses3gNetwork();
			}
			
			if (currentNetworkIsMobileNetwork) {
				internalKeepAlive = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.NETWORK_USE_KEEP_ALIVE_MOBILE));
				internalKeepAliveInterval = settingsCollection.getIntValue(indexedPaths.get(ProfileSettingPath.NETWORK_KEEP_ALIVE_INTERVAL_MOBILE));
			} else {
				internalKeepAlive = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.NETWORK_USE_KEEP_ALIVE_WIFI));
				internalKeepAliveInterval = settingsCollection.getIntValue(indexedPaths.get(ProfileSettingPath.NETWORK_KEEP_ALIVE_INTERVAL_WIFI));
			}
			
			// The keep-alive type is a global setting, while the enable flag and interval come
			// from the current profile.
			String keepAliveTypeString = settingsAccessor.readGlobalStringValue(GlobalSettingPath.NETWORK_KEEP_ALIVE_TYPE);
			KeepAliveType keepAliveType = SipTypes.KeepAliveType.safeValueOf(keepAliveTypeString);
			
			// The order matters: a disabled keep-alive always yields 0, whatever the global
			// keep-alive type says.
			if (!internalKeepAlive) {
				internalKeepAliveInterval = 0;
			} else if (keepAliveType != KeepAliveType.APPLICATION_TIMER) {
				ManagedLog.v("SipService", "Will use AlarmManager based keep alive, thus setting native keep_alive_interval to max value (3600)");
				// When keep-alive is enabled with any type other than APPLICATION_TIMER, the
				// native interval is raised to 3600 so the native timer rarely fires, and the
				// keep-alive is driven by the AlarmManager, as the log says. The value 0 above
				// means no native keep-alive at all.
				internalKeepAliveInterval = 3600;
			}
			
			// The realm and the reference identifier are always passed to the native layer as
			// empty strings.
			String internalAccountRealm = "";
			String internalAccountReferenceIdentifier = ""; 
			
			// read custom sip headers
			CurrentSipSettings sipSettings = new CurrentSipSettings(settingsAccessor);
			// These custom headers are the ones configured for REGISTER, and the map is handed to
			// the native layer as is.
			final Map<String,String> customSipHeaders = sipSettings.getCustomSipHeadersForRegister();
			
			try {
				IndexedPath userPrefixPath = settingsAccessor.getIndexedPath(ProfileSettingPath.ACCOUNT_USER_PREFIX);
				String userPrefix = settingsAccessor.readCurrentProfileStringValue(userPrefixPath);
				
				ManagedLog.d("SipService", "sipManagerAccountAdd() userPrefix : " + userPrefix);
				
				// prepend the configured user prefix to the user id
				if(!TextUtils.isEmpty(internalAccountUserId) && !TextUtils.isEmpty(userPrefix)) {
					internalAccountUserId = userPrefix + internalAccountUserId;
				}
				
				// and to the authentication id
				if(!TextUtils.isEmpty(internalAccountAuthenticationId) && !TextUtils.isEmpty(userPrefix)) {
					internalAccountAuthenticationId = userPrefix + internalAccountAuthenticationId;
				}
			} catch (SettingBaseException exception) {
				ErrorManager.handleException(ErrorEventType.ERROR, "SipService", exception);
			}
			
			// push notification data, disabled
			String internalPushAppId = "";
			String internalPushToken = "";
			PushNotificationType internalPushType = PushNotificationType.DISABLED;
			
			CurrentNetworkSettings currentNetworkSettings = new CurrentNetworkSettings(settingsAccessor);
			String internalUseTurnServerDomain = currentNetworkSettings.getTurnDomain();
			String internalUseTurnServerRealm = currentNetworkSettings.getTurnRealm();
			String internalUseTurnServerUser = currentNetworkSettings.getTurnUser();
			String internalUseTurnServerPassword = currentNetworkSettings.getTurnPassword();
			boolean internalUseTurnServer = currentNetworkSettings.getUseTurn();
			boolean internalUseIce = currentNetworkSettings.getUseIce();
			
			int result = NativeInterface.sipManagerAccountAdd(
				internalAccountDomain,
				internalAccountRealm,
				internalAccountProxy,
				internalAccountRegistrar,
				internalAccountUserId,
				internalAccountDisplayName,
				internalAccountAuthenticationId,
				internalAccountPasswordString,
				internalUseTurnServerDomain,
				internalUseTurnServerRealm,
				internalUseTurnServerUser,
				internalUseTurnServerPassword,
				internalPushAppId,
				internalPushToken,
				internalAccountDoRegister,
				internalAccountRegistrationExpires,
				internalAccountUseSessionExpires,
				internalAccountSessionExpires,
				internalAccountHoldType,
				internalTransportType,
				internalContactRewriteType,
				internalContactRewriteMethod,
				internalPrivacyType,
				internalPushType,
				internalEnableRandomUserInfoInContactHeader,
				internalDeclineCallIfCallHasVideo,
				internalEnableBandwidthInfoInSdpMedia,
				internalEnableMultipleStreamsInSdpMedia,
				internalEnableRfc5626Outbound,
				internalUseIce,
				internalUseTurnServer,
				internalUseExtensionDigitCount,
				internalExtensionDigitCount,
				internalExternalAddressPrefix,
				internalKeepAliveInterval,
				customSipHeaders,
				internalAccountReferenceIdentifier);
			
			// Any non-zero native result is passed to the restart queue. Zero is the only success
			// value checked here.
			if (result != 0) {
				restartCommandQueue.onAccountAddError(result);
			}
		} catch (SettingBaseException exception) {
			ErrorManager.handleException(ErrorEventType.ERROR, "SipService", exception);
			// -1000 marks a failure to read the settings, as opposed to a result code returned by
			// the native layer.
			restartCommandQueue.onAccountAddError(-1000);
		}
	}
	
	@Override
	public void sipManagerAccountRemove() {
		ManagedLog.i("SipService", "sipManagerAccountRemove() Removing account " + sipAccountId + "...");
		
		String internalReferenceIdentifier = "";
		// The removal uses the stored account id and always passes an empty reference identifier.
		NativeInterface.sipManagerAccountRemove(sipAccountId, internalReferenceIdentifier);
	}
	
	public void sipManagerCallDial(Intent intent) {
		String calledAddress = intent.getStringExtra("calledAddress");
		String subject = intent.getStringExtra("subject");
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		String referenceMessageId = intent.getStringExtra("customData");
		
		// The intent extra "customData" becomes the reference message id. Note the parameter order
		// differs from the extraction order above.
		sipManagerCallDial(calledAddress, subject, referenceMessageId, refferenceIdentifier);
	}
		
	public boolean sipManagerCallDial(String calledAddress, String subject, String referenceMessageId, String refferenceIdentifier) {
		boolean result = false;
		
		// The id is copied once, so the check and the dial use the same value.
		int accountId = this.sipAccountId;
				
		// Only -100 counts as "no account". A null address also stops the dial, and in both cases
		// the method returns false without calling the native layer.
		if (accountId == -100) {
			ManagedLog.eTagged("SipService", "CALL", "Service: calling failed, no account available");
		} else if (calledAddress == null) {
			ManagedLog.eTagged("SipService", "CALL", "sipManagerCallDial() Service: calling failed, missing parameters");
		} else {
			// reconnect the sound device before dialing
			ManagedLog.d("SipService", "[AUDIO_MONITORING] sipManagerCallDial() Connecting sound device if it was disconnected...");
			// The sound device is reconnected before the native dial, so the call starts with
			// audio available.
			ServiceAudioManager.connectSoundDeviceIfRequired();
			
			ManagedLog.iTagged("SipService", "CALL", "sipManagerCallDial() Service: calling %s...", calledAddress);
			NativeInterface.sipManagerCallDial(accountId, calledAddress, subject, referenceMessageId, refferenceIdentifier);
			
			result = true;
		}
		
		return result;
	}
	
	public void sipManagerSoundSetActiveCallForSound(Intent intent) {
		int callId;
		
		try {
			callId = MessagingSystem.getInt(intent, "callId");
		} catch (InvalidParameterException e) {
			// A missing or invalid extra turns into an unchecked exception that carries only the
			// original message.
			throw new RuntimeException(e.getMessage());
		}
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		
		NativeInterface.sipManagerSoundSetActiveCallForSound(callId, refferenceIdentifier);
	}
	
	public void sipManagerSoundSetUserPreferredSpeakerRoute(Intent intent) {
		SpeakerRoute speakerRoute = SpeakerRoute.INTERNAL;
		
		try {
			int temp_SpeakerRoute = MessagingSystem.getInt(intent, "speakerRoute");
			// If the extra cannot be read, the exception is thrown, so the INTERNAL default never
			// reaches the native call.
			speakerRoute = SpeakerRoute.fromInt(temp_SpeakerRoute);
		} catch (InvalidParameterException e) {
			throw new RuntimeException(e.getMessage());
		}
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		
		NativeInterface.sipManagerSoundSetUserPreferredSpeakerRoute(speakerRoute, refferenceIdentifier);
	}
	
	public void sipManagerSoundSetAndApplyVolume(Intent intent) {
		float volumeMicrophone;
		float volumeSpeaker;
		try {
			volumeMicrophone = MessagingSystem.getFloat(intent, "volumeMicrophone");
			volumeSpeaker = MessagingSystem.getFloat(intent, "volumeSpeaker");
		} catch (InvalidParameterException e) {
			throw new RuntimeException(e.getMessage());
		}
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		
		sipManagerSoundSetAndApplyVolume(volumeMicrophone, volumeSpeaker, refferenceIdentifier);
	}
	
	public void sipManagerSoundSetAndApplyVolume(float volumeMicrophone, float volumeSpeaker, String refferenceIdentifier) {
		NativeInterface.sipManagerSoundSetAndApplyVolume(volumeMicrophone, volumeSpeaker, refferenceIdentifier);
	}
	
	public void sipManagerSoundStartRecordingWaveFile(Intent intent) {
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		String fileName = intent.getStringExtra("fileName");
		
		// The started-recording state is reset before the native recording starts.
		PrioritizedAudioRecord.resetStartedRecording();
		NativeInterface.sipManagerSoundStartRecordingWaveFile(fileName, refferenceIdentifier);
	}
	
	public void sipManagerSoundStopRecordingWaveFile(Intent intent) {
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		NativeInterface.sipManagerSoundStopRecordingWaveFile(refferenceIdentifier);
	}
	
	public void sipManagerSoundStartPlayingWaveFile(Intent intent) {
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		String fileName = intent.getStringExtra("fileName");
		NativeInterface.sipManagerSoundStartPlayingWaveFile(fileName, refferenceIdentifier);
	}
	
	public void sipManagerSoundStopPlayingWaveFile(Intent intent) {
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		NativeInterface.sipManagerSoundStopPlayingWaveFile(refferenceIdentifier);
	}
	
	public void sipManagerSoundStartPlayingRingtone(Intent intent) {
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		String fileName = intent.getStringExtra("fileName");
		NativeInterface.sipManagerSoundStartPlayingRingtone(fileName, refferenceIdentifier);
	}
	
	public void sipManagerSoundStopPlayingRingtone(Intent intent) {
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		NativeInterface.sipManagerSoundStopPlayingRingtone(refferenceIdentifier);
	}
	
	public void sipManagerCallHangup(Intent intent) {
		// -100 is the sentinel for a missing callId. In that case only a toast is shown and the
		// native layer is not called.
		int callId = intent.getIntExtra("callId", -100);
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		
		if (callId == -100) {
			writeToast(String.format("Service: hanging up failed, missing parameter"));
		} else {
			writeToast(String.format("Service: hanging up call %d...", callId));
			NativeInterface.sipManagerCallHangup(callId, refferenceIdentifier);
		}
	}
	
		
	public void sipManagerCallHangupAll(Intent intent) {
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		sipCallHangupAll(refferenceIdentifier);
	}
	
	/**
	 * This is shared by the intent handler and direct callers, and it always hangs up every call
	 * in the native layer.
	 */
	public void sipCallHangupAll(String refferenceIdentifier) {
		writeToast(String.format("Service: hanging up all calls..."));
		NativeInterface.sipManagerCallHangupAll(refferenceIdentifier);
	}
	
	public void sipManagerCallRedirect(Intent intent) {
		int callId = intent.getIntExtra("callId", -100);
		String calledAddress = intent.getStringExtra("calledAddress");
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		
		// A redirect needs both a call id and a target address. If either is missing, the error is
		// logged and nothing is sent.
		if ((callId == -100) || (calledAddress == null)) {
			ManagedLog.eTagged("SipService", "CALL", "Service: sipCallRedirect failed, missing parameters");
		} else {
			writeToast(String.format("Service: redirecting call %d to %s...", callId, calledAddress));
			NativeInterface.sipManagerCallRedirect(callId, calledAddress, refferenceIdentifier);
		}
	}
	
	public void sipManagerCallHold(Intent intent) {
		// This uses the same -100 sentinel as hangup. Without a call id, nothing is put on hold.
		int callId = intent.getIntExtra("callId", -100);
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		
		if (callId == -100) {
			writeToast(String.format("Service: hanging up failed, missing parameter"));
		} else {
			writeToast(String.format("Service: putting call %d on hold...", callId));
			NativeInterface.sipManagerCallHold(callId, refferenceIdentifier);
		}
	}
}
