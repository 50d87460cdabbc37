/*
 * Keeps the per-uri download state of the audio cache in an access-ordered LinkedHashMap, so reads
 * as well as writes mark an item as recently used, and the oldest item falls out once the size
 * passes the capacity. Every change made through the setters goes to statusListener. Every
 * eviction deletes the item's file on a FileDeleter and reports the result to deleteCallback. save
 * writes the items as a JSON array in use order, and load rebuilds a map in that same order; merge
 * folds another map into this one.
 */
package com.alrebex.songandlyrics.bestapps;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: each track's uri mapped to its CacheItem. Past its capacity the map drops the
 * least recently used item and deletes that item's file. Its methods may be called from the
 * saver's, loader's and updater's worker threads, so they lock the map.
 */
public class AudioCacheMap {

    /**
     * Told of the outcome of each file deletion the map does itself.
     */
    public interface DeleteCallback {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /**
     * Stands for "no cache yet"; it holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from inside the synchronized setters, so it runs on the caller's thread while this
     * map is locked.
     */
    public AudioCacheOperations.StatusListener statusListener;
    public DeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // In access order, every lookup moves an item to the end, so the eldest is the least
        // recently used
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every insertion: with capacity 2 and items a and b, adding c makes
                // the size 3, so a, the least recently used, is dropped and its file deleted.
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
        };
    }

    // Delete the file of a dropped item off the main thread and report the outcome
    private void deleteFile(final String fromUri, final String path) {
        // An item with an empty path, or whose file is already gone, is dropped without any
        // callback.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleter(success -> {
                // deleteCallback is read when the deletion ends, not when it starts, so a callback
                // set in the meantime still hears of it.
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleted(fromUri, path, success);
                }
            }).execute(path);
        }
    }

    // The item of a uri, added blank when there is none
    private CacheItem obtain(String fromUri) {
        // items.get also moves a found item to the most recent end; a new item is put at that end
        // and may push the eldest out.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private void report(String fromUri, CacheItem item) {
        // Copied to a local so that a listener cleared between the check and the call is never
        // called through null.
        AudioCacheOperations.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, item.state);
        }
    }

    public synchronized void setState(String fromUri, CacheItem.CacheState state) {
        CacheItem item = obtain(fromUri);
        item.state = state;
        report(fromUri, item);
    }

    public synchronized CacheItem.CacheState getState(String fromUri) {
        // Even a state query counts as a use and moves the item up; an unknown uri reads as NONE
        // and is not added.
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setProgress(String fromUri, int bytesDownloaded) {
        CacheItem item = obtain(fromUri);
        item.bytesDownloaded = bytesDownloaded;
        report(fromUri, item);
    }

    public synchronized void setProgressAndState(String fromUri, int bytesDownloaded, CacheItem.CacheState state) {
        CacheItem item = obtain(fromUri);
        item.bytesDownloaded = bytesDownloaded;
        item.state = state;
        report(fromUri, item);
    }

    // Mark whether the item's file is kept
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        CacheItem item = obtain(fromUri);
        item.pinned = downloaded;
        report(fromUri, item);
    }

    public synchronized boolean contains(String fromUri) {
        // containsKey leaves the access order unchanged, unlike the getters.
        return items.containsKey(fromUri);
    }

    // Whether the item's file is kept in the cache
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.pinned;
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown uri gets CacheItem.empty(), not null, and is not added.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.filePath : "";
    }

    public synchronized void setPath(String fromUri, String path) {
        obtain(fromUri).filePath = path;
    }

    // The file a uri is downloaded to: a name derived from the whole uri, with the uri's extension
    public String makePath(String fromUri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        // nameUUIDFromBytes hashes the whole uri, so one uri always maps to one file name. For a
        // uri ending in track.mp3 the name is that UUID plus .mp3; a uri without an extension gets
        // the bare UUID.
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes()) + (extension.isEmpty() ? "" : "." + extension);
        return new File(getDirectory(), name).getPath();
    }

    // The folder of the cached files, in the app's cache folder
    public String getDirectory() {
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    public String getFileName(String fromUri) {
        String path = getPath(fromUri);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    // Take in the items of another map; they replace this map's items of the same uri
    public void merge(AudioCacheMap other) {
        // The other map's items are copied first, so the two locks are never held together
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            // The copy is shallow, so after the merge both maps hold the same CacheItem objects.
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll places the merged items at the most recent end; if the total passes the
            // capacity, the eldest of this map's items are evicted and their files deleted.
            items.putAll(otherItems);
        }
    }

    // Write the items, least recently used first, to the app's private file
    synchronized void save(Context context, String fileName) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // entrySet iterates in access order, so the file lists the least recently used item first
        // and load restores that order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("path", item.filePath)
                    .put("pinned", item.pinned)
                    .put("state", item.state.name())
                    .put("bytes", item.bytesDownloaded));
        }
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    // Read a file written by save into a new map; FileNotFoundException when there is none
    static AudioCacheMap load(Context context, String fileName, int capacity) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // With no deleteCallback, items beyond the capacity are evicted during the load and their
        // files deleted without any report.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.obtain(object.getString("uri"));
            item.filePath = object.getString("path");
            item.pinned = object.getBoolean("pinned");
            // valueOf throws IllegalArgumentException for a state name not in CacheState.
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.bytesDownloaded = object.getInt("bytes");
        }
        return map;
    }
}
