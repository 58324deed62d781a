/*
 * Receives video frames through the WebRTC EglRenderer and draws them, through an EGL surface,
 * into a SurfaceTexture built on the caller's GL texture. Frame arrival only sets a flag, and the
 * GL thread later calls updateTexture to latch the newest image into that texture. The
 * SurfaceTexture's buffer size follows each frame's rotated resolution.
 */
package com.tencent.tcr.ar.renderer;

import android.graphics.SurfaceTexture;
import android.util.Log;

import com.tencent.tcr.ar.TcrArSession;

import org.twebrtc.EglBase;
import org.twebrtc.EglRenderer;
import org.twebrtc.GlRectDrawer;
import org.twebrtc.VideoFrame;

public class TextureEglRenderer extends EglRenderer implements SurfaceTexture.OnFrameAvailableListener  {
    private static final String TAG = "OpenXrEglRenderer";

    public final SurfaceTexture surfaceTexture;

    /**
     * Guards frameWidth and frameHeight; frameAvailable is guarded by the instance monitor
     * instead.
     */
    public final Object frameLock = new Object();
    public int frameWidth;
    public int frameHeight;
    public boolean frameAvailable = false;

    @Override
    public void onFrame(VideoFrame frame) {
        synchronized (frameLock) {
            // The buffer is resized only when the rotated size changes. For example, a 1280x720
            // stream rotated 90 degrees sets a 720x1280 buffer once.
            if (frameWidth != frame.getRotatedWidth() || frameHeight != frame.getRotatedHeight()) {
                Log.i(TAG,"Reporting frame resolution changed to "
                        + frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight() + " with rotation "
                        + frame.getRotation());
                frameWidth = frame.getRotatedWidth();
                frameHeight = frame.getRotatedHeight();
                surfaceTexture.setDefaultBufferSize(frameWidth, frameHeight);
            }
        }

        super.onFrame(frame);
    }

    public TextureEglRenderer(TcrArSession tcrArSession, int textureId) {
        super("OpenXrTextureEglRenderer");
        Log.i(TAG,"OpenXrTextureEglRenderer textureId:" + textureId);
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);


        // 先 createEglSurface() 再 initRenderer()
        createEglSurface(surfaceTexture);
        initRenderer(tcrArSession);

        synchronized (frameLock) {
            frameWidth = 0;
            frameHeight = 0;
        }
    }

    public final void initRenderer(TcrArSession tcrArSession) {
        Log.i(TAG,"initRenderer()");

        // Shares tcrSession's EGL context and draws each frame with a plain rectangle drawer in
        // RGBA.
        init(tcrArSession.getEglBaseContext(), EglBase.CONFIG_RGBA, new GlRectDrawer());
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            frameAvailable = true;
        }
    }

    public boolean updateTexture() {
        boolean isFrameAvailable  = false;
        synchronized (this) {
            if (frameAvailable) {
                // updateTexImage has to run on the thread whose GL context owns the texture, so it
                // is deferred to this call rather than done in onFrameAvailable. Several frames
                // that arrive between calls are latched once, to the newest.
                surfaceTexture.updateTexImage();
                frameAvailable = false;
                isFrameAvailable = true;
            }
        }
        return isFrameAvailable;
    }
}
