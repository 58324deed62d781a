/*
 * Stand-in for org.twebrtc.FakeVideoEncoderFactory of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

/** For a side that only receives: offers the codecs of the decoder factory it is given. */
public class FakeVideoEncoderFactory implements VideoEncoderFactory {
    private final VideoDecoderFactory decoderFactory;

    public FakeVideoEncoderFactory(VideoDecoderFactory decoderFactory) {
        this.decoderFactory = decoderFactory;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return decoderFactory.getSupportedCodecs();
    }
}
