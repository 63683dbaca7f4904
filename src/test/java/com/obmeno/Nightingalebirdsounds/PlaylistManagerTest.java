/*
 * Tests the playlist manager service and the playlist expander against an HTTP server on loopback.
 * Intents, whether sent by send or by the launched screen, are handled through Host.pump. A
 * receiver records each manager broadcast in heard as the last dot-separated part of its action,
 * followed by its status when one is present. While its static fields are set, the TrackArrays
 * shadow replaces the shipped track file and type arrays with ones pointing at the server;
 * tearDown clears them and stops the server. fetched records each path the server answered, so
 * tests can check what was downloaded and how often.
 */
package com.obmeno.Nightingalebirdsounds;

import static com.obmeno.Nightingalebirdsounds.Audio309883_PlaylistManager.*;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.*;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.TrackArrays.class)
public class PlaylistManagerTest {
    static final String FILE = "Audio309883_playlist.json";
    /**
     * Milliseconds in one day, computed as a long.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    /** Track files and types in place of the shipped ones while set: an app whose arrays are expandable. */
    @Implements(Resources.class)
    public static class TrackArrays extends ShadowResources {
        /**
         * Static so the shadow attached to any Resources sees what the test set; null means that
         * array falls through to the real one.
         */
        static String[] files, types;
        @RealObject Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            if (files != null && id == R.array.Audio309883_track_files) return files;
            if (types != null && id == R.array.Audio309883_track_types) return types;
            return reflector(Real.class, real).getStringArray(id);
        }
    }

    /**
     * Accessor through which the shadow above reaches the unshadowed getStringArray.
     */
    @ForType(Resources.class)
    interface Real { @Direct String[] getStringArray(int id); }

    Host host;
    HttpServer server;
    /**
     * fetched is synchronized because the server's handler appends to it on a server thread while
     * the test reads it on the test thread.
     */
    final List<String> heard = new ArrayList<>(), fetched = java.util.Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws IOException {
        host = new Host();
        // Port 0 lets the system choose a free port, and url reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR})
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA_STATUS);
                // Everything up to the last dot is stripped, so a not-loaded broadcast with status
                // STALE is stored as "PLAYLIST_NOT_LOADED STALE".
                heard.add(intent.getAction().replaceAll(".*\\.", "") + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        TrackArrays.files = TrackArrays.types = null;
    }

    /**
     * Records the path, runs first before answering (one test uses it to cancel an expansion
     * mid-fetch), then answers 200 with the body as UTF-8, giving the length as its byte count.
     */
    void serve(String path, String body, Runnable first) {
        server.createContext(path, exchange -> {
            fetched.add(path);
            if (first != null) first.run();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The middle track of the shipped arrays becomes a remote playlist file. */
    void expandable(String path) {
        // Only the middle entry and its type change; entries 0 and 2 stay the shipped assets.
        TrackArrays.files = new String[] {"nightingale_song.ogg", url(path), "nightingale_call.ogg"};
        TrackArrays.types = new String[] {"asset", "playlist", "asset"};
    }

    /**
     * Every action is sent with the same extras: the fixed file name, the given max age, the four
     * array resource ids and a request to save after expanding. The intent is then started and
     * pumped until handled.
     */
    void send(String action, long maxAge) {
        Intent intent = new Intent(action, null, host.app, Audio309883_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio309883_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio309883_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio309883_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio309883_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        host.app.startService(intent);
        host.pump();
    }

    static Playlist source() {
        // Carries the screen's folder prefix and client id and is built without setTracks, with a
        // null context.
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.pathPrefix = "Audio309883/playlist_793477_527763_309883";
        builder.clientId = Audio309883.class.getName();
        return builder.build();
    }

    static List<String> rows(Audio309883 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring and laying the list out at 1000 by 4000 makes the RecyclerView create its rows
        // off screen; titles are then read from those children.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    /**
     * The fields two playlists must share to count as equal, including the modes, the shuffle
     * order and the current index.
     */
    static List<Object> fields(Playlist p) {
        return asList(p.id, p.title, p.folder, p.source, p.repeatMode, p.shuffleMode,
                p.shuffleOrder, p.getCurrentIndex(), p.items);
    }

    @Test
    public void screenExpandsRemoteM3uOnFirstStartAndLoadsTheSavedListOnRestart() {
        // Two #EXTINF entries and a plain line. The second URL ends with \r\n and has length -1,
        // making it a stream, and relative names resolve against the playlist's URL, so dawn.ogg
        // becomes /dawn.ogg.
        serve("/birds.m3u", "#EXTM3U\n#EXTINF:12,Dawn chorus\ndawn.ogg\n#EXTINF:-1,Nest live\n"
                + "http://127.0.0.1:9/live\r\nplain.ogg\n", null);
        expandable("/birds.m3u");
        ActivityController<Audio309883> controller = host.launch();
        Audio309883 activity = controller.get();

        // On first start there is no saved file (NOT_FOUND), so the screen expands the arrays,
        // fetching the m3u, and then saves. The three remote entries take the middle entry's
        // place, and plain.ogg, having no #EXTINF, keeps the array's own title for that entry.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(asList("Nightingale song", "Dawn chorus", "Nest live", "Nightingale trill",
                "Nightingale call"), rows(activity));
        Playlist shown = getCurrentPlaylist();
        assertEquals("Audio309883/playlist_793477_527763_309883", shown.folder);
        assertEquals(AudioItem.Type.ASSET, shown.getItem(0).type);
        assertEquals(url("/dawn.ogg"), shown.getUri(1));
        assertEquals(AudioItem.Type.STREAM, shown.getItem(2).type);
        assertEquals(AudioItem.Type.URL, shown.getItem(3).type);
        // Once expansion is done the refresh item's spinner is collapsed.
        assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)));

        // The server is stopped so that any second fetch would fail; the final check on fetched
        // proves the m3u was downloaded only once.
        server.stop(0);
        heard.clear();
        controller.pause().stop();
        host.pump();
        controller.restart().resume();
        host.pump();
        // Stopping and then restarting and resuming gives save, load, save. The loaded playlist is
        // a new object that is equal field by field.
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertNotSame(shown, getCurrentPlaylist());
        assertEquals(fields(shown), fields(getCurrentPlaylist()));
        assertEquals(5, rows(activity).size());
        assertEquals(singletonList("/birds.m3u"), fetched);
    }

    @Test
    public void refreshWhoseFetchFailsEndsInErrorExpandingAndStopsTheSpinner() {
        // Nothing serves /missing.pls, so the fetch for the middle entry fails.
        expandable("/missing.pls");
        Audio309883 activity = host.launch().get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        heard.clear();

        activity.onOptionsItemSelected(refresh);
        // The spinner expands at once and stays expanded until the pump delivers the error.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.pump();
        assertEquals(singletonList("ERROR ERROR_EXPANDING"), heard);
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, getStatus(host.app));
        // After the failed expansion the status is ERROR_EXPANDING and the list shows no rows.
        assertEquals(0, rows(activity).size());
    }

    @Test
    public void managerExpandsShippedArraysThenSavesAndLoadsAnEqualPlaylist() {
        // The shipped arrays hold no playlist entry, so expanding keeps them as they are: three
        // tracks, the second being nightingale_trill.ogg.
        assertFalse(Playlist.isExpandable(host.app));
        // The manager works on the current playlist set here; with save after expanding it
        // broadcasts expanded and then saved.
        setCurrentPlaylist(source());
        send(ACTION_EXPAND, 0);
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        Playlist saved = getCurrentPlaylist();
        assertEquals(3, saved.size());
        assertEquals("nightingale_trill.ogg", saved.getUri(1));

        // Non-default modes, a shuffled order and index 2 are set so the save and load round trip
        // is checked on every compared field.
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.shuffle();
        saved.setCurrentIndex(2);
        send(ACTION_SAVE, 0);
        // Cleared so that the later equality can only come from the file.
        setCurrentPlaylist(null);
        // The file just written is well within one day, so the status is FRESH.
        send(ACTION_LOAD, DAY);
        assertEquals(PlaylistStatus.FRESH, getStatus(host.app));
        assertEquals(fields(saved), fields(getCurrentPlaylist()));
    }

    @Test
    public void missingStaleAndBrokenFilesAreNotLoaded() throws Exception {
        // No file exists yet, which gives NOT_FOUND.
        send(ACTION_LOAD, DAY);
        setCurrentPlaylist(source());
        send(ACTION_SAVE, 0);
        JSONObject json = new JSONObject(read());
        // The timestamp is set to a day and a minute ago, older than the one-day max age, which
        // gives STALE. The next load with max age 0 accepts the same file.
        write(json.put("timestamp", System.currentTimeMillis() - DAY - 60000).toString());
        send(ACTION_LOAD, DAY);
        send(ACTION_LOAD, 0);
        // Only the first 40 characters are kept, an incomplete JSON text, which gives
        // ERROR_LOADING.
        write(json.toString().substring(0, 40));
        send(ACTION_LOAD, 0);
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED",
                "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);
    }

    String read() throws IOException {
        // Reads the app-private playlist file whole, as UTF-8.
        try (InputStream in = host.app.openFileInput(FILE)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    void write(String text) throws IOException {
        // MODE_PRIVATE replaces the file's content rather than appending to it.
        try (OutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void expanderReadsPlsTitlesAndStreamsAndStopsWhenCancelled() {
        // A PLS with two entries: a relative file with Title1, and an absolute URL with
        // Length2=-1, which becomes a stream.
        serve("/night.pls", "[playlist]\nFile1=song.ogg\nTitle1=Night song\nLength1=30\nFile2=http://127.0.0.1:9/radio\n"
                + "Length2=-1\nNumberOfEntries=2\nVersion=2\n", null);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", Playlist.Builder.Source.RESOURCES);
        expander.folder = "birds";
        // The array entry's description Live passes to both expanded items. The PLS Title1
        // overrides Radio for the first item, while the second, having no Title2, keeps Radio.
        Playlist playlist = expander.addTracks(new String[] {"a.ogg", url("/night.pls")},
                new String[] {"A", "Radio"}, new String[] {"", "Live"}, new String[] {"asset", "playlist"}).build();
        assertEquals("birds", playlist.folder);
        assertEquals(new AudioItem("A", "a.ogg", "", AudioItem.Type.ASSET), playlist.getItem(0));
        assertEquals(new AudioItem("Night song", url("/song.ogg"), "Live", AudioItem.Type.URL), playlist.getItem(1));
        assertEquals(new AudioItem("Radio", "http://127.0.0.1:9/radio", "Live", AudioItem.Type.STREAM), playlist.getItem(2));
        assertEquals(3, playlist.size());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", Playlist.Builder.Source.RESOURCES);
        // The handler cancels the expander while serving its first fetch. build then returns null,
        // and /night.pls is not fetched again, so fetched holds only the earlier fetch and this
        // one.
        serve("/slow.m3u", "one.ogg\n", cancelled::cancel);
        assertNull(cancelled.addTracks(new String[] {url("/slow.m3u"), url("/night.pls")}, null, null,
                new String[] {"playlist", "playlist"}).build());
        assertEquals(asList("/night.pls", "/slow.m3u"), fetched);
    }
}
