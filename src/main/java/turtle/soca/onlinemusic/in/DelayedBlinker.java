/*
 * Repeats a task on the main thread every half second: the wrapping runnable runs the task and
 * then reposts itself while running is true, so the main looper carries the loop.
 */
package turtle.soca.onlinemusic.in;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis on the main thread while running is set. The owner posts
 * runnable to start it, and removes it and clears running to stop it.
 */
final class DelayedBlinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis = 500;
    final Runnable runnable;
    boolean running;

    DelayedBlinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();

                // Checked after the task, so clearing running inside the task ends the loop at
                // once.
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
