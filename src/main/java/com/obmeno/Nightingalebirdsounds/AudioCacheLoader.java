/*
 * Loads a saved cache file on the IntentService worker. readMap reads the named private file
 * whole, decodes it as UTF-8 JSON and builds a fresh AudioCacheMap from its "items" object.
 * onHandleIntent registers that map with AudioCacheService under the file name, then sends a local
 * broadcast whose action is the BROADCAST prefix plus the outcome. AudioCacheUpdater also calls
 * readMap when no map is registered for a file.
 */
package com.obmeno.Nightingalebirdsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Reads a cache file from the app's private files, registers its map under the file's name and
 * reports LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.obmeno.Nightingalebirdsounds.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // registerCacheMap is reached only when readMap returns, so a failed load registers
            // nothing.
            AudioCacheService.registerCacheMap(filename, readMap(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, the file name among them, is copied so the receiver can
        // match the reply to its request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The map saved in the named private file, as AudioCacheSaver wrote it.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException when the file is absent, which onHandleIntent
        // reports as FILE_NOT_FOUND.
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Copies 8 KB at a time until read returns -1, which gives the whole file in memory.
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        // The map starts with no delete listener and no status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject items = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONObject("items");
            for (Iterator<String> keys = items.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject object = items.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.fileName = object.getString("fileName");
                // valueOf throws IllegalArgumentException for a state name the enum lacks; the
                // catch below turns that into an IOException. The key names here, "position" among
                // them, must match the ones writeMap writes.
                item.state = CacheItem.CacheItemState.valueOf(object.getString("state"));
                item.downloaded = object.getBoolean("downloaded");
                item.bundled = object.getBoolean("bundled");
                item.progress = object.getInt("progress");
                item.playbackPosition = object.getInt("position");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Wrapping gives callers one exception type, so a file that is not valid JSON or lacks
            // a field ends as ERROR.
            throw new IOException("Not a cache file: " + filename, e);
        }
        return map;
    }
}
