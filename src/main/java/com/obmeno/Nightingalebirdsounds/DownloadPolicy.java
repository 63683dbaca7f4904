package com.obmeno.Nightingalebirdsounds;

import android.os.Environment;

/**
 * Downloads go to external storage, so they are allowed only while it is writable.
 */
public final class DownloadPolicy {
    private DownloadPolicy() {
    }

    public static boolean canDownload() {
        // MEDIA_MOUNTED means read and write access; a read-only mount gives another state and
        // refuses downloads.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
