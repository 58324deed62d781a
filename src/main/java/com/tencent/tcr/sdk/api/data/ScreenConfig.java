package com.tencent.tcr.sdk.api.data;

import com.google.gson.annotations.SerializedName;

/**
 * 云端屏幕配置（安卓云端）
 *
 * Screen config of an Android cloud instance: its orientation and the video size.
 */
public class ScreenConfig {

    /**
     * 云端屏幕方向，如 "portrait"、"landscape"
     */
    @SerializedName("orientation")
    public String orientation;
    /**
     * 视频宽度
     */
    @SerializedName("video_width")
    public int videoWidth;
    /**
     * 视频高度
     */
    @SerializedName("video_height")
    public int videoHeight;

    public ScreenConfig(String orientation, int videoWidth, int videoHeight) {
        this.orientation = orientation;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    @Override
    public String toString() {
        return "ScreenConfig{" +
                "orientation='" + orientation + '\'' +
                ", videoWidth=" + videoWidth +
                ", videoHeight=" + videoHeight +
                '}';
    }
}
