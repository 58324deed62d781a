/*
 * Does the same job as the SurfaceEglRenderer variant for a TextureView-style SurfaceTexture. It
 * creates its own Surface from the SurfaceTexture it is handed and releases that Surface when the
 * texture is destroyed. The enabled flag chooses the target. When enabled, EGL draws into the
 * SuperResolution surfaceTexture, whose outputStream gets the Surface. When disabled, EGL draws
 * into the Surface directly. onFrame keeps the surfaceTexture buffer matched to the rotated frame
 * size. setEnabled defers to onSurfaceTextureAvailable until a Surface exists.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.impl.SuperResolution;

import java.util.concurrent.CountDownLatch;

import org.twebrtc.SurfaceTextureEglRenderer;
import org.twebrtc.ThreadUtils;
import org.twebrtc.VideoFrame;

public class MonetSurfaceTextureEglRenderer extends SurfaceTextureEglRenderer {

    private static final String TAG = "SurfaceTextureEglRendererWithMonet";
    private final Context context;

    /**
     * Null whenever the mode is disabled or the texture is gone; a new instance is created and
     * started on every enable.
     */
    private SuperResolution monetHolder;
    /**
     * Owned by this class: created in onSurfaceTextureAvailable and released in
     * onSurfaceTextureDestroyed.
     */
    private Surface surface;
    private boolean enabled;
    /**
     * Latest rotated frame size from onFrame, 0 until a frame arrives; lastWidth and lastHeight
     * hold the previous size for change detection.
     */
    private int width;
    private int height;
    private int lastWidth;
    private int lastHeight;

    public MonetSurfaceTextureEglRenderer(String name, Context context) {
        super(name);
        this.context = context;
    }

    private void applyEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            monetHolder = new SuperResolution();
            monetHolder.start(this.context);

            // Clear colour is opaque black in enabled mode and transparent in disabled mode.
            setGlClearColorValue(0, 0, 0, 1);

            // Sized before createEglSurface so the EGL surface starts with the latest known frame
            // size; a 0 x 0 size before the first frame is corrected by onFrame.
            monetHolder.surfaceTexture.setDefaultBufferSize(width, height);
            monetHolder.surfaceTexture.width(width);
            monetHolder.surfaceTexture.height(height);
            createEglSurface(monetHolder.surfaceTexture);
            // A null outputStream leaves the Surface unattached to the SuperResolution output.
            if (monetHolder.outputStream != null) {
                monetHolder.outputStream.updateSurface(surface);
            }
        } else {
            if (monetHolder != null) {
                monetHolder.release();
                monetHolder = null;
            }
            setGlClearColorValue(0, 0, 0, 0);
            // Disabling releases the SuperResolution object first, then draws straight into the
            // Surface again.
            createEglSurface(surface);
        }
    }

    /**
     * Without a surface, only the flag is stored, and onSurfaceTextureAvailable applies it. On a
     * mode change, this blocks until the render thread has released the current EGL surface; the
     * same mode is left as it is.
     */
    public void setEnabled(boolean enabled) {
        if (surface == null) {
            this.enabled = enabled;
            return;
        }
        if (this.enabled != enabled) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            releaseEglSurface(new Runnable() {
                @Override
                public void run() {
                    countDownLatch.countDown();
                }
            });
            // Blocks the caller until the release callback runs, so the old and new EGL surfaces
            // never overlap.
            ThreadUtils.awaitUninterruptibly(countDownLatch);
            applyEnabled(enabled);
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        width = frame.getRotatedWidth();
        height = frame.getRotatedHeight();
        super.onFrame(frame);
        // Without a SuperResolution object there is no buffer to resize, and the last size is not
        // recorded.
        if (monetHolder == null) {
            return;
        }
        // Example: switching from 720 x 1280 to 1080 x 1920 logs and resizes once; equal sizes on
        // later frames skip this block.
        if ((width != lastWidth || height != lastHeight) && monetHolder.surfaceTexture != null) {
            LogUtils.i(TAG, "update MonetSurfaceTexture buffer size w=" + width + " h=" + height);
            monetHolder.surfaceTexture.setDefaultBufferSize(width, height);
            monetHolder.surfaceTexture.width(width);
            monetHolder.surfaceTexture.height(height);
        }
        lastWidth = width;
        lastHeight = height;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A fresh Surface wraps each available texture and is then used by the current mode.
        surface = new Surface(surfaceTexture);
        applyEnabled(enabled);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (monetHolder != null) {
            monetHolder.release();
            monetHolder = null;
        }
        // Releases the Surface created in onSurfaceTextureAvailable and nulls it, so setEnabled
        // afterwards only stores the flag.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return super.onSurfaceTextureDestroyed(surfaceTexture);
    }
}
