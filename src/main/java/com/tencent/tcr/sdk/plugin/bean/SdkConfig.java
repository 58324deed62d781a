/*
 * Maps the "sdk_config" object of the server session to Java through Gson, holding one nested
 * software-decoding setting.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Decoding preferences for the next client ("sdk_config" in the server session).
 */
public class SdkConfig {

    /**
     * Stays null when the JSON has no "software_decoding" object, and toString allows for that.
     */
    @SerializedName("software_decoding")
    public SoftwareDecoding softwareDecoding;

    public static class SoftwareDecoding {

        @SerializedName("enabled")
        public boolean enabled;

        @SerializedName("decoding_threads_num")
        public int decodingThreadsNum;
    }

    @Override
    public String toString() {
        // Prints "null" for a missing setting, otherwise the enabled flag and thread count joined
        // by a slash, e.g. "true/4".
        return "SdkConfig{" + "softwareDecoding=" + (softwareDecoding == null ? null
                : softwareDecoding.enabled + "/" + softwareDecoding.decodingThreadsNum) + '}';
    }
}
