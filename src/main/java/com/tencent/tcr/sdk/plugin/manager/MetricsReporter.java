/*
 * Collects client metric records as JSON objects in an in-memory buffer and uploads them in
 * batches, and sends log lines one per request. start stores the Volley request queue and
 * schedules flushRecords every 10 seconds. Each flush swaps the buffer out under recordLock and
 * posts it as one bulk, signed with signatureKey unless the debug direct-link property is set. A
 * failed metric upload puts its records back into the buffer for the next flush. Log lines are
 * held in pendingLogs until flushPendingLogs releases them, and stop cancels the schedule and runs
 * one last flush.
 */
package com.tencent.tcr.sdk.plugin.manager;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.PropertyUtils;
import com.tencent.tcr.network.RedirectableRequest;
import com.tencent.tcr.sdk.hide.ThreadManager;
import com.tencent.tcr.sdk.plugin.constant.PerfValue;
import com.tencent.tcr.utils.StandardCharsets;
import com.tencent.tcr.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricsReporter {
    public static class ReporterHolder {
        private static final MetricsReporter INSTANCE = new MetricsReporter();

        private ReporterHolder() {
        }

        public static MetricsReporter get() {
            return INSTANCE;
        }
    }

    public static MetricsReporter getInstance() {
        return ReporterHolder.get();
    }

    /**
     * Wraps the array as an object holding the metric name and the bulk, and posts it unsigned. A
     * JSONException while wrapping is only logged, and whatever was built is still sent. items is
     * read only by the error callback for TYPE_STAT, so log callers pass null.
     */
    private void sendBulk(final int type, JSONArray bulk, String url, final ArrayList<JSONObject> items) {
        JSONObject reportJson = new JSONObject();
        try {
            String metricName = type == TYPE_STAT ? "cg_client_stat" : "cg_client_log";
            reportJson.put("metric", metricName);
            reportJson.put("bulk", bulk);
        } catch (JSONException e) {
            LogUtils.e(TAG, "doReport() e=" + e.getMessage());
        }

        final String body = reportJson.toString();

        LogUtils.v(TAG, "doReport() reportJson=" + reportJson);
        LogUtils.v(TAG, "doReport() url=" + url);
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // code stays 0 when the reply is not JSON or has no integer code, so such replies
                // log only the warning, not the error below.
                int code = 0;
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    code = jsonObject.getInt("code");
                } catch (JSONException e) {
                    LogUtils.w(TAG, "doReport() json error. response=" + s);
                }
                if (code != 0) {
                    LogUtils.e(TAG, "doReport() code error. response=" + s);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failed metric upload returns its records to the buffer for the next scheduled
                // flush, appended directly without the size check in addRecord. Failed log uploads
                // are dropped.
                if (type == TYPE_STAT) {
                    LogUtils.e(TAG, "report data failure:" + volleyError + " msg=" + volleyError.getMessage());
                    synchronized (recordLock) {
                        records.addAll(items);
                    }
                } else {
                    LogUtils.v(TAG, "report log failure:" + volleyError + " msg=" + volleyError.getMessage());
                }
            }
        };
        // The body is fixed to the captured string encoded as UTF-8, so the request sends exactly
        // the JSON built above.
        RedirectableRequest request = new RedirectableRequest(requestQueue, Request.Method.POST, url, listener, errorListener) {
            @Override
            public byte[] getBody() {
                return body.getBytes(StandardCharsets.UTF_8);
            }
        };
        requestQueue.add(request);
    }

    private void sendSignedBulk(final int type, JSONArray bulk, String url, final ArrayList<JSONObject> items) {
        // With no key nothing is sent. Records already taken from the buffer by flushRecords are
        // not put back, since the error callback that would restore them is never created.
        if (TextUtils.isEmpty(signatureKey)) {
            LogUtils.w(TAG, "doReport() mSignatureKey empty");
            return;
        }
        JSONObject reportJson = new JSONObject();
        try {
            String metricName = type == TYPE_STAT ? "cg_client_stat" : "cg_client_log";
            reportJson.put("metric", metricName);
            reportJson.put("bulk", bulk);
        } catch (JSONException e) {
            LogUtils.e(TAG, "doReport() e=" + e.getMessage());
        }
        final String body = reportJson.toString();

        // The signature is computed over the same UTF-8 bytes that getBody returns. The body must
        // not change after this line, or the sig query parameter would no longer match what is
        // sent.
        String sig = "?sig=" + StringUtil.metricSig(body.getBytes(StandardCharsets.UTF_8), signatureKey);
        String link = url + sig;
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                int code = 0;
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    code = jsonObject.getInt("code");
                } catch (JSONException e) {
                    LogUtils.w(TAG, "doReport() json error. response=" + s);
                }
                if (code != 0) {
                    LogUtils.e(TAG, "doReport() code error. response=" + s);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (type == TYPE_STAT) {
                    LogUtils.e(TAG, "report data failure:" + volleyError + " msg=" + volleyError.getMessage());
                    synchronized (recordLock) {
                        records.addAll(items);
                    }
                } else {
                    LogUtils.v(TAG, "report log failure:" + volleyError + " msg=" + volleyError.getMessage());
                }
            }
        };
        RedirectableRequest request = new RedirectableRequest(requestQueue, Request.Method.POST, link, listener, errorListener) {
            @Override
            public byte[] getBody() {
                return body.getBytes(StandardCharsets.UTF_8);
            }
        };
        requestQueue.add(request);
    }

    private MetricsReporter() {
    }

    private static final String TAG = "TcrReporter";

    /**
     * Read once when the class loads. The value "true" in any letter case routes every upload,
     * metrics and logs, through the unsigned sendBulk path.
     */
    private static final boolean DEBUG_DIRECT_LINK = "true".equalsIgnoreCase(PropertyUtils.getQuickly("debug_direct_link", "false"));

    /**
     * addRecord rejects a record only when the size already exceeds this value, so the buffer can
     * reach 101: at size 100 the check passes and the add makes it 101.
     */
    private static final int MAX_RECORDS = 100;

    /**
     * Internal tags that choose the metric name and whether a failed upload is retried.
     */
    private static final int TYPE_LOG = 10000;
    private static final int TYPE_STAT = 10001;

    public static boolean isDebugDirectLink() {
        return DEBUG_DIRECT_LINK;
    }

    private static void putParam(JSONObject record, String key, Object value) {
        try {
            record.put(key, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "putParams2Record key=" + key + " value=" + value + " e=" + e.getMessage());
        }
    }

    /**
     * The whole loop sits in one try, so a JSONException on one entry skips every entry after it.
     */
    private static void putAll(JSONObject target, Map<String, Object> map) {
        try {
            for(Map.Entry<String, Object> entry : map.entrySet()){
                target.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "putParams2Record e=" + e.getMessage());
        }
    }
    /**
     * Null or empty strings add nothing. "12.5" is stored as 12.5f, while an unparseable string
     * such as "n/a" is logged and its key is left out.
     */
    private static void putFloatParam(JSONObject record, String key, String value) throws JSONException {
        if(TextUtils.isEmpty(value)) return;
        try {
            float f = Float.parseFloat(value);
            record.put(key, f);
        } catch (NumberFormatException nfe) {
            LogUtils.w(TAG, "putIntVal() NFE value=" + value);
        }
    }

    /**
     * Same rules as putFloatParam but parsed as an int, so "12.5" fails to parse and its key is
     * omitted.
     */
    private static void putIntParam(JSONObject record, String key, String value) throws JSONException {
        if(TextUtils.isEmpty(value)) return;
        try {
            int i = Integer.parseInt(value);
            record.put(key, i);
        } catch (NumberFormatException nfe) {
            LogUtils.w(TAG, "putIntVal() NFE value=" + value);
        }
    }

    /**
     * Written into every perf record as rtt, beside the per-sample raw_rtt taken from PerfValue.
     */
    private volatile long rtt;
    /**
     * Sent once: addPerfRecord writes a nonzero value and then resets it to 0, so it appears in a
     * single record until it is set again.
     */
    private volatile long totalTrans;
    /**
     * Copied into every record. ConcurrentHashMap rejects null keys and values, so putAttribute
     * with a null throws.
     */
    private final ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<>();

    /**
     * Non-null while the periodic flush is scheduled. start checks it to avoid scheduling twice,
     * and stop clears it.
     */
    private volatile ScheduledFuture<?> scheduledTask;
    private final byte[] recordLock = new byte[]{};
    /**
     * Replaced rather than cleared on each flush, so adds can continue while the old list is
     * uploaded. Every add, swap and re-queue of the list happens under recordLock.
     */
    private volatile ArrayList<JSONObject> records = new ArrayList<>(MAX_RECORDS);

    private volatile RequestQueue requestQueue;
    private volatile String signatureKey;

    /**
     * Starts non-null, so log lines are held rather than sent until flushPendingLogs runs. A null
     * value means logs go out immediately.
     */
    private volatile ArrayList<String> pendingLogs = new ArrayList<>();
    private final byte[] pendingLock = new byte[]{};

    public void setTotalTrans(int totalTrans) {
        this.totalTrans = totalTrans;
    }

    public void setRtt(long rtt) {
        this.rtt = rtt;
    }

    /**
     * The queue is replaced on every call, but the schedule is created only once. The first flush
     * runs at once and then repeats every 10 seconds on the CPU executor.
     */
    public void start(RequestQueue queue) {
        requestQueue = queue;
        if(scheduledTask == null) {
            LogUtils.i(TAG, "start() scheduleAtFixedRate");
            scheduledTask = ThreadManager.getCpuExecutor().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    flushRecords();
                }
            }, 0, 10, TimeUnit.SECONDS);
        }
    }

    private void flushRecords() {
        ArrayList<JSONObject> buffer;
        synchronized(recordLock) {
            if(records.size() == 0) return;
            // Taking the list and installing a new one under the lock means each buffered record
            // is taken by only one flush. The JSON building and upload then run outside the lock.
            buffer = records;
            records = new ArrayList<>(MAX_RECORDS);
        }
        JSONArray bulk = new JSONArray();
        for (JSONObject record : buffer) {
            bulk.put(record);
        }

        if (DEBUG_DIRECT_LINK) {
            sendBulk(TYPE_STAT, bulk, METRIC_REPORT_URL, buffer);
        } else {
            sendSignedBulk(TYPE_STAT, bulk, METRIC_REPORT_URL, buffer);
        }
    }

    /**
     * When false, addPerfRecord leaves out the freeze, video, audio and codec fields.
     */
    private volatile boolean perfEnabled = true;
    private static final String LOG_REPORT_URL = "https://telemetry.example/report_log_bulk";
    private static final String METRIC_REPORT_URL = "https://telemetry.example/report_metric_bulk";

    public void reportLog(final String log) {
        // The unlocked read is a fast path. The list is read again under pendingLock because
        // flushPendingLogs may set it to null between the two reads.
        List<String> pendingReference = pendingLogs;
        if(pendingReference != null) {
            synchronized(pendingLock) {
                pendingReference = pendingLogs;
                if(pendingReference != null) {
                    pendingReference.add(log);
                    return;
                }
            }
        }
        // Each line is built and sent as its own single-record bulk on the CPU executor. The
        // attributes used are those present when the task runs, not when reportLog was called.
        ThreadManager.getCpuExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long now = System.currentTimeMillis();
                    // These four attributes are cast to String. A missing one is null, and
                    // org.json removes a key put with a null value, so that key is absent from the
                    // record.
                    String requestId = (String) attributes.get("request_id");
                    String serverIp = (String) attributes.get("server_ip");
                    String userId = (String) attributes.get("user_id");
                    String deviceId = (String) attributes.get("device_id");
                    JSONObject record = new JSONObject();
                    record.put("timestamp", now);
                    record.put("request_id", requestId);
                    record.put("server_ip", serverIp);
                    record.put("device_id", deviceId);
                    record.put("user_id", userId);
                    record.put("content", log);

                    JSONArray bulk = new JSONArray();
                    bulk.put(record);

                    if(isDebugDirectLink()) {
                        sendBulk(TYPE_LOG, bulk, LOG_REPORT_URL, null);
                    } else {
                        sendSignedBulk(TYPE_LOG, bulk, LOG_REPORT_URL, null);
                    }
                } catch (JSONException e) {
                    LogUtils.d(TAG, "put " + log + " failed:" + e.getMessage());
                }
            }
        });
    }

    public void putAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public void setPerfEnabled(boolean perfEnabled) {
        this.perfEnabled = perfEnabled;
    }

    public boolean addPerfRecord(PerfValue perfValue) {
        return addPerfRecord(perfValue, null);
    }

    /**
     * A null perfValue returns false without touching the buffer.
     */
    public boolean addPerfRecord(PerfValue perfValue, Map<String, Object> extraInfo) {
        if (perfValue == null) {
            return false;
        }
        // Key order decides which value wins: extraInfo first, then attributes, then the fixed
        // fields, with each later put replacing an earlier one of the same name. For example, a
        // timestamp in extraInfo is replaced by the current time.
        JSONObject record = new JSONObject();
        if(extraInfo != null) {
            putAll(record, extraInfo);
        }
        putAll(record, attributes);
        try {
            record.put("timestamp", System.currentTimeMillis());

            record.put("stun_ping_req", perfValue.stunPingRequest);
            record.put("stun_ping_resp", perfValue.stunPingResponse);
            record.put("first_frame_to_decoded_ms", perfValue.googFirstFrameToDecodedMs);

            // cpu arrives as a string and goes through putFloatParam. gpu stays a string and is
            // added only when non-empty.
            putFloatParam(record, "cpu", perfValue.cpu);
            if(!TextUtils.isEmpty(perfValue.gpu)) {
                record.put("gpu", perfValue.gpu);
            }

            // gate_rtt and baidu_rtt are left out unless positive, and signal_strength is left out
            // unless nonzero.
            if (perfValue.gateRtt > 0) {
                record.put("gate_rtt", perfValue.gateRtt);
            }

            if (perfValue.baiduRtt > 0) {
                record.put("baidu_rtt", perfValue.baiduRtt);
            }

            if (perfValue.signalStrength != 0) {
                record.put("signal_strength", perfValue.signalStrength);
            }
            // stats
            record.put("load_cost_time", perfValue.connectTime);
            record.put("input_delay", perfValue.responseCost);
            
            record.put("rtt", rtt);
            record.put("raw_rtt", perfValue.rtt);
            
            // Reset after use so the next perf record does not report the same total again.
            if (totalTrans != 0) {
                record.put("total_trans", totalTrans);
                totalTrans = 0;
            }

            if (perfEnabled) {
                record.put("freeze_duration", perfValue.totalFreezesDuration);
                record.put("freeze_count", perfValue.freezeCount);
                record.put("freeze_duration_last_10seconds", perfValue.freezeDurationLast10s);

                // video stats
                record.put("frame_decoded", perfValue.framesDecoded);
                record.put("frame_dropped", perfValue.framesDropped);
                record.put("frame_received", perfValue.framesReceived);
                record.put("jitter_buffer", perfValue.googJitterBufferMs);
                record.put("fps", perfValue.currentFps());
                // Multiplying by 1.0 stores bit_rate as a double, whatever numeric type bitrate
                // has.
                record.put("bit_rate", perfValue.bitrate * 1.0);
                record.put("nack", perfValue.nackCount);
                record.put("packet_received", perfValue.packetsReceived);
                record.put("packet_lost", perfValue.packetsLost);
                record.put("video_packet_sent", perfValue.videoPacketsSent);
                record.put("bytes_received", perfValue.bytesReceived);
                // audio
                record.put("audio_packet_lost", perfValue.audioPacketsLost);
                record.put("audio_packet_received", perfValue.audioPacketsReceived);
                record.put("audio_packet_sent", perfValue.audioPacketsSent);
                // ext
                record.put("codec_name", perfValue.codecName);
                record.put("codec_impl", perfValue.codecImplementationName);
                record.put("interfame_delay_max_ms", perfValue.googInterframeDelayMax);
                record.put("delay", perfValue.googCurrentDelayMs);
                record.put("render_frame_rate", perfValue.googFrameRateOutput);
                record.put("receive_frame_rate", perfValue.googFrameRateReceived);
                record.put("decoded_frame_rate", perfValue.googFrameRateDecoded);
                record.put("target_delay", perfValue.googTargetDelayMs);
                record.put("decode_ms", perfValue.googDecodeMs);
                record.put("max_decode_ms", perfValue.googMaxDecodeMs);
                record.put("render_delay_ms", perfValue.googRenderDelayMs);
                record.put("min_playout_delay_ms", perfValue.googMinPlayoutDelayMs);
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "addRecord() perf ex=" + e.getMessage());
        }

        // A JSONException above leaves the record partly filled, but it is still buffered. The
        // result is false only when the buffer is full.
        return addRecord(record);
    }

    /**
     * Null or empty maps add nothing and return false. Map entries are put last, so they replace
     * an attribute or the timestamp of the same name.
     */
    public boolean addMapRecord(Map<String, Object> map) {
        if(map == null || map.isEmpty()) {
            return false;
        }

        JSONObject record = new JSONObject();
        putAll(record, attributes);
        putParam(record, "timestamp", System.currentTimeMillis());
        putAll(record, map);
        return addRecord(record);
    }

    public boolean addRecord(JSONObject record) {
        if (record == null) {
            return false;
        }
        synchronized(recordLock) {
            int size = records.size();
            if (size > MAX_RECORDS) {
                LogUtils.e(TAG, "addRecord() fail. size=" + size);
                return false;
            }
            // ArrayList.add returns true here, so true means the record was buffered.
            return records.add(record);
        }
    }

    public void setSignatureKey(String signatureKey) {
        this.signatureKey = signatureKey;
    }

    /**
     * The key goes in last, so it replaces an attribute of the same name. reportStop uses this for
     * its counters with value 1.
     */
    public boolean addKeyValueRecord(String key, Object value) {
        JSONObject record = new JSONObject();
        putAll(record, attributes);
        putParam(record, "timestamp", System.currentTimeMillis());
        putParam(record, key, value);
        return addRecord(record);
    }

    /**
     * Installs a fresh list, so any lines still held from an earlier beginPending are discarded.
     * Later reportLog calls are held until flushPendingLogs runs.
     */
    public void beginPending() {
        synchronized(pendingLock) {
            pendingLogs = new ArrayList<>();
        }
    }

    public void flushPendingLogs() {
        List<String> buffer;
        synchronized(pendingLock) {
            if(pendingLogs == null) {
                return;
            }
            buffer = pendingLogs;
            // Setting null before re-sending makes reportLog take its immediate path instead of
            // appending the lines back into the list being drained. A second call finds null and
            // returns.
            pendingLogs = null;
        }
        if(buffer != null && buffer.isEmpty() == false) {
            // Each held line becomes its own executor task, submitted in the order it was held.
            for(int i = 0; i < buffer.size(); i++) {
                reportLog(buffer.get(i));
            }
            buffer.clear();
        }
    }

    /**
     * cancel(false) lets a flush that is already running finish. A final flush is then queued so
     * records added since the last period are still sent. Nothing is flushed if start was never
     * called.
     */
    public void stop() {
        ScheduledFuture<?> task = scheduledTask;
        if (task != null) {
            LogUtils.i(TAG, "stop() call cancel");
            boolean result = task.cancel(false);
            if (!result) {
                LogUtils.w(TAG, "stop() cancel fail");
            }
            ThreadManager.getCpuExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    flushRecords();
                }
            });
        }
        // Cleared so that a later start schedules a new periodic task.
        scheduledTask = null;
    }
}
