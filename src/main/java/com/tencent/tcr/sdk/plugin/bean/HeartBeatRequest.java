/*
 * Gson body of the heartbeat, mixing numeric fields with figures held as strings; each field is
 * written under its SerializedName key.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Heartbeat sent on "hb" about once a second, carrying the client's figures.
 */
public class HeartBeatRequest {

    /**
     * The cloud echoes this in HeartBeatResponse, whose isValid needs a value above zero, so a
     * zero here yields a reply that counts as invalid.
     */
    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("fps")
    public String fps;

    @SerializedName("rtt")
    public long rtt;

    @SerializedName("delay")
    public String delay;

    @SerializedName("cpu")
    public String cpu;

    @SerializedName("connect_time")
    public long connectTime;

    @SerializedName("bitrate")
    public String bitrate;

    @SerializedName("packet_lost")
    public String packetLost;

    @SerializedName("packet_received")
    public String packetReceived;

    @SerializedName("nack")
    public String nack;

    @SerializedName("gpu")
    public String gpu;

    @SerializedName("input_delay")
    public long inputDelay;

    /**
     * Nested object; when left null, Gson omits the key under its default settings.
     */
    @SerializedName("rtt_detect")
    public RttDetection rttDetect;
}
