/*
 * Implements the LogUtils log proxy for the SDK. init reads system properties to decide whether
 * local logging is on and which minimum priority applies, and sets up the shared LogFileWriter.
 * println tags each line with [TCR] and routes it. An installed TcrLogger gets lines at the five
 * standard priorities, while logcat and the file get lines only when the enable property is true.
 * Without a logger, logcat and the file get every line at or above minLevel.
 */
package com.tencent.tcr.sdk.hide;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.PropertyUtils;
import com.tencent.tcr.log.LogFileWriter;
import com.tencent.tcr.sdk.BuildConfig;
import com.tencent.tcr.sdk.api.TcrLogger;

/**
 * Sends SDK log lines to logcat, to a log file and to an optional TcrLogger. init should run
 * first; until then minLevel is 0, so every priority passes the level check.
 */
public class TcrLogProxy implements LogUtils.LogProxy {

    /**
     * This is the lowest android.util.Log priority written to logcat and the file. It is compared
     * with <=, so a priority equal to it passes.
     */
    private int        minLevel;
    /**
     * Only consulted while a TcrLogger is set; without one, local output happens regardless of
     * this flag.
     */
    private boolean    logEnabled;
    private TcrLogger tcrLogger;

    /**
     * Splits content into 4000-character pieces by recursion, because logcat truncates longer
     * entries. For example, 9000 characters print as 4000, 4000 and 1000.
     */
    private static void printChunked(final int priority, final String tag, final String content) {
        if (content.length() > 4000) {
            Log.println(priority, tag, content.substring(0, 4000));
            printChunked(priority, tag, content.substring(4000));
        } else {
            Log.println(priority, tag, content);
        }
    }

    public void init() {
        // Only the exact string true enables logging. A missing property gives null and leaves
        // logging off.
        logEnabled = "true".equals(PropertyUtils.getQuickly(LogPropertyKeys.KEY_LOG_ENABLED, null));

        // The level is read from this literal key, not from KEY_LOG_LEVEL. Any value other than V,
        // D, I, W or E, including no value, falls back to INFO.
        final String logLevel = PropertyUtils.getQuickly("log.tag.tcr.log-level", null);
        if (TextUtils.equals(logLevel, "V")) {
            minLevel = Log.VERBOSE;
        } else if (TextUtils.equals(logLevel, "D")) {
            minLevel = Log.DEBUG;
        } else if (TextUtils.equals(logLevel, "I")) {
            minLevel = Log.INFO;
        } else if (TextUtils.equals(logLevel, "W")) {
            minLevel = Log.WARN;
        } else if (TextUtils.equals(logLevel, "E")) {
            minLevel = Log.ERROR;
        } else {
            minLevel = Log.INFO;
        }

        // The writer's identifier combines the SDK version and the process id, so each process
        // gets its own identifier.
        final String appId = BuildConfig.VERSION + "_" + android.os.Process.myPid();
        LogFileWriter.getInstance().init(AppContextProvider.getContext(), "tcrlogs", appId, LogPropertyKeys.KEY_LOG_LEVEL);
    }

    public void setLogger(final TcrLogger tcrLogger) {
        this.tcrLogger = tcrLogger;
    }

    @Override
    public void flush() {
        LogFileWriter.getInstance().flushLogs();
    }

    @Override
    public void println(final int priority, final String tag, final String content) {
        // Empty or null content is dropped before any output, including output to the TcrLogger.
        if (TextUtils.isEmpty(content)) {
            return;
        }

        final String newTag = "[TCR]" + tag;
        // Local output runs when no logger is set, or when a logger is set and the enable property
        // is true.
        if (tcrLogger == null || logEnabled) {
            if (minLevel <= priority) {
                printChunked(priority, newTag, content);
                LogFileWriter.getInstance().writeLogToFile(priority, newTag, content);
            }
        }

        if (tcrLogger != null) {
            // The external logger receives lines regardless of minLevel. Priorities outside
            // VERBOSE to ERROR, such as ASSERT, are not forwarded.
            switch (priority) {
                case Log.INFO:
                    tcrLogger.i(newTag, content);
                    break;
                case Log.VERBOSE:
                    tcrLogger.v(newTag, content);
                    break;
                case Log.DEBUG:
                    tcrLogger.d(newTag, content);
                    break;
                case Log.WARN:
                    tcrLogger.w(newTag, content);
                    break;
                case Log.ERROR:
                    tcrLogger.e(newTag, content);
                    break;
                default:
                    break;
            }
        }
    }
}
