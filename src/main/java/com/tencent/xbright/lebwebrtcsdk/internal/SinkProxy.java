package com.tencent.xbright.lebwebrtcsdk.internal;

import com.tencent.xbright.lebwebrtcsdk.LEBWebRTCEngineListeners;
import com.tencent.xbright.lebwebrtcsdk.LEBWebRTCVideoSink;

import org.twebrtc.VideoFrame;
import org.twebrtc.VideoSink;

/**
 * Added to a video track in place of the app's LEBWebRTCVideoSink: it forwards each frame to that
 * sink until dispose(). Frames come on the capture or decoder thread, so the sink is guarded by a
 * lock.
 */
public class SinkProxy implements VideoSink {
    private final Object mLock = new Object();
    private LEBWebRTCVideoSink mSink;

    /**
     * 拉流画面
     */
    public SinkProxy(LEBWebRTCVideoSink sink, LEBWebRTCEngineListeners.PlaybackListener listener) {
        mSink = sink;
    }

    /**
     * 推流本地预览
     */
    public SinkProxy(LEBWebRTCVideoSink sink, LEBWebRTCEngineListeners.PublishListener listener) {
        mSink = sink;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        synchronized (mLock) {
            if (mSink != null) {
                mSink.onFrame(frame);
            }
        }
    }

    public void dispose() {
        synchronized (mLock) {
            mSink = null;
        }
    }
}
