package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.os.Handler;

/**
 * Runs a blink step every interval while running: the owner posts task once and sets running; the
 * task re-posts itself until running is cleared and its callbacks removed.
 */
public class BlinkController {
    /**
     * Handler() binds to the looper of the thread that creates the controller, so blink runs on
     * that thread.
     */
    public final Handler handler = new Handler();
    public final Runnable task;
    public long interval = 500L;
    public boolean running;

    public BlinkController(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (running) {
                    // Posts this same Runnable, so handler.removeCallbacks(task) drops the pending
                    // step. Clearing running alone still allows one more blink.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
