/*
 * Tests setting the alarm, notification and ringtone sounds from a row's context menu on the
 * screen, which a fresh Host launches for each test instance. choose builds a menu item whose
 * group picks the sound type and whose id is the row index, and hands it to the screen. After the
 * Host pumps the started work, defaultSound reads the default URI back from RingtoneManager,
 * checks that sound's MediaStore row for its folder and type flag, and returns the stored bytes to
 * compare with the source asset or the downloaded body. Further cases cover the write-settings
 * screen and the storage permission prompt, refusals shown as toasts, and the broadcasts sent when
 * a download succeeds or fails.
 */
package com.obmeno.Nightingalebirdsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Ringtone, notification and alarm sound chosen from a row's context menu of the launched screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The asset folder of the shipped sounds, and also the path prefix for playlists built in
     * showPlaylist.
     */
    private static final String FOLDER = "Audio309883/playlist_793477_527763_309883";
    /**
     * Group ids that choose passes; the assertions show which default each one sets.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;

    /**
     * JUnit builds a new instance for each test method, so these initializers give every test its
     * own Host and launched screen.
     */
    private final Host host = new Host();
    private final Audio309883 activity = host.launch().get();

    private void choose(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private byte[] read(InputStream in) throws Exception {
        try {
            // Reads the whole stream and closes it even if reading throws.
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /** The sound now the default of that type, after checking its media-store row. */
    private byte[] defaultSound(int type, String folder, String flag) throws Exception {
        // The stored RELATIVE_PATH may end in a slash, which is stripped before comparing with the
        // public directory name, and the type flag column must hold 1.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        Cursor row = activity.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.RELATIVE_PATH, flag}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(folder, row.getString(0).replaceAll("/$", ""));
        assertEquals(1, row.getInt(1));
        row.close();
        return read(activity.getContentResolver().openInputStream(uri));
    }

    private void showPlaylist(String[] files, String[] types) {
        // The file names double as titles. After the current playlist is replaced, a
        // PLAYLIST_LOADED broadcast and a pump let the screen pick up these rows.
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.pathPrefix = FOLDER;
        Audio309883_PlaylistManager.setCurrentPlaylist(builder.setTracks(files, files, null, types).build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                "com.obmeno.Nightingalebirdsounds.Audio309883.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.pump();
    }

    private void clickOk(String message) {
        // Checks the latest dialog's message, presses its positive button and runs the main looper
        // so the click's follow-up happens before returning.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmAndNotificationFromRowMenuCopyTheBundledSoundAndBecomeTheDefault() throws Exception {
        // With storage granted, both choices go straight through: alarm from row 0,
        // nightingale_song, and notification from row 2, nightingale_call, while the ringtone
        // stays unset.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(ALARM, 0);
        choose(NOTIFICATION, 2);
        host.pump();
        assertArrayEquals(read(activity.getAssets().open(FOLDER + "/nightingale_song.ogg")),
                defaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM));
        assertArrayEquals(read(activity.getAssets().open(FOLDER + "/nightingale_call.ogg")),
                defaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                        MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void ringtoneGoesThroughWriteSettingsScreenAndStoragePermission() throws Exception {
        AppOpsManager ops = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings is denied and a storage rationale is required, so both dialogs appear in
        // turn.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(RINGTONE, 1);
        clickOk(activity.getString(R.string.write_settings_permission_request));
        // After OK, the system screen for this package's write-settings permission is opened for a
        // result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Returning from that screen with write-settings now allowed moves on to the storage
        // rationale and then to a permission request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        clickOk(activity.getString(R.string.file_save_permission_request));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        host.pump();
        // Nothing is set before the permission is granted.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission resumes the request, and row 1, nightingale_trill, becomes the
        // ringtone.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertArrayEquals(read(activity.getAssets().open(FOLDER + "/nightingale_trill.ogg")),
                defaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                        MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void liveStreamNoStorageAndNoPhoneRadioAreRefusedWithAToast() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 0 is a live stream, which is refused as an alarm; row 1 is an asset.
        showPlaylist(new String[] {"http://127.0.0.1:9/live", "nightingale_song.ogg"}, new String[] {"stream", "asset"});
        choose(ALARM, 0);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // With the media removed, the notification is refused for lack of external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(NOTIFICATION, 1);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With no phone radio the ringtone is refused. The last check shows that none of the three
        // refusals started a service, since the pump in showPlaylist had already taken any earlier
        // ones.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(RINGTONE, 1);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void webSoundIsSetAndAFailedDownloadBroadcastsRingtoneError() throws Exception {
        // Only /bird.mp3 has a handler, which answers with these bytes; /missing.mp3 has none, so
        // its download fails.
        byte[] sound = "a web sound".getBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bird.mp3", exchange -> {
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        server.start();
        List<Intent> results = new ArrayList<Intent>();
        // Collects the service's success and error broadcasts in the order they arrive.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.RINGTONE_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        // The server is stopped in finally so its thread does not outlive a failed step.
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            showPlaylist(new String[] {base + "/bird.mp3", base + "/missing.mp3"}, new String[] {"url", "url"});
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            choose(NOTIFICATION, 0);
            host.pump();
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
            choose(NOTIFICATION, 1);
            host.pump();
        } finally {
            server.stop(0);
        }
        // One success for row 0, then one error for row 1 whose message names the missing path;
        // the notification default still holds the bytes of the first download.
        assertEquals(2, results.size());
        assertEquals(SetRingtoneService.RINGTONE_SET, results.get(0).getAction());
        assertArrayEquals(sound, defaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(SetRingtoneService.RINGTONE_ERROR, results.get(1).getAction());
        assertTrue(results.get(1).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("/missing.mp3"));
    }
}
