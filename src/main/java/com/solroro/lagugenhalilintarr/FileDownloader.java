/*
 * Runs HTTP downloads on the IntentService's single worker thread while letting a cancel request
 * reach them from the main thread. onStartCommand records each start intent in queued, or calls
 * cancel for CANCEL, before handing the intent to the worker queue. onHandleIntent takes an intent
 * only if it is still in queued, marks it running and calls download, which opens the connection
 * through connect. queued, running and connection are shared by the two threads under the instance
 * lock, and cancelled is the flag the worker polls. Every broadcast copies the start intent's
 * extras through reply.
 */
package com.solroro.lagugenhalilintarr;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time. The body goes to TO_PATH.part,
 * which is renamed to TO_PATH on success and deleted otherwise. Broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR, each carrying all extras the download was started with.
 * CANCEL (with FROM_URI) is acted on at once in onStartCommand: queued downloads of that URI are
 * dropped, a running one is aborted.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.solroro.lagugenhalilintarr.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.solroro.lagugenhalilintarr.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.solroro.lagugenhalilintarr.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * With 5, up to five redirects are followed and the sixth response is returned as is, whatever
     * its code.
     */
    private static final int MAX_REDIRECTS = 5;
    // A stalled connection fails instead of holding up the queue.
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * PROGRESS broadcasts are at least this far apart, so a fast download sends about two a second
     * rather than one per 16 KB buffer.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    // Start intents not yet handled; onHandleIntent gets the same objects. Guarded by this.
    private final Set<Intent> queued = new HashSet<>();
    /**
     * The start intent being worked on, or null between downloads; cancel compares its FROM_URI.
     */
    private Intent running;
    /**
     * The connection open for running, set in connect and cleared after the download; cancel
     * disconnects it to break a blocked connect or read.
     */
    private HttpURLConnection connection;
    /**
     * Volatile because cancel sets it on the main thread while the worker reads it in
     * throwIfCancelled and after a failure.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Before super.onStartCommand, so the cancel is not queued behind the running download.
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent.getStringExtra(EXTRA_FROM_URI));
        } else {
            synchronized (this) {
                // Recorded before the worker sees the intent, so a CANCEL arriving while it waits
                // can still remove it.
                queued.add(intent);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void cancel(String fromUri) {
        // Collected under the lock but broadcast after it, so no broadcast is sent while holding
        // the lock.
        List<Intent> dropped = new ArrayList<>();
        HttpURLConnection abort = null;
        synchronized (this) {
            for (Iterator<Intent> it = queued.iterator(); it.hasNext(); ) {
                Intent intent = it.next();
                // A CANCEL without FROM_URI matches downloads that were also started without one.
                if (ObjectUtil.areEqual(fromUri, intent.getStringExtra(EXTRA_FROM_URI))) {
                    dropped.add(intent);
                    it.remove();
                }
            }
            if (running != null && ObjectUtil.areEqual(fromUri, running.getStringExtra(EXTRA_FROM_URI))) {
                cancelled = true;
                abort = connection;
            }
        }
        for (Intent intent : dropped) {
            send(reply("CANCELLED", intent));
        }
        // Unblocks a read or connect under way; the worker then reports CANCELLED.
        if (abort != null) {
            abort.disconnect();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        synchronized (this) {
            // Not queued: a CANCEL intent, or a download cancelled while it waited.
            if (!queued.remove(intent)) {
                return;
            }
            // Set under the same lock cancel uses, so a cancel finds the intent either in queued
            // or running, never neither.
            running = intent;
            // Reset for each download, as a flag left from a cancelled one would otherwise end the
            // next at once.
            cancelled = false;
        }
        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // The body is written beside the target, so target only appears complete, through the
        // rename in download.
        File part = new File(target.getPath() + ".part");
        send(reply("DOWNLOADING", intent));
        Intent result;
        try {
            download(intent, part, target);
            result = reply("DOWNLOADED", intent);
        } catch (IOException | RuntimeException e) {
            // HttpURLConnection is not thread-safe: cancel()'s disconnect() while the connection
            // opens may surface as a RuntimeException (a NullPointerException in the JDK's); it
            // must end the download, not kill the worker thread.
            part.delete();
            // After a cancel, any failure is reported as CANCELLED, whatever exception the
            // disconnect caused.
            if (cancelled) {
                result = reply("CANCELLED", intent);
            } else {
                result = reply("ERROR", intent);
                result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            }
        } finally {
            synchronized (this) {
                // Cleared before the result is sent, so a later CANCEL finds nothing running and
                // disconnects nothing.
                running = null;
                connection = null;
            }
        }
        send(result);
    }

    private void download(Intent intent, File part, File target) throws IOException {
        HttpURLConnection connection = connect(intent.getStringExtra(EXTRA_FROM_URI), intent.getStringExtra(EXTRA_ACCEPT_HEADER));
        try {
            int code = connection.getResponseCode();
            // Only 2xx passes: 200 continues, while a 304 or a 3xx left after MAX_REDIRECTS fails
            // here with the HTTP-error message.
            if (code / 100 != 2) {
                throw new IOException(getString(R.string.download_http_error, code));
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", so
            // list entries must be lower case with no parameters.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(getString(R.string.download_unacceptable_type, type));
            }
            // getContentLength gives -1 when the length is unknown or does not fit an int, so
            // total 0 means unknown.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read and before writing, so a cancel stops the loop at
                    // the next buffer.
                    throwIfCancelled();
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first buffer always sends PROGRESS and
                    // later ones only after 500 ms; the last bytes may go unreported before
                    // DOWNLOADED.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = reply("PROGRESS", intent);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Catches a cancel after the last read, so a cancelled download is never renamed into
            // place.
            throwIfCancelled();
            // rename replaces an existing file on Android's file systems
            if (!part.renameTo(target)) {
                throw new IOException(getString(R.string.download_rename_failed, target.getPath()));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Opens the connection, following redirects here since HttpURLConnection does not follow one
     * between http and https. After MAX_REDIRECTS the redirect response itself is returned.
     */
    private HttpURLConnection connect(String fromUri, String accept) throws IOException {
        URL url = new URL(fromUri);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Pairs with cancel under the lock: either cancel sees this connection and disconnects
            // it, or this check sees the flag and throws.
            synchronized (this) {
                throwIfCancelled();
                this.connection = connection;
            }
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", accept);
            // Sends the request and waits for headers; the timeouts apply here, and a disconnect
            // from cancel surfaces here.
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code / 100 != 3 || location == null || redirects == MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            // Resolved against the current URL, so a relative Location such as "/a.mp3" keeps the
            // scheme and host.
            url = new URL(url, location);
        }
    }

    private void throwIfCancelled() throws InterruptedIOException {
        if (cancelled) {
            // An IOException, so onHandleIntent's catch takes it and, with cancelled set, reports
            // CANCELLED.
            throw new InterruptedIOException("Cancelled");
        }
    }

    private static Intent reply(String broadcast, Intent download) {
        Intent intent = new Intent(BROADCAST_PREFIX + broadcast);
        // Intent filters match only if they list every category of the intent, so receivers must
        // include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries FROM_URI and TO_PATH, which tell downloads apart.
        intent.putExtras(download);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
