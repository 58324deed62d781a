/*
 * Carries the playback settings: the sink that receives decoded remote frames, and whether
 * hardware decoding is used. isValid rejects a null sink and logs an error.
 */
package com.tencent.xbright.lebwebrtcsdk;

import org.twebrtc.Logging;

/**
 * Immutable playback settings, normally made through Builder. Callers check isValid before use.
 */
public class LEBWebRTCPlaybackParameters {

    public static final String TAG = "LEBWebRTCPlaybackParameters";

    public final LEBWebRTCVideoSink mVideoSink;
    public final boolean mEnableHwDecoder;

    public static class Builder {
        public LEBWebRTCVideoSink mVideoSink;
        public boolean mEnableHwDecoder = true;

        public Builder(LEBWebRTCVideoSink videoSink) {
            mVideoSink = videoSink;
        }

        /**
         * Builds a new instance on each call. A null sink is accepted here and only caught by
         * isValid.
         */
        public LEBWebRTCPlaybackParameters create() {
            return new LEBWebRTCPlaybackParameters(mVideoSink, mEnableHwDecoder);
        }

        /**
         * 是否启用硬解码
         * <p>
         * 默认启用硬解码
         *
         * @param enableHwDecoder 是否启用硬解码
         */
        public Builder setEnableHwDecoder(boolean enableHwDecoder) {
            mEnableHwDecoder = enableHwDecoder;
            return this;
        }
    }

    public LEBWebRTCPlaybackParameters(LEBWebRTCVideoSink videoSink, boolean enableHwDecoder) {
        mVideoSink = videoSink;
        mEnableHwDecoder = enableHwDecoder;
    }

    /**
     * Only the sink is checked, because the decoder flag has no invalid value.
     */
    public boolean isValid() {
        if (mVideoSink == null) {
            Logging.e(TAG, "video sink is null");
            return false;
        }
        return true;
    }
}
