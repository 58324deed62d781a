/*
 * Stand-in for org.twebrtc.audio.AudioDeviceModule of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc.audio;

public interface AudioDeviceModule {
    void release();
}
