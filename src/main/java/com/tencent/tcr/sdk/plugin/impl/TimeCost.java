/*
 * Process-wide timer for session start-up. startSession records the start time and clears the
 * flags. Each mark method records the milliseconds since that start for one milestone the first
 * time it is called, and ignores repeats until the next startSession. Values go to
 * PerfValueCollector and, except connection time, to MetricsReporter; endSession reports the total
 * play time.
 */
package com.tencent.tcr.sdk.plugin.impl;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.manager.GameStopTracker;
import com.tencent.tcr.sdk.plugin.manager.MetricsReporter;
import com.tencent.tcr.sdk.plugin.webrtc.PerfValueCollector;

public class TimeCost {

    private static final String TAG = "TimeCost";

    /**
     * Volatile, so marks called from different threads see the latest start time and flags.
     */
    private volatile long sessionStartMillis = 0L;

    private volatile boolean connected = false;
    private volatile boolean firstFrameRendered = false;
    private volatile boolean firstVideoReceived = false;
    private volatile boolean firstAudioReceived = false;

    /**
     * INSTANCE is created when the holder class first loads on getInstance; class initialisation
     * creates it only once, even with concurrent callers.
     */
    public static class TimeCostHolder {

        private static final TimeCost INSTANCE = new TimeCost();

        private TimeCostHolder() {
        }

        public static TimeCost getInstance() {
            return INSTANCE;
        }
    }

    public static TimeCost getInstance() {
        return TimeCostHolder.getInstance();
    }

    public void startSession() {
        LogUtils.i(TAG, "Session start");
        sessionStartMillis = System.currentTimeMillis();
        // The flags are cleared after the start time is written, so each milestone of the new
        // session is measured from the new start.
        reset();
    }

    private void reset() {
        connected = false;
        firstFrameRendered = false;
        firstVideoReceived = false;
        firstAudioReceived = false;
    }

    public void markConnected() {
        if (connected) {
            LogUtils.d(TAG, "onConnected() mConnected=true");
            return;
        }
        // For example, a start at 10,000 and a connect at 11,250 records 1,250 ms.
        long costMillis = System.currentTimeMillis() - sessionStartMillis;
        LogUtils.i(TAG, "Peer Connected cost: " + costMillis);
        PerfValueCollector.getInstance().setConnectTime(costMillis);
        connected = true;
    }

    public void markFirstVideoPacket() {
        if (firstVideoReceived) {
            LogUtils.d(TAG, "onFirstVideoPacketReceived() mFirstVideoPacketReceived=true");
            return;
        }
        long costMillis = System.currentTimeMillis() - sessionStartMillis;
        LogUtils.i(TAG, "First Video Packet Received: " + costMillis);
        PerfValueCollector.getInstance().setFirstVideoPacketReceived(costMillis);
        MetricsReporter.getInstance().addKeyValueRecord("1st_video_pkt_received", Long.valueOf(costMillis));
        firstVideoReceived = true;
    }

    public void markFirstAudioPacket() {
        if (firstAudioReceived) {
            LogUtils.d(TAG, "onFirstAudioPacketReceived() mFirstAudioPacketReceived=true");
            return;
        }
        long costMillis = System.currentTimeMillis() - sessionStartMillis;
        LogUtils.i(TAG, "First Audio Packet Received: " + costMillis);
        PerfValueCollector.getInstance().setFirstAudioPacketReceived(costMillis);
        MetricsReporter.getInstance().addKeyValueRecord("1st_audio_pkt_received", Long.valueOf(costMillis));
        firstAudioReceived = true;
    }

    public void markFirstFrame() {
        if (firstFrameRendered) {
            LogUtils.d(TAG, "onFirstFrameRendered() mFirstFrameRendered=true");
            return;
        }
        long costMillis = System.currentTimeMillis() - sessionStartMillis;
        LogUtils.i(TAG, "First Frame rendered: " + costMillis);
        PerfValueCollector.getInstance().setFirstFrameRenderDelay(costMillis);
        MetricsReporter.getInstance().addKeyValueRecord("first_frame", Long.valueOf(costMillis));
        firstFrameRendered = true;
    }

    /**
     * Play time is sent in whole seconds, truncated, so 95,400 ms reports 95. The flags stay set
     * until the next startSession.
     */
    public void endSession() {
        long lastMillis = System.currentTimeMillis() - sessionStartMillis;
        GameStopTracker.getInstance().reportPlayTime(lastMillis / 1000);
        LogUtils.i(TAG, "Session played=" + lastMillis);
    }
}
