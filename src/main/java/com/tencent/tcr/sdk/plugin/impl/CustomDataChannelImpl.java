/*
 * Bridges one WebRTC data channel, named by a port, to a CustomDataChannel observer. The channel
 * starts in CONNECTING. Each onStateChange reads the current state back from the transport by
 * label, and on OPEN it sends a connect request through DataChannelMgr whose reply or timeout ends
 * in onConnected or onError on the observer. A CLOSED state also reports an error. Incoming
 * messages are copied and handed on with the port, and send, close and state lookups all go to the
 * transport by label.
 */
package com.tencent.tcr.sdk.plugin.impl;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.CustomDataChannel;
import com.tencent.tcr.sdk.api.TcrCode;
import com.tencent.tcr.sdk.plugin.bean.ConnectResponse;
import com.tencent.tcr.sdk.plugin.bean.UdpTrans;
import com.tencent.tcr.utils.GsonUtils;
import com.tencent.tcr.utils.StandardCharsets;

import java.nio.ByteBuffer;

import org.twebrtc.DataChannel;

public class CustomDataChannelImpl implements CustomDataChannel, DataChannel.Observer {
    private static final String TAG = "CustomDataChannelImpl";

    private DataChannel.State state = DataChannel.State.CONNECTING;

    private final int port;
    private final String label;
    private final Observer observer;
    private final DataChannelMgr dataChannelMgr;

    public CustomDataChannelImpl(int port, Observer observer, DataChannelMgr dataChannelMgr) {
        this.port = port;
        // For example, port 6000 gives "custom_trans_6000", the string the transport uses to find
        // this channel.
        this.label = "custom_trans_" + port;
        this.observer = observer;
        this.dataChannelMgr = dataChannelMgr;
    }

    /**
     * Copies from index 0 up to the source limit whatever the source position was, and leaves the
     * source at position 0. The copy is flipped, so a 5-byte source gives a copy with position 0
     * and limit 5.
     */
    private static ByteBuffer copyBuffer(ByteBuffer buffer) {
        ByteBuffer copyBuffer = ByteBuffer.allocate(buffer.capacity());
        buffer.rewind();
        copyBuffer.put(buffer);
        buffer.rewind();
        copyBuffer.flip();
        return copyBuffer;
    }

    private void requestConnection() {
        LogUtils.i(TAG, "requestWebRTCToCloudAppConnection() mPort=" + port);
        // Both request formats below use this callback. Every outcome other than a parsed response
        // with code 0 reaches the observer as ERR_CREATE_FAILURE.
        DataChannelMgr.ResponseCallback<Object> callback = new DataChannelMgr.ResponseCallback<Object>() {

            @Override
            public void onTimeout() {
                LogUtils.i(TAG, "connect CustomDataChannel " + port + " timeout!");
                observer.onError(port, TcrCode.ERR_CREATE_FAILURE, "create CustomDataChannel timeout.");
            }

            @Override
            public void onResponse(Object tag, String content) {
                ConnectResponse response = GsonUtils.fromJson(content, ConnectResponse.class);
                if (response == null) {
                    LogUtils.e(TAG, "requestWebRTCToCloudAppConnection() onResponse() fromJson fail.");
                    observer.onError(port, TcrCode.ERR_CREATE_FAILURE, "parse rsp fail");
                    return;
                }
                if (response.code != 0) {
                    LogUtils.e(TAG, "requestWebRTCToCloudAppConnection() onResponse() resp.code=" + response.code);
                    observer.onError(port, TcrCode.ERR_CREATE_FAILURE, "rsp.code=" + response.code);
                    return;
                }
                LogUtils.i(TAG, "requestWebRTCToCloudAppConnection() onResponse() success. mPort=" + port);
                observer.onConnected(port);
            }
        };
        // Non-publishers send a UdpTrans object through sendAckWithCallback; publishers send the
        // binary frame built below.
        if (!dataChannelMgr.isPublisher()) {
            UdpTrans transReq = new UdpTrans(port, label);
            dataChannelMgr.sendAckWithCallback(transReq, callback);
        } else {
            // Binary request: type byte at 0, port little-endian at 9-10, label bytes from 11
            byte[] labelStrBuff = label.getBytes(StandardCharsets.UTF_8);
            // For port 6000 (0x1770) and a 17-byte label this is a 28-byte array with bytes[9] =
            // 0x70 and bytes[10] = 0x17, and bytes 1 to 8 stay zero. Only the low 16 bits of port
            // are written.
            byte[] bytes = new byte[11 + labelStrBuff.length];
            bytes[0] = (byte) 89;
            bytes[9] = (byte) (port & 0x000000FF);
            bytes[10] = (byte) ((port & 0x0000FF00) >> 8);
            System.arraycopy(labelStrBuff, 0, bytes, 11, labelStrBuff.length);
            dataChannelMgr.sendBinaryWithCallback(ByteBuffer.wrap(bytes), callback);
        }
    }

    public String getLabel() {
        return label;
    }

    public int getPort() {
        return port;
    }

    public DataChannel.State getState() {
        return state;
    }

    @Override
    public void close() {
        LogUtils.i(TAG, "close() mPort=" + port);
        dataChannelMgr.getTransport().closeDataChannel(label);
    }

    @Override
    public void onBufferedAmountChange(long l) {
        LogUtils.v(TAG, "onBufferedAmountChange() l=" + l);
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        LogUtils.d(TAG, "onMessage() mPort=" + port);
        // The transport owns buffer.data only until this returns, so the observer gets a copy.
        observer.onMessage(port, copyBuffer(buffer.data));
    }

    @Override
    public void onStateChange() {
        // The state field is refreshed only here, so getState() reports the last state seen by
        // this callback.
        state = dataChannelMgr.getTransport().getDataChannelState(label);
        LogUtils.i(TAG, "onStateChange() mLabel=" + label + " mState=" + state);
        if (state == DataChannel.State.OPEN) {
            // Each transition to OPEN sends a new connect request.
            requestConnection();
        } else if (state == DataChannel.State.CLOSED) {
            observer.onError(port, TcrCode.ERR_CLOSED, "CustomDataChannel is closed.");
        }
    }

    @Override
    public boolean send(ByteBuffer data) {
        // The bytes sent are those remaining, so the caller passes a flipped (or wrapped) buffer.
        // Above 1200 bytes nothing is sent and this returns false, e.g. 1201 remaining.
        int dataLength = data.remaining();
        if (dataLength > 1200) {
            LogUtils.e(TAG, "send() out of limit. data.remaining=" + data.remaining());
            return false;
        }
        LogUtils.i(TAG, "send() mPort=" + port);
        dataChannelMgr.getTransport().sendData(label, data);
        return true;
    }
}
