package com.jalralio.qasemi.habibullahapp;

/**
 * A track that TrackFetcher reached: the playable location after redirects.
 */
public class LoadedTrack {
    public final String location;

    public LoadedTrack(String location) {
        this.location = location;
    }
}
