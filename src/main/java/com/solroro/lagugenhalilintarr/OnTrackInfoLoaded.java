package com.solroro.lagugenhalilintarr;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
public interface OnTrackInfoLoaded {
    /**
     * item holds what the task read (uri = its source); stats is ListenerStats.empty() or null
     * when the source gave none.
     */
    void onTrackInfoLoaded(AudioItem item, ListenerStats stats);
}
