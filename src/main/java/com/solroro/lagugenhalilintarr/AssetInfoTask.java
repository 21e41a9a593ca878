/*
 * Fills an AudioItem with the tags of a track packed in the app's assets, working on
 * TrackInfoTask's background thread. Only the first descriptor passed is read.
 */
package com.solroro.lagugenhalilintarr;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets, then closes its descriptor. The item's uri is
 * "", since a descriptor has no address.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(OnTrackInfoLoaded listener) {
        super(listener);
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        AudioItem item = new AudioItem("", null, null, AudioItem.TrackType.AUDIO_FILE);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the track's bytes inside the larger asset file that the
            // descriptor points into.
            retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            readTags(retriever, item);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // Released and closed on every path, failure included.
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return item;
    }
}
