/*
 * Holds an immutable set of stream publishing options, built through the nested Builder, whose
 * public fields start at defaults and are changed by chained setters before create() passes them
 * to the constructor. The constructor rounds width and height up to multiples of 16 and logs when
 * it changes them. Camera mirroring and audio processing are bit masks whose setters switch one
 * bit at a time. isValid checks the sink, the size and the screen-capture intent, and logs the
 * first problem it finds.
 */
package com.tencent.xbright.lebwebrtcsdk;

import android.content.Intent;

import org.twebrtc.Logging;
import org.twebrtc.Size;

public class LEBWebRTCPublishParameters {

    /**
     * 视频采集来源
     */
    public enum VideoCaptureMode {
        CAPTURE_CAMERA,
        CAPTURE_SCREEN,
        CAPTURE_CUSTOM_TEXTURE,
        CAPTURE_CUSTOM_SURFACE
    }

    public enum CAMERA_DIRECTION {
        CAMERA_FRONT,
        CAMERA_REAR
    }

    /**
     * 自适应降级选项
     *
     * @see LEBWebRTCPublishParameters.Builder#setDegradation(Degradation degradation) 
     */
    public enum Degradation {
        DISABLED, // 默认
        MAINTAIN_RESOLUTION, // 保分辨率
    }

    /** 前置摄像头镜像 **/
    public static final int CAMERA_MIRROR_MASK_FRONT = 1;
    /** 后置摄像头镜像 **/
    public static final int CAMERA_MIRROR_MASK_REAR = 2;

    public static final String TAG = "LEBWebRTCPublishParameters";

    public final LEBWebRTCVideoSink mVideoSink;
    public final boolean mEnableHwEncoder;
    public final int mVideoWidth; // 16的倍数
    public final int mVideoHeight; // 16的倍数
    public final int mVideoFps;
    public final int mVideoMaxBitrate;
    public final int mKeyFrameIntervalSec;
    public final CAMERA_DIRECTION mCameraDirection;
    /**
     * Bit mask of CAMERA_MIRROR_MASK_FRONT (1) and CAMERA_MIRROR_MASK_REAR (2); a value of 3
     * mirrors both cameras.
     */
    public final int mCameraMirrorFlag;
    public final int mVideoCodec;
    public final int mAudioCodec;
    public final VideoCaptureMode mVideoCaptureMode;
    public final Intent mMediaProjectionPermissionResultData;
    public final Degradation mDegradation;
    /**
     * Bit mask of the AUDIO_PROCESSING_* flags; 0 means none is enabled.
     */
    public final int mAudioProcessing;

    /**
     * The flags are distinct powers of two so they combine with OR; AEC with ANC gives 1 | 4 = 5.
     */
    public static final int AUDIO_PROCESSING_AEC = 1;
    public static final int AUDIO_PROCESSING_AGC = 2;
    public static final int AUDIO_PROCESSING_ANC = 4;

    // 默认配置
    public static final int DEFAULT_VIDEO_WIDTH = 544;
    /**
     * The default 544x960 is already a multiple of 16 in both sides (34 * 16 and 60 * 16), so the
     * constructor keeps it unchanged and logs nothing.
     */
    public static final int DEFAULT_VIDEO_HEIGHT = 960;
    public static final int DEFAULT_VIDEO_FPS = 30;
    public static final int DEFAULT_VIDEO_KEY_FRAME_INTERVAL = 3;

    /**
     * Each create() call builds a new parameters object from the current field values, so one
     * builder can be changed and reused.
     */
    public static class Builder {
        public LEBWebRTCVideoSink mVideoSink;
        public boolean mEnableHwEncoder = true;
        public int mVideoWidth = DEFAULT_VIDEO_WIDTH;
        public int mVideoHeight = DEFAULT_VIDEO_HEIGHT;
        public int mVideoFps = DEFAULT_VIDEO_FPS;
        /**
         * Stays 0 unless setVideoMaxBitrate is called.
         */
        public int mVideoMaxBitrate;
        public int mKeyFrameIntervalSec = DEFAULT_VIDEO_KEY_FRAME_INTERVAL;
        public CAMERA_DIRECTION mCameraDirection = CAMERA_DIRECTION.CAMERA_FRONT;
        /**
         * Starts with only the front bit set, value 1.
         */
        public int mCameraMirrorFlag = CAMERA_MIRROR_MASK_FRONT;
        public int mVideoCodec = LEBWebRTCEngineConfig.VIDEO_CODEC_H264;
        public int mAudioCodec = LEBWebRTCEngineConfig.AUDIO_CODEC_OPUS;
        public VideoCaptureMode mVideoCaptureMode = VideoCaptureMode.CAPTURE_CAMERA;
        public Intent mMediaProjectionPermissionResultData;
        public Degradation mDegradation = Degradation.DISABLED;
        /**
         * Starts at 0, with every audio processing option off.
         */
        public int mAudioProcessing;

        /**
         * A null sink is not rejected here; it only makes isValid return false later.
         */
        public Builder(LEBWebRTCVideoSink videoSink) {
            mVideoSink = videoSink;
        }

        /**
         * No checks run here; arguments follow the constructor's parameter order, where the
         * projection intent comes before the capture mode.
         */
        public LEBWebRTCPublishParameters create() {
            return new LEBWebRTCPublishParameters(mVideoSink, mEnableHwEncoder,
                    mVideoWidth, mVideoHeight,
                    mVideoFps, mVideoMaxBitrate,
                    mKeyFrameIntervalSec, mCameraDirection,
                    mCameraMirrorFlag,
                    mVideoCodec, mAudioCodec,
                    mMediaProjectionPermissionResultData,
                    mVideoCaptureMode,
                    mDegradation,
                    mAudioProcessing);
        }

        /**
         * 启用屏幕采集
         *
         * @param mediaProjectionPermissionResultData MediaProjection授权成功时的返回intent对象
         *
         * @see MediaProjectionManager
         */
        public Builder enableScreenCapture(Intent mediaProjectionPermissionResultData) {
            // Sets mode and intent together, which is what isValid needs for screen capture; a
            // later setVideoCaptureMode call can still change the mode.
            this.mVideoCaptureMode = VideoCaptureMode.CAPTURE_SCREEN;
            this.mMediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
            return this;
        }

        /**
         * 设置音频编码
         *
         * @param codec 音频编码 {@link LEBWebRTCEngineConfig#AUDIO_CODEC_OPUS} {@link LEBWebRTCEngineConfig#AUDIO_CODEC_AAC_LATM} {@link LEBWebRTCEngineConfig#AUDIO_CODEC_AAC_ADTS}
         */
        public Builder setAudioCodec(int codec) {
            mAudioCodec = codec;
            return this;
        }

        /**
         * 设置摄像头朝向
         * <p>
         * 默认前置摄像头
         *
         * @param direction 摄像头朝向
         */
        public Builder setCameraDirection(CAMERA_DIRECTION direction) {
            mCameraDirection = direction;
            return this;
        }

        /**
         * 摄像头镜像标志
         *
         * @param mirrorFlag 摄像头镜像标志 {@link #CAMERA_MIRROR_MASK_FRONT} {@link #CAMERA_MIRROR_MASK_REAR}
         */
        public Builder setCameraMirrorFlags(int mirrorFlag) {
            // Replaces the whole mask, unlike the front and rear setters that touch one bit;
            // setCameraMirrorFlags(0) then setCameraMirrorRear(true) gives 2.
            mCameraMirrorFlag = mirrorFlag;
            return this;
        }

        /**
         * 前置摄像头镜像
         *
         * @param isMirror 是否镜像
         */
        public Builder setCameraMirrorFront(boolean isMirror) {
            if (isMirror) {
                // OR sets only the front bit, and AND with its complement clears only it; starting
                // from 3, clearing front leaves 2.
                mCameraMirrorFlag |= CAMERA_MIRROR_MASK_FRONT;
            } else {
                mCameraMirrorFlag &= ~CAMERA_MIRROR_MASK_FRONT;
            }
            return this;
        }

        /**
         * 后置摄像头镜像
         *
         * @param isMirror 是否镜像
         */
        public Builder setCameraMirrorRear(boolean isMirror) {
            if (isMirror) {
                mCameraMirrorFlag |= CAMERA_MIRROR_MASK_REAR;
            } else {
                mCameraMirrorFlag &= ~CAMERA_MIRROR_MASK_REAR;
            }
            return this;
        }

        /**
         * 设置自适应策略
         *
         * @param degradation @see Degradation
         */
        public Builder setDegradation(Degradation degradation) {
            mDegradation = degradation;
            return this;
        }

        /**
         * 是否启用AEC
         * <p>
         * 默认禁用AEC
         *
         * @param isEnableAEC 是否启用AEC
         */
        public Builder setEnableAEC(boolean isEnableAEC) {
            if (isEnableAEC) {
                // Same bit pattern as the mirror setters; enabling AEC then AGC from 0 gives 1 | 2
                // = 3.
                mAudioProcessing |= AUDIO_PROCESSING_AEC;
            } else {
                mAudioProcessing &= ~AUDIO_PROCESSING_AEC;
            }
            return this;
        }

        /**
         * 是否启用AGC
         * <p>
         * 默认禁用AGC
         *
         * @param isEnableAGC 是否启用AGC
         */
        public Builder setEnableAGC(boolean isEnableAGC) {
            if (isEnableAGC) {
                mAudioProcessing |= AUDIO_PROCESSING_AGC;
            } else {
                mAudioProcessing &= ~AUDIO_PROCESSING_AGC;
            }
            return this;
        }


        /**
         * 是否启用ANC
         * <p>
         * 默认禁用ANC
         *
         * @param isEnableANC 是否启用ANC
         */
        public Builder setEnableANC(boolean isEnableANC) {
            if (isEnableANC) {
                mAudioProcessing |= AUDIO_PROCESSING_ANC;
            } else {
                mAudioProcessing &= ~AUDIO_PROCESSING_ANC;
            }
            return this;
        }

        /**
         * 是否启用硬编码
         * <p>
         * 默认启用硬编码
         *
         * @param enableHwEncoder 是否启用硬编码
         */
        public Builder setEnableHwEncoder(boolean enableHwEncoder) {
            mEnableHwEncoder = enableHwEncoder;
            return this;
        }

        /**
         * 设置关键帧间隔
         *
         * @param intervalInSeconds 间隔
         */
        public Builder setKeyFrameInterval(int intervalInSeconds) {
            // The interval is stored without a range check.
            mKeyFrameIntervalSec = intervalInSeconds;
            return this;
        }

        /**
         * 设置视频采集模式
         *
         * @param videoCaptureMode 视频采集模式 {@link VideoCaptureMode}
         *
         * @see #enableScreenCapture(Intent mediaProjectionPermissionResultData)
         */
        public Builder setVideoCaptureMode(VideoCaptureMode videoCaptureMode) {
            // Choosing CAPTURE_SCREEN here leaves the projection intent as it was, so isValid
            // fails unless enableScreenCapture supplied one.
            mVideoCaptureMode = videoCaptureMode;
            return this;
        }

        /**
         * 设置视频编码类型
         *
         * @param codec 视频编码 {@link LEBWebRTCEngineConfig#VIDEO_CODEC_H264}
         */
        public Builder setVideoCodec(int codec) {
            mVideoCodec = codec;
            return this;
        }

        /**
         * 设置期望的视频帧率
         * <p>
         * 默认帧率 30
         *
         * @param fps 要求大于0
         */
        public Builder setVideoFps(int fps) {
            // Zero or negative fps is rejected at once, while size problems surface only in
            // isValid.
            if (fps <= 0) {
                throw new IllegalArgumentException("invalid fps " + fps);
            }
            mVideoFps = fps;
            return this;
        }

        /**
         * 设置视频最大码率
         *
         * @param bitrate 最大码率
         */
        public Builder setVideoMaxBitrate(int bitrate) {
            // Stored as given, with no range check.
            mVideoMaxBitrate = bitrate;
            return this;
        }

        /**
         * 设置视频尺寸
         * <p>
         * 会被处理成16的倍数
         *
         * @param width  宽度
         * @param height 高度
         */
        public Builder setVideoSize(int width, int height) {
            // Raw values are kept here; rounding to multiples of 16 happens in the constructor, so
            // 540x960 becomes 544x960.
            mVideoWidth = width;
            mVideoHeight = height;
            return this;
        }
    }

    public LEBWebRTCPublishParameters(LEBWebRTCVideoSink videoSink,
                                       boolean enableHwEncoder,
                                       int videoWidth, int videoHeight,
                                       int videoFps, int videoMaxBitrate,
                                       int keyFrameIntervalSec,
                                       CAMERA_DIRECTION cameraDirection,
                                       int cameraMirrorFlag,
                                       int videoCodec, int audioCodec,
                                       Intent mediaProjectionPermissionResultData,
                                       VideoCaptureMode videoCaptureMode,
                                       Degradation degradation,
                                       int audioProcessing) {

        mVideoSink = videoSink;
        mEnableHwEncoder = enableHwEncoder;
        // Adding 15 before integer division rounds up: 540 gives 555 / 16 = 34, times 16 = 544,
        // while 544 gives 559 / 16 = 34 and stays 544. A width of -5 gives 10 / 16 = 0, which
        // isValid then rejects.
        mVideoWidth = (videoWidth + 15) / 16 * 16;
        mVideoHeight = (videoHeight + 15) / 16 * 16;
        // Logs the size before and after only when rounding changed either side.
        if (mVideoWidth != videoWidth || mVideoHeight != videoHeight) {
            Logging.w(TAG, "modify video size from " + (new Size(videoWidth, videoHeight)) + " to " + (new Size(mVideoWidth, mVideoHeight)));
        }
        mVideoFps = videoFps;
        mVideoMaxBitrate = videoMaxBitrate;
        mKeyFrameIntervalSec = keyFrameIntervalSec;
        mCameraDirection = cameraDirection;
        mCameraMirrorFlag = cameraMirrorFlag;
        mVideoCodec = videoCodec;
        mAudioCodec = audioCodec;
        mVideoCaptureMode = videoCaptureMode;
        mMediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        mDegradation = degradation;
        mAudioProcessing = audioProcessing;
    }

    /**
     * Checks run in order and stop at the first failure, so only one error is logged; fps, bitrate
     * and codecs are not checked.
     */
    public boolean isValid() {
        String error = null;
        if (mVideoSink == null) {
            error = "video sink is null";
        } else if (mVideoWidth <= 0 || mVideoHeight <= 0) {
            error = "invalid video size " + mVideoWidth + "x" + mVideoHeight;
        } else if (mVideoCaptureMode == VideoCaptureMode.CAPTURE_SCREEN && mMediaProjectionPermissionResultData == null) {
            error = "MediaProjectionPermissionResultData is null";
        }
        if (error != null) {
            Logging.e(TAG, error);
            return false;
        }
        return true;
    }
}
