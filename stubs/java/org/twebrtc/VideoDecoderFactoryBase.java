/*
 * Stand-in for org.twebrtc.VideoDecoderFactoryBase of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

public abstract class VideoDecoderFactoryBase implements VideoDecoderFactory {
    protected VideoDecoder.DecoderObserver decoderObserver;
    protected VideoObserver videoObserver;

    public void setVideoObserver(VideoObserver videoObserver) {
        this.videoObserver = videoObserver;
    }

    public void setDecoderObserver(VideoDecoder.DecoderObserver decoderObserver) {
        this.decoderObserver = decoderObserver;
    }

    @Override
    public abstract VideoDecoder createDecoder(VideoCodecInfo info);

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[] {new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(false))};
    }

    /** A stand-in decoder wired to this factory's observers. */
    VideoDecoder createPlainDecoder(VideoCodecInfo info, boolean hardware) {
        PlainVideoDecoder decoder = new PlainVideoDecoder(info, hardware);
        decoder.setDecoderObserver(decoderObserver);
        if (decoderObserver != null) {
            decoderObserver.onCreateSuccess(hardware);
        }
        return decoder;
    }
}
