package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Signature key for the metrics reports, pushed on "svr".
 */
public class MetricSigKey {

    @SerializedName("sig_key")
    public String sigKey;
}
