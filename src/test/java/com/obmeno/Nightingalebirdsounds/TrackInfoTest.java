/*
 * Tests the track info and share actions of the main screen under Robolectric. Each test launches
 * the screen through Host, may hand it a one-item playlist through the loaded broadcast, then
 * picks a context menu or long-press choice and reads the resulting dialog or share intent. Where
 * timing matters, AsyncTask work is held in a list through the paused executor. That lets a test
 * rotate, cancel or use another thread before results post. Stream info comes from a local HTTP
 * server, and embedded titles come from the metadata retriever shadow.
 */
package com.obmeno.Nightingalebirdsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * These are the menu group ids that choose passes to onContextItemSelected and the dialog ids
     * that manage looks up, so they must match the values the screen uses.
     */
    private static final int TRACK_INFO = 6, SHARE = 4, DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Expected multi-line texts join their parts with the platform separator, so they compare
     * equal to what the dialogs show.
     */
    private static final String NL = System.getProperty("line.separator");
    private Host host;
    private HttpServer server;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
        // The shadowed playlist types are static, so a test that sets them would otherwise leak
        // them into later tests.
        PlaylistManagerTest.TrackArrays.types = null;
    }

    /** A local SHOUTcast host answering 7.html with the status and body given; returns a stream URL on it. */
    private String serve(final int status, String body) throws Exception {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The declared length matches the body exactly, so the client reads a complete
            // response for any status.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The URL points at /stream on the same host and port, so the screen's info request for
        // 7.html reaches the context above.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Hands the screen a one-item playlist the way the playlist manager does. */
    private Audio309883 load(Audio309883 activity, String file, String title, String type) {
        Playlist.Builder builder = new Playlist.Builder(activity);
        // Only one entry exists, so the item sits at position 0; its description "On air" is what
        // the failed stream test expects.
        builder.setTracks(new String[] {file}, new String[] {title}, new String[] {"On air"}, new String[] {type});
        Audio309883_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                "com.obmeno.Nightingalebirdsounds.Audio309883.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.pump();
        return activity;
    }

    private static void choose(Audio309883 activity, int group, int position) {
        // The item id carries the row position and the group id picks the action, matching how the
        // tests address rows and actions.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        TextView view = dialog.findViewById(id);
        // A hidden field yields null, so assertEquals(null, ...) checks that a section is not
        // shown at all rather than shown empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Robolectric's ShadowActivity keeps the dialogs of showDialog to itself, so Activity saves and
     * restores none on a rotation; this hands the dialog to Activity's own list, as Android keeps it.
     */
    private static void manage(Activity activity, int id) throws Exception {
        // ManagedDialog is built through its private no-argument constructor. The new list holds
        // only this dialog and replaces any others, so it must be set after the dialog shows and
        // before recreate.
        Constructor<?> managed = Class.forName("android.app.Activity$ManagedDialog").getDeclaredConstructor();
        managed.setAccessible(true);
        Object dialog = managed.newInstance();
        ReflectionHelpers.setField(dialog, "mDialog", shadowOf(activity).getDialogById(id));
        SparseArray<Object> dialogs = new SparseArray<Object>();
        dialogs.put(id, dialog);
        ReflectionHelpers.setField(activity, "mManagedDialogs", dialogs);
    }

    private static String sharedText(Audio309883 activity) {
        // getNextStartedActivity removes the intent it returns, so each call reads the next share
        // in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void bundledSoundInfoFromLongPressSurvivesRotation() throws Exception {
        ActivityController<Audio309883> controller = host.launch();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Row 1 holds the sound titled Nightingale trill, and item 0 of its long-press list opens
        // the info dialog.
        list.getChildAt(1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.pump();
        assertEquals("Nightingale trill", shown(R.id.title_text));
        assertEquals("A fast run of short notes.", shown(R.id.description_text));
        assertEquals(null, shown(R.id.shoutcast_text));

        // The info dialog is registered just before recreate, so the rotated screen restores it
        // and the same texts can be read again.
        manage(controller.get(), DIALOG_TRACK_INFO);
        controller.recreate();
        host.pump();
        assertEquals("Nightingale trill", shown(R.id.title_text));
        assertEquals("A fast run of short notes.", shown(R.id.description_text));
    }

    @Test
    @Config(shadows = PlaylistManagerTest.TrackArrays.class)
    public void bundledSoundInfoRequestSurvivesRotationBeforeTheExpandableListLoads() throws Exception {
        ActivityController<Audio309883> controller = host.launch();
        final List<Runnable> work = new ArrayList<Runnable>();
        // Queued work stays unrun, so the info task is still pending when the screen is rotated.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        choose(controller.get(), TRACK_INFO, 1);
        manage(controller.get(), DIALOG_GETTING_TRACK_INFO);
        // The rotated screen finds an expandable list, which it has not loaded yet.
        PlaylistManagerTest.TrackArrays.types = new String[] {"asset", "asset", "playlist"};
        controller.recreate();
        // The held task runs only after recreate, so its result must reach the new screen rather
        // than the destroyed one.
        work.forEach(Runnable::run);
        host.pump();
        assertEquals("Nightingale trill", shown(R.id.title_text));
    }

    @Test
    public void liveStreamInfoIsFetchedOffTheMainThread() throws Exception {
        String url = serve(200, "<html><body>12,1,30,100,20,128,Dawn Chorus</body></html>");
        Audio309883 activity = load(host.launch().get(), url, "Night radio", "stream");
        final List<Runnable> work = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        choose(activity, TRACK_INFO, 0);
        host.pump();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The queued work runs on its own thread and is joined before pumping, so the fetch
        // happens off the main thread.
        Thread worker = new Thread(work.get(0));
        worker.start();
        worker.join();
        host.pump();
        // The body's last field becomes the stream title, set under the playlist title after a
        // blank line. The fields before it read as 12 listeners, status 1 shown as online, peak
        // 30, maximum 100, 20 unique and 128 kbps.
        assertEquals("Night radio" + NL + NL + "Dawn Chorus", shown(R.id.title_text));
        assertEquals("Status: online" + NL + "Listeners: 12 (20 unique)" + NL + "Peak listeners: 30" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
    }

    @Test
    public void failedStreamPageShowsTitleOnly() throws Exception {
        // On a 404 the dialog keeps the playlist title and description and hides the SHOUTcast
        // section.
        Audio309883 activity = load(host.launch().get(), serve(404, "gone"), "Night radio", "stream");
        choose(activity, TRACK_INFO, 0);
        host.pump();
        assertEquals("Night radio", shown(R.id.title_text));
        assertEquals(null, shown(R.id.shoutcast_text));
        assertEquals("On air", shown(R.id.description_text));
    }

    @Test
    public void bundledSoundAndUrlInfoAddTheirEmbeddedTitles() throws Exception {
        Audio309883 activity = host.launch().get();
        // Asset file descriptors are keyed by their start offset, so the metadata shadow can match
        // the asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = activity.getAssets().openFd(
                "Audio309883/playlist_793477_527763_309883/nightingale_call.ogg").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dusk");
        choose(activity, TRACK_INFO, 2);
        host.pump();
        assertEquals("Nightingale call" + NL + NL + "Dusk", shown(R.id.title_text));

        String url = "http://127.0.0.1:9/song.ogg";
        // No server answers this URL; the title comes from metadata registered for the exact URL
        // string.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening song");
        activity = load(host.launch().get(), url, "Garden", "url");
        choose(activity, TRACK_INFO, 0);
        host.pump();
        assertEquals("Garden" + NL + NL + "Evening song", shown(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        Audio309883 activity = host.launch().get();
        final List<Runnable> work = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        choose(activity, TRACK_INFO, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The dialog is cancelled before the queued task runs. Afterwards the latest dialog is
        // still this progress dialog, so no info dialog was opened.
        progress.cancel();
        host.pump();
        work.get(0).run();
        host.pump();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void shareMenuSendsNowPlayingTextOrAppTitle() {
        Audio309883 activity = host.launch().get();
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing played yet, the share text falls back to the first activity title.
        assertEquals("Listening to " + ActivityTitles.get(activity, 0), sharedText(activity));
        String url = "http://127.0.0.1:9/stream";
        loadRadio(activity, url);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.pump();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Night radio " + url, sharedText(activity));
    }

    @Test
    public void rowShareSendsTitleDetailsAndWebUrl() {
        Audio309883 activity = host.launch().get();
        choose(activity, SHARE, 1);
        assertEquals("Listening to Nightingale trill", sharedText(activity));
        String url = "http://127.0.0.1:9/stream";
        loadRadio(activity, url);
        choose(activity, SHARE, 0);
        // The row share adds artist and year in parentheses, unlike the menu share, and appends
        // the stream URL.
        assertEquals("Listening to Night radio (Nightingales, 2020) " + url, sharedText(activity));
    }

    /** A live stream with an artist and a year, which the share text adds. */
    private void loadRadio(Audio309883 activity, String url) {
        load(activity, url, "Night radio", "stream");
        // The item is changed after the broadcast, so the share reads whatever fields the playlist
        // item holds at share time.
        AudioItem item = Audio309883_PlaylistManager.getCurrentPlaylist().getItem(0);
        item.artist = "Nightingales";
        item.year = "2020";
    }
}
