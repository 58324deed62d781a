package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Stream data of a MobilePlanJetson session ("plan_meta" in the server session).
 */
public class PlanMeta {

    @SerializedName("session_id")
    public String sessionId;

    @SerializedName("stream_url")
    public String streamUrl;
}
