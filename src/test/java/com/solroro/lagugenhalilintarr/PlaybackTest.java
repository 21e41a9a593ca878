/*
 * Drives playback under Robolectric through AppHost. open launches Audio495452, optionally with an
 * AutoPlayTrack extra, and the helpers tap rows, click views and pick options- and context-menu
 * items, then pump so the service and screen settle before asserting. A receiver registered in
 * setUp turns the service's state, text, position and error broadcasts into short strings in
 * events, and tests compare these as exact sequences after clearing them. Time moves only through
 * play, which advances the main looper's clock. Service and screen fields such as player and
 * playlist are read by reflection.
 */
package com.solroro.lagugenhalilintarr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback through the screen and the real AudioService as the app joins them: play, pause and
 * stop, prev and next, seek, shuffle, repeat, saved positions and recreation; then the service's
 * own rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of actions, extras and preference names, as in P + "broadcast.ERROR".
     */
    private static final String P = "com.solroro.lagugenhalilintarr.";
    /**
     * Uri of track 2 in the screen's playlist, checked against the player's data source.
     */
    private static final String REMOTE = "https://audio.example.com/songs/evening_song.mp3";
    private AppHost host;
    private Audio495452 screen;
    /** The service's broadcasts in order: "Preparing/0" (state/player type), "text:", "pos:", "error:". */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            // Strips the broadcast prefix, leaving for example STATE_CHANGED. Any action not
            // matched below is taken as the now-playing text.
            String a = i.getAction().substring((P + "broadcast.").length());
            // State and player type are joined by "/", so "Playing/0" is the Playing state with
            // type 0. A missing int extra shows as -1.
            events.add(a.equals("STATE_CHANGED") ? i.getStringExtra(P + "extra.STATE") + "/"
                    + i.getIntExtra(P + "extra.PLAYER_TYPE", -1)
                    : a.equals("POSITION_CHANGED") ? "pos:" + i.getIntExtra(P + "extra.SEEK_POSITION", -1)
                    : a.equals("ERROR") ? "error:" + i.getStringExtra(P + "extra.ERROR_MESSAGE")
                    : "text:" + i.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        }
    };

    @Before
    public void setUp() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: take this test's receivers out of it
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        // controller is null when the test launched no screen.
        if (host.controller != null) {
            host.controller.pause().stop().destroy();
        }
    }

    private void open(int autoPlayTrack) {
        Intent intent = new Intent(host.app, Audio495452.class);
        // A negative value leaves the extra out, so no track starts on open.
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        screen = host.launch(intent);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private MediaPlayer player() {
        return ReflectionHelpers.getField(service(), "player");
    }

    private Playlist screenPlaylist() {
        return ReflectionHelpers.getField(screen, "playlist");
    }

    private void tap(int row) {
        AppHost.screen(screen); // lays the rows out
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.pump();
    }

    /** Builds the row's context menu as a long press does and picks the item of group Menu.FIRST + n. */
    private void contextMenu(int row, int n) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, row);
        MenuItem item = null;
        // Keeps the last matching item. The assertion fails the test if the group is absent.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == Menu.FIRST + n) {
                item = menu.getItem(i);
            }
        }
        assertNotNull("context menu item " + n, item);
        screen.onContextItemSelected(item);
        host.pump();
    }

    /** Lets the player run for ms. */
    private void play(long ms) {
        // Moves the looper clock by ms and runs work due in that span, so a playing track advances
        // about ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The row marked current, with the state it shows: "1 Playing". */
    private String marked() {
        AppHost.screen(screen);
        RecyclerView list = screen.findViewById(R.id.recycler);
        String marked = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView state = list.getChildAt(i).findViewById(R.id.track_row_state);
            if (state.getVisibility() == View.VISIBLE) {
                // Rows are numbered from 1: row 0 marked Playing gives "1 Playing". Several
                // visible states would run together in one string.
                marked += (i + 1) + " " + state.getText();
            }
        }
        return marked;
    }

    /** Layout passes move Robolectric's clock a few ms, and a playing track with it. */
    private static void assertNear(int expected, int actual) {
        // Accepts up to 199 ms over expected and nothing under.
        assertTrue(expected + " ~ " + actual, actual >= expected && actual < expected + 200);
    }

    private int kept(int track) {
        // The position saved under the track's key; 0 after a reset or a finished track.
        return AudioCacheService.readPosition(host.app, service().getPlaylist().getTrackKey(track));
    }

    private String stored(String key) {
        // The screen's shared preferences, holding PLAYLIST_MODE and REPEAT_MODE as enum names.
        return host.app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private static Playlist otherPlaylist() {
        // A two-track list the screen never loaded, used to put the service on a playlist other
        // than the screen's.
        return new Playlist.PlaylistBuilder("other", Playlist.PlaylistBuilder.LoadMode.RESOURCES)
                .setTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, null, null).build();
    }

    @Test
    public void rowTapAndContextMenuPlayPlayTheTrack() {
        // The asset's descriptor reaches ShadowMediaPlayer as the string "file descriptor", so the
        // data source check below can tell it from a uri.
        DataSource.setFileDescriptorTransform((fd, offset) -> "file descriptor");
        open(-1);
        tap(0);
        // Preparing, then the title, then Playing, each with player type 0.
        assertEquals(Arrays.asList("Preparing/0", "text:Morning Song", "Playing/0"), events);
        assertEquals("Morning Song", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("1 Playing", marked());
        // the asset is opened as a file descriptor, not streamed
        assertEquals(DataSource.toDataSource("file descriptor"), shadowOf(player()).getDataSource());
        assertFalse(service().isStreaming());
        play(3500);
        assertEquals("0:03", text(R.id.time_current)); // the running time ticks each second

        // Group 13 is Play; row 1 is the remote track, so it streams.
        contextMenu(1, 13);
        assertEquals(DataSource.toDataSource(REMOTE), shadowOf(player()).getDataSource());
        assertTrue(service().isStreaming());
        assertTrue(service().isPlaying());
        assertEquals("Evening Song", text(R.id.track_title));
        assertEquals("2 Playing", marked());
    }

    @Test
    public void pauseBlinksTimePlayResumesMenuStopResets() {
        open(-1);
        tap(0);
        play(2000);
        click(R.id.pause);
        assertTrue(service().isPaused());
        int at = service().getCurrentPosition();
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // While paused, the current time toggles visibility every 500 ms, starting hidden.
        List<Integer> blink = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            play(500);
            blink.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), blink);

        events.clear();
        click(R.id.play);
        assertEquals(Arrays.asList("Playing/0"), events); // resumed, not prepared again
        assertNear(at, service().getCurrentPosition());
        assertTrue(shown(R.id.pause));
        play(500);
        assertTrue(shown(R.id.time_current)); // no more blinking

        menu(R.id.stop);
        assertTrue(service().isStopped());
        // Stop resets the seek bar and time to zero and clears the title.
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void prevNextMoveTheServiceOrTheSelection() {
        open(-1);
        tap(0);
        click(R.id.next);
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());
        assertEquals("Evening Song", text(R.id.track_title));
        assertEquals("2 Playing", marked());
        click(R.id.prev);
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertEquals("Morning Song", text(R.id.track_title));

        // another list in the service: the buttons move this screen's selection only
        menu(R.id.stop);
        Playlist other = otherPlaylist();
        // The service's playlist is replaced directly, not through the screen.
        service().setPlaylist(other);
        events.clear();
        click(R.id.next);
        assertEquals(1, screenPlaylist().getCurrentIndex());
        assertEquals("2 Stopped", marked());
        assertSame(other, service().getPlaylist());
        // other stays at -1 and nothing is broadcast: next moved only the screen's selection.
        assertEquals(-1, other.getCurrentIndex());
        assertTrue(events.isEmpty());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() {
        open(-1);
        tap(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The bar is measured and laid out at 1000 px, so a touch maps to progress by its fraction
        // of the width inside the padding.
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1000, 100);
        int left = bar.getPaddingLeft();
        float width = 1000 - left - bar.getPaddingRight();
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Down at 10 %, move to 25 %, up at 40 %. 40 % of the 30 s track is 12000 ms, where the
        // player should end up.
        float[] at = {0.1f, 0.25f, 0.4f};
        for (int i = 0; i < 3; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], left + width * at[i], 50, 0));
        }
        host.pump();
        int progress = bar.getProgress();
        // Within 100 ms of 12000.
        assertTrue("progress " + progress, Math.abs(progress - 12000) < 100);
        assertEquals(progress, service().getCurrentPosition());
        assertEquals("pos:" + progress, events.get(events.size() - 1));
        assertEquals(TimeFormat.format(progress), text(R.id.time_current));
        play(1000);
        assertEquals(TimeFormat.format(progress + 1000), text(R.id.time_current));
    }

    @Test
    public void shuffleButtonAndMenuSetTheMode() {
        open(-1);
        tap(0);
        ImageView icon = screen.findViewById(R.id.indicator_shuffle);
        // The tint with shuffle off, compared against later.
        Object offTint = icon.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screenPlaylist().shuffleMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertNotEquals(offTint, icon.getColorFilter());
        List<Integer> order = service().getPlaylist().shuffleOrder;
        assertEquals(Integer.valueOf(0), order.get(0)); // starts with the current track
        assertEquals(Arrays.asList(0, 1, 2), order.stream().sorted().collect(java.util.stream.Collectors.toList()));
        click(R.id.next); // the service follows the shuffle order
        // After next, the current index is the second entry of the shuffle order.
        assertEquals((int) order.get(1), service().getPlaylist().getCurrentIndex());

        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screenPlaylist().shuffleMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(offTint, icon.getColorFilter());
    }

    @Test
    public void repeatButtonCyclesMenuSetsAndServiceHonoursIt() {
        open(-1);
        // Row 2 is the last track, so the wrap at its end can be seen below.
        tap(2);
        ImageView icon = screen.findViewById(R.id.indicator_repeat);
        Object offTint = icon.getColorFilter();
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        // Each click advances OFF to ONE_TRACK to ALL_TRACKS to OFF. ALL_TRACKS and OFF share one
        // drawable and differ only in tint.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), stored("REPEAT_MODE"));
            assertEquals(modes[i], service().getRepeatMode());
            assertEquals(modes[i], screenPlaylist().repeatMode);
            assertEquals(icons[i], shadowOf((BitmapDrawable) icon.getDrawable()).getCreatedFromResId());
            assertEquals(i == 2, offTint.equals(icon.getColorFilter()));
        }
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        play(AppHost.TRACK_MILLIS); // the last track ends: ALL_TRACKS wraps to the first
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());
        assertEquals("Morning Song", text(R.id.track_title));
    }

    @Test
    public void refreshWhilePlayingKeepsTheServiceOnItsTrackAndInShuffle() {
        open(-1);
        tap(1);
        // Refresh keeps the service's playlist the same object as the screen's, on the same track.
        menu(R.id.refresh);
        assertSame(screenPlaylist(), service().getPlaylist());
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals("2 Playing", marked());
        click(R.id.indicator_shuffle);
        // After a refresh in shuffle, the order is still a full permutation of the three tracks.
        menu(R.id.refresh);
        List<Integer> order = service().getPlaylist().shuffleOrder;
        assertEquals(Arrays.asList(0, 1, 2), order.stream().sorted().collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void positionsAreKeptAndResetPositionZeroesThem() {
        open(-1);
        tap(0);
        play(5000);
        contextMenu(0, 15); // Pause
        assertTrue(service().isPaused());
        int at = service().getCurrentPosition();
        assertNear(5000, at);
        // Pausing stores the position under track 0's key.
        assertEquals(at, kept(0));
        tap(1);
        play(3000);
        events.clear();
        tap(0); // resumes from its kept position
        assertNear(3000, kept(1));
        // Resuming is announced as a seek to the kept position.
        assertTrue(events.contains("pos:" + at));
        assertNear(at, service().getCurrentPosition());
        // About 5000 ms kept, shown as 0:05.
        assertEquals("0:05", text(R.id.time_current));

        contextMenu(1, 17); // Reset position of another track
        assertEquals(0, kept(1));
        // Resetting another track leaves the playing one where it is.
        assertNear(at, service().getCurrentPosition());
        contextMenu(0, 17); // Reset position of the current track
        assertEquals(0, kept(0));
        assertNear(0, service().getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(service().isPlaying());
    }

    @Test
    public void recreatingTheScreenKeepsTitleAndPlayback() {
        open(-1);
        tap(0);
        play(4000);
        int at = service().getCurrentPosition();
        events.clear();
        // recreate gives a new activity, so screen must be read again from the controller.
        host.controller.recreate();
        screen = host.controller.get();
        host.pump();
        assertEquals("Morning Song", text(R.id.track_title));
        assertTrue(service().isPlaying());
        assertNear(at, service().getCurrentPosition()); // not restarted
        // No new Preparing was broadcast, so playback was not restarted.
        assertFalse(events.contains("Preparing/0"));
        assertEquals("0:04", text(R.id.time_current));
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertEquals("1 Playing", marked());
        click(R.id.pause); // the new screen drives the same service
        assertTrue(service().isPaused());
    }

    @Test
    public void recreatingAfterAutoPlayDoesNotPlayTheTrackAgain() {
        // Track 0 auto-played on open and was then stopped. The recreated screen must not act on
        // the AutoPlayTrack extra again.
        open(0);
        menu(R.id.stop);
        host.controller.recreate();
        screen = host.controller.get();
        host.pump();
        assertTrue(service().isStopped());
        assertTrue(shown(R.id.play));
    }

    /** A PLAY of track 2 of the screen's playlist while the service holds another: it waits. */
    private void playWhileTheServiceHoldsAnother() {
        Playlist other = otherPlaylist();
        // The PLAY carries the screen's playlist id and a PendingIntent that loads the file.
        // Because the id differs from the list the service holds, the service keeps other and
        // starts the load instead of playing.
        service().setPlaylist(other);
        Intent load = Audio495452_PlaylistManager.createLoadIntent(host.app, "Audio495452_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", screenPlaylist().playlistId)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7, load, 0));
        // Called directly, so the effects can be checked before any pump.
        service().onStartCommand(play, 0, 100);
        assertSame(other, service().getPlaylist()); // waits
        assertTrue(service().isStopped());
        assertEquals(load.getAction(), shadowOf(host.app).peekNextStartedService().getAction());
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItWaitsAndPlays() {
        open(-1);
        playWhileTheServiceHoldsAnother();
        host.pump(); // the manager loads the playlist
        assertEquals(screenPlaylist().playlistId, service().getPlaylist().playlistId);
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());
        assertEquals("Evening Song", text(R.id.track_title));
    }

    @Test
    public void playForAPlaylistWhoseFileIsGoneGetsTheExpandedPlaylist() {
        open(-1);
        // The playlist file is removed before the PLAY, so the manager's load finds nothing.
        assertTrue(host.app.getFileStreamPath("Audio495452_playlist.json").delete());
        playWhileTheServiceHoldsAnother();
        host.pump(); // not found: the screen has the manager expand the playlist again
        // All 3 tracks: the full playlist.
        assertEquals(3, service().getPlaylist().size());
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());
    }

    @Test
    public void autoPlayTrackStartsThatTrackOnOpen() {
        open(2);
        assertTrue(service().isPlaying());
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        // Track 3 is streamed.
        assertTrue(service().isStreaming());
        assertEquals("Live Radio", text(R.id.track_title));
        assertEquals("3 Playing", marked());
    }

    @Test
    public void serviceStateChanges() {
        // Preparing takes 1000 ms, so the service stays in Preparing across the next clicks.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 1000));
        open(-1);
        tap(0);
        assertEquals(AudioService.State.Preparing, service().getState());
        assertTrue(shown(R.id.pause));
        tap(0); // the track being prepared goes on
        click(R.id.pause); // pausing a preparation stops it
        play(1000); // and it never starts
        assertTrue(service().isStopped());
        assertTrue(shown(R.id.play));
        click(R.id.play); // starts the current track again
        play(1000);
        click(R.id.pause);
        click(R.id.pause); // pausing twice changes nothing
        // The first preparation, then Stopped for the pause during preparing, then a second
        // preparation and Playing, then one Paused for the two pauses.
        assertEquals(Arrays.asList("Preparing/0", "text:Morning Song", "Stopped/0",
                "Preparing/0", "text:Morning Song", "Playing/0", "Paused/0"), events);
    }

    @Test
    public void serviceEndOfTrackFollowsRepeatMode() {
        open(-1);
        tap(1);
        play(2000);
        // This reaches the end of track 1.
        play(AppHost.TRACK_MILLIS - 2000); // OFF: the next track follows
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());
        assertEquals(0, kept(1)); // a finished track starts from 0 next time
        play(AppHost.TRACK_MILLIS); // OFF: nothing after the last track
        assertTrue(service().isStopped());
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertEquals("", text(R.id.track_title));

        menu(R.id.repeat_mode_single);
        // Single repeat is set from the menu, then play restarts the current track, index 2.
        click(R.id.play);
        events.clear();
        play(AppHost.TRACK_MILLIS); // ONE_TRACK: the track starts again
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertEquals(Arrays.asList("Preparing/0", "text:Live Radio", "Playing/0"), events);
    }

    @Test
    public void serviceIgnoresAnInvalidIndex() {
        open(-1);
        click(R.id.play); // no current track yet
        assertTrue(service().isStopped());
        assertEquals(-1, screenPlaylist().getCurrentIndex());
        tap(0);
        events.clear();
        // Index 7 is past the three tracks.
        host.app.startService(new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 7));
        host.pump();
        // Nothing is broadcast and the current track plays on.
        assertTrue(events.isEmpty());
        assertTrue(service().isPlaying());
        assertEquals(0, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void servicePrevAtTheFirstTrackStaysUnlessRepeatingAll() {
        open(-1);
        tap(0);
        events.clear();
        click(R.id.prev);
        assertTrue(events.isEmpty()); // not restarted
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());
        menu(R.id.repeat_mode_all);
        click(R.id.prev);
        // With ALL_TRACKS, prev from the first track wraps to the last, index 2.
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertEquals("Live Radio", text(R.id.track_title));
    }

    @Test
    public void servicePlayerErrorsAreBroadcastAndShownAsTitle() {
        // Opening REMOTE throws this IOException in the shadow player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        open(-1);
        tap(0);
        tap(1); // the remote file cannot be opened
        // The error text is the exception's toString.
        assertEquals("error:java.io.IOException: unreachable", events.get(events.size() - 1));
        assertEquals("java.io.IOException: unreachable", text(R.id.track_title));
        assertTrue(service().isStopped());
        assertFalse(service().isStreaming());

        tap(0);
        // The what and extra values, 1 and -1004, appear in the title as (1, -1004).
        shadowOf(player()).invokeErrorListener(1, -1004); // the player fails while playing
        host.pump();
        assertEquals("Playback error (1, -1004)", text(R.id.track_title));
        assertTrue(service().isStopped());
        assertTrue(shown(R.id.play));
    }
}
