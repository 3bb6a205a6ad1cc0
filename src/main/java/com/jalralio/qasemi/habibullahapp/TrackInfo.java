/*
 * Holds the four tag strings of one track; they are set once in the constructor and read through
 * public final fields.
 */
package com.jalralio.qasemi.habibullahapp;

/**
 * The tags of an audio track.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    public TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
