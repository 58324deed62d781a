package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a custom data channel connect request. 0 is success.
 */
public class ConnectResponse {

    @SerializedName("code")
    public int code = -1;
}
