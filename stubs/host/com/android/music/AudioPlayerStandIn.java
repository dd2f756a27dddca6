/*
 * Stand-in for the device's audio player (the screen for ACTION_VIEW of audio/* files; start only,
 * registered with the package manager by the start): plays the file through the device's media player
 * (host.HostMediaPlayer), prints its name and length, and closes when it has played.
 */
package com.android.music;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;

public class AudioPlayerStandIn extends Activity {

    private final MediaPlayer player = new MediaPlayer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Audio player");
        TextView shown = new TextView(this);
        setContentView(shown);
        try {
            player.setDataSource(this, getIntent().getData());
            player.prepare();
        } catch (IOException | RuntimeException e) {
            System.out.println("host: audio player: " + getIntent().getData() + " can't be played (" + e + ")");
            finish();
            return;
        }
        String playing = getIntent().getData().getLastPathSegment() + " (" + player.getDuration() / 1000.0 + " s)";
        shown.setText(playing);
        System.out.println("host: audio player plays " + playing);
        player.setOnCompletionListener(done -> finish());
        player.start();
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
