package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Event pushed by the cloud on "svr": {"type":...,"data":{...}}.
 */
public class SvEvent {

    @SerializedName("type")
    public String type;

    @SerializedName("data")
    public JsonObject data;
}
