package com.obmeno.Nightingalebirdsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Android itself plays on a phone: creates each service once, routes the
 * bindings of the bound services to them, and hands every intent that the app starts (directly
 * or through a PendingIntent) to its service. Sounds play for TRACK_MILLIS each.
 */
class Host {
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * One instance per service class, so the binders handed out in the constructor and the intents
     * delivered later reach the same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Shared by all services and never reset within a host, so start ids run 1, 2, 3… across every
     * delivered intent.
     */
    private int startId;

    Host() {
        // Each host starts as a fresh process: the app's statics outlive a test, and a screen or
        // service of an earlier test would still be listening on the old LocalBroadcastManager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio309883_PlaylistManager.setCurrentPlaylist(null);
        // Every data source reports a TRACK_MILLIS duration and a zero preparation delay, so
        // preparing finishes at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Later tests may remove the storage; each new host mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs where it is started, so it is done when pump() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Bindings are told apart by intent; the playback service's carry an action.
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // The cache service's binder is matched to this exact intent, while the playback service's
        // binder is matched by component.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Created and put through onCreate on first request only; later calls return the same
        // instance.
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Runs the main looper and delivers started intents until nothing is left to do.
     */
    void pump() {
        // Capped at 100 rounds so that services which keep starting each other end the loop
        // instead of hanging it; past the cap, pump returns without error.
        for (int round = 0; round < 100; round++) {
            // Idle first, so intents started by queued main-thread work are in the list before it
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null)
                return;
            deliver(intent);
        }
    }

    void deliver(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Robolectric lists bindService intents among the started ones; the app's bindings
            // of the cache service are the only intents that carry no action.
            if (type == AudioCacheService.class && intent.getAction() == null)
                return;
            Service service = service(type);
            service.onStartCommand(intent, 0, ++startId);
            // An IntentService handles intents on its own looper; idling that looper runs
            // onHandleIntent before deliver returns.
            if (service instanceof IntentService)
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        } catch (ClassNotFoundException e) {
            // A component class that is not on the test classpath fails the test.
            throw new AssertionError(e);
        }
    }

    ActivityController<Audio309883> launch() {
        ActivityController<Audio309883> controller =
                Robolectric.buildActivity(Audio309883.class).setup();
        // Services started from onCreate, onStart or onResume have run by the time the controller
        // is returned.
        pump();
        return controller;
    }
}
