/*
 * Lists a playlist of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService keeps per-track download state. The playlist comes from resource arrays, or,
 * if expandable, from Audio309883_PlaylistManager, whose replies arrive as local broadcasts.
 * onStart binds both services and registers the receivers, onStop undoes both, and the connection
 * callbacks reconcile the activity's playlist with the service's. AudioServiceReceiver turns
 * playback broadcasts into seek-bar, title and button updates. The context menu shares a track,
 * shows its metadata in a managed dialog, or sets it as a ringtone, notification or alarm after
 * permission steps; shuffle and repeat modes persist in shared preferences.
 */
package com.obmeno.Nightingalebirdsounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and onItemContextMenu with
 * list positions.
 */
public class Audio309883 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static final String ACTIVITY_TYPE = "Audio";
    private static boolean flagEnabled = true;

    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    @Override protected boolean isParentReachable() { return parentResolver.isReachable(this, "material"); }
    /**
     * The same string array is scanned in onCreate to find activityIndex, the slot whose entry,
     * prefixed with the package name, equals this class's name.
     */
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Used both as the builder's path prefix and, in onPrepareDialog, as the asset folder when no
     * playlist is loaded; asset paths there are formed as folder + "/" + uri.
     */
    private static final String PLAYLIST_PATH_PREFIX = "Audio309883/playlist_793477_527763_309883";
    /**
     * File name handed to the playlist manager in every load, save and expand intent, and inside
     * the load PendingIntent that travels with a play-from-cache request, so all of them read and
     * write the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio309883_playlist.json";
    // Shared cache file, and the activity's own cache file that gets merged into it:
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String LEGACY_CACHE_FILENAME = "Audio309883_cache.dat";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     * STATE_GETTING_TRACK_INFO holds the pending AudioItem as a Parcelable rather than a flag; its
     * presence alone tells onCreate a metadata fetch was under way.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TITLE = "TrackInfoTitle";
    private static final String STATE_ALBUM = "TrackInfoAlbum";
    private static final String STATE_ARTIST = "TrackInfoArtist";
    private static final String STATE_YEAR = "TrackInfoYear";
    private static final String STATE_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_DESCRIPTION = "TrackInfoDescription";
    /**
     * Holds startProgressWhenReady, so a refresh spin that was still waiting for the options menu
     * survives recreation.
     */
    private static final String STATE_WAITING_FOR_REFRESH = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String HTML_FOR_LAST_BAD_METADATA_REQUEST = "LastBad7Html";

    /**
     * Separate preferences file for shuffle and repeat modes, read by getShuffleMode and
     * getRepeatMode; the list scroll position and player state go into the activity's own
     * getPreferences file instead.
     */
    private static final String PREFS_FILENAME = "com.obmeno.Nightingalebirdsounds.AudioActivity";
    /**
     * Both mode values are stored as enum name() strings and parsed back with valueOf, so renaming
     * a Playlist enum constant makes valueOf throw IllegalArgumentException for a value saved
     * under the old name.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Actions sent to AudioService. ACTION_START is used only as the binding intent in onStart;
     * ACTION_PLAY goes inside the PendingIntent that a play-from-cache download fires once the
     * file is ready.
     */
    private static final String ACTION_PLAY = "com.obmeno.Nightingalebirdsounds.audio.action.PLAY";
    private static final String ACTION_START = "com.obmeno.Nightingalebirdsounds.audio.action.START";
    /**
     * Broadcasts from the playback service, all routed to AudioServiceReceiver through the filter
     * built in onStart.
     */
    private static final String ACTION_STATE_CHANGED = "com.obmeno.Nightingalebirdsounds.broadcast.STATE_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.obmeno.Nightingalebirdsounds.broadcast.TRACK_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.obmeno.Nightingalebirdsounds.broadcast.POSITION_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT = "com.obmeno.Nightingalebirdsounds.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_ERROR_BROADCAST = "com.obmeno.Nightingalebirdsounds.broadcast.ERROR";

    /**
     * CANCEL is addressed to FileDownloader, while DOWNLOAD and DELETE are sent to
     * AudioCacheService only when the cache service is not bound and its methods cannot be called
     * directly.
     */
    private static final String CACHE_ACTION_CANCEL = "com.obmeno.Nightingalebirdsounds.FileDownloader.action.CANCEL";
    private static final String CACHE_ACTION_DOWNLOAD = "com.obmeno.Nightingalebirdsounds.AudioCache.action.DOWNLOAD";
    private static final String CACHE_ACTION_DELETE = "com.obmeno.Nightingalebirdsounds.AudioCache.action.DELETE";

    /**
     * Extra keys shared with the services; sender and receiver must use the same string for a
     * value to arrive.
     */
    private static final String EXTRA_TRACK_INDEX = "com.obmeno.Nightingalebirdsounds.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.obmeno.Nightingalebirdsounds.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.obmeno.Nightingalebirdsounds.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_STATE = "com.obmeno.Nightingalebirdsounds.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.obmeno.Nightingalebirdsounds.extra.SEEK_POSITION";
    private static final String EXTRA_PLAYLIST_ID = "com.obmeno.Nightingalebirdsounds.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.obmeno.Nightingalebirdsounds.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.obmeno.Nightingalebirdsounds.extra.TITLE";
    private static final String EXTRA_FROM_URI = "com.obmeno.Nightingalebirdsounds.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.obmeno.Nightingalebirdsounds.extra.AUTOPLAY";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.obmeno.Nightingalebirdsounds.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.obmeno.Nightingalebirdsounds.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obmeno.Nightingalebirdsounds.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ERROR_MESSAGE = "com.obmeno.Nightingalebirdsounds.extra.ERROR_MESSAGE";
    private static final String EXTRA_FILENAME = "com.obmeno.Nightingalebirdsounds.extra.FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.obmeno.Nightingalebirdsounds.extra.TIMESTAMP";
    private static final String EXTRA_MERGE_AND_DELETE = "com.obmeno.Nightingalebirdsounds.extra.MERGE_AND_DELETE";

    /**
     * Actions and broadcasts exchanged with Audio309883_PlaylistManager; the broadcasts are
     * exactly the ones PlaylistManagerReceiver's filter lists in onStart.
     */
    private static final String PLAYLIST_ACTION_EXPAND = "com.obmeno.Nightingalebirdsounds.Audio309883.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_LOAD = "com.obmeno.Nightingalebirdsounds.Audio309883.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_ACTION_SAVE = "com.obmeno.Nightingalebirdsounds.Audio309883.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.obmeno.Nightingalebirdsounds.Audio309883.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obmeno.Nightingalebirdsounds.Audio309883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.obmeno.Nightingalebirdsounds.Audio309883.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obmeno.Nightingalebirdsounds.Audio309883.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.obmeno.Nightingalebirdsounds.Audio309883.PlaylistManager.broadcast.ERROR";
    /**
     * Extras carrying the resource IDs of the four track arrays, so the manager reads the arrays
     * itself instead of receiving their contents.
     */
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.obmeno.Nightingalebirdsounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.obmeno.Nightingalebirdsounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.obmeno.Nightingalebirdsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.obmeno.Nightingalebirdsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_FILENAME = "com.obmeno.Nightingalebirdsounds.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.obmeno.Nightingalebirdsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.obmeno.Nightingalebirdsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_STATUS = "com.obmeno.Nightingalebirdsounds.PlaylistManager.extra.STATUS";

    /**
     * Broadcasts from SetRingtoneService and the extras of the intent setAudioAs sends to it.
     */
    private static final String RINGTONE_SET = "com.obmeno.Nightingalebirdsounds.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.obmeno.Nightingalebirdsounds.SetRingtoneService.ERROR";
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.obmeno.Nightingalebirdsounds.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.obmeno.Nightingalebirdsounds.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.obmeno.Nightingalebirdsounds.SetRingtoneService.RINGTONE_TYPE";

    // Context menu groups:
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group IDs are also passed as request codes to
     * ActivityCompat.requestPermissions, and onRequestPermissionsResult switches on those same
     * values to pick the sound type to set. Each menu item's own ID is the list position, not a
     * command.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * These groups are handled in onContextItemSelected, which reads the track position back from
     * the item ID.
     */
    private static final int CONTEXT_GROUP_PLAY_FROM_CACHE = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_STREAM = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_PLAY_FROM_BEGINNING = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    // Types passed to SetRingtoneService:
    private static final int SET_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    /**
     * Values of the RingtoneManager types; getRingtoneTypeName maps exactly these three to display
     * names and throws for anything else.
     */
    private static final int SET_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int SET_ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * Request code for the system write-settings screen; onActivityResult checks it before
     * resuming the pending sound request.
     */
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;

    /**
     * IDs for the managed showDialog API: onCreateDialog builds each dialog once, and
     * onPrepareDialog refreshes it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds the analytics event key from ACTIVITY_TYPE: "Audio" lowercased plus "_event" gives
     * "audio_event".
     */
    private static String getEventKey() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Background color of the music controls, set from the toolbar swatch when one is supplied.
     */
    private int toolbarColor;
    /**
     * applyToolbarColors replaces these before the controls are tinted.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Filled in by the connection callbacks from each binder's serviceReference, which can yield
     * null. audioService is cleared in onDestroy but not in onStop, so between a stop and the next
     * connection it still holds the last reference.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Sound type (a context group ID) and track position waiting on a permission step; -1 in
     * either means nothing is pending. Both are reset after every outcome: grant, denial, cancel
     * or the negative button.
     */
    private int pendingRequestType = -1;
    private int pendingRequestPosition = -1;

    /**
     * bindingPending stops onStart from binding a second time while a bind is still in flight.
     * serviceBound is set only once its connection reports in; cacheBound as soon as the bind is made.
     */
    private boolean bindingPending, serviceBound, cacheBound;

    /**
     * One Toast is reused by showToast, so quick successive announcements replace its text rather
     * than queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Track whose metadata the progress dialog is fetching. It is saved in the bundle, so after
     * recreation onPrepareDialog can start the fetch again; showTrackInfo and a cancelled fetch
     * set it back to null.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI in isNewHtmlSource: when they are equal, onPrepareDialog
     * skips the stream fetch and shows empty info at once. Kept across recreation through the
     * bundle; volatile so a write on one thread is seen by reads on another.
     */
    volatile String lastBadMetadataRequestHtml;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created anew on each cache-service connection and cancelled in onStop.
     */
    private CacheStateTask cacheTask;

    private CacheStatusNotifier pendingNotifier;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Position of this class in the activity class array, found in onCreate; -1 when absent. It
     * picks the activity title that share text falls back to.
     */
    int activityIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. After a connection it may be the very object the playback
     * service holds, so index and shuffle changes made here are then seen by the service too.
     */
    private Playlist playlist;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu runs, and null when the refresh item was removed;
     * startRefreshSpin checks it to decide whether to spin now or later.
     */
    private MenuItem refreshMenuItem;
    /**
     * Asks for track 0 to start once both a playlist and the playback service exist; whichever of
     * the connection callback or refreshPlaylistView sees both clears it.
     */
    private boolean startPlaybackPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes precedence
     * over startPlaybackPending and is consumed once used.
     */
    private int autoPlayIndex = -1;

    private int lastRotation = -1;

    /**
     * Set when the activity retains an instance across a configuration change and cleared in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * playlistExpandable marks a playlist managed by the playlist manager; startProgressWhenReady
     * records a spin requested before the refresh menu item existed.
     */
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;

    /**
     * These flags decide which context-menu entries onItemContextMenu adds and which selections
     * onContextItemSelected acts on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with an icon; when false it is removed
     * from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Created during field initialization, which runs on the thread constructing the activity, so
     * runnables posted to it run on the UI thread; used to move task results back to the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; null before that dialog
     * is first created.
     */
    private View trackInfoView;
    /**
     * showingTrackInfo is true while the info dialog is up and trackInfoScrollY is its saved
     * scroll offset; both survive recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog, filled by fillTrackInfo and kept as fields so onPrepareDialog
     * can rebuild the dialog after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing and saved in the
     * bundle.
     */
    private String statusText;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio309883_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles playlists when the playback service connects. If the service already holds a
     * non-empty playlist that isSamePlaylist matches, the activity adopts that instance and the
     * adapter shows it; if the service's playlist is empty or absent, the activity's playlist is
     * handed over; a different non-empty playlist is left alone. A pending auto-play index or
     * start request is then served.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceReference.get() can return null, which is why the calls below check
            // audioService before use.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            // bindingPending stays set here; onStop clears both flags together when it unbinds.
            serviceBound = true;

            // Runs before the playlist is reconciled, so when the service holds another playlist
            // the controls first show the idle state.
            updatePlaybackUi();
            // A paused service on this playlist makes the current-time label blink.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                // Adopt the service's playlist if it is the same one, otherwise hand ours over:
                Playlist audioPlaylist = audioService.getPlaylist();
                // For example, a service holding 5 tracks of the same playlist: the service's
                // object replaces ours. A service holding 0 tracks or no playlist: ours goes to
                // the service.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // Retry count reset and resume-on-start turned off, the same preparation
                        // done before every playlist handover in this class.
                        audioService.retryCount = 0;
                        audioService.setResumeOnStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeOnStart(false);
                }

                // An explicit index from the intent wins over the generic start request; both
                // flags are cleared once served.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
            // Re-tints the shuffle and repeat icons from the stored modes, which also applies when
            // no playlist exists yet.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared cache file, starts merging the per-activity file into
     * it, then runs CacheStateTask to bring the list's cache states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            // Make sure the cache service is working with this activity's cache file:
            // CACHE_FILENAME is a non-empty constant, so this check always passes.
            if (CACHE_FILENAME.length() > 0) {
                // Three cases: a map already loaded for another non-empty file is saved and closed
                // before switching; a loaded map with no file name switches with true; no map at
                // all switches with false.
                if (cacheService.cacheMap != null) {
                    if (!CACHE_FILENAME.equals(cacheService.mCurrentFilename)) {
                        if (cacheService.mCurrentFilename == null || cacheService.mCurrentFilename.length() <= 0) {
                            cacheService.setCurrentFile(CACHE_FILENAME, true);
                        } else {
                            // Save the map that is currently loaded, close it and load ours:
                            cacheService.saveCache(cacheService.mCurrentFilename);
                            cacheService.closeCacheFile(cacheService.mCurrentFilename);
                            cacheService.setCurrentFile(CACHE_FILENAME, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(CACHE_FILENAME, false);
                }
            }

            // Merge the activity's own cache file into the shared one:
            // The merge is started only while the service has no file of this name and is not
            // currently using it. EXTRA_MERGE_AND_DELETE asks the loader to remove the file after
            // merging it.
            if (LEGACY_CACHE_FILENAME.length() > 0
                    && AudioCacheService.getCacheMap(LEGACY_CACHE_FILENAME) == null
                    && !LEGACY_CACHE_FILENAME.equals(cacheService.mCurrentFilename)) {
                // The merge runs in AudioCacheLoader as a started service, so it goes on
                // independent of this binding.
                Intent mergeIntent = new Intent(cacheService, AudioCacheLoader.class);
                mergeIntent.putExtra(EXTRA_FILENAME, LEGACY_CACHE_FILENAME);
                mergeIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                cacheService.startService(mergeIntent);
            }

            // activity is set before execute because doInBackground reads the playlist and both
            // services through it.
            cacheTask = new CacheStateTask();
            cacheTask.activity = Audio309883.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the pending notifier along with the old connection.
            pendingNotifier = null;
        }
    };

    // Blinks the current time while playback is paused:
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time label between visible and invisible; titleBlinkOn
            // holds the state the next run applies. startTitleBlink and stopTitleBlink schedule
            // and cancel it through the blinker's handler.
            if (currentTimeView != null) {
                if (titleBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Picks the active and inactive colors and tints the controls. With paletteColor -1 the active
     * color comes from the toolbar theme's text color, or stays as it was if the theme attribute
     * is unset; any other value is used directly. The inactive color derives from the active one
     * through the same theme, or equals it without one.
     */
    private void applyToolbarColors(int paletteColor) {
        if (paletteColor == -1) {
            int toolbarTheme = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeHelper.getTextColor(ThemeHelper.wrap(this, toolbarTheme));
            }
        } else {
            activeColor = paletteColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeHelper.getInactiveTextColor(ThemeHelper.wrap(this, toolbarTheme), activeColor);
        }

        // Tint the playback buttons:
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);
        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);
        imageView = findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);

        // The shuffle and repeat toggles start out in their "off" color:
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    /**
     * A swatch of -1 means none, leaving the controls' background as it is; the palette color is
     * passed on either way, so the tints are recomputed.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int paletteColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(paletteColor);
    }

    /**
     * Views found lazily by the setters; onStop nulls trackTitleView and seekBar so they are found
     * again after a restart.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    /**
     * Polls the service once a second while it plays. A position of -1 means none is known and is
     * shown as 0:00. The runnable stops rescheduling itself once the service stops playing or
     * seekBar is gone; updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    // Check if another progress check needs to be scheduled:
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private boolean titleBlinkOn = false;

    /**
     * Sets up the views, restores saved state, then either asks the playlist manager to load an
     * expandable playlist or builds a fixed one from resources.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio309883_activity_title);

        // Inflate the view stub for the player controls:
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id its own layout gives it rather than
            // overriding it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Find the playback controls:
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        // Unlike play and pause, the other buttons are not cached in fields; any missing one is
        // simply not wired.
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // The recycler is used without null checks in several methods below, so the layout must
        // contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class's slot in the activity class array. Entries are names relative to the
        // package, so with package p an entry "Audio309883" is compared as "p.Audio309883" against
        // getClass().getName(); the first match wins and no match leaves -1.
        if (activityIndex == -1) {
            String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            final String currentClass = getClass().getName();
            final String basePackageName = getPackageName();
            int numEntries = classes.length;
            int i, activityPos = -1;
            String entry;
            for (i = 0; i < numEntries; i++) {
                entry = classes[i];
                entry = basePackageName + "." + entry;
                if (currentClass.equals(entry)) {
                    activityPos = i;
                    break;
                }
            }
            activityIndex = activityPos;
        }

        boolean restoringTrackInfo;
        // Restores the track info dialog state, status text and refresh flags.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadMetadataRequestHtml = savedInstanceState.getString(HTML_FOR_LAST_BAD_METADATA_REQUEST);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved pending item means a fetch was in progress, which counts as restoring track
            // info for the load choice below.
            if (pendingItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // setTrackTitle writes statusText back and shows it, if the title view already exists.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_WAITING_FOR_REFRESH);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // When the manager is idle the playlist source is chosen here; while it is still loading
        // or expanding, this instance waits for its broadcast instead.
        if (!Audio309883_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 24*60*60*1000 = 86,400,000 ms, one day, on a plain start, and 0 when
                // the info dialog is showing or being restored.
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays, taking shuffle and repeat from preferences.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.pathPrefix = PLAYLIST_PATH_PREFIX;
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio309883_track_files),
                        res.getStringArray(R.array.Audio309883_track_titles),
                        res.getStringArray(R.array.Audio309883_track_descriptions),
                        res.getStringArray(R.array.Audio309883_track_types));
                builder.notificationButtons = Playlist.NotificationButtons.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.clientId = getClass().getName();
                playlist = builder.build();
                // Attaches the adapter, restores the list position and serves any auto-play
                // request.
                refreshPlaylistView();
            }
        } else {
            // A fresh start recomputes the flags; after recreation the saved ones are kept. A
            // running expansion starts the spin, deferred until the menu exists.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            if (Audio309883_PlaylistManager.isExpanding(this))
                startRefreshSpin();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBannerAd(this,
                findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Initial theme-based tint; onToolbarSwatchReady may retint later with swatch colors.
        applyToolbarColors(-1);
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the three local receivers; onStop undoes each of these
     * steps.
     */
    @Override protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // Guarded by bindingPending so a bind still in flight, including one started by
        // playTrackAt, is not repeated.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent audioIntent = new Intent(ACTION_START, null, this, AudioService.class);
            // Player type 0 is the value every intent in this class sends.
            audioIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a refused bind leaves it false and
            // the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if onStop has not left one in place.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(ACTION_STATE_CHANGED);
            audioServiceFilter.addAction(ACTION_NOW_PLAYING_TEXT);
            audioServiceFilter.addAction(ACTION_POSITION_CHANGED);
            audioServiceFilter.addAction(ACTION_TRACK_CHANGED);
            audioServiceFilter.addAction(ACTION_ERROR_BROADCAST);
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(RINGTONE_SET);
            setRingtoneFilter.addAction(RINGTONE_ERROR);
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            playlistManagerFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistManagerFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            playlistManagerFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistManagerFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
        }

        // Until the service connects this uses whatever audioService holds, possibly null, which
        // shows the idle controls.
        updatePlaybackUi();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only for expandable playlists: EXPANDED status re-runs the expansion, SAVED reloads the file
     * if it is under a day old, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.prepareAds();
            PlaylistStatus status = Audio309883_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Saves list position and playback state whenever the activity leaves the foreground.
     */
    @Override protected void onPause() {
        super.onPause();
        savePlaybackPrefs();
        retainingInstance = false;
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(
                this,
                findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist file unless the manager is busy, cancels the cache task, unbinds,
     * unregisters the receivers, drops cached views and stops the spin.
     */
    @Override protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio309883_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindingPending also counts, because bindService was already called and must be matched
        // by unbindService even if the connection never arrived.
        if (serviceBound || bindingPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Re-found by updatePlaybackUi and setTrackTitle after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * Cancels a running metadata fetch and drops the service and pending item references.
     */
    @Override protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the dialog texts, pending fetch and refresh flags. The scroll offset is written only
     * when the info dialog is showing and its scroll view is found; onCreate reads 0 otherwise.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(HTML_FOR_LAST_BAD_METADATA_REQUEST, lastBadMetadataRequestHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(STATE_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TITLE, trackInfoTitle);
        outState.putString(STATE_ALBUM, trackInfoAlbum);
        outState.putString(STATE_ARTIST, trackInfoArtist);
        outState.putString(STATE_YEAR, trackInfoYear);
        outState.putString(STATE_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_WAITING_FOR_REFRESH, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for the row at position, each entry storing that position as its
     * item ID. The header uses the track title when the item exists; the ringtone entry also needs
     * a telephony-capable device.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneCapable())
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item ID -1 means the entry did not come from the track menu, so it goes to the base class.
     * Track info is handled first: the item is remembered and the progress dialog shown, and
     * onPrepareDialog then starts the actual fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        if (groupId == CONTEXT_GROUP_TRACK_INFO) {
            if (playlist != null) {
                final AudioItem item = playlist.getItem(position);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case CONTEXT_GROUP_RINGTONE:
                // Without write-settings access the user is first sent to the system screen;
                // onActivityResult then continues with requestPermissionAndSet.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestPermissionAndSet(CONTEXT_GROUP_RINGTONE, position);
                    else
                        requestWriteSettingsAndSet(CONTEXT_GROUP_RINGTONE, position);
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestPermissionAndSet(CONTEXT_GROUP_NOTIFICATION, position);
                    else
                        requestWriteSettingsAndSet(CONTEXT_GROUP_NOTIFICATION, position);
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestPermissionAndSet(CONTEXT_GROUP_ALARM, position);
                    else
                        requestWriteSettingsAndSet(CONTEXT_GROUP_ALARM, position);
                }
                break;
            // Sends the share text built for that track through ACTION_SEND; a missing playlist or
            // item shows a toast instead.
            case CONTEXT_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String msg = buildShareText(item);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // For remote, non-live tracks: download, then start playing through a PendingIntent
            // the cache service fires when the file is ready. The play intent carries a nested
            // PendingIntent that reloads the saved playlist file, plus the manager prefix and
            // playlist id, so the service can find the playlist without this activity.
            case CONTEXT_GROUP_PLAY_FROM_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), because
                        // PendingIntents with equal intents and the same request code are reused
                        // by the system with their old extras.
                        int pendingIntentId = RequestCodes.next();
                        String title = item.title;

                        // Playback intent to be sent once the download is ready:
                        Intent playIntent = new Intent(ACTION_PLAY, null,
                                this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        playIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio309883_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra(EXTRA_TITLE, title);

                        Intent loadIntent = Audio309883_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, pendingIntentId, playIntent, 0);

                        if (pendingIntent != null) {
                            // A direct call when bound; otherwise the same request goes to the
                            // service as a started intent.
                            if (cacheService != null) {
                                cacheService.startDownload(
                                        item.uri, false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent(CACHE_ACTION_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same download path, without autoplay or a PendingIntent.
            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                        } else {
                            final Intent downloadIntent = new Intent(CACHE_ACTION_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancels only queued or downloading entries, and only while the cache service is
            // bound. The timestamp and current cache filename travel with the cancel request to
            // FileDownloader.
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        String uri = item.uri;
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheItemState state = cacheService.cacheMap.getState(uri);
                            if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                                final Intent cancelIntent = new Intent(CACHE_ACTION_CANCEL,
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra(EXTRA_FROM_URI, uri);
                                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheService.mCurrentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Play and stream take the same path here.
            case CONTEXT_GROUP_PLAY:
                playTrackAt(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_GROUP_STREAM:
                playTrackAt(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only if the service is on this playlist and the chosen row is its
            // current track.
            case CONTEXT_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setResumeOnStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setResumeOnStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // On the current track the service seeks to 0 and the cached resume position is
            // cleared; on any other track only the cached position is cleared. The list redraws
            // when something was reset.
            case CONTEXT_GROUP_PLAY_FROM_BEGINNING:
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Removes the cached file for the track, directly or through a started intent.
            case CONTEXT_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item.uri);
                        } else {
                            final Intent deleteIntent = new Intent(CACHE_ACTION_DELETE,
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * True when the service holds this same playlist, whatever its playback state: a paused or
     * stopped service on this playlist still counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
            playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Handles the toolbar menu; items not handled, or returning false here, fall through to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selected = true;
                break;
            case R.id.refresh:
                savePlaybackPrefs();
                startPlaylistExpand();
                getEventKey();
                getActivityTitleForAnalytics();
                selected = true;
                break;
            // Repeat items need a loaded playlist; without one they fall through to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selected = true;
                    break;
                }
                selected = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selected = true;
                    break;
                }
                selected = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selected = true;
                    break;
                }
                selected = false;
                break;
            // Share text priority: the service's now-playing text when it is prepared, ignored if
            // it is the "no track" string, plus the URI of a web item; else the playlist's current
            // track; else the activity title.
            case R.id.share:
                {
                    String msg = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 &&
                                !title.equals(getString(R.string.no_track))) {
                            msg = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isWebUrl()) {
                            // For example, text "Listening to X" and URI u give "Listening to X
                            // u"; with no usable title the URI stands alone.
                            if (msg.length() > 0) msg += " ";
                            msg += currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = buildShareText(playlist.getCurrentItem());
                    }
                    if (msg.length() == 0) {
                        msg = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    startActivity(shareIntent);
                    selected = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                selected = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                selected = false;
                break;
            // Stop is sent whether or not the service is on this playlist.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                selected = true;
                break;
            default:
                selected = false;
                break;
        }
        return selected || super.onOptionsItemSelected(item);
    }

    /**
     * The share item is pinned with an icon or removed; the refresh item is kept only when
     * needRefreshAction is set, and a spin requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpin();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = submenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track arrays and save it to
     * PLAYLIST_FILENAME. The seeded playlist has the prefix, modes and client ID but no tracks;
     * the result arrives as BROADCAST_PLAYLIST_EXPANDED.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(),
                Audio309883_PlaylistManager.class);
        Playlist.Builder expandablePlaylist = new Playlist.Builder(this);
        expandablePlaylist.pathPrefix = PLAYLIST_PATH_PREFIX;
        expandablePlaylist.notificationButtons = Playlist.NotificationButtons.AUTOMATIC;
        expandablePlaylist.shuffleMode = getShuffleMode();
        expandablePlaylist.repeatMode = getRepeatMode();
        expandablePlaylist.clientId = getClass().getName();
        // Set before startService, because the intent itself carries only resource IDs and the
        // filename.
        Audio309883_PlaylistManager.setCurrentPlaylist(expandablePlaylist.build());
        intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio309883_track_files);
        intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio309883_track_titles);
        intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio309883_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio309883_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Shows the current playlist, restores the saved scroll row, then serves auto-play. A pending
     * index or start request starts playback only when the service is stopped, or paused on
     * another playlist, so it does not interrupt playback; autoPlayIndex is consumed either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // "listIndex" is written by savePlaybackPrefs; 0 when never saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (!startPlaybackPending)
                return;
            else {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Makes trackIndex current and asks the service to play it. Nothing is sent unless the
     * adapter's playlist has an item at that index and the service is known. trackTitleView is
     * dropped so the next update fetches the title anew.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null && adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeOnStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(playIntent);
            trackTitleView = null;

            // When not bound, the play intent doubles as the bind intent and the UI update waits
            // for onServiceConnected.
            if (!serviceBound) {
                bindingPending = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon and stores it with a
     * synchronous commit. A null or empty announcement shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcementString) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (announcementString != null && announcementString.length() > 0)
            showToast(announcementString);
    }

    /**
     * Sets shuffle on both playlists and stores the choice. Turning shuffle on reshuffles the
     * activity's playlist; turning it off only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String announcementString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Give the service the same shuffled order when the track counts agree:
                boolean newOrder = false;
                // The service reuses the activity's order when its item list is empty or has the
                // same count: 10 tracks on both sides copy the order, while 10 against 12 makes
                // the service shuffle on its own.
                if (playlist != null && playlist.shuffleOrder != null &&
                        (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                        playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // A new ArrayList, so later changes to one order leave the other as it is.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    newOrder = true;
                }
                if (!newOrder)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (announcementString != null && announcementString.length() > 0)
            showToast(announcementString);
    }

    /**
     * Enum.valueOf either returns a constant or throws, so the fallbacks below run only if no
     * preferences object is returned; a stored name that no longer matches throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the playlist's player state name and current index in
     * the activity's private preferences.
     */
    private void savePlaybackPrefs() {
        if (layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION means no item is fully visible, which is stored as the top of the list.
        if (index == RecyclerView.NO_POSITION) index = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Sets the sound once writing external storage is allowed. Without the permission, either a
     * rationale dialog leads to the request or the request is made directly; the result reaches
     * onRequestPermissionsResult with the group ID as request code and uses the stored position.
     * With it, the sound is set at once and the pending values cleared.
     */
    private void requestPermissionAndSet(int requestCode, int position) {
        pendingRequestType = requestCode;
        pendingRequestPosition = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the app is requesting the permission
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio309883.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestPosition = -1;
                    }
                };
                showPermissionDialog(explanation, clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Permission already granted:
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE:
                setAudioAs(position, SET_RINGTONE);
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                setAudioAs(position, SET_NOTIFICATION);
                break;
            case CONTEXT_GROUP_ALARM:
                setAudioAs(position, SET_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestPosition = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, so the negative
     * button clears the pending request.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveListener);
        builder.setNegativeButton(android.R.string.cancel, positiveListener);
        builder.setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Maps the request code back to the sound type and uses the stored position; a denied or empty
     * result sets nothing. The pending values are cleared after every result, including ones
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestPosition, SET_RINGTONE);
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestPosition, SET_NOTIFICATION);
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestPosition, SET_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestPosition = -1;
    }

    /**
     * Remembers the request and explains why the system write-settings screen is needed. OK opens
     * that screen for this app's package with REQUEST_WRITE_SYSTEM_SETTINGS; cancel or back clears
     * the pending request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int position) {
        pendingRequestType = requestCode;
        pendingRequestPosition = position;

        // Explain to the user why the app is requesting the permission
        String explanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.obmeno.Nightingalebirdsounds"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingRequestPosition = -1;
            }
        };
        showPermissionDialog(explanation, clickListener, cancelListener);
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills the
     * fields, resets the scroll to the top and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtmlSource(item.uri);
                }
            });
        }
    }

    private boolean isNewHtmlSource(String source) {
        return source != null && !source.equals(lastBadMetadataRequestHtml);
    }

    /**
     * Builds the two managed dialogs. The info dialog inflates trackInfoView, which
     * onPrepareDialog fills; OK or back clears showingTrackInfo. Cancelling the progress dialog
     * cancels a running fetch and removes the dialog, so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Shows or hides one heading/line/text group of the track info dialog; returns the text
    // view if it was filled in.
    private TextView setTrackInfoRow(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = trackInfoView.findViewById(textId);
        // For example an artist of "" or null hides the heading, line and text and returns null;
        // "B" shows all three and returns the text view.
        if (value != null && value.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
                return text;
            }
        } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
        }
        return null;
    }

    /**
     * Fills the info dialog from the saved fields, or, for the progress dialog, starts the
     * metadata fetch that fits the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }
                setTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                setTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                setTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                setTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // The saved scroll is reapplied only when a description row is shown, and it is
                // posted so it runs after the dialog lays out.
                if (setTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription) != null) {
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are fetched with StreamMetadataTask unless the URI matches
                // lastBadMetadataRequestHtml, in which case empty info is shown straight away.
                if (item.type.isLiveStream()) {
                    if (isNewHtmlSource(item.uri)) {
                        pendingItem = item;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onComplete(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onComplete(ShoutcastInfo info) {
                        showTrackInfo(item, info);
                    }
                };
                // Bundled assets open a file descriptor for the task; other items go to
                // UriMetadataTask with their URI.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : PLAYLIST_PATH_PREFIX;
                        // For example folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty
                        // folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                UriMetadataTask uriTask = new UriMetadataTask(listener);
                trackInfoTask = uriTask;
                uriTask.execute(item.uri);
                return;
            }
            // No pending item, for example after recreation when the fetch had already ended, so
            // the progress dialog is removed; posted because the dialog is still being prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Back from the write-settings screen: if access is now granted the pending sound request
     * moves on to the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestPosition != -1)
                    requestPermissionAndSet(pendingRequestType, pendingRequestPosition);
            } else {
                pendingRequestType = -1;
                pendingRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager is treated as capable; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean isPhoneCapable() {
        // Assume a ringtone can be set when there is no telephony information:
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands the track to SetRingtoneService after checking, in order: external storage mounted, a
     * playlist, a valid index, not a live stream, and for ringtones a phone-capable device. Each
     * failed check shows its own toast instead.
     */
    private void setAudioAs(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isPhoneCapable() || ringtoneType != SET_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
                            ringtoneIntent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                            ringtoneIntent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE,
                                    ringtoneType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display name used in the toasts; any type other than the three SET_ values throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case SET_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case SET_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case SET_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Builds the share line. A titled track with details becomes title (artist, album, year) using
     * only the parts present: title "Dawn", artist "B", album "C" gives "Dawn (B, C)". Web URLs
     * append a space and the URI. Without a title the URI is used alone, and the result goes into
     * the listening_to format.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                text = item.isWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Dispatches the control buttons. Play sends the current index, or 0 without a playlist; prev
     * and next go to the service when it is on this playlist, otherwise they only move the local
     * index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                audioIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(audioIntent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(audioIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent audioIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(audioIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle; the repeat branch below cycles OFF to ONE_TRACK to ALL_TRACKS and
            // back to OFF, announcing each step.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the refresh action's expanded view as progress. Before the menu exists the request is
     * only recorded, and onCreateOptionsMenu starts it.
     */
    void startRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        // The menu isn't ready yet; start spinning once it is:
        startProgressWhenReady = true;
    }

    /**
     * Collapses the refresh action if present and drops any deferred spin request.
     */
    void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings seek bar, times, title and buttons in line with the service. With the service on this
     * playlist, a prepared player sets the bar's range to the duration and starts polling if it
     * plays; otherwise everything shows the idle state and the list redraws.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Update the now-playing text if it's been cleared:
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. A user drag seeks the service
                // only when it is on this playlist; the time label follows either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME; the reply is BROADCAST_PLAYLIST_LOADED or
     * BROADCAST_PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent loadIntent = new Intent(PLAYLIST_ACTION_LOAD, null,
                this, Audio309883_PlaylistManager.class);
        loadIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The save intent carries only the filename, so the playlist is handed over through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent(PLAYLIST_ACTION_SAVE, null,
                this, Audio309883_PlaylistManager.class);
        saveIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio309883_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service is on
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean nowPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (nowPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (nowPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on keeps the current image and uses the active tint; sequential or any other mode
     * resets the image and uses the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one image; ONE_TRACK and ALL_TRACKS end with the active
     * tint, OFF and other modes with the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
            ImageView modeIcon = findViewById(R.id.indicator_repeat);
            if (modeIcon != null) {
                // Change icon to reflect the new mode:
                switch (repeatMode) {
                    case OFF:
                        modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        modeIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case ONE_TRACK:
                        modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        modeIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case ALL_TRACKS:
                        modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        modeIcon.setColorFilter(ThemeHelper.getColor(this, R.attr.colorPrimary));
                        modeIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        modeIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * statusText is updated even when no title view exists, so the bundle keeps the latest text.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(newTitle);
    }

    /**
     * Cancels the pending blink and leaves the label visible; does nothing while currentTimeView
     * is still null.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.handler.removeCallbacks(titleBlinker.task);
            titleBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Schedules the first blink after the blinker's interval; the running flag prevents a second
     * schedule.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            if (!titleBlinker.running) {
                titleBlinker.handler.postDelayed(titleBlinker.task, titleBlinker.intervalMillis);
                titleBlinker.running = true;
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file present at the service's
     * path for it.
     */
    private boolean isCacheFileOnDisk(String cacheFileName) {
        return cacheService != null && cacheFileName != null && cacheFileName.length() > 0
                && new File(cacheService.getFilePath(cacheFileName)).exists();
    }

    /**
     * With stream info, the title gets the song title after a blank line and the stats text lists
     * status, listeners, peak, maximum and bitrate, one per line. Without it only the item title
     * remains. Artist, album and year are cleared, so their rows stay hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finds the seek bar again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * First index whose item equals the given one, or -1.
     */
    private static int indexOfTrackId(Playlist playlist, AudioItem item) {
        if (playlist.items != null && item != null) {
            int size = playlist.items.size();
            for (int i = 0; i < size; i++) {
                if (item.equals(playlist.items.get(i)))
                    return i;
            }
        }
        return -1;
    }

    /**
     * First index whose URI matches ignoring case: "A.MP3" finds "a.mp3"; -1 when none does.
     */
    private static int indexOfTrackUri(Playlist playlist, String uri) {
        if (playlist.items != null && uri != null) {
            int size = playlist.items.size();
            for (int i = 0; i < size; i++) {
                if (uri.equalsIgnoreCase(playlist.items.get(i).uri))
                    return i;
            }
        }
        return -1;
    }

    // Hands a newly loaded playlist to the playback service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the activity's playlist is the service's object or all compared fields agree, the
        // new playlist keeps its own index. Otherwise it goes on only if the service's playlist is
        // the same playlist; the service's current index is kept if it still points at the
        // service's current item, else that item is looked up in the new list, first by equality,
        // then by URI. The player state is carried over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                Playlist current = playlist;
                boolean identical = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!EqualityUtils.equal(servicePlaylist.name, current.name)
                                || !EqualityUtils.equal(servicePlaylist.id, current.id)
                                || !EqualityUtils.equal(servicePlaylist.description, current.description)
                                || !EqualityUtils.equal(servicePlaylist.folder, current.folder)
                                || !EqualityUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualityUtils.equal(servicePlaylist.notificationButtons, current.notificationButtons)
                                || !EqualityUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualityUtils.equal(servicePlaylist.autoResume, current.autoResume)
                                || !EqualityUtils.equal(servicePlaylist.items, current.items)
                                || !EqualityUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            identical = false;
                        }
                    } else {
                        identical = false;
                    }
                }
                if (!identical) {
                    // A different playlist on the service is left alone and nothing is handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist:
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = indexOfTrackId(newPlaylist, currentItem);
                            if (trackIndex == -1)
                                trackIndex = indexOfTrackUri(newPlaylist, currentItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Reads both modes from preferences and re-tints the icons.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (RINGTONE_SET.equals(intentAction)) {
            } else if (RINGTONE_ERROR.equals(intentAction)) {
            }
        }
    }

    /**
     * Applies replies from the playlist manager. A loaded or expanded playlist replaces the
     * activity's one, keeping the user's current shuffle and repeat modes, and is handed to the
     * service; a missing file triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(intentAction)) {
                // Computed before the playlist is replaced: true when the service exists and holds
                // no playlist or the same one, so a service playing another playlist is not
                // touched.
                boolean updateService = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio309883_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();
                    // The loaded playlist is written back to PLAYLIST_FILENAME at once.
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();
                    // Restores the blink for a paused service on this playlist.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(intentAction)) {
                startPlaylistExpand();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(intentAction)) {
                boolean updateService = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio309883_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spin stops even when no playlist came back.
                stopRefreshSpin();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(intentAction)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(intentAction)) {
                // The status must be a PlaylistStatus name, since valueOf throws otherwise. Only
                // an expansion error needs handling here: it stops the spin.
                String status = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback broadcasts, but only while the service is on this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Ignore service updates while the service is playing a different playlist:
            if (!isCurrentPlaylistPlaying())
                return;

            if (ACTION_STATE_CHANGED.equals(intentAction)) {
                String stateString = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // EXTRA_STATE must carry a PlaybackState name; valueOf throws for null or unknown
                // text. Preparing shows the pause button and resets progress, Stopped clears
                // progress and blanks a real title, Playing refreshes all controls, Paused starts
                // the blink.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stopped player blanks a real title but leaves the "no track" text in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // The list redraws after any state change so its rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (ACTION_POSITION_CHANGED.equals(intentAction)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if (ACTION_NOW_PLAYING_TEXT.equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes "no track"; while stopped, a title arriving over a real
                // status is blanked, matching the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (ACTION_TRACK_CHANGED.equals(intentAction)) {
            } else if (ACTION_ERROR_BROADCAST.equals(intentAction)) {
                String messageString = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // Errors are shown in the title line.
                if (messageString != null)
                    setTrackTitle(messageString);
            }
        }
    }

    /**
     * Brings the cache service's record for each track in line with the disk and with current
     * playback, off the UI thread. It returns whether anything changed so onPostExecute redraws
     * the list.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
        boolean dataChanged = false;
        Audio309883 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (activity.playlist != null && activity.cacheService != null) {
                // Bring the cache states of the playlist's items up to date:
                String state = Environment.getExternalStorageState();
                // Read-only media also counts, since only the file's presence is checked.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean canDownload = DownloadPolicy.canDownload();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // item is the service's current track only when the service is on this
                    // playlist; otherwise AudioItem.empty(), and the playing flag keeps it from
                    // counting as current.
                    AudioItem item = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem trackAt = activity.playlist.getItem(i);
                        if (trackAt == null) continue;

                        String key = trackAt.uri;
                        boolean matching;
                        // Rows match the current track by normalized URI, ignoring case; a missing
                        // URI on either side means no match.
                        if (item != null && trackAt.uri != null && item.uri != null) {
                            matching = AudioItem.normalizeUri(trackAt.uri).equalsIgnoreCase(AudioItem.normalizeUri(item.uri));
                        } else {
                            matching = false;
                        }

                        if (activity.cacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // Bundled entries are unpinned when their file is not on available
                            // storage; downloaded entries are pinned if the file is there,
                            // otherwise set back to NONE.
                            if (cacheItem.bundled) {
                                if (!(externalStorageAvailable && activity.isCacheFileOnDisk(cacheItem.fileName))) {
                                    activity.cacheService.setPinned(key, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                if (externalStorageAvailable && activity.isCacheFileOnDisk(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(key, true);
                                } else {
                                    activity.cacheService.setStatus(key, CacheItem.CacheItemState.NONE);
                                }
                                dataChanged = true;
                            }

                            CacheItem.CacheItemState itemState = cacheItem.state;
                            // Queued entries start downloading when policy allows and the track is
                            // remote and not live; a PLAYING or STREAMING mark on any row other
                            // than the current track becomes STOPPED.
                            if (canDownload && itemState == CacheItem.CacheItemState.QUEUED) {
                                if (trackAt.isRemote() && !trackAt.type.isLiveStream()) {
                                    activity.cacheService.download(trackAt.uri);
                                }
                            } else if ((itemState == CacheItem.CacheItemState.PLAYING || itemState == CacheItem.CacheItemState.STREAMING)
                                    && (!playing || !matching)) {
                                activity.cacheService.setStatus(key, CacheItem.CacheItemState.STOPPED);
                                dataChanged = true;
                            }
                        }

                        // The current track gets STREAMING or PLAYING while the service plays, and
                        // PAUSED while it is paused.
                        if (playing && matching) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheItemState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(key, CacheItem.CacheItemState.PLAYING);
                                }
                                dataChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(key, CacheItem.CacheItemState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // No audio service:
                    int numTracks = activity.playlist.size();
                    // Without the playback service only the disk checks run; no play marks are
                    // set.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem trackAt = activity.playlist.getItem(i);
                        if (trackAt == null) continue;

                        String key = trackAt.uri;
                        if (activity.cacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            if (cacheItem.bundled) {
                                if (externalStorageAvailable && activity.isCacheFileOnDisk(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setPinned(key, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED)
                                    continue;
                                if (externalStorageAvailable && activity.isCacheFileOnDisk(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(key, true);
                                } else {
                                    activity.cacheService.setStatus(key, CacheItem.CacheItemState.NONE);
                                }
                            }
                            dataChanged = true;
                        }
                    }
                }
            }

            // dataChanged drives the refresh in onPostExecute.
            return dataChanged;
        }

        @Override
        protected void onPostExecute(Boolean dataChanged) {
            // Nothing redraws after a cancel, when nothing changed, or once the recycler is gone.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
