/*
 * Plain mutable record, one per cached URI: status follows the file's latest state and progress
 * the download's progress, while empty() gives the NONE, not-downloaded default.
 */
package com.solroro.lagugenhalilintarr;

/**
 * The cache's record of one URI: whether its file is downloaded, the file's name inside the cache
 * directory, the last status and the download progress.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean downloaded;
    public String filename = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
