/*
 * Fills the owner activity's track-info fields from the audio item alone, leaving artist, album,
 * genre and comment blank, then shows dialog 2; dialog 3 and any pending info request are cleared
 * first.
 */
package com.jalralio.qasemi.habibullahapp;

final class TrackDialogRunnable
    implements Runnable
{

    final Audioplayer_1588661256_84325f9dd1 owner;
    final AudioItem item;

    TrackDialogRunnable(Audioplayer_1588661256_84325f9dd1 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1588661256_84325f9dd1.cancelTrackInfoRequest(owner);
        Audioplayer_1588661256_84325f9dd1.prepareTrackInfoDialog(owner);
        // Fields are set after prepareTrackInfoDialog and before updateTrackInfoDialog, so the
        // update sees the new values.
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer_1588661256_84325f9dd1.updateTrackInfoDialog(owner);
        owner.infoRequested = true;
        owner.showDialog(2);
    }
}
