package com.tencent.xbright.lebwebrtcsdk;

import android.graphics.Matrix;
import android.os.Handler;
import android.view.Surface;

import org.twebrtc.EglBase;

/**
 * 快直播 WebRTC 引擎接口; 实例由 LEBWebRTCEngineImpl.create 创建
 */
public interface LEBWebRTCEngine {

    /**
     * 初始化引擎; 回调发到调用线程的 Looper
     *
     * @return true = 成功
     */
    boolean initialize(LEBWebRTCEngineConfig engineConfig, LEBWebRTCEngineListeners listener);

    /**
     * 初始化引擎; 回调发到 handler
     *
     * @return true = 成功
     */
    boolean initialize(LEBWebRTCEngineConfig engineConfig, LEBWebRTCEngineListeners listener, Handler handler);

    /**
     * 释放所有资源
     */
    void release();

    /**
     * 开始: 首次调用生成 offer, 通过 ConnectionStateListener.onOfferCreate 返回
     */
    boolean start();

    /**
     * 停止音视频采集和播放, 连接保留
     */
    void stop();

    /**
     * 设置远端 answer SDP
     */
    void setRemoteSDP(String sdp);

    /**
     * 自定义 Surface 采集时的输入 Surface
     */
    Surface getInputSurface();

    /**
     * 自定义纹理采集时送入一帧纹理
     */
    boolean sendCustomTexture(int textureId, long timestampNs, boolean isOES, Matrix transformMatrix, int width, int height);

    void setEnableAudioCapture(boolean enable);

    void setEnableAudioPlayback(boolean enable);

    void setEnableVideoCapture(boolean enable);

    void setEnableVideoPlayback(boolean enable);

    /**
     * 切换前后摄像头
     */
    void switchCamera();

    /**
     * 引擎使用的 EGL 共享上下文
     */
    EglBase.Context getSharedContext();
}
