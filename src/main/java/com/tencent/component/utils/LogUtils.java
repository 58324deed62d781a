/*
 * Sends log lines, by Log priority, to an installed LogProxy or, when none is set, straight to
 * logcat. Every level method funnels into one private println that folds an optional Throwable's
 * stack trace into the message. The proxy lives in a volatile static field that each call reads
 * once, so a proxy set from another thread applies from the next line on without locking.
 */
package com.tencent.component.utils;

import android.util.Log;

/**
 * 日志工具类。日志交给设置的 {@link LogProxy}，未设置时直接写入 logcat。
 */
public final class LogUtils {

    /**
     * 日志代理，priority 取 {@link Log} 的常量。
     */
    public interface LogProxy {

        void println(int priority, String tag, String msg);

        void flush();
    }

    private static volatile LogProxy sProxy;

    private LogUtils() {
    }

    public static void setProxy(LogProxy proxy) {
        sProxy = proxy;
    }

    public static void flush() {
        // Read into a local once, so a concurrent setProxy(null) between the null check and the
        // call cannot cause a NullPointerException.
        LogProxy proxy = sProxy;
        if (proxy != null) {
            proxy.flush();
        }
    }

    public static void v(String tag, String msg) {
        println(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        println(Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        println(Log.DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        println(Log.INFO, tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        println(Log.INFO, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        println(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, Throwable tr) {
        println(Log.WARN, tag, null, tr);
    }

    public static void e(String tag, String msg) {
        println(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        println(Log.ERROR, tag, msg, tr);
    }

    private static void println(int priority, String tag, String msg, Throwable tr) {
        if (tr != null) {
            // Example: message "failed" with an exception becomes "failed\n" followed by the stack
            // trace; with a null message only the trace is logged.
            msg = (msg == null ? "" : msg + '\n') + Log.getStackTraceString(tr);
        }
        // With neither a message nor a Throwable an empty line is still logged, so the proxy and
        // logcat always receive a non-null message.
        if (msg == null) {
            msg = "";
        }
        LogProxy proxy = sProxy;
        if (proxy != null) {
            proxy.println(priority, tag, msg);
        } else {
            Log.println(priority, tag, msg);
        }
    }
}
