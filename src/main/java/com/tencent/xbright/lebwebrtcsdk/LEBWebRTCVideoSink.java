/*
 * Single-method frame callback that SinkProxy forwards frames to.
 */
package com.tencent.xbright.lebwebrtcsdk;

import org.twebrtc.VideoFrame;

/**
 * 视频帧接收者: 拉流时收远端画面, 推流时收本地预览
 */
public interface LEBWebRTCVideoSink {
    void onFrame(VideoFrame frame);
}
