/*
 * Keeps cache items in a LinkedHashMap in access order, so iteration runs from least to most
 * recently used. Each get, including those inside getItem and isCached, moves an item to the end.
 * Setters create items on demand through obtain, and each insertion is followed by trim, which
 * drops the eldest items past capacity and hands their downloaded files to a FileDeleter. The
 * items are touched only while holding the map's lock, and listeners are read once from volatile
 * fields. writeTo and readFrom keep the order through a JSON round trip.
 */
package com.jalralio.qasemi.habibullahapp;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's items by key (the track's URI), at most capacity of them: the least recently used
 * item is dropped first, and its downloaded file deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0, any item that obtain adds is removed again by trim at once, so this map
     * stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile CacheStatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * The third argument true selects access order instead of insertion order, which makes the
     * first entry the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The folder of the downloaded files. */
    public String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "com.jalralio.qasemi.habibullahapp").getAbsolutePath();
    }

    /** A new file path in the folder, named after the key's last segment. */
    public String generateItemPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        File file = new File(getDirectory(), name != null ? name : "track");
        // For a key ending in song.mp3 the names tried run song.mp3, 1-song.mp3, 2-song.mp3 and so
        // on until one is free.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "-" + name);
        }
        return file.getPath();
    }

    /** Returns the item, made when absent; past capacity the least recently used one goes. */
    private synchronized CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            item.key = key;
            item.status = CacheItem.Status.READY;
            items.put(key, item);
            // Trimming right after the put can remove other items, but it removes the one just
            // added only when capacity is 0.
            trim();
        }
        return item;
    }

    private void trim() {
        while (items.size() > capacity) {
            final CacheItem eldest = items.values().iterator().next();
            items.remove(eldest.key);
            // Only items downloaded with a non-empty path have a file to delete, and the item has
            // already left the map when the deletion starts.
            if (eldest.downloaded && eldest.path != null && eldest.path.length() > 0) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleteComplete(boolean success) {
                        // The volatile field is read once, so a listener cleared in between is
                        // never called through a null reference.
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleteResult(eldest.key, eldest.path, success);
                        }
                    }
                }).execute(eldest.path);
            }
        }
    }

    public synchronized boolean containsItem(String key) {
        // containsKey is not an access in a LinkedHashMap, so it leaves the order unchanged.
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An absent key gives a placeholder item instead of null, and the key is not added to the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public String getItemPath(String key) {
        return getItem(key).path;
    }

    /** The downloaded file's URI when the item is cached, else the key. */
    public String getItemUri(String key) {
        return isCached(key) ? Uri.fromFile(new File(getItemPath(key))).toString() : key;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.path != null && item.path.length() > 0;
    }

    public synchronized void setItemPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        // The listener runs after the lock is released, so it can call back into the map.
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Adds the items of other that this map lacks. */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        // A snapshot is taken under the other map's lock, and that lock is released before this
        // map's lock is taken, so the two locks are never held at once.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                if (!items.containsKey(item.key)) {
                    // Items are copied, so the two maps never share a mutable CacheItem, and keys
                    // this map already has keep their own item.
                    items.put(item.key, copy(item));
                    // Trimming after each insertion can drop older items, earlier merged ones
                    // among them, once the map is full.
                    trim();
                }
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = CacheItem.empty();
        result.key = item.key;
        result.path = item.path;
        result.status = item.status;
        result.progress = item.progress;
        result.downloaded = item.downloaded;
        return result;
    }

    /** Writes the items to a cache file as JSON text, least recently used first. */
    void writeTo(File file) throws IOException {
        String text;
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    // A null path is not written, because JSONObject.put with a null value removes
                    // the key.
                    array.put(new JSONObject().put("key", item.key).put("path", item.path)
                            .put("status", item.status.name()).put("progress", item.progress)
                            .put("downloaded", item.downloaded));
                }
            }
            text = new JSONObject().put("items", array).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A map of the given capacity with the items of a cache file. FileNotFoundException when it is
     * missing, IOException when it is not a cache file.
     */
    static AudioCacheMap readFrom(File file, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try (InputStream in = new FileInputStream(file)) {
            JSONArray array = new JSONObject(new String(Playlist.PlaylistFile.readAll(in), StandardCharsets.UTF_8))
                    .getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                item.key = json.getString("key");
                // isNull is also true for a missing key, so a path that writeTo left out reads
                // back as null.
                item.path = json.isNull("path") ? null : json.getString("path");
                // An unknown status name throws IllegalArgumentException, which the catch below
                // turns into an IOException.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.optInt("progress");
                item.downloaded = json.optBoolean("downloaded");
                // Entries are put in file order, least recently used first, which restores the
                // saved order. A repeated key keeps its later entry, and that entry moves to the
                // end.
                map.items.put(item.key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        // Trim runs once after the whole file is read, so a file with more items than capacity
        // loses its first ones. No delete result is reported, because deleteListener is null.
        map.trim();
        return map;
    }
}
