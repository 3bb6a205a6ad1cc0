package com.jalralio.qasemi.habibullahapp;

import android.content.Intent;

/**
 * Player screen of Audioplayer_1588661256_84325f9dd1_PlaylistManager.
 */
public class Audioplayer_1588661256_84325f9dd1 extends AudioplayerScreen {
    /** The message of the last failed fetch. */
    String statusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /** True while dialog 2 holds the info of the item last long-pressed. */
    boolean infoRequested;

    /** Plays the track that was fetched for the item. */
    static void handleLoadedTrack(Audioplayer_1588661256_84325f9dd1 activity, AudioItem item, LoadedTrack track) {
        activity.startPlaying(track);
    }

    /** Ends the info request that is running. */
    static void cancelTrackInfoRequest(Audioplayer_1588661256_84325f9dd1 activity) {
        activity.infoFetcher.cancel();
    }

    /** Puts the current text into dialog 2 when it exists. */
    static void prepareTrackInfoDialog(Audioplayer_1588661256_84325f9dd1 activity) {
        activity.refreshInfoDialog();
    }

    /** Builds dialog 2's text from the info fields. */
    static void updateTrackInfoDialog(Audioplayer_1588661256_84325f9dd1 activity) {
        activity.setInfoText(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre,
                activity.infoComment, activity.infoLocation);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1588661256_84325f9dd1_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.";
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1588661256_84325f9dd1_PlaylistManager.class;
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1588661256_84325f9dd1_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1588661256_84325f9dd1_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588661256_84325f9dd1_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackFetcher.TrackCallback trackCallback(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    InfoCallback infoCallback(AudioItem item) {
        return new TrackInfoLoadCallback(this, item);
    }

    @Override
    Runnable noInfoRunnable(AudioItem item) {
        return new TrackDialogRunnable(this, item);
    }

    @Override
    Runnable infoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    void clearInfoShown() {
        infoRequested = false;
    }
}
