/*
 * Runs on the IntentService worker thread. The reply's action is BROADCAST_PREFIX followed by the
 * outcome word, so receivers can filter on LOADED, FILE_NOT_FOUND or ERROR separately.
 */
package com.solroro.lagugenhalilintarr;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files dir into a new map, registers it
 * with AudioCacheService.putCache and answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * the MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends AudioCacheFileService {
    private static final String BROADCAST_PREFIX = "com.solroro.lagugenhalilintarr.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = "com.solroro.lagugenhalilintarr.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader", R.id.audio_cache_loader_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // putCache runs only after load returns a fully read map, so a failed load never
            // replaces the map registered for the file.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = reply(BROADCAST_PREFIX + result);
        reply.putExtra(EXTRA_FILENAME, filename);
        // Echoed back unchanged, or false when the request did not set it.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        send(reply);
    }
}
