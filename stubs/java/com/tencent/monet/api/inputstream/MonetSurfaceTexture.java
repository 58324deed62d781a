/*
 * Stand-in for com.tencent.monet.api.inputstream.MonetSurfaceTexture of the super-resolution SDK
 * (stubs/, see README), written from this project's callers; not the SDK's code.
 */
package com.tencent.monet.api.inputstream;

import android.graphics.SurfaceTexture;

/** The input texture (detached mode), with the frame size the caller gives it. */
public class MonetSurfaceTexture extends SurfaceTexture {
    private volatile int width;
    private volatile int height;

    public MonetSurfaceTexture() {
        super(false);
    }

    public void width(int width) {
        this.width = width;
    }

    public void height(int height) {
        this.height = height;
    }
}
