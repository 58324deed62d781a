/*
 * Outgoing absolute cursor position message of type "mousemove".
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Absolute mouse position.
 */
public class MouseMove extends EventBase {

    @SerializedName("x")
    public int x;

    @SerializedName("y")
    public int y;

    /**
     * Coordinates are sent as given, with no clamping to the desktop size.
     */
    public MouseMove(int x, int y) {
        super("mousemove");
        this.x = x;
        this.y = y;
    }
}
