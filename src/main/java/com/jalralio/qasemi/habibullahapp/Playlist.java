/*
 * Holds one playlist as an immutable value, plus two helpers that produce it: PlaylistFile writes
 * it to and reads it from a JSON file, and PlaylistBuilder assembles it from parallel string
 * arrays. Both helpers keep a volatile state that another thread may set to CANCELLED; their work
 * checks it between steps and, once it is set, stops without reaching DONE. PlaylistFile has no
 * cancel method, so its public state field is set to CANCELLED directly.
 */
package com.jalralio.qasemi.habibullahapp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks with its metadata. PlaylistFile saves and loads it, PlaylistBuilder makes
 * it from string arrays.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String description;
    public final String imageUrl;
    public final String author;
    public final String category;
    public final List<AudioItem> tracks;

    Playlist(String id, String title, String description, String imageUrl, String author,
             String category, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.author = author;
        this.category = category;
        // The tracks are copied and wrapped, so later changes to the caller's list, such as a
        // builder adding more, do not reach this playlist, and the playlist itself cannot be
        // changed.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file. A filename without a folder is taken
     * in the app's files folder. Setting state to CANCELLED while it works stops it.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so a CANCELLED written by another thread is seen by the checks inside load and
         * save.
         */
        public volatile FileState state = FileState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** True when the content could not be read as a playlist. */
        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        /**
         * Returns the playlist given to the constructor or set by the last successful load; null
         * for a new PlaylistFile with nothing loaded.
         */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        private static File fileOf(Context context, String filename) {
            File file = new File(filename);
            // "list.json" has no parent and so resolves inside getFilesDir(), while
            // "/sdcard/list.json" is used as given.
            return file.getParent() == null ? new File(context.getFilesDir(), filename) : file;
        }

        /** Moves on to the next state unless the work was cancelled meanwhile. */
        private synchronized boolean moveTo(FileState next) {
            // CANCELLED is final here: once it is set, no later moveTo call changes the state.
            if (state == FileState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        public void load(Context context, String filename) throws IOException {
            if (!moveTo(FileState.RUNNING)) {
                return;
            }
            String text;
            try (InputStream in = new FileInputStream(fileOf(context, filename))) {
                text = new String(readAll(in), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // FAILED is set before rethrowing so callers that poll the state see the failure;
                // a cancel that came first keeps CANCELLED instead.
                moveTo(FileState.FAILED);
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // getJSONArray, getString and getLong throw when tracks, a track's location, id or
                // timestamp is missing, which ends in FAILED; every other key falls back to an
                // empty string through optString.
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                // A cancel ends the loop early; the partial list is then discarded because
                // moveTo(DONE) refuses to leave CANCELLED.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new AudioItem(item.getString("location"), item.optString("title"),
                            item.optString("description"), item.optString("type")));
                }
                Playlist read = new Playlist(json.getString("id"), json.optString("title"),
                        json.optString("description"), json.optString("imageUrl"),
                        json.optString("author"), json.optString("category"), tracks);
                long savedAt = json.getLong("timestamp");
                // Holding the lock across moveTo and both assignments means the new playlist and
                // timestamp are set only when the move to DONE succeeded.
                synchronized (this) {
                    if (moveTo(FileState.DONE)) {
                        playlist = read;
                        timestamp = savedAt;
                    }
                }
            } catch (JSONException e) {
                moveTo(FileState.FAILED);
            }
        }

        /**
         * save needs a playlist, as given to the one-argument constructor or set by an earlier
         * load.
         */
        public void save(Context context, String filename) throws IOException {
            if (!moveTo(FileState.RUNNING)) {
                return;
            }
            try {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("location", track.location).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // The same instant goes into the file's timestamp key and, after a successful
                // write, into the timestamp field.
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", now).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl).put("author", playlist.author)
                        .put("category", playlist.category).put("tracks", items);
                // A cancel seen here leaves any existing file untouched; once writing starts it is
                // no longer checked.
                if (isCancelled()) {
                    return;
                }
                try (OutputStream out = new FileOutputStream(fileOf(context, filename))) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                timestamp = now;
                // If a cancel came during the write, the file and timestamp are still updated but
                // the state stays CANCELLED.
                moveTo(FileState.DONE);
            } catch (JSONException e) {
                moveTo(FileState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(FileState.FAILED);
                throw e;
            }
        }

        static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Builds a playlist from the id and title it is given, the four metadata fields and the
     * tracks that addTracks adds.
     */
    public static class PlaylistBuilder {
        private enum BuildState { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String title;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile BuildState state = BuildState.PENDING;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * One track for each entry of files; the other arrays give the entry at the same index, or
         * "" where they are shorter.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // A cancel stops adding tracks; tracks already added stay in the builder.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        private static String at(String[] values, int index) {
            // With titles of length 2, index 3 gives "" rather than an exception; a null array
            // gives "" for every index.
            return values != null && index < values.length ? values[index] : "";
        }

        /** Returns null when the build was cancelled. */
        public Playlist build() {
            // The state is checked and set under the lock, so cancel() cannot slip between the
            // check and the change.
            synchronized (this) {
                if (isCancelled()) {
                    return null;
                }
                state = BuildState.RUNNING;
            }
            // The Playlist constructor copies tracks, so a later addTracks does not change the
            // returned playlist.
            Playlist playlist = new Playlist(id, title, description, imageUrl, author, category, tracks);
            synchronized (this) {
                // A cancel made while the playlist was being built still wins: build returns null
                // rather than a playlist.
                if (isCancelled()) {
                    return null;
                }
                state = BuildState.DONE;
            }
            return playlist;
        }

        public synchronized void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }
    }
}
