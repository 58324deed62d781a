/*
 * Stand-in for org.twebrtc.VideoEncoder of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

/** No encoding here; only the fork's observer type of the encoder. */
public interface VideoEncoder {
    interface EncoderObserver {
        void onCreateSuccess(boolean isHardwareEncoder);

        void onCreateFailed();

        void onInitResult(boolean isHardwareEncoder, VideoCodecStatus status);
    }
}
