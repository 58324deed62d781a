/*
 * Manages the WebRTC data channels of one peer connection. It opens a fixed set of labels, or only
 * the publisher label in publisher mode, plus caller labels and numbered custom channels, and
 * sends text and binary messages through the current PeerConnectionClient. Every incoming message
 * is routed to the DataSink. A request sent with a ResponseCallback is stored in PendingRequests
 * under a generated id: an incoming ack or publisher message whose seq matches that id completes
 * it, and otherwise a 5-second timer fails it. resetTransport must be called after the connection
 * is replaced, so that all labels and custom channels are recreated on the new transport.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.text.TextUtils;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.CustomDataChannel;
import com.tencent.tcr.sdk.api.TcrCode;
import com.tencent.tcr.sdk.hide.ThreadManager;
import com.tencent.tcr.sdk.plugin.bean.AckRequest;
import com.tencent.tcr.sdk.plugin.bean.AckResponse;
import com.tencent.tcr.sdk.plugin.debug.DebugViewManager;
import com.tencent.tcr.sdk.plugin.utils.IdGenerator;
import com.tencent.tcr.sdk.plugin.webrtc.PeerConnectionClient;
import com.tencent.tcr.sdk.plugin.webrtc.PerfValueCollector;
import com.tencent.tcr.utils.GsonUtils;
import com.tencent.tcr.utils.StandardCharsets;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.twebrtc.DataChannel;

class DataChannelMgr {
    private static final String LOG_TAG = "DataChannelMgr";
    public static final String ACK_LABEL = "ack";
    public static final String KEY_MESSAGE_LABEL = "km";
    public static final String HEARTBEAT_LABEL = "hb";
    public static final String COMMAND_LABEL = "cd";
    public static final String SERVER_LABEL = "svr";
    public static final String CG_PUBLISHER_LABEL = "cg_publisher";

    /**
     * Labels supplied at construction; hasLabel uses them to tell the sink whether an incoming
     * message came on a caller label.
     */
    private final List<String> customLabels = new ArrayList<>();
    private final PendingRequests pendingRequests = new PendingRequests();
    /**
     * Not final because resetTransport swaps in a new connection; every send goes through
     * whichever instance is current.
     */
    private PeerConnectionClient transport;
    private final DataSink dataSink;
    private final boolean publisherMode;
    /**
     * Custom channels keyed by port. They are kept so resetTransport can recreate them, and so a
     * repeated port reuses its existing channel.
     */
    private final HashMap<Integer, CustomDataChannelImpl> customChannels = new HashMap<>();

    public interface ResponseCallback<T> {
        void onTimeout();

        void onResponse(T payload, String response);
    }

    public interface DataSink {
        void deliver(String label, boolean isCustomLabel, Object data);
    }

    /**
     * One outstanding request: the payload handed back to onResponse, the send time used for the
     * response-cost metric, and the timer that fails the request.
     */
    public static class PendingRequest<T, P> {
        public final T payload;
        public final ResponseCallback<T> callback;
        public final long createdAtMillis;
        public ScheduledFuture<?> timeoutFuture;

        public PendingRequest(T payload, ResponseCallback<T> callback, ScheduledFuture<?> scheduledFuture) {
            this.payload = payload;
            this.callback = callback;
            this.createdAtMillis = System.currentTimeMillis();
            this.timeoutFuture = scheduledFuture;
        }
    }

    /**
     * Maps request id to its pending entry. The ack path and the timeout task both remove the
     * entry before calling back, so whichever removes it first wins and the callback gets at most
     * one of onResponse or onTimeout.
     */
    public static class PendingRequests {
        private final Map<Long, PendingRequest> requests;

        private PendingRequests() {
            // Acks on the data-channel thread, senders and the timeout task all change it.
            this.requests = new ConcurrentHashMap<>();
        }

        /**
         * Returns null if the request already timed out or the id is unknown. The timer is
         * cancelled without interrupting; a timeout task already running then finds nothing to
         * remove and does not call onTimeout.
         */
        public PendingRequest takeRequest(long id) {
            PendingRequest request = this.requests.remove(id);
            if (request != null) {
                request.timeoutFuture.cancel(false);
            }
            return request;
        }

        /**
         * The timeout is scheduled before the entry is stored. Because the timeout task removes by
         * id, it does nothing if an ack has already taken the entry.
         */
        public <T, P> PendingRequest<T, P> addRequest(ResponseCallback<T> callback, long id, T payload) {
            ScheduledFuture<?> scheduledFuture = ThreadManager.getCpuExecutor().schedule(new Runnable() {
                public void run() {
                    PendingRequest pendingRequest = PendingRequests.this.requests.remove(id);
                    if (pendingRequest != null) {
                        pendingRequest.callback.onTimeout();
                    }
                }
            }, 5, TimeUnit.SECONDS);
            PendingRequest<T, P> request = new PendingRequest<>(payload, callback, scheduledFuture);
            this.requests.put(id, request);
            return request;
        }
    }

    /**
     * One observer per reserved or publisher label; its label tells it which channel a message
     * came from.
     */
    public class DataChannelObserver implements DataChannel.Observer {
        private static final String OBSERVER_TAG = "DataChannelObserverInternal";
        private final String label;

        public DataChannelObserver(String label) {
            this.label = label;
        }

        public void onBufferedAmountChange(long previousAmount) {
        }

        public void onStateChange() {
            DataChannel.State state = DataChannelMgr.this.getTransport().getDataChannelState(this.label);
            LogUtils.i(OBSERVER_TAG, "onStateChange() mLabel=" + this.label + " state=" + state);
        }

        /**
         * Decodes the buffer as UTF-8. On the ack and publisher labels the text is parsed as an
         * AckResponse: a seq matching a pending request completes that request; an unmatched one
         * with data passes the data object on, never flagged as custom; one without data is only
         * logged. Every other label delivers the raw string, flagged as custom when it is one of
         * the constructor labels.
         */
        public void onMessage(DataChannel.Buffer buffer) {
            String message = StandardCharsets.UTF_8.decode(buffer.data).toString();
            if (this.label.equals(DataChannelMgr.ACK_LABEL) || this.label.equals("cg_publisher")) {
                AckResponse ackResponse = GsonUtils.fromJson(message, AckResponse.class);
                if (ackResponse == null) {
                    LogUtils.e(OBSERVER_TAG, "onMessage() not handle. AckResponse fromJson fail. label=" + this.label + " msg=" + message);
                } else if (DataChannelMgr.this.handleAck(ackResponse.seq, ackResponse.data == null ? null : ackResponse.data.toString())) {
                    LogUtils.d(OBSERVER_TAG, "onMessage() handle. processSendCallback. label=" + this.label + " msg=" + message);
                } else if (ackResponse.data == null) {
                    LogUtils.w(OBSERVER_TAG, "onMessage() not handle. ackResponse.data=null. label=" + this.label + " msg=" + message);
                } else {
                    DataChannelMgr.this.dataSink.deliver(this.label, false, ackResponse.data);
                }
            } else {
                DataChannelMgr.this.dataSink.deliver(this.label, DataChannelMgr.this.hasLabel(this.label), message);
            }
        }
    }

    /**
     * Adapts a ResponseCallback to an AsyncCallback: a timeout becomes onFailure with ERR_TIMEOUT
     * and a response becomes onSuccess. An empty tag turns off logging, and a null callback makes
     * it log-only.
     */
    public static class AsyncResponseCallback<T> implements ResponseCallback<T> {
        private final String messagePrefix;
        private final AsyncCallback<String> callback;
        private final String tag;

        public AsyncResponseCallback(String tag, String messagePrefix) {
            this(tag, messagePrefix, null);
        }

        public AsyncResponseCallback(String tag, String messagePrefix, AsyncCallback<String> asyncCallback) {
            this.tag = tag;
            this.messagePrefix = messagePrefix;
            this.callback = asyncCallback;
        }

        public void onTimeout() {
            if (!TextUtils.isEmpty(this.tag)) {
                LogUtils.w(this.tag, this.messagePrefix + " onTimeout()");
            }
            if (this.callback != null) {
                this.callback.onFailure(TcrCode.ERR_TIMEOUT, "timeout");
            }
        }

        public void onResponse(T payload, String response) {
            if (!TextUtils.isEmpty(this.tag)) {
                LogUtils.i(this.tag, this.messagePrefix + " onResponse() " + response);
            }
            if (this.callback != null) {
                this.callback.onSuccess(response);
            }
        }
    }

    private void openLabel(String label) {
        this.transport.createDataChannel(label, new DataChannelObserver(label));
    }

    /**
     * Restarts the shared Watchdog before sending on the km label. When a callback is given, it is
     * registered under a freshly generated id with the message as its payload.
     */
    private void sendKeyMessage(String message, ResponseCallback callback) {
        Watchdog.getInstance().restart();
        DebugViewManager.getInstance().showSentEvent(message);
        if (callback != null) {
            this.pendingRequests.addRequest(callback, IdGenerator.nextId(), message);
        }
        send(KEY_MESSAGE_LABEL, message);
    }

    private void sendBuffer(String label, ByteBuffer buffer) {
        this.transport.sendData(label, buffer);
    }

    /**
     * In publisher mode only the publisher label is opened. Otherwise the five reserved labels
     * open first, then each caller label. A caller label equal to a reserved one throws, but only
     * after the reserved labels and any earlier caller labels have already been opened.
     */
    private void initChannels() {
        if (this.publisherMode) {
            openLabel("cg_publisher");
            return;
        }
        String[] reservedLabels = {HEARTBEAT_LABEL, KEY_MESSAGE_LABEL, ACK_LABEL, COMMAND_LABEL, SERVER_LABEL};
        for (String label : reservedLabels) {
            openLabel(label);
        }
        for (String label : this.customLabels) {
            if (!Arrays.asList(reservedLabels).contains(label)) {
                openLabel(label);
            } else {
                throw new RuntimeException(String.format("label:%s is duplicate with reserved labels.", label));
            }
        }
    }

    /**
     * Channels open immediately, so the transport must be ready, and a clashing caller label makes
     * the constructor itself throw.
     */
    public DataChannelMgr(PeerConnectionClient peerConnectionClient, List<String> list, boolean publisherMode, DataSink dataSink) {
        this.transport = peerConnectionClient;
        this.publisherMode = publisherMode;
        this.dataSink = dataSink;
        this.customLabels.addAll(list);
        initChannels();
    }

    public CustomDataChannel createCustomDataChannel(int port, CustomDataChannel.Observer observer) {
        // The size check comes before the port lookup. With four channels already stored, the call
        // returns null even for a port that exists, so at most four ports are ever created.
        if (this.customChannels.size() > 3) {
            LogUtils.e(LOG_TAG, "createCustomDataChannel() fail for size>3. port=" + port);
            return null;
        }
        CustomDataChannelImpl dataChannelInterface = this.customChannels.get(port);
        if (dataChannelInterface != null) {
            LogUtils.i(LOG_TAG, "createCustomDataChannel() find. port=" + port);
        } else {
            CustomDataChannelImpl customChannel = new CustomDataChannelImpl(port, observer, this);
            this.transport.createDataChannel(customChannel.getLabel(), customChannel);
            this.customChannels.put(port, customChannel);
            LogUtils.i(LOG_TAG, "createCustomDataChannel() create. port=" + port);
            dataChannelInterface = customChannel;
        }
        return dataChannelInterface;
    }

    public Collection<CustomDataChannelImpl> getCustomChannels() {
        // Returns the values of a shallow copy, so later creations don't alter a collection the
        // caller is iterating; the channel objects themselves are shared.
        return ((HashMap) this.customChannels.clone()).values();
    }

    /**
     * Recreates every label and every stored custom channel on the new transport, reusing the same
     * channel objects as observers. Pending requests are kept and still end by a matching ack or
     * by their timeout.
     */
    public void resetTransport(PeerConnectionClient peerConnectionClient) {
        this.transport = peerConnectionClient;
        initChannels();
        reopenChannels(this.customChannels.values());
    }

    public <T> void sendAck(T payload) {
        sendAckWithCallback(payload, null);
    }

    /**
     * The same id goes into the AckRequest and the pending key so the ack's seq can be matched.
     * The entry is stored before sending, so a fast ack cannot arrive before it exists.
     */
    public <T, P> void sendAckWithCallback(T payload, ResponseCallback<T> responseCallback) {
        long nextId = IdGenerator.nextId();
        String json = GsonUtils.getGson().toJson(new AckRequest(nextId, payload));
        DebugViewManager.getInstance().showSentEvent(json);
        if (responseCallback != null) {
            this.pendingRequests.addRequest(responseCallback, nextId, payload);
        }
        send(ACK_LABEL, json);
    }

    public void send(String label, String message) {
        // Heartbeat messages are left out of the debug log; all text is sent as UTF-8 bytes.
        if (!label.equals(HEARTBEAT_LABEL)) {
            LogUtils.d(LOG_TAG, "send() label=" + label + " msg=" + message);
        }
        sendBuffer(label, ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)));
    }

    public void sendBinary(ByteBuffer byteBuffer) {
        sendBinaryWithCallback(byteBuffer, null);
    }

    /**
     * Binary sends always go on the publisher label. byteBuffer.array() throws if the buffer has
     * no accessible backing array, because the id is written straight into it. For example, id
     * 0x0102 gives array[1]=0x02 and array[2]=0x01. The loop writes only as many bytes as the id
     * needs, and none when the id is 0. The stored payload is that same array.
     */
    public void sendBinaryWithCallback(ByteBuffer byteBuffer, ResponseCallback responseCallback) {
        Watchdog.getInstance().restart();
        if (responseCallback != null) {
            long nextId = IdGenerator.nextId();
            byte[] array = byteBuffer.array();
            // writes the request id into the buffer from byte 1 on, lowest byte first
            long remaining = nextId;
            for (int i = 1; remaining > 0; i++) {
                array[i] = (byte) (255 & remaining);
                remaining >>= 8;
            }
            this.pendingRequests.addRequest(responseCallback, nextId, array);
        }
        sendBuffer("cg_publisher", byteBuffer);
    }

    /**
     * Each channel keeps its label and serves as its own observer on the new transport.
     */
    public void reopenChannels(Collection<CustomDataChannelImpl> collection) {
        for (CustomDataChannelImpl channel : collection) {
            LogUtils.i(LOG_TAG, "createCustomDataChannels() port=" + channel.getPort());
            this.transport.createDataChannel(channel.getLabel(), channel);
        }
    }

    /**
     * Returns true only when seq matched a pending request; on false the observer delivers the
     * message instead. Response cost is recorded as half the round trip, so an ack 80 ms after
     * sending records 40.
     */
    public boolean handleAck(long seq, String response) {
        PendingRequest request = this.pendingRequests.takeRequest(seq);
        if (request == null) {
            return false;
        }
        PerfValueCollector.getInstance().setResponseCost((System.currentTimeMillis() - request.createdAtMillis) / 2);
        if (request.callback != null) {
            request.callback.onResponse(request.payload, response);
        }
        return true;
    }

    /**
     * Checks only the constructor labels, not the labels of port-based custom channels.
     */
    public boolean hasLabel(String label) {
        return this.customLabels.contains(label);
    }

    public static PeerConnectionClient transportOf(DataChannelMgr dataChannelMgr) {
        return dataChannelMgr.transport;
    }

    public PeerConnectionClient getTransport() {
        return this.transport;
    }

    public void sendKeyMessageWithoutCallback(String message) {
        sendKeyMessage(message, null);
    }

    public static DataSink dataSinkOf(DataChannelMgr dataChannelMgr) {
        return dataChannelMgr.dataSink;
    }

    public boolean isPublisher() {
        return this.publisherMode;
    }
}
