package com.tencent.tcr.sdk.api;

import java.nio.ByteBuffer;

/**
 * 视频帧回调：设置后SDK不解码，将编码后的视频帧交给应用
 *
 * Video frame callback: when set, the SDK does not decode and hands the encoded frames to the app.
 */
public interface VideoFrameBufferCallback {

    /**
     * 编码后的视频帧 One encoded video frame
     *
     * @param buffer 帧数据 frame data
     * @param width 宽 width
     * @param height 高 height
     * @param captureTimeNs 采集时间 capture time in nanoseconds
     */
    void onVideoBufferCallback(ByteBuffer buffer, int width, int height, long captureTimeNs);

    /**
     * 视频格式 The video format, before the first frame
     *
     * @param mimeType 格式 e.g. "video/avc"
     * @param width 宽 width
     * @param height 高 height
     */
    void onMediaCodecFormat(String mimeType, int width, int height);
}
