package com.tencent.tcr.sdk.plugin.webrtc;

import org.twebrtc.RendererCommon;
import org.twebrtc.VideoFrame;

/**
 * Shared part of SurfaceVideoView and TextureVideoView: turns frames by the set rotation and
 * reports the first frame, and each new frame size (buffer size and rotation), to the view's
 * RendererEvents; reset re-arms both.
 */
class VideoFrameReporter {

    private RendererCommon.RendererEvents events;
    private volatile int rotation;
    private boolean firstFrameReported;
    private int reportedWidth;
    private int reportedHeight;
    private int reportedRotation;

    void setEvents(RendererCommon.RendererEvents events) {
        this.events = events;
    }

    void setRotation(int degrees) {
        rotation = degrees;
    }

    synchronized void reset() {
        firstFrameReported = false;
        reportedWidth = 0;
        reportedHeight = 0;
        reportedRotation = 0;
    }

    /**
     * Returns the frame turned by the set rotation; the buffer is shared.
     */
    VideoFrame rotate(VideoFrame frame) {
        int degrees = rotation;
        if (degrees == 0) {
            return frame;
        }
        return new VideoFrame(frame.getBuffer(), (frame.getRotation() + degrees) % 360, frame.getTimestampNs());
    }

    void report(VideoFrame frame) {
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        int frameRotation = frame.getRotation();
        RendererCommon.RendererEvents target;
        boolean first;
        boolean changed;
        synchronized (this) {
            target = events;
            first = !firstFrameReported;
            firstFrameReported = true;
            changed = width != reportedWidth || height != reportedHeight || frameRotation != reportedRotation;
            reportedWidth = width;
            reportedHeight = height;
            reportedRotation = frameRotation;
        }
        if (target == null) {
            return;
        }
        if (first) {
            target.onFirstFrameRendered();
        }
        if (changed) {
            target.onFrameResolutionChanged(width, height, frameRotation);
        }
    }
}
