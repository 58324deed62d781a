package com.tencent.xbright.lebwebrtcsdk;

import java.security.InvalidParameterException;

/**
 * 引擎配置
 */
public class LEBWebRTCEngineConfig {

    public interface Loggable {
        void onLogMessage(String message, int severity, String tag);
    }

    /**
     * Levels run from most to least verbose. setLoggingSeverity accepts only 0 to 4, and LOG_NONE
     * is the default.
     */
    public static final int LOG_VERBOSE = 0;
    public static final int LOG_INFO = 1;
    public static final int LOG_WARNING = 2;
    public static final int LOG_ERROR = 3;
    public static final int LOG_NONE = 4;

    /**
     * publish: 视频编解码选项
     */
    public static int VIDEO_CODEC_H264 = 0x0100;
    /**
     * Video values use bits 0x100 and up and audio values use the low bits, so the two sets never
     * overlap.
     */
    public static int video_CODEC_H265 = 0x200;

    /**
     * publish: 音频编解码类型
     */
    public static int AUDIO_CODEC_OPUS = 0x0001;
    public static int AUDIO_CODEC_AAC_LATM = 0x0002;
    public static int AUDIO_CODEC_AAC_ADTS = 0x0004;

    public LEBWebRTCEngineConfig() {}

    /**
     * 是否启用加密
     *
     * @see #setEncryption(boolean e)
     */
    public boolean mEncryption = true;

    /**
     * 日志等级
     *
     * @see #setLoggingSeverity(int level)
     */
    public int mLoggingSeverity = LOG_NONE;

    /**
     * 监听日志
     *
     * @see #setLoggable(Loggable loggable)
     */
    public Loggable mLoggable;

    /**
     * 统计信息更新时间
     *
     * @see #setStatsCollectInterval(int seconds)
     */
    public int mStatsCollectIntervalSec = 2;

    /**
     * 拉流
     *
     * @see #setPlaybackParams(LEBWebRTCPlaybackParameters params)
     */
    public LEBWebRTCPlaybackParameters mPlaybackParams;

    /**
     * 推流
     *
     * @see #setPublishParams(LEBWebRTCPublishParameters params)
     */
    public LEBWebRTCPublishParameters mPublishParams;

    /**
     * 是否启用加密
     *
     * @return true or false
     */
    public boolean getEncryption() {
        return mEncryption;
    }

    public Loggable getLoggable() {
        return mLoggable;
    }

    /**
     * 获取日志等级
     *
     * @return 日志等级
     */
    public int getLoggingSeverity() {
        return mLoggingSeverity;
    }

    /**
     * 获取拉流参数, 可能为null, 若为null则不启用拉流
     *
     * @return LEBWebRTCPlaybackParameters
     */
    public LEBWebRTCPlaybackParameters getPlaybackParams() {
        return mPlaybackParams;
    }

    /**
     * 获取推流参数, 可能为null, 若为null则不启用推流;
     *
     * @return LEBWebRTCPublishParameters
     */
    public LEBWebRTCPublishParameters getPublishParams() {
        return mPublishParams;
    }

    /**
     * 获取统计信息更新时间
     *
     * @return interval in seconds
     */
    public int getStatsCollectInterval() {
        return mStatsCollectIntervalSec;
    }

    /**
     * 是否启用拉流
     *
     * @return true or false
     */
    public boolean isEnablePlayback() {
        return mPlaybackParams != null;
    }

    /**
     * 是否启用推流
     *
     * @return true or false
     */
    public boolean isEnablePublish() {
        return mPublishParams != null;
    }

    /**
     * 是否有效
     *
     * @return true = 有效 or false
     */
    public boolean isValid() {
        // A config needs playback, publish or both, and each side that is set must also pass its
        // own isValid.
        if (!isEnablePlayback() && !isEnablePublish()) {
            return false;
        }
        if (isEnablePlayback() && !mPlaybackParams.isValid()) {
            return false;
        }
        if (isEnablePublish() && !mPublishParams.isValid()) {
            return false;
        }
        return true;
    }

    public void setEncryption(boolean e) {
        mEncryption = e;
    }

    public void setLoggable(Loggable loggable) {
        mLoggable = loggable;
    }

    /**
     * 设置日志等级
     *
     * @param level 日志等级
     */
    public void setLoggingSeverity(int level) {
        // The field is public, so assigning mLoggingSeverity directly skips this range check.
        // InvalidParameterException is unchecked.
        if (level < LOG_VERBOSE || level > LOG_NONE) {
            throw new InvalidParameterException("Invalid log level " + level);
        }
        mLoggingSeverity = level;
    }

    /**
     * 设置视频流拉流参数; 参照LEBWebRTCPlaybackParameters类
     *
     * @param params LEBWebRTCPlaybackParameters
     */
    public void setPlaybackParams(LEBWebRTCPlaybackParameters params) {
        mPlaybackParams = params;
    }

    /**
     * 设置视频流推流参数; 参照LEBWebRTCPublishParameters类
     *
     * @param params LEBWebRTCPublishParameters
     */
    public void setPublishParams(LEBWebRTCPublishParameters params) {
        mPublishParams = params;
    }

    /**
     * 设置统计信息更新时间
     *
     * @param interval in seconds
     */
    public void setStatsCollectInterval(int interval) {
        // The interval is in whole seconds and must be at least 1. Zero or negative throws with no
        // message.
        if (interval < 1) {
            throw new IllegalArgumentException();
        }
        mStatsCollectIntervalSec = interval;
    }
}
