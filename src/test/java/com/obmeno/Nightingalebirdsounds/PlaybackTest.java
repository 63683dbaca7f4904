/*
 * Drives the launched screen and the playback service together under Robolectric. Each test taps
 * rows, buttons, menu items or the seek bar, then pumps the Host so the main looper runs and
 * started intents reach the service. It then checks the service's state, the broadcasts it sent
 * and the screen's widgets. Time moves only through advance, which idles the main looper's clock
 * for a given span; since every sound lasts Host.TRACK_MILLIS, endOfTrack lets the current track
 * finish. The shown playlist holds three tracks, indexed 0 to 2, so next and prev wrap modulo 3.
 */
package com.obmeno.Nightingalebirdsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Built anew before each test, and its constructor resets the app's statics, so no playlist,
     * cache map or broadcast receiver carries over from an earlier test.
     */
    private Host host;
    private Audio309883 screen;
    /**
     * The very instance the Host hands started intents and bindings to, so state read here is the
     * state the screen's clicks changed.
     */
    private AudioService service;
    /** States, now-playing texts, error messages and seek positions that the service broadcast. */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void launch() {
        host = new Host();
        // host.launch pumps before returning, and the receiver is registered only after it, so
        // broadcasts sent during launch never reach events and each test starts with it empty.
        screen = host.launch().get();
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Extras are tried in a fixed order, and a broadcast carrying none of the three
                // string extras is taken as a seek position, stored as decimal text. A seek to
                // 2000 is recorded as "2000", and a broadcast with no extra at all as "-1".
                String extra = intent.getStringExtra(AudioService.EXTRA_STATE);
                if (extra == null) extra = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                if (extra == null) extra = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if (extra == null) extra = "" + intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1);
                events.add(extra);
            }
        }, filter);
    }

    /**
     * getChildAt counts the RecyclerView's attached child views, so the index picks a visible row,
     * not a track looked up by id.
     */
    private View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    /**
     * Every interaction is followed by a pump, so the intents the click started reach the service
     * and its broadcasts come back before any assertion runs.
     */
    private void tap(View view) {
        view.performClick();
        host.pump();
    }

    private void click(int id) {
        tap(screen.findViewById(id));
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.pump();
    }

    /**
     * idleFor moves the paused main looper's clock forward by millis and runs whatever becomes
     * due, which is how player progress and the pause blink advance. The pump afterwards delivers
     * any intents those callbacks started.
     */
    private void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private void endOfTrack() {
        // 100 ms past the 3000 ms length, so the 3100 ms span covers the point where the track
        // completes.
        advance(Host.TRACK_MILLIS + 100);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int tint(int id) {
        // The cast fails if the indicator has no PorterDuff filter, so each mode indicator is
        // expected to carry one.
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
    }

    private int playing() {
        // Index of the service's current item within the service's own playlist, and -1 if that
        // item is not in it.
        return service.getPlaylist().items.indexOf(service.getCurrentItem());
    }

    private String title(int index) {
        return screen.getResources().getStringArray(R.array.Audio309883_track_titles)[index];
    }

    private Playlist otherPlaylist() {
        // A one-track playlist whose clientId differs from the screen's, used to make the service
        // hold a list the screen does not own.
        Playlist.Builder other = new Playlist.Builder(screen);
        other.clientId = "other";
        return other.setTracks(new String[] {"x.ogg"}, null, null, null).build();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tap(row(1));
        // Exactly three broadcasts, in order: the Preparing state, the now-playing text (the row's
        // title), then the Playing state.
        assertEquals(Arrays.asList("Preparing", title(1), "Playing"), events);
        assertEquals(title(1), text(R.id.track_title));
        // The 3000 ms length that Host gives every source shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // After 2000 ms of playback the time reads 0:02, and the seek bar progress, counted in
        // milliseconds, lies in the range 2000 to 2999.
        advance(2000);
        assertEquals("0:02", text(R.id.time_current));
        int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        assertTrue(progress >= 2000 && progress < 3000);
        // Only the playing row shows a state icon, and the other rows have no drawable.
        assertTrue(((ImageView) row(1).findViewById(R.id.state_icon)).getDrawable() != null);
        assertNull(((ImageView) row(0).findViewById(R.id.state_icon)).getDrawable());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesWhereItPaused() {
        tap(row(0));
        advance(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Position at the moment of pausing; resuming must not move back before it.
        int paused = service.getCurrentPosition();
        // While paused, the current-time view's visibility must flip between two samples taken 500
        // ms apart.
        advance(500);
        boolean blink = shown(R.id.time_current);
        advance(500);
        assertNotEquals(blink, shown(R.id.time_current));
        // Cleared so that only the broadcasts from resuming are checked: a single Playing with no
        // Preparing.
        events.clear();
        click(R.id.play);
        assertEquals(Arrays.asList("Playing"), events);
        assertTrue(service.getCurrentPosition() >= paused);
    }

    @Test
    public void menuStopStopsAndResetsTheControls() {
        tap(row(0));
        advance(1000);
        // Stopping releases the player, so the field is null, and clears the title, the time and
        // the seek bar back to zero.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertNull(service.player);
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void nextAndPreviousMoveTheServiceOrOnlyTheHighlight() {
        // Starting from row 1, next moves to 2 and then wraps to 0, and prev from 0 wraps back to
        // 2; playback keeps going throughout.
        tap(row(1));
        click(R.id.next);
        assertEquals(2, playing());
        assertEquals(title(2), text(R.id.track_title));
        click(R.id.next);
        assertEquals(0, playing());
        click(R.id.prev);
        assertEquals(2, playing());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // With another screen's playlist in the service only this list's highlight moves.
        Playlist mine = service.getPlaylist();
        service.setPlaylist(otherPlaylist());
        click(R.id.next);
        // Next from 2 wraps the screen's own list to 0, while the service, holding the other list,
        // keeps its item with track 2's title.
        assertEquals(0, mine.getCurrentIndex());
        assertEquals(title(2), service.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() {
        tap(row(0));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        events.clear();
        // The listener is called as a user drag would call it, with fromUser true. The service
        // seeks to 2000 ms and broadcasts that position, which the receiver records as "2000".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.pump();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals(Arrays.asList("2000"), events);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // Single repeats track 1 at its end. All wraps from the last track, 2, to 0. With repeat
        // off, track 0 still moves on to 1, but the end of track 2 stops playback and the play
        // button returns.
        menu(R.id.repeat_mode_single);
        tap(row(1));
        endOfTrack();
        assertEquals(1, playing());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        menu(R.id.repeat_mode_all);
        tap(row(2));
        endOfTrack();
        assertEquals(0, playing());
        assertEquals(title(0), text(R.id.track_title));
        menu(R.id.repeat_mode_off);
        endOfTrack();
        assertEquals(1, playing());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        tap(row(2));
        endOfTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void modeButtonsAndMenuToastTintAndKeepTheModes() {
        // Tint with shuffle off; it also serves below as the tint of the repeat indicator when
        // repeat is off.
        int off = tint(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, tint(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Each click steps the repeat mode one place along RepeatMode's declared order, starting
        // from the first value. After click i the mode is values()[(i+1)%3], so the third click
        // returns to index 0, and only then does the indicator go back to the off tint.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], service.getRepeatMode());
            assertEquals(i < 2, tint(R.id.indicator_repeat) != off);
        }
        menu(R.id.repeat_mode_all);
        // Modes are stored as enum names in a preferences file named after AudioActivity: the
        // shuffle kept from the indicator click, and the repeat mode just chosen from the menu.
        SharedPreferences prefs = screen.getSharedPreferences(
                "com.obmeno.Nightingalebirdsounds.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shufflePlaysEachTrackOnceInTheShuffleOrder() {
        click(R.id.indicator_shuffle);
        // Toggled again until the order is not one that sequential play would also follow.
        while (service.getPlaylist().shuffleOrder.get(1) == (service.getPlaylist().shuffleOrder.get(0) + 1) % 3) {
            // Each pair of clicks turns shuffle off and then on again, which draws a fresh order.
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
        }
        List<Integer> order = service.getPlaylist().shuffleOrder;
        // Building a TreeSet sorts the order and drops duplicates, so equality with 0, 1, 2 proves
        // each of the three indices appears exactly once.
        assertEquals(Arrays.asList(0, 1, 2), new ArrayList<Integer>(new TreeSet<Integer>(order)));
        // Play starts at the first entry of the shuffle order; next, the end of a track and prev
        // then walk that order forward and back.
        click(R.id.play);
        assertEquals((int) order.get(0), playing());
        click(R.id.next);
        assertEquals((int) order.get(1), playing());
        endOfTrack();
        assertEquals((int) order.get(2), playing());
        click(R.id.prev);
        assertEquals((int) order.get(1), playing());
    }

    @Test
    public void errorsShowInTheTitleAndFailingStreamsAreRetried() {
        tap(row(0));
        // An error from the player stops playback, and the title shows the error string formatted
        // with the track's title.
        shadowOf(service.player).invokeErrorListener(1, 0);
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(screen.getString(R.string.error_playing_track, title(0)), text(R.id.track_title));
        // Port 9 on loopback. The shadow player does not open the URL, so the first click plays
        // until addException makes this source throw an IOException.
        String url = "http://127.0.0.1:9/live/";
        // Appended to the service's playlist as index 3, which onItemClick then selects directly.
        service.getPlaylist().items.add(new AudioItem("Stream", url, "", AudioItem.Type.STREAM));
        screen.onItemClick(3);
        host.pump();
        assertTrue(service.isStreaming() && service.isPlaying());
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        screen.onItemClick(3);
        host.pump();
        // Once the source fails, retryCount ends at 3 and the title shows the error with the
        // stream's title.
        assertEquals(3, service.retryCount);
        assertEquals(screen.getString(R.string.error_playing_track, "Stream"), text(R.id.track_title));
        // Playing a file track afterwards resets retryCount to 0 and plays normally.
        tap(row(0));
        assertEquals(0, service.retryCount);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlayIntentForAnotherPlaylistLoadsItAndThenPlays() {
        // The screen's list is saved to the file, and then a different list is put into the
        // service. The play intent carries the saved list's id and a PendingIntent that loads that
        // file, so the service has to get the list back through the manager before it can start
        // track 2.
        Playlist mine = service.getPlaylist();
        Audio309883_PlaylistManager.setCurrentPlaylist(mine);
        String file = "Audio309883_playlist.json";
        screen.startService(new Intent(Audio309883_PlaylistManager.ACTION_SAVE, null, screen,
                Audio309883_PlaylistManager.class).putExtra(Audio309883_PlaylistManager.EXTRA_FILENAME, file));
        host.pump();
        service.setPlaylist(otherPlaylist());
        // The play intent the screen builds for a download that finishes later:
        screen.startService(new Intent(AudioService.ACTION_PLAY, null, screen, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2).putExtra(AudioService.EXTRA_PLAYLIST_ID, mine.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(screen, 7,
                        Audio309883_PlaylistManager.createLoadIntent(screen, file), PendingIntent.FLAG_IMMUTABLE)));
        // This pump delivers the play intent, the load intent sent through the PendingIntent, and
        // whatever the load starts in turn, for up to 100 rounds.
        host.pump();
        assertEquals(mine.id, service.getPlaylist().id);
        assertEquals(2, playing());
        assertTrue(service.isPlaying());
        assertEquals(title(2), text(R.id.track_title));
    }
}
