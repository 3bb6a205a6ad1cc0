/*
 * Plays one track at a time from a location, using a MediaPlayer owned by the service, and keeps
 * in a static field the playlist that playback comes from. play starts the service with the
 * location. Each start that carries a location discards any current player and prepares a new one
 * asynchronously, and playback starts once it is prepared. The service cannot be bound.
 */
package com.jalralio.qasemi.habibullahapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the track whose location it is started with. The playlist managers tell it which
 * playlist playback comes from.
 */
public class AudioService extends Service {
    static final String EXTRA_LOCATION = "com.jalralio.qasemi.habibullahapp.AudioService.extra.LOCATION";

    /** The playlist that playback comes from. */
    static volatile Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** Forgets the old playlist when it is the one held. */
    static void onPlaylistExpanded(Playlist old) {
        // The check compares references, so only that exact object is forgotten and a different
        // playlist already held stays.
        if (playlist == old) {
            playlist = null;
        }
    }

    static void play(Context context, String location) {
        context.startService(new Intent(context, AudioService.class).putExtra(EXTRA_LOCATION, location));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String location = intent != null ? intent.getStringExtra(EXTRA_LOCATION) : null;
        if (location != null) {
            // Releasing first keeps at most one player alive and stops the previous track.
            releasePlayer();
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            try {
                player.setDataSource(location);
                // prepareAsync returns at once, and the listener set above starts playback when
                // preparation ends.
                player.prepareAsync();
            } catch (IOException e) {
                Log.e("AudioService", "Unable to play " + location, e);
                releasePlayer();
            }
        }
        // A killed service is not recreated until play starts it again.
        return START_NOT_STICKY;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
