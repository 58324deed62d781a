/*
 * Stand-in for org.twebrtc.Camera1Enumerator of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }
}
