/*
 * The wrapped runnable calls blink and then reposts itself on the main looper every 500 ms.
 */
package com.solroro.lagugenhalilintarr;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given runnable every delayMillis on the main thread while running is set.
 */
public class TitleBlinker {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis = 500;
    final Runnable blinkRunnable;

    public TitleBlinker(final Runnable blink) {
        // running is checked after blink, so clearing it stops the cycle after at most one more
        // call.
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
