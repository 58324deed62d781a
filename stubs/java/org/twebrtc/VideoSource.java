/*
 * Stand-in for org.twebrtc.VideoSource of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/** Takes a capturer's frames, through the VideoProcessor when one is set, to its tracks. */
public class VideoSource {
    private final boolean isScreencast;
    private final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile VideoProcessor videoProcessor;
    private volatile boolean disposed;
    private final VideoSink toTracks = frame -> {
        if (!disposed) {
            for (VideoTrack track : tracks) {
                track.deliver(frame);
            }
        }
    };
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            VideoProcessor p = videoProcessor;
            if (p != null) {
                p.onCapturerStarted(success);
            }
        }

        @Override
        public void onCapturerStopped() {
            VideoProcessor p = videoProcessor;
            if (p != null) {
                p.onCapturerStopped();
            }
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            VideoProcessor p = videoProcessor;
            if (p == null) {
                toTracks.onFrame(frame);
                return;
            }
            int w = frame.getBuffer().getWidth();
            int h = frame.getBuffer().getHeight();
            // These parameters never crop, scale or drop: the frame's own size and time pass
            // through unchanged, whereas the library's source adapts each frame to its requested
            // output format first, and may drop it, before calling the processor.
            p.onFrameCaptured(frame, new VideoProcessor.FrameAdaptationParameters(
                    0, 0, w, h, w, h, frame.getTimestampNs(), false));
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void setVideoProcessor(VideoProcessor processor) {
        videoProcessor = processor;
        if (processor != null) {
            processor.setSink(toTracks);
        }
    }

    public void dispose() {
        disposed = true;
        tracks.clear();
    }
}
