/*
 * Renders WebRTC frames to a view Surface, either directly or through a SuperResolution object.
 * When enabled, the EGL surface is created on the object's surfaceTexture, and its outputStream,
 * when present, receives the view Surface. When disabled, the EGL surface is created on the view
 * Surface itself. surfaceCreated, setEnabled, onFrame and surfaceDestroyed share the enabled flag,
 * the current Surface and the frame sizes. Frame sizes from onFrame decide the surfaceTexture
 * buffer size.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.impl.SuperResolution;

import java.util.concurrent.CountDownLatch;

import org.twebrtc.SurfaceEglRenderer;
import org.twebrtc.ThreadUtils;
import org.twebrtc.VideoFrame;

public class MonetSurfaceEglRenderer extends SurfaceEglRenderer {

    private static final String TAG = "SurfaceEglRendererWithMonet";
    private final Context context;

    /**
     * Non-null only between an enabled applyEnabled and the next disable or surfaceDestroyed;
     * onFrame uses null to skip resizing.
     */
    private SuperResolution monetHolder;
    private Surface surface;
    private boolean enabled;
    /**
     * Rotated size of the latest frame; both stay 0 until the first onFrame call.
     */
    private int width;
    private int height;
    /**
     * Size from the previous onFrame that had a live monetHolder, compared against width and
     * height to detect a resolution change.
     */
    private int lastWidth;
    private int lastHeight;

    public MonetSurfaceEglRenderer(String name, Context context) {
        super(name);
        this.context = context;
    }

    /**
     * Runs only with a non-null surface, either from surfaceCreated or from setEnabled after the
     * old EGL surface is released, so createEglSurface never gets a null view Surface here.
     */
    private void applyEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            monetHolder = new SuperResolution();
            monetHolder.start(this.context);

            // Opaque black while drawing into the surfaceTexture; the disabled branch sets alpha
            // back to 0.
            setGlClearColorValue(0, 0, 0, 1);

            // Uses the size last seen by onFrame, which is 0 x 0 before any frame; the first frame
            // then differs from lastWidth and lastHeight and triggers the resize in onFrame.
            monetHolder.surfaceTexture.setDefaultBufferSize(width, height);
            monetHolder.surfaceTexture.width(width);
            monetHolder.surfaceTexture.height(height);
            createEglSurface(monetHolder.surfaceTexture);
            // With no outputStream, the view Surface is not handed on from here.
            if (monetHolder.outputStream != null) {
                monetHolder.outputStream.updateSurface(surface);
            }
        } else {
            if (monetHolder != null) {
                monetHolder.release();
                monetHolder = null;
            }
            setGlClearColorValue(0, 0, 0, 0);
            createEglSurface(surface);
        }
    }

    /**
     * Without a surface, only the flag is stored, and surfaceCreated applies it. On a mode change,
     * this blocks until the render thread has released the current EGL surface; the same mode is
     * left as it is.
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
            // Waiting ensures createEglSurface in applyEnabled does not run while the previous EGL
            // surface still exists.
            ThreadUtils.awaitUninterruptibly(countDownLatch);
            applyEnabled(enabled);
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        width = frame.getRotatedWidth();
        height = frame.getRotatedHeight();
        super.onFrame(frame);
        // Returns before updating lastWidth and lastHeight, so sizes seen while disabled do not
        // become the comparison baseline.
        if (monetHolder == null) {
            return;
        }
        // Example: frames at 1280 x 720 and then 1920 x 1080 resize once at the switch, and
        // further 1920 x 1080 frames leave the buffer alone.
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
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder.getSurface();
        applyEnabled(enabled);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the SuperResolution object before the base class tears down, and clearing
        // surface makes later setEnabled calls only store the flag.
        if (monetHolder != null) {
            monetHolder.release();
            monetHolder = null;
        }
        surface = null;

        super.surfaceDestroyed(holder);
    }
}
