/*
 * Host stand-in (Robolectric), not part of the app: the device's media player. Robolectric's player
 * plays only data sources that it has media info for; this tells it each source's length as a device
 * reads it from the sound: a WAV sound (the app's assets and raw resources, or a file) from its
 * header (also a file: URI's), and the device's own sounds (its default ringtone, content: URIs) as the host's plain tone.
 */
package host;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class HostMediaPlayer {

    /** The host's plain tone, which stands for the device's own sounds. */
    private static final int TONE_MILLIS = 2000;

    private HostMediaPlayer() {
    }

    static void install() {
        // a sound handed over as a file descriptor is known by its length, read when it is handed over
        DataSource.setFileDescriptorTransform((fd, offset) -> "sound " + wavMillis(fd, offset) + " " + fd + "@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = ReflectionHelpers.getField(source, "dataSource");
            if (name.startsWith("file:")) {
                name = android.net.Uri.parse(name).getPath();
            }
            int millis = -1;
            if (name.startsWith("sound ")) {
                millis = Integer.parseInt(name.split(" ")[1]);
            } else if (name.startsWith("content:")) {
                // Every content: URI gets the same 2000 ms, whatever sound it names, where a
                // device reads that sound's own length.
                millis = TONE_MILLIS;
            } else if (new File(name).isFile()) {
                try (FileInputStream in = new FileInputStream(name)) {
                    millis = wavMillis(in.getFD(), 0);
                } catch (IOException e) {
                    millis = -1;
                }
            }
            return millis < 0 ? null : new MediaInfo(millis, 0);
        });
    }

    /** The length of the WAV sound at this offset of the file (from its header), or -1 if it isn't one. */
    private static int wavMillis(FileDescriptor fd, long offset) {
        try {
            FileChannel file = new FileInputStream(fd).getChannel(); // not closed: the descriptor stays the player's
            ByteBuffer header = ByteBuffer.allocate(512);
            file.read(header, offset);
            return wavMillis(java.util.Arrays.copyOf(header.array(), header.position()));
        } catch (IOException e) {
            return -1;
        }
    }

    /** The length of the WAV sound that these bytes start with (from its header), or -1 if they aren't one. */
    public static int wavMillis(byte[] sound) {
        ByteBuffer header = ByteBuffer.wrap(sound).order(ByteOrder.LITTLE_ENDIAN);
        // Only the first 512 bytes are searched, so a WAV whose data chunk starts later gives -1
        // here, where a real player still finds its length.
        header.position(Math.min(sound.length, 512));
        if (header.position() < 12 || header.getInt(0) != 0x46464952 || header.getInt(8) != 0x45564157) { // RIFF, WAVE
            return -1;
        }
        long bytesPerSecond = 0;
        for (int chunk = 12; chunk + 8 <= header.position(); chunk += 8 + header.getInt(chunk + 4)) {
            if (header.getInt(chunk) == 0x20746d66) { // "fmt "
                bytesPerSecond = header.getInt(chunk + 16);
            } else if (header.getInt(chunk) == 0x61746164 && bytesPerSecond > 0) { // "data"
                return (int) ((header.getInt(chunk + 4) & 0xffffffffL) * 1000 / bytesPerSecond);
            }
        }
        return -1;
    }
}
