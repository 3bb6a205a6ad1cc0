package com.jalralio.qasemi.habibullahapp;

import android.app.Dialog;
import android.content.Intent;

/**
 * Player screen of Audioplayer_1588662012_0a42954dc0_PlaylistManager.
 */
public class Audioplayer_1588662012_0a42954dc0 extends AudioplayerScreen {
    /** The message of the last failed fetch. */
    String lastErrorMessage;
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsGenre;
    String detailsComment;
    String detailsDescription;
    /** True while dialog 2 holds the info of the item last long-pressed. */
    boolean detailsUpdated;

    /** Plays the track that was fetched for the item. */
    void play(AudioItem item, LoadedTrack track) {
        startPlaying(track);
    }

    /** Ends the info request that is running, as the details are now shown. */
    void showTrackDetailsAndInfo() {
        infoFetcher.cancel();
    }

    /** Sets dialog 2's icon from the current item's type. */
    void updateTypeIcon() {
        if (infoDialog != null && infoItem != null) {
            infoDialog.setIcon("stream".equals(infoItem.type)
                    ? android.R.drawable.ic_media_play : android.R.drawable.ic_lock_silent_mode_off);
        }
    }

    /** Builds dialog 2's text from the details fields. */
    void updateDetailsText() {
        setInfoText(detailsTitle, detailsArtist, detailsAlbum, detailsGenre, detailsComment, detailsDescription);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        if (id == 2) {
            updateTypeIcon();
        }
        return dialog;
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1588662012_0a42954dc0_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.example.audioplayer.PlaylistManager.extra.";
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1588662012_0a42954dc0_PlaylistManager.class;
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1588662012_0a42954dc0_PlaylistManager.getLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1588662012_0a42954dc0_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588662012_0a42954dc0_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackFetcher.TrackCallback trackCallback(AudioItem item) {
        return new Audioplayer_1588662012_0a42954dc0$16(this, item);
    }

    @Override
    InfoCallback infoCallback(AudioItem item) {
        return new Audioplayer_1588662012_0a42954dc0$17(this, item);
    }

    @Override
    Runnable noInfoRunnable(AudioItem item) {
        return new Audioplayer_1588662012_0a42954dc0$18(this, item);
    }

    @Override
    Runnable infoErrorRunnable() {
        return new Audioplayer_1588662012_0a42954dc0$19(this);
    }

    @Override
    void clearInfoShown() {
        detailsUpdated = false;
    }
}
