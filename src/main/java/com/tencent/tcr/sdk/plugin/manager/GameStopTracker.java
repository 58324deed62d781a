/*
 * Tracks why the game session ended and attaches that reason, as a numeric code, to the play-time
 * metric record. getInstance returns one shared instance, created when the holder class first
 * loads. reportStop or setStopReason must run before reportPlayTime for the record to carry the
 * reason. Otherwise the reason stays UNKNOWN and is reported as code 9.
 */
package com.tencent.tcr.sdk.plugin.manager;

import com.tencent.tcr.sdk.plugin.webrtc.PerfValueCollector;

import java.util.HashMap;
import java.util.Map;

public class GameStopTracker {
    public static class TrackerHolder {
        private static final GameStopTracker INSTANCE = new GameStopTracker();

        private TrackerHolder() {
        }

        public static GameStopTracker get() {
            return INSTANCE;
        }
    }

    /**
     * 退出游戏的原因
     */
    public enum StopReason {
        /**
         * 其他
         */
        UNKNOWN,

        /**
         * 首帧超时
         */
        FIRST_FRAME_TIMEOUT,
        SERVER_DUPLICATE_CONNECT,
        SERVER_STOP_GAME,

        /**
         * 服务端退出
         */
        SERVER_EXIT,
        
        /**
         * 手动退出游戏
         * */
        STOP_MANUALLY,
        
        /**
         * 退出原因：重连失败
         * */
        RECONNECT_FAILED,
        
        /**
         * 重连更新sdp失败
         * */
        UPDATE_SDP_FAILED;
    }

    public static GameStopTracker getInstance() {
        return TrackerHolder.get();
    }

    /**
     * Volatile, so a reason written by reportStop or setStopReason on one thread is seen by a
     * later reportPlayTime on another.
     */
    private volatile StopReason stopReason = StopReason.UNKNOWN;

    private GameStopTracker() {
    }

    /**
     * Codes do not follow declaration order: FIRST_FRAME_TIMEOUT is declared second but maps to 4,
     * while the three server reasons take 0 to 2, the same codes that reportStop accepts.
     */
    private long getStopCode() {
        switch (stopReason) {
            case UNKNOWN: return 9;
            case SERVER_STOP_GAME: return 0;
            case SERVER_DUPLICATE_CONNECT: return 1;
            case SERVER_EXIT: return 2;
            case STOP_MANUALLY: return 3;
            case FIRST_FRAME_TIMEOUT: return 4;
            case RECONNECT_FAILED: return 5;
            case UPDATE_SDP_FAILED: return 6;
            default: return 9;
        }
    }

    /**
     * 上报游玩时长
     *
     * @param timeInSeconds 游玩时长
     */
    public void reportPlayTime(final long timeInSeconds) {
        // If getPerfData returns null, addPerfRecord returns false and nothing is recorded for the
        // play time.
        Map<String, Object> extra = new HashMap<>(4);
        extra.put("played_time", timeInSeconds);
        extra.put("game_stop", getStopCode());
        MetricsReporter.getInstance().addPerfRecord(PerfValueCollector.getInstance().getPerfData(), extra);
    }

    /**
     * Codes 0 to 2 set the matching server reason and queue a counter record with value 1. Any
     * other code resets the reason to UNKNOWN and queues nothing. For example, reportStop(1)
     * followed by reportPlayTime sends game_stop 1.
     */
    public void reportStop(int stopReasonCode) {
        final long VALUE = 1L;
        switch (stopReasonCode) {
            case 0:
                stopReason = StopReason.SERVER_STOP_GAME;
                MetricsReporter.getInstance().addKeyValueRecord("user_logout", VALUE);
                break;
            case 1:
                stopReason = StopReason.SERVER_DUPLICATE_CONNECT;
                MetricsReporter.getInstance().addKeyValueRecord("user_dup", VALUE);
                break;
            case 2:
                stopReason = StopReason.SERVER_EXIT;
                MetricsReporter.getInstance().addKeyValueRecord("remote_close", VALUE);
                break;
            default:
                stopReason = StopReason.UNKNOWN;
                break;
        }
    }

    public void setStopReason(StopReason value) {
        stopReason = value;
    }
}
