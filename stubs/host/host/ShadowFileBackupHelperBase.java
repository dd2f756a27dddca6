/*
 * Host stand-in (Robolectric shadow, start and tests), not part of the app: the native part of the
 * framework's file and shared preferences backup helpers, which Robolectric lacks. A backup writes each
 * named file whole as one entity (its key, its bytes) to the backup data (Robolectric keeps the
 * entities); a restore writes an entity's bytes back to its file. The host keeps no state between
 * backups, so each backup is a full one.
 */
package host;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
public class ShadowFileBackupHelperBase {

    @Implementation
    protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState, String[] files, String[] keys) throws IOException {
        for (int i = 0; i < files.length; i++) {
            File file = new File(files[i]);
            // A missing file is only skipped; no deletion entity is written for it. The
            // framework's helper records a file that has vanished since the old state as deleted.
            if (file.exists()) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                data.writeEntityHeader(keys[i], bytes.length);
                data.writeEntityData(bytes, bytes.length);
            }
        }
    }

    @Implementation
    protected boolean writeFile(File file, BackupDataInputStream in) throws IOException {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[in.size()];
        for (int read = 0, count = 0; read < bytes.length && count >= 0; read += count) {
            count = in.read(bytes, read, bytes.length - read);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return true;
    }

    @Implementation
    protected void writeNewStateDescription(ParcelFileDescriptor fd) {
    }
}
