/*
 * Stand-in for com.tencent.monet.api.outputstream.RenderFrameListener of the super-resolution SDK
 * (stubs/, see README), written from this project's callers; not the SDK's code.
 */
package com.tencent.monet.api.outputstream;

public interface RenderFrameListener {
    void onFrameRendered();
}
