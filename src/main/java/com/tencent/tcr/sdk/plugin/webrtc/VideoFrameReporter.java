package com.tencent.tcr.sdk.plugin.webrtc;

import org.twebrtc.RendererCommon;
import org.twebrtc.VideoFrame;

/**
 * Shared part of SurfaceVideoView and TextureVideoView: turns frames by the set rotation and
 * reports the first frame and each new frame size once to the view's RendererEvents until reset.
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
        onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
        onFirstFrameRendered();
    }

    void onFirstFrameRendered() {
        RendererCommon.RendererEvents target;
        synchronized (this) {
            if (firstFrameReported) {
                return;
            }
            firstFrameReported = true;
            target = events;
        }
        if (target != null) {
            target.onFirstFrameRendered();
        }
    }

    void onFrameResolutionChanged(int width, int height, int frameRotation) {
        RendererCommon.RendererEvents target;
        synchronized (this) {
            if (width == reportedWidth && height == reportedHeight && frameRotation == reportedRotation) {
                return;
            }
            reportedWidth = width;
            reportedHeight = height;
            reportedRotation = frameRotation;
            target = events;
        }
        if (target != null) {
            target.onFrameResolutionChanged(width, height, frameRotation);
        }
    }
}
