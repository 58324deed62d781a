/*
 * Stand-in for org.twebrtc.TextureBufferImpl of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

/** A captured frame "in a texture": for the stand-in, a size and a few picture bytes. */
public class TextureBufferImpl extends PlainBuffer {
    TextureBufferImpl(int width, int height, byte[] picture) {
        super(width, height, picture);
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
                                          int scaleWidth, int scaleHeight) {
        return new TextureBufferImpl(scaleWidth, scaleHeight, picture);
    }

    public VideoFrame.Buffer flipCropAndScale(boolean flipHorizontal, boolean flipVertical,
                                              int cropX, int cropY, int cropWidth, int cropHeight,
                                              int scaleWidth, int scaleHeight) {
        return new TextureBufferImpl(scaleWidth, scaleHeight, picture);
    }
}
