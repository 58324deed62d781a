package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Asks the cloud to connect a custom data channel to a port of the cloud app.
 */
public class UdpTrans extends EventBase {

    @SerializedName("port")
    public int port;

    @SerializedName("label")
    public String label;

    public UdpTrans(int port, String label) {
        super("udp_trans");
        this.port = port;
        this.label = label;
    }
}
