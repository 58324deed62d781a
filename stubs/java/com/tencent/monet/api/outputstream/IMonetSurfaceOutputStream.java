/*
 * Stand-in for com.tencent.monet.api.outputstream.IMonetSurfaceOutputStream of the super-resolution SDK
 * (stubs/, see README), written from this project's callers; not the SDK's code.
 */
package com.tencent.monet.api.outputstream;

import android.view.Surface;

public interface IMonetSurfaceOutputStream {
    /** null detaches the output. */
    void updateSurface(Surface surface);

    void setFrameRenderedListener(RenderFrameListener listener);
}
