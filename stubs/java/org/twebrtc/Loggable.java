/*
 * Stand-in for org.twebrtc.Loggable of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
