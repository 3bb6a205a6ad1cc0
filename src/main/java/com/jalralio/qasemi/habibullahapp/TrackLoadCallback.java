/*
 * Passes a loaded track and its audio item to the owner's handleLoadedTrack; on an error, it keeps
 * the message only for codes -3 and -1.
 */
package com.jalralio.qasemi.habibullahapp;

final class TrackLoadCallback implements TrackFetcher.TrackCallback
{
    final Audioplayer_1588661256_84325f9dd1 owner;
    final AudioItem item;

    TrackLoadCallback(Audioplayer_1588661256_84325f9dd1 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack track)
    {
        Audioplayer_1588661256_84325f9dd1.handleLoadedTrack(owner, item, track);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Any other code is ignored, so statusMessage keeps its earlier value.
        if ((code == -3) || (code == -1))
            owner.statusMessage = message;
    }
}
