/*
 * Stand-in for org.twebrtc.VideoObserver of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

import java.nio.ByteBuffer;

public interface VideoObserver {
    void onSEIReceived(ByteBuffer sei);
}
