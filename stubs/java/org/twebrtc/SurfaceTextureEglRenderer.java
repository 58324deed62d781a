/*
 * Stand-in for org.twebrtc.SurfaceTextureEglRenderer of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.concurrent.CountDownLatch;

/**
 * Binds an EglRenderer to a TextureView's texture: drawing starts when the texture appears, and
 * its destruction blocks until the surface is released.
 */
public class SurfaceTextureEglRenderer extends EglRenderer
        implements TextureView.SurfaceTextureListener {
    public SurfaceTextureEglRenderer(String name) {
        super(name);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents,
                     int[] configAttributes, RendererCommon.GlDrawer drawer) {
        super.init(sharedContext, rendererEvents, configAttributes, drawer);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        createEglSurface(surfaceTexture);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    /** Returns once the surface has been released. */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        final CountDownLatch completionLatch = new CountDownLatch(1);
        releaseEglSurface(completionLatch::countDown);
        ThreadUtils.awaitUninterruptibly(completionLatch);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
