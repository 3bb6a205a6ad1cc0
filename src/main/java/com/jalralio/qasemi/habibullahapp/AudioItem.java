package com.jalralio.qasemi.habibullahapp;

/**
 * One track of a playlist. The type is "audio" for a file whose tags can be read, or "stream" for
 * live audio without tags.
 */
public class AudioItem {
    public final String location;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
