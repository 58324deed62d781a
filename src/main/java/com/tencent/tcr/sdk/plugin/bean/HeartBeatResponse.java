package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Heartbeat reply on "hb": the request's timestamp echoed and the reconnect token.
 */
public class HeartBeatResponse {

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("token")
    public String token;

    public boolean isValid() {
        return timestamp > 0;
    }
}
