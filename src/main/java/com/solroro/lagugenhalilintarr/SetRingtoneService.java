/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent calls copy to
 * write the audio file to external storage, registers that file in MediaStore with the flag for
 * its sound type, and sets the resulting content uri as the system default. Every outcome, whether
 * success or one of the caught exceptions, ends in exactly one local broadcast.
 */
package com.solroro.lagugenhalilintarr;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of that type. Answers with a local RINGTONE_SET or ERROR
 * broadcast that carries the request's extras.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.solroro.lagugenhalilintarr.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type extra means the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            File file = copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the file's extension: a name ending in .mp3 maps to
            // audio/mpeg, and a name with no extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
            // Exactly one of the three IS_ flags is true. For any type other than these three, all
            // flags are false, while copy still used the Ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(path), values);
            // A null insert is turned into an IOException so it takes the same error-broadcast
            // path as a failed copy.
            if (uri == null) {
                throw new IOException(getString(R.string.media_store_insert_failed, path));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            result = new Intent(ACTION_ERROR)
                    .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, e));
        }
        // The request's extras are copied onto the reply so a receiver can tell which item it
        // answers. Because the DEFAULT category is added, a receiver's IntentFilter must list
        // CATEGORY_DEFAULT to match.
        result.putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track from the asset (folder/uri), else from its downloaded cache file, else from
     * the web, into the public folder of the type, under the uri's last name.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types pick their own folders; any other type falls through to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ?
                Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM ?
                Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // For a uri ending in /media/song.mp3 the file is song.mp3. A uri with no path segment
        // gives a file named sound. An existing file of that name is overwritten.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name != null ? name : "sound");

        // The cache is used only when the map exists, lists the uri, and its file is still on
        // disk. Otherwise the track is fetched from its uri over HTTP with the shared timeouts.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String cachePath = cache != null && cache.isCached(item.uri) ?
                cache.getItemPath(item.uri) : null;
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ?
                    folder + "/" + item.uri : item.uri);
        } else if (cachePath != null && new File(cachePath).exists()) {
            in = new FileInputStream(cachePath);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TrackInfoTask.TIMEOUT_MS);
            connection.setReadTimeout(TrackInfoTask.TIMEOUT_MS);
            in = connection.getInputStream();
        }
        // The output stream is closed before the input. The connection, if one was opened, is
        // disconnected last, even when the copy throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }
}
