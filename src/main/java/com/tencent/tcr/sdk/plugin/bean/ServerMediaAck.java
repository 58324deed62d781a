package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The cloud's renegotiation offer, and the client's answer to it, on the "ack" channel.
 */
public class ServerMediaAck extends EventBase {

    @SerializedName("sdp")
    public String sdp;

    public ServerMediaAck(String sdp) {
        super("user_update");
        this.sdp = sdp;
    }
}
