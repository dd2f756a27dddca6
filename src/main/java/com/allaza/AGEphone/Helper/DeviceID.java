/*
 * Provides a per-install identifier: a random UUID stored in a ".uuid" file under the app's
 * storage path and cached in a static field. The first call reads the file, or replaces its
 * contents with a new UUID when the file is missing or does not parse. Later calls return the
 * cached value.
 */
package com.allaza.AGEphone.Helper;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class DeviceID {
    private static final String LOG_TAG = "DeviceID";
    private static final String FILE_NAME_UUID = ".uuid";

    /**
     * An empty value means not yet loaded. It is reset to empty after a failure, so the next call
     * tries the file again.
     */
    private static String deviceId = "";

    /**
     * The method is synchronized so two threads cannot both find the cache empty and write
     * different UUIDs to the file.
     */
    public synchronized static String getOrGenerateDeviceId() {
        if(TextUtils.isEmpty(deviceId)) {
            final File file = new File(FileUtils.getStorageFilePath(), FILE_NAME_UUID);
            try {
                if(file.exists()){
                    deviceId = readUUID(file);
                    if (!checkFormatForUUID(deviceId)){
                        ManagedLog.w(LOG_TAG, "checkFormatForUUID() Invalid UUID from file. will be generate new UUID");
                        deviceId = writeUUID(file);
                    }
                } else {
                    deviceId = writeUUID(file);
                }
            } catch (Exception ex) {
                deviceId = "";
                ManagedLog.e(LOG_TAG, "getOrGenerateDeviceId() Failed getUUID message:" + ex.getMessage());
            }
        }

        return deviceId;
    }

    private static String readUUID(final File file) throws IOException {
        final RandomAccessFile in = new RandomAccessFile(file, "r");
        final byte[] bytes = new byte[(int)in.length()];

        in.readFully(bytes);
        in.close();

        // Decodes with the platform default charset, the same default that writeUUID encodes with,
        // so the ASCII UUID text round-trips.
        return new String(bytes);
    }

    private static String writeUUID(final File file) throws IOException {
        final FileOutputStream out = new FileOutputStream(file);
        final String id = UUID.randomUUID().toString();

        out.write(id.getBytes());
        out.close();

        return id;
    }

    /**
     * Any content that UUID.fromString rejects, including an empty file, returns false and
     * triggers a rewrite.
     */
    private static boolean checkFormatForUUID(String uuid){
        try{
            UUID.fromString(uuid);
            return true;
        } catch (IllegalArgumentException e){
            return false;
        }
    }
}
