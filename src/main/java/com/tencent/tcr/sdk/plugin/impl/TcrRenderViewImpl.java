/*
 * Hosts the video render view for a session, picking a SurfaceVideoView or a TextureVideoView by
 * type and routing every rendering setting to whichever one was built. The constructor wires the
 * view to the session's EGL context and a RendererEventHandler, adds a debug panel, then reapplies
 * the scale type and rotation held in the ViewPort singleton, which the setters also write back
 * to. Window attach and detach start and stop ActivityMonitor. Release tears down the view and
 * then detaches the handler.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.view.TcrRenderView;
import com.tencent.tcr.sdk.hide.ViewPort;
import com.tencent.tcr.sdk.plugin.debug.DebugViewManager;
import com.tencent.tcr.sdk.plugin.manager.ActivityMonitor;
import com.tencent.tcr.sdk.plugin.webrtc.PerfValueCollector;
import com.tencent.tcr.sdk.plugin.webrtc.SurfaceVideoView;
import com.tencent.tcr.sdk.plugin.webrtc.TextureVideoView;
import com.tencent.tcr.utils.SystemUtil;

import org.twebrtc.EglRenderer;
import org.twebrtc.VideoSink;

public class TcrRenderViewImpl extends TcrRenderView {
    private static final String TAG = "TcrRenderView";
    private final RendererEventHandler mRendererEventHandler;

    public TcrRenderViewImpl(Context context, TcrRenderViewType type, TcrSession session) {
        super(context, type, session);
        // A session that was not created as a TcrSessionImpl fails this cast with a
        // ClassCastException.
        TcrSessionImpl sessionImpl = (TcrSessionImpl) session;
        mRendererEventHandler = new RendererEventHandler(this, sessionImpl);

        if (mTcrRenderViewType == TcrRenderViewType.SURFACE) {
            ((SurfaceVideoView) mRenderView).init(sessionImpl.getEglBaseContext(), mRendererEventHandler);
        } else {
            ((TextureVideoView) mRenderView).init(sessionImpl.getEglBaseContext(), mRendererEventHandler);
        }

        initDebugView(context);

        // A new view picks up the scale type and rotation last stored in ViewPort, so these
        // settings carry over when the view is recreated.
        setVideoScaleType(ViewPort.getInstance().getScaleType());
        setVideoRotation(ViewPort.getInstance().getVideoRotation());
    }

    /**
     * Every render view builds its own panel and registers it with the debug view manager. The
     * panel's starting visibility follows the global debug flag.
     */
    private void initDebugView(Context context) {
        final DebugViewManager.Debugpanel debugPanel = new DebugViewManager.Debugpanel(context);
        addView(debugPanel);
        DebugViewManager.getInstance().setDebugView(debugPanel);
        debugPanel.setVisibility(DebugViewManager.isDebugViewEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    public View createRenderView(TcrRenderViewType type) {
        if (type == TcrRenderViewType.SURFACE) {
            return new SurfaceVideoView(getContext());
        } else {
            return new TextureVideoView(getContext());
        }
    }

    public Observer getObserver() {
        return mObserver;
    }

    public VideoSink getVideoSink() {
        // Both view classes are cast to VideoSink here, so the render view can be handed frames as
        // a sink.
        return (VideoSink) mRenderView;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The activity found for this view is monitored and marked foreground. If none is found,
        // only an error is logged and monitoring is not started.
        Activity activity = SystemUtil.getActivityFor(this);
        if (activity != null) {
            ActivityMonitor.getInstance().startMonitoring(activity);
            ActivityMonitor.getInstance().setForeground(true);
        } else {
            LogUtils.e(TAG, "onAttachedToWindow() but activity=null");
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ActivityMonitor.getInstance().stopMonitoring();
    }

    @Override
    public void release() {
        LogUtils.d(TAG, "release " + this);
        if (mTcrRenderViewType == TcrRenderViewType.SURFACE) {
            ((SurfaceVideoView) mRenderView).release();
        } else {
            ((TextureVideoView) mRenderView).release();
        }
        mRendererEventHandler.detach();
    }

    /**
     * Delegates to the built view's resetState; no ViewPort or debug state changes here.
     */
    public void resetState() {
        if (mTcrRenderViewType == TcrRenderViewType.SURFACE) {
            ((SurfaceVideoView) mRenderView).resetState();
        } else {
            ((TextureVideoView) mRenderView).resetState();
        }
    }

    @Override
    public void setDisplayDebugView(boolean display) {
        DebugViewManager.getInstance().setDebugViewVisible(display);
    }

    @Override
    public void setEnableSuperResolution(boolean enabled) {
        // Below API 21 the call only logs a warning: neither the view nor the frame-rate collector
        // is touched.
        if (Build.VERSION.SDK_INT < 21) {
            LogUtils.w(TAG, "The minimum super resolution only support to android 21 version");
            return;
        }
        if (mTcrRenderViewType == TcrRenderViewType.SURFACE) {
            ((SurfaceVideoView) mRenderView).setEnableSuperResolution(enabled);
        } else {
            ((TextureVideoView) mRenderView).setEnableSuperResolution(enabled);
        }
        // Frame-rate collection for super resolution follows the same flag.
        PerfValueCollector.getInstance().setSrFrameRateEnabled(enabled);
    }

    @Override
    public void setVideoRotation(VideoRotation videoRotation) {
        LogUtils.i(TAG, "setVideoRotation " + videoRotation);
        ViewPort.getInstance().setVideoRotation(videoRotation);
        // Shows the rotation as a "Rotation" row in the debug panel; the view itself receives the
        // enum's integer value.
        DebugViewManager.getInstance().setInfoRow("Rotation", videoRotation.toString());
        if (mTcrRenderViewType == TcrRenderViewType.SURFACE) {
            ((SurfaceVideoView) mRenderView).setVideoRotation(videoRotation.getValue());
        } else {
            ((TextureVideoView) mRenderView).setVideoRotation(videoRotation.getValue());
        }
    }

    @Override
    public void setVideoScaleType(ScaleType type) {
        LogUtils.d(TAG, "setScalingType:" + type);
        // The type is stored in ViewPort before the switch, so an unmapped type is still recorded
        // even though the view keeps its old scaling.
        ViewPort.getInstance().setVideoScaleType(type);
        if (mTcrRenderViewType == TcrRenderViewType.SURFACE) {
            switch (type) {
                // ASPECT_FIT, ASPECT_CROP and ASPECT_FILL map to SCALE_FIT, SCALE_CROP and
                // SCALE_FILL, and the texture branch uses the same mapping. Any other type only
                // logs a warning.
                case SCALE_ASPECT_FIT:
                    ((SurfaceVideoView) mRenderView).setScaleType(EglRenderer.ScaleType.SCALE_FIT);
                    break;
                case SCALE_ASPECT_CROP:
                    ((SurfaceVideoView) mRenderView).setScaleType(EglRenderer.ScaleType.SCALE_CROP);
                    break;
                case SCALE_ASPECT_FILL:
                    ((SurfaceVideoView) mRenderView).setScaleType(EglRenderer.ScaleType.SCALE_FILL);
                    break;
                default:
                    LogUtils.w(TAG, "cannot set:" + type);
            }
        } else {
            switch (type) {
                case SCALE_ASPECT_FIT:
                    ((TextureVideoView) mRenderView).setScaleType(EglRenderer.ScaleType.SCALE_FIT);
                    break;
                case SCALE_ASPECT_CROP:
                    ((TextureVideoView) mRenderView).setScaleType(EglRenderer.ScaleType.SCALE_CROP);
                    break;
                case SCALE_ASPECT_FILL:
                    ((TextureVideoView) mRenderView).setScaleType(EglRenderer.ScaleType.SCALE_FILL);
                    break;
                default:
                    LogUtils.w(TAG, "cannot set:" + type);
            }
        }
    }
}
