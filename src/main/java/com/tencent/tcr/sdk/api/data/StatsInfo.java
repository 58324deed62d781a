/*
 * Carries one sample of session performance figures for the app: cloud CPU and GPU load as
 * strings, plus frame rate, round-trip time, bitrate and lost packets as numbers.
 */
package com.tencent.tcr.sdk.api.data;

/**
 * 客户端性能数据，约每秒一次
 *
 * Client performance data, about once a second.
 */
public class StatsInfo {

    /**
     * 云端CPU占用
     */
    public String cpu;
    /**
     * 云端GPU占用
     */
    public String gpu;
    /**
     * 帧率
     */
    public int fps;
    /**
     * 往返时延(ms)
     */
    public long rtt;
    /**
     * 码率(bps)
     */
    public long bitrate;
    /**
     * 丢包数
     */
    public int packetLost;

    /**
     * Only assigns fields; units follow the field docs, so rtt is in milliseconds and a 2 Mbps
     * stream arrives as bitrate 2000000.
     */
    public StatsInfo(String cpu, String gpu, int fps, long rtt, long bitrate, int packetLost) {
        this.cpu = cpu;
        this.gpu = gpu;
        this.fps = fps;
        this.rtt = rtt;
        this.bitrate = bitrate;
        this.packetLost = packetLost;
    }

    @Override
    public String toString() {
        // cpu and gpu are quoted as strings, while the numeric figures print bare.
        return "StatsInfo{" +
                "cpu='" + cpu + '\'' +
                ", gpu='" + gpu + '\'' +
                ", fps=" + fps +
                ", rtt=" + rtt +
                ", bitrate=" + bitrate +
                ", packetLost=" + packetLost +
                '}';
    }
}
