/*
 * Plays a ringtone chosen by URI string on the main looper and keeps it sounding until stopped.
 * play() and stop() only post work to a main-looper Handler, so playInternal() and stopInternal()
 * run one after another in posting order. Resolving a URI string falls back through
 * getRingtoneInfoOrDefault() and getDefaultRingtoneInfo() to the system default, and failures end
 * in an empty RingtoneInfo rather than an exception. A 2000 ms timer started with each tone
 * re-plays it when it has finished, and a broadcast is sent when a tone starts and when it is
 * stopped.
 */
package com.allaza.AGEphone.Service;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.HandlerBasedTimer;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.OnHandlerBasedTimerUpdatedListener;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;

import java.util.Locale;

public class RingTonePlayer implements OnHandlerBasedTimerUpdatedListener
{
    private static final String LOG_TAG = "RingTonePlayer";

    /**
     * Bound to the main looper in the constructor, so every posted play and stop runs on the main
     * thread.
     */
    private Handler handler;

    /**
     * Never null: starts as an empty RingtoneInfo and is replaced only in playInternal() when a
     * new tone actually starts.
     */
    private RingtoneInfo currentRingtoneInfo;

    /**
     * True from a successful start until stopInternal(), even while the timer waits to replay the
     * tone, which isPlaying() alone would miss.
     */
    private boolean ringing = false;

    private static final int RINGTONE_PLAY_INTERVAL = 2000;
    /**
     * Restarted on each play and stopped on each stop; its callback relies on currentRingtoneInfo
     * to know which tone to replay.
     */
    private final HandlerBasedTimer timer = new HandlerBasedTimer(RINGTONE_PLAY_INTERVAL);

    public RingTonePlayer()
    {
        currentRingtoneInfo = new RingtoneInfo();
        handler = new Handler(Looper.getMainLooper());
        timer.setOnHandlerBasedTimerListener(this);
    }

    public boolean isPlaying()
    {
        // Reports only whether the tone is audible now, so it turns false in the gap between the
        // tone ending and the timer replaying it.
        return (currentRingtoneInfo.ringtoneOrNull != null) && (currentRingtoneInfo.ringtoneOrNull.isPlaying());
    }

    // Wraps RingtoneManager calls so that any exception yields null instead of propagating.
    public static class SafeRingtoneManager
    {
        private static final String LOG_TAG = "SafeRintoneManager";

        public static Uri getDefaultUriOrNull(int type)
        {
            Uri uri = null;

            try
            {
                uri = RingtoneManager.getDefaultUri(type);
            }
            catch (Exception e)
            {
                ManagedLog.w(LOG_TAG, "Error in RingtoneManager.getDefaultUri(): " + e.getMessage());
            }

            return uri;
        }

        public static Uri getActualDefaultRingtoneUriOrNull(Context context, int type)
        {
            Uri uri = null;

            try
            {
                uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            }
            catch (Exception e)
            {
                ManagedLog.w(LOG_TAG, "Error in RingtoneManager.getActualDefaultRingtoneUri(): " + e.getMessage());
            }

            return uri;
        }

        public static Uri getValidRingtoneUriOrNull(Context context)
        {
            Uri uri = null;

            try
            {
                uri = RingtoneManager.getValidRingtoneUri(context);
            }
            catch (Exception e)
            {
                ManagedLog.w(LOG_TAG, "Error in RingtoneManager.getValidRingtoneUri(): " + e.getMessage());
            }

            return uri;
        }

        public static Ringtone getRingtoneOrNull(Context context, Uri ringtoneUri)
        {
            Ringtone ringtone = null;

            try
            {
                ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
            }
            catch (Exception e)
            {
                ManagedLog.w(LOG_TAG, "Error in RingtoneManager.getRingtone(): " + e.getMessage());
            }

            return ringtone;
        }
    }

    /**
     * Immutable result of a ringtone lookup; constructors are private, so only the outer class
     * builds instances, and ringtoneOrNull is null for the empty instance.
     */
    public static class RingtoneInfo
    {
        private final String title;
        private final Uri uri;
        private final Ringtone ringtoneOrNull;

        private RingtoneInfo()
        {
            this.title = "";
            this.uri = Uri.EMPTY;
            this.ringtoneOrNull = null;
        }

        /**
         * Null title and URI become "" and Uri.EMPTY, so getUri().equals() in playInternal() never
         * needs a null check.
         */
        private RingtoneInfo(String title, Uri uri, Ringtone ringtone)
        {
            this.title = title == null ? "" : title;
            this.uri = uri == null ? Uri.EMPTY : uri;
            this.ringtoneOrNull = ringtone;
        }

        public String getTitle()
        {
            return title;
        }

        public Uri getUri()
        {
            return uri;
        }

        @Override
        public String toString()
        {
            return String.format(Locale.US, "RingtoneInfo(title = %s, uri = %s)", title, uri.toString());
        }
    }

    /**
     * Tries three sources in turn, each only if the previous gave no playable Ringtone:
     * getDefaultUri(), then getActualDefaultRingtoneUri(), then getValidRingtoneUri(). Because
     * defaultRingtoneUri is overwritten at each step, the URI kept is the one that last produced
     * the tone, so title, URI and Ringtone stay consistent.
     */
    public static RingtoneInfo getDefaultRingtoneInfo()
    {
        Ringtone defaultRingtone = null;
        Uri defaultRingtoneUri = SafeRingtoneManager.getDefaultUriOrNull(RingtoneManager.TYPE_RINGTONE);

        RingtoneInfo result;

        Context context = ApplicationBase.getContext();

        if (context != null)
        {
            if (defaultRingtoneUri != null)
            {
                defaultRingtone = SafeRingtoneManager.getRingtoneOrNull(context, defaultRingtoneUri);
            }
            else
            {
                ManagedLog.d(LOG_TAG, "getDefaultRingtoneInfo() No default ringtone uri.");
            }

            if (defaultRingtone == null)
            {
                ManagedLog.d(LOG_TAG, "getDefaultRingtoneInfo() No ringtone found for getDefaultRingtoneUri(), trying alternatives...");
                defaultRingtoneUri = SafeRingtoneManager.getActualDefaultRingtoneUriOrNull(context, RingtoneManager.TYPE_RINGTONE);

                if (defaultRingtoneUri != null)
                {
                    defaultRingtone = SafeRingtoneManager.getRingtoneOrNull(context, defaultRingtoneUri);
                }
                else
                {
                    ManagedLog.d(LOG_TAG, "getDefaultRingtoneInfo() No actual default ringtone uri.");
                }

                if (defaultRingtone == null)
                {
                    ManagedLog.d(LOG_TAG, "getDefaultRingtoneInfo() No ringtone found for getActualDefaultRingtoneUri(), trying alternatives...");
                    defaultRingtoneUri = SafeRingtoneManager.getValidRingtoneUriOrNull(context);

                    if (defaultRingtoneUri != null)
                    {
                        defaultRingtone = SafeRingtoneManager.getRingtoneOrNull(context, defaultRingtoneUri);
                    }
                    else
                    {
                        ManagedLog.d(LOG_TAG, "getDefaultRingtoneInfo() No valid ringtone uri.");
                    }

                }
            }

            // Both must be set; a URI whose Ringtone lookup failed gives the empty info rather
            // than a half-filled one.
            if ((defaultRingtoneUri != null) && (defaultRingtone != null))
            {
                result = new RingtoneInfo(defaultRingtone.getTitle(context), defaultRingtoneUri, defaultRingtone);
            }
            else
            {
                ManagedLog.w(LOG_TAG, "getDefaultRingtoneInfo() No default ringtone was found.");
                result = new RingtoneInfo();
            }
        }
        else
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "No context.");
            result = new RingtoneInfo();
        }

        return result;
    }

    /**
     * Returns null both for the two reserved names and for empty input, which callers treat as a
     * request for the default ringtone.
     */
    private static Uri getRingtoneUriOrNull(String uriString)
    {
        ManagedLog.v(LOG_TAG, "getRingtoneUriOrNUll() uriString = " + uriString);

        Uri uri = null;

        if (TextUtils.equals("DefaultRingTone0", uriString) || TextUtils.equals("DefaultRingTone1", uriString))
        {
            ManagedLog.w(LOG_TAG, "getRingtoneUriOrNUll() uriString was matched to \"DefaultRingTone0\" or \"DefaultRingTone1\", use default ringtone uri");
        }
        else
        {
            if (TextUtils.isEmpty(uriString))
            {
                ManagedLog.w(LOG_TAG, "getRingtoneUriOrNUll() URI is empty.");
            }
            else
            {
                uri = Uri.parse(uriString);
            }

            // Also reached when uriString was empty, so that case logs twice.
            if (uri == null)
            {
                ManagedLog.w(LOG_TAG, "getRingtoneUriOrNUll() Could not parse Uri for RingTone");
            }
        }

        return uri;
    }

    /**
     * Example: "DefaultRingTone0" gives a null URI and so the default ringtone info; a parsable
     * URI whose Ringtone cannot be obtained also falls back to the default.
     */
    public static RingtoneInfo getRingtoneInfoOrDefault(String uriString)
    {
        ManagedLog.v(LOG_TAG, "getRingtoneInfoOrDefault() uriString = " + uriString);

        RingtoneInfo result;

        Context context = ApplicationBase.getContext();

        if (context != null)
        {
            Uri uri = getRingtoneUriOrNull(uriString);

            if (uri == null)
            {
                ManagedLog.w(LOG_TAG, "getRingtoneInfo() Could not parse ringtone uri. Will retrieve default ringtone instead.");
                result = getDefaultRingtoneInfo();
            }
            else
            {
                Ringtone ringtone = SafeRingtoneManager.getRingtoneOrNull(context, uri);

                if (ringtone == null)
                {
                    ManagedLog.w(LOG_TAG, "getRingtoneInfo() Could not find ringtone. Will retrieve default ringtone instead.");
                    result = getDefaultRingtoneInfo();
                }
                else
                {
                    result = new RingtoneInfo(ringtone.getTitle(context), uri, ringtone);
                }
            }
        }
        else
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "No context.");
            result = new RingtoneInfo();
        }

        return result;
    }

    /**
     * Returns at once; lookup and playback happen later on the main looper, so callers must not
     * expect isPlaying() to be true right after this.
     */
    public void play(final String uriString)
    {
        ManagedLog.i(LOG_TAG, "play() Uri = " + uriString);

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                playInternal(uriString);
            }
        });
    }

    private void playInternal(String uriString)
    {
        ManagedLog.i(LOG_TAG, "playInternal() Uri = " + uriString);

        RingtoneInfo nextRingtoneInfo = getRingtoneInfoOrDefault(uriString);

        // Re-requesting the same URI while it sounds is ignored, so repeated incoming-call events
        // do not restart the tone. If the same URI is requested in the silent gap before the timer
        // replays it, isPlaying() is false and the tone restarts.
        if (nextRingtoneInfo.getUri().equals(currentRingtoneInfo.getUri()) && isPlaying())
        { // trying to play the same ringtone
            ManagedLog.v(LOG_TAG, "playInternal() the requested ringtone is already playing, will skip.");
        }
        else
        {
            Ringtone nextRingtone = nextRingtoneInfo.ringtoneOrNull;

            // When even the default lookup failed, the current tone is left running and no
            // broadcast is sent.
            if (nextRingtone != null)
            {
                // Must come before currentRingtoneInfo is replaced, otherwise the old Ringtone
                // would be lost and keep playing, and its stop broadcast would not precede the new
                // play broadcast.
                stopInternal(); // stop any ringtone that is associated with the current RingtonePlayer

                currentRingtoneInfo = nextRingtoneInfo;
                // Uses the ring stream, so the ringer volume and mode settings apply rather than
                // media volume.
                nextRingtone.setStreamType(AudioManager.STREAM_RING);
                nextRingtone.play();
                timer.start();
                ringing = true;

                Context context = ApplicationBase.getContext();
                if (context != null)
                {
                    ServiceEventIntent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_SOUND_PLAY_RINGTONE);
                    context.sendBroadcast(intent);
                }
                else
                {
                    ManagedLog.w(LOG_TAG, "playInternal() No context.");
                }
            }
            else
            {
                ManagedLog.w(LOG_TAG, "playInternal() No next ringtone.");
            }
        }
    }

    /**
     * Posted through the same handler as play(), so a stop() called after play() always runs after
     * that play has taken effect.
     */
    public void stop()
    {
        ManagedLog.i(LOG_TAG, "stop()");

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                stopInternal();
            }
        });
    }

    /**
     * The timer is stopped first so no later tick can replay the tone. currentRingtoneInfo is
     * kept, so isPlaying() turns false afterwards. The stop broadcast is sent if the tone is
     * audible or was started and not yet stopped, including the gap between replays.
     */
    private void stopInternal()
    {
        ManagedLog.i(LOG_TAG, "stopInternal()");

        Ringtone ringtone = currentRingtoneInfo.ringtoneOrNull;

        timer.stop();

        if (ringtone != null && (ringtone.isPlaying() || ringing))
        {
            ringing = false;
            ringtone.stop();

            Context context = ApplicationBase.getContext();
            if (context != null)
            {
                ServiceEventIntent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_SOUND_STOP_RINGTONE);
                context.sendBroadcast(intent);
            }
            else
            {
                ManagedLog.w(LOG_TAG, "playInternal() No context.");
            }
        }
    }

    @Override
    public void onHandlerBasedTimerUpdated(HandlerBasedTimer handlerBasedTimer)
    {
        ManagedLog.i(LOG_TAG, "onHandlerBasedTimerUpdated() playing RingTone");

        Ringtone ringtone = currentRingtoneInfo.ringtoneOrNull;

        if ((ringtone != null) && (!ringtone.isPlaying()))
        {
            ringtone.play();
        }
    }
}
