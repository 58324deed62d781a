/*
 * Holds the property key strings for SDK logging switches; TcrLogProxy reads the log-enable key
 * and hands the log-level key to LogFileWriter.
 */
package com.tencent.tcr.sdk.hide;

public class LogPropertyKeys {
    public static final String KEY_LOG_ENABLED = "log.tag.tcr.enable-log";
    public static final String KEY_LOG_LEVEL = "tcr.log-level";
    public static final String KEY_DUMP_STREAM = "log.tag.tcr.dump-stream";
    public static final String KEY_DEBUG_VIEW = "log.tag.tcr.enable-debug-view";
    public static final String KEY_REMOTE_POINTER = "log.tag.tcr.enable-remote-pointer";
}
