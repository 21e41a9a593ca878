/*
 * Shows one playlist of audio tracks with playback controls, drives a bound audio service by
 * sending it intents, and mirrors that service's state broadcasts back into the views. The
 * playlist comes either straight from string-array resources or, when expandable, from a playlist
 * manager service whose broadcasts replace it and pass it on to the player. A bound cache service
 * is checked in the background against stored files and player state. It also backs the track
 * context menu for downloads, deletion, position reset, setting sounds after permission steps,
 * sharing and a track info dialog. Binding and receiver registration happen in onStart and are
 * undone in onStop.
 */
package com.solroro.lagugenhalilintarr;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Registers itself as the click listener for the control buttons and as both the track click and
 * track menu listener handed to the PlaylistAdapter it creates, so list taps arrive in
 * onTrackClicked and long-press menus in onCreateTrackContextMenu.
 */
public class Audio495452
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Set up in onCreate; refreshPlaylistView attaches the adapter, and the layout manager's first
     * completely visible position is stored under listIndex by savePlaybackState and scrolled back
     * to later.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean enabledByDefault = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it,
     * with the fixed argument "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * while its field is null, and unregistered and set back to null in onStop, so null means not
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created anew each time the cache service connects and cancelled in onStop, so a
     * reconciliation pass is not left running for a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the swatch colour last passed to onToolbarSwatchReady when it was not -1; the same
     * colour is painted onto the music controls bar there.
     */
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether the title may be
     * overwritten or cleared.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks, while bindRequested is set before bindService
     * so a second onStart does not bind again while the first connection is still pending; onStop
     * clears both.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Set from bindService's return value in onStart and set again when the connection arrives; a
     * false return lets the next onStart try to bind once more.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheLoader;
    /**
     * When true and no explicit autoPlayTrack is set, track 0 starts once the service and playlist
     * are both available; onCreate resets it, and each place that consumes it sets it back to
     * false.
     */
    private boolean autoPlayPending;
    /**
     * Track whose info the progress dialog is fetching; set from the context menu, read in
     * onPrepareDialog, cleared by showTrackInfo, and saved in the instance state so that, after
     * recreation, onCreate asks the playlist manager to load with a zero maximum age.
     */
    AudioItem pendingTrackItem;
    /**
     * Background task filling the track info dialog; cancelling the progress dialog or destroying
     * the activity cancels it and drops the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in hasNewHtml: a stream whose uri equals this value skips
     * the fetch and shows its info at once. Being volatile, a write from one thread is visible to
     * reads on others; the value survives recreation through the instance state.
     */
    volatile String lastBadHtml;
    /**
     * The activity's own playlist; when the service already holds an equal playlist, the service's
     * instance replaces it so both refer to one object with one current index.
     */
    private Playlist playlist;
    /**
     * Each flag gates both whether its context menu entry is added and whether selecting that
     * entry does anything.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Comes from Playlist.isExpandable and chooses the loading path in onCreate; it also makes
     * onStop save the playlist and onRestart refresh the ad, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * refreshMenuItem is set only while the options menu shows the refresh action. refreshSpinning
     * records that the spinner should start once that item exists, and needRefreshAction decides
     * whether onCreateOptionsMenu keeps the refresh item at all; both survive recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * When true, onCreateOptionsMenu forces the share item onto the toolbar with its icon; when
     * false the item is removed from the menu.
     */
    private boolean showShareAction = true;
    // Blinks the current time while playback is paused
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so a tick before that
            // lookup does nothing. Each tick shows the view if the flag is set, hides it
            // otherwise, then flips the flag: starting from false, the first tick hides the time
            // and the second shows it again.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Starting false makes the first blink hide the current time; stopTitleBlink forces the view
     * visible without resetting this flag.
     */
    private boolean titleBlinkVisible = false;
    /**
     * -1 means no track. onCreate reads it from the launch intent only when there is no saved
     * state, and it goes back to -1 in the first place that consumes it, whether or not that place
     * started playback.
     */
    private int autoPlayTrack = -1;
    /**
     * Track index waiting for a permission answer, -1 when none; it is set and cleared together
     * with pendingPermissionRequest.
     */
    private int pendingTrackIndex = -1;
    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so
     * runnables posted from background callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Extra keys for the track index sent with play intents to the audio service and for the track
     * a launching intent asks to start.
     */
    private final static String EXTRA_TRACK_INDEX = "com.solroro.lagugenhalilintarr.extra.TRACK_INDEX";
    private final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Keys under which onSaveInstanceState stores, and onCreate restores, the track info dialog
     * state, the refresh menu state and the status text.
     */
    private final static String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
    private final static String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String BUNDLE_STATUS_TEXT = "StatusText";
    /**
     * File name passed with the load, save and expand requests and the reload intent for
     * downloads, so all of them refer to the same stored playlist.
     */
    private final static String PLAYLIST_FILENAME = "Audio495452_playlist.json";
    /**
     * Resource path given to both playlist builders: the direct build in onCreate and the staged
     * playlist before expanding.
     */
    private final static String PLAYLIST_RESOURCEPATH = "Audio495452/playlist_930169_672877_495452";
    /**
     * CACHE_FILENAME is the cache file the cache service is switched to on connect;
     * CACHE_MASTER_FILENAME, when present and different from the file in use, is merged into it
     * and then deleted by AudioCacheLoader.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_MASTER_FILENAME = "Audio495452_cache.dat";
    /**
     * REQUEST_WRITE_SETTINGS marks the system settings screen result in onActivityResult; the
     * other three double as permission request codes and select the ringtone type in
     * setAsSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code of a sound-setting action in progress, -1 when none; the rationale dialog
     * reuses it as the permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Read from podcast preferences in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate;
     * ActivityNames.getTitle uses it for the fallback share text. It stays -1 without a match.
     */
    int activityIndex = -1;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog shows a row
     * only when its string is non-empty, and all of them pass through the instance state so the
     * dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * applyThemeColors may replace accentColor and always sets inactiveColor; accentColor tints
     * the active controls and inactiveColor the shuffle and repeat indicators when they are off.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Ids for the managed dialogs shown with showDialog: DIALOG_PROGRESS starts the info fetch in
     * onPrepareDialog and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Bound in onStart and, when not yet bound, in playTrack; binding with BIND_AUTO_CREATE
     * creates the service if needed, and the connect callback then reconciles this screen's
     * playlist with the player's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's serviceRef, and the code below checks
            // audioService for null before using it.
            LocalServiceBinder b = (LocalServiceBinder)binder;
            audioService = (AudioService)b.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar, times and buttons show the service's
            // state before the playlist is handed over.
            refreshControls();
            // A player already paused on this playlist makes the current time blink, as a Paused
            // broadcast would.
            if (audioService != null &&
                    serviceHoldsThisPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    startTitleBlink();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // An empty or missing service playlist receives this one; an equal one by
                    // isSameAs is adopted instead, so this screen and the player share one object
                    // and the adapter shows the player's current index. A different non-empty
                    // playlist is left alone, so playback started elsewhere continues.
                    if (p == null ||
                            p.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setWaitForPlaylist(false);
                    } else if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.playerType = 0;
                        audioService.setWaitForPlaylist(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }

                    // Auto-play runs only after the playlist exchange above, and both requests are
                    // cleared so a later reconnect does not start the track again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The icons follow the stored preferences, which getShuffleMode and getRepeatMode read
            // first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps the old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Points the cache service at this screen's cache file, merges the master file into it if
        // one exists, then starts the reconciliation task.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            LocalServiceBinder serviceBinder = (LocalServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;

            AudioCacheService service = audioCacheService;
            if (CACHE_FILENAME.length() > 0) {
                // With another file's cache already loaded under a non-empty name, that cache is
                // stored under its own name and saved before switching, so its contents are kept;
                // with no current name selectFile gets true, and with no cache loaded at all it
                // gets false. The same file loaded already needs nothing.
                if (service.cache != null) {
                    // Another cache file is loaded: store and save it before switching files
                    if (!CACHE_FILENAME.equals(service.currentFilename)) {
                        if (service.currentFilename != null &&
                                service.currentFilename.length() > 0) {
                            AudioCacheService.putCache(service.currentFilename, service.cache);
                            service.saveCache(service.currentFilename);
                            service.selectFile(CACHE_FILENAME, false);
                        } else {
                            service.selectFile(CACHE_FILENAME, true);
                        }
                    }
                } else {
                    service.selectFile(CACHE_FILENAME, false);
                }
            }

            // The merge runs only when the master file exists and is not the file in use, and is
            // delegated to AudioCacheLoader through an intent that asks it to merge and then
            // delete the source.
            if (CACHE_MASTER_FILENAME.length() > 0 &&
                    !AudioCacheService.isNotFound(service, CACHE_MASTER_FILENAME)) {
                // Merge the master cache file into the current one, then delete it
                if (!CACHE_MASTER_FILENAME.equals(service.currentFilename)) {
                    Intent loaderIntent = new Intent(service, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.solroro.lagugenhalilintarr.extra.FILENAME",
                            CACHE_MASTER_FILENAME);
                    loaderIntent.putExtra("com.solroro.lagugenhalilintarr.extra.MERGE_AND_DELETE", true);
                    service.startService(loaderIntent);
                }
            }

            // The task reaches the activity through a field rather than a constructor argument, so
            // the field must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio495452.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Reconciles the cache service's entries for this playlist's tracks with the files on external
     * storage and with the player's state, off the UI thread. It returns a Boolean telling whether
     * any entry changed, and onPostExecute redraws the list when one did.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio495452 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changedSomething = false;

            // Without a playlist or a bound cache service there is nothing to compare, and the
            // task reports no change.
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // Files are checked only when external storage is mounted, read-only included;
                // otherwise every cached file counts as missing.
                boolean externalStorageReadable = false;
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalStorageReadable = true;
                }

                // Network state is sampled once for the whole pass and only gates restarting
                // queued downloads.
                boolean networkAvailable = NetworkUtil.isNetworkAvailable();

                // With a player known, the pass also syncs playing and streaming statuses; without
                // one it only checks files.
                if (activity.audioService != null) {
                    // Keep the cache status of the track currently playing in sync with the player
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // For a playlist the player does not hold, an empty item is used as the
                    // current item, so currentTrack below depends on that empty item's uri.
                    if (currentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uriString = item.uri;
                        // A track is current when both uris are set and match after normalizeUri,
                        // ignoring case; a null current item makes no track current.
                        boolean currentTrack = (currentItem != null?
                                item.uri != null && currentItem.uri != null &&
                                        AudioItem.normalizeUri(item.uri)
                                                .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)) :
                                false);

                        // File checks: an entry flagged downloaded whose file is gone loses the
                        // flag; an entry with DOWNLOADED status but no flag gains it when the file
                        // exists and is reset to NONE when it does not.
                        if (activity.audioCacheService.hasItem(uriString)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                            if (cacheItem.downloaded) {
                                boolean fileExists = externalStorageReadable &&
                                        activity.cachedFileExists(cacheItem.filename);
                                if (!fileExists) {
                                    activity.audioCacheService.setItemSaved(uriString, false);
                                    changedSomething = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean fileExists = externalStorageReadable &&
                                        activity.cachedFileExists(cacheItem.filename);
                                if (fileExists) {
                                    activity.audioCacheService.setItemSaved(uriString, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheStatus.NONE);
                                }
                                changedSomething = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;

                            // A queued entry is restarted only while the network is up, and only
                            // for downloadable tracks that are not live streams.
                            if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                // Make sure the download queue is running
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) {
                                // A PLAYING or STREAMING status left on any track other than the
                                // player's current track of this playlist becomes STOPPED.
                                if (!currentPlaylist || !currentTrack) {
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheStatus.STOPPED);
                                    changedSomething = true;
                                }
                            }
                        }

                        // The current track's status is copied from the player: playing gives
                        // STREAMING or PLAYING depending on isStreaming, paused gives PAUSED, and
                        // any other state leaves the entry as it is.
                        if (currentPlaylist && currentTrack) {
                            CacheItem.CacheStatus status;
                            if (activity.audioService.isPlaying()) {
                                status = activity.audioService.isStreaming() ?
                                        CacheItem.CacheStatus.STREAMING :
                                        CacheItem.CacheStatus.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheStatus.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(uriString, status);
                            changedSomething = true;
                        }
                    }
                } else {
                    // The same file checks as above, written with early continues so an unchanged
                    // entry does not set changedSomething.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uriString = item.uri;
                        if (activity.audioCacheService.hasItem(uriString)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                            boolean fileExists = externalStorageReadable &&
                                    activity.cachedFileExists(cacheItem.filename);
                            if (cacheItem.downloaded) {
                                if (fileExists) {
                                    continue;
                                }
                                activity.audioCacheService.setItemSaved(uriString, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (fileExists) {
                                    activity.audioCacheService.setItemSaved(uriString, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheStatus.NONE);
                                }
                            }
                            changedSomething = true;
                        }
                    }
                }
            }

            return changedSomething;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task changes nothing on screen; otherwise a true result redraws every
            // row through notifyDataSetChanged.
            if (!isCancelled()) {
                Boolean changedSomething = (Boolean)result;
                if (changedSomething && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Turns the audio service's local broadcasts into view updates; onStart registers it for the
     * state, position, now-playing text, track change and error actions.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            // Broadcasts while the player holds a playlist other than this screen's are ignored,
            // so playback started elsewhere leaves these controls untouched.
            if (!serviceHoldsThisPlaylist()) {
                return;
            }

            if ("com.solroro.lagugenhalilintarr.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.STATE");
                // Enum valueOf throws for a null or unknown state name, so the service must send
                // one of AudioService.State's names.
                AudioService.State state = AudioService.State.valueOf(
                        stateString);
                switch (state) {
                    // Playing refreshes the controls, which reads the duration and restarts the
                    // once-a-second progress updates, then shows the pause button and stops
                    // blinking.
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    case Stopped:
                        // onStop drops the seek bar reference, so it is looked up again here
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared on stop unless it already shows the no_track text,
                        // which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button at once
                    // and resets progress to zero before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solroro.lagugenhalilintarr.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions feed the seek bar directly, whose maximum refreshControls set to the
                // service's duration, so both use the service's time unit.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.solroro.lagugenhalilintarr.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.solroro.lagugenhalilintarr.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string; with the player stopped and a
                // title other than no_track showing, the text is blanked instead, matching what
                // the Stopped case does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.solroro.lagugenhalilintarr.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.solroro.lagugenhalilintarr.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is received but has no effect; an ERROR broadcast replaces the
                // title with its message when one is sent.
                String message = intent.getStringExtra("com.solroro.lagugenhalilintarr.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts; receiving them
     * has no effect here.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces this
     * screen's, a missing one triggers an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if ("com.solroro.lagugenhalilintarr.Audio495452.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the player follows this screen is decided before the playlist is
                // replaced, so the test compares against the old playlist; a player with no
                // playlist also counts.
                boolean monitoring = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))) {
                    monitoring = true;
                }
                // The current shuffle and repeat modes are read before the swap and copied onto
                // the loaded playlist, so a reload keeps the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio495452_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the player on its current track inside the new
                    // playlist, and a monitoring player is then also given it directly.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // After a plain load the playlist is written back through a SAVE request.
                    savePlaylist();

                    if (monitoring) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshControls();

                    if (audioService != null &&
                            serviceHoldsThisPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.solroro.lagugenhalilintarr.Audio495452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no stored playlist, the manager is asked to expand one from the track
                // resources.
                startPlaylistManager();
            } else if ("com.solroro.lagugenhalilintarr.Audio495452.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like PLAYLIST_LOADED except that nothing is saved here, as the expand
                // request carries SAVE_AFTER_EXPANDING, and the spinner stops even when no
                // playlist is returned.
                boolean monitoring = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))) {
                    monitoring = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio495452_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (monitoring) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshSpinner();
            } else if (!"com.solroro.lagugenhalilintarr.Audio495452.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action) &&
                    "com.solroro.lagugenhalilintarr.Audio495452.PlaylistManager.broadcast.ERROR"
                            .equals(action)) {
                // This local statusText holds the status extra and shadows the field of the same
                // name, which stays untouched. Only ERROR_EXPANDING has an effect, stopping the
                // spinner; valueOf throws on an unknown status name, and PLAYLIST_SAVED is not
                // acted on.
                String statusText = intent.getStringExtra("com.solroro.lagugenhalilintarr.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canReachParent(this, "material");
    }

    /**
     * Lower-cases the type name and adds a suffix: "Audio" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The same class-name array is scanned in onCreate to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True when the uri is set and differs from lastBadHtml; with lastBadHtml null, any non-null
     * uri counts as new. onPrepareDialog uses it to decide whether a live stream's info is
     * fetched.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the cache
     * service turns the name into a path and the file system is asked whether it exists.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null &&
                filename != null &&
                filename.length() > 0 &&
                new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Clears the task and pending item on the calling thread, then posts the rest to the
     * main-thread handler since it works with dialogs; the progress dialog is removed before the
     * info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcast;
                    // Any stats object other than the one ListenerStats.empty() returns, compared
                    // by reference, is treated as real listener data; null or that object leaves
                    // only the item title and no listener text.
                    if (stats != null &&
                            stats != ListenerStats.empty()) {
                        trackInfoTitle = "";
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after a blank line:
                        // title "A" and song "B" give "A", two line breaks, then "B".
                        String songTitle =
                                (stats.getSongTitle().length() > 0? stats.getSongTitle() :
                                        "");
                        if (songTitle.length() > 0) {
                            trackInfoTitle += item.title + newLine + newLine + songTitle;
                        } else {
                            trackInfoTitle += item.title;
                        }
                        // The listener text has one line each for online or offline (chosen by a
                        // non-zero streamStatus), current and unique listeners, peak, maximum, and
                        // the bitrate, the last without a trailing line break.
                        shoutcast =
                                getString(stats.streamStatus != 0?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) +
                                        newLine;
                        shoutcast +=
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners,
                                        stats.uniqueListeners) +
                                        newLine;
                        shoutcast +=
                                getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners) +
                                        newLine;
                        shoutcast +=
                                getString(R.string.metadata_max_listeners,
                                        stats.maxListeners) +
                                        newLine;
                        shoutcast +=
                                getString(R.string.metadata_bitrate,
                                        stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = ""; // no shoutcast metadata available
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = ""; // no year available
                    trackInfoDescription = item.description;
                    // The scroll position starts at the top for new info; onSaveInstanceState
                    // replaces it with the live position while the dialog shows.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog once through onCreateDialog and fills it in
                    // onPrepareDialog on each showing.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Removes the progress view from the refresh item if there is one and clears the pending-spin
     * flag, so a menu rebuilt later does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, restores the
     * saved scroll position, then consumes any pending auto-play request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(
                            this,
                            this, // trackClickListener
                            this, // trackMenuListener
                            playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackState from the first completely visible row, or 0
        // when none was found.
        SharedPreferences appSettings = getPreferences(Context.MODE_PRIVATE);
        if (appSettings != null) {
            int firstVisibleIndex = appSettings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        if (playlist != null &&
                audioService != null) {
            // Auto-play starts only when the player is stopped, or paused on a different playlist,
            // so playback in progress is not interrupted; the request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stages with the manager a playlist built from only the resource path, modes and class name,
     * then sends an EXPAND request carrying the resource ids of the four track arrays and the
     * playlist file name; the outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void startPlaylistManager() {
        Intent expand = new Intent("com.solroro.lagugenhalilintarr.Audio495452.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio495452_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.resourcePath = PLAYLIST_RESOURCEPATH;
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist stagedPlaylist = builder.build();
        Audio495452_PlaylistManager.setLoadedPlaylist(stagedPlaylist);

        expand.putExtra("com.solroro.lagugenhalilintarr.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio495452_track_files);
        expand.putExtra("com.solroro.lagugenhalilintarr.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio495452_track_titles);
        expand.putExtra("com.solroro.lagugenhalilintarr.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio495452_track_descriptions);
        expand.putExtra("com.solroro.lagugenhalilintarr.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio495452_track_types);
        expand.putExtra("com.solroro.lagugenhalilintarr.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expand.putExtra("com.solroro.lagugenhalilintarr.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshSpinner();
    }

    /**
     * With the refresh item present the spinner appears at once and nothing is left pending;
     * without it the flag makes onCreateOptionsMenu start the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * The playlist is staged with the manager through setLoadedPlaylist before the SAVE request is
     * sent, and the request names the same file as the load and expand requests.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.solroro.lagugenhalilintarr.Audio495452.PlaylistManager.action.SAVE",
                null,
                this, Audio495452_PlaylistManager.class);
        save.putExtra(
                "com.solroro.lagugenhalilintarr.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio495452_PlaylistManager.setLoadedPlaylist(playlist);
        startService(save);
    }

    // Hands the given playlist to the audio service, keeping the service on the track it is playing
    private void syncServicePlaylist(Playlist toPlaylist) {
        // Nothing happens without a service or a target. With no service playlist the target is
        // handed over directly, skipping index matching and the copy of the player state.
        if (audioService != null &&
                toPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist current = playlist;
                boolean playerPlaylistEquals = true;
                // current is this activity's playlist, not toPlaylist. If it is a different
                // instance but every listed field and the current index match the service's
                // playlist, it still counts as equal and the index matching below is skipped.
                if (current != p) {
                    if (current instanceof Playlist) {
                        if (p.getCurrentIndex() != current.getCurrentIndex() ||
                                !ObjectUtil.areEqual(p.origin, current.origin) ||
                                !ObjectUtil.areEqual(p.playlistId, current.playlistId) ||
                                !ObjectUtil.areEqual(p.resourcePath, current.resourcePath) ||
                                !ObjectUtil.areEqual(p.folder, current.folder) ||
                                !ObjectUtil.areEqual(p.shuffleMode, current.shuffleMode) ||
                                !ObjectUtil.areEqual(p.className, current.className) ||
                                !ObjectUtil.areEqual(p.repeatMode, current.repeatMode) ||
                                !ObjectUtil.areEqual(p.loadMode, current.loadMode) ||
                                !ObjectUtil.areEqual(p.items, current.items) ||
                                !ObjectUtil.areEqual(p.shuffleOrder, current.shuffleOrder)) {
                            playerPlaylistEquals = false;
                        }
                    } else {
                        playerPlaylistEquals = false;
                    }
                }
                // When the service's playlist differs, the target is handed over only if isSameAs
                // says the service's playlist matches it; otherwise the method returns and the
                // service keeps its playlist.
                if (!playerPlaylistEquals) {
                    if (!p.isSameAs(toPlaylist)) {
                        return;
                    }
                    int playerTrackIndex = p.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item being
                    // played. Otherwise the target is searched for an equal item, then for the
                    // first item whose uri matches ignoring case: a playing item with uri "X.MP3"
                    // and a target track "x.mp3" at index 4 makes 4 the target's current index.
                    if (playerTrackIndex == -1 ||
                            !AudioItem.isSame(p.getItem(playerTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        playerTrackIndex = -1;
                        if (currentItem != null) {
                            // first look for an equal item
                            if (toPlaylist.items != null) {
                                int size = toPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(toPlaylist.items.get(i))) {
                                        playerTrackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (playerTrackIndex == -1) {
                                // then look for any item with the same URI
                                String uriString = currentItem.uri;
                                if (toPlaylist.items != null && uriString != null) {
                                    int size = toPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uriString.equalsIgnoreCase(toPlaylist.items.get(i).uri)) {
                                            playerTrackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index still at -1, or out of range, leaves the target's current index
                    // unchanged.
                    if (toPlaylist.isValidIndex(playerTrackIndex)) {
                        toPlaylist.setCurrentIndex(playerTrackIndex);
                    }
                }
                // The target records the player's state, which savePlaybackState stores later.
                toPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(toPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Runs on each pause and before a refresh: stores the first completely visible row, or 0 when
     * none, and with a playlist also its player state name and current index, in this activity's
     * private preferences with a synchronous commit.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences appSettings = getPreferences(Context.MODE_PRIVATE);
            if (appSettings != null) {
                SharedPreferences.Editor editor = appSettings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The running flag keeps a second call from posting another runnable; the first tick comes
     * after delayMillis.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            if (!titleBlinker.running) {
                titleBlinker.handler.postDelayed(titleBlinker.blinkRunnable, titleBlinker.delayMillis);
                titleBlinker.running = true;
            }
        }
    }

    /**
     * Removes pending ticks and shows the current time again; it does nothing while
     * currentTimeView has not been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.handler.removeCallbacks(titleBlinker.blinkRunnable);
            titleBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the activity-private
     * file that getPreferences uses for scroll and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.solroro.lagugenhalilintarr.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL; valueOf throws if the stored name is not a
     * ShuffleMode. The playlist, service and SEQUENTIAL fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences appSettings = getAppPreferences();
        if (appSettings != null) {
            String shuffleModeString =
                    appSettings.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (shuffleMode);
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences appSettings = getAppPreferences();
        if (appSettings != null) {
            String repeatModeString =
                    appSettings.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return (repeatMode);
    }

    /**
     * True only when both the service and a playlist exist and the playlist isSameAs the
     * service's; the controls and broadcast handlers use it to tell whether the player is on this
     * screen's list.
     */
    private boolean serviceHoldsThisPlaylist() {
        boolean monitoring = false;
        if (audioService != null &&
                playlist != null) {
            Playlist p = audioService.getPlaylist();
            if (playlist.isSameAs(p)) {
                monitoring = true;
            }
        }
        return monitoring;
    }

    /**
     * Inflates the controls, wires listeners and the list, restores saved state, reads the launch
     * intent's auto-play track, then either starts a playlist LOAD, builds the playlist from
     * resources, or waits for a manager operation already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio495452_activity_title);

        // The controls stub is inflated with NO_ID so the inflated layout keeps its own id; a null
        // inflation hides the stub.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because their visibility is switched
        // often; the other controls only need a click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        View view = findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the list that its own size does not change with the adapter's
        // contents.
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1) {
            // Find this activity's position in the list of activity classes
            activityIndex = -1;
            // The package name plus each array entry is compared with this class name. For
            // example, the entry "Audio495452" matches
            // com.solroro.lagugenhalilintarr.Audio495452. With no match, activityIndex
            // stays -1.
            String[] activityClasses = getResources().getStringArray(
                    R.array.activity_000_classes);
            String thisClass = getClass().getName();
            String prefix = getPackageName() + ".";
            int n = activityClasses.length;
            for (int i = 0; i < n; i++) {
                if (thisClass.equals(prefix + activityClasses[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean loading = false;
        // Restoring happens before the playlist load below, because the restored dialog state
        // decides that load's maximum age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            // A restored pending item means a track info fetch was interrupted; loading then makes
            // the playlist load ignore the stored file's age.
            if (pendingTrackItem != null) {
                loading = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                // The restored title is shown at once, before the service reconnects and
                // refreshControls may replace it.
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            // only re-start the progress indicator after the action becomes available

            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        // The launching intent's track is played once: a recreated screen does not read it again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
        }
        // No auto-play of the first track is requested on creation.
        autoPlayPending = false;

        // A manager that is already loading is not asked again; its broadcast will deliver the
        // playlist.
        boolean load = !Audio495452_PlaylistManager.isLoading(this);
        if (load) {
            // An expandable playlist is fetched through a LOAD request to the manager and shows
            // the refresh action; otherwise the playlist is built here at once from the resource
            // arrays and shown.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 hours, passed as MAX_AGE_MILLISECS.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || loading) {
                    maxAge = 0; // refresh regardless
                }
                Intent loadIntent = new Intent("com.solroro.lagugenhalilintarr.Audio495452.PlaylistManager.action.LOAD",
                        null, // uri
                        this,
                        Audio495452_PlaylistManager.class);
                loadIntent.putExtra("com.solroro.lagugenhalilintarr.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
                loadIntent.putExtra("com.solroro.lagugenhalilintarr.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.resourcePath = PLAYLIST_RESOURCEPATH;

                Resources r = getResources();
                String []trackFiles =
                        r.getStringArray(R.array.Audio495452_track_files);
                String []trackTitles =
                        r.getStringArray(R.array.Audio495452_track_titles);
                String []trackDescriptions =
                        r.getStringArray(R.array.Audio495452_track_descriptions);
                String []trackTypes =
                        r.getStringArray(R.array.Audio495452_track_types);
                builder.loadMode = Playlist.PlaylistBuilder.LoadMode.RESOURCES;
                // The four arrays are parallel, one entry per track.
                builder.setTracks(
                        trackFiles,
                        trackTitles,
                        trackDescriptions,
                        trackTypes);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is read here; after
            // recreation the saved values are kept. A running expansion restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio495452_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdHelper.prepare();

        // The default display may be null, in which case displayRotation stays -1.
        Display display = ((WindowManager)this.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    /**
     * Binds both services, registers the receivers that are not yet registered, and refreshes the
     * controls from whatever service state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound &&
                !bindRequested) {
            // bindRequested is set before binding so a repeated onStart skips this block until
            // onStop clears it.
            bindRequested = true;

            Intent start = new Intent("com.solroro.lagugenhalilintarr.audio.action.START",
                    null, // uri
                    this, AudioService.class);
            // The START intent used for binding carries player type 0, the same value written to
            // the service's playerType elsewhere in this screen.
            start.putExtra("com.solroro.lagugenhalilintarr.extra.PLAYER_TYPE", 0);
            bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solroro.lagugenhalilintarr.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solroro.lagugenhalilintarr.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solroro.lagugenhalilintarr.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solroro.lagugenhalilintarr.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solroro.lagugenhalilintarr.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solroro.lagugenhalilintarr.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solroro.lagugenhalilintarr.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solroro.lagugenhalilintarr.Audio495452.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solroro.lagugenhalilintarr.Audio495452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solroro.lagugenhalilintarr.Audio495452.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solroro.lagugenhalilintarr.Audio495452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solroro.lagugenhalilintarr.Audio495452.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, intentFilter);
            }
        }

        refreshControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a screen with an expandable playlist refreshes its ad when restarted.
        if (playlistExpandable) {
            AdHelper.refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll and player state are saved on each pause, so they survive if the process is ended
        // while the screen is in the background.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable playlist unless a save is already running, cancels
        // reconciliation, unbinds, unregisters the receivers and forgets cached views so the next
        // refresh looks them up again.
        super.onStop();

        if (playlistExpandable &&
                !Audio495452_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting bindRequested lets the next onStart bind again. A bind still waiting for its
        // connection is undone too.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * The dialog's scroll offset is read from the live scroll view when the info dialog is open;
     * otherwise the key is not written, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo &&
                trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        // only re-start the progress indicator after the action becomes available

        savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // A track info task still running is cancelled and dropped, and the service reference is
        // cleared since onStop has already unbound the connection.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Makes trackIndex current on the playlist, then, when the adapter's playlist has an item
     * there and the service is known, hands the playlist to the service and sends the play action
     * with the index. Without a service only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null?
                (adapter.playlist != null? adapter.playlist.getItem(trackIndex) : null) : null;
        if (item != null &&
                audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setWaitForPlaylist(false);
            Intent start = new Intent(
                    audioService.getPlayAction(),
                    null, // uri
                    this,
                    audioService.getClass());
            start.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(start);
            // Dropping titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // An unbound service is bound again with the play intent; a bound one just has its
            // controls refreshed.
            if (!serviceBound) {
                bindRequested = true;
                bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * Routes control taps to the service: play resends this playlist with its current index, or 0
     * without a playlist; prev and next go to the service only when it holds this playlist,
     * otherwise they move the local index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent play =
                            new Intent(audioService.getPlayAction(),
                                    null, // uri
                                    this, audioService.getClass());
                    int trackIndex = playlist != null? playlist.getCurrentIndex() : 0;
                    play.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    play.putExtra("com.solroro.lagugenhalilintarr.extra.PLAYER_TYPE", 0);
                    startService(play);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(),
                            null, // uri
                            this, audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(),
                            null, // uri
                            this, audioService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                if (serviceHoldsThisPlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(),
                            null, // uri
                            this, audioService.getClass());
                    startService(prev);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (serviceHoldsThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(),
                            null, // uri
                            this, audioService.getClass());
                    startService(next);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each change with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The pause button shows while playing and the play button otherwise; a service not holding
     * this playlist forces the play button, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean enable) {
        enable = enable && serviceHoldsThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and later
     * comparisons see the newest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Re-reads the seek bar, then either wires the controls to a service that holds this playlist
     * or resets everything to the no-track state. With a prepared player it sets the bar's maximum
     * to the duration, shows position and total time, a -1 from the service becoming 0:00, and
     * starts the one-second updates while playing.
     */
    private void refreshControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    serviceHoldsThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is known or it still
                    // reads no_track, so an error message already shown stays.
                    if (titleView == null ||
                            (statusText == null ||
                                    statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    int duration = audioService.getDuration();
                    String totalTimeText = duration != -1 ?
                            TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh; a user drag seeks only while the
                // service holds this playlist, yet the time text follows the thumb whenever a
                // service is known.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (serviceHoldsThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // No matching service: disable and zero the bar, show play, set both times to 0:00,
            // show no_track and redraw the list.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reposts itself every 1000 ms through the seek bar while the service reports playing and ends
     * by not reposting once it stops; a -1 position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            final int delay = 1000;
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // only keep updating while the player is playing
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                }
            }
        }
    };

    /**
     * Sets the mode on the activity's playlist and on the service's, reshuffling when turned on.
     * The service's playlist reuses a copy of the activity's shuffle order when it is empty or has
     * as many items as that order: an order of 10 against 10 service items is copied, against 12
     * the service shuffles on its own. The mode is then stored and shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameLists = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null &&
                            (audioPlaylist.items == null ||
                                    audioPlaylist.items.size() == 0 ||
                                    playlist.shuffleOrder.size() ==
                                            audioPlaylist.items.size())) {
                        // Reuse the activity's shuffle order so both playlists play in the same order
                        audioPlaylist.shuffleOrder = new ArrayList(playlist.shuffleOrder);
                        sameLists = true;
                    }
                }
                if (!sameLists) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences appSettings = getAppPreferences();
        if (appSettings != null) {
            SharedPreferences.Editor editor = appSettings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the icon, stores the mode
     * and shows the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences appSettings = getAppPreferences();
        if (appSettings != null) {
            SharedPreferences.Editor editor = appSettings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and for the
     * ringtone type a phone radio; the first failed check shows its toast. On a device without
     * telephony a notification sound is still set, but a ringtone is refused.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() ||
                                ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent set = new Intent(this, SetRingtoneService.class);
                            set.putExtra("com.solroro.lagugenhalilintarr.SetRingtoneService.AUDIO_ITEM", item);
                            set.putExtra("com.solroro.lagugenhalilintarr.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            set.putExtra("com.solroro.lagugenhalilintarr.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(set);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Assumes telephony when the manager is unavailable; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null &&
                telephonyManager.getPhoneType() ==
                        TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onTrackClicked(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one track: the group id encodes the action as Menu.FIRST plus an offset
     * and the item id carries the track index, which onContextItemSelected reads back. Entries
     * depend on the feature flags, telephony, the cache status and whether the player is on this
     * track.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null &&
                playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5,
                        index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(Menu.FIRST,
                            index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(Menu.FIRST + 1,
                        index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Menu.FIRST + 2,
                        index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Menu.FIRST + 3,
                        index, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                boolean playingThis = audioService != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                CacheItem.CacheStatus status = audioCacheService != null ?
                        audioCacheService.getItem(item.uri).status : CacheItem.CacheStatus.NONE;
                // A track counts as downloading while queued or downloading; the download entries
                // appear only for downloadable, non-live, uncached tracks not already downloading.
                boolean downloading = status == CacheItem.CacheStatus.QUEUED ||
                        status == CacheItem.CacheStatus.DOWNLOADING;
                boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
                if (item.isDownloadable() && !item.type.isLiveStream() && !cached && !downloading) {
                    menu.add(Menu.FIRST + 10, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(Menu.FIRST + 11, index, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(Menu.FIRST + 12, index, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(Menu.FIRST + 13, index, 0, R.string.audio_context_menu_play);
                // Pause is offered only while the player is playing this track, stop while it is
                // on this track and not stopped.
                if (playingThis && audioService.isPlaying()) {
                    menu.add(Menu.FIRST + 15, index, 0, R.string.audio_context_menu_pause);
                }
                if (playingThis && !audioService.isStopped()) {
                    menu.add(Menu.FIRST + 16, index, 0, R.string.audio_context_menu_stop);
                }
                menu.add(Menu.FIRST + 17, index, 0, R.string.audio_context_menu_reset_position);
                if (cached) {
                    menu.add(Menu.FIRST + 18, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Decodes the menu choice; with Menu.FIRST equal to 1, the ringtone group is 1 and track info
     * is 6. An item id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        boolean reportAnalytics = false;
        int group = item.getGroupId();
        switch (group) {
            case Menu.FIRST + 5:
                // SHOW TRACK INFO
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        // onPrepareDialog of the progress dialog starts the fetch for
                        // pendingTrackItem.
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case Menu.FIRST:
                // SET AS RINGTONE
                if (ringtoneEnabled) {
                    // Setting a sound needs write-settings access first; without it the user is
                    // sent to the system screen, and onActivityResult resumes with the storage
                    // permission step.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;

            case Menu.FIRST + 1:
                // SET AS NOTIFICATION SOUND
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case Menu.FIRST + 2:
                // SET AS ALARM SOUND
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettings(REQUEST_SET_ALARM_SOUND, index);
                    }
                }
                break;

            case Menu.FIRST + 3:
                // SHARE
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // An empty built text is replaced by a listening_to text naming this
                            // screen.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                String name = ActivityNames.getTitle(this, activityIndex);
                                text = getString(R.string.listening_to, name);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case Menu.FIRST + 10:
                // DOWNLOAD AND PLAY
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A play intent for this track is wrapped in a PendingIntent and given to
                        // the cache service, so playback can start after the download; it carries
                        // the playlist id, the manager's action prefix, the title if any and a
                        // PendingIntent that reloads the playlist. The two PendingIntents get
                        // separate request codes from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent play = new Intent("com.solroro.lagugenhalilintarr.audio.action.PLAY",
                                null, // uri
                                this, AudioService.class);
                        play.putExtra(EXTRA_TRACK_INDEX, index);
                        play.putExtra("com.solroro.lagugenhalilintarr.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            play.putExtra("com.solroro.lagugenhalilintarr.extra.PLAYLIST_ID", p.playlistId);
                        }
                        play.putExtra("com.solroro.lagugenhalilintarr.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio495452_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.solroro.lagugenhalilintarr.extra.TITLE", title);
                        }
                        Intent loadPlaylist = Audio495452_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        play.putExtra("com.solroro.lagugenhalilintarr.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, play, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // travels to it as a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent download = new Intent("com.solroro.lagugenhalilintarr.AudioCache.action.DOWNLOAD",
                                        null, // uri
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.solroro.lagugenhalilintarr.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.solroro.lagugenhalilintarr.extra.AUTOPLAY", true);
                                download.putExtra("com.solroro.lagugenhalilintarr.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(download);
                            }
                            reportAnalytics = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case Menu.FIRST + 11:
                // DOWNLOAD
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent download = new Intent("com.solroro.lagugenhalilintarr.AudioCache.action.DOWNLOAD",
                                    null, // uri
                                    getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.solroro.lagugenhalilintarr.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.solroro.lagugenhalilintarr.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;

            // A cancel request goes to FileDownloader only for an entry still queued or
            // downloading, with the current time and the cache file name in use.
            case Menu.FIRST + 12:
                // CANCEL DOWNLOAD
                if (playlist != null &&
                        audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        AudioCacheService service = audioCacheService;
                        String uriString = audioItem.uri;
                        if (service.cache != null && uriString != null && uriString.length() > 0) {
                            CacheItem.CacheStatus status = service.cache.getStatus(uriString);
                            if (status == CacheItem.CacheStatus.QUEUED ||
                                    status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancel = new Intent("com.solroro.lagugenhalilintarr.FileDownloader.action.CANCEL",
                                        null, // uri
                                        service.getApplicationContext(), FileDownloader.class);
                                cancel.putExtra("com.solroro.lagugenhalilintarr.extra.FROM_URI", uriString);
                                cancel.putExtra("com.solroro.lagugenhalilintarr.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancel.putExtra("com.solroro.lagugenhalilintarr.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFilename);
                                service.startService(cancel);
                            }
                        }
                    }
                }
                break;

            // Offsets 13 and 14 both play the track.
            case Menu.FIRST + 13:
            case Menu.FIRST + 14:
                // PLAY
                playTrack(index);
                reportAnalytics = true;
                break;

            case Menu.FIRST + 15:
                // PAUSE (ONLY IF CURRENT)
                if (audioService != null &&
                        playlist != null) {
                    // Pause and stop apply only when the service holds this playlist and the index
                    // is its current track.
                    boolean playingThis =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index);
                    if (playingThis) {
                        audioService.playerType = 0;
                        audioService.setWaitForPlaylist(false);
                        Intent pause = new Intent(
                                audioService.getPauseAction(),
                                null, // uri
                                this, audioService.getClass());
                        startService(pause);
                    }
                }
                break;

            case Menu.FIRST + 16:
                // STOP (ONLY IF CURRENT)
                if (audioService != null &&
                        playlist != null) {
                    boolean playingThis =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index);
                    if (playingThis) {
                        audioService.playerType = 0;
                        audioService.setWaitForPlaylist(false);
                        Intent stop = new Intent(
                                audioService.getStopAction(),
                                null, // uri
                                this,
                                audioService.getClass());
                        startService(stop);
                    }
                }
                break;

            case Menu.FIRST + 17:
                // RESET POSITION
                if (audioService != null &&
                        playlist != null) {
                    // Resetting the current track seeks the player to 0 and stores position 0
                    // under the track key; for other tracks only the stored position is reset,
                    // which needs the cache service. The list redraws when anything changed.
                    boolean changed = false;
                    boolean playingThis =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index);
                    if (playingThis) {
                        audioService.playerType = 0;
                        audioService.setWaitForPlaylist(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.savePosition(playlist.getTrackKey(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.savePosition(playlist.getTrackKey(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case Menu.FIRST + 18:
                // DELETE
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent delete = new Intent("com.solroro.lagugenhalilintarr.AudioCache.action.DELETE",
                                    null, // uri
                                    getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.solroro.lagugenhalilintarr.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        if (reportAnalytics) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds the title plus a bracketed list of the non-empty artist, album and year, appends the
     * uri for web items, and wraps the result in listening_to. Title "Song", artist "X" and year
     * "1999" give "Song (X, 1999)"; with no title the uri alone is used, and a null item gives
     * listening_to of an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null &&
                    itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                String tagText = itemTitle;
                if (hasArtist ||
                        hasAlbum ||
                        hasYear) {
                    tagText += " (";
                    if (hasArtist) {
                        tagText += artist;
                        if (hasAlbum) {
                            tagText += ", " + album;
                        }
                        if (hasYear) {
                            tagText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        tagText += album;
                        if (hasYear) {
                            tagText += ", " + year;
                        }
                    } else if (hasYear) {
                        tagText += year;
                    }
                    tagText += ")";
                }

                if (item.hasWebUrl()) {
                    text = (tagText.length() > 0 ? tagText + " " : tagText) + item.uri;
                } else {
                    text = tagText;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Inflates the options menu, forces the share action onto the toolbar or removes it, and keeps
     * the refresh item only when needed, starting a spinner that was requested before the item
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleModeMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatModeMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With -1 the accent becomes the contrast colour of the toolbar theme's colour, staying as it
     * was when no toolbar theme is set; any other value is the accent itself. inactiveColor dims
     * the theme colour against the accent, then play, pause, prev, next, title and times take the
     * accent and the shuffle and repeat indicators the inactive colour.
     */
    private void applyThemeColors(int backgroundColor) {
        if (backgroundColor == -1) {
            int toolbarThemeId = ThemeUtil.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                backgroundColor = ThemeUtil.contrastColor(ThemeUtil.getThemeColor(this, toolbarThemeId));
                accentColor = backgroundColor;
            }
        } else {
            accentColor = backgroundColor;
        }
        inactiveColor = accentColor;
        int toolbarThemeId = ThemeUtil.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtil.dimColor(ThemeUtil.getThemeColor(this, toolbarThemeId), accentColor);
        }
        View view = findViewById(R.id.play);
        if (view != null) {
            ImageView imageView = (ImageView)view;
            imageView.setColorFilter(
                    accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            ImageView imageView = (ImageView)view;
            imageView.setColorFilter(
                    accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.track_title);
        if (view != null) {
            TextView titleView = (TextView)view;
            titleView.setTextColor(accentColor);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            TextView timeCurrentText = (TextView)view;
            timeCurrentText.setTextColor(accentColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            ImageView imageView = (ImageView)view;
            imageView.setColorFilter(
                    accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            ImageView imageView = (ImageView)view;
            imageView.setColorFilter(
                    accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ImageView imageView = (ImageView)view;
            imageView.setColorFilter(
                    inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ImageView imageView = (ImageView)view;
            imageView.setColorFilter(
                    inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.time_total);
        if (view != null) {
            TextView timeTotalText = (TextView)view;
            timeTotalText.setTextColor(accentColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio495452_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int toolbarTheme) {
        // A -1 background means no colour was given; any other value is painted onto the controls
        // bar.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // A given toolbar theme is turned into its accent colour as applyThemeColors does for -1.
        applyThemeColors(toolbarTheme == -1 ? -1 :
                ThemeUtil.contrastColor(ThemeUtil.getThemeColor(this, toolbarTheme)));
    }

    /**
     * Handles the toolbar items, and any item left unhandled goes on to the superclass; the
     * shuffle items change the mode but still report unhandled, so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.repeat_mode_off: {
                // The repeat items need a playlist; without one they are passed to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(),
                            null, // uri
                            this, audioService.getClass());
                    startService(stop);
                }
                break;
            }

            // With a prepared player the share text is the now-playing text plus a web uri;
            // otherwise it is built from the playlist's current track, and an empty result falls
            // back to the screen title.
            case R.id.share: {
                String text = "";
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null &&
                            name.length() > 0 &&
                            !name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.hasWebUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                }
                if (text.length() == 0) {
                    String name = ActivityNames.getTitle(
                            this,
                            activityIndex);
                    text = getString(R.string.listening_to, name);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            // The scroll position is saved before expanding so the list returns to it when the new
            // playlist is shown.
            case R.id.refresh: {
                savePlaybackState();
                startPlaylistManager();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            default: {
                handled = false;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Creates each managed dialog once; removeDialog discards one so the next showDialog builds it
     * anew. Closing the info dialog by OK or cancel clears showingTrackInfo, and cancelling the
     * progress dialog cancels an info task if one is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog on each showing, hiding every row whose string is empty, and for the
     * progress dialog starts the fetch chosen by the pending item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (this.showingTrackInfo &&
                        trackInfoView != null) {
                    TextView text = trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable so it runs after the
                            // dialog has laid out its text.
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // Live streams use StreamInfoTask unless hasNewHtml is false, in which case the
                // info shows at once with empty stats; assets read a file descriptor through
                // AssetInfoTask; anything else uses RemoteInfoTask. Each task reports through the
                // listener to showTrackInfo.
                final AudioItem item = this.pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        TrackInfoTask newTask = null;
                        if (!hasNewHtml(item.uri)) {
                            showTrackInfo(item, ListenerStats.empty());
                        } else {
                            this.pendingTrackItem = item;
                            OnTrackInfoLoaded listener = new OnTrackInfoLoaded() {
                                @Override
                                public void onTrackInfoLoaded(AudioItem item,
                                                              ListenerStats stats) {
                                    showTrackInfo(item, stats);
                                }
                            };
                            newTask =
                                    new StreamInfoTask(listener);
                            trackInfoTask = newTask;
                            String[] urls = new String[]{item.uri};
                            newTask.execute(urls);
                        }
                    } else {
                        this.pendingTrackItem = item;
                        OnTrackInfoLoaded listener = new OnTrackInfoLoaded() {
                            @Override
                            public void onTrackInfoLoaded(AudioItem item,
                                                          ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask newTask =
                                    new AssetInfoTask(listener);
                            trackInfoTask = newTask;
                            try {
                                String resourcePath = item.uri;
                                String folder = playlist.folder;
                                if (folder != null &&
                                        !"".equals(folder)) {
                                    // A playlist folder prefixes the asset path: folder "music"
                                    // and uri "a.mp3" open "music/a.mp3".
                                    resourcePath = folder + "/" + resourcePath;
                                }
                                AssetFileDescriptor[] fileDescriptors = new AssetFileDescriptor[] {
                                        getAssets().openFd(resourcePath)
                                };
                                newTask.execute(fileDescriptors);
                            } catch (IOException e) {
                                // When the asset cannot be opened the info dialog still appears,
                                // built with no stats.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask newTask =
                                    new RemoteInfoTask(listener);
                            trackInfoTask = newTask;
                            String[] urls = new String[]{item.uri};
                            newTask.execute(urls);
                        }
                    }
                } else {
                    // Without a pending item the progress dialog is removed and an error toast
                    // shown, posted so it runs after this preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                                Toast.makeText(Audio495452.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    private void showToast(String message) {
        if (message != null &&
                message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode set the shuffle icon tinted with the inactive colour;
     * SHUFFLE keeps the current icon and tints it with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive colour; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending with the accent colour as the final tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode playlistMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (playlistMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtil.getColor(
                            this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Below VERSION_CODES.M writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * The request code and the track index are kept until onRequestPermissionsResult or
     * onActivityResult reads them back.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        // Without storage permission the request is made, after a rationale dialog when the system
        // suggests one, and the sound is then set in onRequestPermissionsResult. With permission
        // it is set now and the pending values cleared.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code used is the pending one, which the
                                        // negative and cancel paths reset to -1.
                                        ActivityCompat.requestPermissions(Audio495452.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    // showPermissionRationale gives this listener to the negative
                                    // button as well, so BUTTON_NEGATIVE lands here and drops the
                                    // pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, positiveListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the pending request, then asks through a dialog whether to open the system
     * write-settings screen for this app; its result returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener positiveListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.solroro.lagugenhalilintarr"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, positiveListener, cancelListener);
    }

    /**
     * Only the first grant result is checked, as each request asks for one permission; the pending
     * values are cleared after any result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * One listener serves both buttons and tells them apart by the button code; the cancel
     * listener covers the dialog being cancelled, such as by the back key.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener);
        builder.setNegativeButton(android.R.string.cancel, positiveListener);
        builder
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The result code is not used; write access is checked directly. When granted and both pending
     * values are set, the flow re-enters setAsSoundWithPermission for the storage step.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 &&
                            pendingTrackIndex != -1) {
                        setAsSoundWithPermission(
                                pendingPermissionRequest,
                                pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdHelper.prepare();
    }
}
