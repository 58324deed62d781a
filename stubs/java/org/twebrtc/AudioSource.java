/*
 * Stand-in for org.twebrtc.AudioSource of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

public class AudioSource {
    private boolean disposed;

    AudioSource() {
    }

    public void dispose() {
        disposed = true;
    }
}
