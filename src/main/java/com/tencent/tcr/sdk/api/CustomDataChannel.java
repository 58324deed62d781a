package com.tencent.tcr.sdk.api;

import java.nio.ByteBuffer;

/**
 * 自定义数据通道，与云端应用的某个端口收发原始字节
 *
 * Custom data channel: raw bytes to and from one port of the cloud app, labelled
 * "custom_trans_&lt;port&gt;".
 */
public interface CustomDataChannel {

    /**
     * 数据通道回调 Data channel callbacks
     */
    interface Observer {
        /**
         * 云端已接受连接 The cloud app accepted the channel
         *
         * @param port 端口 the port
         */
        void onConnected(int port);

        /**
         * 出错 An error happened
         *
         * @param port 端口 the port
         * @param code {@link TcrCode#ERR_CREATE_FAILURE} or {@link TcrCode#ERR_CLOSED}
         * @param msg 错误信息 error message
         */
        void onError(int port, int code, String msg);

        /**
         * 收到云端数据 Data from the cloud app
         *
         * @param port 端口 the port
         * @param data 数据 the data
         */
        void onMessage(int port, ByteBuffer data);
    }

    /**
     * 关闭通道 Close the channel
     */
    void close();

    /**
     * 发送数据，不超过1200字节 Send data, at most 1200 bytes
     *
     * @param data 数据 the data
     * @return 是否发送 false when the data is too long
     */
    boolean send(ByteBuffer data);
}
