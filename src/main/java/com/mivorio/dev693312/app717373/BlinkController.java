/*
 * Repeats an action on the main-thread style Handler loop: posting runnable runs the action, and
 * the runnable posts itself again after interval while blinking stays true. Clearing blinking ends
 * the cycle after one more run of the action.
 */
package com.mivorio.dev693312.app717373;

import android.os.Handler;

/**
 * Runs an action every interval while blinking is set; the caller posts runnable to start.
 */
final class BlinkController {
    /**
     * A Handler built with no Looper argument binds to the Looper of the constructing thread, so
     * every run happens on that thread.
     */
    final Handler handler = new Handler();
    /**
     * The delay between runs, in milliseconds.
     */
    final long interval = 500;
    boolean blinking;
    final Runnable runnable;

    BlinkController(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Checked after the action, so an action that clears blinking stops the next post.
                if (blinking)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
