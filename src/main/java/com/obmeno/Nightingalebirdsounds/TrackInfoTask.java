package com.obmeno.Nightingalebirdsounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks a track's details up off the main thread and hands them to the listener.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {

    public interface Listener {
        void onComplete(ShoutcastInfo info);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A cancelled task never reports. A null result is passed on as empty().
        if (listener != null && !isCancelled())
            listener.onComplete(info != null ? info : ShoutcastInfo.empty());
    }

    /**
     * The embedded title that the retriever, already given its source, reads; empty() when there
     * is none. The retriever is released.
     */
    protected static ShoutcastInfo readTitle(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // An empty embedded title counts the same as none.
            return title == null || title.length() == 0 ? ShoutcastInfo.empty() : new ShoutcastInfo(title);
        } finally {
            // release runs even if extractMetadata throws. Its IOException is only logged.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
