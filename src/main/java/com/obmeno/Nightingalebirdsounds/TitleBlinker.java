package com.obmeno.Nightingalebirdsounds;

import android.os.Handler;

/**
 * Runs a blink step every intervalMillis while running is set. The owner posts task to start it
 * and removes it from handler to stop it.
 */
public class TitleBlinker {
    public final Handler handler = new Handler();
    /**
     * volatile because running may be cleared from another thread than the handler's.
     */
    public volatile boolean running;
    public int intervalMillis = 500;
    public final Runnable task;

    public TitleBlinker(final Runnable step) {
        task = new Runnable() {
            @Override
            public void run() {
                // The step runs once more after running is cleared. Only the re-post is skipped.
                step.run();
                if (running)
                    handler.postDelayed(this, intervalMillis);
            }
        };
    }
}
