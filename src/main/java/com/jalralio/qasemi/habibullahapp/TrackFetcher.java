/*
 * Runs track checks and tag reads on a shared thread pool and posts each outcome to the main
 * thread through one Handler. Each request remembers the generation counter when it starts;
 * cancel() raises the counter and disconnects open HTTP connections, so a track fetch begun
 * earlier that finishes afterwards reports code -2, and an info read in the same case posts
 * nothing. fetchTrack either confirms that a local file exists or follows an HTTP location to
 * audio, and fetchInfo reads four tags with MediaMetadataRetriever.
 */
package com.jalralio.qasemi.habibullahapp;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reaches a track's location, or reads its tags, off the main thread. Every callback and runnable
 * runs on the main thread. cancel() ends the requests started before it.
 */
public class TrackFetcher {

    public interface TrackCallback {
        void onTrackLoaded(LoadedTrack track);

        /**
         * Codes: -1 the track could not be reached, -2 the fetch was cancelled, -3 the answer is
         * not audio.
         */
        void onError(String error, int code);
    }

    /**
     * A cached pool runs each request on a new thread when none is idle, so a slow server does not
     * hold up the other requests.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<HttpURLConnection> connections = ConcurrentHashMap.newKeySet();
    private volatile int generation;

    public void cancel() {
        generation++;
        // Disconnecting makes a blocked getResponseCode fail at once; the generation check then
        // reports it as a cancel rather than an error.
        for (HttpURLConnection connection : connections) {
            connection.disconnect();
        }
    }

    public void fetchTrack(final AudioItem item, final TrackCallback callback) {
        // Example: started is 3; a cancel() before the result is ready raises generation to 4, and
        // the result becomes code -2.
        final int started = generation;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LoadedTrack track = null;
                String error;
                int code;
                try {
                    String location = item.location;
                    if (location.startsWith("http://") || location.startsWith("https://")) {
                        location = reach(location);
                    } else if (!new File(location.startsWith("file:") ? URI.create(location).getPath() : location).exists()) {
                        throw new IOException(location + " does not exist");
                    }
                    track = new LoadedTrack(location);
                    error = null;
                    code = 0;
                } catch (NotAudioException e) {
                    error = e.getMessage();
                    code = -3;
                } catch (IOException | RuntimeException e) {
                    error = String.valueOf(e.getMessage());
                    code = -1;
                }
                // This overrides success as well as failure, so no result from before a cancel()
                // is delivered.
                if (started != generation) {
                    track = null;
                    error = "Cancelled";
                    code = -2;
                }
                final LoadedTrack loaded = track;
                final String message = error;
                final int errorCode = code;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null) {
                            callback.onTrackLoaded(loaded);
                        } else {
                            callback.onError(message, errorCode);
                        }
                    }
                });
            }
        });
    }

    /** Returns the location reached after redirects, when it answers with audio. */
    private String reach(String location) throws IOException {
        // The connection is registered for the whole exchange so cancel() can disconnect it.
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        connections.add(connection);
        try {
            connection.setInstanceFollowRedirects(true);
            int status = connection.getResponseCode();
            String type = connection.getContentType();
            // An HTTP error is reported as not audio, code -3, rather than as unreachable.
            if (status >= 400) {
                throw new NotAudioException("HTTP " + status + " from " + location);
            }
            // A Content-Type such as "audio/mpeg" passes; "text/html" or a missing header fails.
            if (type == null || !type.startsWith("audio/")) {
                throw new NotAudioException(location + " is not audio: " + type);
            }
            // getURL returns the address after the redirects that were followed, and that is what
            // the player is given.
            return connection.getURL().toString();
        } finally {
            connections.remove(connection);
            connection.disconnect();
        }
    }

    private static class NotAudioException extends IOException {
        NotAudioException(String message) {
            super(message);
        }
    }

    /**
     * A stream item posts noInfo. Otherwise the tags are read; info is null when none of the four
     * is there, and a failing read posts failure.
     */
    public void fetchInfo(final AudioItem item, final InfoCallback callback, final Runnable noInfo,
                          final Runnable failure) {
        // Stream items get noInfo at once, without a generation check, so a later cancel() does
        // not stop it.
        if ("stream".equals(item.type)) {
            mainHandler.post(noInfo);
            return;
        }
        final int started = generation;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Runnable result;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(item.location, new HashMap<String, String>());
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    // info is null only when all four tags are missing; otherwise each missing tag
                    // becomes an empty string.
                    final TrackInfo info = artist == null && album == null && genre == null && year == null
                            ? null : new TrackInfo(blank(artist), blank(album), blank(genre), blank(year));
                    result = new Runnable() {
                        @Override
                        public void run() {
                            callback.onInfoLoaded(info);
                        }
                    };
                } catch (RuntimeException e) {
                    result = failure;
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException | RuntimeException ignored) {
                    }
                }
                // After a cancel(), nothing is posted: neither the info callback nor failure runs.
                if (started == generation) {
                    mainHandler.post(result);
                }
            }
        });
    }

    private static String blank(String value) {
        return value != null ? value : "";
    }
}
