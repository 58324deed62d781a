/*
 * Carries an encoder profile request as a Gson-serialised event: resolution, bitrate range with
 * its unit, and fps, sent under a message type the caller picks.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Stream profile of the cloud encoder: fps and bitrate range.
 */
public class StreamProfileConfig extends EventBase {

    @SerializedName("resolution")
    public String resolution;

    @SerializedName("max_bitrate")
    public int maxBitrate;

    @SerializedName("min_bitrate")
    public int minBitrate;

    @SerializedName("unit")
    public String unit;

    @SerializedName("fps")
    public int fps;

    /**
     * The type comes from the caller and is handed to EventBase. Every other value is stored as
     * given, with no check that min is below max.
     */
    public StreamProfileConfig(String type, String resolution, int maxBitrate, int minBitrate, String unit, int fps) {
        super(type);
        this.resolution = resolution;
        this.maxBitrate = maxBitrate;
        this.minBitrate = minBitrate;
        this.unit = unit;
        this.fps = fps;
    }
}
