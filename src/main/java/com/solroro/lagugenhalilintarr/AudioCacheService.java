/*
 * Keeps the in-memory audio cache map for the current cache file and coordinates helper services
 * that download audio, load and save cache files, and merge finished downloads into other cache
 * files. Requests arrive through onStartCommand or the public AudioCacheApi methods. The helpers
 * report back through local broadcasts, which four inner receivers turn into status changes on the
 * map and re-broadcast as AudioCache events. A static filename-to-map registry passes maps to and
 * from the helpers, and shared fields track the file being loaded, the file being saved, pending
 * download URIs and a count of active downloads that keeps the service in the foreground.
 */
package com.solroro.lagugenhalilintarr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item queries and updates from AudioCacheApi go to the current map in cache, and each returns a
 * neutral value once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Name of the cache file whose map is held in cache. download tags each request with it, and
   * SAVE_CACHE, LOAD_CACHE and saveIfChanged fall back to it.
   */
  String currentFilename = "";
  /**
   * Name handed to the loader now running, or "" when none. loadFile refuses a second load of the
   * same name, and loader results for other names are ignored unless they are merge-and-delete
   * loads.
   */
  private String loadingFilename;
  /**
   * A file to load once the running save reports saved, cancelled or failed; "" means nothing is
   * waiting.
   */
  private String pendingLoadFilename = "";
  /**
   * Name the saver is writing, or "" when idle. startSaver will not start a second save of the
   * same name while it is set, and saver broadcasts for any other name are ignored.
   */
  private String savingFilename;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * URIs queued or downloading. It is null rather than empty when none remain, so every removal
   * sets it back to null once it empties.
   */
  private Set<String> pendingDownloads;
  /**
   * Count of downloads started by download(). Each finish, cancel or error for a pending or
   * current-file URI takes one off, clamped at 0, and reaching 0 triggers a save and leaves the
   * foreground.
   */
  private int activeDownloads;
  /**
   * Set in onCreate; every event this service receives or sends goes through it, so the events
   * stay inside this process.
   */
  LocalBroadcastManager localBroadcastManager;

  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Save bookkeeping in epoch ms. Example: a change at 100 and a save started at 150 give
   * lastSaveTime 150 when it finishes; a further change at 160 leaves 160 > 150, so the map still
   * counts as changed.
   */
  private long saveStartTime;

  /**
   * Called by a map after it deletes a file: success sends DELETED, failure sends ERROR with a
   * message naming the path. It is attached to each map that becomes current.
   */
  private AudioCacheMap.FileDeleteCallback mapCallback = new AudioCacheMap.FileDeleteCallback() {
    @Override
    public void onDeleteFinished(String fromUri, final String path, boolean success) {
      if (success) {
        broadcastDeleted(fromUri, path);
      } else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));

    }
  };
  /**
   * Built with the delete callback only; onCreate attaches statusCallback. selectFile and
   * merge-and-delete loads replace it, and onDestroy sets it to null.
   */
  AudioCacheMap cache = new AudioCacheMap(mapCallback);
  /**
   * Optional extra listener, called after the STATUS_CHANGE broadcast whenever it is non-null.
   */
  private AudioCacheApi.StatusListener statusListener;
  /**
   * Installed as the status listener of each map that becomes current. Stamping lastChangeTime
   * first is what makes hasChangedSinceSave report an unsaved change, so any status change leads
   * to a later save.
   */
  private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
    @Override
    public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
      lastChangeTime = System.currentTimeMillis();

      Intent intent = new Intent();
      intent.setAction("com.solroro.lagugenhalilintarr.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Receivers get the enum constant name, which they can turn back into a CacheStatus with
      // valueOf.
      intent.putExtra("com.solroro.lagugenhalilintarr.extra.STATUS", status.name());
      intent.putExtra("com.solroro.lagugenhalilintarr.extra.FILE", fromUri);
      localBroadcastManager.sendBroadcast(intent);

      if (statusListener != null) {
        statusListener.onStatusChanged(fromUri, status);
      }
    }
  };

  /**
   * Handles FileDownloader events. Each branch skips a URI that is empty, or that belongs neither
   * to the current cache file nor to the current map.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      String filename = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.AUDIO_CACHE_FILENAME");
      // The downloader echoes the AUDIO_CACHE_FILENAME that download() attached. If another file
      // has been selected since, this is false and only URIs present in the current map are
      // handled.
      boolean isCurrentFile = (filename != null && filename.equals(AudioCacheService.this.currentFilename));

      // Downloading
      if ("com.solroro.lagugenhalilintarr.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.FROM_URI");
        if (fromUri != null  && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.hasItem(fromUri))) {
          String toPath = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.TO_PATH");

          // DOWNLOADING is broadcast twice: as STATUS_CHANGE through statusCallback, and below
          // with the target path.
          AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

          // The URI is already in the set from download(); adding it again leaves the set
          // unchanged.
          addPendingDownload(fromUri);

          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.solroro.lagugenhalilintarr.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("com.solroro.lagugenhalilintarr.extra.FROM_URI", fromUri);
          downloadingIntent.putExtra("com.solroro.lagugenhalilintarr.extra.TO_PATH", toPath);
          localBroadcastManager.sendBroadcast(downloadingIntent);
        }
      }

      // Downloaded
      if ("com.solroro.lagugenhalilintarr.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.hasItem(fromUri))) {
          String toPath = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.TO_PATH");

          // The item is marked saved before it becomes DOWNLOADED, so a status listener reacting
          // to DOWNLOADED already finds it saved.
          AudioCacheService.this.cache.setSaved(fromUri, true);
          AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
          // Decided before the URI leaves pendingDownloads below, because isPending would return
          // false afterwards.
          boolean shouldStopService = (isCurrentFile || isPending(fromUri));
          if (intent.getBooleanExtra("com.solroro.lagugenhalilintarr.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solroro.lagugenhalilintarr.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                // A cancelled PendingIntent is ignored, and the download still completes normally.
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ex) { }
            }
          }

          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }

          broadcastDownloaded(fromUri, toPath);

          if (shouldStopService) {
            activeDownloads--;
            // With no downloads left, the changed map is saved and the foreground notification is
            // removed (true removes it). Other services started by download() are not stopped
            // here.
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }

        // Not the current file: store to disk and merge into its cache
        if (!isCurrentFile) {
          String toPath = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.TO_PATH");
          // All three names must be non-empty. The downloader's extras are copied so AUTOPLAY and
          // AUTOPLAY_INTENT reach the updater, then KEY and PATH are added.
          // AudioCacheUpdaterReceiver handles the result. This block also runs when the branch
          // above handled the same URI because the current map holds it.
          if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
            Intent serviceIntent = new Intent("com.solroro.lagugenhalilintarr.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
              serviceIntent.putExtras(intent.getExtras());
            }
            serviceIntent.putExtra("com.solroro.lagugenhalilintarr.extra.AUDIO_CACHE_FILENAME", filename);
            serviceIntent.putExtra("com.solroro.lagugenhalilintarr.extra.KEY", fromUri);
            serviceIntent.putExtra("com.solroro.lagugenhalilintarr.extra.PATH", toPath);
            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);

          }
        }
      }

      // Progress
      if ("com.solroro.lagugenhalilintarr.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.hasItem(fromUri))) {
          // Missing extras read as 0. Both values are cast to int for the notification's progress
          // bar.
          long progressBytes = intent.getLongExtra("com.solroro.lagugenhalilintarr.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.solroro.lagugenhalilintarr.extra.TOTAL_BYTES", 0);


          String toPath = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.TO_PATH");
          String notificationText = "";
          if (toPath != null) {
            notificationText = toPath;
            // File name only: after the last '/', or after the last '\' if there is no '/'
            int pos = notificationText.lastIndexOf('/');
            if (pos < 0) {
              pos = notificationText.lastIndexOf('\\');
            }
            if (pos >= 0) {
              notificationText = notificationText.substring(pos+1);
            }

          }

          // The builder is shared, so this text and progress stay on it until the next update.
          Notification notification = getNotificationBuilder()
                  .setContentText(notificationText)
                  .setProgress((int)totalBytes, (int)progressBytes, false).build();
          // Uses the same id as startForeground, so the foreground notification is updated in
          // place.
          notificationManager.notify(R.id.audio_download_notification, notification);

        }
      }

      // Cancelled
      if ("com.solroro.lagugenhalilintarr.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.hasItem(fromUri))) {

          // No AudioCache CANCELLED event is sent here; the STATUS_CHANGE from statusCallback is
          // the only notice of a cancelled download.
          AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

          // Same order as in the downloaded case: check pending before removing the URI.
          boolean shouldStopService = (isCurrentFile || isPending(fromUri));


          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }

          if (shouldStopService) {
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }

      // Error
      if ("com.solroro.lagugenhalilintarr.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0  && (isCurrentFile || AudioCacheService.this.cache.hasItem(fromUri))) {

          // ERROR is set before the message is sent, so listeners see the status change first.
          AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

          final String errorMessage = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.solroro.lagugenhalilintarr.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The downloader's message travels in ERROR_MESSAGE and the URI in FILE. With no
            // message, broadcastError sends an empty FILE instead.
            errorIntent.putExtra("com.solroro.lagugenhalilintarr.extra.ERROR_MESSAGE", errorMessage);
            errorIntent.putExtra("com.solroro.lagugenhalilintarr.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(errorIntent);
          } else broadcastError();

          // The count is released only for downloads of the current file or ones still pending, as
          // in the other branches.
          boolean shouldStopService = (isCurrentFile || isPending(fromUri));

          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }

          if (shouldStopService) {
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Saves only the current map, under currentFilename, and only when a status change or load
   * happened after the last finished save began.
   */
  private void saveIfChanged() {
    if (hasChangedSinceSave()) {
      startSaver(currentFilename, cache);
    }
  }

  /**
   * The map goes into the static registry under the filename, because the saver intent carries
   * only FILENAME. A save for a different name can start while another runs; savingFilename then
   * changes, so the earlier save's result broadcast is ignored.
   */
  private void startSaver(String filename, AudioCacheMap cacheMap) {
    if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
      Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
      putCache(filename, cacheMap);
      serviceIntent.putExtra("com.solroro.lagugenhalilintarr.extra.FILENAME", filename);
      savingFilename = filename;
      // Taken before the saver starts; the SAVED handler copies it to lastSaveTime.
      saveStartTime = System.currentTimeMillis();

      // Started as a foreground service on newer Android versions through ContextCompat.
      ContextCompat.startForegroundService(this, serviceIntent);
    }
  }

  /**
   * Handles AudioCacheLoader results: merge-and-delete loads, the load of the current file, and
   * loads of other files requested through loadFile.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.solroro.lagugenhalilintarr.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.FILENAME");
        if (filename != null && filename.length() > 0) {

          // A merge-and-delete load has read another cache file whose entries are to be folded
          // into the current file's map before that file is removed.
          boolean mergeAndDelete = intent.getBooleanExtra("com.solroro.lagugenhalilintarr.extra.MERGE_AND_DELETE", false);

          if (mergeAndDelete) {
            if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
              // The loader is expected to have put its map in the registry under this name; with
              // no entry nothing happens and no LOADED event is sent.
              AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
              if (cacheMap != null) {
                cacheMap.deleteCallback = mapCallback;
                cacheMap.statusListener = statusCallback;
                if (cacheMap != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                  // The direction matters: the loaded map takes in the current map's items and
                  // then replaces it as the current map.
                  cacheMap.transferFrom(AudioCacheService.this.cache);
                }
                AudioCacheService.this.cache = cacheMap;

                // The merged map is now registered under the current file's name, so the next save
                // of that file writes the merged contents.
                AudioCacheService.putCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
                // getFileStreamPath resolves the name in the app's private files directory. The
                // delete runs asynchronously and its result is ignored.
                File file = getFileStreamPath(filename);
                final String fileDelAbsPath = file.getAbsolutePath();
                if (file.exists()) {
                  FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                    @Override
                    public void onResult(boolean result) {
                    }
                  });
                  deleteTask.execute(fileDelAbsPath);
                }

                // The flag makes isNotFound report true for this name from now on, and the name's
                // registry entry is dropped.
                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                if (filename != null && filename.length() > 0 && AudioCacheService.caches != null) {
                  caches.remove(filename);
                }

                // Stamped so the merged map is written on the next saveIfChanged.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(filename);

              }
            }
          } else if (filename.equals(AudioCacheService.this.currentFilename)) {
            // Swaps in the map the loader registered and folds in items gathered while it loaded.
            // If none was registered, selectFile creates an empty map and calls loadFile, which
            // does nothing here because loadingFilename still equals this name until it is cleared
            // below.
            AudioCacheService.this.selectFile(filename, true);
            if (filename.equals(pendingLoadFilename)) {
              pendingLoadFilename = "";
            }

            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);

            loadingFilename = "";
          } else if (filename.equals(loadingFilename)) {
            // Another file's load: the loader registered its map, and that load is over.
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }
      }

      if ("com.solroro.lagugenhalilintarr.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.FILENAME");
        // Only the load in progress is reported; a stale cancel for another name is dropped.
        if (filename != null && filename.equals(loadingFilename)) {

          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }

      if ("com.solroro.lagugenhalilintarr.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.solroro.lagugenhalilintarr.extra.MERGE_AND_DELETE", false);

        if (mergeAndDelete) {
          // A missing merge source is only flagged. No error is broadcast, and loadingFilename
          // stays unchanged.
          AudioCacheService.markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFilename)) {
            // The error event carries an empty FILE and no message, so receivers cannot tell which
            // file failed from the event alone.
            broadcastError();
            loadingFilename = "";
          }
        }
      }

      if ("com.solroro.lagugenhalilintarr.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.solroro.lagugenhalilintarr.extra.MERGE_AND_DELETE", false);

        // Merge-and-delete errors are dropped without any broadcast or flag.
        if (!mergeAndDelete) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }

      }
    }
  }


  /**
   * Handles AudioCacheSaver results. Each of saved, cancelled and error clears savingFilename
   * first and then starts any waiting load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.solroro.lagugenhalilintarr.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {

          // Stamped with the save's start, so a change made while it ran still counts as unsaved.
          lastSaveTime = saveStartTime;

          Intent savedIntent = new Intent();
          savedIntent.setAction("com.solroro.lagugenhalilintarr.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.solroro.lagugenhalilintarr.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(savedIntent);

          // Cleared before the waiting load starts, so a later save of the same name is allowed
          // again.
          savingFilename = "";

          // Load pending filename
          if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
            // loadFile already clears pendingLoadFilename when the names match; the next line
            // clears it in every case.
            loadFile(pendingLoadFilename);
            pendingLoadFilename = "";
          }
        }
      }

      if ("com.solroro.lagugenhalilintarr.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {

          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
            loadFile(pendingLoadFilename);
            pendingLoadFilename = "";
          }
        }
      }

      if ("com.solroro.lagugenhalilintarr.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {

          broadcastError();
          savingFilename = "";
          if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
            loadFile(pendingLoadFilename);
            pendingLoadFilename = "";
          }
        }
      }
    }
  }

  /**
   * Static registry of maps by cache filename, shared by every instance of this service in the
   * process. It is created lazily as a ConcurrentHashMap and outlives onDestroy.
   */
  private static Map<String, AudioCacheMap> caches;
  /**
   * Empty or null filenames are ignored; a null map removes the entry instead of storing one.
   */
  public static void putCache(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0) {
      if (caches == null) caches = new ConcurrentHashMap<>();
      if (caches != null) {
        if (cache != null) {
          caches.put(filename, cache);
        } else caches.remove(filename);
      }
    }
  }

  /**
   * Returns null for an empty name, an unknown name, or a registry that has not been created.
   */
  public static AudioCacheMap getCache(String filename) {
    if (filename != null && filename.length() > 0 && caches != null) {
      return caches.get(filename);
    }
    return null;
  }

  /**
   * Reads the "notfound_" flag from preferences named after this class. The filename must not be
   * null; an empty one returns false without reading preferences.
   */
  static boolean isNotFound(final Context context, final String filename) {
    if (filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
      if (prefs != null) {
        return prefs.getBoolean("notfound_"+filename, false);
      }
    }
    return false;
  }

  /**
   * apply writes the flag to memory at once and to disk in the background.
   */
  private static void markNotFound(final Context context, final String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_"+filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Saved playback positions in ms per track key, kept beside the not-found flags. A track with
   * none reads as 0.
   */
  public final void savePosition(String trackKey, int ms) {
    // Delegates to the static writer, so code without a service instance can use the same
    // preferences.
    writePosition(this, trackKey, ms);
  }

  /**
   * Shares the preferences file with the not-found flags; the "position_" prefix keeps these keys
   * apart from "notfound_" keys. apply writes in the background.
   */
  static void writePosition(final Context context, final String trackKey, int ms) {
    SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
    prefs.edit().putInt("position_"+trackKey, ms).apply();
  }

  static int readPosition(final Context context, final String trackKey) {
    SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
    // Tracks with no stored position read as 0.
    return prefs.getInt("position_"+trackKey, 0);
  }

  /**
   * Handles AudioCacheUpdater results for downloads that were merged into another cache file
   * instead of the current map.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.solroro.lagugenhalilintarr.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.KEY");

        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.PATH");

          if (intent.getBooleanExtra("com.solroro.lagugenhalilintarr.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solroro.lagugenhalilintarr.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ex) { }
            }
          }

          // Example: a download starts for file A, then file B is selected. If B's map lacks the
          // URI, the downloaded branch skips it and it stays pending, so the count is released
          // here. If B's map had it, that branch already released it, and this SAVED only
          // broadcasts.
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }

            broadcastDownloaded(key, path);

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }

        }
      }

      if ("com.solroro.lagugenhalilintarr.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.KEY");

        if (key != null && key.length() > 0) {

          // A cancel or error only settles the pending entry and the count; no AudioCache event is
          // sent for it.
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }

        }
      }

      if ("com.solroro.lagugenhalilintarr.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.KEY");

        if (key != null && key.length() > 0) {

          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }

        }
      }
    }
  }

  private boolean hasChangedSinceSave() {
    // Both start at 0, so a fresh instance reports no change until a status change or load stamps
    // lastChangeTime.
    return (lastChangeTime > lastSaveTime);
  }

  /**
   * Built once and reused for the download notification. The "audio_cache" channel id matches the
   * channel created in onCreate on Android O and later, and alert-once keeps progress updates from
   * alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  private void addPendingDownload(String uri) {
    // ArraySet ignores a URI already present.
    if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
    pendingDownloads.add(uri);
  }


  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder wrapping this instance.
    return new LocalServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Must come first, since every receiver registered below goes through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Channels exist only from Android O on, and the channel must exist before startForeground
    // posts on it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    // The field may hold a null or AudioCacheMap.EMPTY here; either is replaced with a fresh map.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(mapCallback);
    }
    // Attached here because the field initializer gives the map only the delete callback.
    cache.statusListener = statusCallback;

    // Each receiver is registered at most once per instance; onDestroy unregisters it and sets it
    // back to null.
    if (downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.solroro.lagugenhalilintarr.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.solroro.lagugenhalilintarr.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.solroro.lagugenhalilintarr.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.solroro.lagugenhalilintarr.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.solroro.lagugenhalilintarr.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.solroro.lagugenhalilintarr.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.solroro.lagugenhalilintarr.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.solroro.lagugenhalilintarr.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
        // No save can be in progress for a receiver that has just been registered.
        savingFilename = "";
      }
    }


    if (loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.solroro.lagugenhalilintarr.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.solroro.lagugenhalilintarr.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.solroro.lagugenhalilintarr.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.solroro.lagugenhalilintarr.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
        // No load can be in progress for a receiver that has just been registered.
        loadingFilename = "";
      }
    }


    if (updaterReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.solroro.lagugenhalilintarr.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.solroro.lagugenhalilintarr.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.solroro.lagugenhalilintarr.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are removed first so no result arrives while the service shuts down.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }

    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }

    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Last chance to save the current map if it changed since the last save began.
    saveIfChanged();

    // The map may still be in the static registry, so its callbacks are detached to stop it
    // calling back into a destroyed service.
    if (cache != null) {
      cache.statusListener = null;
      cache.deleteCallback = null;
    }

    // Later API calls on this instance then return their empty defaults.
    cache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the intent's action. START does nothing and serves only to keep the service
    // started. SET_ITEM and unknown actions are ignored.
    String action = intent.getAction();
    if (action.equals("com.solroro.lagugenhalilintarr.AudioCache.action.START")) {
    } else if (action.equals("com.solroro.lagugenhalilintarr.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      // With ONLY_IF_CHANGED set, the save is skipped unless a status change or load came after
      // the last save began.
      boolean ifChanged = intent.getBooleanExtra("com.solroro.lagugenhalilintarr.extra.ONLY_IF_CHANGED", false);

      if (!ifChanged || hasChangedSinceSave()) {
        saveCache(filename);
      }
    } else if (action.equals("com.solroro.lagugenhalilintarr.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      loadFile(filename);
    } else if (!action.equals("com.solroro.lagugenhalilintarr.AudioCache.action.SET_ITEM")) {
      if (action.equals("com.solroro.lagugenhalilintarr.AudioCache.action.DOWNLOAD")) {
        String fromUri = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.FROM_URI");
        boolean overwrite = intent.getBooleanExtra("com.solroro.lagugenhalilintarr.extra.OVERWRITE", false);
        boolean autoplay = intent.getBooleanExtra("com.solroro.lagugenhalilintarr.extra.AUTOPLAY", false);
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.solroro.lagugenhalilintarr.extra.AUTOPLAY_INTENT");
        download(fromUri, overwrite, autoplay, autoplayIntent);
      } else if (action.equals("com.solroro.lagugenhalilintarr.AudioCache.action.DELETE")) {
        String fromUri = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.FROM_URI");
        delete(fromUri);
      }
    }

    // Not restarted by the system after being killed.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {

    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {

    // Returning true asks the system to call onRebind when a client binds again.
    return true;
  }

  /**
   * Each broadcast helper sends a local intent with the default category and only the extras it
   * takes.
   */
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.solroro.lagugenhalilintarr.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.solroro.lagugenhalilintarr.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.solroro.lagugenhalilintarr.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.solroro.lagugenhalilintarr.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.solroro.lagugenhalilintarr.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // FILE is sent empty and no ERROR_MESSAGE is set, unlike broadcastErrorMessage.
    intent.putExtra("com.solroro.lagugenhalilintarr.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String fromUri, String message) {
    Intent intent = new Intent();
    intent.setAction("com.solroro.lagugenhalilintarr.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.solroro.lagugenhalilintarr.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.solroro.lagugenhalilintarr.extra.FILE", fromUri);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.solroro.lagugenhalilintarr.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.solroro.lagugenhalilintarr.extra.FROM_URI", fromUri);
    intent.putExtra("com.solroro.lagugenhalilintarr.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.solroro.lagugenhalilintarr.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.solroro.lagugenhalilintarr.extra.FROM_URI", fromUri);
    intent.putExtra("com.solroro.lagugenhalilintarr.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Makes filename's map current. With no registered map, a fresh one is registered and a load
   * starts. Otherwise that map gets this service's callbacks and, when asked, takes in the current
   * map's items. currentFilename changes in both cases, even before the load completes.
   */
  final void selectFile(String filename, boolean mergeServiceCache) {
    AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
    if (cacheMap == null) {
      cache = new AudioCacheMap(mapCallback);
      cache.statusListener = statusCallback;
      AudioCacheService.putCache(filename, cache);

      loadFile(filename);
    } else {
      cacheMap.deleteCallback = mapCallback;
      cacheMap.statusListener = statusCallback;
      if (mergeServiceCache && cache != null && cacheMap != cache) {
        cacheMap.transferFrom(cache);
      }
      cache = cacheMap;
    }
    currentFilename = filename;
  }

  final void saveCache(String filename) {
    // Does not check for changes, but startSaver still refuses an empty name, a null map, or the
    // name already being saved.
    startSaver(filename, cache);
  }

  final void loadFile(String filename) {
    // Null, empty, or the name already loading are skipped. The loader is a plain started service,
    // unlike the foreground saver.
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
      Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
      serviceIntent.putExtra("com.solroro.lagugenhalilintarr.extra.FILENAME", filename);

      loadingFilename = filename;

      startService(serviceIntent);

      if (filename.equals(pendingLoadFilename)) {
        pendingLoadFilename = "";
      }
    }
  }

  /**
   * The file of that name in the cache directory.
   */
  public final String getFilePath(String filename) {
    // Builds the path only; it does not check that the file exists.
    return new File(AudioCacheMap.getDirectory(), filename).getPath();
  }

  @Override
  public final boolean isCached(String fromUri) {
    if (cache != null) {
      // Each of these queries and setters acts on the current map and has no effect once onDestroy
      // has set it to null.
      return cache.isCached(fromUri);
    }
    return false;
  }

  @Override
  public final CacheItem getItem(String fromUri) {
    if (cache != null) {
      return cache.getItem(fromUri);
    }
    return CacheItem.empty();
  }

  @Override
  public final boolean hasItem(String fromUri) {
    if (cache != null) {
      return cache.hasItem(fromUri);
    }
    return false;
  }

  @Override
  public final String getItemPath(String fromUri) {
    if (cache != null) {
      return cache.getItemPath(fromUri);
    }
    return "";
  }

  @Override
  public final void setItemProgress(String fromUri, int progress) {
    if (cache != null) {
      cache.setProgress(fromUri, progress);
    }
  }

  @Override
  public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
    if (cache != null) {
      cache.setStatus(fromUri, status);
    }
  }

  @Override
  public final void setItemSaved(String fromUri, boolean saved) {
    if (cache != null) {
      cache.setSaved(fromUri, saved);
    }
  }

  /**
   * Works only with the URI already cached, with or without network. It returns true in that case
   * even when there is nothing on disk to delete. A missing file resets the item at once. An
   * existing file is deleted asynchronously, and the item is reset only if the delete succeeds.
   */
  public final boolean delete(final String fromUri) {
    // A URI that is not cached, or an empty one, returns false and changes nothing.
    if (cache != null && fromUri != null && fromUri.length() > 0
            && cache.isCached(fromUri)) {
      final String path = cache.getItemPath(fromUri);
      if (path != null && path.length() > 0) {
        File file = new File(path);
        if (file.exists()) {
          FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
            @Override
            public void onResult(boolean result) {
              if (result) {
                cache.setSaved(fromUri, false);
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                broadcastDeleted(fromUri, path);
              } else {

                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
              }
            }
          });
          deleteTask.execute(path);
          return true;
        }
        // The file is already gone, so the item is reset at once. An empty stored path skips this
        // reset but still returns true.
        cache.setSaved(fromUri, false);
        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
      }
      return true;
    }
    return false;
  }

  public final boolean startDownload(String fromUri) {
    // Same as download without overwrite, autoplay or an autoplay intent.
    return download(fromUri, false, false, null);
  }

  public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
      // Returning true for a pending URI avoids a second download and a second rise in the count.
      if (isPending(fromUri)) {
        // Already queued or downloading
        return true;
      }

      if (cache != null && fromUri != null && fromUri.length() > 0) {
        // Without overwrite, a cached item whose file still exists is reported as
        // ALREADY_IN_CACHE; a cached item whose file is gone falls through and is downloaded
        // again.
        if (!overwrite) {
          if (cache.isCached(fromUri)) {
            String toPath = cache.getItemPath(fromUri);
            if (new File(toPath).exists()) {
              cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

              Intent cachedIntent = new Intent();
              cachedIntent.setAction("com.solroro.lagugenhalilintarr.AudioCache.broadcast.ALREADY_IN_CACHE");
              cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              cachedIntent.putExtra("com.solroro.lagugenhalilintarr.extra.FROM_URI", fromUri);
              cachedIntent.putExtra("com.solroro.lagugenhalilintarr.extra.TO_PATH", toPath);
              localBroadcastManager.sendBroadcast(cachedIntent);
              return true;
            }
          }
        }
        // With no network nothing changes and false is returned; the item keeps its current
        // status.
        if (NetworkUtil.isNetworkAvailable()) {


          cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

          // The directory is created before the path is generated, so the downloader can write
          // into it.
          String cacheDir = cache.getDirectory();
          new File(cacheDir).mkdirs();
          String path = cache.generatePath(fromUri);
          cache.setPath(fromUri, path);

          Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
          downloaderIntent.putExtra("com.solroro.lagugenhalilintarr.extra.FROM_URI", fromUri);
          downloaderIntent.putExtra("com.solroro.lagugenhalilintarr.extra.TO_PATH", cache.getItemPath(fromUri));
          downloaderIntent.putExtra("com.solroro.lagugenhalilintarr.extra.ACCEPT_HEADER", "audio/*");
          downloaderIntent.putExtra("com.solroro.lagugenhalilintarr.extra.AUTOPLAY", autoplay);
          // FileDownloaderReceiver compares this name with currentFilename to decide whether the
          // result belongs to the current map.
          downloaderIntent.putExtra("com.solroro.lagugenhalilintarr.extra.AUDIO_CACHE_FILENAME", currentFilename);
          long timestamp = System.currentTimeMillis();
          downloaderIntent.putExtra("com.solroro.lagugenhalilintarr.extra.TIMESTAMP", timestamp);
          if (autoplayIntent != null) {
            downloaderIntent.putExtra("com.solroro.lagugenhalilintarr.extra.AUTOPLAY_INTENT", autoplayIntent);
          }
          downloaderIntent.putExtra("com.solroro.lagugenhalilintarr.extra.OVERWRITE", false);
          // The downloader gets text/html listed as unacceptable.
          ArrayList<String> unacceptableTypes = new ArrayList<>();
          unacceptableTypes.add("text/html");
          downloaderIntent.putStringArrayListExtra("com.solroro.lagugenhalilintarr.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

          // Only a queued download raises the count and shows the notification.
          Notification notification = getNotificationBuilder()
                  .setContentText("")
                  .build();
          // Raised before startForeground, so each later finish, cancel or error has a matching
          // decrement.
          activeDownloads++;
          startForeground(R.id.audio_download_notification, notification);
          startService(downloaderIntent);
          // Started, not only bound, so leaving the screen does not end it while it downloads.
          startService(new Intent("com.solroro.lagugenhalilintarr.AudioCache.action.START", null, this, AudioCacheService.class));

          // Added after the services start; isPending returns true from here until a result
          // removes the URI.
          addPendingDownload(fromUri);

          return true;
        }
      }
    return false;
  }

  /**
   * Null-safe: a null URI or an empty set reads as not pending.
   */
  final boolean isPending(String fromUri) {
    return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
  }


}
