/*
 * Stand-in for org.twebrtc.EncodedImage of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

import java.nio.ByteBuffer;

/** An encoded frame as handed to a decoder: for the stand-in, the picture bytes of a video frame. */
public class EncodedImage {
    public final ByteBuffer buffer;
    public final int encodedWidth;
    public final int encodedHeight;
    public final long captureTimeNs;
    public final int rotation;

    EncodedImage(ByteBuffer buffer, int encodedWidth, int encodedHeight, long captureTimeNs,
                 int rotation) {
        this.buffer = buffer;
        this.encodedWidth = encodedWidth;
        this.encodedHeight = encodedHeight;
        this.captureTimeNs = captureTimeNs;
        this.rotation = rotation;
    }
}
