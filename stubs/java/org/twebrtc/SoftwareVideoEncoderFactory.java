/*
 * Stand-in for org.twebrtc.SoftwareVideoEncoderFactory of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

/** Offers H264 baseline; the stand-in sends frames unencoded. */
public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    volatile VideoEncoder.EncoderObserver encoderObserver;

    public SoftwareVideoEncoderFactory() {
    }

    public void setEncoderObserver(VideoEncoder.EncoderObserver observer) {
        encoderObserver = observer;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[] {new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(false))};
    }
}
