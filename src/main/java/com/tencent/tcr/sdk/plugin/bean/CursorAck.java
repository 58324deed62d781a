package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Client reply on "cd": ACK when the image was cached, NACK when a cached image is missing.
 */
public class CursorAck {

    public enum Type {
        ACK,
        NACK
    }

    @SerializedName("img_key")
    public String imgKey;

    @SerializedName("type")
    public Type type;

    public CursorAck(String imgKey, Type type) {
        this.imgKey = imgKey;
        this.type = type;
    }
}
