/*
 * Stand-in for org.twebrtc.GlRectDrawer of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

/** Draws nothing: the stand-in renderers keep no GL state. */
public class GlRectDrawer implements RendererCommon.GlDrawer {
    public GlRectDrawer() {
    }

    @Override
    public void release() {
    }
}
