package com.torvevio.libye.elynaapp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every interval ms while blinking; the caller posts runnable
 * and sets blinking to start, and removes runnable and clears blinking to stop.
 */
public class ProgressBlinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    int interval = 500;
    boolean blinking;

    public ProgressBlinker(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                tick.run();
                if (blinking) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
