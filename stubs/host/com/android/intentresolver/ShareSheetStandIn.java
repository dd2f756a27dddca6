/*
 * Stand-in for the device's share sheet (the screen for ACTION_CHOOSER; start only, registered with the
 * package manager by the start): no app here takes what is shared, so it prints what is shared (its
 * title, the subject, the text, and each attached file with its size), then closes.
 */
package com.android.intentresolver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ShareSheetStandIn extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent shared = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("host: share sheet \"" + getIntent().getCharSequenceExtra(Intent.EXTRA_TITLE) + "\"");
        System.out.println("host: subject: " + shared.getStringExtra(Intent.EXTRA_SUBJECT));
        System.out.println("host: text: " + shared.getCharSequenceExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> files = Intent.ACTION_SEND_MULTIPLE.equals(shared.getAction())
                ? shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM) : new ArrayList<>();
        if (Intent.ACTION_SEND.equals(shared.getAction()) && shared.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            files.add(shared.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        for (Uri file : files == null ? new ArrayList<Uri>() : files) {
            long size = 0;
            try (InputStream in = getContentResolver().openInputStream(file)) {
                for (int read = in.read(new byte[8192]); read >= 0; read = in.read(new byte[8192])) {
                    size += read;
                }
                System.out.println("host: file: " + file.getLastPathSegment() + " (" + size + " bytes)");
            } catch (IOException | RuntimeException e) {
                System.out.println("host: file: " + file + " can't be read (" + e + ")");
            }
        }
        finish();
    }
}
