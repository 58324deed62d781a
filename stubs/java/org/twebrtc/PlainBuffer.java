/*
 * Stand-in for the WebRTC fork org.twebrtc (stubs/, see README): not a class of the library. The
 * frame buffer of the stand-in: a size and a few picture bytes (such as one RGBA colour).
 */
package org.twebrtc;

class PlainBuffer implements VideoFrame.Buffer {
    final int width;
    final int height;
    final byte[] picture;

    PlainBuffer(int width, int height, byte[] picture) {
        this.width = width;
        this.height = height;
        this.picture = picture;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
                                          int scaleWidth, int scaleHeight) {
        return new PlainBuffer(scaleWidth, scaleHeight, picture);
    }

    /** The picture bytes of any buffer: those of a stand-in buffer, else one black pixel. */
    static byte[] pictureOf(VideoFrame.Buffer buffer) {
        return buffer instanceof PlainBuffer ? ((PlainBuffer) buffer).picture : new byte[4];
    }
}
