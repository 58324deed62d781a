/*
 * Stand-in for org.twebrtc.SurfaceTextureHelper of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

import android.graphics.SurfaceTexture;

/** Holds the capture texture that capturers are given; CustomVideoCapture makes a frame of each picture posted to it. */
public class SurfaceTextureHelper {
    private final String threadName;
    private SurfaceTexture surfaceTexture;
    private boolean disposed;

    private SurfaceTextureHelper(String threadName) {
        this.threadName = threadName;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public synchronized SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null && !disposed) {
            surfaceTexture = new SurfaceTexture(false);
        }
        return surfaceTexture;
    }

    public synchronized void dispose() {
        disposed = true;
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }
}
