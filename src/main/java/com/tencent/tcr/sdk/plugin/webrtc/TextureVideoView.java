package com.tencent.tcr.sdk.plugin.webrtc;

import android.content.Context;
import android.view.TextureView;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.hide.ViewPort;

import org.twebrtc.EglBase;
import org.twebrtc.EglRenderer;
import org.twebrtc.GlRectDrawer;
import org.twebrtc.RendererCommon;
import org.twebrtc.VideoFrame;
import org.twebrtc.VideoSink;

/**
 * TextureView that renders the remote video through a MonetSurfaceTextureEglRenderer. Same
 * behaviour as SurfaceVideoView.
 */
public class TextureVideoView extends TextureView implements VideoSink {
    private static final String TAG = "TextureVideoView";

    private final MonetSurfaceTextureEglRenderer renderer;
    private final VideoFrameReporter reporter = new VideoFrameReporter();

    public TextureVideoView(Context context) {
        super(context);
        renderer = new MonetSurfaceTextureEglRenderer(TAG, context);
        setSurfaceTextureListener(renderer);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        reporter.setEvents(events);
        // The view reports the first frame and the frame size itself, so that resetState can
        // re-arm them.
        renderer.init(sharedContext, null, EglBase.CONFIG_PLAIN, new GlRectDrawer());
    }

    public void release() {
        LogUtils.d(TAG, "release()");
        renderer.release();
    }

    /**
     * Re-arms the first-frame and frame-size reports, e.g. for a new connection.
     */
    public void resetState() {
        reporter.reset();
    }

    public void setEnableSuperResolution(boolean enabled) {
        renderer.setEnabled(enabled);
    }

    public void setVideoRotation(int degrees) {
        reporter.setRotation(degrees);
    }

    public void setScaleType(EglRenderer.ScaleType scaleType) {
        renderer.setScaleType(scaleType);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        VideoFrame rotated = reporter.rotate(frame);
        renderer.onFrame(rotated);
        reporter.report(rotated);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ViewPort.getInstance().setViewSize(w, h);
    }
}
