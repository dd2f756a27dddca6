package com.allaza.AGEphone.JNI;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.SipStatus.ZrtpInfoProvider;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;

// JNI bridge between the Java application and the native SIP library.
public class NativeInterface {

    // --- Events ---

    // Called from native code when a ZRTP security event occurs.
    static void onZrtpSecurityEvent(
            int call_id,
            int event_int,
            int perf_total_busy_call_count,
            int perf_busy_call_count_without_filtered_calls,
            int next_call_id,
            int state_overall,
            int call_overall_vibration_behavior,
            int call_count,
            int[] call_id_array,
            int[] replaces_call_id_array,
            int[] replaced_by_call_id_array,
            int[] conf_id_array,
            int[] role_array,
            int[] acc_id_array,
            int[] state_int_array,
            int[] last_state_int_array,
            int[] last_status_code_int_array,
            int[] media_status_int_array,
            int[] media_dir_int_array,
            int[] conf_slot_int_array,
            int[] privacy_type_int_array,
            int[] filter_type_int_array,
            int[] operation_type_int_array,
            int[] vibration_behavior_int_array,
            int[] popup_behavior_int_array,
            int[] replace_type_int_array,
            int[] disconnect_type_int_array,
            long[] call_started_timestamp_long_array,
            long[] connect_duration_long_array,
            long[] total_duration_long_array,
            long[] recording_duration_long_array,
            boolean[] is_outgoing_bool_array,
            boolean[] is_incoming_bool_array,
            boolean[] is_busy_bool_array,
            boolean[] is_ringing_bool_array,
            boolean[] is_dialing_bool_array,
            boolean[] is_talking_bool_array,
            boolean[] is_hold_bool_array,
            boolean[] is_hold_by_remote_bool_array,
            boolean[] is_hold_by_local_bool_array,
            boolean[] is_recording_bool_array,
            boolean[] was_recorded_bool_array,
            boolean[] is_streaming_bool_array,
            boolean[] is_mute_bool_array,
            boolean[] is_silent_bool_array,
            boolean[] was_connected_to_answering_machine_bool_array,
            boolean[] was_auto_declined_bool_array,
            String[] sip_call_id_string_array,
            String[] state_text_string_array,
            String[] last_status_text_string_array,
            String[] dialed_number_string_array,
            String[] local_info_string_array,
            String[] local_contact_string_array,
            String[] local_p_preferred_identity_string_array,
            String[] local_p_associated_uri_string_array,
            String[] local_p_called_party_id_string_array,
            String[] remote_info_string_array,
            String[] remote_contact_string_array,
            String[] remote_p_asserted_identity_string_array,
            String[] recording_file_name_string_array,
            String[] call_info_string_array,
            String[] alert_info_string_array,
            String[] subject_string_array,
            String[] custom_data_string_array,
            int[] security_level,
            int[] time_stamp,
            boolean[] plugin_status,
            boolean[] is_sas_confirmed,
            String[] peer_client_id,
            String[] sas,
            String[] hash_algo_name,
            String[] cipher_algo_name,
            String[] auth_algo_name,
            String[] sas_algo_name,
            String[] pk_algo_name) {

        // Mark the entry of the native call context for interaction monitoring.
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "ZRTP security event: callId: %d, event: %s", call_id, ZrtpInfoProvider.ZrtpSecurityEvent.fromInt(event_int));

        // fromInt runs a second time on the same value here; the decoded name appears only in the
        // logs, never in the intent.
        ManagedLog.i("NativeInterface", String.format("onZrtpSecurityEvent: call_id: %d, zrtpSecurityEvent: %s", call_id, ZrtpInfoProvider.ZrtpSecurityEvent.fromInt(event_int)));

        // Prepare an event intent of the matching type.
        final Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_ZRTP_SECURITY_EVENT);

        // Add ZRTP info from the method's parameter list.
        intent.putExtra("callId", call_id);
        // The raw int goes into the intent, not the decoded enum. A receiver has to run
        // ZrtpSecurityEvent.fromInt itself and must agree with native code on the numbering.
        intent.putExtra("zrtpSecurityEvent", event_int);

        // Call rates and profile IDs are not passed from native code but are still required by CallStatus.writeToIntent(...).
        final float[] call_rate_legacy_float_array = new float[call_count];
        // Both rate arrays stay all 0.0f and are sized by call_count so they line up index for
        // index with the per-call arrays from native code. With call_count 3, each holds three
        // zeros. A negative call_count throws NegativeArraySizeException here, so nothing is sent
        // and the exit at the end is never reached.
        final float[] call_rate_voip_float_array = new float[call_count];
        // This array is sized by call_count for the same reason, so writeToIntent sees one profile
        // ID slot per call even though native code sends none.
        final String[] profile_id_string_array = createProfileIdArray(call_count);

        // Add the common set of data about the current call states to the intent.
        CallStatus.writeToIntent(
                intent,
                perf_total_busy_call_count,
                perf_busy_call_count_without_filtered_calls,
                next_call_id,
                state_overall,
                call_count,
                call_id_array,
                conf_id_array,
                role_array,
                acc_id_array,
                state_int_array,
                last_state_int_array,
                last_status_code_int_array,
                media_status_int_array,
                media_dir_int_array,
                conf_slot_int_array,
                privacy_type_int_array,
                filter_type_int_array,
                operation_type_int_array,
                replace_type_int_array,
                disconnect_type_int_array,
                call_started_timestamp_long_array,
                connect_duration_long_array,
                total_duration_long_array,
                recording_duration_long_array,
                /* not transferred */ call_rate_legacy_float_array,
                /* not transferred */ call_rate_voip_float_array,
                is_outgoing_bool_array,
                is_incoming_bool_array,
                is_busy_bool_array,
                is_ringing_bool_array,
                is_dialing_bool_array,
                is_talking_bool_array,
                is_hold_bool_array,
                is_hold_by_remote_bool_array,
                is_hold_by_local_bool_array,
                is_recording_bool_array,
                was_recorded_bool_array,
                is_streaming_bool_array,
                is_mute_bool_array,
                is_silent_bool_array,
                was_connected_to_answering_machine_bool_array,
                was_auto_declined_bool_array,
                sip_call_id_string_array,
                state_text_string_array,
                last_status_text_string_array,
                /* not transferred */ profile_id_string_array,
                dialed_number_string_array,
                local_info_string_array,
                local_contact_string_array,
                local_p_preferred_identity_string_array,
                local_p_associated_uri_string_array,
                local_p_called_party_id_string_array,
                remote_info_string_array,
                remote_contact_string_array,
                remote_p_asserted_identity_string_array,
                recording_file_name_string_array,
                custom_data_string_array,
                security_level,
                time_stamp,
                plugin_status,
                is_sas_confirmed,
                peer_client_id,
                sas,
                hash_algo_name,
                cipher_algo_name,
                auth_algo_name,
                sas_algo_name,
                pk_algo_name);

        // Send only after every extra is in place, because extras added after this call are not
        // guaranteed to reach receivers. If there is no application context the event is dropped
        // inside sendIntent.
        sendIntent(intent);

        // This pairs with interactionEntry at the top of the method. An exception thrown in
        // between skips it, so any new early return must be matched by its own exit.
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Native code looks these callbacks up through JNI by name and signature. Their names, their
     * static modifier and their parameter types must stay exactly as the native side expects, or
     * the upcall fails at run time.
     */
    static void onSoundSetAndApplyVolumeResult(String reference_identifier, int status_int, String status_string_without_code, String status_message, String status_string) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onSoundSetAndApplyVolumeResult: referenceIdentifier: %s, message: %s", reference_identifier, status_string_without_code);

        // The event type is what the handler dispatches on; each sound result uses its own type
        // even though the extras share one layout.
        final Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_SET_AND_APPLY_VOLUME_RESULT);
        // This identifier has the same name as the reference_identifier passed to the native sound
        // commands below. It is the only field here that lets a receiver pair a result with the
        // request that caused it.
        intent.putExtra("referenceIdentifier", reference_identifier);
        // status_int is stored as an int extra, so receivers must read it back with getIntExtra;
        // any other getter returns its default.
        intent.putExtra("statusCode", status_int);
        // statusMessage carries status_string_without_code, while status_message goes under
        // userMessage and status_string under fullMessage. Receivers read by these keys, not by
        // the parameter names, so renaming a key breaks them silently.
        intent.putExtra("statusMessage", status_string_without_code);
        intent.putExtra("userMessage", status_message);
        intent.putExtra("fullMessage", status_string);
        sendIntent(intent);

        // This pairs with the entry at the top, the same as in every callback in this section.
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * This has the same extras as onSoundSetAndApplyVolumeResult plus fileName.
     */
    static void onSoundStartRecordingWaveFileResult(String reference_identifier, int status_int, String status_string_without_code, String status_message, String status_string, String file_name) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onSoundStartRecordingWaveFileResult: fileName: %s, referenceIdentifier: %s, message: %s", file_name, reference_identifier, status_string_without_code);

        final Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_START_RECORDING_WAVE_FILE_RESULT);
        intent.putExtra("referenceIdentifier", reference_identifier);
        intent.putExtra("statusCode", status_int);
        intent.putExtra("statusMessage", status_string_without_code);
        intent.putExtra("userMessage", status_message);
        intent.putExtra("fullMessage", status_string);
        // Only the start and convert results set fileName; the stop and volume results carry none,
        // so a shared receiver must allow it to be absent.
        intent.putExtra("fileName", file_name);
        sendIntent(intent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * This has the same extras as onSoundSetAndApplyVolumeResult, with no fileName.
     */
    static void onSoundStopRecordingWaveFileResult(String reference_identifier, int status_int, String status_string_without_code, String status_message, String status_string) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onSoundStopRecordingWaveFileResult: referenceIdentifier: %s, message: %s", reference_identifier, status_string_without_code);

        final Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_STOP_RECORDING_WAVE_FILE_RESULT);
        intent.putExtra("referenceIdentifier", reference_identifier);
        intent.putExtra("statusCode", status_int);
        intent.putExtra("statusMessage", status_string_without_code);
        intent.putExtra("userMessage", status_message);
        intent.putExtra("fullMessage", status_string);
        sendIntent(intent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * This has the same extras as onSoundSetAndApplyVolumeResult plus fileName.
     */
    static void onSoundStartPlayingWaveFileResult(String reference_identifier, int status_int, String status_string_without_code, String status_message, String status_string, String file_name) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onSoundStartPlayingWaveFileResult: fileName: %s, referenceIdentifier: %s, message: %s", file_name, reference_identifier, status_string_without_code);

        final Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_START_PLAYING_WAVE_FILE_RESULT);
        intent.putExtra("referenceIdentifier", reference_identifier);
        intent.putExtra("statusCode", status_int);
        intent.putExtra("statusMessage", status_string_without_code);
        intent.putExtra("userMessage", status_message);
        intent.putExtra("fullMessage", status_string);
        intent.putExtra("fileName", file_name);
        sendIntent(intent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * This has the same extras as onSoundSetAndApplyVolumeResult, with no fileName.
     */
    static void onSoundStopPlayingWaveFileResult(String reference_identifier, int status_int, String status_string_without_code, String status_message, String status_string) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onSoundStopPlayingWaveFileResult: referenceIdentifier: %s, message: %s", reference_identifier, status_string_without_code);

        final Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_STOP_PLAYING_WAVE_FILE_RESULT);
        intent.putExtra("referenceIdentifier", reference_identifier);
        intent.putExtra("statusCode", status_int);
        intent.putExtra("statusMessage", status_string_without_code);
        intent.putExtra("userMessage", status_message);
        intent.putExtra("fullMessage", status_string);
        sendIntent(intent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * This has the same extras as onSoundSetAndApplyVolumeResult plus fileName.
     */
    static void onSoundStartPlayingRingtoneResult(String reference_identifier, int status_int, String status_string_without_code, String status_message, String status_string, String file_name) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onSoundStartPlayingRingtoneResult: fileName: %s, referenceIdentifier: %s, message: %s", file_name, reference_identifier, status_string_without_code);

        final Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_START_PLAYING_RINGTONE_RESULT);
        intent.putExtra("referenceIdentifier", reference_identifier);
        intent.putExtra("statusCode", status_int);
        intent.putExtra("statusMessage", status_string_without_code);
        intent.putExtra("userMessage", status_message);
        intent.putExtra("fullMessage", status_string);
        intent.putExtra("fileName", file_name);
        sendIntent(intent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * This has the same extras as onSoundSetAndApplyVolumeResult, with no fileName.
     */
    static void onSoundStopPlayingRingtoneResult(String reference_identifier, int status_int, String status_string_without_code, String status_message, String status_string) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onSoundStopPlayingRingtoneResult: referenceIdentifier: %s, message: %s", reference_identifier, status_string_without_code);

        final Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_STOP_PLAYING_RINGTONE_RESULT);
        intent.putExtra("referenceIdentifier", reference_identifier);
        intent.putExtra("statusCode", status_int);
        intent.putExtra("statusMessage", status_string_without_code);
        intent.putExtra("userMessage", status_message);
        intent.putExtra("fullMessage", status_string);
        sendIntent(intent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * This has the same extras as onSoundSetAndApplyVolumeResult plus fileName; receivers tell it
     * apart from the other results only by its event type.
     */
    static void onSoundConvertWaveFileToOggFileResult(String reference_identifier, int status_int, String status_string_without_code, String status_message, String status_string, String file_name) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onSoundConvertWaveFileToOggFileResult: fileName: %s, referenceIdentifier: %s, message: %s", file_name, reference_identifier, status_string_without_code);

        final Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_CONVERT_WAVE_FILE_TO_OGG_FILE_RESULT);
        intent.putExtra("referenceIdentifier", reference_identifier);
        intent.putExtra("statusCode", status_int);
        intent.putExtra("statusMessage", status_string_without_code);
        intent.putExtra("userMessage", status_message);
        intent.putExtra("fullMessage", status_string);
        intent.putExtra("fileName", file_name);
        sendIntent(intent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    // Broadcasts an event intent to the service library event handler.
    private static void sendIntent(final Intent intent) {

        // Get the application context.
        final Context app_context = ApplicationBase.getContext();
        // With no application context the event is dropped after a warning. Nothing queues it for
        // later, and since this method returns nothing, the caller is not told.
        if (app_context == null) {
            ManagedLog.w("NativeInterface", "sendIntent() Application context is null.");
        } else {
            // The broadcast below is explicit: setComponent restricts delivery to the class named
            // by ApplicationBase inside this app's own package. An explicitly addressed broadcast
            // reaches only a receiver declared in the manifest under that exact name, not one
            // registered at run time.
            ManagedLog.e("NativeInterface", "Sending message to ServiceLibraryEventHandler (%s)", String.valueOf(intent.getAction()));

            // Create a component name based on the package name and the event handler class name.
            final ComponentName component_name = new ComponentName(
                    app_context.getPackageName(),
                    ApplicationBase.getServiceLibraryEventHandlerClassName());

            // Address the intent explicitly to the event handler.
            intent.setComponent(component_name);

            // Finally, send the intent to the receiver.
            app_context.sendBroadcast(intent);
        }
    }

    // --- Calling rules ---

    private static native int nativeCallingRulesClearIncomingCallingRules();

    /**
     * Each native method is bound to its native function by class, method name and signature.
     * Renaming a method, moving the class or package, or changing a parameter type breaks that
     * binding, and the call then throws UnsatisfiedLinkError at run time instead of failing to
     * compile.
     */
    private static native int nativeCallingRulesDump();

    private static native int nativeCallingRulesSetAppendSuffixRuleForIncoming(
            String lookupCallerPattern_param,
            String suffix_param);

    private static native int nativeCallingRulesSetPrependPrefixRuleForIncoming(
            String lookupCallerPattern_param,
            String prefix_param);

    private static native int nativeCallingRulesSetRingingBehaviorBasedOnPhoneNumberForExpression(
            String destinationNumberExpression_param,
            String sourceNumberPattern_param,
            int ringingBehavior_param,
            int vibrationBehavior_param,
            int popupBehavior_param);

    private static native int nativeCallingRulesSetRingingBehaviorBasedOnSipHeaderForExpression(
            String destinationNumberExpression_param,
            String headerName_param,
            String headerValue_param,
            int ringingBehavior_param,
            int vibrationBehavior_param,
            int popupBehavior_param);

    private static native int nativeCallingRulesSetAutoAnswerForExpression(
            String destinationNumberExpression_param,
            int autoAnswerRingDuration_param,
            boolean hideIncomingCall_param);

    private static native int nativeCallingRulesSetAppendSuffixRuleForOutgoing(
            String destinationNumberExpression_param,
            String suffix_param);

    private static native int nativeCallingRulesSetPrependPrefixRuleForOutgoing(
            String destinationNumberExpression_param,
            String prefix_param);

    private static native int nativeCallingRulesSetReplaceStringRuleForIncoming(
            String destinationNumberExpression_param,
            String lookupCallerPattern_param,
            String replacementString_param);

    private static native int nativeCallingRulesSetReplaceStringRuleForOutgoing(
            String destinationNumberExpression_param,
            String lookupCallerPattern_param,
            String replacementString_param);

    private static native int nativeCallingRulesSetReplaceFirstStringRuleForIncoming(
            String lookupCallerPattern_param,
            String firstOccurrenceMask_param,
            String replacementString_param);

    private static native int nativeCallingRulesSetReplaceFirstStringRuleForOutgoing(
            String destinationNumberExpression_param,
            String firstOccurrenceMask_param,
            String replacementString_param);

    private static native int nativeCallingRulesInitWithXml(String xml_param);

    // --- SIP manager ---

    private static native int nativeSipManagerAccountAdd(String name_param,
            String sip_user_name_param,
            String sip_password_param,
            String sip_domain_param,
            String sip_outbound_proxy_param,
            String stun_server_param,
            String sip_device_name_param,
            String srtp_method_param,
            String presence_server_param,
            String subscription_message_param,
            String keep_alive_message_param,
            String expiry_period_param,
            String voicemail_param,
            String voicemail_number_param,
            boolean is_presence_subscription_active_param,
            int polling_rate_param,
            boolean keep_alive_message_param_1,
            int expiry_param,
            int verify_timeout_param,
            int verify_polling_rate_param,
            int retry_after_failure_time_param,
            int call_info_param,
            int stun_refresh_rate_param,
            int stun_retry_time_param,
            boolean append_rport_param,
            boolean has_secure_voice_mail_param,
            boolean is_c_o_subscription_active_param,
            boolean enable_plugins_for_account_param,
            boolean imin_status_param,
            boolean is_handled_by_public_ip_adress_param,
            boolean is_supported_param,
            int sip_transport_layer_param,
            String string_option_param,
            int int_option_1_param,
            int int_option_2_param,
            String[] custom_header_key_array_param,
            String[] custom_header_value_array_param,
            String user_agent_text_to_override_global_str_param);

    /**
     * From here on most commands end with a reference_identifier. For the sound commands, the
     * matching onSound...Result callbacks above receive a reference_identifier and forward it,
     * which is how a request and its result are tied together.
     */
    private static native int nativeSipManagerAccountRemove(int
                                                                    accountId,
                                                            String reference_identifier);

    /**
     * Public natives such as this one are called from other classes. The private ones can only be
     * reached through code inside this class.
     */
    public static native int nativeSipManagerAccountSendKeepAlive();
    
    private static native int nativeSipManagerAccountSendKeepAliveForAllAccountsIfTimeout(int
                                                                                                  deltaInMilliseconds);

    public static native int nativeSipManagerCallBlindTransfer(int
                                                                       callId,
                                                               String target,
                                                               int ringingTimeoutInSeconds,
                                                               String reference_identifier);

    public static native int nativeSipManagerCallTransfer(int
                                                                  call_id_to_transfer_param,
                                                          int call_id_to_send_call_notify_info_to_param,
                                                          String reference_identifier);

    private static native int nativeSipManagerCallConnectToAnnounce(int callId,
                                                                    String reference_identifier);

    private static native int nativeSipManagerCallConnectToAnsweringMachine(int
                                                                                    callId,
                                                                            String reference_identifier);

    private static native int nativeSipManagerCallConnectToOperator(int
                                                                            callId,
                                                                    String reference_identifier);

    private static native int nativeSipManagerCallConnectToScript(int
                                                                          callId,
                                                                  String script_filename,
                                                                  String reference_identifier);

    private static native int nativeSipManagerCallDial(int selectedAccountId,
                                                       String destinationUrl,
                                                       String displayName,
                                                       String customData,
                                                       String reference_identifier);

    private static native int nativeSipManagerCallHangup(int callId,
                                                         String reference_identifier);

    private static native int nativeSipManagerCallHangupAll(String reference_identifier);

    private static native int nativeSipManagerCallHold(int callId,
                                                       String reference_identifier);

    private static native int nativeSipManagerCallHoldAllExcept(int
                                                                        callId,
                                                                String reference_identifier);

    private static native int nativeSipManagerCallIgnore(int callId,
                                                         String reference_identifier);

    private static native int nativeSipManagerCallRedirect(int callId,
                                                           String redirectUrl,
                                                           String reference_identifier);

    private static native int nativeSipManagerCallRejectWithResponseCodeBusy(int
                                                                                     callId,
                                                                             String reference_identifier);

    private static native int nativeSipManagerCallRejectWithResponseCodeDecline(int
                                                                                        callId,
                                                                                String reference_identifier);

    private static native int nativeSipManagerCallAcceptWithResponseCodeOk(int
                                                                                   callId,
                                                                           boolean with_video,
                                                                           String reference_identifier);

    private static native int nativeSipManagerCallAnswerWithResponseCodeCustom(int
                                                                                       callId,
                                                                               int custom_reponse_code,
                                                                               String reference_identifier);

    private static native int nativeSipManagerCallSendDTMF(int callId,
                                                           String realDTMFString,
                                                           String reference_identifier);

    private static native int nativeSipManagerCallUnhold(int callId,
                                                         String reference_identifier);

    private static native int nativeSipManagerConferenceHangup(int
                                                                       conferenceId,
                                                               String reference_identifier);

    private static native int nativeSipManagerConferenceMergeConferences(int
                                                                                conferenceId,
                                                                        int merge_conf_ID_param,
                                                                        String reference_identifier);

    private static native int nativeSipManagerConferenceMute(int conferenceId,
                                                             boolean new_mute_state_param,
                                                             String reference_identifier);

    private static native int nativeSipManagerConferenceRecordingMute(int
                                                                              conferenceId,
                                                                      boolean new_mute_state_param,
                                                                      String reference_identifier);

    private static native int nativeSipManagerConferenceRecordingPause(int
                                                                               conferenceId,
                                                                       String reference_identifier);

    private static native int nativeSipManagerConferenceRecordingStart(int
                                                                               conferenceId,
                                                                       String reference_identifier);

    private static native int nativeSipManagerConferenceSilence(int
                                                                        conferenceId,
                                                                boolean new_silence_state_param,
                                                                String reference_identifier);

    private static native int nativeSipManagerConferenceSplitCallFromConference(int
                                                                                       callId,
                                                                               String reference_identifier);

    private static native int nativeSipManagerConferenceStreamingStart(int
                                                                               conferenceId,
                                                                       String destination_host_and_port_for_streaming_param,
                                                                       int fps_param,
                                                                       String reference_identifier);

    private static native int nativeSipManagerConferenceStreamingStop(int
                                                                              conferenceId,
                                                                      String reference_identifier);

    private static native int nativeSipManagerCreate(int loggingLevel,
                                                     String expertInfoFilename,
                                                     String reference_identifier);

    /**
     * Unlike the other commands this one returns nothing, so there is no status to check after
     * destroying.
     */
    private static native void nativeSipManagerDestroy();

    /**
     * Ten ringtone buffers come first, then four ringback buffers, all of them byte[]. Swapping
     * two still compiles and only shows up as the wrong tone playing.
     */
    private static native int nativeSipManagerInitSoundSystem(int sampleRate_param,
                                                              int noOfChannels_param,
                                                              int outputFrequency_param,
                                                              int ADPCMCompression_param,
                                                              int StreamCount_param,
                                                              int SamplingRate_param,
                                                              int PlaybackFormat_param,
                                                              byte[] ringTone1_param,
                                                              byte[] ringTone2_param,
                                                              byte[] ringTone3_param,
                                                              byte[] ringTone4_param,
                                                              byte[] ringTone5_param,
                                                              byte[] ringTone6_param,
                                                              byte[] ringTone7_param,
                                                              byte[] ringTone8_param,
                                                              byte[] ringTone9_param,
                                                              byte[] ringTone10_param,
                                                              byte[] ringback_tone1_param,
                                                              byte[] ringback_tone2_param,
                                                              byte[] ringback_tone3_param,
                                                              byte[] ringback_tone4_param);

    private static native int nativeSipManagerParkSlotPark(int callId,
                                                           String park_id_to_use_param,
                                                           String optional_inform_ringtone_or_null_param,
                                                           String reference_identifier);

    private static native int nativeSipManagerParkSlotUnpark(String
                                                                     park_id_to_use_param,
                                                             String target_param,
                                                             String reference_identifier);

    private static native int nativeSipManagerParkSlotStartMonitoring(int
                                                                              accountId,
                                                                      String park_id_to_monitor_param,
                                                                      String reference_identifier);

    private static native int nativeSipManagerParkSlotStopMonitoring(String
                                                                             park_id_to_stop_monitoring_or_empty_for_all_param,
                                                                     String reference_identifier);

    private static native int nativeSipManagerSoundConnectSoundDeviceIfRequired(String
                                                                                        reference_identifier);

    /**
     * The result of this conversion arrives through onSoundConvertWaveFileToOggFileResult, which
     * also reports a fileName.
     */
    private static native int nativeSipManagerSoundConvertWaveFileToOggFile(String
                                                                                    full_name_with_path_to_source_wave_file_param,
                                                                            boolean keep_source_file_param,
                                                                            String reference_identifier);

    private static native int nativeSipManagerSoundDisconnectSoundDevice(String
                                                                                 reference_identifier);

    private static native int nativeSipManagerSoundMuteAllFurtherSoundEffects(boolean
                                                                                      new_mute_state_param,
                                                                              String reference_identifier);

    private static native int nativeSipManagerSoundReconnectSoundDevice(String
                                                                                reference_identifier);

    private static native int nativeSipManagerSoundSetActiveCallForSound(int
                                                                                callId,
                                                                        String reference_identifier);

    /**
     * Both volumes are passed as float, and the result arrives later through
     * onSoundSetAndApplyVolumeResult rather than only through this return value.
     */
    private static native int nativeSipManagerSoundSetAndApplyVolume(float
                                                                             master_volume_param,
                                                                     float local_input_volume_param,
                                                                     String reference_identifier);

    private static native int nativeSipManagerSoundSetRingingSilent(boolean
                                                                            new_mute_state_param,
                                                                    String reference_identifier);

    private static native int nativeSipManagerSoundSetUserPreferredSpeakerRoute(int
                                                                                        new_user_preferred_speaker_route_param,
                                                                                String reference_identifier);

    private static native int nativeSipManagerSoundStartPlayingRingtone(String
                                                                                full_name_with_path_to_source_wave_file_param,
                                                                        String reference_identifier);

    private static native int nativeSipManagerSoundStartPlayingWaveFile(String
                                                                                full_name_with_path_to_source_wave_file_param,
                                                                        String reference_identifier);

    /**
     * The matching result, onSoundStartRecordingWaveFileResult, reports a fileName alongside the
     * status.
     */
    private static native int nativeSipManagerSoundStartRecordingWaveFile(String
                                                                                  full_name_with_path_to_wave_file_to_save_to_param,
                                                                          String reference_identifier);

    private static native int nativeSipManagerSoundStopPlayingRingtone(String reference_identifier);

    private static native int nativeSipManagerSoundStopPlayingWaveFile(String reference_identifier);

    private static native int nativeSipManagerSoundStopRecordingWaveFile(String reference_identifier);

    /**
     * Every argument is positional and many neighbours share a type, so swapping two booleans,
     * ints or Strings still compiles and the native side silently reads the wrong setting. Change
     * the order only together with the native function.
     */
    private static native int nativeSipManagerStart(boolean bool_setting_1_param,
                                                    int int_setting_1_param,
                                                    int int_setting_2_param,
                                                    String[] string_array_setting_1_param,
                                                    String[] string_array_setting_2_param,
                                                    int int_setting_3_param,
                                                    int int_setting_4_param,
                                                    int int_setting_5_param,
                                                    String string_setting_1_param,
                                                    String string_setting_2_param,
                                                    String string_setting_3_param,
                                                    String string_setting_4_param,
                                                    boolean bool_setting_2_param,
                                                    int int_setting_6_param,
                                                    boolean bool_setting_3_param,
                                                    int int_setting_7_param,
                                                    int int_setting_8_param,
                                                    int int_setting_9_param,
                                                    int int_setting_10_param,
                                                    boolean bool_setting_4_param,
                                                    boolean bool_setting_5_param,
                                                    String string_setting_5_param,
                                                    boolean bool_setting_6_param,
                                                    boolean bool_setting_7_param,
                                                    boolean bool_setting_8_param,
                                                    boolean bool_setting_9_param,
                                                    boolean bool_setting_10_param,
                                                    boolean bool_setting_11_param,
                                                    boolean bool_setting_12_param,
                                                    boolean bool_setting_13_param,
                                                    boolean bool_setting_14_param,
                                                    int int_setting_11_param,
                                                    int int_setting_12_param,
                                                    int int_setting_13_param,
                                                    int int_setting_14_param,
                                                    int int_setting_15_param,
                                                    int int_setting_16_param,
                                                    int int_setting_17_param,
                                                    int int_setting_18_param,
                                                    int int_setting_19_param,
                                                    String string_setting_6_param,
                                                    String string_setting_7_param,
                                                    String string_setting_8_param);

    private static native int nativeSipManagerStop(String reference_identifier);

    private static native int nativeSipManagerUpdateIpAddress(String reference_identifier);
    
    /**
     * These ZRTP commands are public, so code outside this class calls them directly. Each one
     * names the call by callId and the request by reference_identifier.
     */
    public static native int nativeSipManagerZrtpEnrollToPbx(int callId, String reference_identifier);

    public static native int nativeSipManagerZrtpGetListOfEnrolledPbxs(String reference_identifier);

    public static native int nativeSipManagerZrtpUnenrollFromPbx(int callId, String reference_identifier);

    public static native int nativeSipManagerZrtpUnverifyRemoteEndpoint(int callId, String reference_identifier);

    public static native int nativeSipManagerZrtpVerifyRemoteEndpoint(int callId, String reference_identifier);
}
