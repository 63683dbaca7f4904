package com.obmeno.Nightingalebirdsounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service downloads audio to files and keeps track of them in a cache map, so that
 * the audio player can load and play them. It tracks the status of downloads, and saves
 * this status information to a file. The name of the file to save to or load from is
 * given with each request.
 *
 * While there are active downloads, the service runs in the foreground with a notification.
 * It stops running in the foreground when all the downloads are complete.
 *
 * Cache maps are shared statically by filename between all instances of AudioCacheService.
 */
public class AudioCacheService extends Service implements CacheStatusNotifier {

    // actions...
    public static final String AUDIO_CACHE_ACTION_START = "com.obmeno.Nightingalebirdsounds.AudioCache.action.START";
    public final static String AUDIO_CACHE_ACTION_SET_ITEM = "com.obmeno.Nightingalebirdsounds.AudioCache.action.SET_ITEM";
    public static final String AUDIO_CACHE_ACTION_SAVE_CACHE = "com.obmeno.Nightingalebirdsounds.AudioCache.action.SAVE_CACHE";      // filename
    public static final String AUDIO_CACHE_ACTION_LOAD_CACHE = "com.obmeno.Nightingalebirdsounds.AudioCache.action.LOAD_CACHE";      // filename
    public final static String AUDIO_CACHE_ACTION_DOWNLOAD = "com.obmeno.Nightingalebirdsounds.AudioCache.action.DOWNLOAD";          // uri, overwrite
    public final static String AUDIO_CACHE_ACTION_DELETE = "com.obmeno.Nightingalebirdsounds.AudioCache.action.DELETE";               // uri

    // extras...
    public final static String AUDIO_CACHE_EXTRA_FILENAME = "com.obmeno.Nightingalebirdsounds.extra.FILENAME";
    public final static String AUDIO_CACHE_EXTRA_FILE = "com.obmeno.Nightingalebirdsounds.extra.FILE";
    public final static String AUDIO_CACHE_EXTRA_ONLY_IF_CHANGED = "com.obmeno.Nightingalebirdsounds.extra.ONLY_IF_CHANGED";
    public final static String AUDIO_CACHE_EXTRA_AUTOPLAY = "com.obmeno.Nightingalebirdsounds.extra.AUTOPLAY";
    public final static String AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT = "com.obmeno.Nightingalebirdsounds.extra.AUTOPLAY_INTENT";
    public final static String AUDIO_CACHE_EXTRA_OVERWRITE = "com.obmeno.Nightingalebirdsounds.extra.OVERWRITE";
    public static final String AUDIO_CACHE_EXTRA_FROM_URI = "com.obmeno.Nightingalebirdsounds.extra.FROM_URI";
    public static final String AUDIO_CACHE_EXTRA_TO_PATH = "com.obmeno.Nightingalebirdsounds.extra.TO_PATH";
    public final static String AUDIO_CACHE_EXTRA_ERROR_MESSAGE = "com.obmeno.Nightingalebirdsounds.extra.ERROR_MESSAGE";
    public final static String AUDIO_CACHE_EXTRA_PROGRESS_BYTES = "com.obmeno.Nightingalebirdsounds.extra.PROGRESS_BYTES";
    public final static String AUDIO_CACHE_EXTRA_TOTAL_BYTES = "com.obmeno.Nightingalebirdsounds.extra.TOTAL_BYTES";
    public final static String AUDIO_CACHE_EXTRA_STATUS = "com.obmeno.Nightingalebirdsounds.extra.STATUS";

    // broadcasts...
    public final static String AUDIO_CACHE_BROADCAST_STATUS_CHANGE = "com.obmeno.Nightingalebirdsounds.AudioCache.broadcast.STATUS_CHANGE";
    public final static String AUDIO_CACHE_BROADCAST_ALREADY_IN_CACHE = "com.obmeno.Nightingalebirdsounds.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String AUDIO_CACHE_BROADCAST_DOWNLOADING = "com.obmeno.Nightingalebirdsounds.AudioCache.broadcast.DOWNLOADING";
    public static final String AUDIO_CACHE_BROADCAST_DOWNLOADED = "com.obmeno.Nightingalebirdsounds.AudioCache.broadcast.DOWNLOADED";
    public final static String AUDIO_CACHE_BROADCAST_DELETED = "com.obmeno.Nightingalebirdsounds.AudioCache.broadcast.DELETED";
    public final static String AUDIO_CACHE_BROADCAST_CANCELLED = "com.obmeno.Nightingalebirdsounds.AudioCache.broadcast.CANCELLED";
    public static final String AUDIO_CACHE_BROADCAST_ERROR = "com.obmeno.Nightingalebirdsounds.AudioCache.broadcast.ERROR";
    public static final String AUDIO_CACHE_BROADCAST_LOADED = "com.obmeno.Nightingalebirdsounds.AudioCache.broadcast.LOADED";
    public static final String AUDIO_CACHE_BROADCAST_SAVED = "com.obmeno.Nightingalebirdsounds.AudioCache.broadcast.SAVED";

    // broadcast recievers...
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    private String mLoadingFilename;
    private String mSavingFilename;
    private String mQueuedFilename;

    private long lastChangeTime;
    private long lastSaveTime;
    private CacheStatusNotifier.CacheStatusListener listener;

    // the current cache filename...
    String mCurrentFilename = "";

    // the number of active downloads...
    private int activeDownloads;
    private NotificationCompat.Builder mNotificationBuilder;

    // local broadcasts and notifications...
    LocalBroadcastManager broadcastManager;
    private NotificationManager mNotificationManager;


    public AudioCacheService() {
        mQueuedFilename = "";
    }

    /**
     * Every status change from the current map passes through here. Stamping lastChangeTime is
     * what makes hasUnsavedChanges() report true, so a later save is triggered. The status goes
     * out as the enum name string, and the optional listener is called after the local broadcast.
     */
    private CacheStatusNotifier.CacheStatusListener statusForwarder = new CacheStatusNotifier.CacheStatusListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(AudioCacheService.AUDIO_CACHE_BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AUDIO_CACHE_EXTRA_STATUS, status.name());
            intent.putExtra(AUDIO_CACHE_EXTRA_FILE, key);

            AudioCacheService.this.broadcastManager.sendBroadcast(intent);

            if(listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public void onCreate() {

        // fire up the super...
        super.onCreate();

        // get a reference to the broadcast manager...
        broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);

        // get a reference to the notification service...
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // setup channels on 26 and above...
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // create the channel...
            String channelId = "audio_cache";
            // The channel id "audio_cache" must match the id passed to the notification builder in
            // getNotificationBuilder(). Low importance and no lights, vibration or badge keep the
            // download notification quiet.
            CharSequence channelName = AudioCacheService.this.getString(R.string.audio_manager_notification_channel);
            // IMPORTANCE_LOW shows the notification without sound, which suits an ongoing progress
            // notification that is updated often.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);

            // set the properties of the channel...
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            // register the channel...
            mNotificationManager.createNotificationChannel(mChannel);

        }

        // create our audio cache map if necessary...
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteCallback);
        // The map from the field initializer is normally kept here. Only its status listener is
        // attached, so status changes start reaching statusForwarder from this point on.
        cacheMap.statusListener = statusForwarder;

        // set up receiver for downloader...
        if(downloaderReceiver == null) {

            // setup intent filter...
            IntentFilter filter = new IntentFilter("com.obmeno.Nightingalebirdsounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obmeno.Nightingalebirdsounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obmeno.Nightingalebirdsounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obmeno.Nightingalebirdsounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obmeno.Nightingalebirdsounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create receiver...
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver,
                        filter);
        }

        // set up receiver for saving...
        if(saverReceiver == null) {

            // setup intent filter...
            IntentFilter filter = new IntentFilter("com.obmeno.Nightingalebirdsounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obmeno.Nightingalebirdsounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obmeno.Nightingalebirdsounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create receiver...
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,
                        filter);
                mSavingFilename = "";
            }
        }

        // set up receiver for loading...
        if(loaderReceiver == null) {

            // setup intent filter...
            IntentFilter filter = new IntentFilter("com.obmeno.Nightingalebirdsounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obmeno.Nightingalebirdsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obmeno.Nightingalebirdsounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obmeno.Nightingalebirdsounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create receiver...
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,
                        filter);
                mLoadingFilename = "";
            }
        }

        // set up receiver for updating...
        if(updaterReceiver == null) {

            // setup intent filter...
            IntentFilter filter = new IntentFilter("com.obmeno.Nightingalebirdsounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obmeno.Nightingalebirdsounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obmeno.Nightingalebirdsounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create receiver...
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver,
                        filter);
        }
    }


    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onAttemptToDelete(String mgdKey, String path, boolean success) {
            // broadcast success...
            if(success)
                broadcastDeleted(mgdKey, path);

            // broadcast error...
            else
                broadcastErrorMessage(mgdKey, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * This initializer runs before onCreate() and after deleteCallback above it is assigned, so
     * the map always gets a non-null delete listener. If this field is moved above deleteCallback,
     * the map would be built with null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // get the action...
        String action = intent.getAction();

        // nothing to do on start...
        if(action.equals(AUDIO_CACHE_ACTION_START)) {
        }

        // save cache...
        else if(action.equals(AUDIO_CACHE_ACTION_SAVE_CACHE)) {

            // get the filename to save to...
            String filename = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
            // An empty or missing filename falls back to the current cache file. If both are
            // empty, startSaveService() returns without doing anything.
            if(filename == null || filename.length() <= 0) {
                if(mCurrentFilename != null && mCurrentFilename.length() > 0)
                    filename = mCurrentFilename;
            }

            // only walk the cache if changes have happened since last save...
            boolean onlyIfChanged = intent.getBooleanExtra(AUDIO_CACHE_EXTRA_ONLY_IF_CHANGED, false);
            // When ONLY_IF_CHANGED is false, the map is saved unconditionally. Otherwise it is
            // saved only if a status change came after the last confirmed save.
            if(!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        }

        // load cache...
        else if(action.equals(AUDIO_CACHE_ACTION_LOAD_CACHE)) {

            // get the filename to load from...
            String filename = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
            // This uses the same fallback as saving: an empty request loads the current file, and
            // an empty result is ignored by loadCache().
            if((filename == null || filename.length() <= 0) && mCurrentFilename != null && mCurrentFilename.length() > 0)
                filename = mCurrentFilename;

            // load the map...
            loadCache(filename);
        }

        // nothing to do to set an item...
        else if(action.equals(AUDIO_CACHE_ACTION_SET_ITEM)) {
        }

        // download uri to location...
        // if the file exists, we set the item in the cache to the ready state
        // otherwise the download is started in the background
        else if(action.equals(AUDIO_CACHE_ACTION_DOWNLOAD)) {

            // get the uri to download and the option to overwrite existing files...
            String uri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
            // Overwrite defaults to false, so an existing cached file is reused unless the caller
            // asks otherwise.
            boolean overwrite = intent.getBooleanExtra(AUDIO_CACHE_EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, false);
            // This may be null. It is only forwarded to the downloader when present.
            PendingIntent autoplayIntent = intent.getParcelableExtra(AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT);

            // start downloading...
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }

        // delete the cached file for the uri in the background...
        else if(action.equals(AUDIO_CACHE_ACTION_DELETE)) {

            // get the uri to get rid of...
            String uri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);

            // start deleting...
            deleteCache(uri);
        }

        // return the default...
        return START_NOT_STICKY;
    }



    //
    // save and load cache methods...
    //

    // saves the current map to the current file if it has changed...
    private void saveIfChanged() {
        // This always saves to mCurrentFilename. If that is empty, startSaveService() ignores the
        // call.
        if(hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaveService(mCurrentFilename, cacheMap);
        }
    }
    final void saveCache(String filename) {
        startSaveService(filename, cacheMap);
    }
    /**
     * At most one save per filename is in flight. A second request for the same file is dropped
     * until a SAVED, CANCELLED or ERROR broadcast for it clears mSavingFilename.
     */
    private void startSaveService(String filename, AudioCacheMap map) {

        // make sure we have a filename and it's not being saved to...
        if(filename == null || filename.length() <= 0 || map == null || filename.equals(mSavingFilename))
            return;

        // save the file in a foreground service...
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the filename before the saver starts, so the saver can find
        // it by that name through getCacheMap().
        registerCacheMap(filename, map);
        saverIntent.putExtra(AUDIO_CACHE_EXTRA_FILENAME, filename);
        // This is set before starting the saver, so any save request for this file that arrives in
        // the meantime is rejected by the check above.
        mSavingFilename = filename;
        // The saver is started as a foreground service, so it can run even when the app is in the
        // background on newer platforms.
        ContextCompat.startForegroundService(this, saverIntent);
    }


    // loads the map from the file with the given filename...
    final void loadCache(String filename) {

        // make sure we have a filename and it's not being loaded from...
        if(filename == null || filename.length() <= 0 || filename.equals(mLoadingFilename))
            return;

        // load the file in the background...
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(AUDIO_CACHE_EXTRA_FILENAME, filename);
        // A load already running for this filename blocks a repeat request until the loader
        // reports back and this field is cleared.
        mLoadingFilename = filename;
        startService(loaderIntent);

        // clear the queued filename if it's the same ...
        if(filename.equals(mQueuedFilename))
            mQueuedFilename = "";

    }

    // the maps shared by filename...
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * This is shared by every instance of the service. A null map removes the entry, and an empty
     * or null filename is ignored. ConcurrentHashMap rejects null keys and values, and the checks
     * above keep both out.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if(filename == null || filename.length() <= 0)
            return;
        if(cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if(cacheMaps != null) {
            if(map != null)
                cacheMaps.put(filename, map);
            else
                cacheMaps.remove(filename);
        }
    }
    /**
     * This returns null for an empty filename or before any map has been registered. Callers treat
     * null as "not loaded yet".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        else
            return null;
    }


    /**
     * If a map for the filename is already registered, it is adopted. It is given this service's
     * listeners and, when requested, the current map's items are merged into it first. Otherwise a
     * fresh empty map is registered and a background load is started to fill it.
     */
    final void setCurrentFile(String filename, boolean copyCurrentToThis) {

        // check if we already have a cache for this file...
        AudioCacheMap map = getCacheMap(filename);

        // if we don't, then load it...
        if(map == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusForwarder;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        }

        // if we do have one, then merge the current one into it and use it...
        else {
            map.deleteListener = deleteCallback;
            map.statusListener = statusForwarder;
            // Merging a map into itself is skipped, and so is merging from a null current map.
            if(copyCurrentToThis && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }

        // set the current filename...
        mCurrentFilename = filename;

    }


    /**
     * The save is due only when the last change is strictly later than the last confirmed save.
     * For example, a change at 1000 ms and a save at 900 ms gives true. Equal times give false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private Set<String> pendingDownloads;
    /**
     * The set is created lazily. The receivers set it back to null when it empties, so null and
     * empty mean the same thing.
     */
    private void addPendingDownload(String mgdKey) {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(mgdKey);
    }
    /**
     * A null key is never pending, and a null set is treated as empty.
     */
    final boolean isPendingDownload(String mgdKey) {
        return pendingDownloads != null && mgdKey != null && pendingDownloads.contains(mgdKey);
    }


    /**
     * Convenience form: never overwrites, never autoplays.
     */
    public final boolean download(String mgdKey) {
        return startDownload(mgdKey, false, false, null);
    }
    /**
     * The builder is created once and reused. Each progress update changes only the text and
     * progress bar on this same instance.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(mNotificationBuilder == null)
            mNotificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        return mNotificationBuilder;
    }
    /**
     * A key that is already pending returns true without touching the download count. Only a
     * download that is actually started raises activeDownloads and enters the foreground. Returns
     * false when the key is empty, the map is null, or DownloadPolicy refuses.
     */
    public final boolean startDownload(String mgdKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // check if it's already downloading...
        if(isPendingDownload(mgdKey)) {

            // the download is pending, so we return true, but don't schedule another...
            return true;
        }

        // otherwise start downloading...
        else {

            // check if we have a uri...
            if(cacheMap != null && mgdKey != null && mgdKey.length() > 0) {

                // overwrite is false and we have the file in the cache...
                if(!overwrite && cacheMap.isCached(mgdKey)) {

                    // check if the path exists...
                    String path = cacheMap.getPath(mgdKey);
                    // The cache entry alone is not trusted here. The file must still exist on
                    // disk, otherwise the item is downloaded again.
                    File targetFile = new File(path);
                    if(targetFile.exists()) {

                        // set it to ready...
                        cacheMap.setStatus(mgdKey, CacheItem.CacheItemState.READY);

                        // broadcast that it's already in cache...
                        Intent intent = new Intent();
                        intent.setAction(AudioCacheService.AUDIO_CACHE_BROADCAST_ALREADY_IN_CACHE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FROM_URI, mgdKey);
                        intent.putExtra(AUDIO_CACHE_EXTRA_TO_PATH, path);
                        broadcastManager.sendBroadcast(intent);

                        // return that we already have this file in the cache...
                        return true;
                    }
                }

                // check that we may download...
                if(DownloadPolicy.canDownload()) {

                    // set the initial state to queued...
                    cacheMap.setStatus(mgdKey, CacheItem.CacheItemState.QUEUED);

                    // create directories if necessary...
                    new File(cacheMap.getDirectory()).mkdirs();

                    // create a name...
                    String path = cacheMap.makePath(mgdKey);
                    // The generated path is stored first and then read back, so the intent carries
                    // exactly the path the map holds.
                    cacheMap.setPath(mgdKey, path);

                    // try to start downloading the file...
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, mgdKey);
                    downloadIntent.putExtra(AUDIO_CACHE_EXTRA_TO_PATH, cacheMap.getPath(mgdKey));
                    downloadIntent.putExtra("com.obmeno.Nightingalebirdsounds.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, autoplay);
                    // The current cache filename goes with the download. The receiver uses it to
                    // tell whether a result belongs to this cache or to another cache file.
                    downloadIntent.putExtra("com.obmeno.Nightingalebirdsounds.extra.AUDIO_CACHE_FILENAME", mCurrentFilename);
                    downloadIntent.putExtra("com.obmeno.Nightingalebirdsounds.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null)
                        downloadIntent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    // The downloader is always told not to overwrite, because the existing-file
                    // check is done above.
                    downloadIntent.putExtra(AUDIO_CACHE_EXTRA_OVERWRITE, false); // we check for existing files ourselves...

                    // don't accept HTML...
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.obmeno.Nightingalebirdsounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    // build the notification...
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();

                    // increment our download count...
                    activeDownloads++;

                    // put the service in the foreground so we can keep downloading...
                    AudioCacheService.this.startForeground(R.id.audio_download_notification, notification);

                    // start the service...
                    startService(downloadIntent);

                    // remember it's pending...
                    addPendingDownload(mgdKey);
                    return true;
                }
            }

            // something went wrong...
            return false;

        }
    }

    /**
     * This requires DownloadPolicy.canDownload() as well as a cached entry. It returns true for a
     * cached key even when no file is found. The actual file deletion runs in a background task,
     * and its result is reported through the callback.
     */
    public final boolean deleteCache(final String mgdKey) {

        // see if we have the uri in the cache...
        if(cacheMap != null && mgdKey != null && mgdKey.length() > 0 && DownloadPolicy.canDownload() && cacheMap.isCached(mgdKey)) {

            // check if the file exists, and actually delete it if so...
            final String path = cacheMap.getPath(mgdKey);
            if(path != null && path.length() > 0) {
                File file = new File(path);
                if(file.exists()) {
                    // On success, the item is unpinned and set back to READY before the DELETED
                    // broadcast, so listeners see the updated state.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean success) {
                            if(success) {
                                AudioCacheService.this.cacheMap.setDownloaded(mgdKey, false);
                                AudioCacheService.this.cacheMap.setStatus(mgdKey, CacheItem.CacheItemState.READY);
                                AudioCacheService.this.broadcastDeleted(mgdKey, path);
                            }
                            else
                                AudioCacheService.this.broadcastErrorMessage(mgdKey, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleteTask.execute(path);
                }

                else {
                    // The file is already gone, so only the map is brought back in line with the
                    // disk. No broadcast is sent.
                    cacheMap.setDownloaded(mgdKey, false);
                    cacheMap.setStatus(mgdKey, CacheItem.CacheItemState.READY);
                }
            }
            return true;
        }

        // nothing to delete...
        return false;
    }

    /**
     * With no map, an empty item is returned rather than null.
     */
    public final CacheItem getItem(String mgdKey) {
        if(cacheMap != null)
            return cacheMap.getItem(mgdKey);
        else
            return CacheItem.empty();
    }

    public final boolean isTracked(String mgdKey) {
        if(cacheMap != null)
            return cacheMap.isTracked(mgdKey);
        else
            return false;
    }

    public final boolean isCached(String mgdKey) {
        if(cacheMap != null)
            return cacheMap.isCached(mgdKey);
        else
            return false;
    }

    /**
     * Pinning is stored as the item's downloaded flag.
     */
    public final void setPinned(String mgdKey, boolean pinned) {
        if(cacheMap != null)
            cacheMap.setDownloaded(mgdKey, pinned);
    }

    public final void setProgress(String mgdKey, int progress) {
        if(cacheMap != null)
            cacheMap.setProgress(mgdKey, progress);
    }

    public final void setStatus(String mgdKey, CacheItem.CacheItemState status) {
        if(cacheMap != null)
            cacheMap.setStatus(mgdKey, status);
    }

    /**
     * With no map, an empty string is returned rather than null.
     */
    public final String getPath(String mgdKey) {
        if(cacheMap != null)
            return cacheMap.getPath(mgdKey);
        else
            return "";
    }

    /**
     * The path of a cache file name inside the cache directory.
     */
    public final String getFilePath(String fileName) {
        return new File((cacheMap != null ? cacheMap : AudioCacheMap.EMPTY).getDirectory(), fileName).getPath();
    }

    /**
     * Remembers where playback of a tracked item stands.
     */
    public final void setPlaybackPosition(String mgdKey, int millis) {
        if(cacheMap != null && cacheMap.isTracked(mgdKey))
            cacheMap.getItem(mgdKey).playbackPosition = millis;
    }

    /**
     * Stops using the named map as the current one. It stays registered, so a save that was just
     * started still finds it; only this service's listeners are taken off it.
     */
    final void closeCacheFile(String filename) {
        AudioCacheMap map = getCacheMap(filename);
        if(map != null) {
            map.statusListener = null;
            map.deleteListener = null;
        }
        if(filename != null && filename.equals(mCurrentFilename))
            mCurrentFilename = "";
    }


    @Override
    public void onDestroy() {

        // unregister for downloads...
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // unregister for saves...
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            mSavingFilename = "";
        }

        // unregister for loading...
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            mLoadingFilename = "";
        }

        // unregister for updating...
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // ask the cache to save itself if there's unsaved changes...
        saveIfChanged();

        // clear references...
        if(cacheMap != null) {
            // The map may outlive the service in the static cacheMaps. Its listeners are cleared
            // so it no longer calls back into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        // call the super...
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out a LocalBinder that holds this service instance, for use within the
        // same process.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind() for later clients instead of onBind().
        return true;
    }


    //
    // broadcast helper methods...
    //

    final void broadcastDownloaded(String mgdKey, String path) {

        // ready the intent...
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.AUDIO_CACHE_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FROM_URI, mgdKey);
        intent.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_TO_PATH, path);

        // send the broadcast...
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {

        // ready the intent...
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.AUDIO_CACHE_BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FILENAME, filename);

        // send the broadcast...
        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastCancelled(String mgdKey) {

        // ready the intent...
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.AUDIO_CACHE_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FILENAME, mgdKey);

        // send the broadcast...
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String mgdKey, String path) {

        // ready the intent...
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.AUDIO_CACHE_BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FROM_URI, mgdKey);
        intent.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_TO_PATH, path);

        // send the broadcast...
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {

        // ready the intent...
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.AUDIO_CACHE_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error has an empty file extra and no message.
        intent.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FILE, "");

        // send the broadcast...
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String mgdKey, String message) {

        // ready the intent...
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.AUDIO_CACHE_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FILE, mgdKey);

        // send the broadcast...
        broadcastManager.sendBroadcast(intent);
    }


    //
    // "Not Found" management...
    //

    // mark as not found...
    private static void markNotFound(Context context, String filename ) {
        // The flag is stored in the private "AudioCacheService" preferences under "notfound_" plus
        // the filename. A null or empty name is not recorded.
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * filename must not be null, because length() is called on it directly. An empty name always
     * reports false.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean value = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                value = preferences.getBoolean("notfound_"+filename, false);
            }
        }
        return value;
    }

    //
    // inner broadcast receiver classes...
    //

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // get the action of the intent...
            String action = intent.getAction();

            // extract the filename if any...
            String audioCacheFilename = intent.getStringExtra("com.obmeno.Nightingalebirdsounds.extra.AUDIO_CACHE_FILENAME");
            // A result counts as this cache's own only when the filename it carries equals the
            // current cache file. A null filename never matches.
            boolean fromThisCache = false;
            if(audioCacheFilename != null && audioCacheFilename.equals(mCurrentFilename))
                fromThisCache = true;

            // if the service has just attempted to download something...
            if("com.obmeno.Nightingalebirdsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // get the uri and path...
                String uri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
                // Results for other cache files are still handled when the current map already
                // tracks the uri.
                if(uri != null && uri.length() > 0 && (fromThisCache || cacheMap.isTracked(uri))) {

                    // get the path...
                    String path = intent.getStringExtra(AUDIO_CACHE_EXTRA_TO_PATH);

                    // set downloading in cache...
                    cacheMap.setStatus(uri, CacheItem.CacheItemState.DOWNLOADING);
                    // The key is marked pending again here, so a download started before a restart
                    // or by another path still counts as active.
                    addPendingDownload(uri);

                    // ready the intent...
                    Intent bcast = new Intent();
                    bcast.setAction(AudioCacheService.AUDIO_CACHE_BROADCAST_DOWNLOADING);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FROM_URI, uri);
                    bcast.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_TO_PATH, path);

                    // send the broadcast...
                    broadcastManager.sendBroadcast(bcast);

                }
            }

            // if the service has just downloaded something...
            if("com.obmeno.Nightingalebirdsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // get the origin uri of the file...
                String uri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0) {

                    // check it was part of this cache...
                    if(fromThisCache || cacheMap.isTracked(uri)) {

                        // get the actual path on disk to the file we're loading...
                        String path = intent.getStringExtra(AUDIO_CACHE_EXTRA_TO_PATH);

                        // remember that we've downloaded it...
                        cacheMap.setDownloaded(uri, true);

                        // set downloaded in cache...
                        cacheMap.setStatus(uri, CacheItem.CacheItemState.DOWNLOADED);

                        // check if we should autplay the downloaded item...
                        if(intent.getBooleanExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT);
                            if(pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch(PendingIntent.CanceledException e) {
                                }
                            }
                        }


                        // see if we were part of a pending download...
                        boolean wasPending = fromThisCache || isPendingDownload(uri);

                        // remove it from the pending downloads...
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // broadcast downloaded...
                        broadcastDownloaded(uri, path);

                        // get rid of the notification...
                        if(wasPending) {

                            // decrement the download count...
                            activeDownloads--;

                            // remove the notification if it's finished...
                            if(activeDownloads <= 0) {
                                // The count is clamped at zero so extra completions cannot drive
                                // it negative. Pending changes are saved before leaving the
                                // foreground.
                                activeDownloads = 0;
                                saveIfChanged(); // ensure that any remaining data is written out...
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // if it came from another cache file, then have that file updated...
                    if(!fromThisCache) {

                        // get the actual path on disk to the file we're loading...
                        String path = intent.getStringExtra(AUDIO_CACHE_EXTRA_TO_PATH);

                        // if we got something...
                        if(audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
                            // The download belongs to another cache file. The updater service is
                            // given all the original extras, plus the key and path, so it can mark
                            // the item downloaded in that file.
                            if(uri != null && !uri.isEmpty()) {
                                if(path != null && !path.isEmpty()) {

                                    // construct an intent with locally extracted data...
                                    Intent updaterIntent = new Intent("com.obmeno.Nightingalebirdsounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                                    // put the original data...
                                    if(intent != null)
                                        updaterIntent.putExtras(intent.getExtras());

                                    // add or overwrite some more information...
                                    updaterIntent.putExtra("com.obmeno.Nightingalebirdsounds.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    updaterIntent.putExtra("com.obmeno.Nightingalebirdsounds.extra.KEY", uri);
                                    updaterIntent.putExtra("com.obmeno.Nightingalebirdsounds.extra.PATH", path);

                                    // start the updater service...
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }

            // if the service has made progress downloading something...
            else if("com.obmeno.Nightingalebirdsounds.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // get the uri and path...
                String uri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0 && (fromThisCache || cacheMap.isTracked(uri))) {

                    // get the progress...
                    long progress = intent.getLongExtra(AUDIO_CACHE_EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(AUDIO_CACHE_EXTRA_TOTAL_BYTES, 0);
                    String path = intent.getStringExtra(AUDIO_CACHE_EXTRA_TO_PATH);

                    // simplify the path...
                    String shortname = path == null ? "" : path;
                    // Only the file name is shown in the notification. For example,
                    // "/data/cache/a.mp3" becomes "a.mp3", and a path with no separator is shown
                    // whole.
                    int p1 = shortname.lastIndexOf('/');
                    if(p1 < 0)
                        p1 = shortname.lastIndexOf('\\');
                    if(p1 >= 0)
                        shortname = shortname.substring(p1 + 1);

                    // update the notification's progress bar...
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortname)
                        .setProgress((int)total, (int)progress, false)
                        .build();

                    // show the notification...
                    mNotificationManager.notify(R.id.audio_download_notification, notification);

                }
            }

            // if the service was canceled...
            else if("com.obmeno.Nightingalebirdsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // get the uri/mgdkey and path...
                String uri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0 && (fromThisCache || cacheMap.isTracked(uri))) {

                    // set the item cancelled in the cache...
                    cacheMap.setStatus(uri, CacheItem.CacheItemState.CANCELLED);

                    // see if we were part of a pending download...
                    boolean wasPending = fromThisCache || isPendingDownload(uri);

                    // remove it from the pending downloads...
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // get rid of the notification...
                    if(wasPending) {

                        // decrement the download count...
                        activeDownloads--;

                        // remove the notification if it's finished...
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); // ensure that any remaining data is written out...
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            // if the service has just run into an error...
            else if("com.obmeno.Nightingalebirdsounds.FileDownloader.broadcast.ERROR".equals(action)) {

                // get the uri/mgdkey and path...
                String uri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0 && (fromThisCache || cacheMap.isTracked(uri))) {

                    // set the item to error in the cache...
                    cacheMap.setStatus(uri, CacheItem.CacheItemState.ERROR);

                    // display a message with what went wrong...
                    String message = intent.getStringExtra(AUDIO_CACHE_EXTRA_ERROR_MESSAGE);
                    if(message != null && message.length() > 0) {

                        // ready the intent...
                        Intent msg = new Intent();
                        msg.setAction(AudioCacheService.AUDIO_CACHE_BROADCAST_ERROR);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_ERROR_MESSAGE, message);

                        // send the broadcast...
                        broadcastManager.sendBroadcast(msg);

                    }

                    // simply show a generic error...
                    else
                        broadcastError();

                    // see if we were part of a pending download...
                    boolean wasPending = fromThisCache || isPendingDownload(uri);

                    // remove it from the pending downloads...
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // get rid of the notification...
                    if(wasPending) {

                        // decrement the download count...
                        activeDownloads--;

                        // remove the notification if it's finished...
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); // ensure that any remaining data is written out...
                            AudioCacheService.this.stopForeground(true);
                        }
                    }

                }
            }
        }
    }


    /**
     * This receiver handles results from AudioCacheLoader. A normal load adopts the map only when
     * it is for the current file. A merge-and-delete load folds the current map into the loaded
     * one, removes the old file and remembers it as gone.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if("com.obmeno.Nightingalebirdsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // get the filename loaded...
                String filename = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
                if(filename != null && filename.length() > 0) {

                    // if we're just merging this into the current cache, then do that, and clean up...
                    if(intent.getBooleanExtra("com.obmeno.Nightingalebirdsounds.extra.MERGE_AND_DELETE", false)) {

                        // merge the loaded map...
                        boolean mapsCleared = false;
                        // A loaded file that is itself the current file is not merged into itself
                        // or deleted.
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(mCurrentFilename)) {

                                // get the loaded map if we've got it...
                                AudioCacheMap map = getCacheMap(filename);

                                // if we can just use it...
                                if (map != null) {

                                    // set listeners and copy data...
                                    if (map != null) {
                                        map.deleteListener = deleteCallback;
                                        map.statusListener = statusForwarder;
                                        // The current items are merged into the loaded map, and
                                        // the result becomes the current map. It is then
                                        // registered under the current filename, so later saves
                                        // write the merged data there.
                                        if (map != cacheMap && cacheMap != null)
                                            map.mergeFrom(cacheMap);
                                        cacheMap = map;
                                        // also re-register it as the current cache...
                                        registerCacheMap(mCurrentFilename, cacheMap);
                                    }

                                    // delete the old file...
                                    File file = getFileStreamPath(filename);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // This local callback hides the service's deleteCallback
                                        // field inside this block. The result of deleting the old
                                        // file is ignored.
                                        FileDeleteTask.FileDeleteCallback deleteCallback = new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onFileDeleted(boolean success) { }
                                        };
                                        FileDeleteTask task = new FileDeleteTask(deleteCallback);
                                        task.execute(path);
                                    }

                                    // Keep a record that the file doesn't exist for later...
                                    markNotFound(AudioCacheService.this, filename);

                                    // finally, remove it from cacheMaps...
                                    if (filename != null && filename.length() > 0 && cacheMaps != null)
                                        cacheMaps.remove(filename);

                                    // remember that the maps have been cleared...
                                    mapsCleared = true;

                                }
                            }
                        }

                        // if loadmap was cleared, then broadcast loaded...

                        if (mapsCleared) {
                            // mark the cache as changed...
                            lastChangeTime = System.currentTimeMillis();

                            // broadcast loaded...
                            broadcastLoaded(filename);
                        }
                    }

                    // otherwise load the map...
                    else {

                        // A load that finishes after the current file has changed is ignored, so
                        // an older file cannot replace the active map.
                        if (filename.equals(mCurrentFilename)) {

                            // switch the cache...
                            setCurrentFile(filename, true);

                            // clear the queued filename if it's the same ...
                            if (filename.equals(mQueuedFilename))
                                mQueuedFilename = "";

                            // mark the cache as changed...
                            lastChangeTime = System.currentTimeMillis();

                            // broadcast loaded...
                            broadcastLoaded(filename);

                            // clear the current state...
                            mLoadingFilename = "";
                        }

                        // a load of another file is over too...
                        else if (filename.equals(mLoadingFilename))
                            mLoadingFilename = "";
                    }
                }
            }
            else if("com.obmeno.Nightingalebirdsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // get the filename that was canceled loading...
                String filename = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
                if(filename != null && filename.equals(mLoadingFilename)) {

                    // broadcast cancelled...
                    broadcastCancelled(filename);

                    // clear the current state...
                    mLoadingFilename = "";
                }
            }
            else if("com.obmeno.Nightingalebirdsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                // get the filename that wasn't found...
                String filename = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);

                // keep a local record for when we may need to merge it in later
                if (intent.getBooleanExtra("com.obmeno.Nightingalebirdsounds.extra.MERGE_AND_DELETE", false)) {
                    // For merge loads, a missing file is only recorded, and no error is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                }

                // otherwise the file we wanted to load doesn't exist...
                else if(filename != null && filename.equals(mLoadingFilename)) {

                    // broadcast not found...
                    broadcastError();

                    // clear the current state...
                    mLoadingFilename = "";
                }
            }
            else if("com.obmeno.Nightingalebirdsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // get the filename that had an error loading...
                String filename = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
                // Errors from merge loads are silent. Only the load that was actually requested
                // reports an error.
                if (!intent.getBooleanExtra("com.obmeno.Nightingalebirdsounds.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(mLoadingFilename)) {

                        // broadcast error...
                        broadcastError();

                        // clear the current state...
                        mLoadingFilename = "";
                    }
                }
            }
        }
    }


    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if("com.obmeno.Nightingalebirdsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                // get the filename that was saved...
                String filename = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
                // Only the save this service started is acknowledged. lastSaveTime is stamped here
                // rather than when the save began, so changes made during the save still count as
                // unsaved afterwards.
                if(filename != null && filename.equals(mSavingFilename)) {

                    // remember when we saved...
                    lastSaveTime = System.currentTimeMillis();

                    // broadcast saved...
                    broadcastSaved(filename);

                    // clear the current state...
                    mSavingFilename = "";

                    // check if we have something queued...
                    if(mQueuedFilename != null && mQueuedFilename.length() > 0) {

                        // try loading the file with the queued name...
                        loadCache(mQueuedFilename);

                        // clear the queued filename so we don't do this again...
                        mQueuedFilename = "";

                    }
                }
            }
            else if("com.obmeno.Nightingalebirdsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                // get the filename that was canceled saving...
                String filename = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
                if(filename != null && filename.equals(mSavingFilename)) {

                    // broadcast cancelled...
                    broadcastCancelled(filename);

                    // clear the current state...
                    mSavingFilename = "";

                    // check if we have something queued...
                    if(mQueuedFilename != null && mQueuedFilename.length() > 0) {

                        // try loading the file with the queued name...
                        loadCache(mQueuedFilename);

                        // clear the queued filename so we don't do this again...
                        mQueuedFilename = "";

                    }
                }
            }
            else if("com.obmeno.Nightingalebirdsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                // get the filename that had an error saving...
                String filename = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
                if(filename != null && filename.equals(mSavingFilename)) {

                    // broadcast save error...
                    broadcastError();

                    // clear the current state...
                    mSavingFilename = "";

                    // check if we have something queued...
                    if(mQueuedFilename != null && mQueuedFilename.length() > 0) {

                        // try loading the file with the queued name...
                        loadCache(mQueuedFilename);

                        // clear the queued filename so we don't do this again...
                        mQueuedFilename = "";

                    }
                }
            }
        }

        // broadcast saved...
        final void broadcastSaved(String filename) {

            // ready the intent...
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.AUDIO_CACHE_BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FILENAME, filename);

            // send the broadcast...
            broadcastManager.sendBroadcast(intent);
        }
    }


    /**
     * This receiver handles results from AudioCacheUpdater for downloads that belonged to another
     * cache file. Only a key still pending in this service lowers the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if("com.obmeno.Nightingalebirdsounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // get the key that was saved...
                String mgdKey = intent.getStringExtra("com.obmeno.Nightingalebirdsounds.extra.KEY");
                if(mgdKey != null && mgdKey.length() > 0) {

                    // get the path...
                    String path = intent.getStringExtra("com.obmeno.Nightingalebirdsounds.extra.PATH");

                    // check if we should autplay the downloaded item...
                    if(intent.getBooleanExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT);
                        if(pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // see if we need to decrement the download count...
                    if(AudioCacheService.this.isPendingDownload(mgdKey)) {

                        // remove it from the pending downloads...
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(mgdKey);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // broadcast downloaded...
                        broadcastDownloaded(mgdKey, path);

                        // bring down the notification...
                        // decrement the download count...
                        activeDownloads--;

                        // remove the notification if it's finished...
                        if(activeDownloads <= 0) {
                            // This clamps the count and saves before leaving the foreground, just
                            // as the downloader receiver does.
                            activeDownloads = 0;
                            saveIfChanged(); // ensure that any remaining data is written out...
                            AudioCacheService.this.stopForeground(true);
                        }

                    }

                    // otherwise just broadcast downloaded...
                    else
                        broadcastDownloaded(mgdKey, path);
                }
            }
            else if("com.obmeno.Nightingalebirdsounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // get the mgdKey that was canceled saving...
                String mgdKey = intent.getStringExtra("com.obmeno.Nightingalebirdsounds.extra.KEY");
                // A cancelled update for a key that is not pending here is ignored entirely, with
                // no broadcast.
                if(mgdKey != null && mgdKey.length() > 0 && AudioCacheService.this.isPendingDownload(mgdKey)) {

                    // remove it from the pending downloads...
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(mgdKey);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // bring down the notification...
                    // decrement the download count...
                    activeDownloads--;

                    // remove the notification if it's finished...
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged(); // ensure that any remaining data is written out...
                        AudioCacheService.this.stopForeground(true);
                    }

                }
            }
            else if("com.obmeno.Nightingalebirdsounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // get the mgdKey that had an error saving...
                String mgdKey = intent.getStringExtra("com.obmeno.Nightingalebirdsounds.extra.KEY");
                // An update error for a key that is not pending here is ignored, and no error
                // broadcast is sent for it.
                if(mgdKey != null && mgdKey.length() > 0 && AudioCacheService.this.isPendingDownload(mgdKey)) {

                    // remove it from the pending downloads...
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(mgdKey);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // bring down the notification...
                    // decrement the download count...
                    activeDownloads--;

                    // remove the notification if it's finished...
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged(); // ensure that any remaining data is written out...
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
