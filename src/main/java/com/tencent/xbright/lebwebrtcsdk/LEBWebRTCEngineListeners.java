/*
 * Holds the optional callback objects the engine reports through, as public fields the app fills
 * in. ConnectionStateListener follows the offer and answer handshake, and PlaybackListener covers
 * audio output and the first remote packets. PublishListener covers capture and encoding, and
 * PublishStatsListener receives bitrate snapshots.
 */
package com.tencent.xbright.lebwebrtcsdk;

/**
 * 引擎回调; 各监听者可为 null. 回调在 initialize 给定的 Handler (或调用线程的 Looper) 上执行
 */
public class LEBWebRTCEngineListeners {

    /**
     * 连接进度, 按先后顺序
     */
    public enum ConnectionState {
        STATE_BEGIN,
        STATE_OFFER_CREATED,
        STATE_ICE_COMPLETED,
        /**
         * onConnectFailed reports the last of these that was reached, so the declaration order is
         * the progress order.
         */
        STATE_WEBRTC_CONNECTED
    }

    public enum MediaType {
        MEDIATYPE_AUDIO,
        MEDIATYPE_VIDEO
    }

    /**
     * 推流统计, 单位 bps
     */
    public static class PublishStats {
        public long mVideoEncBitrate;
        public long mTransmitBitrate;
        public long mAvailableSendBitrate;

        /**
         * Leaves all three bitrates at zero until the engine fills them in.
         */
        public PublishStats() {}
    }

    /**
     * Tracks the signaling flow: onOfferCreate comes first, then onConnect, or onConnectFailed
     * with the stage reached.
     */
    public interface ConnectionStateListener {
        /**
         * offer 已生成; 发给服务端, 其 answer 经 setRemoteSDP 设回
         */
        void onOfferCreate(String sdp);

        void onConnect();

        void onDisconnect();

        /**
         * @param lastStage 失败前到达的阶段
         */
        void onConnectFailed(ConnectionState lastStage);
    }

    public interface PlaybackListener {
        void onAudioTrackInitError(String errorMessage);

        void onAudioTrackStartError(String errorMessage);

        void onAudioTrackError(String errorMessage);

        void onAudioTrackStart();

        void onAudioTrackStop();

        /**
         * Reports, separately for audio and for video, when remote media first arrives.
         */
        void onRemoteFirstPacketReceived(MediaType mediaType);
    }

    public interface PublishListener {
        void onVideoCaptureStart();

        void onVideoCaptureStartFailed();

        void onVideoCaptureStop();

        void onVideoCaptureFirstFrame();

        void onCaptureResolutionChanged(int width, int height);

        void onAudioRecordInitError(String errorMessage);

        void onAudioRecordStartError(String errorMessage);

        void onAudioRecordError(String errorMessage);

        void onAudioRecordStart();

        void onAudioRecordStop();

        void onVideoEncoderStart();

        void onVideoEncoderFallback();

        void onVideoEncoderFailed();
    }

    public interface PublishStatsListener {
        void onStats(PublishStats stats);
    }

    public ConnectionStateListener mConnectionStateListener;
    public PlaybackListener mPlaybackListener;
    public PublishListener mPublishListener;
    public PublishStatsListener mPublishStatsListener;
}
