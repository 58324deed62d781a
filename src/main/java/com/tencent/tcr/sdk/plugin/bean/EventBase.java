package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the typed messages sent to the cloud: {"type":...}. Gson also writes the fields of
 * subclasses.
 */
public class EventBase {

    @SerializedName("type")
    public String type;

    public EventBase(String type) {
        this.type = type;
    }
}
