/*
 * Serves native callbacks for speaker routing, ring tones and sound effects. Speaker route calls
 * convert between int codes and SipTypes.SpeakerRoute and are forwarded to ServiceAudioManager.
 * Ring tone and sound effect calls go to two static players. The ring tone methods use
 * ringTonePlayer without a null check, so initialize must run before them. dispose stops any ring
 * tone and clears both players. Sound effect calls are skipped while soundEffectPlayer is null,
 * and initialize leaves that field unchanged.
 */
package com.allaza.AGEphone.JNI;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Service.RingTonePlayer;
import com.allaza.AGEphone.Service.ServiceAudioManager;
import com.allaza.AGEphone.Service.SoundEffectPlayer;

/**
 * Holds the two players in static fields shared by every callback, so all native calls act on the
 * same players.
 */
public class NativeSoundListener
{
    /** Log tag for this class. */
    private static final String LOG_TAG = "NativeSoundListener";

    /** Sound effect player for state and event sounds; not created by initialize(). */
    private static SoundEffectPlayer soundEffectPlayer = null;

    /** Ring tone player. */
    private static RingTonePlayer ringTonePlayer = null;

    /**
     * Creates the ring tone player only when none exists, so calling this again keeps the current
     * player and anything it is playing.
     */
    public static void initialize()
    {
        if (soundEffectPlayer == null)
        {
        }

        if (ringTonePlayer == null)
        {
            ringTonePlayer = new RingTonePlayer();
        }
    }

    /**
     * The ring tone is stopped before the field is cleared so no tone keeps sounding without a
     * reference. After this, initialize is needed again before any ring tone call.
     */
    public static void dispose()
    {
        if (soundEffectPlayer != null)
        {
            soundEffectPlayer.dispose();
            soundEffectPlayer = null;
        }

        if (ringTonePlayer != null)
        {
            ringTonePlayer.stop();
            ringTonePlayer = null;
        }
    }

    /**
     * Reports the ring tone player's playing state; this is only usable between initialize and
     * dispose.
     */
    public static boolean isPlayingRingtone()
    {
        return ringTonePlayer.isPlaying();
    }

    /**
     * Returns the route as an int through toInt, the counterpart of the fromInt conversion used in
     * onChangeSpeakerRoute.
     */
    public static int onGetCurrentSpeakerRoute()
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE, "onGetCurrentSpeakerRoute()");

        // get current speaker route converted to int
        int speakerRoute = ServiceAudioManager.getCurrentSpeakerRoute().toInt();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE);

        // return current route
        return speakerRoute;
    }

    public static void onChangeSpeakerRoute(int route)
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE, "onChangeSpeakerRoute(" + route + ")");

        // get speaker route from int
        SipTypes.SpeakerRoute speakerRoute = SipTypes.SpeakerRoute.fromInt(route);

        // change speaker route
        ServiceAudioManager.onChangeSpeakerRoute(speakerRoute);

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE);
    }

    public static void onPlayRingTone(String ringToneUri)
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE, "onPlayRingTone(" + ringToneUri + ")");

        // The URI is handed to the player exactly as received from native code.
        ringTonePlayer.play(ringToneUri);

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE);
    }

    public static void onStopRingTone()
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE, "onStopRingTone()");

        // Stops whatever the ring tone player is playing; the player itself is kept for later play
        // calls.
        ringTonePlayer.stop();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE);
    }

    public static void onPlayStateSoundEffect(String soundFileName)
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE, "onPlayStateSoundEffect(" + soundFileName + ")");

        // play the sound
        if (soundEffectPlayer != null)
        {
            // State sounds pass true and event sounds pass false to the same play method. Only
            // state sounds have a matching stop callback here, keyed by the same file name.
            soundEffectPlayer.play(soundFileName, true);
        }

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE);
    }

    public static void onStopStateSoundEffect(String soundFileName)
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE, "onStopStateSoundEffect(" + soundFileName + ")");

        // stop the sound
        if (soundEffectPlayer != null)
        {
            // Stops by file name, so the name must match the one given to onPlayStateSoundEffect.
            soundEffectPlayer.stop(soundFileName);
        }

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE);
    }

    public static void onPlayEventSoundEffect(String soundFileName)
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE, "onPlayEventSoundEffect(" + soundFileName + ")");

        // play the sound
        if (soundEffectPlayer != null)
        {
            // Event sounds have no stop callback in this class, so once started they are left to
            // the player.
            soundEffectPlayer.play(soundFileName, false);
        }

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE);
    }
}
