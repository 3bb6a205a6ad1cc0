/*
 * Takes the result of a track-info lookup, fills the owner activity's info fields from the item
 * and the returned info, and then shows dialog 2.
 */
package com.jalralio.qasemi.habibullahapp;

final class TrackInfoLoadCallback
    implements InfoCallback
{

    final Audioplayer_1588661256_84325f9dd1 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audioplayer_1588661256_84325f9dd1 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info)
    {
        owner.removeDialog(3);
        Audioplayer_1588661256_84325f9dd1.cancelTrackInfoRequest(owner);
        owner.infoTitle = item.title;
        // A null info sets artist, album and genre to empty strings rather than null; the comment
        // is always blank.
        if(info != null)
        {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer_1588661256_84325f9dd1.updateTrackInfoDialog(owner);
        owner.infoRequested = true;
        // Unlike TrackDialogRunnable, the dialog is prepared only after the fields are filled and
        // updated.
        Audioplayer_1588661256_84325f9dd1.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
