/*
 * Drives the audio cache end to end under Robolectric. Before each test a loopback HttpServer
 * starts, serving the song bytes, a slow trickle, a stall, an HTML page and a 404. Each test then
 * either launches the screen through AppHost and picks context-menu groups, or talks to
 * AudioCacheService directly. listen must be called after host exists, because it registers on
 * host.app, and host.pump runs the queued service and looper work so assertions see finished
 * steps. The server's handlers record Accept headers and count down answerStarted, which the
 * cancel tests wait on before acting.
 */
package com.solroro.lagugenhalilintarr;

import static com.solroro.lagugenhalilintarr.CacheItem.CacheStatus.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

/**
 * Downloads, cancel, delete and the cache across runs through the context menu
 * and the real services, the remote track served locally; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Group ids of the track context menu. choose matches items on getGroupId, so these must equal
     * the groups the screen assigns.
     */
    private static final int DOWNLOAD_AND_PLAY = Menu.FIRST + 10, DOWNLOAD = Menu.FIRST + 11,
            CANCEL = Menu.FIRST + 12, PLAY = Menu.FIRST + 13, DELETE = Menu.FIRST + 18;
    /**
     * CACHE is the file the service saves its map into. MASTER is a map file that a start merges
     * in and then deletes, as masterCacheFileIsMergedIntoTheCurrentOneAndDeleted checks.
     */
    private static final String CACHE = "audio_cache.dat", MASTER = "Audio495452_cache.dat";
    /**
     * Action and extra names are joined from these prefixes. For example, CACHED + "DELETED" gives
     * the AudioCache broadcast.DELETED action, and EXTRA + "FROM_URI" gives the uri extra.
     */
    private static final String APP = "com.solroro.lagugenhalilintarr.", AUDIO_CACHE = APP + "AudioCache.",
            CACHED = AUDIO_CACHE + "broadcast.", DOWNLOADER = APP + "FileDownloader.broadcast.", EXTRA = APP + "extra.";
    /**
     * This is the single track body, sent by serveSong and written by cachedFile. Byte-for-byte
     * comparisons against it catch a truncated or altered file.
     */
    private static final byte[] SONG = new byte[40000];

    /**
     * Written on the server's pool threads and read on the test thread, hence a copy-on-write
     * list. An empty list means no song request reached the server.
     */
    private final List<String> acceptHeaders = new CopyOnWriteArrayList<>();
    /**
     * Counted down once a trickling or stalled answer has begun, so the cancel tests act only
     * while a request is in flight.
     */
    private final CountDownLatch answerStarted = new CountDownLatch(1);
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Gets one entry per DOWNLOADER DOWNLOADED broadcast: whether the download notification was
     * still posted at that moment.
     */
    private final List<Boolean> notificationUpAtEachEnd = new ArrayList<>();
    private HttpServer server;
    private AppHost host;

    @Before
    public void startServer() throws IOException {
        // Seed 5 gives the same bytes every run. SONG is static, so each test overwrites it with
        // identical content.
        new Random(5).nextBytes(SONG);
        // Set before any service starts, so the storage state the app reads is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and url() reads the bound port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", this::serveSong);
        server.createContext("/tune.mp3", this::serveSong);
        // slow.mp3 keeps sending for up to 20 s and stall.mp3 sends nothing, so the cancel tests
        // have a download that has not ended.
        server.createContext("/slow.mp3", this::trickle);
        server.createContext("/stall.mp3", this::stall);
        server.createContext("/page.html", ex -> answer(ex, 200, "text/html; charset=utf-8", "<p>".getBytes()));
        server.createContext("/missing.mp3", ex -> answer(ex, 404, "text/plain", "gone".getBytes()));
        // A cached pool lets a stalling or trickling handler block its own thread without holding
        // up the other requests of the same test.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServer() {
        // Stops with no delay, then interrupts the pool threads so trickle and stall leave their
        // sleeps.
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    @Test
    public void downloadFetchesTrackIntoCacheThenPlaysTheFile() throws Exception {
        String uri = url("/song.mp3");
        Audio495452 activity = launchWithTrack(uri);
        AudioCacheService cache = cacheService();
        listen(CACHED + "STATUS_CHANGE", DOWNLOADER + "PROGRESS");

        // Row index 1 is the second track, the one launchWithTrack pointed at the local server.
        choose(activity, 1, DOWNLOAD);
        // Right after the menu choice the entry is QUEUED; nothing downloads until pump runs the
        // downloader.
        assertEquals(QUEUED, cache.getItem(uri).status);
        host.pump();

        // statusesOf keeps only this uri's STATUS_CHANGE broadcasts, so the list shows each status
        // was announced once and in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(uri));
        Intent progress = heard.stream().filter(i -> i.getAction().endsWith("PROGRESS")).findFirst().get();
        assertTrue(progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0) > 0);
        File file = new File(cache.getItemPath(uri));
        assertEquals(AudioCacheMap.getDirectory(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("audio/*"), acceptHeaders);
        // Loading CACHE from disk shows the map was saved after the download, not only held in
        // memory.
        assertTrue(AudioCacheMap.load(host.app, CACHE).isCached(uri));
        assertFalse(notificationUp());

        choose(activity, 1, PLAY);
        host.pump();
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        // isStreaming false means the player got the cached file rather than the remote uri.
        assertFalse("plays the file", audio.isStreaming());
    }

    @Test
    public void downloadAndPlayStartsTheTrackWhenTheFileIsIn() throws Exception {
        String uri = url("/song.mp3");
        Audio495452 activity = launchWithTrack(uri);

        choose(activity, 1, DOWNLOAD_AND_PLAY);
        host.pump();

        assertTrue(cacheService().isCached(uri));
        AudioService audio = host.service(AudioService.class);
        assertEquals(uri, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndKeepsNoFile() throws Exception {
        String uri = url("/slow.mp3");
        Audio495452 activity = launchWithTrack(uri);
        AudioCacheService cache = cacheService();
        listen(DOWNLOADER + "PROGRESS");
        choose(activity, 1, DOWNLOAD);

        // The downloader works on its own thread. The loop idles the main looper until the first
        // PROGRESS broadcast arrives or 20 s pass, so CANCEL reaches a running download.
        startDownloaderUnwaited();
        for (long end = System.currentTimeMillis() + 20000; heard.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(DOWNLOADING, cache.getItem(uri).status);
        // While downloading, data goes to the item path plus .part, not to the final file.
        assertTrue(new File(cache.getItemPath(uri) + ".part").exists());

        choose(activity, 1, CANCEL);
        host.pump();

        assertEquals(CANCELLED, cache.getItem(uri).status);
        // The cache folder is left empty, so the partial file was removed on cancel.
        assertEquals(0, new File(AudioCacheMap.getDirectory()).list().length);
        assertFalse(notificationUp());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        String uri = url("/song.mp3");
        Audio495452 activity = launchWithTrack(uri);
        AudioCacheService cache = cacheService();
        choose(activity, 1, DOWNLOAD);
        host.pump();
        // Taken before the delete, because the DELETED broadcast must name this same path.
        String path = cache.getItemPath(uri);
        listen(CACHED + "DELETED");

        choose(activity, 1, DELETE);
        host.pump();

        assertFalse(new File(path).exists());
        // Delete resets the entry to READY; it does not remove it from the map.
        assertEquals(READY, cache.getItem(uri).status);
        Intent deleted = heard.get(0);
        assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void cacheIsSavedAndKnownAgainAtTheNextStart() throws Exception {
        String uri = url("/song.mp3");
        Audio495452 activity = launchWithTrack(uri);
        // At the first launch no MASTER file exists.
        assertTrue(AudioCacheService.isNotFound(host.app, MASTER));
        choose(activity, 1, DOWNLOAD);
        host.pump();
        String path = cacheService().getItemPath(uri);
        // Tearing the screen down lets the save to CACHE happen before the next launch reads it.
        host.controller.pause().stop().destroy();

        launch(); // the next run: a new process
        AudioCacheService next = cacheService();
        assertTrue(next.isCached(uri));
        // The item path is unchanged across the restart.
        assertEquals(path, next.getItemPath(uri));

        // The file goes behind the app's back: on the screen's return the sync drops the flag
        assertTrue(new File(path).delete());
        // The screen is stopped and started again, and pump runs the work this queues before the
        // check.
        host.controller.pause().stop().start().resume();
        host.pump();
        assertFalse(next.isCached(uri));
    }

    @Test
    public void masterCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        String uri = "https://audio.example.com/songs/evening_song.mp3";
        // A map used alone: cachedFile writes the file directly, so the remote uri is never
        // fetched.
        AudioCacheMap master = new AudioCacheMap(null);
        File file = cachedFile(master, uri);
        // Written under MASTER before the launch, so the service finds it when it starts.
        master.save(RuntimeEnvironment.getApplication(), MASTER);

        launch();
        AudioCacheService cache = cacheService();

        assertTrue(cache.isCached(uri));
        assertEquals(file.getPath(), cache.getItemPath(uri));
        // After the merge the MASTER file is deleted, and isNotFound reports it missing again.
        assertFalse(host.app.getFileStreamPath(MASTER).exists());
        assertTrue(AudioCacheService.isNotFound(host.app, MASTER));
        // A save with ONLY_IF_CHANGED true still writes, which shows the merge counted as a
        // change. Reloading CACHE then finds the uri.
        startCacheService("SAVE_CACHE", EXTRA + "ONLY_IF_CHANGED", true);
        assertTrue(AudioCacheMap.load(host.app, CACHE).isCached(uri));
    }

    @Test
    public void downloadEndingForAnotherCacheFileGoesIntoThatFile() throws Exception {
        String uri = url("/song.mp3");
        // The cache service runs with no activity.
        AudioCacheService cache = hostWithoutScreen();
        listen(CACHED + "DOWNLOADED");
        // Selects other.dat as the current cache file before the download is queued.
        cache.selectFile("other.dat", false);
        // onStartCommand is called directly rather than through startService, so the DOWNLOAD
        // action is handled at once on this thread.
        cache.onStartCommand(new Intent(AUDIO_CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri), 0, 1);

        // The screen binds: the service switches file before the download ends
        host.launch(new Intent(host.app, Audio495452.class));
        // The finished item is found in other.dat, loaded from disk, and not in the map the
        // service switched to.
        AudioCacheMap other = AudioCacheMap.load(host.app, "other.dat");
        assertTrue(other.isCached(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(other.getItemPath(uri)).toPath()));
        assertFalse(cache.hasItem(uri));
        // The first heard broadcast is DOWNLOADED, and it names the uri.
        assertEquals(uri, heard.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(notificationUp());
    }

    @Test
    public void cacheMap_listenerHearsChangesOnly_pathsInCacheFolder() {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> told = new ArrayList<>();
        map.statusListener = (uri, status) -> told.add(uri + " " + status);
        map.setStatus("a", QUEUED);
        // Setting the same status twice notifies the listener only once.
        map.setStatus("a", QUEUED);
        map.setStatus("a", DOWNLOADING);
        assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADING"), told);

        // generatePath is stable for one uri and differs for the same file name under another
        // path, so two song.mp3 from different folders get different files.
        String song = "http://h/x/song.mp3", path = map.generatePath(song);
        assertEquals(path, map.generatePath(song));
        assertNotEquals(path, map.generatePath("http://h/y/song.mp3"));
        assertEquals(AudioCacheMap.getDirectory(), new File(path).getParent());

        // An unknown uri reads as NONE, and the read stores no entry.
        assertEquals(NONE, map.getStatus("b"));
        assertFalse(map.hasItem("b")); // getItem stored nothing
        map.setSaved("b", true);
        // The saved flag alone does not make an item cached; a path is needed too.
        assertFalse(map.isCached("b")); // no file name
        map.setPath("b", "/elsewhere/b.mp3");
        assertTrue(map.isCached("b"));
        // getItemPath takes the stored path's file name and places it in the cache folder:
        // /elsewhere/b.mp3 gives the cache directory plus b.mp3.
        assertEquals(new File(AudioCacheMap.getDirectory(), "b.mp3").getPath(), map.getItemPath("b"));
    }

    @Test
    public void cacheMap_transferFrom_takesTheirItemOnlyWhenDownloadedOrNew() {
        // mine holds a QUEUED a with no file and a saved b. theirs holds a saved a, an ERROR b and
        // a READY c that mine lacks.
        AudioCacheMap mine = new AudioCacheMap(null), theirs = new AudioCacheMap(null);
        mine.setStatus("a", QUEUED);
        mine.setPath("b", "/mine_b");
        mine.setSaved("b", true);
        theirs.setPath("a", "/theirs_a");
        theirs.setSaved("a", true);
        theirs.setStatus("b", ERROR);
        theirs.setStatus("c", READY);

        // After this, a is taken from theirs because theirs is downloaded, b stays mine because
        // theirs is not, and c is copied because mine has none.
        mine.transferFrom(theirs);

        assertTrue(mine.isCached("a"));
        assertTrue(mine.getItemPath("a").endsWith("theirs_a"));
        assertTrue(mine.getItemPath("b").endsWith("mine_b"));
        // mine's b keeps its own path and reads NONE, so theirs' ERROR was not taken.
        assertEquals(NONE, mine.getStatus("b"));
        assertEquals(READY, mine.getStatus("c"));
        theirs.setStatus("c", ERROR);
        assertEquals(READY, mine.getStatus("c")); // a copy
    }

    @Test
    public void download_earlyReturnsQueueNothingAndStartNoForeground() throws Exception {
        AudioCacheService cache = hostWithoutScreen();
        listen(CACHED + "ALREADY_IN_CACHE");
        String kept = url("/song.mp3"), offline = url("/tune.mp3");
        // kept is marked downloaded with its file present, so download returns without a request.
        cachedFile(cache.cache, kept);

        // Three early returns: the cached uri gives true and broadcasts ALREADY_IN_CACHE, the
        // empty uri gives false, and with no active network the offline uri gives false without
        // entering the map.
        assertTrue(cache.download(kept, false, false, null));
        assertFalse(cache.download("", false, false, null));
        goOffline();
        assertFalse(cache.download(offline, false, false, null));
        host.pump();

        // Only the ALREADY_IN_CACHE broadcast was heard.
        assertEquals(1, heard.size());
        assertFalse(cache.hasItem(offline));
        assertTrue(acceptHeaders.isEmpty());
        // None of the three calls started a foreground notification.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void download_notificationStaysUntilTheLastQueuedDownloadEnds() throws Exception {
        AudioCacheService cache = hostWithoutScreen();
        listen(DOWNLOADER + "DOWNLOADED");
        String a = url("/song.mp3"), b = url("/tune.mp3");

        assertTrue(cache.download(a, false, false, null));
        assertTrue(cache.download(b, false, false, null));
        // Asking for a again while it is pending still returns true. acceptHeaders later shows it
        // was fetched only once.
        assertTrue(cache.download(a, false, false, null));
        assertTrue(cache.isPending(a) && cache.isPending(b));
        host.pump();

        // At the first DOWNLOADED the notification is still up for the other queued item. At the
        // second, the last one, it is gone.
        assertEquals(Arrays.asList(true, false), notificationUpAtEachEnd);
        assertEquals(2, acceptHeaders.size());
        assertFalse(cache.isPending(a) || cache.isPending(b));
        assertTrue(cache.isCached(a) && cache.isCached(b));
    }

    @Test
    public void cacheFiles_missingOrBadLoadAndFailedSaveBroadcastError() throws Exception {
        hostWithoutScreen();
        listen(CACHED + "ERROR", CACHED + "LOADED", CACHED + "SAVED");
        // bad.dat holds content that is not a cache map. dir.dat is a folder, so saving a file
        // under that name fails.
        Files.write(host.app.getFileStreamPath("bad.dat").toPath(), "not a cache".getBytes());
        assertTrue(host.app.getFileStreamPath("dir.dat").mkdirs());

        startCacheService("LOAD_CACHE", EXTRA + "FILENAME", "absent.dat");
        startCacheService("LOAD_CACHE", EXTRA + "FILENAME", "bad.dat");
        startCacheService("SAVE_CACHE", EXTRA + "FILENAME", "dir.dat");

        // Three ERROR broadcasts in order, and no LOADED or SAVED.
        assertEquals(Collections.nCopies(3, CACHED + "ERROR"), actionsHeard());
        assertNull("a bad file registers no map", AudioCacheService.getCache("bad.dat"));
    }

    @Test
    public void cacheFiles_changeWhileASaveIsUnderWayIsSavedAfterIt() throws Exception {
        AudioCacheService cache = hostWithoutScreen();
        // The sleeps put the change's wall-clock stamp after the save started and before it ends,
        // so the change is newer than what that save wrote.
        cache.cache.setStatus("a", QUEUED);
        cache.saveCache(CACHE); // the saver is started, not yet run
        Thread.sleep(5); // the service stamps with the wall clock
        cache.cache.setStatus("a", DOWNLOADING);
        Thread.sleep(5);
        host.pump(); // the saver ends
        // Listening starts after the first save has ended, so only the second save's broadcasts
        // are heard.
        listen(CACHED + "SAVED");

        // An ONLY_IF_CHANGED save must still write here, giving one SAVED, because the change made
        // during the earlier save was not counted as saved.
        cache.onStartCommand(new Intent(AUDIO_CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", CACHE)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        host.pump();

        assertEquals(Arrays.asList(CACHED + "SAVED"), actionsHeard());
    }

    @Test
    public void downloader_htmlAnswerAndHttpErrorGiveErrorAndNoFile() throws Exception {
        AudioCacheService cache = hostWithoutScreen();
        listen(CACHED + "ERROR");
        String page = url("/page.html"), missing = url("/missing.mp3");

        // Both calls only queue their downloads; pump runs them.
        cache.download(page, false, false, null);
        cache.download(missing, false, false, null);
        host.pump();

        assertEquals(ERROR, cache.getItem(page).status);
        assertEquals(ERROR, cache.getItem(missing).status);
        // The HTML answer is refused by content type, and the message names that type. The 404
        // message ends with HTTP 404.
        assertTrue(heard.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(heard.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").endsWith("HTTP 404"));
        assertEquals(0, new File(AudioCacheMap.getDirectory()).list().length);
        assertFalse(notificationUp());
    }

    @Test
    public void downloader_cancelWhileConnectingEndsCancelled() throws Exception {
        AudioCacheService cache = hostWithoutScreen();
        String uri = url("/stall.mp3");
        cache.download(uri, false, false, null);
        // The downloader starts on its own thread, and the await below waits until the stall
        // handler has received the request.
        startDownloaderUnwaited();
        assertTrue(answerStarted.await(20, SECONDS)); // the request is in, no answer yet

        // CANCEL goes to FileDownloader itself while the request is still waiting for headers.
        host.app.startService(new Intent(APP + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        host.pump();

        assertEquals(CANCELLED, cache.getItem(uri).status);
    }

    @Test
    public void delete_worksOffline_failureBroadcastsErrorWithPath() throws Exception {
        AudioCacheService cache = hostWithoutScreen();
        listen(CACHED + "DELETED", CACHED + "ERROR");
        String goes = url("/song.mp3"), stays = url("/tune.mp3");
        goOffline();
        // goes is cached offline with a real file. stays points at a folder holding a subfolder,
        // so deleting that path fails.
        File file = cachedFile(cache.cache, goes);
        File folder = new File(cache.getFilePath("stays"));
        cache.cache.setPath(stays, folder.getPath());
        cache.setItemSaved(stays, true);
        assertTrue(new File(folder, "inside").mkdirs()); // cannot be deleted

        // DELETE is handled with no network.
        startCacheService("DELETE", EXTRA + "FROM_URI", goes);
        startCacheService("DELETE", EXTRA + "FROM_URI", stays);

        assertFalse(file.exists());
        assertEquals(READY, cache.getItem(goes).status);
        assertEquals(Arrays.asList(CACHED + "DELETED", CACHED + "ERROR"), actionsHeard());
        // The failure message names the folder's path.
        assertEquals("Unable to delete " + folder.getPath(), heard.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // After the failed delete, stays is still cached.
        assertTrue(cache.isCached(stays));
    }

    /** Saves the playlist with track 2 at remoteUri, then starts the screen. */
    private Audio495452 launchWithTrack(String remoteUri) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        IntFunction<String[]> array = app.getResources()::getStringArray;
        String[] files = array.apply(R.array.Audio495452_track_files);
        // Index 1 is the track the tests address as row 1.
        files[1] = remoteUri;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.resourcePath = "Audio495452/playlist_930169_672877_495452";
        builder.setTracks(files, array.apply(R.array.Audio495452_track_titles),
                array.apply(R.array.Audio495452_track_descriptions), array.apply(R.array.Audio495452_track_types));
        // The playlist is written under Audio495452_playlist.json before launch. The reflection
        // check below confirms the screen shows the replaced uri.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio495452_playlist.json", 0))) {
            new Playlist.PlaylistFileState(builder.build()).write(out);
        }
        Audio495452 activity = launch();
        Playlist shown = ReflectionHelpers.getField(activity, "playlist");
        assertEquals(remoteUri, shown.getItem(1).uri);
        return activity;
    }

    /** Builds the track's context menu as the screen fills it and selects the group's item. */
    private static void choose(Audio495452 activity, int index, int group) {
        // Each call builds a fresh menu. Only the first item whose group matches is selected, and
        // a missing group fails the test.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackContextMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        fail("no item of group " + group);
    }

    private void startCacheService(String action, String extra, Serializable value) {
        // Sent through startService and then pumped, so the action has been handled before the
        // caller checks.
        host.app.startService(new Intent(AUDIO_CACHE + "action." + action, null, host.app, AudioCacheService.class)
                .putExtra(extra, value));
        host.pump();
    }

    /** Records these local broadcasts, heard after the app's own receivers. */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        Arrays.stream(actions).forEach(filter::addAction);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
                if ((DOWNLOADER + "DOWNLOADED").equals(intent.getAction())) {
                    // The check runs inside the receiver, so it records the notification state at
                    // the moment of each broadcast, not after pump returns.
                    notificationUpAtEachEnd.add(notificationUp());
                }
            }
        }, filter);
    }

    private Audio495452 launch() {
        // Every launch makes a new AppHost. cacheIsSavedAndKnownAgainAtTheNextStart uses this to
        // start a second run whose services read CACHE afresh.
        host = new AppHost();
        return host.launch(new Intent(host.app, Audio495452.class));
    }

    private List<String> actionsHeard() {
        return heard.stream().map(Intent::getAction).collect(Collectors.toList());
    }

    /** Starts the queued download on the downloader's own thread, not waiting for it. */
    private void startDownloaderUnwaited() {
        // Hands the downloader the start intent the cache service queued, calling it directly
        // instead of pumping, so the test keeps control while it runs.
        host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
    }

    private AudioCacheService hostWithoutScreen() {
        host = new AppHost();
        return cacheService();
    }

    private AudioCacheService cacheService() {
        return host.service(AudioCacheService.class);
    }

    private void goOffline() {
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private List<String> statusesOf(String uri) {
        // FILE carries the uri and STATUS carries the status name.
        return heard.stream().filter(i -> i.getAction().endsWith("STATUS_CHANGE") && uri.equals(i.getStringExtra(EXTRA + "FILE")))
                .map(i -> i.getStringExtra(EXTRA + "STATUS")).collect(Collectors.toList());
    }

    private boolean notificationUp() {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification) != null;
    }

    /** Marks uri downloaded in the map, its file in the cache folder. */
    private static File cachedFile(AudioCacheMap map, String uri) throws IOException {
        // The file is written at generatePath in the cache folder, then the path, saved flag and
        // DOWNLOADED status are set, which together make isCached true.
        File file = new File(map.generatePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        map.setPath(uri, file.getPath());
        map.setSaved(uri, true);
        map.setStatus(uri, DOWNLOADED);
        return file;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void serveSong(HttpExchange ex) throws IOException {
        // Records the Accept header of every song request, a null among them if the header is
        // absent.
        acceptHeaders.add(ex.getRequestHeaders().getFirst("Accept"));
        answer(ex, 200, "audio/mpeg", SONG);
    }

    /** 1 KB every 20 ms until the client goes or 20 s pass. */
    private void trickle(HttpExchange ex) {
        try (OutputStream out = ex.getResponseBody()) {
            // A length of 0 makes the body chunked, with no fixed end.
            ex.sendResponseHeaders(200, 0);
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
                out.write(new byte[1024]);
                out.flush();
                // Counted down after the first chunk is out, so the client is already reading.
                answerStarted.countDown();
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) { // the client went away
        }
    }

    private void stall(HttpExchange ex) {
        answerStarted.countDown();
        try {
            Thread.sleep(20000); // answers nothing until stopServer
        } catch (InterruptedException e) {
            // Interrupted by the pool shutdown in stopServer; closing then ends the exchange.
            ex.close();
        }
    }

    private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The length is sent up front, so the client can read the whole body.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
