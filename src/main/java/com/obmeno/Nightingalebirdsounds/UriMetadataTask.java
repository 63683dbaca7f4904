/*
 * doInBackground picks how to set the retriever's source from the uri's scheme, then readTitle
 * extracts the title and releases the retriever. A RuntimeException while setting the source gives
 * ShoutcastInfo.empty().
 */
package com.obmeno.Nightingalebirdsounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded title of a local file or of a file at an http(s) URL.
 */
public class UriMetadataTask extends TrackInfoTask<String> {

    public UriMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        String uri = uris[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            if (uri.matches("(?i)^https?://.*"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(AudioItem.normalizeUri(uri));
            return readTitle(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        }
    }
}
