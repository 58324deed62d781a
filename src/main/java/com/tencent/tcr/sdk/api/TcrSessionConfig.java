/*
 * Collects session settings through a chained Builder, where each setter stores one value and
 * returns the same builder, and build() copies everything into a new TcrSessionConfig. The builder
 * starts with a 15000 ms connect timeout, a 300000 ms idle threshold and -1 for both
 * low-frame-rate values. The extra-info map and the channel list are copied entry by entry into
 * the config's own collections, so later builder edits do not reach a config that is already
 * built. The only ordering need is that setters run before build().
 */
package com.tencent.tcr.sdk.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Session 的相关配置
 */
public class TcrSessionConfig {

    /**
     * Each call returns a new Builder, so separate configs never share builder state.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * 连接超时时间，单位毫秒，默认 15000 毫秒
     */
    public final long connectTimeout;
    /**
     * 空闲时间多少后触发 CLIENT_IDLE，单位毫秒，默认 300000 毫秒（5分钟）
     */
    public final long idleThreshold;
    /**
     * 低帧率的配置，默认 -1
     */
    public final int lowFpsThresholdCount;
    /**
     * 低帧率的配置，默认 -1
     */
    public final int lowFpsThresholdDuration;
    /**
     * 视频帧回调
     */
    public final VideoFrameBufferCallback videoFrameBufferCallback;
    /**
     * 音频帧回调
     */
    public final AudioSampleCallback audioSampleCallback;
    /**
     * 是否开启低端机渲染优化，默认 false
     */
    public final boolean enableLowLegacyRendering;

    /**
     * 观察者，接收会话事件的回调
     */
    public final TcrSession.Observer observer;

    /**
     * 业务自定义附加信息
     */
    public final Map<String, Object> clientSessionExtra = new HashMap<>();

    /**
     * 业务通道的配置参数
     */
    public final List<String> bizChannels = new ArrayList<>();

    /**
     * Stored as a plain Object and passed through untouched from setEglBaseObj; it stays null if
     * that setter is never called.
     */
    public final Object eglBaseObj;

    /**
     * Private, so build() is the only way to get an instance; scalar and reference fields are read
     * from the builder at this moment.
     */
    private TcrSessionConfig(Builder builder) {
        connectTimeout = builder.connectTimeout;
        idleThreshold = builder.idleThreshold;
        lowFpsThresholdCount = builder.lowFpsThresholdCount;
        lowFpsThresholdDuration = builder.lowFpsThresholdDuration;
        videoFrameBufferCallback = builder.videoFrameBufferCallback;
        audioSampleCallback = builder.audioSampleCallback;
        enableLowLegacyRendering = builder.enableLowLegacyRendering;
        observer = builder.observer;
        // Entries go into this config's own HashMap, so later setClientSessionExtra calls on the
        // same builder do not change this config; the values themselves are shared, not copied.
        clientSessionExtra.putAll(builder.clientSessionExtra);
        // Keeps the builder's order and any duplicate channel names.
        bizChannels.addAll(builder.bizChannels);
        eglBaseObj = builder.eglBaseObj;
    }

    /**
     * Only the scalar settings and the two frame callbacks are printed; observer, extras, channels
     * and eglBaseObj are left out.
     */
    @Override
    public String toString() {
        return "TcrSessionConfig{" +
                "connectTimeout=" + connectTimeout +
                ", idleThreshold=" + idleThreshold +
                ", lowFpsThresholdCount=" + lowFpsThresholdCount +
                ", lowFpsThresholdDuration=" + lowFpsThresholdDuration +
                ", mVideoFrameBufferCallback=" + videoFrameBufferCallback +
                ", mAudioSampleCallback=" + audioSampleCallback +
                ",enableLowLegacyRendering=" + enableLowLegacyRendering +
                '}';
    }

    public static class Builder {
        private long connectTimeout = 15000;
        private long idleThreshold = 300000;
        /**
         * With -1 for both count and duration, the low-frame-rate pair stays at its default until
         * lowFpsThreshold is called.
         */
        private int lowFpsThresholdCount = -1;
        private int lowFpsThresholdDuration = -1;
        private VideoFrameBufferCallback videoFrameBufferCallback;
        private AudioSampleCallback audioSampleCallback;
        private boolean enableLowLegacyRendering;
        private TcrSession.Observer observer;
        private final Map<String, Object> clientSessionExtra = new HashMap<>();
        private final List<String> bizChannels = new ArrayList<>();
        private Object eglBaseObj;

        /**
         * 配置连接超时时间
         *
         * @param connectTimeout 设置连接超时时间，单位为毫秒
         */
        public Builder connectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        /**
         * 配置用户空闲的时间
         *
         * @param idleThreshold 空闲时间判定，单位为毫秒
         */
        public Builder idleThreshold(long idleThreshold) {
            this.idleThreshold = idleThreshold;
            return this;
        }

        /**
         * 配置客户端低帧率阈值，会有 CLIENT_LOW_FPS 消息
         *
         * @param lowFpsThresholdCount    低帧率阈值
         * @param lowFpsThresholdDuration 持续时间
         */
        public Builder lowFpsThreshold(int lowFpsThresholdCount, int lowFpsThresholdDuration) {
            // Both values are always set together, so they cannot be configured one at a time.
            this.lowFpsThresholdCount = lowFpsThresholdCount;
            this.lowFpsThresholdDuration = lowFpsThresholdDuration;
            return this;
        }

        /**
         * 设置视频帧的回调
         */
        public Builder videoFrameCallback(VideoFrameBufferCallback callback) {
            this.videoFrameBufferCallback = callback;
            return this;
        }

        /**
         * 设置音频帧的回调
         */
        public Builder audioSampleCallback(AudioSampleCallback callback) {
            this.audioSampleCallback = callback;
            return this;
        }

        /**
         * 设置会话的监听回调
         */
        public Builder observer(TcrSession.Observer observer) {
            this.observer = observer;
            return this;
        }

        /**
         * 是否启用低端机渲染
         *
         * @param enableLowLegacyRendering 默认关闭
         */
        public Builder enableLowLegacyRendering(boolean enableLowLegacyRendering) {
            this.enableLowLegacyRendering = enableLowLegacyRendering;
            return this;
        }

        /**
         * 设置业务的附加信息
         *
         * @param sessionExtra 附加信息
         */
        public Builder setClientSessionExtra(Map<String, Object> sessionExtra) {
            // Merges rather than replaces: after calls with {a=1} and then {a=2, b=3}, the map
            // holds a=2 and b=3. A null map makes HashMap.putAll throw NullPointerException.
            this.clientSessionExtra.putAll(sessionExtra);
            return this;
        }

        /**
         * 注册业务自定义的通道
         *
         * @param bizChannels 要注册的业务通道
         */
        public Builder setBizChannels(List<String> bizChannels) {
            // Appends: after calls with [x] and then [x, y], the list is [x, x, y]. A null list
            // makes addAll throw NullPointerException.
            this.bizChannels.addAll(bizChannels);
            return this;
        }

        /**
         * 传入 EglBase 对象
         */
        public Builder setEglBaseObj(Object object) {
            eglBaseObj = object;
            return this;
        }

        /**
         * 构造会话所需要的配置
         */
        public TcrSessionConfig build() {
            // Each call makes an independent snapshot, so the builder can be changed and reused
            // for another config.
            return new TcrSessionConfig(this);
        }
    }

}
