/*
 * Stand-in for org.twebrtc.CustomVideoCapture of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Frames come from sendCustomTexture, one plain frame of the given size each, and from each picture
 * posted to a Surface made from the capture texture, one plain frame of the capture size each.
 */
public class CustomVideoCapture extends FrameCapturer {
    private HandlerThread textureThread;

    public CustomVideoCapture() {
        super("CustomVideoCapture", false);
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        super.initialize(surfaceTextureHelper, applicationContext, capturerObserver);
        textureThread = new HandlerThread("CustomVideoCapture-texture");
        textureThread.start();
        surfaceTextureHelper.getSurfaceTexture().setOnFrameAvailableListener(
                texture -> postFrame(System.nanoTime()), new Handler(textureThread.getLooper()));
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public synchronized void dispose() {
        super.dispose();
        if (textureThread != null) {
            textureThread.quit();
        }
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
