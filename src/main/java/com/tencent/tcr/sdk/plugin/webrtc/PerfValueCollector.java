/*
 * Collects WebRTC statistics once per second into one shared PerfValue and hands it to Observable
 * observers. start() schedules a task that asks the client for both legacy stats (onComplete) and
 * standard stats (onStatsDelivered). Standard reports become StatsRecord snapshots, diffed against
 * the previous snapshot for bitrates, freezes and playTime. Legacy reports fill codec, delay,
 * frame-rate and STUN ping fields. Observers are notified once both callbacks have run since the
 * last notification, and the setters let other code write their own fields into the same PerfValue
 * in between.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.hide.ThreadManager;
import com.tencent.tcr.sdk.plugin.constant.PerfValue;

import java.math.BigInteger;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.twebrtc.RTCStats;
import org.twebrtc.RTCStatsCollectorCallback;
import org.twebrtc.RTCStatsReport;
import org.twebrtc.StatsObserver;
import org.twebrtc.StatsReport;

public class PerfValueCollector extends Observable implements RTCStatsCollectorCallback, StatsObserver {

    public static final String TAG = "[PerfValueCollector]";
    /**
     * Length of the freeze-duration history; at the one-second schedule this spans the ten
     * previous snapshots.
     */
    private static final int HISTORY_SIZE = 10;
    /**
     * Non-null while a task is scheduled; start() checks it to refuse a second start.
     */
    private volatile ScheduledFuture<?> statsTask;
    /**
     * lastStats is the previous standard snapshot that rates are diffed against. firstStats is the
     * first snapshot since start and the base for playTime. stop() clears both, so a restart
     * begins a new baseline.
     */
    private StatsRecord lastStats;
    private StatsRecord firstStats;
    /**
     * Per-interval freeze duration deltas, newest at index 0; stop() does not reset it.
     */
    private final double[] recentFreezeDurations = new double[HISTORY_SIZE];
    /**
     * Shared mutable result: observers and getPerfData get this same object, and start() replaces
     * it, so setter values written before start() are not kept.
     */
    private PerfValue perfData = new PerfValue();
    /**
     * Set by the legacy and the standard callback respectively, and both cleared by notifyIfReady
     * once observers have been told.
     */
    private boolean reportsPending = false;
    private boolean statsPending = false;

    /**
     * Private so that the only instance is the one in InstanceHolder.
     */
    private PerfValueCollector() {
    }

    public static PerfValueCollector getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * A missing key or a differently boxed value, such as an Integer where Long is asked for,
     * throws RuntimeException; the parse methods check for null first, so only a type mismatch
     * throws, and it propagates out of onStatsDelivered.
     */
    private static <T> T getTypedValue(Class<T> clazz, Map<String, Object> members, String key) {
        Object value = members.get(key);
        if (clazz.isInstance(value)) {
            return clazz.cast(value);
        }
        throw new RuntimeException(
                "The value of key:" + key + " is not type:" + clazz.getName());
    }

    /**
     * These unwrap with exact boxed types, so each stats key must arrive as the type its helper
     * expects.
     */
    private static double getDouble(Map<String, Object> members, String key) {
        return getTypedValue(Double.class, members, key);
    }

    private static int getInt(Map<String, Object> members, String key) {
        return getTypedValue(Integer.class, members, key);
    }

    private static long getLong(Map<String, Object> members, String key) {
        return getTypedValue(Long.class, members, key);
    }

    private static BigInteger getBigInteger(Map<String, Object> members, String key) {
        return getTypedValue(BigInteger.class, members, key);
    }

    /**
     * Every parse method is called for every stats entry and writes only when type and kind match;
     * if several entries match, the last one in map iteration order wins.
     */
    private static void parseInboundVideo(StatsRecord record, Map<String, Object> members,
            String type, String kind) {
        if ("inbound-rtp".equalsIgnoreCase(type) &&
                "video".equalsIgnoreCase(kind)) {
            if (members.get("packetsReceived") != null) {
                record.videoPacketsReceived = getLong(members, "packetsReceived");
            }
            if (members.get("packetsLost") != null) {
                record.videoPacketsLost = getInt(members, "packetsLost");
            }
            if (members.get("nackCount") != null) {
                record.nackCount = getLong(members, "nackCount");
            }
            if (members.get("bytesReceived") != null) {
                // Byte counters arrive as BigInteger and are narrowed with longValue, which keeps
                // only the low 64 bits.
                record.videoBytesReceived = getBigInteger(members, "bytesReceived").longValue();
            }
        }
    }

    private static void parseInboundAudio(StatsRecord record, Map<String, Object> members,
            String type, String kind) {
        if ("inbound-rtp".equalsIgnoreCase(type) &&
                "audio".equalsIgnoreCase(kind)) {
            if (members.get("packetsReceived") != null) {
                record.audioPacketsReceived = getLong(members, "packetsReceived");
            }
            if (members.get("packetsLost") != null) {
                record.audioPacketsLost = getInt(members, "packetsLost");
            }
            if (members.get("bytesReceived") != null) {
                record.audioBytesReceived = getBigInteger(members, "bytesReceived").longValue();
            }
        }
    }

    private static void parseTransport(StatsRecord record, Map<String, Object> members,
            String type) {
        // Transport bytes cover all media on the transport and feed the overall bitrate.
        if ("transport".equalsIgnoreCase(type)) {
            if (members.get("bytesReceived") != null) {
                record.bytesReceived = getBigInteger(members, "bytesReceived").longValue();
            }
        }
    }

    private static void parseTrackVideo(StatsRecord record, Map<String, Object> members,
            String type, String kind) {
        // Frame counters and freeze totals come from the video track entry, not from inbound-rtp.
        if ("track".equalsIgnoreCase(type) &&
                "video".equalsIgnoreCase(kind)) {
            if (members.get("frameWidth") != null) {
                record.frameWidth = getLong(members, "frameWidth");
            }
            if (members.get("frameHeight") != null) {
                record.frameHeight = getLong(members, "frameHeight");
            }
            if (members.get("framesReceived") != null) {
                record.framesReceived = getLong(members, "framesReceived");
            }
            if (members.get("framesDecoded") != null) {
                record.framesDecoded = getLong(members, "framesDecoded");
            }
            if (members.get("framesDropped") != null) {
                record.framesDropped = getLong(members, "framesDropped");
            }
            if (members.get("freezeCount") != null) {
                record.freezeCount = getLong(members, "freezeCount");
            }
            if (members.get("totalFreezesDuration") != null) {
                record.totalFreezesDuration = getDouble(members, "totalFreezesDuration");
            }
        }
    }

    private static void parseOutboundVideo(StatsRecord record, Map<String, Object> members,
            String type, String kind) {
        if ("outbound-rtp".equalsIgnoreCase(type) &&
                "video".equalsIgnoreCase(kind)) {
            if (members.get("packetsSent") != null) {
                record.videoPacketsSent = getLong(members, "packetsSent");
            }
            if (members.get("bytesSent") != null) {
                record.videoBytesSent = getBigInteger(members, "bytesSent").longValue();
            }
        }
    }

    private static void parseOutboundAudio(StatsRecord record, Map<String, Object> members,
            String type, String kind) {
        if ("outbound-rtp".equalsIgnoreCase(type) &&
                "audio".equalsIgnoreCase(kind)) {
            if (members.get("packetsSent") != null) {
                record.audioPacketsSent = getLong(members, "packetsSent");
            }
            if (members.get("bytesSent") != null) {
                record.audioBytesSent = getBigInteger(members, "bytesSent").longValue();
            }
        }
    }

    private static void parseCandidatePair(StatsRecord record, Map<String, Object> members,
            String type) {
        if ("candidate-pair".equalsIgnoreCase(type)) {
            if (members.get("currentRoundTripTime") != null) {
                // seconds to milliseconds
                record.rtt = (long)
                        (getDouble(members, "currentRoundTripTime") * 1000.0);
            }
            if (members.get("totalRoundTripTime") != null) {
                record.totalRoundTripTime = getDouble(members, "totalRoundTripTime");
            }
            if (members.get("responsesReceived") != null) {
                record.responsesReceived = getBigInteger(members, "responsesReceived").longValue();
            }
        }
    }

    private static void parseStatsReport(StatsRecord record, RTCStatsReport report) {
        Map<String, RTCStats> statsMap = report.getStatsMap();
        // The report timestamp is in microseconds as a double and is truncated to long.
        record.timestamp = (long) report.getTimestampUs();
        for (Map.Entry<String, RTCStats> entry : statsMap.entrySet()) {
            Map<String, Object> members = entry.getValue().getMembers();
            String type = entry.getValue().getType();
            // Entries without a kind give null here, and equalsIgnoreCase(null) is false, so only
            // the kind-free transport and candidate-pair parsers can match them.
            String kind = (String) members.get("kind");
            parseInboundVideo(record, members, type, kind);
            parseInboundAudio(record, members, type, kind);
            parseTransport(record, members, type);
            parseTrackVideo(record, members, type, kind);
            parseOutboundVideo(record, members, type, kind);
            parseOutboundAudio(record, members, type, kind);
            parseCandidatePair(record, members, type);
        }
    }

    // Bitrates in bits per second; timestamps are in microseconds.
    private static void computeRates(PerfValue perfData, StatsRecord currStats,
            StatsRecord lastStats) {
        // Never zero here, because fillStats calls this only when the two timestamps differ.
        long timeDiffUs = currStats.timestamp - lastStats.timestamp;
        // A zero counter leaves the previous bitrate in place. Example: 250000 more bytes over
        // 1000000 us gives 250000 * 8 * 1E06 / 1000000 = 2000000 bps.
        if (currStats.bytesReceived != 0) {
            perfData.bitrate = (long)
                    ((currStats.bytesReceived - lastStats.bytesReceived) * 8L
                            * 1E06 / timeDiffUs);
        }
        if (currStats.videoBytesReceived != 0) {
            perfData.videoBitrate = (long)
                    ((currStats.videoBytesReceived - lastStats.videoBytesReceived) * 8L
                            * 1E06 / timeDiffUs);
        }
        if (currStats.audioBytesReceived != 0) {
            perfData.audioBitrate = (long)
                    ((currStats.audioBytesReceived - lastStats.audioBytesReceived) * 8L
                            * 1E06 / timeDiffUs);
        }
        if (currStats.videoBytesSent != 0) {
            perfData.videoBitrateSent = (long)
                    ((currStats.videoBytesSent - lastStats.videoBytesSent) * 8L
                            * 1E06 / timeDiffUs);
        }
        if (currStats.audioBytesSent != 0) {
            perfData.audioBitrateSent = (long)
                    ((currStats.audioBytesSent - lastStats.audioBytesSent) * 8L
                            * 1E06 / timeDiffUs);
        }
    }

    // Sums the freeze durations of the recent intervals and shifts the newest one into the history.
    private static void computeFreezeStats(PerfValue perfData, double[] recentFreezeDurations,
            StatsRecord currStats, StatsRecord lastStats) {
        // freezeCount and totalFreezesDuration become per-interval deltas; with a zero cumulative
        // count, the previous values and the history stay unchanged.
        if (currStats.freezeCount != 0) {
            perfData.freezeCount = currStats.freezeCount - lastStats.freezeCount;
            perfData.totalFreezesDuration = currStats.totalFreezesDuration - lastStats.totalFreezesDuration;
            // The sum adds all ten stored deltas before the shift, so the current interval's delta
            // counts only from the next call. Example: history [0.2, 0, ..., 0, 0.1] with current
            // delta 0.3 gives 0.3, then the history becomes [0.3, 0.2, 0, ...] and 0.1 drops out.
            perfData.freezeDurationLast10s = recentFreezeDurations[0];
            for (int i = HISTORY_SIZE - 1; i > 0; i--) {
                perfData.freezeDurationLast10s += recentFreezeDurations[i];
                recentFreezeDurations[i] = recentFreezeDurations[i - 1];
            }
            recentFreezeDurations[0] = perfData.totalFreezesDuration;
        }
    }

    // Observers are notified only after both the legacy and the standard stats have arrived.
    private void notifyIfReady() {
        // If one callback arrives twice before the other, the PerfValue keeps being updated but
        // only one notification follows.
        if (reportsPending && statsPending) {
            // Observable ignores notifyObservers unless setChanged was called first.
            setChanged();
            notifyObservers(perfData);
            clearChanged();
            LogUtils.v(TAG, "update perf:" + perfData);
            reportsPending = false;
            statsPending = false;
        }
    }

    public void start(PeerConnectionClient client) {
        // A repeated start is ignored even when a different client is passed, until stop() clears
        // statsTask.
        if (statsTask != null) {
            LogUtils.w(TAG, "fetching stats is already started!");
            return;
        }
        LogUtils.d(TAG, "start()");
        perfData = new PerfValue();
        // First run after one second, then every second on the CPU executor; each run fires both
        // stats requests, whose callbacks come back separately.
        statsTask = ThreadManager.getCpuExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                client.getStatsLegacy(PerfValueCollector.this);
                client.getStats(PerfValueCollector.this);
            }
        }, 1L, 1L, TimeUnit.SECONDS);
    }

    public void stop() {
        LogUtils.d(TAG, "stop()");
        ScheduledFuture<?> task = statsTask;
        if (task != null) {
            // cancel(true) may interrupt a run in progress; clearing the snapshots makes the next
            // start take a new baseline, while the pending flags are left as they are.
            task.cancel(true);
        }
        statsTask = null;
        lastStats = null;
        firstStats = null;
    }

    /**
     * Every legacy ssrc report is scanned in order, so when several carry the same key, the last
     * one wins; Integer.parseInt throws NumberFormatException on text that is not an integer.
     */
    private static void fillSsrcStats(PerfValue perfData, StatsReport report) {
        if (report.type.equals("ssrc")) {
            for (StatsReport.Value value : report.values) {
                if (value.name.equals("googCodecName")) {
                    // setCodecName writes the same field, so whichever runs last decides
                    // codecName.
                    perfData.codecName = value.value;
                }
                if (value.name.equals("googTargetDelayMs")) {
                    perfData.googTargetDelayMs = Integer.parseInt(value.value);
                }
                if (value.name.equals("googJitterBufferMs")) {
                    perfData.googJitterBufferMs = Integer.parseInt(value.value);
                }
                if (value.name.equals("codecImplementationName")) {
                    perfData.codecImplementationName = value.value;
                }
                if (value.name.equals("googCurrentDelayMs")) {
                    perfData.googCurrentDelayMs = Integer.parseInt(value.value);
                }
                if (value.name.equals("googDecodeMs")) {
                    perfData.googDecodeMs = Integer.parseInt(value.value);
                }
                if (value.name.equals("googFirstFrameReceivedToDecodedMs")) {
                    perfData.googFirstFrameToDecodedMs = Integer.parseInt(value.value);
                }
                if (value.name.equals("googMaxDecodeMs")) {
                    perfData.googMaxDecodeMs = Integer.parseInt(value.value);
                }
                if (value.name.equals("googRenderDelayMs")) {
                    perfData.googRenderDelayMs = Integer.parseInt(value.value);
                }
                if (value.name.equals("googMinPlayoutDelayMs")) {
                    perfData.googMinPlayoutDelayMs = Integer.parseInt(value.value);
                }
                if (value.name.equals("googInterframeDelayMax")) {
                    perfData.googInterframeDelayMax = Integer.parseInt(value.value);
                }
                if (value.name.equals("googFrameRateOutput")) {
                    perfData.googFrameRateOutput = Integer.parseInt(value.value);
                }
                if (value.name.equals("googFrameRateReceived")) {
                    perfData.googFrameRateReceived = Integer.parseInt(value.value);
                }
                if (value.name.equals("googFrameRateDecoded")) {
                    perfData.googFrameRateDecoded = Integer.parseInt(value.value);
                }
            }
        }
    }

    private void fillCandidatePairStats(PerfValue perfData, StatsReport report) {
        // With several candidate pairs, the ping counts come from the last pair reported.
        if (report.type.equals("googCandidatePair")) {
            for (StatsReport.Value value : report.values) {
                if (value.name.equals("requestsSent")) {
                    perfData.stunPingRequest = Integer.parseInt(value.value);
                }
                if (value.name.equals("responsesReceived")) {
                    perfData.stunPingResponse = Integer.parseInt(value.value);
                }
            }
        }
    }

    private static void fillStats(PerfValue perfData, double[] recentFreezeDurations,
            StatsRecord currStats, StatsRecord lastStats, StatsRecord firstStats) {
        // Counters are copied as cumulative totals; only bitrates and freeze values are diffed.
        perfData.framesReceived = currStats.framesReceived;
        perfData.framesDecoded = currStats.framesDecoded;
        perfData.framesDropped = currStats.framesDropped;
        perfData.packetsLost = currStats.videoPacketsLost;
        perfData.nackCount = currStats.nackCount;
        perfData.packetsReceived = currStats.videoPacketsReceived;
        perfData.audioPacketsLost = currStats.audioPacketsLost;
        perfData.audioPacketsReceived = currStats.audioPacketsReceived;
        perfData.audioPacketsSent = currStats.audioPacketsSent;
        perfData.audioBytesSent = currStats.audioBytesSent;
        perfData.videoPacketsSent = currStats.videoPacketsSent;
        perfData.videoBytesSent = currStats.videoBytesSent;
        perfData.frameWidth = currStats.frameWidth;
        perfData.frameHeight = currStats.frameHeight;
        perfData.rtt = currStats.rtt;
        perfData.bytesReceived = currStats.bytesReceived;
        perfData.timestamp = currStats.timestamp;
        // whole seconds since the first stats, counting from one
        perfData.playTime = (currStats.timestamp - firstStats.timestamp) / 1000000L
                + 1L;
        // Example for playTime: 2500000 us after the first snapshot gives 2 + 1 = 3, and the
        // first snapshot itself gives 1.
        if (currStats.timestamp != lastStats.timestamp) {
            computeRates(perfData, currStats, lastStats);
            computeFreezeStats(perfData, recentFreezeDurations, currStats, lastStats);
        }
    }

    /**
     * The setters write into the current perfData right away, and observers see the values with
     * the next notification.
     */
    public void setNetworkValues(long baiduRtt, long gateRtt, long signalStrength) {
        perfData.baiduRtt = baiduRtt;
        perfData.gateRtt = gateRtt;
        perfData.signalStrength = signalStrength;
    }

    public void setFirstAudioPacketReceived(long time) {
        perfData.firstAudioPacketReceived = time;
    }

    public void setCpuUsage(String cpu) {
        perfData.cpu = cpu;
    }

    public void setSrFrameRateEnabled(boolean enabled) {
        perfData.srFrameRateEnabled = enabled;
    }

    public void setFirstFrameRenderDelay(long time) {
        perfData.firstFrameRenderDelay = time;
    }

    public void setFirstVideoPacketReceived(long time) {
        perfData.firstVideoPacketReceived = time;
    }

    public void setSrFrameRateOutput(int fps) {
        perfData.srFrameRateOutput = fps;
    }

    public void setResponseCost(long responseCost) {
        perfData.responseCost = responseCost;
    }

    public void setHeartbeatRtt(long rtt) {
        perfData.pingTime = rtt;
    }

    public void setGpuUsage(String gpu) {
        perfData.gpu = gpu;
    }

    public void setCodecName(String codec) {
        perfData.codecName = codec;
    }

    public void setConnectTime(long time) {
        perfData.connectTime = time;
    }

    /**
     * Returns the live object that the collector keeps mutating, not a snapshot.
     */
    public PerfValue getPerfData() {
        return perfData;
    }

    @Override
    public void onComplete(StatsReport[] reports) {
        for (StatsReport report : reports) {
            LogUtils.v(TAG, String.format(Locale.ENGLISH, "StatsReport:%s", report));
            // Each legacy report is passed to both fillers, and each acts only on its own report
            // type.
            fillSsrcStats(perfData, report);
            fillCandidatePairStats(perfData, report);
        }
        reportsPending = true;
        notifyIfReady();
    }

    @Override
    public void onStatsDelivered(RTCStatsReport report) {
        LogUtils.v(TAG, "onStatsDelivered.timestampUs:" + report.getTimestampUs());
        for (RTCStats stat : report.getStatsMap().values()) {
            LogUtils.v(TAG, String.format(Locale.ENGLISH, "onStatsDelivered.stat:%s", stat));
        }
        StatsRecord currStats = new StatsRecord();
        parseStatsReport(currStats, report);
        // The first snapshot after start() becomes the playTime base. With no lastStats yet, it
        // only becomes the diff base, though statsPending is still set.
        if (firstStats == null) {
            firstStats = currStats;
        }
        if (lastStats != null) {
            fillStats(perfData, recentFreezeDurations, currStats, lastStats, firstStats);
        }
        // Saved only after fillStats, so the next report is diffed against this one.
        lastStats = currStats;
        statsPending = true;
        notifyIfReady();
    }

    /**
     * Holder class: the JVM creates INSTANCE once, when getInstance first touches this class.
     */
    public static class InstanceHolder {

        private static final PerfValueCollector INSTANCE = new PerfValueCollector();

        private InstanceHolder() {

        }

        public static PerfValueCollector getInstance() {
            return INSTANCE;
        }
    }

    /**
     * One standard-stats snapshot; fields that a report lacks stay 0, and the zero checks in
     * computeRates and computeFreezeStats treat them as absent.
     */
    public static class StatsRecord {

        public long timestamp;
        public long videoPacketsReceived;
        public int videoPacketsLost;
        public long nackCount;
        public long bytesReceived;
        public long videoBytesReceived;
        public long frameWidth;
        public long frameHeight;
        public long framesReceived;
        public long framesDecoded;
        public long framesDropped;
        public long rtt;
        public long freezeCount;
        public double totalFreezesDuration;
        public double totalRoundTripTime;
        public long responsesReceived;
        public long audioPacketsReceived;
        public int audioPacketsLost;
        public long audioBytesReceived;
        public long audioPacketsSent;
        public long audioBytesSent;
        public long videoPacketsSent;
        public long videoBytesSent;

        @Override
        public String toString() {
            return "StatsRecord{" +
                    "timestamp=" + timestamp +
                    ", videoPacketsReceived=" + videoPacketsReceived +
                    ", videoPacketsLost=" + videoPacketsLost +
                    ", nackCount=" + nackCount +
                    ", bytesReceived=" + bytesReceived +
                    ", videoBytesReceived=" + videoBytesReceived +
                    ", frameWidth=" + frameWidth +
                    ", frameHeight=" + frameHeight +
                    ", framesReceived=" + framesReceived +
                    ", framesDecoded=" + framesDecoded +
                    ", framesDropped=" + framesDropped +
                    ", rtt=" + rtt +
                    ", freezeCount=" + freezeCount +
                    ", totalFreezesDuration=" + totalFreezesDuration +
                    ", totalRoundTripTime=" + totalRoundTripTime +
                    ", responsesReceived=" + responsesReceived +
                    ", audioPacketsReceived=" + audioPacketsReceived +
                    ", audioPacketsLost=" + audioPacketsLost +
                    ", audioBytesReceived=" + audioBytesReceived +
                    ", audioPacketsSent=" + audioPacketsSent +
                    ", audioBytesSent=" + audioBytesSent +
                    ", videoPacketsSent=" + videoPacketsSent +
                    ", videoBytesSent=" + videoBytesSent +
                    '}';
        }
    }
}
