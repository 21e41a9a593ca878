/*
 * Base for the info tasks: a subclass's doInBackground builds an AudioItem and may fill stats,
 * then onPostExecute passes both to the listener on the main thread. stats is written on the
 * worker thread and read on the main thread; AsyncTask orders the two so the write is seen.
 */
package com.solroro.lagugenhalilintarr;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's info off the main thread and hands it to the listener in onPostExecute, which
 * a cancelled task skips. Subclasses return the item and may set stats in doInBackground.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, AudioItem> {
    /**
     * Connect and read timeout, so an unanswered request still ends in the listener.
     */
    static final int TIMEOUT_MS = 15000;

    private final OnTrackInfoLoaded listener;
    protected ListenerStats stats;

    protected TrackInfoTask(OnTrackInfoLoaded listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        listener.onTrackInfoLoaded(item, stats);
    }

    /**
     * Copies title, artist, album and year from the retriever's data source into item. The year
     * falls back to the first four characters of the date.
     */
    static void readTags(MediaMetadataRetriever retriever, AudioItem item) {
        // Each field is overwritten, so a missing tag leaves null even if the item held a value
        // before.
        item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        // The date fallback applies only when there is no year tag and the date has at least four
        // characters.
        if (item.year == null && date != null && date.length() >= 4) {
            item.year = date.substring(0, 4);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        // Logging the checked IOException lets callers release the retriever from a finally block
        // without handling it themselves.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
