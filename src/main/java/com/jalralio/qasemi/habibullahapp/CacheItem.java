package com.jalralio.qasemi.habibullahapp;

/**
 * One track of the audio cache: its key (the track's URI), the path of its downloaded file, and
 * how far its download has come.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String key;
    public String path;
    public Status status;
    public int progress;
    public boolean downloaded;

    /** An item with nothing set. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
