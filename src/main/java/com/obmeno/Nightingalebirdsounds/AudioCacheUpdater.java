/*
 * Marks one track as downloaded in a named cache file, running in the foreground. It takes the map
 * registered with AudioCacheService for that file if there is one, otherwise reads the file with
 * AudioCacheLoader.readMap, otherwise starts an empty map. It then records the path, the
 * downloaded flag and the DOWNLOADED state, writes the whole map back with
 * AudioCacheSaver.writeMap and broadcasts the outcome.
 */
package com.obmeno.Nightingalebirdsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED with
 * the file's name, the track's key and the path), then reports SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.obmeno.Nightingalebirdsounds.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.obmeno.Nightingalebirdsounds.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obmeno.Nightingalebirdsounds.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.obmeno.Nightingalebirdsounds.extra.KEY";
    private static final String EXTRA_PATH = "com.obmeno.Nightingalebirdsounds.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped, and no broadcast is sent.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A registered map is changed in place, so the in-memory map and the file end up in
            // agreement.
            if (map == null) {
                try {
                    map = AudioCacheLoader.readMap(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new map, so the first download creates the file. Any
                    // other read error, such as a malformed file, skips the write and reports
                    // ERROR, leaving the file as it was.
                    map = new AudioCacheMap(null);
                }
            }
            // setPath keeps only the last segment of the path; getPath later rebuilds the path
            // under the map's cache directory.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            // setStatus also notifies the map's statusListener; a map read from the file has none
            // set.
            map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoes every extra of the request, including the key and the path.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
