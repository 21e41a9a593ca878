/*
 * Runs on the IntentService worker thread and writes whichever map the cache service holds for the
 * file at that moment. The reply's action is BROADCAST_PREFIX followed by SAVED or ERROR.
 */
package com.solroro.lagugenhalilintarr;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files dir and answers SAVED or ERROR with FILENAME. No registered map is an ERROR.
 */
public class AudioCacheSaver extends AudioCacheFileService {
    private static final String BROADCAST_PREFIX = "com.solroro.lagugenhalilintarr.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver", R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Starts as ERROR, so a missing map and a failed write both end in the same reply.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // Answered with ERROR
            }
        }
        Intent reply = reply(BROADCAST_PREFIX + result);
        reply.putExtra(EXTRA_FILENAME, filename);
        send(reply);
    }
}
