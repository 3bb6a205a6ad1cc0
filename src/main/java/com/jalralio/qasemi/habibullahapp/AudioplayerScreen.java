package com.jalralio.qasemi.habibullahapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

/**
 * What the four player screens share: the track list, the playlist's load (or first expansion)
 * through the screen's own PlaylistManager, the tap that plays a track and the long press that
 * shows its info in dialog 2 (dialog 3 while it loads).
 */
abstract class AudioplayerScreen extends Activity {
    RecyclerView list;
    TrackListAdapter adapter;
    final TrackFetcher trackFetcher = new TrackFetcher();
    final TrackFetcher infoFetcher = new TrackFetcher();
    /** The item last long-pressed. */
    AudioItem infoItem;
    /** Dialog 2's text. */
    String infoText = "";
    /** Dialog 2, once it has been created. */
    AlertDialog infoDialog;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                setCurrentPlaylist(new Playlist.PlaylistBuilder(getClass().getSimpleName(), getTitle().toString()).build());
                String extra = extraPrefix();
                startService(new Intent(actionPrefix() + "action.EXPAND", null, AudioplayerScreen.this, managerClass())
                        .putExtra(extra + "FILES_RES_ID", R.array.builtin_track_files)
                        .putExtra(extra + "TITLES_RES_ID", R.array.builtin_track_titles)
                        .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.builtin_track_descriptions)
                        .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.builtin_track_types)
                        .putExtra(extra + "FILENAME", playlistFilename())
                        .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
            } else {
                adapter.setPlaylist(currentPlaylist());
            }
        }
    };

    /** The start of the manager's action and broadcast names. */
    abstract String actionPrefix();

    /** The start of the manager's extra names. */
    abstract String extraPrefix();

    abstract Class<?> managerClass();

    abstract Intent loadIntent(String filename);

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract TrackFetcher.TrackCallback trackCallback(AudioItem item);

    abstract InfoCallback infoCallback(AudioItem item);

    abstract Runnable noInfoRunnable(AudioItem item);

    abstract Runnable infoErrorRunnable();

    /** Tells the screen that dialog 2 no longer holds current info. */
    abstract void clearInfoShown();

    String playlistFilename() {
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new TrackListAdapter(this);
        list.setAdapter(adapter);
        setContentView(list);
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(loadIntent(playlistFilename()));
    }

    void playTrack(AudioItem item) {
        trackFetcher.fetchTrack(item, trackCallback(item));
    }

    void showTrackInfo(AudioItem item) {
        infoItem = item;
        clearInfoShown();
        showDialog(3);
        infoFetcher.fetchInfo(item, infoCallback(item), noInfoRunnable(item), infoErrorRunnable());
    }

    /** Plays the track that a fetch reached. */
    void startPlaying(LoadedTrack track) {
        AudioService.play(this, track.location);
    }

    /** Makes dialog 2's text of the given lines, one line each, and puts it into dialog 2 when it exists. */
    void setInfoText(String... lines) {
        infoText = TextUtils.join("\n", lines);
        refreshInfoDialog();
    }

    /** Puts the current text into dialog 2 when it exists. */
    void refreshInfoDialog() {
        if (infoDialog != null) {
            infoDialog.setMessage(infoText);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            infoDialog = new AlertDialog.Builder(this).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            return infoDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        trackFetcher.cancel();
        infoFetcher.cancel();
        super.onDestroy();
    }
}
