/*
 * Takes the track info result for one item and fills the owner's info fields, using empty strings
 * for artist, album and genre when the result is null, then shows dialog 2.
 */
package com.jalralio.qasemi.habibullahapp;

final class ItemInfoCallback implements InfoCallback {
    final Audioplayer_1588661711_f7d85ab9f6 owner;
    final AudioItem                         item;

    ItemInfoCallback(Audioplayer_1588661711_f7d85ab9f6 owner, AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        owner.removeDialog(3);
        Audioplayer_1588661711_f7d85ab9f6.cancelTrackInfoRequest(owner);
        owner.infoTitle = item.title;
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // The comment is cleared and the path comes from the item whether or not info arrived.
        owner.infoComment = "";
        owner.infoPath = item.location;
        Audioplayer_1588661711_f7d85ab9f6.updateTrackInfoDialog(owner);
        owner.trackInfoShown = true;
        // The dialog is prepared only after the fields are written and the shown flag is set.
        Audioplayer_1588661711_f7d85ab9f6.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
