package com.jalralio.qasemi.habibullahapp;

import android.content.Intent;

/**
 * Player screen of Audioplayer_1588661711_f7d85ab9f6_PlaylistManager.
 */
public class Audioplayer_1588661711_f7d85ab9f6 extends AudioplayerScreen {
    /** The message of the last failed fetch. */
    String trackErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /** True while dialog 2 holds the info of the item last long-pressed. */
    boolean trackInfoShown;

    /** Plays the track that was fetched for the item. */
    static void handleLoadedTrack(Audioplayer_1588661711_f7d85ab9f6 activity, AudioItem item, LoadedTrack track) {
        activity.startPlaying(track);
    }

    /** Ends the info request that is running. */
    static void cancelTrackInfoRequest(Audioplayer_1588661711_f7d85ab9f6 activity) {
        activity.infoFetcher.cancel();
    }

    /** Puts the current text into dialog 2 when it exists. */
    static void prepareTrackInfoDialog(Audioplayer_1588661711_f7d85ab9f6 activity) {
        activity.refreshInfoDialog();
    }

    /** Builds dialog 2's text from the info fields. */
    static void updateTrackInfoDialog(Audioplayer_1588661711_f7d85ab9f6 activity) {
        activity.setInfoText(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre,
                activity.infoComment, activity.infoPath);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1588661711_f7d85ab9f6_PlaylistManager.getKeyPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.";
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1588661711_f7d85ab9f6_PlaylistManager.class;
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1588661711_f7d85ab9f6_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1588661711_f7d85ab9f6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588661711_f7d85ab9f6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackFetcher.TrackCallback trackCallback(AudioItem item) {
        return new ItemTrackCallback(this, item);
    }

    @Override
    InfoCallback infoCallback(AudioItem item) {
        return new ItemInfoCallback(this, item);
    }

    @Override
    Runnable noInfoRunnable(AudioItem item) {
        return new ShowItemRunnable(this, item);
    }

    @Override
    Runnable infoErrorRunnable() {
        return new UnableToGetTrackInfoToast(this);
    }

    @Override
    void clearInfoShown() {
        trackInfoShown = false;
    }
}
