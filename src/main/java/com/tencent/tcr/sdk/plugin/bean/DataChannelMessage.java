package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A message received on an app's biz data channel, handed to the app as JSON.
 */
public class DataChannelMessage {

    @SerializedName("label")
    public String label;

    @SerializedName("data")
    public String data;

    public DataChannelMessage(String label, String data) {
        this.label = label;
        this.data = data;
    }
}
