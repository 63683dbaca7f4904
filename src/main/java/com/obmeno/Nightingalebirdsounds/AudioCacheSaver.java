/*
 * Writes the map that AudioCacheService has registered under a file name to the private file of
 * that name, as JSON of the form {"items": {key: {fileName, state, downloaded, bundled, progress,
 * position}}}. onCreate puts the service in the foreground before any intent is handled.
 * AudioCacheUpdater reuses startInForeground and writeMap. The reply is a local broadcast whose
 * action is the BROADCAST prefix plus SAVED or ERROR.
 */
package com.obmeno.Nightingalebirdsounds;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the map registered under a cache file's name to that private file, in the foreground,
 * and reports SAVED or ERROR with the file's name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.obmeno.Nightingalebirdsounds.AudioCacheSaver.broadcast.";
    /**
     * AudioCacheUpdater shows its notification under this same id.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    /**
     * Services started with startForegroundService must show a notification at once.
     */
    static void startInForeground(Service service) {
        // The notification uses the "audio_cache" channel. It needs a small icon to be shown, and
        // it is ongoing so it cannot be swiped away while the service runs.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try {
            // A name with no registered map goes down the same error path as a failed write and is
            // reported as ERROR.
            if (map == null)
                throw new IOException("No cache map is registered for " + filename);
            writeMap(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name goes back, whereas the loader and the updater echo every extra of the
        // request.
        broadcast.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        JSONObject items = new JSONObject();
        try {
            // items is a ConcurrentHashMap, so iterating it while other threads change it does not
            // throw ConcurrentModificationException.
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                items.put(entry.getKey(), new JSONObject().put("fileName", item.fileName)
                        .put("state", item.state.name()).put("downloaded", item.downloaded)
                        .put("bundled", item.bundled).put("progress", item.progress)
                        .put("position", item.playbackPosition));
            }
            // The whole JSON is built before the file is opened, so a JSONException is thrown
            // before openFileOutput truncates the old contents.
            byte[] bytes = new JSONObject().put("items", items).toString().getBytes(StandardCharsets.UTF_8);
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            // Callers handle only IOException.
            throw new IOException(e);
        }
    }
}
