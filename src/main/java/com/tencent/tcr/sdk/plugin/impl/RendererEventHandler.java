/*
 * Connects video rendering events to the session. It forwards first-frame and resolution
 * callbacks, records first-frame timing once per handler, and stops the session through doStop if
 * no frame arrives within the session's connect timeout. The connect handler, the reconnect and
 * close handlers, onFirstFrameRendered and detach all post or remove the same Runnable instance,
 * so removal always matches what was posted.
 */
package com.tencent.tcr.sdk.plugin.impl;

import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.ThreadUtils;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.view.TcrRenderView;
import com.tencent.tcr.sdk.plugin.manager.GameStopTracker;
import com.tencent.tcr.sdk.plugin.manager.LowFpsDetector;
import com.tencent.tcr.sdk.plugin.manager.MetricsReporter;

import org.twebrtc.RendererCommon;

/**
 * Arms a first-frame timeout when the session connects and clears it on the first frame, on
 * reconnecting, on close or on detach. The constructor registers this as a session observer, and
 * detach removes it.
 */
class RendererEventHandler implements RendererCommon.RendererEvents, TcrSession.Observer {
    private static final String LOG_TAG = "RendererEventHandler";

    private final TcrRenderViewImpl renderView;
    private final TcrSessionImpl session;
    /**
     * Read once in the constructor; later changes to the session's timeout don't affect this
     * handler.
     */
    private final long connectTimeoutMillis;

    private boolean firstFramePending = true;

    /**
     * Sets the stop reason before calling doStop, so the stop is attributed to a first-frame
     * timeout; the timeout value is included in the stop message.
     */
    private final Runnable firstFrameTimeoutTask = new Runnable() {
        @Override
        public void run() {
            MetricsReporter.getInstance().reportLog("First frame timeout");
            GameStopTracker.getInstance().setStopReason(GameStopTracker.StopReason.FIRST_FRAME_TIMEOUT);
            RendererEventHandler.getSession(RendererEventHandler.this).doStop("onFirstFrameTimeout=" + connectTimeoutMillis);
        }
    };

    public RendererEventHandler(TcrRenderViewImpl tcrRenderViewImpl, TcrSessionImpl tcrSessionImpl) {
        this.renderView = tcrRenderViewImpl;
        this.session = tcrSessionImpl;
        this.connectTimeoutMillis = tcrSessionImpl.getConnectTimeout();
        this.session.addSessionObserver(this);
    }

    public void detach() {
        this.session.deleteSessionObserver(this);
        ThreadUtils.removeCallbacks(firstFrameTimeoutTask);
    }

    @Override
    public void onEvent(TcrSession.Event event, Object content) {
        switch (event) {
            case STATE_CONNECTED:
                LogUtils.i(LOG_TAG, "onEvent() event=" + event + " postDelayed");
                // The current render view is reset before the timer starts. When there is no view,
                // only the timer is armed.
                TcrRenderViewImpl tcrRenderViewImpl = (TcrRenderViewImpl) session.getCurrentRenderView();
                if (tcrRenderViewImpl != null) {
                    tcrRenderViewImpl.resetState();
                }
                ThreadUtils.postDelayed(firstFrameTimeoutTask, connectTimeoutMillis);
                return;
            case STATE_RECONNECTING:
            case STATE_CLOSED:
                LogUtils.i(LOG_TAG, "onEvent() event=" + event + " removeCallbacks");
                ThreadUtils.removeCallbacks(firstFrameTimeoutTask);
                return;
            default:
                return;
        }
    }

    @Override
    public void onFirstFrameRendered() {
        LogUtils.i(LOG_TAG, "onFirstFrameRendered() removeCallbacks");
        ThreadUtils.removeCallbacks(firstFrameTimeoutTask);
        TcrRenderView.Observer observer = this.renderView.getObserver();
        if (observer != null) {
            observer.onFirstFrameRendered();
        }
        // The view observer hears every call, but timing and the low-fps detector start only on
        // the first. The flag is never set back, so a later reconnect does not record them again.
        if (this.firstFramePending) {
            TimeCost.getInstance().markFirstFrame();
            LowFpsDetector.getInstance().start();
        }
        this.firstFramePending = false;
    }

    @Override
    public void onFrameResolutionChanged(final int videoWidth, final int videoHeight, int rotation) {
        // The session update is posted to the UI thread rather than run on the caller's thread;
        // width and height are final so the Runnable can capture them.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RendererEventHandler.getSession(RendererEventHandler.this).onFrameResolutionChanged(videoWidth, videoHeight);
            }
        });
    }

    public void onFrozenUpdated(boolean frozen) {
    }

    public void onStats(int i, int i2, float f, long j, long j2) {
    }

    public static TcrSessionImpl getSession(RendererEventHandler rendererEventHandler) {
        return rendererEventHandler.session;
    }

    public static long getConnectTimeout(RendererEventHandler rendererEventHandler) {
        return rendererEventHandler.connectTimeoutMillis;
    }
}
