/*
 * Builds an Intent for Audio495452 inside a fresh AppHost, optionally adds an integer
 * AutoPlayTrack extra, then prints what AppHost.screen renders from the launch.
 */
package com.solroro.lagugenhalilintarr;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the playlist screen under Robolectric, the app's Android host here, and
 * prints what it shows. Run it with `mvn -q test -Dtest=StartApp` (add -DAutoPlayTrack=N to start
 * track N).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppHost host = new AppHost();
        Intent intent = new Intent(host.app, Audio495452.class);
        String autoPlay = System.getProperty("AutoPlayTrack");
        if (autoPlay != null) {
            // A non-numeric value such as "abc" makes parseInt throw, failing the test before
            // anything launches.
            intent.putExtra("AutoPlayTrack", Integer.parseInt(autoPlay));
        }
        // Uses print, not println, so no trailing newline is added.
        System.out.print(AppHost.screen(host.launch(intent)));
    }
}
