/*
 * Declares, keyed by a track's source URI, the queries and updates a cache offers its clients,
 * plus a listener told of status changes.
 */
package com.solroro.lagugenhalilintarr;

/**
 * What the audio cache offers its clients: per-URI items, their files and statuses.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    boolean isCached(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    String getItemPath(String fromUri);

    void setItemProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setItemSaved(String fromUri, boolean saved);
}
