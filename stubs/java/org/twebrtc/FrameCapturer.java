/*
 * Stand-in for the WebRTC fork org.twebrtc (stubs/, see README): not a class of the library. The
 * capturers' common part: plain frames at the asked size and rate, on the capturer's own thread.
 */
package org.twebrtc;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

abstract class FrameCapturer implements VideoCapturer {
    private final String name;
    private final boolean periodic;
    private Worker thread;
    CapturerObserver observer;
    private volatile boolean capturing;
    private int width;
    private int height;
    private int framerate;
    /** Bumped by each start, format change and stop, so the frame loop of an older one ends. */
    private int generation;
    private byte shade;

    FrameCapturer(String name, boolean periodic) {
        this.name = name;
        this.periodic = periodic;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        observer = capturerObserver;
        thread = new Worker(name);
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (thread == null) {
            throw new IllegalStateException(name + " not initialized");
        }
        capturing = true;
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        final int gen = ++generation;
        thread.post(() -> {
            observer.onCapturerStarted(true);
            scheduleFrame(gen);
        });
    }

    @Override
    public void stopCapture() throws InterruptedException {
        Worker t;
        synchronized (this) {
            if (!capturing) {
                return;
            }
            capturing = false;
            generation++;
            t = thread;
        }
        final CountDownLatch stopped = new CountDownLatch(1);
        t.post(() -> {
            observer.onCapturerStopped();
            stopped.countDown();
        });
        stopped.await(2, TimeUnit.SECONDS);
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        if (capturing) {
            final int gen = ++generation;
            thread.post(() -> scheduleFrame(gen));
        }
    }

    @Override
    public synchronized void dispose() {
        capturing = false;
        generation++;
        if (thread != null) {
            thread.quit();
        }
    }

    boolean isCapturing() {
        return capturing;
    }

    /** Runs a task on the capturer's thread (dropped before initialize or after dispose). */
    void post(Runnable task) {
        Worker t = thread;
        if (t != null) {
            t.post(task);
        }
    }

    /** Hands one frame of the given size to the observer, on the capturer's thread. */
    void postFrame(final int w, final int h, final long timestampNs) {
        if (capturing) {
            post(() -> deliver(w, h, timestampNs));
        }
    }

    /** Hands one frame of the capture size to the observer, on the capturer's thread. */
    synchronized void postFrame(long timestampNs) {
        postFrame(width, height, timestampNs);
    }

    int rotation() {
        return 0;
    }

    private void deliver(int w, int h, long timestampNs) {
        shade++;
        byte[] picture = {shade, shade, shade, (byte) 0xff};
        observer.onFrameCaptured(
                new VideoFrame(new TextureBufferImpl(w, h, picture), rotation(), timestampNs));
    }

    private void scheduleFrame(final int gen) {
        int w;
        int h;
        int fps;
        synchronized (this) {
            if (!periodic || gen != generation || !capturing) {
                return;
            }
            w = width;
            h = height;
            fps = Math.max(1, framerate);
        }
        deliver(w, h, System.nanoTime());
        thread.postDelayed(() -> scheduleFrame(gen), 1000 / fps);
    }
}
