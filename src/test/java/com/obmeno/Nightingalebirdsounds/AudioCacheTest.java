/*
 * Robolectric tests of AudioCacheService against a local HttpServer serving SONG. launch builds
 * the screen with a one-track playlist and starts recording local broadcasts and download
 * progress, so it must run before choose or send, which both use host and controller. Each test
 * then drives the cache either through context menu groups (choose) or through service intents
 * (send), pumps Host, and checks the broadcasts heard, the server's request count, the cache item
 * state, the files on disk and the foreground state of the services.
 */
package com.obmeno.Nightingalebirdsounds;

import static com.obmeno.Nightingalebirdsounds.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String CACHE = "audio_cache.dat";
    /**
     * The 5-byte string repeated 1000 times, 5000 bytes in all.
     */
    private static final byte[] SONG = "song ".repeat(1000).getBytes();
    private final List<String> heard = new ArrayList<String>();
    private final AtomicInteger requests = new AtomicInteger();
    private final CountDownLatch slowSent = new CountDownLatch(1);
    /**
     * This is volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String accept;
    private long progressShown;
    private HttpServer server;
    private Host host;
    private ActivityController<Audio309883> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, and url reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            // slow.mp3 is sent with length 0 (chunked) as 100 copies of SONG, 100 ms apart, about
            // 10 s in all, and opens slowSent after the first copy. page.mp3 is labelled as HTML.
            // Every other path sends SONG once with a fixed length.
            boolean slow = path.endsWith("slow.mp3");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, slow ? 0 : SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < (slow ? 100 : 1); i++) {
                    out.write(SONG);
                    out.flush();
                    if (slow) {
                        slowSent.countDown();
                        Thread.sleep(100);
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Starts the screen with a playlist of one remote track, and listens to the cache service. */
    private void launch(String track) {
        host = new Host();
        controller = host.launch();
        cache = host.service(AudioCacheService.class);
        // Listens for FileDownloader's PROGRESS plus seven AudioCache actions. CATEGORY_DEFAULT is
        // added so that broadcasts carrying that category match the filter.
        IntentFilter filter = new IntentFilter("com.obmeno.Nightingalebirdsounds.FileDownloader.broadcast.PROGRESS");
        for (String what : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"})
            filter.addAction("com.obmeno.Nightingalebirdsounds.AudioCache.broadcast." + what);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Records the progress shown on the audio_download_notification notification at
                // the moment each PROGRESS broadcast arrives.
                if (action.endsWith("PROGRESS"))
                    progressShown = shadowOf(host.app.getSystemService(NotificationManager.class))
                            .getNotification(R.id.audio_download_notification).extras.getInt(NotificationCompat.EXTRA_PROGRESS);
                else
                    heard.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }, filter);
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.clientId = "remote";
        builder.setTracks(new String[] {track}, new String[] {"Remote"}, new String[] {""}, new String[] {"url"});
        Audio309883_PlaylistManager.setCurrentPlaylist(builder.build());
        // Tells the screen a playlist is loaded, so it takes up the one just set as current.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                "com.obmeno.Nightingalebirdsounds.Audio309883.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.pump();
        // Clearing here leaves heard holding only the broadcasts caused by the test's own steps.
        heard.clear();
    }

    private void choose(int group) {
        // Only the group id is set, and the screen's onContextItemSelected acts on that group.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        controller.get().onContextItemSelected(item);
    }

    private void send(String action, String extra, String value) {
        // Each call starts the service with a single string extra, then pumps so the queued work
        // runs before any check.
        host.app.startService(new Intent(action, null, host.app, AudioCacheService.class).putExtra(extra, value));
        host.pump();
    }

    @Test
    public void playFromCacheDownloadsSavesAndPlaysTheTrack() throws Exception {
        String track = url("song.mp3");
        launch(track);
        choose(11);
        host.pump();
        // The download must ask for audio, then report DOWNLOADING, DOWNLOADED and SAVED in that
        // order, show progress above 0, and store the exact bytes served.
        assertEquals("audio/*", accept);
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), heard);
        assertTrue(progressShown > 0);
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getPath(track)).toPath()));
        assertTrue(cache.isCached(track));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getItem(track).state);
        assertEquals(track, host.service(AudioService.class).getCurrentItem().uri);
        // The cache service must have left the foreground, while AudioCacheSaver must have posted
        // its own foreground notification.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNotNull(shadowOf(host.service(AudioCacheSaver.class)).getLastForegroundNotification());
    }

    @Test
    public void downloadOfACachedTrackIsAlreadyInCache() {
        String track = url("song.mp3");
        launch(track);
        send(AUDIO_CACHE_ACTION_DOWNLOAD, AUDIO_CACHE_EXTRA_FROM_URI, track);
        heard.clear();
        // A second download of the same track must only report ALREADY_IN_CACHE: requests stays at
        // 1 and the state is READY.
        send(AUDIO_CACHE_ACTION_DOWNLOAD, AUDIO_CACHE_EXTRA_FROM_URI, track);
        assertEquals(List.of("ALREADY_IN_CACHE"), heard);
        assertEquals(1, requests.get());
        assertEquals(CacheItem.CacheItemState.READY, cache.getItem(track).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswersAndUnwritableStorageAreRefused() {
        String page = url("page.mp3");
        launch(page);
        // The HTML answer must give ERROR, an ERROR state and no file on disk.
        send(AUDIO_CACHE_ACTION_DOWNLOAD, AUDIO_CACHE_EXTRA_FROM_URI, page);
        assertTrue(heard.contains("ERROR"));
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getItem(page).state);
        assertFalse(new File(cache.getPath(page)).exists());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, download returns false, and requests staying at 1 shows no
        // request was made.
        assertFalse(cache.download(url("song.mp3")));
        host.pump();
        assertEquals(1, requests.get());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String track = url("slow.mp3");
        launch(track);
        choose(12);
        // The download runs on FileDownloader's worker while the screen cancels it.
        host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1000);
        // Waits up to 10 s for the first chunk to leave the server.
        assertTrue(slowSent.await(10, TimeUnit.SECONDS));
        File part = new File(cache.getPath(track) + ".part");
        // Polls up to 500 × 10 ms, i.e. 5 s, until the .part file has bytes.
        for (int i = 0; i < 500 && part.length() == 0; i++)
            Thread.sleep(10);
        assertTrue(part.length() > 0);
        // After the cancel, the state must be CANCELLED, and neither the .part file nor the final
        // file may remain.
        choose(13);
        host.pump();
        assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getItem(track).state);
        assertFalse(part.exists());
        assertFalse(new File(cache.getPath(track)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String track = url("song.mp3");
        launch(track);
        send(AUDIO_CACHE_ACTION_DOWNLOAD, AUDIO_CACHE_EXTRA_FROM_URI, track);
        File file = new File(cache.getPath(track));
        assertTrue(file.exists());
        heard.clear();
        // Deleting must remove the file, leave the track uncached in the READY state, and
        // broadcast DELETED.
        choose(19);
        host.pump();
        assertFalse(file.exists());
        assertFalse(cache.isCached(track));
        assertEquals(CacheItem.CacheItemState.READY, cache.getItem(track).state);
        assertTrue(heard.contains("DELETED"));
    }

    @Test
    public void aSavedCacheIsLoadedBackEqual() {
        String track = url("song.mp3");
        launch(track);
        send(AUDIO_CACHE_ACTION_DOWNLOAD, AUDIO_CACHE_EXTRA_FROM_URI, track);
        // The playback position is set before saving, to check that it survives a save and load
        // round trip.
        cache.setPlaybackPosition(track, 1234);
        heard.clear();
        send(AUDIO_CACHE_ACTION_SAVE_CACHE, AUDIO_CACHE_EXTRA_FILENAME, CACHE);
        assertEquals(List.of("SAVED"), heard);
        CacheItem saved = cache.getItem(track);
        // A new process loads the file back.
        controller.pause().stop().destroy();
        host = new Host();
        send(AUDIO_CACHE_ACTION_LOAD_CACHE, AUDIO_CACHE_EXTRA_FILENAME, CACHE);
        CacheItem loaded = getCacheMap(CACHE).getItem(track);
        // A different object shows the item was read back from the file, not reused from memory.
        assertNotSame(saved, loaded);
        assertEquals(saved.fileName, loaded.fileName);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, loaded.state);
        assertTrue(loaded.downloaded);
        assertEquals(1234, loaded.playbackPosition);
        // That load is over, so the file can be loaded again.
        send(AUDIO_CACHE_ACTION_LOAD_CACHE, AUDIO_CACHE_EXTRA_FILENAME, CACHE);
        // The second load must again produce a new object.
        assertNotSame(loaded, getCacheMap(CACHE).getItem(track));
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        String track = url("song.mp3");
        launch(track);
        cache.download(track);
        // The download's start intent is captured here but not delivered yet.
        Intent download = shadowOf(host.app).getNextStartedService();
        // Another screen binds with its own cache file while the download is queued.
        cache.saveCache(CACHE);
        // The cache file is saved and closed, and other.dat is made current, all while the
        // download is still queued.
        cache.closeCacheFile(CACHE);
        cache.setCurrentFile("other.dat", false);
        host.deliver(download);
        host.pump();
        assertTrue(heard.contains("DOWNLOADED"));
        // After delivery, the download's result must be read back from CACHE, not other.dat, with
        // the file on disk and AudioCacheUpdater having run in the foreground.
        CacheItem item = AudioCacheLoader.readMap(host.app, CACHE).getItem(track);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertTrue(new File(cache.getFilePath(item.fileName)).exists());
        assertNotNull(shadowOf(host.service(AudioCacheUpdater.class)).getLastForegroundNotification());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theOldCacheFileIsMergedOnBindAndDeleted() throws Exception {
        String track = url("song.mp3");
        String legacy = "Audio309883_cache.dat";
        // A map in the old file holds the track as DOWNLOADED at gone.mp3, a file that is never
        // created.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(track, "gone.mp3");
        old.setDownloaded(track, true);
        old.setStatus(track, CacheItem.CacheItemState.DOWNLOADED);
        AudioCacheSaver.writeMap(RuntimeEnvironment.getApplication(), legacy, old);
        launch(track);
        // After launch, the current file must be CACHE and the track cached. The old file must be
        // deleted, its map gone, and its name marked as not found.
        assertEquals(CACHE, cache.mCurrentFilename);
        assertTrue(cache.isCached(track));
        assertFalse(host.app.getFileStreamPath(legacy).exists());
        assertNull(getCacheMap(legacy));
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, legacy));
        // Back on the screen, CacheStateTask finds the track's file gone.
        controller.pause().stop().restart().start().resume();
        host.pump();
        // The merged DOWNLOADED entry must drop to NONE because gone.mp3 does not exist.
        assertEquals(CacheItem.CacheItemState.NONE, cache.getItem(track).state);
    }
}
