/*
 * Holds the cache bookkeeping for each source URI: whether the file is downloaded, its file name
 * in the shared external cache folder, and its download status and progress. Setters that may
 * create items lock the map, while lookups read the concurrent map without locking. Status changes
 * reach statusListener after the lock is released. load and save move a map to and from a private
 * file in a versioned binary format, one file operation at a time.
 */
package com.solroro.lagugenhalilintarr;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by URI. Safe to use from several threads: the cache
 * service, the activity's sync task and the file services all touch it.
 */
public class AudioCacheMap {
    public interface FileDeleteCallback {
        void onDeleteFinished(String fromUri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String DIRECTORY = "Android/data/com.solroro.lagugenhalilintarr/cache/audio";
    private static final int FILE_VERSION = 1;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Volatile, so a listener set on one thread is seen by setStatus running on another.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    /**
     * Held for the cache service, which re-points it when it adopts a map; no method of the map
     * deletes files.
     */
    public volatile FileDeleteCallback deleteCallback;

    public AudioCacheMap(FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * The cache folder on external storage, the same for every map.
     */
    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * A path in the cache folder that is the same for one URI and differs between URIs: a hash of
     * the URI, then the URI's file name.
     */
    public String generatePath(String uri) {
        // nameUUIDFromBytes builds a name-based UUID from an MD5 digest of the bytes. With the
        // dashes removed it is 32 hex digits, and the same URI always yields the same digits.
        String hash = UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString().replace("-", "");
        String name = Uri.parse(uri).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and dash become underscores: a
        // last segment of my song.mp3 gives the suffix _my_song.mp3. A URI with no path segment
        // gives no suffix.
        String suffix = (name == null ? "" : "_" + name.replaceAll("[^A-Za-z0-9._-]", "_"));
        return new File(getDirectory(), hash + suffix).getPath();
    }

    private CacheItem find(String uri) {
        // A null URI finds nothing instead of reaching ConcurrentHashMap.get, which rejects null
        // keys.
        return (uri == null ? null : items.get(uri));
    }

    // Callers hold the lock, so an item is never created twice.
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    public boolean hasItem(String uri) {
        return find(uri) != null;
    }

    /**
     * Downloaded and with a file name; whether the file exists is not checked.
     */
    public boolean isCached(String uri) {
        CacheItem item = find(uri);
        // Both conditions matter because setSaved and setPath are separate calls, so either can be
        // stored without the other.
        return item != null && item.downloaded && item.filename.length() > 0;
    }

    /**
     * The live item, or a new empty one that is not stored when the URI has none.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        // Writing to the returned empty item changes nothing in the map; store values through the
        // setters.
        return (item != null ? item : CacheItem.empty());
    }

    public CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * The full path of the item's file, or "" when it has none.
     */
    public String getItemPath(String uri) {
        CacheItem item = find(uri);
        if (item == null || item.filename.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.filename).getPath();
    }

    /**
     * The listener hears of the change only when the status differs from the stored one.
     */
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            changed = (item.status != status);
            item.status = status;
        }
        // Read once into a local, so a concurrent change cannot null it between the check and the
        // call. The call comes after the lock is released, so the listener never runs while
        // holding it.
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public synchronized void setSaved(String uri, boolean saved) {
        obtain(uri).downloaded = saved;
    }

    /**
     * Keeps only the file's name: the file lives in the cache folder.
     */
    public synchronized void setPath(String uri, String path) {
        obtain(uri).filename = new File(path).getName();
    }

    /**
     * Copies in the other map's items. Where both maps hold a URI, the other's item wins only when
     * its file is downloaded.
     */
    public synchronized void transferFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem theirs = entry.getValue();
            // Example: if ours holds U as downloaded and theirs holds U as not downloaded, ours
            // stays. If theirs is downloaded, it replaces ours whatever ours says. URIs found only
            // in the other map are always copied.
            if (theirs.downloaded || !items.containsKey(entry.getKey())) {
                // Copied so the two maps never share an item object.
                items.put(entry.getKey(), copy(theirs));
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        copy.downloaded = item.downloaded;
        copy.filename = item.filename;
        copy.status = item.status;
        copy.progress = item.progress;
        return copy;
    }

    /**
     * Reads a cache file from the app's files dir into a new map without callbacks. Throws
     * FileNotFoundException when there is no such file. One file operation runs at a time, so a
     * load never sees a half-written file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // Locks the class, not the map, so loads and saves of any file and any map run one at a
        // time.
        synchronized (AudioCacheMap.class) {
            AudioCacheMap map = new AudioCacheMap(null);
            // openFileInput throws FileNotFoundException for a missing file. load passes it on, so
            // callers can tell a missing file from an unreadable one.
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                map.read(in);
            } finally {
                in.close();
            }
            return map;
        }
    }

    /**
     * Writes this map to a cache file in the app's files dir.
     */
    void save(Context context, String filename) throws IOException {
        synchronized (AudioCacheMap.class) {
            // MODE_PRIVATE truncates any existing file, so the old contents are gone as soon as
            // writing starts.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                write(out);
            } finally {
                out.close();
            }
        }
    }

    /**
     * Format: int version (1), int count, then per item: UTF uri, boolean downloaded, UTF filename,
     * UTF status name, int progress.
     */
    void write(DataOutputStream out) throws IOException {
        // Copied first, so the count written matches the number of entries written even if other
        // threads add items meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(FILE_VERSION);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.filename);
            // Stored by enum name, so renaming or removing a CacheStatus constant makes older
            // files fail to read.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Adds the items read to this map. An unknown version or status name throws IOException.
     */
    void read(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FILE_VERSION) {
            throw new IOException("Unknown cache file version " + version);
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = CacheItem.empty();
            item.downloaded = in.readBoolean();
            item.filename = in.readUTF();
            try {
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = in.readInt();
            // A later duplicate of a URI overwrites the earlier one, and an item already in the
            // map for that URI is replaced as well.
            items.put(uri, item);
        }
    }
}
