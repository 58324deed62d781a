package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a mic status request. 0 is success.
 */
public class MicStatusResp {

    @SerializedName("code")
    public int code = -1;
}
