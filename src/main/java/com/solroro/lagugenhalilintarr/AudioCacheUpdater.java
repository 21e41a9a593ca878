/*
 * Marks one track as downloaded in a cache file other than the one the cache service has selected,
 * working on the IntentService worker thread. Intents with any other action are dropped without a
 * reply.
 */
package com.solroro.lagugenhalilintarr;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (a file
 * that is not the cache service's current one) and writes that file. The map used is the one
 * registered for the file, else the file read from disk, else a new one. Answers SAVED with every
 * extra it was started with, or ERROR with KEY.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
    private static final String ACTION_SET_DOWNLOADED = "com.solroro.lagugenhalilintarr.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.solroro.lagugenhalilintarr.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.solroro.lagugenhalilintarr.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.solroro.lagugenhalilintarr.extra.KEY";
    private static final String EXTRA_PATH = "com.solroro.lagugenhalilintarr.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent reply;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // Using the registered map keeps this change in the same object that others update and
            // save. A missing file starts a new map, while an unreadable file ends in ERROR.
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            // Path first, then the saved flag, then the status. A listener on a registered map
            // therefore sees a complete item when DOWNLOADED is reported.
            cache.setPath(key, intent.getStringExtra(EXTRA_PATH));
            cache.setSaved(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.save(this, filename);
            reply = reply(BROADCAST_PREFIX + "SAVED");
            // putExtras copies all of the request's extras, KEY, PATH and AUDIO_CACHE_FILENAME
            // included, into the reply.
            reply.putExtras(intent);
        } catch (IOException e) {
            reply = reply(BROADCAST_PREFIX + "ERROR");
            reply.putExtra(EXTRA_KEY, key);
        }
        send(reply);
    }
}
