package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope of a request on the "ack" channel: {"seq":N,"data":{payload}}. The cloud answers with
 * the same seq (AckResponse).
 */
public class AckRequest {

    @SerializedName("seq")
    public long seq;

    @SerializedName("data")
    public Object data;

    public AckRequest(long seq, Object data) {
        this.seq = seq;
        this.data = data;
    }
}
