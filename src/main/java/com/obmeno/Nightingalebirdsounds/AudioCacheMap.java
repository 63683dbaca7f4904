package com.obmeno.Nightingalebirdsounds;

import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by track URI. Their files live in one directory on
 * external storage; status changes go to statusListener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onAttemptToDelete(String key, String path, boolean success);
    }

    /**
     * This one instance is shared. Anything put into its items is seen by every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners may be set from another thread. Each use reads the field once into a local
     * and checks it for null.
     */
    public volatile CacheStatusNotifier.CacheStatusListener statusListener;
    public volatile DeleteListener deleteListener;
    /**
     * ConcurrentHashMap lets threads read and write without locking. It rejects null keys, so a
     * null key passed to a setter throws NullPointerException.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates and stores an empty item on first use, so the setters never see null.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes the other map's items. Where both hold a downloaded copy of a track in different
     * files, the other map's copy wins and this map's file is deleted; a downloaded copy is not
     * replaced by one that is not.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem mine = items.get(key);
            CacheItem theirs = entry.getValue();
            // A downloaded copy is never replaced by one that is not downloaded.
            if (mine != null && mine.downloaded && !theirs.downloaded)
                continue;
            // With the same file name both items point at one file, so nothing is deleted.
            if (mine != null && mine.downloaded && !mine.fileName.equals(theirs.fileName)) {
                // The path is taken before the put below, so it still names this map's old file.
                String path = getPath(key);
                boolean deleted = new File(path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onAttemptToDelete(key, path, deleted);
            }
            // The other map's item object itself is stored. Both maps then hold the same instance.
            items.put(key, theirs);
        }
    }

    public boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // An item marked downloaded but with no file name does not count as cached.
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    public boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A null or unknown key gives CacheItem.empty(), never null.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheItemState getState(String key) {
        return getItem(key).state;
    }

    public String getPath(String key) {
        CacheItem item = getItem(key);
        // An item with no file name gives "", not the bare directory.
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    public void setPath(String key, String path) {
        // Only the last path segment is kept. Any path is re-rooted in getDirectory().
        track(key).fileName = new File(path).getName();
    }

    /**
     * A path in the cache directory for the track: its URI's last segment, made unique by the
     * URI's hash.
     */
    public String makePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[?#].*$", "").replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * The app's own directory on external storage, which needs no permission to write.
     */
    public String getDirectory() {
        // The package name written here must be the app's own for the path to be its private
        // directory.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.obmeno.Nightingalebirdsounds/files/audio_cache").getPath();
    }

    public void setStatus(String key, CacheItem.CacheItemState status) {
        // The state is stored before the listener hears of it, so a listener calling getState sees
        // the new value.
        track(key).state = status;
        CacheStatusNotifier.CacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public void setDownloaded(String key, boolean downloaded) {
        track(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        track(key).progress = progress;
    }
}
