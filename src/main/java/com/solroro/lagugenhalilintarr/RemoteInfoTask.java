/*
 * Runs on the AsyncTask worker thread: opens the first URL with MediaMetadataRetriever, copies its
 * tags through TrackInfoTask.readTags, and always releases the retriever.
 */
package com.solroro.lagugenhalilintarr;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track on the web. A source that cannot be read gives an item with only the
 * uri.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
    public RemoteInfoTask(OnTrackInfoLoaded listener) {
        super(listener);
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        AudioItem item = new AudioItem(urls[0], null, null, AudioItem.TrackType.AUDIO_FILE);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            readTags(retriever, item);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            release(retriever);
        }
        return item;
    }
}
