/*
 * Shows the track info dialog for an item with only its title and location filled in, and clears
 * artist, album, genre and comment.
 */
package com.jalralio.qasemi.habibullahapp;

final class ShowItemRunnable implements Runnable {
    final Audioplayer_1588661711_f7d85ab9f6 owner;
    final AudioItem                         item;

    ShowItemRunnable(Audioplayer_1588661711_f7d85ab9f6 owner, AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1588661711_f7d85ab9f6.cancelTrackInfoRequest(owner);
        // Unlike ItemInfoCallback, the dialog is prepared here before the fields are written, and
        // no fetched info is used.
        Audioplayer_1588661711_f7d85ab9f6.prepareTrackInfoDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.location;
        Audioplayer_1588661711_f7d85ab9f6.updateTrackInfoDialog(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
