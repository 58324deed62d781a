/*
 * Holds one snapshot of client performance figures as public fields that other code writes and
 * readers such as the debug panel read. These cover timings to the first packets and first render,
 * load strings, video and audio packet and bitrate counts, round-trip times, freeze figures, and
 * jitter-buffer and decoder values. Most fields are volatile, so a value written on one thread is
 * seen by another, but a group of fields is not updated as one atomic step. currentFps chooses
 * between the server-reported and the receiver-measured frame rate, and toString dumps most fields
 * for logging.
 */
package com.tencent.tcr.sdk.plugin.constant;

/**
 * 客户端性能数据
 */
public final class PerfValue {
    /**
     * The debug panel prints these four timings with an "ms" suffix.
     */
    public volatile long firstFrameRenderDelay;
    public volatile long firstAudioPacketReceived;
    public volatile long firstVideoPacketReceived;
    public volatile long connectTime;
    /**
     * 客户端负载
     */
    public volatile String cpu = "";
    public volatile String gpu = "";

    /**
     * The debug panel prints this as "Ack Cost" in milliseconds.
     */
    public volatile long responseCost;
    public volatile long pingTime;
    public volatile long auxValue;
    /**
     * 服务端上报的帧率(服务端编码帧率)
     */
    public volatile int srFrameRateOutput;

    /**
     * Chooses which rate currentFps reports; while false, googFrameRateOutput is used even if
     * srFrameRateOutput holds a value.
     */
    public volatile boolean srFrameRateEnabled = false;
    /**
     * 获取的帧率
     */
    public int currentFps() {
        // E.g. srFrameRateEnabled true, srFrameRateOutput 60 and googFrameRateOutput 58 gives 60;
        // with the flag false it gives 58.
        return srFrameRateEnabled ? srFrameRateOutput : googFrameRateOutput;
    }

    /**
     * 解码码率
     */
    public volatile long bitrate;
    /**
     * 视频码率 本地统计
     */
    public volatile long videoBitrate;
    public volatile long videoPacketsSent;
    public volatile long videoBytesSent;
    /**
     * Like videoBitrate and the two audio bitrates, this is divided by 1024 twice in the debug
     * panel and labelled Mbit/s; e.g. 2097152 shows as 2.
     */
    public volatile long videoBitrateSent;
    public volatile long framesDecoded;
    public volatile long framesDropped;
    public volatile long framesReceived;
    public volatile int packetsLost;
    public volatile long packetsReceived;
    public volatile long frameWidth;
    public volatile long frameHeight;
    /**
     * rtt, gateRtt and baiduRtt are three separate round-trip figures that the debug panel prints
     * side by side in milliseconds.
     */
    public volatile long rtt;
    public volatile long gateRtt;
    public volatile long baiduRtt;
    public volatile long signalStrength;
    // Corresponds to the NACK packet of RFC4585.
    public volatile long nackCount;
    public volatile int audioPacketsLost;
    public volatile long audioPacketsReceived;
    public volatile long audioPacketsSent;
    public volatile long audioBytesSent;
    public volatile long audioBitrate;
    public volatile long audioBitrateSent;
    public volatile long bytesReceived;
    public volatile long playTime;
    public volatile long freezeCount;
    /**
     * The two freeze durations are doubles, which the debug panel formats to one decimal place.
     */
    public double totalFreezesDuration;
    public double freezeDurationLast10s;
    public volatile long timestamp;
    /**
     * Jitter buffer target delay.
     */
    public volatile int googTargetDelayMs;
    /**
     * Jitter buffer current delay.
     */
    public volatile int googCurrentDelayMs;
    /**
     * Jitter buffer real delay.
     */
    public volatile int googJitterBufferMs;
    /**
     * Codec name.
     */
    public volatile String codecName;
    public volatile String codecImplementationName;
    public volatile int googDecodeMs;
    /**
     * Decode time duration from first frame received to first frame decoded.
     */
    public volatile int googFirstFrameToDecodedMs;
    /**
     * Decode time max time duration.
     */
    public volatile int googMaxDecodeMs;
    /**
     * render delay.
     */
    public volatile int googRenderDelayMs;
    /**
     * This receiver video delay. When the video is jittering, it will increase.
     */
    public volatile int googMinPlayoutDelayMs;
    /**
     * This is the maximum delay between two frames.
     */
    public volatile int googInterframeDelayMax;
    /**
     * fps.
     */
    public volatile int googFrameRateOutput;
    /**
     * Video received fps.
     */
    public volatile int googFrameRateReceived;
    /**
     * Video decode fps.
     */
    public volatile int googFrameRateDecoded;
    /**
     * Stun ping request package number.
     */
    public volatile int stunPingRequest;
    /**
     * Stun ping response package number.
     */
    public volatile int stunPingResponse;
    /**
     * Reports fps through currentFps instead of either raw rate, and leaves out fields such as
     * gateRtt, baiduRtt, signalStrength, pingTime, auxValue, codecName, videoBitrateSent and
     * audioBitrateSent.
     */
    @Override
    public String toString() {
        return "PerfValue{" +
                ", firstFrameRenderDelay=" + firstFrameRenderDelay +
                ", firstAudioPacketReceived=" + firstAudioPacketReceived +
                ", firstVideoPacketReceived=" + firstVideoPacketReceived +
                ", connectTime=" + connectTime +
                ", cpu='" + cpu + '\'' +
                ", gpu='" + gpu + '\'' +
                ", responseCost=" + responseCost +
                ", srFrameRateOutput=" + srFrameRateOutput +
                ", fps=" + currentFps() +
                ", bitrate=" + bitrate +
                ", videoBitrate=" + videoBitrate +
                ", videoPacketsSent=" + videoPacketsSent +
                ", videoBytesSent=" + videoBytesSent +
                ", framesDecoded=" + framesDecoded +
                ", framesDropped=" + framesDropped +
                ", framesReceived=" + framesReceived +
                ", packetsLost=" + packetsLost +
                ", packetsRecved=" + packetsReceived +
                ", frameWidth=" + frameWidth +
                ", frameHeight=" + frameHeight +
                ", rtt=" + rtt +
                ", nackCount=" + nackCount +
                ", audioPacketsLost=" + audioPacketsLost +
                ", audioPacketsReceived=" + audioPacketsReceived +
                ", audioPacketsSent=" + audioPacketsSent +
                ", audioBytesSent=" + audioBytesSent +
                ", audioBitrate=" + audioBitrate +
                ", bytesReceived=" + bytesReceived +
                ", playTime=" + playTime +
                ", freezeCount=" + freezeCount +
                ", totalFreezesDuration=" + totalFreezesDuration +
                ", freezeDuringLast10s=" + freezeDurationLast10s +
                ", timestamp=" + timestamp +
                ", googTargetDelayMs='" + googTargetDelayMs + '\'' +
                ", googCurrentDelayMs='" + googCurrentDelayMs + '\'' +
                ", googJitterBufferMs='" + googJitterBufferMs + '\'' +
                ", codecImplementationName='" + codecImplementationName + '\'' +
                ", googDecodeMs='" + googDecodeMs + '\'' +
                ", googFirstFrameReceivedToDecodedMs='" + googFirstFrameToDecodedMs + '\'' +
                ", googMaxDecodeMs='" + googMaxDecodeMs + '\'' +
                ", googRenderDelayMs='" + googRenderDelayMs + '\'' +
                ", googMinPlayoutDelayMs='" + googMinPlayoutDelayMs + '\'' +
                ", googInterframeDelayMax='" + googInterframeDelayMax + '\'' +
                ", googFrameRateOutput='" + googFrameRateOutput + '\'' +
                ", googFrameRateReceived='" + googFrameRateReceived + '\'' +
                ", googFrameRateDecoded='" + googFrameRateDecoded + '\'' +
                ", stunPingRequest='" + stunPingRequest + '\'' +
                ", stunPingResponse='" + stunPingResponse + '\'' +
                '}';
    }
}
