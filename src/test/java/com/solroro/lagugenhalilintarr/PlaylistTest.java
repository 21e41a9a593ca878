/*
 * Drives the playlist screen and its background manager through Robolectric, then checks the
 * Playlist and AudioItem models directly. Screen tests launch Audio495452 through the shared
 * AppHost and read its rendered text, while managerBroadcasts records each manager broadcast so a
 * test can compare the exact order of the reported statuses. Launches share one saved playlist
 * file, so an edit to it shows only on the next launch. host.pump has to run after starting work,
 * or queued service work and broadcasts have not arrived when the assertions run. The model tests
 * build playlists in memory and need no screen.
 */
package com.solroro.lagugenhalilintarr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Opening the screen, loading, expanding and saving the playlist, and refreshing it;
 * then the manager's error paths and the playlist's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Manager actions and broadcasts are this prefix plus "action." or "broadcast." and a name;
     * extras use EXTRA, which lacks the Audio495452 segment.
     */
    private static final String PREFIX = "com.solroro.lagugenhalilintarr.Audio495452.PlaylistManager.";
    private static final String EXTRA = "com.solroro.lagugenhalilintarr.PlaylistManager.extra.";
    private final AppHost host = new AppHost();
    /**
     * The file the manager writes on first start, inside the app's private files directory; the
     * first launch of a test finds none and reports NOT_FOUND.
     */
    private final File playlistFile = host.app.getFileStreamPath("Audio495452_playlist.json");

    private Audio495452 launch() {
        return host.launch(new Intent(host.app, Audio495452.class));
    }

    /**
     * Returns the live list the receiver appends to, so a later assertion sees every broadcast
     * sent after this call.
     */
    private List<String> managerBroadcasts() {
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
        for (String action : new String[]{"PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // A filter rejects intents carrying categories it lacks, so CATEGORY_DEFAULT is added for
        // broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The added 10 skips "broadcast.", so ERROR with STATUS ERROR_LOADING is recorded
                // as "ERROR:ERROR_LOADING", and a broadcast without a status as its bare name.
                seen.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
        return seen;
    }

    /**
     * Changes the saved first title so a launch that loads the file, rather than rebuilding it,
     * shows the new one; a launch must have saved the file first.
     */
    private void editFirstTitle(String title) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(playlistFile.toPath()), StandardCharsets.UTF_8));
        json.getJSONArray("items").getJSONObject(0).put("title", title);
        Files.write(playlistFile.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void openingTheScreenShowsTheShippedPlaylist() {
        String screen = AppHost.screen(launch());
        assertEquals("Title: Songs\n"
                + "Row 1: Morning Song - A short tune that ships with the app\n"
                + "Row 2: Evening Song - A song to download or stream\n"
                + "Row 3: Live Radio - The live stream\n"
                + "Now playing: No track selected\n"
                + "Time: 0:00 / 0:00\n", screen);
    }

    @Test
    public void playlistIsBuiltAndSavedOnFirstStartThenLoadedUntilStale() throws Exception {
        // The first three broadcasts are fixed: no file, so the list is built (EXPANDED) and
        // written (SAVED).
        List<String> seen = managerBroadcasts();
        launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                seen.subList(0, 3));
        assertTrue(playlistFile.exists());

        // A fresh file is loaded as it is, which the edited title shows.
        editFirstTitle("Kept in the file");
        seen.clear();
        assertTrue(AppHost.screen(launch()).contains("Row 1: Kept in the file"));
        assertEquals("PLAYLIST_LOADED", seen.get(0));

        // Backdated 25 hours, the file is refused as STALE and the shipped list is rebuilt,
        // dropping the edit.
        assertTrue(playlistFile.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        seen.clear();
        assertTrue(AppHost.screen(launch()).contains("Row 1: Morning Song"));
        assertEquals("PLAYLIST_NOT_LOADED:STALE", seen.get(0));
    }

    @Test
    public void refreshSpinsWhileExpandingAndRebuildsTheList() throws Exception {
        launch();
        editFirstTitle("Old title");
        Audio495452 activity = launch();
        assertTrue(AppHost.screen(activity).contains("Row 1: Old title"));

        // The refresh item holds an action view while expanding and loses it once the pumped work
        // ends; the rebuilt list ignores the edited file.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
        assertNotNull(refresh.getActionView());
        host.pump();
        assertNull(refresh.getActionView());
        assertTrue(AppHost.screen(activity).contains("Row 1: Morning Song"));
    }

    private void startManager(String action, String filename) {
        // The explicit component starts the manager directly; CANCEL passes null and gets no
        // filename extra.
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio495452_PlaylistManager.class);
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        host.app.startService(intent);
        host.pump();
    }

    @Test
    public void managerReportsEachErrorWithItsStatus() {
        List<String> seen = managerBroadcasts();
        // An empty filename fails loading; after the loaded playlist is cleared, EXPAND and SAVE
        // fail too, each with its own status and in call order.
        startManager("LOAD", "");
        Audio495452_PlaylistManager.setLoadedPlaylist(null);
        startManager("EXPAND", "x.json");
        startManager("SAVE", "x.json");
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING"), seen);

        // The cancel persists: the next LOAD of the real file is refused as CANCELLED_LOADING.
        startManager("CANCEL", null);
        seen.clear();
        startManager("LOAD", "Audio495452_playlist.json");
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), seen);
    }

    @Test
    public void badPlaylistFileIsAnErrorAndRebuilt() throws Exception {
        // Unparsable JSON reports ERROR_LOADING, yet the screen still shows all three shipped
        // rows.
        FileOutputStream out = new FileOutputStream(playlistFile);
        out.write("{not json".getBytes(StandardCharsets.UTF_8));
        out.close();
        List<String> seen = managerBroadcasts();
        assertTrue(AppHost.screen(launch()).contains("Row 3: Live Radio"));
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", seen.get(0));
    }

    @Test
    public void statusInPreferencesAnswersOtherComponents() {
        // commit writes synchronously, so the static checks read EXPANDING at once; that one
        // status makes all three checks true.
        host.app.getSharedPreferences(Audio495452_PlaylistManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio495452_PlaylistManager.isLoading(host.app));
        assertTrue(Audio495452_PlaylistManager.isExpanding(host.app));
        assertTrue(Audio495452_PlaylistManager.isSaving(host.app));
    }

    /**
     * Builds a playlist in folder "list" from numbered URLs, passing the same array twice; the
     * second type entry makes track 1 a live stream.
     */
    private static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "https://a.example/" + i + ".mp3";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", Playlist.PlaylistBuilder.LoadMode.PENDING);
        return builder.setTracks(files, files, null, new String[]{"AUDIO_FILE", "LIVE_STREAM"}).build();
    }

    @Test
    public void playlistSurvivesSaveAndLoad() throws Exception {
        // Sets an artist, both modes, index 2 and a shuffle order, then writes the binary state
        // over the playlist file for load to read back by name.
        Playlist saved = playlist(3);
        saved.items.get(1).artist = "Artist";
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(2);
        saved.shuffle();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.PlaylistFileState(saved).write(new DataOutputStream(bytes));
        Files.write(playlistFile.toPath(), bytes.toByteArray());

        Playlist.PlaylistFileState state = new Playlist.PlaylistFileState();
        state.load(host.app, playlistFile.getName());
        Playlist loaded = new Playlist(state, host.app);
        assertEquals(saved.items, loaded.items);
        assertTrue(loaded.items.get(1).type.isLiveStream());
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("list", loaded.folder);
        // A playlist is the same as its reloaded copy, but not as null or a playlist in another
        // folder.
        assertTrue(loaded.isSameAs(saved));
        assertFalse(loaded.isSameAs(null));
        assertFalse(loaded.isSameAs(new Playlist.PlaylistBuilder("other", null).build()));
    }

    @Test
    public void movingStopsAtTheEndsUnlessRepeatingAll() {
        Playlist p = playlist(3);
        // A new playlist has no current track, so a manual next lands on 0, and previous from 0
        // fails.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.moveToPrevious());
        p.setCurrentIndex(2);
        // At the last track, a track ending without repeat stays put and reports false.
        assertFalse(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2; ALL_TRACKS then wraps 2 to 0 and previous wraps back to 2.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleOrderHoldsEveryTrackOnceAndIsFollowed() {
        Playlist p = playlist(8);
        p.setCurrentIndex(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertEquals(8, new HashSet<>(p.shuffleOrder).size());
        // The shuffle starts with the current track 5 and holds all eight once; the next move
        // follows entry 1.
        assertEquals(5, (int) p.shuffleOrder.get(0));
        p.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(p.shuffleOrder.get(1), Integer.valueOf(p.getCurrentIndex()));
    }

    @Test
    public void indexesAndTrackKeys() {
        Playlist p = playlist(2);
        assertFalse(p.isValidIndex(2));
        assertNull(p.getItem(-1));
        assertFalse(p.isCurrentIndex(-1));
        p.setCurrentIndex(1);
        assertTrue(p.isCurrentIndex(1));
        // A track key is the folder and the URI joined by "|"; out-of-range indexes give null.
        assertEquals("list|https://a.example/1.mp3", p.getTrackKey(1));
        assertNull(p.getTrackKey(5));
    }

    @Test
    public void audioItemUrisAndParcel() {
        AudioItem a = new AudioItem(" HTTPS://a.example/x.mp3/ ", "T", "D", AudioItem.TrackType.AUDIO_FILE);
        AudioItem b = new AudioItem("https://a.example/x.mp3", "Other", null, null);
        // Matching ignores surrounding spaces, scheme case, a trailing slash, title and
        // description; the bare name song.wav counts as an asset, the https URI does not.
        assertTrue(AudioItem.isSame(a, b));
        assertFalse(AudioItem.isSame(a, null));
        assertTrue(a.isDownloadable());
        assertFalse(a.isAsset());
        assertTrue(new AudioItem("song.wav", "", "", null).isAsset());

        a.year = "1999";
        Parcel parcel = Parcel.obtain();
        a.writeToParcel(parcel, 0);
        // Rewinding the parcel before reading lets createFromParcel start at the data just
        // written, year included.
        parcel.setDataPosition(0);
        assertEquals(a, AudioItem.CREATOR.createFromParcel(parcel));
    }
}
