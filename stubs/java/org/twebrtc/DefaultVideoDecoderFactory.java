/*
 * Stand-in for org.twebrtc.DefaultVideoDecoderFactory of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

/** "Hardware" decoders: the stand-in's plain decoder, offered for H264 high and baseline. */
public class DefaultVideoDecoderFactory extends VideoDecoderFactoryBase {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        return createPlainDecoder(info, true);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[] {
                new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(true)),
                new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(false))};
    }
}
