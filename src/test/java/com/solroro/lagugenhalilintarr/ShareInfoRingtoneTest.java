/*
 * Tests sharing, the track info dialog and setting a track as ringtone, notification or alarm
 * sound, all through Audio495452 and its per-track context menu. A fake "media" provider records
 * inserted rows, a local HttpServer stands in for the live stream and its stats page, and a
 * receiver collects SetRingtoneService's result broadcasts. Tests therefore assert on copied
 * files, rows, default sounds, toasts and broadcasts. Every menu pick or dialog click is followed
 * by host.pump so queued service and background work finishes before the checks. ManagedDialogs
 * makes removeDialog and repeated showDialog behave as on a device, which matters when the same
 * managed dialog is opened more than once.
 */
package com.solroro.lagugenhalilintarr;

import static android.media.MediaMetadataRetriever.*;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

/** Share, track info, set as ringtone / notification / alarm sound. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareInfoRingtoneTest.ManagedDialogs.class)
public class ShareInfoRingtoneTest {
    /** Managed dialogs as on Android: ShadowActivity's removeDialog does not dismiss, its
     *  showDialog prepares new dialogs only. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity being shadowed, used to call its onPrepareDialog by reflection.
         */
        @RealObject private Activity real;

        @Implementation @Override
        protected void removeDialog(int id) {
            // A removed dialog is dismissed first, so it stops showing; an id with no dialog is
            // skipped.
            Optional.ofNullable(getDialogById(id)).ifPresent(Dialog::dismiss);
            super.removeDialog(id);
        }

        @Implementation @Override
        protected boolean showDialog(int id, Bundle args) {
            // A dialog created earlier is prepared again and shown, instead of going to the
            // superclass, which prepares new dialogs only; a first-time id still takes the
            // superclass path.
            Dialog dialog = getDialogById(id);
            if (dialog == null) {
                return super.showDialog(id, args);
            }
            ReflectionHelpers.callInstanceMethod(Activity.class, real, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
            dialog.show();
            return true;
        }
    }

    // context menu groups (Menu.FIRST = 1) and rationale buttons
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, INFO = 6, OK = -1, CANCEL = -2;
    /**
     * NL matches the separator the dialogs join their lines with; REMOTE is the shipped Evening
     * Song's URL, which its shares carry.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE, NL = System.lineSeparator(),
            REMOTE = "https://audio.example.com/songs/evening_song.mp3";
    private AppHost host;
    private Audio495452 activity;
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread; volatile makes each new
     * page visible to the next request.
     */
    private volatile String page;
    /**
     * Rows the fake media provider received, in order; insertedUri keeps the provider's last
     * answer, which is null while refuseInsert is set.
     */
    private final List<ContentValues> inserted = new ArrayList<>();
    private boolean refuseInsert;
    private Uri insertedUri;
    /**
     * Every ACTION_RINGTONE_SET or ACTION_ERROR broadcast received since launch.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Storage starts mounted; tests needing read-only storage change it themselves.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            // Each accepted insert returns the URI with the running row count appended, so the
            // first insert answers with id 1.
            public Uri insert(Uri u, ContentValues v) {
                inserted.add(v);
                return insertedUri = refuseInsert ? null : ContentUris.withAppendedId(u, inserted.size());
            }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    @After
    public void tearDown() {
        // DataSource.reset clears any descriptor transform a test installed; the server exists
        // only if a test started it.
        DataSource.reset();
        Optional.ofNullable(server).ifPresent(s -> s.stop(0));
    }

    // ---- share
    @Test
    public void shareFromOptionsMenuAndTrackMenu() {
        // Auto-playing track 1 makes Evening Song current, so the options menu shares it with its
        // web URL, while track 0's share has no URL.
        launch(1);
        assertTrue(host.service(AudioService.class).isPlaying());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("Listening to Evening Song " + REMOTE, shared());
        pick(0, SHARE);
        assertEquals("Listening to Morning Song", shared());
    }

    // ---- track info
    @Test
    public void trackInfoShowsProgressThenStreamInfoWithListenerStats() throws Exception {
        // As the assertions read the page: listeners 3, online 1, peak 9, max 100, unique 2,
        // bitrate 128; everything after the sixth comma is the song, commas kept.
        page = "<html><body>3,1,9,100,2,128,Artist - Song, part 2</body></html>";
        launchWithStreamServer();
        Dialog info = infoAfterProgress(2);
        // The title is the icy-name header, an empty line and the song from the page; the
        // description comes from icy-description.
        assertEquals("Radio Sol" + NL + NL + "Artist - Song, part 2", text(info, R.id.title_text));
        assertEquals("Songs all night", text(info, R.id.description_text));
        assertEquals("Stream is online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 9" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    // ---- set as ringtone, notification or alarm sound
    @Test
    public void setAsRingtoneThroughPermissionFlow() throws Exception {
        // With writing settings refused, picking Ringtone shows the write-settings rationale
        // first.
        launch(-1);
        setCanWriteSettings(false);
        pick(0, RINGTONE);
        assertEquals(activity.getString(R.string.write_settings_permission_request), rationale());
        click(OK);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.solroro.lagugenhalilintarr", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        // Coming back with the right granted moves on to the storage request, whose code 1 matches
        // the ringtone group.
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answerStoragePermission(1, true);

        // Granting storage copies the shipped asset byte for byte into the public Ringtones
        // directory.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "morning_song.wav");
        try (InputStream in = activity.getAssets().open("Audio495452/playlist_930169_672877_495452/morning_song.wav")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // One row points at the copy, flagged as ringtone and not as alarm; its URI becomes the
        // default ringtone and a single ACTION_RINGTONE_SET names the type.
        assertEquals(1, inserted.size());
        ContentValues values = inserted.get(0);
        assertEquals(copy.getAbsolutePath(), values.getAsString("_data"));
        assertEquals("Morning Song", values.getAsString("title"));
        assertTrue(values.getAsBoolean("is_ringtone") && !values.getAsBoolean("is_alarm"));
        assertEquals(insertedUri, getActualDefaultRingtoneUri(activity, TYPE_RINGTONE));
        assertEquals(1, results.size());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, results.get(0).getAction());
        assertEquals(TYPE_RINGTONE, results.get(0).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
    }

    // ---- share text rules
    @Test
    public void shareTextTagsWebUrlAndTitleFallbacks() throws Exception {
        launch(-1);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        // With no current track the share falls back to the activity's title.
        assertEquals("no current track: the activity's title", "Listening to Songs", shared());
        // Track 0 gets full tags, track 1 an empty artist, track 2 a null title, and track 0
        // becomes current without playing. Tags that are set appear in brackets, empty ones
        // dropped; a web URL follows, and without a title the URL stands alone.
        relaunch((playlist, items) -> {
            items.getJSONObject(0).put("artist", "Sol").put("album", "First").put("year", "2001");
            items.getJSONObject(1).put("artist", "").put("album", "Dusk").put("year", "1999");
            items.getJSONObject(2).put("title", JSONObject.NULL);
            playlist.put("currentIndex", 0);
        });
        assertFalse(host.service(AudioService.class).isPrepared());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("current track, nothing playing", "Listening to Morning Song (Sol, First, 2001)", shared());
        pick(1, SHARE);
        assertEquals("Listening to Evening Song (Dusk, 1999) " + REMOTE, shared());
        pick(2, SHARE);
        assertEquals("Listening to http://radio.example.com:8000/live", shared());
    }

    // ---- track info rules and error paths
    @Test
    public void fileTrackInfoShowsReadTitleAndUnreadableSourceStillCloses() {
        // The transform maps every descriptor source to the key "asset", so the metadata added to
        // it gives the shipped asset track the title Dawn.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource(new java.io.FileDescriptor(), 0, 0);
        addMetadata(asset, METADATA_KEY_TITLE, "Dawn");
        // The remote source throws when read, yet its info dialog still opens and reports the
        // missing title.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException());
        launch(-1);
        assertEquals("Dawn", text(infoAfterProgress(0), R.id.title_text));
        click(OK);
        assertEquals("This track has no title", text(infoAfterProgress(1), R.id.title_text));
    }

    @Test
    public void streamStatsPageParsingAndBadPage() throws Exception {
        // Spaces around the numbers are accepted, 0 in the second field reads as offline, and the
        // title loses its trailing space but keeps inner double spaces.
        page = "0 , 0 ,7,50,4,64,Solo,  with, commas ";
        launchWithStreamServer();
        Dialog info = infoAfterProgress(2);
        assertEquals("Radio Sol" + NL + NL + "Solo,  with, commas", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is offline" + NL + "Listeners: 0 (4 unique)"));
        click(OK);

        // HTML without figures, a non-numeric field, only six fields and a 404 answer all fall
        // back to the stream headers with the stats line hidden; the bad page is the assertion
        // message.
        for (String bad : new String[] {"<html><body>Server busy</body></html>", "1,1,x,50,4,64,Song",
                "1,1,2,50,4,64", "404"}) {
            page = bad;
            info = infoAfterProgress(2);
            // Visibility is read directly because text() accepts only visible views.
            assertEquals(bad, "Radio Sol|Songs all night|" + View.GONE, text(info, R.id.title_text) + "|"
                    + text(info, R.id.description_text) + "|" + info.findViewById(R.id.shoutcast_text).getVisibility());
            click(OK);
        }
    }

    // ---- set as sound: refusals
    @Test
    public void permissionRefusalsSetNothing() {
        launch(-1);
        // Cancelling the write-settings rationale starts no settings screen.
        setCanWriteSettings(false);
        pick(0, NOTIFICATION);
        click(CANCEL);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        pick(0, NOTIFICATION);
        click(OK);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // Returning with RESULT_CANCELED while the right is still refused stops the flow before
        // any storage request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.pump();
        assertNull("still may not write settings", shadowOf(activity).getLastRequestedPermission());

        setCanWriteSettings(true);
        // Once settings may be written, a due storage rationale appears; Cancel stops before a
        // request, and OK requests with code 3, the alarm group.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(STORAGE, true);
        pick(0, ALARM);
        assertEquals(activity.getString(R.string.file_save_permission_request), rationale());
        click(CANCEL);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        pick(0, ALARM);
        click(OK);
        answerStoragePermission(3, false);

        // After the denial nothing was inserted or broadcast, and neither default sound was set.
        assertTrue(inserted.isEmpty());
        assertTrue(results.isEmpty());
        assertNull(getActualDefaultRingtoneUri(activity, TYPE_NOTIFICATION));
        assertNull(getActualDefaultRingtoneUri(activity, TYPE_ALARM));
    }

    @Test
    public void liveStreamNoStorageAndFailedInsertRefused() {
        // host() is needed because no launch has created the host yet; storage is granted in
        // advance, so each refusal shows straight away as a toast.
        shadowOf(host().app).grantPermissions(STORAGE);
        launch(-1);
        setCanWriteSettings(true);
        pick(2, ALARM);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        pick(0, NOTIFICATION);
        assertEquals("No storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        // Neither refusal broadcasts a result.
        assertTrue(results.isEmpty());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // When the provider returns null for the insert, the service broadcasts ACTION_ERROR with
        // a non-empty message and the notification sound stays unset.
        refuseInsert = true;
        pick(0, NOTIFICATION);
        assertEquals(1, results.size());
        assertEquals(SetRingtoneService.ACTION_ERROR, results.get(0).getAction());
        assertTrue(results.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).length() > 0);
        assertNull(getActualDefaultRingtoneUri(activity, TYPE_NOTIFICATION));
    }

    // ---- helpers
    private AppHost host() {
        // Created on first use so a test can reach the app before launching; relaunch clears it to
        // get a new one.
        return host != null ? host : (host = new AppHost());
    }

    /** autoPlay -1: none. Records SetRingtoneService's answers. */
    private void launch(int autoPlay) {
        // Each launch registers its own receiver on the current host's app, so results also
        // collects broadcasts after a relaunch.
        activity = host().launch(new Intent(host.app, Audio495452.class).putExtra("AutoPlayTrack", autoPlay));
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    private interface Edit {
        /**
         * Lets edit lambdas throw the checked JSON exceptions.
         */
        void apply(JSONObject playlist, JSONArray items) throws Exception;
    }

    /** Edits the saved playlist and launches the screen again, which loads it. */
    private void relaunch(Edit edit) throws Exception {
        // Ending the screen and pumping lets its pending work run before the saved file is read;
        // clearing host makes launch build a new AppHost, whose screen loads the edited file.
        host.controller.pause().stop().destroy();
        host.pump();
        File file = new File(host.app.getFilesDir(), "Audio495452_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        edit.apply(json, json.getJSONArray("items"));
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        host = null;
        launch(-1);
    }

    private void launchWithStreamServer() throws Exception {
        // Port 0 lets the system choose a free port, read back below for the stream URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live", exchange -> {
            exchange.getResponseHeaders().add("icy-name", "Radio Sol");
            exchange.getResponseHeaders().add("icy-description", "Songs all night");
            // The stream answers with headers only; length -1 sends no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The stats page answers 404 only when page is exactly "404", otherwise 200 with the
            // page as body.
            exchange.sendResponseHeaders("404".equals(page) ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The first launch saves the playlist file that relaunch then edits to point track 2 at
        // this server.
        launch(-1);
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        relaunch((playlist, items) -> items.getJSONObject(2).put("uri", uri));
    }

    private MenuItem item(int index, int group) {
        // Builds the track's context menu as the activity does and returns the first item in the
        // group; a missing group fails the test.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackContextMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no group " + group);
    }

    private void pick(int index, int group) {
        // The activity must report the item handled before pumping runs the work it started.
        assertTrue(activity.onContextItemSelected(item(index, group)));
        host.pump();
    }

    private String shared() {
        // Consumes the next started activity, which must be a plain-text send, and returns its
        // text.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** "Track info": the progress dialog shows until the info dialog replaces it. */
    private Dialog infoAfterProgress(int index) {
        assertTrue(activity.onContextItemSelected(item(index, INFO)));
        Dialog progress = latest();
        // Before pumping, the progress dialog is the latest one and is showing; afterwards it has
        // closed.
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage().toString());
        host.pump();
        assertFalse(progress.isShowing());
        return latest();
    }

    private static Dialog latest() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Asserting it is showing catches a latest dialog that has already been dismissed.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private String rationale() {
        // The rationale dialog's text sits in android.R.id.message.
        return ((TextView) latest().findViewById(android.R.id.message)).getText().toString();
    }

    private void click(int which) {
        Dialog dialog = latest();
        // OK and CANCEL are the positive and negative button ids; the dialog must have closed
        // after the click and the pump.
        assertTrue(((AlertDialog) dialog).getButton(which).performClick());
        host.pump();
        assertFalse(dialog.isShowing());
    }

    private void setCanWriteSettings(boolean allowed) {
        // The app-op mode decides whether the app may write system settings: MODE_ALLOWED permits
        // it, MODE_ERRORED refuses it.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void answerStoragePermission(int requestCode, boolean grant) {
        // The last request must carry the expected code and ask for storage alone.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        if (grant) {
            // The grant goes in before the callback so permission checks made during it see the
            // permission.
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        host.pump();
    }

}
