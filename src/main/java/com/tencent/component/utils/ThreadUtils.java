/*
 * Runs work on the main thread through one static Handler bound to the main Looper: runOnUiThread
 * runs inline when already on the main thread and posts otherwise, and delayed posts can be
 * cancelled through the same Runnable.
 */
package com.tencent.component.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程工具类。
 */
public final class ThreadUtils {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private ThreadUtils() {
    }

    /**
     * 在主线程执行；已在主线程时直接执行。
     */
    public static void runOnUiThread(Runnable runnable) {
        // Running inline keeps the call synchronous on the main thread; from any other thread the
        // runnable runs later, after messages already queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        sMainHandler.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        if (runnable != null) {
            sMainHandler.removeCallbacks(runnable);
        }
    }
}
