/*
 * Forwards a fetched track, with its item, to the owner's handleLoadedTrack, and keeps an error
 * message only for error codes -1 and -3.
 */
package com.jalralio.qasemi.habibullahapp;

final class ItemTrackCallback implements TrackFetcher.TrackCallback {
    final Audioplayer_1588661711_f7d85ab9f6 owner;
    final AudioItem                         item;

    ItemTrackCallback(Audioplayer_1588661711_f7d85ab9f6 owner, AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack track) {
        Audioplayer_1588661711_f7d85ab9f6.handleLoadedTrack(owner, item, track);
    }

    @Override
    public final void onError(String exceptionMessage, int exceptionCode) {
        // Any other code leaves trackErrorMessage unchanged.
        switch (exceptionCode) {
            case -3:
            case -1:
                owner.trackErrorMessage = exceptionMessage;
                break;
        }
    }
}
