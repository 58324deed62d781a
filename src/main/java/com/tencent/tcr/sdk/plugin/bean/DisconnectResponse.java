package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The cloud's disconnect message on "hb": code 0 logout, 1 duplicate user, 2 remote close. It
 * carries no timestamp.
 */
public class DisconnectResponse {

    @SerializedName("code")
    public int code = -1;

    @SerializedName("message")
    public String message;

    public boolean isValid() {
        return code >= 0;
    }
}
