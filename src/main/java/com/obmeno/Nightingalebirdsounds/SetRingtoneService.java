/*
 * Works on IntentService's single worker thread, one intent at a time. onHandleIntent reads the
 * track, the asset folder and the kind of sound; open picks the source stream; copy moves the
 * bytes into a media store entry built differently before and from Android Q. Every outcome,
 * success or failure, is sent as a local broadcast that carries CATEGORY_DEFAULT and the requested
 * type.
 */
package com.obmeno.Nightingalebirdsounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its sound into
 * the shared Ringtones, Notifications or Alarms folder, adds it to the media store as that kind
 * and sets it with RingtoneManager. Reports RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.obmeno.Nightingalebirdsounds.SetRingtoneService.";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String RINGTONE_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to TYPE_RINGTONE. Any type other than alarm or notification is
        // filed under Ringtones.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            if (item == null)
                throw new IOException("No track given");
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[?#].*$", "");
            // The source is opened before any media store row exists, so an unreadable track fails
            // without leaving an entry behind.
            InputStream in = open(item, folder);

            // The extension is the text after the last '.', or the whole name when there is no
            // dot. "b.mp3" gives "mp3", which maps to "audio/mpeg"; "tone.ogg" gives "audio/ogg".
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            ContentValues values = new ContentValues();
            // An empty track title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "mp3".equals(extension) ? "audio/mpeg" : "audio/" + extension);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri ringtone;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the shared folder and hands
                // it out for writing; the _data column cannot be set.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // If insert returns null, the source is only closed, and the null check after the
                // branch turns this into an ERROR broadcast.
                ringtone = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (ringtone != null)
                    copy(in, getContentResolver().openOutputStream(ringtone));
                else
                    in.close();
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File target = new File(dir, name);
                // The result of mkdirs is not checked. If the folder is missing, FileOutputStream
                // throws FileNotFoundException, an IOException that the catch reports.
                dir.mkdirs();
                copy(in, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                Uri table = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
                // Any row already holding this path is removed first, so setting the same track
                // again leaves one entry for it, not two.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                        new String[] {target.getAbsolutePath()});
                ringtone = getContentResolver().insert(table, values);
            }
            if (ringtone == null)
                throw new IOException("The media store did not take " + name);
            // This call needs the WRITE_SETTINGS permission. Without it, the SecurityException it
            // throws is a RuntimeException and becomes an ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
            result = new Intent(RINGTONE_SET).putExtra(EXTRA_RINGTONE_URI, ringtone.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // String.valueOf turns a null message into the text "null", so the extra is always a
            // non-null string.
            result = new Intent(RINGTONE_ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        // The category is added so that receivers whose filters list CATEGORY_DEFAULT match both
        // outcomes.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The track's sound: a bundled asset in the folder, an http(s) URL or a local file.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        if (item.isWebUrl())
            return new URL(item.uri).openStream();
        // Anything that is neither an asset nor a web URL is read as a local file after
        // normalizeUri.
        return new FileInputStream(AudioItem.normalizeUri(item.uri));
    }

    /**
     * copy takes ownership of both streams and closes them when it ends, on success or failure, so
     * callers must not use them afterwards.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
            in.close();
        }
    }
}
