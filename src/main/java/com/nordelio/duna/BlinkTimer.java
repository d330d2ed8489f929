package com.nordelio.duna;

import android.os.Handler;

/**
 * Runs its runnable every intervalMillis on the main thread while running is set.
 */
final class BlinkTimer {

    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
