/*
 * Stand-in for org.twebrtc.VideoDecoder of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

import java.nio.ByteBuffer;

public interface VideoDecoder {
    class Settings {
        public final int numberOfCores;
        public final int width;
        public final int height;

        public Settings(int numberOfCores, int width, int height) {
            this.numberOfCores = numberOfCores;
            this.width = width;
            this.height = height;
        }
    }

    class DecodeInfo {
        public final boolean isMissingFrames;
        public final long renderTimeMs;

        public DecodeInfo(boolean isMissingFrames, long renderTimeMs) {
            this.isMissingFrames = isMissingFrames;
            this.renderTimeMs = renderTimeMs;
        }
    }

    interface Callback {
        void onDecodedFrame(VideoFrame frame, Integer decodeTimeMs, Integer qp);
    }

    interface DecoderObserver {
        void onCreateSuccess(boolean isHardwareDecoder);

        void onDecodeError(boolean isHardwareDecoder, VideoCodecStatus status);
    }

    VideoCodecStatus initDecode(Settings settings, Callback decodeCallback);

    VideoCodecStatus release();

    VideoCodecStatus decode(EncodedImage frame, DecodeInfo info);

    boolean getPrefersLateDecoding();

    String getImplementationName();

    void onDecodeError(VideoCodecStatus status);

    void onSEIData(ByteBuffer data);

    void setDecoderObserver(DecoderObserver observer);
}
