package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * RTT probe sent with the heartbeat; the cloud echoes it in the video SEI (see SeiParseUtil).
 */
public class RttDetection {

    @SerializedName("id")
    public String id = "cli";

    @SerializedName("base")
    public long base = System.currentTimeMillis();

    @SerializedName("s")
    public long s = 0;
}
