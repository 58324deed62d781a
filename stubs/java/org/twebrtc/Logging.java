/*
 * Stand-in for org.twebrtc.Logging of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log lines of the stand-in and of its callers. They go to the injected Loggable when one is set
 * (PeerConnectionFactory.initialize), else to logcat after enableLogToDebugOutput, else to
 * java.util.logging.
 */
public class Logging {
    public enum Severity {
        LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE
    }

    private static volatile Loggable loggable;
    private static volatile Severity loggableSeverity = Severity.LS_NONE;
    private static volatile Severity debugOutputSeverity;

    private Logging() {
    }

    static void injectLoggable(Loggable injected, Severity severity) {
        loggable = injected;
        loggableSeverity = severity == null ? Severity.LS_INFO : severity;
    }

    public static void enableLogToDebugOutput(Severity severity) {
        debugOutputSeverity = severity;
    }

    public static void d(String tag, String message) {
        log(Severity.LS_INFO, tag, message);
    }

    public static void w(String tag, String message) {
        log(Severity.LS_WARNING, tag, message);
    }

    public static void e(String tag, String message) {
        log(Severity.LS_ERROR, tag, message);
    }

    /**
     * Logs the message and the stack trace as one error line here, whereas WebRTC logs the
     * message, the exception's text and its stack trace as three separate error lines.
     */
    public static void e(String tag, String message, Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        log(Severity.LS_ERROR, tag, message + "\n" + sw);
    }

    static void log(Severity severity, String tag, String message) {
        Loggable l = loggable;
        if (l != null) {
            if (severity.ordinal() >= loggableSeverity.ordinal() && severity != Severity.LS_NONE) {
                l.onLogMessage(message, severity, tag);
            }
            return;
        }
        Severity debug = debugOutputSeverity;
        if (debug != null) {
            if (severity.ordinal() >= debug.ordinal() && severity != Severity.LS_NONE) {
                int priority = severity == Severity.LS_ERROR ? android.util.Log.ERROR
                        : severity == Severity.LS_WARNING ? android.util.Log.WARN
                        : severity == Severity.LS_INFO ? android.util.Log.INFO : android.util.Log.VERBOSE;
                android.util.Log.println(priority, tag, message);
            }
            return;
        }
        Level level = severity == Severity.LS_ERROR ? Level.SEVERE
                : severity == Severity.LS_WARNING ? Level.WARNING
                : severity == Severity.LS_INFO ? Level.INFO : Level.FINE;
        Logger.getLogger("org.twebrtc.Logging").log(level, tag + ": " + message);
    }
}
