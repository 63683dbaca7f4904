/*
 * Plays the current Playlist through one MediaPlayer at a time, driven by intent actions in
 * onStartCommand and by MediaPlayer callbacks. A PLAY for a playlist the service does not hold is
 * parked in pendingPlaylistId and pendingTrackIndex while its PendingIntent asks for that playlist
 * to be loaded; the static hooks later post the loaded playlist to the service's handler, which
 * installs it and plays. Each track goes through prepare, which replaces the player and prepares
 * it asynchronously. onPrepared starts the track, onCompletion asks the playlist what comes next,
 * and errors go to failed. After construction only setState changes state, and it mirrors the new
 * state into the playlist.
 */
package com.obmeno.Nightingalebirdsounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled sounds from the playlist's asset
 * folder, local files and http(s) URLs. Every change of state, track, text and position goes out
 * as a local broadcast for the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepare until onPrepared or a failure; isPrepared treats only Playing
     * and Paused as having a usable player.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.obmeno.Nightingalebirdsounds.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** How often a stream that fails to prepare is tried again. */
    private static final int MAX_RETRIES = 3;

    /** The running service, which the playlist manager's hooks hand playlists to. */
    private static volatile AudioService instance;

    /**
     * Counts the prepare retries failed has used, against MAX_RETRIES.
     */
    public int retryCount;
    /**
     * When true, a START action resumes a paused track.
     */
    private boolean resumeOnStart;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    MediaPlayer player;
    /**
     * Non-null while a PLAY request waits for its playlist; handOver clears it once the playlist
     * is installed.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /**
     * Created in onCreate, so the runnables handOver posts run on the thread that created the
     * service.
     */
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Lets the static playlist hooks reach the running service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if no later instance has already replaced this one.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            // START only resumes a paused track; it never starts a stopped one.
            if (resumeOnStart && state == PlaybackState.Paused)
                resume();
        } else if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // A PLAY with no playlist id, or with the id of the playlist already held, plays at
            // once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not our playlist: have it loaded, and play once it is handed over.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                // Without a load intent, the request stays pending until a playlist with that id
                // reaches handOver some other way.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing is ignored while a track is still Preparing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // If next returns false, nothing changes and the current track keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL))
                prepare(playlist.getCurrentItem());
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous())
                prepare(playlist.getCurrentItem());
        }
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called from the playlist manager's thread: a play request that waits for this playlist runs
     * on the service's own thread.
     */
    private static void handOver(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // The id check runs on the service's thread, so it sees what onStartCommand
                // stored. A playlist that is empty or has another id leaves the request waiting.
                // Once it has been handed over, the second of the two hooks finds nothing pending.
                if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)
                        && loaded.size() > 0) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    // An index that is no longer valid falls back, in play, to the first track in
                    // play order.
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Plays the track at index, or the first in play order when index is not valid. A paused
     * track resumes where it paused.
     */
    private void play(int index) {
        // Only reports the error; the state and the current player stay as they were.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Moving forward from -1 lets the playlist choose the starting track under its own
            // play order.
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceMode.MANUAL);
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // Items are compared by value, so an equal item counts as the track that was paused.
        if (state == PlaybackState.Paused && AudioItem.isSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        prepare(item);
    }

    private void prepare(AudioItem item) {
        // The old player is released before a new one is made, so two tracks never play at once.
        releasePlayer();
        currentItem = item;
        setState(PlaybackState.Preparing);
        // The new track is announced before preparing, so the screen can show it during Preparing.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // For example, folder "birds" and uri "song.mp3" open "birds/song.mp3"; with no
                // folder, the uri is used alone.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                // openFd gives a range inside a larger file, so the offset and length must be
                // passed along.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.isRemote() ? item.uri : AudioItem.normalizeUri(item.uri));
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            failed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the playlist decides what comes next from its repeat mode.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC))
            prepare(playlist.getCurrentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        failed();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    /**
     * A remote track that fails while preparing is tried again a few times; any other failure
     * stops playback and reports the track that failed.
     */
    private void failed() {
        // Only a remote track that fails while Preparing is retried, and each retry uses up one of
        // MAX_RETRIES; prepare builds a fresh player for the new attempt.
        if (state == PlaybackState.Preparing && currentItem.isRemote() && retryCount < MAX_RETRIES) {
            retryCount++;
            prepare(currentItem);
            return;
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The message includes the failed track's title.
        broadcastError(getString(R.string.error_playing_track, currentItem.title));
    }

    private void resume() {
        // Paused is set only right after player.pause, and each path that releases the player
        // while the service runs then sets another state, so player is non-null here.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Copying the state into the playlist lets holders of the playlist read it without asking
        // the service.
        if (playlist != null)
            playlist.playerState = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Receivers that filter on CATEGORY_DEFAULT then match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null)
            playlist.playerState = state;
    }

    public void setResumeOnStart(boolean resume) {
        resumeOnStart = resume;
    }

    public void seekTo(int millis) {
        // Outside Playing and Paused, the seek is ignored and no broadcast is sent.
        if (isPrepared()) {
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public String getNowPlayingText() {
        // Empty while stopped, even though currentItem keeps the last track.
        return currentItem != null && state != PlaybackState.Stopped ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getDuration() {
        // -1 means no prepared player, as it does for getCurrentPosition below.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // Counts as streaming for any remote track that is not stopped, Preparing included.
        return currentItem != null && currentItem.isRemote() && state != PlaybackState.Stopped;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The repeat mode lives on the playlist; with no playlist the call is ignored, and
        // getRepeatMode reports OFF.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
