/*
 * Outgoing message reporting a desktop resolution, serialized by Gson with type "desktop_res" plus
 * width and height.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Resolution of the cloud desktop.
 */
public class DesktopRes extends EventBase {

    @SerializedName("width")
    public int width;

    @SerializedName("height")
    public int height;

    /**
     * The type is fixed here; width and height are sent as given, unchecked.
     */
    public DesktopRes(int width, int height) {
        super("desktop_res");
        this.width = width;
        this.height = height;
    }
}
