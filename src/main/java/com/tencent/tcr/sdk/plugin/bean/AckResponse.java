package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * A message from the cloud on the "ack" channel: the ack of a request (same seq) or a push.
 */
public class AckResponse {

    @SerializedName("seq")
    public long seq;

    @SerializedName("data")
    public JsonObject data;
}
