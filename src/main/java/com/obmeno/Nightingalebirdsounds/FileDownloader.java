/*
 * An IntentService that fetches one URI per queued request into a target path, writing to a .part
 * file that is renamed on success, and broadcasting each stage locally with the request's extras
 * copied in. Cancels skip the queue in onStartCommand and only record a time per URI in a static
 * map. The worker checks that map before starting, before writing each buffer and after the read
 * loop, so a cancel stamped at or after a request's timestamp stops it. Unless a request asks to
 * overwrite, an existing target is reported DOWNLOADED without any network request.
 */
package com.obmeno.Nightingalebirdsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URI to a path, one request at a time, reporting DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR, each with the request's extras. A CANCEL for a URI stops the
 * downloads of it that were asked for before the cancel.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.obmeno.Nightingalebirdsounds.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    /**
     * Minimum gap between PROGRESS broadcasts, so a fast download sends at most about four per
     * second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** The time of the last cancel of each URI; downloads asked for until then stop. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is taken at once, so that it reaches the download that is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returning here keeps the cancel out of the IntentService queue, which runs requests one
        // at a time; queued, it would only be seen after the running download had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FROM_URI);
            if (uri != null)
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        // The comparison is inclusive: a cancel at 1000 stops a request stamped 1000 but not one
        // stamped 1001.
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FROM_URI);
        String path = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_EXTRA_TO_PATH);
        // A request without a timestamp gets 0, so any recorded cancel of its URI stops it.
        long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (uri == null || path == null) {
            broadcast("ERROR", intent, getString(R.string.download_failed, uri, "no source or target"), 0, 0);
            return;
        }
        if (isCancelled(uri, requestTime)) {
            broadcast("CANCELLED", intent, null, 0, 0);
            return;
        }
        File target = new File(path);
        // The download goes to a side file that takes the target's name only once it is whole.
        File partial = new File(path + ".part");
        // Without OVERWRITE, an existing target counts as done and no connection is opened.
        if (!intent.getBooleanExtra(AudioCacheService.AUDIO_CACHE_EXTRA_OVERWRITE, false) && target.exists()) {
            broadcast("DOWNLOADED", intent, null, 0, 0);
            return;
        }
        broadcast("DOWNLOADING", intent, null, 0, 0);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status other than 200 goes to the catch below, which deletes the partial file
            // and broadcasts ERROR.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code);
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // Parameters after ';' are dropped before the case-insensitive match, e.g.
                // "audio/mpeg; charset=x" is compared as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                for (String refused : unacceptable) {
                    if (refused.equalsIgnoreCase(mimeType))
                        throw new IOException(mimeType);
                }
            }
            // This is -1 when the server sends no length; it is passed on as it is in the PROGRESS
            // and final broadcasts.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            // Creates the target's folder so that the partial file beside it can be opened.
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The loop only breaks here; the check after the loop tells a cancel apart
                    // from a completed read.
                    if (isCancelled(uri, requestTime))
                        break;
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first buffer is always reported and later
                    // ones only after each 250 ms gap.
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        broadcast("PROGRESS", intent, null, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because a cancel that arrives after the last read also discards the
            // finished partial file instead of renaming it.
            if (isCancelled(uri, requestTime)) {
                partial.delete();
                broadcast("CANCELLED", intent, null, done, total);
                return;
            }
            // The target name is only given to a complete file, so the target path never holds a
            // half-written download.
            if (!partial.renameTo(target))
                throw new IOException("Cannot write " + path);
            broadcast("DOWNLOADED", intent, null, done, total);
        } catch (IOException e) {
            e.printStackTrace();
            // Drops any partial bytes so a later request starts from nothing; ERROR reports 0
            // progress.
            partial.delete();
            broadcast("ERROR", intent, getString(R.string.download_failed, uri, e.getMessage()), 0, 0);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The action is the shared prefix plus the stage name; every extra of the request is copied so
     * receivers can tell which URI and path the event belongs to, then the byte counts and any
     * error message are added.
     */
    private void broadcast(String what, Intent request, String errorMessage, long progress, long total) {
        Intent broadcast = new Intent(BROADCAST + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        broadcast.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_PROGRESS_BYTES, progress);
        broadcast.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_TOTAL_BYTES, total);
        if (errorMessage != null)
            broadcast.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_ERROR_MESSAGE, errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
