/*
 * Receives audio stream lifecycle callbacks from native code and forwards them to
 * ServiceAudioManager. Each callback is bracketed by InteractionMonitoring entry and exit calls
 * tagged as NATIVE.
 */
package com.allaza.AGEphone.JNI;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Service.ServiceAudioManager;

public class NativeAudioStreamListener
{
    /** Log tag for this class. */
    private static final String LOG_TAG = "NativeAudioStreamListener";

    public static void onAudioStreamCreate(int audio_manager_mode)
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE, "onAudioStreamCreate()");

        // The native side passes the mode as a plain int, and fromInt turns it back into the
        // AudioManagerMode enum before it is handed on.
        SipTypes.AudioManagerMode audioManagerMode = SipTypes.AudioManagerMode.fromInt(audio_manager_mode);
        ServiceAudioManager.onAudioStreamCreate(audioManagerMode);

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE);
    }

    public static void onAudioStreamDestroy()
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE, "onAudioStreamDestroy()");

        ServiceAudioManager.onAudioStreamDestroy();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE);
    }
}
