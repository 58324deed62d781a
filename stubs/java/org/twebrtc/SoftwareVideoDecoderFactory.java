/*
 * Stand-in for org.twebrtc.SoftwareVideoDecoderFactory of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

/** "Software" decoders: the stand-in's plain decoder, offered for H264 baseline. */
public class SoftwareVideoDecoderFactory extends VideoDecoderFactoryBase {
    public SoftwareVideoDecoderFactory() {
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        return createPlainDecoder(info, false);
    }
}
