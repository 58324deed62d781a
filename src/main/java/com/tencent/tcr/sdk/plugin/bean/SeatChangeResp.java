package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a seat change request. 0 is success.
 */
public class SeatChangeResp {

    @SerializedName("code")
    public int code = -1;
}
