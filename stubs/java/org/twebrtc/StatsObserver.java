/*
 * Stand-in for org.twebrtc.StatsObserver of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
