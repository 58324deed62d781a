package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the reconnect request. server_session is the server session JSON (not base64).
 */
public class ReconnectResp {

    @SerializedName("code")
    public int code = -1;

    @SerializedName("server_session")
    public String serverSession;
}
