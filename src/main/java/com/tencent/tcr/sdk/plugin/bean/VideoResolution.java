package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Video size of the cloud stream ("video" in the server session).
 */
public class VideoResolution {

    @SerializedName("width")
    public int width;

    @SerializedName("height")
    public int height;

    @Override
    public String toString() {
        return "VideoResolution{" + "width=" + width + ", height=" + height + '}';
    }
}
