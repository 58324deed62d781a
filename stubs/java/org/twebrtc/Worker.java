/*
 * Stand-in for the WebRTC fork org.twebrtc (stubs/, see README): not a class of the library. The
 * stand-in's own threads: callbacks are posted here, never run inside the call that causes them.
 */
package org.twebrtc;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** One daemon thread that runs posted tasks in order; tasks posted after {@link #quit()} are dropped. */
final class Worker {
    private final ScheduledExecutorService executor;
    private volatile boolean quit;

    Worker(final String name) {
        executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    void post(Runnable task) {
        postDelayed(task, 0);
    }

    void postDelayed(Runnable task, long delayMs) {
        if (quit) {
            return;
        }
        try {
            executor.schedule(() -> {
                if (!quit) {
                    task.run();
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            // Rejected after quit: dropped like any late task.
        }
    }

    boolean isQuit() {
        return quit;
    }

    void quit() {
        quit = true;
        executor.shutdown();
    }
}
