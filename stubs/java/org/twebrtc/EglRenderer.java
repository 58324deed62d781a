/*
 * Stand-in for org.twebrtc.EglRenderer of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Draws no pixels. It keeps the surface it is given (also one given before init), and on its own
 * thread posts each frame to it as an untouched buffer (as a swap does, so a SurfaceTexture behind
 * it sees the frame arrive). A release callback always runs. Under Robolectric's native graphics a
 * Surface made for a SurfaceTexture is never valid: the frame then goes to the texture as its buffer
 * queue tells it on a device.
 */
public class EglRenderer implements VideoSink {
    public enum ScaleType {
        SCALE_FIT, SCALE_CROP, SCALE_FILL
    }

    protected final String name;
    private final Object lock = new Object();
    private Worker renderThread;
    private RendererCommon.GlDrawer drawer;
    private Surface surface;
    /** The Surface made here for a SurfaceTexture; released when the texture is let go. */
    private Surface ownSurface;
    private SurfaceTexture texture;
    private final float[] clearColor = new float[4];
    private ScaleType scaleType = ScaleType.SCALE_FIT;

    public EglRenderer(String name) {
        this.name = name;
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes,
                     RendererCommon.GlDrawer drawer) {
        init(sharedContext, null, configAttributes, drawer);
    }

    void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events,
              int[] configAttributes, RendererCommon.GlDrawer drawer) {
        synchronized (lock) {
            if (renderThread != null) {
                throw new IllegalStateException(name + " Already initialized");
            }
            renderThread = new Worker(name + "EglRenderer");
            this.drawer = drawer;
        }
    }

    public void createEglSurface(SurfaceTexture surfaceTexture) {
        Surface own = new Surface(surfaceTexture);
        keepSurface(own, own);
        synchronized (lock) {
            texture = surfaceTexture;
        }
    }

    public void createEglSurface(Surface surface) {
        keepSurface(surface, null);
    }

    private void keepSurface(Surface newSurface, Surface own) {
        synchronized (lock) {
            dropSurface();
            surface = newSurface;
            ownSurface = own;
        }
    }

    /** Under the lock. */
    private void dropSurface() {
        if (ownSurface != null) {
            ownSurface.release();
        }
        surface = null;
        ownSurface = null;
        texture = null;
    }

    /** Drops the surface on the render thread, then runs the callback (at once without a thread). */
    public void releaseEglSurface(final Runnable completionCallback) {
        Worker thread;
        synchronized (lock) {
            thread = renderThread;
        }
        Runnable release = () -> {
            synchronized (lock) {
                dropSurface();
            }
            completionCallback.run();
        };
        if (thread == null || thread.isQuit()) {
            release.run();
        } else {
            thread.post(release);
        }
    }

    public void release() {
        synchronized (lock) {
            if (renderThread == null) {
                return;
            }
            renderThread.quit();
            renderThread = null;
            if (drawer != null) {
                drawer.release();
                drawer = null;
            }
            dropSurface();
        }
    }

    public void setGlClearColorValue(float r, float g, float b, float a) {
        synchronized (lock) {
            clearColor[0] = r;
            clearColor[1] = g;
            clearColor[2] = b;
            clearColor[3] = a;
        }
    }

    /** Kept; with nothing drawn it changes no pixel. */
    public void setScaleType(ScaleType scaleType) {
        synchronized (lock) {
            this.scaleType = scaleType;
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        synchronized (lock) {
            if (renderThread == null) {
                return;
            }
            renderThread.post(this::render);
        }
    }

    private void render() {
        synchronized (lock) {
            if (surface != null && !surface.isValid() && texture != null) {
                try {
                    Method queued = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
                    queued.setAccessible(true);
                    queued.invoke(null, new WeakReference<>(texture));
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            } else if (surface != null) {
                try {
                    Canvas canvas = surface.lockCanvas(null);
                    surface.unlockCanvasAndPost(canvas);
                } catch (RuntimeException ex) {
                    // A surface that went away meanwhile: the frame is dropped, as by EGL.
                }
            }
        }
    }
}
