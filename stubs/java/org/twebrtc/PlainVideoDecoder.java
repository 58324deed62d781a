/*
 * Stand-in for the WebRTC fork org.twebrtc (stubs/, see README): not a class of the library. The
 * stand-in's decoder: an "encoded" frame is the picture bytes of a transport video frame.
 */
package org.twebrtc;

import java.nio.ByteBuffer;

/**
 * Turns each encoded frame's bytes into the picture of a decoded frame at the encoded size,
 * rotation and capture time, so no codec runs; decoding before initDecode or after release reports
 * an error.
 */
class PlainVideoDecoder implements VideoDecoder {
    private final VideoCodecInfo info;
    private final boolean hardware;
    private DecoderObserver decoderObserver;
    private Callback callback;

    PlainVideoDecoder(VideoCodecInfo info, boolean hardware) {
        this.info = info;
        this.hardware = hardware;
    }

    @Override
    public VideoCodecStatus initDecode(Settings settings, Callback decodeCallback) {
        callback = decodeCallback;
        return VideoCodecStatus.OK;
    }

    @Override
    public VideoCodecStatus release() {
        callback = null;
        return VideoCodecStatus.OK;
    }

    @Override
    public VideoCodecStatus decode(EncodedImage frame, DecodeInfo decodeInfo) {
        Callback c = callback;
        if (c == null) {
            onDecodeError(VideoCodecStatus.ERROR);
            return VideoCodecStatus.ERROR;
        }
        ByteBuffer b = frame.buffer.duplicate();
        byte[] picture = new byte[b.remaining()];
        b.get(picture);
        c.onDecodedFrame(new VideoFrame(new PlainBuffer(frame.encodedWidth, frame.encodedHeight,
                picture), frame.rotation, frame.captureTimeNs), 0, null);
        return VideoCodecStatus.OK;
    }

    @Override
    public boolean getPrefersLateDecoding() {
        return true;
    }

    @Override
    public String getImplementationName() {
        return "StandInDecoder(" + info.name + ")";
    }

    @Override
    public void onDecodeError(VideoCodecStatus status) {
        if (decoderObserver != null) {
            decoderObserver.onDecodeError(hardware, status);
        }
    }

    @Override
    public void onSEIData(ByteBuffer data) {
    }

    @Override
    public void setDecoderObserver(DecoderObserver observer) {
        decoderObserver = observer;
    }
}
