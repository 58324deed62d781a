/*
 * Stand-in for org.twebrtc.DefaultVideoEncoderFactory of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

/** Offers H264 (high profile when asked, and baseline); the stand-in sends frames unencoded. */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    private final boolean enableH264HighProfile;
    volatile VideoEncoder.EncoderObserver encoderObserver;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
        this.enableH264HighProfile = enableH264HighProfile;
    }

    /** The int (a software-encoder switch or a key-frame interval) changes nothing here. */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      int value) {
        this(eglContext, enableIntelVp8Encoder, false);
    }

    public void setEncoderObserver(VideoEncoder.EncoderObserver observer) {
        encoderObserver = observer;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        if (enableH264HighProfile) {
            return new VideoCodecInfo[] {
                    new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(true)),
                    new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(false))};
        }
        return new VideoCodecInfo[] {new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(false))};
    }
}
