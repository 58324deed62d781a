package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the stream pull request used to reconnect a MobilePlanJetson session.
 */
public class ReconnectRespJetson {

    @SerializedName("errcode")
    public int errCode = -1;

    @SerializedName("remotesdp")
    public RemoteSdp remoteSdp;

    public static class RemoteSdp {

        @SerializedName("type")
        public String type;

        @SerializedName("sdp")
        public String sdp;
    }
}
