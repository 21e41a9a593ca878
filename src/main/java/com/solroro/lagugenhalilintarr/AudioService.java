/*
 * Each PLAY is checked against the playlist the service holds. A missing playlist is requested
 * through the intent's PendingIntent, and the track plays once the playlist manager reports that
 * playlist on the main thread. startTrack picks the source and prepares it asynchronously.
 * onPrepared restores the saved position and starts playback, and onCompletion lets the playlist
 * choose the next track or stops. Every state change is copied into the playlist and broadcast
 * together with the player type, and stopping always resets the player and ends the started
 * service.
 */
package com.solroro.lagugenhalilintarr;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: a downloaded cache file, else an asset,
 * else the URL as a stream. Driven by the PLAY / PAUSE / STOP / PREVIOUS / NEXT intents, it tells
 * its state through local broadcasts and keeps each track's position in the cache service's store.
 * Everything runs on the main thread.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.solroro.lagugenhalilintarr.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.solroro.lagugenhalilintarr.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.solroro.lagugenhalilintarr.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.solroro.lagugenhalilintarr.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.solroro.lagugenhalilintarr.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.solroro.lagugenhalilintarr.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.solroro.lagugenhalilintarr.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.solroro.lagugenhalilintarr.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.solroro.lagugenhalilintarr.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.solroro.lagugenhalilintarr.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.solroro.lagugenhalilintarr.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.solroro.lagugenhalilintarr.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.solroro.lagugenhalilintarr.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.solroro.lagugenhalilintarr.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.solroro.lagugenhalilintarr.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.solroro.lagugenhalilintarr.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.solroro.lagugenhalilintarr.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.solroro.lagugenhalilintarr.broadcast.ERROR";

    /**
     * The cache file the activity selects in the cache service; its map tells which tracks are
     * downloaded.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    // The running service, for the playlist manager's static calls; set and read on the main thread
    private static AudioService instance;

    public int playerType;
    private Playlist playlist;
    /**
     * Created once in onCreate and reused: reset() returns it to idle before each new source, and
     * release() happens only in onDestroy.
     */
    private MediaPlayer player;
    // volatile: the activity's CacheSyncTask reads the state on its worker thread
    private volatile State state = State.Stopped;
    // The track in the player: its key, its item, and whether it is streamed from its URL
    private String playerTrackKey;
    private AudioItem playerItem;
    private boolean streaming;
    // A PLAY for a playlist this service does not hold waits for the manager to load it
    private boolean waitingForPlaylist;
    private String waitingPlaylistId;
    private int waitingIndex = -1;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set for the static playlist callbacks, which reach the running service only through this
        // field.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action matches none of the branches and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Taken from every intent that has an action. The old value stays when the extra is
            // missing, and it is sent with every state broadcast.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                // Saved before startTrack replaces playerTrackKey and resets the player, so the
                // position is stored under the outgoing track.
                savePosition();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                savePosition();
                startTrack(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it unless new intents arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        savePosition();
        player.release();
        instance = null;
        super.onDestroy();
    }

    /**
     * A PLAY naming a playlist this service does not hold asks the manager to load it and waits.
     */
    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without a playlist id plays from the playlist already held, if there is one.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            waitingForPlaylist = true;
            waitingPlaylistId = playlistId;
            waitingIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent means no playlist will arrive, so the wait is
                    // dropped.
                    waitingForPlaylist = false;
                }
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the track at index (-1: the current track). The paused track resumes; the track
     * already playing or preparing goes on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // Example: PLAY for index 3 while track 3 is Playing or Preparing does nothing, so a
        // repeated PLAY does not restart it. PLAY for index 4 saves track 3's position and starts
        // track 4.
        boolean sameTrack = playlist.getTrackKey(index).equals(playerTrackKey);
        if (sameTrack && state == State.Paused) {
            player.start();
            setState(State.Playing);
        } else if (!sameTrack || state == State.Stopped) {
            savePosition();
            startTrack(index);
        }
    }

    /**
     * Makes index the current track and prepares it from scratch; onPrepared starts it.
     */
    private void startTrack(int index) {
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        String key = playlist.getTrackKey(index);
        // Computed before playerTrackKey is overwritten, so restarting the same track sends no
        // TRACK_CHANGED.
        boolean trackChanged = !key.equals(playerTrackKey);
        // Resets the player to idle, which setDataSource requires, whatever state it was in,
        // including after an error.
        player.reset();
        playerTrackKey = key;
        playerItem = item;
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        try {
            // Source order: a downloaded cache file, then an asset under the playlist's folder,
            // then the uri as a stream. When no cache map is registered, nothing counts as cached.
            if (cache != null && cache.isCached(item.uri)) {
                streaming = false;
                player.setDataSource(cache.getItemPath(item.uri));
            } else if (item.isAsset()) {
                streaming = false;
                // Asset paths are relative to the playlist's folder: a folder named music with uri
                // a.mp3 opens music/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own duplicate of the descriptor, so this one can be closed
                // once setDataSource returns.
                fd.close();
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // A source that cannot be opened stops the service and reports the error instead of
            // preparing.
            fail(e.toString());
            return;
        }
        if (trackChanged) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }
        // Set before prepareAsync, so a PAUSE that arrives during preparation stops playback
        // instead of being ignored.
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        // Asynchronous, so streamed sources do not block the main thread; onPrepared or onError
        // follows.
        player.prepareAsync();
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            // Saved after pausing, so the stored position is exactly where playback halted.
            savePosition();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // Nothing plays yet, so pausing ends the preparation
            stop();
        }
    }

    private void stop() {
        // Saved before stopPlayer clears the track, because savePosition needs a prepared player
        // and playerItem.
        savePosition();
        stopPlayer();
    }

    private void stopPlayer() {
        player.reset();
        playerTrackKey = null;
        playerItem = null;
        streaming = false;
        setState(State.Stopped);
        // Ends the started service; while clients remain bound, the service stays alive.
        stopSelf();
    }

    /**
     * Keeps the position of the prepared track for its next start; live streams have none.
     */
    private void savePosition() {
        // playerItem is non-null whenever the state is Playing or Paused: startTrack sets it
        // before any state change, and stopPlayer clears it only together with setting Stopped.
        if (isPrepared() && !playerItem.type.isLiveStream()) {
            AudioCacheService.writePosition(this, playerTrackKey, player.getCurrentPosition());
        }
    }

    /**
     * Stops first: the screen clears its title on Stopped, then shows the error as the title.
     */
    private void fail(String message) {
        stopPlayer();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Example: a stored 90000 for this key seeks to 1:30 before starting. A stored 0, or a
        // live stream, starts from the beginning without seeking.
        int position = playerItem.type.isLiveStream() ? 0 : AudioCacheService.readPosition(this, playerTrackKey);
        if (position > 0) {
            player.seekTo(position);
        }
        player.start();
        setState(State.Playing);
        if (position > 0) {
            // Broadcast only when a seek happened, so listeners can move their position display
            // off zero.
            broadcastPosition(position);
        }
    }

    /**
     * The finished track starts from 0 next time; the playlist's repeat mode picks what follows.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Written directly rather than through savePosition, so 0 is stored whatever position the
        // player reports at the end.
        AudioCacheService.writePosition(this, playerTrackKey, 0);
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stopPlayer();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        // Repeated states are not broadcast again, so listeners see only real transitions.
        if (state == newState) {
            return;
        }
        state = newState;
        if (playlist != null) {
            // Copied into the playlist, so code holding only the playlist can read the player's
            // state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastPosition(int ms) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called on the manager's worker thread when it has loaded a playlist.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handToWaitingService(loaded);
    }

    /**
     * Called on the manager's worker thread when it expands a playlist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        handToWaitingService(expanded);
    }

    private static void handToWaitingService(final Playlist p) {
        // Posted to the main looper because playback state is only touched on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The service may have stopped before the post runs; the playlist is then dropped.
                if (instance != null) {
                    instance.onPlaylistReady(p);
                }
            }
        });
    }

    /**
     * Takes the playlist a PLAY waits for, once it has tracks, and plays the wanted track.
     */
    private void onPlaylistReady(Playlist p) {
        // Example: a PLAY waits for id A. An empty A, or any playlist B, is ignored and the wait
        // continues. A non-empty A clears the wait and plays the waiting index, where -1 means the
        // playlist's current track.
        if (waitingForPlaylist && p.size() > 0 && p.playlistId != null && p.playlistId.equals(waitingPlaylistId)) {
            waitingForPlaylist = false;
            setPlaylist(p);
            play(waitingIndex);
        }
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the player holds a prepared track: playing or paused.
     */
    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /**
     * True when the track in the player comes from its URL rather than a file or an asset.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public int getDuration() {
        // Duration and position are both -1 until a track is prepared, because MediaPlayer cannot
        // report them while idle or preparing.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks the prepared track and tells the position.
     */
    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            broadcastPosition(ms);
        }
    }

    /**
     * The current track's title, else its uri; "" when there is no current track.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // Copies the current state into the new playlist, so it does not keep a stale state
            // from an earlier player.
            playlist.playerState = state;
        }
    }

    /**
     * false drops a PLAY's wait for its playlist.
     */
    public void setWaitForPlaylist(boolean wait) {
        // Clearing the flag makes later playlist callbacks be ignored. Setting it true arms the
        // wait again for the stored id and index.
        waitingForPlaylist = wait;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Defaults when no playlist is held: sequential order and no repeat.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        // The action strings are exposed so callers can build intents without the private
        // constants.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
