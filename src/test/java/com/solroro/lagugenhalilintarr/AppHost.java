/*
 * Test host that stands in for the Android system around one activity under Robolectric. The
 * constructor resets static state and registers binders. launch builds the activity and calls
 * pump, which then keeps draining the main looper, the paused AsyncTask executor and the
 * started-service queue until a pass does no work. Services are created once per class and shared
 * between binding and starting, so both routes reach the same instance. screen turns the visible
 * rows and controls into text for comparison.
 */
package com.solroro.lagugenhalilintarr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The Android host's part, for the start example and the tests. Robolectric records the services
 * the app starts or binds but runs none: this hands each to a real instance of the app's own
 * service class, runs IntentService workers and AsyncTasks, and idles the main looper until
 * nothing is left. MediaPlayer gets the media info a device's decoder would give (every source
 * plays for TRACK_MILLIS).
 */
final class AppHost {
    static final int TRACK_MILLIS = 30000;
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * AsyncTasks queue here instead of running; only runAll in pump executes them.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    // Robolectric also lists a bound intent as started; these are only ever bound
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Each delivered start gets the next id, starting at 1.
     */
    private int startId;
    ActivityController<Audio495452> controller;

    AppHost() {
        // A new host is a new process: static singletons that outlive a Robolectric test start
        // empty, so no receiver or cache map of an earlier test's services takes part
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Every data source reports a duration of TRACK_MILLIS, so a prepared player reports a
        // known length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Intent audioStart = new Intent("com.solroro.lagugenhalilintarr.audio.action.START", null, app, AudioService.class);
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        // Binders are registered before launch so the activity's bindService calls connect. onBind
        // runs once here per intent, on the shared instance.
        offerBinder(audioStart);
        offerBinder(new Intent("com.solroro.lagugenhalilintarr.audio.action.PLAY", null, app, AudioService.class));
        offerBinder(cacheBind);
        // These intents reach their service only through binding; pump discards them when
        // Robolectric also lists them as started.
        bindOnly.add(new Intent.FilterComparison(audioStart));
        bindOnly.add(new Intent.FilterComparison(cacheBind));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    private void offerBinder(Intent intent) {
        Service service = service(serviceClass(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The class is taken from the intent's component, so every intent passed here must
            // name an explicit component.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    Audio495452 launch(Intent intent) {
        // setup() drives the activity through create, start and resume and makes it visible; pump
        // then runs whatever those steps set going.
        controller = Robolectric.buildActivity(Audio495452.class, intent).setup();
        pump();
        return controller.get();
    }

    /**
     * Runs what the app set going until nothing is left: the main looper, AsyncTasks, and the
     * services started meanwhile, each IntentService to the end of its queue.
     */
    void pump() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            // runAll reports how many tasks ran, so a pass that ran none and started no service
            // ends the loop.
            busy = background.runAll() > 0;
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Even a skipped bind-only intent marks the pass busy, so the loop runs once more.
                busy = true;
                if (bindOnly.contains(new Intent.FilterComparison(started))) {
                    continue;
                }
                Service service = service(serviceClass(started));
                service.onStartCommand(started, 0, ++startId);
                if (service instanceof IntentService) {
                    // The IntentService handles intents on its own looper, read from its private
                    // field. Idling that looper runs onHandleIntent for everything queued, on this
                    // thread.
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                }
            }
        }
    }

    /**
     * What the screen shows: the toolbar title, each row, and the controls' texts.
     */
    static String screen(Audio495452 activity) {
        StringBuilder text = new StringBuilder("Title: ").append(activity.getTitle()).append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A fixed 1080x1920 layout makes the RecyclerView create its rows; only rows that fit in
        // that height are listed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            text.append("Row ").append(i + 1).append(": ").append(textOf(row, R.id.track_row_title));
            appendIfShown(text, " - ", row, R.id.track_row_description);
            appendIfShown(text, " [", row, R.id.track_row_state);
            // A row reads like "Row 1: title - description [state]", with the parts whose views
            // are hidden left out.
            text.append(row.findViewById(R.id.track_row_state).getVisibility() == View.VISIBLE ? "]\n" : "\n");
        }
        text.append("Now playing: ").append(textOf(activity.getWindow().getDecorView(), R.id.track_title))
                .append('\n').append("Time: ").append(textOf(activity.getWindow().getDecorView(), R.id.time_current))
                .append(" / ").append(textOf(activity.getWindow().getDecorView(), R.id.time_total)).append('\n');
        return text.toString();
    }

    private static void appendIfShown(StringBuilder text, String separator, View row, int id) {
        if (row.findViewById(id).getVisibility() == View.VISIBLE) {
            text.append(separator).append(textOf(row, id));
        }
    }

    private static CharSequence textOf(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
