/*
 * Loads a fixed set of call tones as SoundEffect objects and plays or stops them by name, for
 * callers that pass names such as "RingbackTone". initialize must run before play or stop can find
 * anything, since it fills the name map; dispose releases the effects through their fields. play
 * works under a lock on this object and remembers the last requested name so it can drop a
 * ProgressTone that arrives right after a RingbackTone. Before starting a state sound it stops
 * every state sound, including the native ring tone; event sounds play on top of whatever is
 * running.
 */
package com.allaza.AGEphone.Service;

import android.content.Context;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.SoundEffect;
import com.allaza.AGEphone.Helper.SoundEffectException;
import com.allaza.AGEphone.JNI.NativeSoundListener;

import java.util.HashMap;
import java.util.Map;

public class SoundEffectPlayer
{
    private final static String LOG_TAG = SoundEffectPlayer.class.getName();

    private final Context context;

    /**
     * Filled only after all seven effects were created; if any constructor throws, the map stays
     * empty and play and stop report every name as unknown, although effects built before the
     * failure stay in their fields.
     */
    private Map<String, SoundEffect> nameToSoundEffectMap = new HashMap<String, SoundEffect>();

    private SoundEffect effectHangupTone = null;
    private SoundEffect effectProgressTone = null;
    private SoundEffect effectRingbackTone = null;
    private SoundEffect effectBusyTone = null;
    private SoundEffect effectLocalHoldMusic = null;
    private SoundEffect effectRemoteHoldMusic = null;
    private SoundEffect effectKnocking = null;

    /**
     * Name of the last effect passed to play that was found in the map, set even when playing was
     * skipped or failed; it starts empty, so a first ProgressTone plays.
     */
    private String nameOfLastPlayedSoundEffect = "";

    /**
     * A null context fails here at once rather than later, when initialize builds the effects.
     */
    public SoundEffectPlayer(Context context)
    {
        if(context == null)
        {
            throw new NullPointerException();
        }

        this.context = context;

        nameOfLastPlayedSoundEffect = "";
    }

    public void initialize()
    {
        try
        {
            effectBusyTone = new SoundEffect(
                context,
                "BusyTone",
                "busy_tone.wav.mp3",
                SoundEffect.StreamType.VOICE,
                SoundEffect.SoundEffectType.EVENT_SOUND);

            effectHangupTone = new SoundEffect(
                context,
                "HangupTone",
                "hangup_tone.wav.mp3",
                SoundEffect.StreamType.VOICE,
                SoundEffect.SoundEffectType.EVENT_SOUND);

            effectProgressTone = new SoundEffect(
                context,
                "ProgressTone",
                "progress_tone.wav.mp3",
                SoundEffect.StreamType.VOICE,
                SoundEffect.SoundEffectType.STATE_SOUND);

            effectRingbackTone = new SoundEffect(
                context,
                "RingbackTone",
                "ringback_tone.wav.mp3",
                SoundEffect.StreamType.VOICE,
                SoundEffect.SoundEffectType.STATE_SOUND);

            effectLocalHoldMusic = new SoundEffect(
                context,
                "LocalHoldMusic",
                "hold_music.wav.mp3",
                SoundEffect.StreamType.VOICE,
                SoundEffect.SoundEffectType.STATE_SOUND);

            // Local and remote hold music use the same file but are separate instances with their
            // own names, so one can be stopped without touching the other.
            effectRemoteHoldMusic = new SoundEffect(
                context,
                "RemoteHoldMusic",
                "hold_music.wav.mp3",
                SoundEffect.StreamType.VOICE,
                SoundEffect.SoundEffectType.STATE_SOUND);

            effectKnocking = new SoundEffect(
                context,
                "Knocking",
                "knocking.wav.mp3",
                SoundEffect.StreamType.VOICE,
                SoundEffect.SoundEffectType.EVENT_SOUND);

            nameToSoundEffectMap.put(effectBusyTone.getName(), effectBusyTone);
            nameToSoundEffectMap.put(effectHangupTone.getName(), effectHangupTone);
            nameToSoundEffectMap.put(effectProgressTone.getName(), effectProgressTone);
            nameToSoundEffectMap.put(effectRingbackTone.getName(), effectRingbackTone);
            nameToSoundEffectMap.put(effectLocalHoldMusic.getName(), effectLocalHoldMusic);
            nameToSoundEffectMap.put(effectRemoteHoldMusic.getName(), effectRemoteHoldMusic);
            nameToSoundEffectMap.put(effectKnocking.getName(), effectKnocking);
        }
        catch(SoundEffectException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Disposes every effect that exists and nulls its field, so a second call does nothing and
     * playHangupSound afterwards only logs.
     */
    public void dispose()
    {
        if(effectHangupTone != null)
        {
            effectHangupTone.dispose();
            effectHangupTone = null;
        }

        if(effectProgressTone != null)
        {
            effectProgressTone.dispose();
            effectProgressTone = null;
        }

        if(effectRingbackTone != null)
        {
            effectRingbackTone.dispose();
            effectRingbackTone = null;
        }

        if(effectBusyTone != null)
        {
            effectBusyTone.dispose();
            effectBusyTone = null;
        }

        if(effectLocalHoldMusic != null)
        {
            effectLocalHoldMusic.dispose();
            effectLocalHoldMusic = null;
        }

        if(effectRemoteHoldMusic != null)
        {
            effectRemoteHoldMusic.dispose();
            effectRemoteHoldMusic = null;
        }

        if(effectKnocking != null)
        {
            effectKnocking.dispose();
            effectKnocking = null;
        }
    }

    /**
     * Plays through the field rather than through play(), so it takes no lock, records no last
     * name and stops no state sounds; the tone plays without looping.
     */
    public void playHangupSound()
    {
        if(effectHangupTone == null)
        {
            ManagedLog.v(LOG_TAG, "HangupTone is null");
        }
        else
        {
            try
            {
                effectHangupTone.play(false);
            }
            catch(SoundEffectException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns false when the name is not in the map or the effect throws; a skipped ProgressTone
     * still returns true.
     */
    public boolean play(String soundEffectName, boolean loop)
    {
        boolean soundEffectPlayed = true;
        SoundEffect soundEffect = nameToSoundEffectMap.get(soundEffectName);

        ManagedLog.v(LOG_TAG, "play(" + soundEffectName + ", " + loop + ")");

        if(soundEffect != null)
        {
            // The lock makes the ProgressTone check, the update of the last name, and the stopping
            // and starting one step for each call.
            synchronized(this)
            {
                boolean skipPlaying = false;

                if(soundEffectName.compareTo("ProgressTone") == 0)
                {
                    if(nameOfLastPlayedSoundEffect.compareTo("RingbackTone") == 0)
                    {
                        skipPlaying = true;
                    }
                }

                // Recorded before playing, also for a skipped ProgressTone. Trace: RingbackTone,
                // then ProgressTone (skipped), then ProgressTone again (plays, because the last
                // name is now ProgressTone).
                nameOfLastPlayedSoundEffect = soundEffectName;

                if(skipPlaying == true)
                {
                    ManagedLog.v(LOG_TAG, "play() Received ProgressTone after RingbackTone. Will skip playing.");
                }
                else
                {
                    // Only one state sound runs at a time: a new one first stops all state sounds,
                    // including itself if it was already playing.
                    if(soundEffect.getSoundEffectType() == SoundEffect.SoundEffectType.STATE_SOUND)
                    {
                        stopAllStateSounds();
                    }

                    try
                    {
                        soundEffect.play(loop);
                    }
                    catch(SoundEffectException ex)
                    {
                        soundEffectPlayed = false;

                        ManagedLog.w(LOG_TAG, "play() Error playing SoundEffect " + soundEffectName);

                        ex.printStackTrace();
                    }
                }
            }
        }
        else
        {
            ManagedLog.v(LOG_TAG, "play() SoundEffect " + soundEffectName + " not in list");

            soundEffectPlayed = false;
        }

        return soundEffectPlayed;
    }

    /**
     * Does not take the lock that play uses. Returns false only for an unknown name; an exception
     * while stopping is logged and still returns true.
     */
    public boolean stop(String soundEffectName)
    {
        boolean soundEffectStopped = true;
        SoundEffect soundEffect = nameToSoundEffectMap.get(soundEffectName);

        if(soundEffect != null)
        {
            try
            {
                soundEffect.stop();
            }
            catch(SoundEffectException ex)
            {
                ManagedLog.w(LOG_TAG, "stop() Error stopping SoundEffect " + soundEffectName);

                ex.printStackTrace();
            }
        }
        else
        {
            ManagedLog.w(LOG_TAG, "stop() SoundEffect " + soundEffectName + " not in list");

            soundEffectStopped = false;
        }

        return soundEffectStopped;
    }

    /**
     * Asks the native side to stop its ring tone first, then stops the four STATE_SOUND effects.
     * Each stop has its own try block, so one failure does not leave the others running, and
     * fields nulled by dispose are skipped.
     */
    private void stopAllStateSounds()
    {
        ManagedLog.i(LOG_TAG, "stopAllStateSounds()");

        NativeSoundListener.onStopRingTone();

        if(effectProgressTone != null)
        {
            try
            {
                effectProgressTone.stop();
            }
            catch(SoundEffectException ex)
            {
                ManagedLog.w(LOG_TAG, "stopAllStateSounds() Error stopping " + effectProgressTone.getName());
                ex.printStackTrace();
            }
        }

        if(effectRingbackTone != null)
        {
            try
            {
                effectRingbackTone.stop();
            }
            catch(SoundEffectException ex)
            {
                ManagedLog.w(LOG_TAG, "stopAllStateSounds() Error stopping " + effectRingbackTone.getName());
                ex.printStackTrace();
            }
        }

        if(effectLocalHoldMusic != null)
        {
            try
            {
                effectLocalHoldMusic.stop();
            }
            catch(SoundEffectException ex)
            {
                ManagedLog.w(LOG_TAG, "stopAllStateSounds() Error stopping " + effectLocalHoldMusic.getName());
                ex.printStackTrace();
            }
        }

        if(effectRemoteHoldMusic != null)
        {
            try
            {
                effectRemoteHoldMusic.stop();
            }
            catch(SoundEffectException ex)
            {
                ManagedLog.w(LOG_TAG, "stopAllStateSounds() Error stopping " + effectRemoteHoldMusic.getName());
                ex.printStackTrace();
            }
        }
    }
}
