/*
 * Loads a playlist from an app-private file, expands the current in-memory playlist with tracks
 * taken from string-array resources, and saves a playlist back to a file, reporting each outcome
 * through local broadcasts. Work intents are handled one at a time on the IntentService worker
 * thread in onHandleIntent, while ACTION_CANCEL is caught early in onStartCommand on the main
 * thread so it can stop the loader or expander that is running. The loaded or expanded playlist is
 * kept in a static field shared by all instances, so an expand or save works on whatever the last
 * load or expand produced. Every status change is also written to shared preferences, so the
 * static query helpers can read the latest state from any context.
 */
package com.obmeno.Nightingalebirdsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs as an IntentService, so load, expand and save requests are queued and run strictly in
 * arrival order on a single worker thread.
 */
public class Audio309883_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from PREFIX, while the extra keys below are full
     * literals that do not use it.
     */
    private static final String PREFIX = "com.obmeno.Nightingalebirdsounds.Audio309883.PlaylistManager.";
    /**
     * Name of the preferences file that setStatus writes and getStatus reads; both must use the
     * same name.
     */
    private static final String PREFS_NAME = "com.obmeno.Nightingalebirdsounds.Audio309883.PlaylistManager";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.obmeno.Nightingalebirdsounds.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.obmeno.Nightingalebirdsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.obmeno.Nightingalebirdsounds.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.obmeno.Nightingalebirdsounds.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obmeno.Nightingalebirdsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obmeno.Nightingalebirdsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obmeno.Nightingalebirdsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.obmeno.Nightingalebirdsounds.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.obmeno.Nightingalebirdsounds.PlaylistManager.extra.STATUS";
    /**
     * Key under which the status enum name is stored in the PREFS_NAME preferences.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives any single service instance for as long as the process lives; it is
     * replaced after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistFile fileLoader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and checked once a load has finished and before an expand starts.
     */
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate, which the lifecycle runs before any intent is handled, so every
     * broadcast path can use it.
     */
    private LocalBroadcastManager broadcaster;

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio309883_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super("Audio309883_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //Unless a save is running, cancel a file operation that is still in progress
        if (status != PlaylistStatus.SAVING && fileLoader != null && (
                fileLoader.state == Playlist.PlaylistFile.FileState.LOADING
                        || fileLoader.state == Playlist.PlaylistFile.FileState.SAVING)) {
            fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        //Cancel an expansion that is still in progress
        if (expander != null && (
                expander.state == Playlist.PlaylistExpander.ExpandState.PREPARING
                        || expander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent would only see it
            // after the work already queued ahead of it.
            if (ACTION_CANCEL.equals(action)) {
                //Set the cancelled flag, checked while handling the queued intents
                cancelled = true;

                //and stop the operation in progress, if any
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service, which leads to onDestroy; the cancel intent is still passed
                // to the superclass and reaches onHandleIntent, where it is ignored.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is one day (1000 * 60 * 60 * 24 = 86,400,000 ms);
                // createLoadIntent passes 0, which turns off the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after the load returns, so a cancel that arrives during the read yields
                // CANCELLED_LOADING even if the file was read; the expander check also catches a
                // cancelled expander left from an earlier expand.
                if (cancelled || (fileLoader != null && fileLoader.state == Playlist.PlaylistFile.FileState.CANCELLED) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        //Notify playlist observers
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    //Report that we could not load the playlist
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot of the shared playlist, so the expansion works on one
                // consistent source even after the static field is replaced below.
                final Playlist currentPlaylist = Audio309883_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String sourcePlaylistId = currentPlaylist.id;

                // All four resource ids are needed, because each one is passed to getStringArray
                // below.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String quickSaveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist then rejects it with
                // ERROR_SAVING; an empty filename turns the save off.
                final boolean saveQuickly = !"".equals(quickSaveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else {
                    if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field rather than a local so that onStartCommand and
                            // onDestroy can cancel it while tracks are being added.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.source);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The playlist-level metadata is copied from the source, so the
                                // expanded playlist keeps its title, description, author, image
                                // and folder.
                                expander.title = currentPlaylist.title;
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.folder = currentPlaylist.folder;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel that arrives during the build is reported with the source playlist id,
                // and the static playlist stays unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the source playlist, because the local snapshot still
                    // holds it at this point.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if (expandedPlaylist != null) {
                        //Notify playlist observers
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio309883_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on the same worker thread right after the expand broadcast, so
                    // its SAVING and SAVED states follow EXPANDED.
                    if (saveQuickly) {
                        savePlaylist(expandedPlaylist, quickSaveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the last load or expand produced; if there is none, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = Audio309883_PlaylistManager.currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //ignore
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        // A fresh loader is stored in the field so a cancel can reach it, then copied to a local
        // so every check below reads the same object.
        fileLoader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        final Playlist.PlaylistFile fileLoader = this.fileLoader;
        if (fileLoader != null) {
            try {
                // Time is taken before the read, so age is measured from when the request started.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.hasError() && fileLoader.state != Playlist.PlaylistFile.FileState.ERROR) {
                    final long delta = (now - fileLoader.timestamp);
                    // A maxAge of 0 or less skips the check; a negative delta means the file's
                    // timestamp is in the future and also counts as stale. For example, with
                    // maxAge 86,400,000 and a timestamp 90,000,000 ms before now, delta exceeds
                    // maxAge, so the status becomes STALE and null is returned.
                    if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
                        //Too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(fileLoader, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Shared by ACTION_SAVE and a save right after an expand; it validates its inputs itself
     * because both callers can pass null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because the post-expand save reaches this method without going through
        // the ACTION_SAVE branch.
        setStatus(PlaylistStatus.SAVING);

        DataOutputStream out = null;
        fileLoader = new Playlist.PlaylistFile(playlist);
        if (fileLoader == null) {
            return;
        }

        try {
            try {
                fileLoader.state = Playlist.PlaylistFile.FileState.SAVING;
                // MODE_PRIVATE writes the named file in the app's private storage, replacing any
                // existing file of that name.
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                fileLoader.write(out);
                fileLoader.state = Playlist.PlaylistFile.FileState.SAVED;
            } catch (IOException e) {
                // Marks the loader as failed, then rethrows so the outer catch can set the status
                // and broadcast the error.
                fileLoader.state = Playlist.PlaylistFile.FileState.ERROR;
                throw e;
            } finally {
                // Flush and close run whether or not the write succeeded; an IOException from
                // either also reaches the outer catch and is reported as ERROR_SAVING.
                if (out != null) {
                    try {
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVED);

        //Notify playlist observers
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the in-memory status and the stored copy in step; commit writes synchronously, so the
     * new value is stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status rather than the instance field, so it works with any context and
     * without a running service; UNKNOWN is returned until a status has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // The stored string must match the name of a PlaylistStatus constant, because valueOf
            // throws IllegalArgumentException otherwise.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * This and the next two helpers test the last stored status, not the state of a live
     * operation.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 turns off the staleness check, so any saved copy of the file is loaded no
     * matter how old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio309883_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The STATUS extra carries the current status, so callers set the failure status before
     * calling this; null filename or id extras are left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        //Notify observers of the error
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
