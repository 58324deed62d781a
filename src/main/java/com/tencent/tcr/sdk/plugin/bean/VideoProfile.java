/*
 * Holds the size, frame rate, bitrate range and camera facing for the local camera upstream. Its
 * fields are plain and public, with no JSON names.
 */
package com.tencent.tcr.sdk.plugin.bean;

/**
 * Local camera upstream profile. Bitrates are in kbps.
 */
public class VideoProfile {

    public int width;
    public int height;
    public int fps;
    public int minBitrate;
    public int maxBitrate;
    public boolean isFrontCamera;

    public VideoProfile(int width, int height, int fps, int minBitrate, int maxBitrate, boolean isFrontCamera) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.minBitrate = minBitrate;
        this.maxBitrate = maxBitrate;
        this.isFrontCamera = isFrontCamera;
    }

    @Override
    public String toString() {
        // Gives a compact form for logs, e.g. a 1280 by 720 front camera at 30 fps with 500 to
        // 2000 kbps prints as "VideoProfile{1280x720@30 [500,2000] front=true}".
        return "VideoProfile{" + width + "x" + height + "@" + fps + " [" + minBitrate + "," + maxBitrate
                + "] front=" + isFrontCamera + '}';
    }
}
