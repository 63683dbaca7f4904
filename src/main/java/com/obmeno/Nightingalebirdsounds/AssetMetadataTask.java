/*
 * Reads the title of one bundled sound: the first descriptor's byte range goes to a
 * MediaMetadataRetriever, which the inherited readTitle turns into a ShoutcastInfo.
 */
package com.obmeno.Nightingalebirdsounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded title of a bundled sound.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // A bundled asset can sit inside a larger file, so the retriever needs the start
            // offset and length, not just the descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A runtime failure gives an empty result instead of ending the task.
            return ShoutcastInfo.empty();
        } finally {
            try {
                // Runs whether or not reading worked, so the descriptor is closed either way.
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
