package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The client's renegotiation offer, and the cloud's answer to it, on the "ack" channel.
 */
public class ClientMediaAck extends EventBase {

    @SerializedName("sdp")
    public String sdp;

    public ClientMediaAck(String sdp) {
        super("user_sdk_update");
        this.sdp = sdp;
    }
}
