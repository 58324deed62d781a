/*
 * Defines string constants that name reported values and events, plus one numeric default. The
 * keys fall into groups: build and package identity, fields copied from the server session, device
 * facts, per-interval media statistics, startup timings, freeze and frame-rate figures, and names
 * of happenings such as game start and stop, foreground changes and disconnections. Because the
 * values are plain strings, changing one changes the key that reaches whatever consumes the
 * reports, while the Java name stays the same.
 */
package com.tencent.tcr.sdk.plugin.constant;

public class ReportKeys {
    public static final String FPS = "fps";

    public static final String VERSION = "version";

    public static final String PLATFORM = "platform";

    public static final String BUILD_TIME = "build_time";

    public static final String PKG_NAME = "pkg_name";

    public static final String COMMIT_HASH = "commit_hash";

    /**
     * Several values here equal ServerSession's JSON names (server_ip, app_id, game_id,
     * host_user_id, user_id, region, instance_type, server_version, user_ip, request_id), while
     * USER_DISTANCE drops the _km suffix of user_distance_km.
     */
    public static final String SERVER_IP = "server_ip";

    /**
     * There is no oc_ip key in ServerSession's JSON; there the OC address is the serverIp value
     * that getOcIp returns.
     */
    public static final String OC_IP = "oc_ip";

    public static final String APP_ID = "app_id";

    public static final String GAME_ID = "game_id";

    public static final String HOST_USER_ID = "host_user_id";

    public static final String USER_ID = "user_id";

    public static final String REGION = "region";

    public static final String INSTANCE_TYPE = "instance_type";

    public static final String SERVER_VERSION = "server_version";

    public static final String USER_IP = "user_ip";

    public static final String USER_DISTANCE = "user_distance";

    public static final String REQUEST_ID = "request_id";

    public static final String BRAND = "brand";

    public static final String MODEL = "model";

    public static final String ANDROID_OS_VERSION = "android_os_version";

    public static final String NETWORK_OPERATOR = "network_operator";

    public static final String TIMESTAMP = "timestamp";

    public static final String DEVICE_ID = "device_id";

    public static final String MEMORY = "memory";

    /**
     * CPU and GPU share their names with PerfValue's cpu and gpu load strings, while CLIENT_CPU
     * and CLIENT_CPU_CORE below are separate keys.
     */
    public static final String CPU = "cpu";

    public static final String GPU = "gpu";

    public static final String CODEC_NAME = "codec_name";

    public static final String CODEC_IMPL = "codec_impl";

    public static final String BIT_RATE = "bit_rate";

    public static final String DELAY = "delay";

    public static final String PACKET_LOST = "packet_lost";

    public static final String FRAME_RECEIVED = "frame_received";

    public static final String FRAME_DECODED = "frame_decoded";

    public static final String FRAME_DROPPED = "frame_dropped";

    public static final String PACKET_RECEIVED = "packet_received";

    public static final String VIDEO_PACKET_SENT = "video_packet_sent";

    public static final String AUDIO_PACKET_LOST = "audio_packet_lost";

    public static final String AUDIO_PACKET_RECEIVED = "audio_packet_received";

    public static final String AUDIO_PACKET_SENT = "audio_packet_sent";

    public static final String BYTES_RECEIVED = "bytes_received";

    /**
     * RTT, RAW_RTT, GATE_RTT and BAIDU_RTT are four distinct keys; PerfValue has rtt, gateRtt and
     * baiduRtt but no field named raw.
     */
    public static final String RTT = "rtt";

    public static final String TARGET_DELAY = "target_delay";

    public static final String INPUT_DELAY = "input_delay";

    public static final String DECODE_MS = "decode_ms";

    public static final String RENDER_DELAY_MS = "render_delay_ms";

    public static final String JITTER_BUFFER = "jitter_buffer";

    public static final String MIN_PLAYOUT_DELAY_MS = "min_playout_delay_ms";

    public static final String MAX_DECODE_MS = "max_decode_ms";

    public static final String FIRST_FRAME_TO_DECODED_MS = "first_frame_to_decoded_ms";
    public static final String PLAYED_TIME = "played_time";

    /**
     * 最大帧间时延.
     */
    public static final String INTERFRAME_DELAY_MAX_MS = "interfame_delay_max_ms";

    public static final String FIRST_FRAME = "first_frame";
    /**
     * These two values begin with a digit, unlike every other key in this class.
     */
    public static final String FIRST_AUDIO_PKT_RECEIVED = "1st_audio_pkt_received";
    public static final String FIRST_VIDEO_PKT_RECEIVED = "1st_video_pkt_received";

    public static final String CLIENT_CPU = "client_cpu";

    public static final String CLIENT_CPU_CORE = "client_cpu_core";

    public static final String NETWORK_TYPE = "network_type";

    public static final String SIGNAL_STRENGTH = "signal_strength";

    public static final String NACK = "nack";

    public static final String TOTAL_TRANS = "total_trans";

    public static final String STUN_PING_REQ = "stun_ping_req";
    public static final String STUN_PING_RESP = "stun_ping_resp";

    /**
     * From GAME_START through DECODE_FAILED the keys name happenings (start, stop, foreground
     * change, logout, remote close, duplicate login, decode failure) rather than measured
     * quantities.
     */
    public static final String GAME_START = "game_start";

    public static final String GAME_STOP = "game_stop";
    public static final String PLAN = "plan";

    /**
     * 前后台切换.
     */
    public static final String FOREGROUND_CHG = "foreground_chg";

    /**
     * 主动断链.
     */
    public static final String USER_LOGOUT = "user_logout";

    /**
     * 被动断链.
     */
    public static final String REMOTE_CLOSE = "remote_close";
    /**
     * 设备重复登录.
     */
    public static final String USER_DUP = "user_dup";
    /**
     * 解码失败.
     */
    public static final String DECODE_FAILED = "decode_failed";
    /**
     * These line up with PerfValue's freezeCount, totalFreezesDuration and freezeDurationLast10s.
     */
    public static final String FREEZE_COUNT = "freeze_count";
    public static final String FREEZE_DURATION = "freeze_duration";
    public static final String FREEZE_DURATION_LAST_10SECONDS = "freeze_duration_last_10seconds";

    public static final String LOAD_COST_TIME = "load_cost_time";
    public static final String DISCONNECTION = "disconnection";
    public static final String RECONNECTION = "reconnection";

    public static final String RAW_RTT = "raw_rtt";

    public static final String GATE_RTT = "gate_rtt";

    public static final String BAIDU_RTT = "baidu_rtt";

    /**
     * The debug panel labels currentFps, googFrameRateReceived and googFrameRateDecoded as Render,
     * Received and Decode, the same three rates these keys name.
     */
    public static final String RENDER_FRAME_RATE = "render_frame_rate";
    public static final String RECEIVE_FRAME_RATE = "receive_frame_rate";
    public static final String DECODED_FRAME_RATE = "decoded_frame_rate";

    /**
     * The only constant here that is not a String: a boxed Long holding 1.
     */
    public static final Long DEFAULT_VALUE = 1L;

}
