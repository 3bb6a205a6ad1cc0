package com.jalralio.qasemi.habibullahapp;

/**
 * Receives a track's tags on the main thread; info is null when the track has none.
 */
public interface InfoCallback {
    void onInfoLoaded(TrackInfo info);
}
