/*
 * Downloads one URI to one file at a time on the IntentService worker thread and reports each step
 * as a local broadcast. onStartCommand runs on the main thread as each intent arrives, so a CANCEL
 * marks its URI in the shared cancelled set at once, while the download it targets, whether
 * running or still queued, reads that set. A request that is not cancelled first sends
 * DOWNLOADING, then PROGRESS after each written chunk, and ends with DOWNLOADED, CANCELLED or
 * ERROR; one cancelled before it starts sends only CANCELLED. Every reply carries the request's
 * URI, path and filename extras.
 */
package com.jalralio.qasemi.habibullahapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService and reports through local broadcasts. A
 * CANCEL for a URI is acted on as it arrives and stops that URI's download.
 */
public class FileDownloader extends IntentService {
    private static final String PACKAGE = FileDownloader.class.getPackage().getName();
    static final String ACTION_CANCEL = PACKAGE + ".FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADED = PACKAGE + ".FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_DOWNLOADING = PACKAGE + ".FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = PACKAGE + ".FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_CANCELLED = PACKAGE + ".FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PACKAGE + ".FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
    static final String EXTRA_TO_PATH = PACKAGE + ".extra.TO_PATH";
    static final String EXTRA_CURRENT_FILENAME = PACKAGE + ".extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_ACCEPT_HEADER = PACKAGE + ".extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE + ".extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_AUTOPLAY = PACKAGE + ".extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = PACKAGE + ".extra.AUTOPLAY_INTENT";
    static final String EXTRA_PROGRESS_BYTES = PACKAGE + ".extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = PACKAGE + ".extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    /** URIs whose download is to stop, set on the main thread as the cancel arrives. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The URI is recorded here, before queueing, because the worker thread may be busy with
        // the very download this cancel must stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(String.valueOf(intent.getStringExtra(EXTRA_FROM_URI)));
        }
        // The cancel intent is still queued as well; onHandleIntent later clears its mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The download this cancel was meant for has ended by now.
            cancelled.remove(String.valueOf(fromUri));
            return;
        }
        File toFile = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // A cancel that arrived while this request waited in the queue skips the download
        // entirely.
        if (cancelled.contains(fromUri)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Reading the status sends the request; a status of 400 or more becomes an
            // IOException, so the catch below deletes the file and sends ERROR.
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + fromUri);
            }
            String type = connection.getContentType();
            // Only the media type is compared: a Content-Type of "audio/mpeg; charset=x" gives
            // "audio/mpeg", and a missing header gives an empty string.
            String mimeType = type != null ? type.split(";")[0].trim() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " from " + fromUri);
            }
            // getContentLength gives -1 when the server sends no length, so PROGRESS may then
            // report a total of -1.
            long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                // read blocks until bytes arrive and returns -1 at the end of the stream, which
                // ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each write, so a cancel stops the copy within one 8192-byte
                    // chunk.
                    if (cancelled.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent(BROADCAST_PROGRESS);
                    // done counts the bytes written so far; after three full chunks it is 24576.
                    progress.putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total);
                    broadcast(progress, intent);
                }
            }
            // Reached after the streams are closed, so the partial file can be deleted before
            // CANCELLED is sent.
            if (cancelled.contains(fromUri)) {
                toFile.delete();
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            Intent downloaded = new Intent(BROADCAST_DOWNLOADED);
            // The autoplay flag defaults to false, and the autoplay intent is copied only when the
            // request had one.
            downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            if (intent.hasExtra(EXTRA_AUTOPLAY_INTENT)) {
                downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            }
            broadcast(downloaded, intent);
        } catch (IOException | RuntimeException e) {
            // Any partial file is removed so no truncated file is left at TO_PATH.
            toFile.delete();
            Intent error = new Intent(BROADCAST_ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            broadcast(error, intent);
        } finally {
            // connection is still null when the URL could not be opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String action, Intent request) {
        broadcast(new Intent(action), request);
    }

    /** Sends the reply with the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME extras. */
    private void broadcast(Intent reply, Intent request) {
        // With a category set on the intent, a receiving IntentFilter must list the default
        // category to match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        reply.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        reply.putExtra(EXTRA_CURRENT_FILENAME, request.getStringExtra(EXTRA_CURRENT_FILENAME));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
