/*
 * Stand-in for org.twebrtc.VideoProcessor of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

public interface VideoProcessor extends CapturerObserver {
    class FrameAdaptationParameters {
        public final int cropX;
        public final int cropY;
        public final int cropWidth;
        public final int cropHeight;
        public final int scaleWidth;
        public final int scaleHeight;
        public final long timestampNs;
        public final boolean drop;

        public FrameAdaptationParameters(int cropX, int cropY, int cropWidth, int cropHeight,
                                         int scaleWidth, int scaleHeight, long timestampNs,
                                         boolean drop) {
            this.cropX = cropX;
            this.cropY = cropY;
            this.cropWidth = cropWidth;
            this.cropHeight = cropHeight;
            this.scaleWidth = scaleWidth;
            this.scaleHeight = scaleHeight;
            this.timestampNs = timestampNs;
            this.drop = drop;
        }
    }

    /**
     * Abstract here, unlike WebRTC, whose default applies the parameters and passes the adapted
     * frame to onFrameCaptured(VideoFrame).
     */
    void onFrameCaptured(VideoFrame frame, FrameAdaptationParameters parameters);

    void setSink(VideoSink sink);
}
