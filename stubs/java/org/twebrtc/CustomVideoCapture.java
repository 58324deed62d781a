/*
 * Stand-in for org.twebrtc.CustomVideoCapture of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

import android.graphics.Matrix;

/** Frames come only from sendCustomTexture, one plain frame of the given size each. */
public class CustomVideoCapture extends FrameCapturer {
    public CustomVideoCapture() {
        super("CustomVideoCapture", false);
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /** False when capture isn't started. */
    public boolean sendCustomTexture(int textureId, long timestampNs, boolean isOES,
                                     Matrix transformMatrix, int width, int height) {
        if (!isCapturing()) {
            return false;
        }
        postFrame(width, height, timestampNs);
        return true;
    }
}
