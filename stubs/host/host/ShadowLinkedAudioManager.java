/*
 * Host stand-in (Robolectric shadow), not part of the app: a device has one audio state for all the
 * processes of an app. What one process of the phone app sets (speakerphone, mode, microphone mute,
 * stream volumes) is also set in the other over Link, so that each reads what the other set.
 */
package host;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowLinkedAudioManager extends ShadowAudioManager {

    @Implementation
    @Override
    protected void setSpeakerphoneOn(boolean on) {
        super.setSpeakerphoneOn(on);
        Link.audio("speakerphone", on ? 1 : 0, 0, 0);
    }

    @Implementation
    @Override
    protected void setMode(int mode) {
        super.setMode(mode);
        Link.audio("mode", mode, 0, 0);
    }

    @Implementation
    @Override
    protected void setMicrophoneMute(boolean mute) {
        super.setMicrophoneMute(mute);
        Link.audio("microphoneMute", mute ? 1 : 0, 0, 0);
    }

    @Implementation
    @Override
    protected void setStreamVolume(int streamType, int index, int flags) {
        super.setStreamVolume(streamType, index, flags);
        Link.audio("streamVolume", streamType, index, flags);
    }
}
