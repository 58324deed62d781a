/*
 * Outgoing relative mouse move of type "mousedeltamove", carrying x and y offsets rather than a
 * position.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Relative mouse move.
 */
public class MouseDeltaMove extends EventBase {

    @SerializedName("x")
    public int x;

    @SerializedName("y")
    public int y;

    /**
     * Offsets are sent as given; a zero pair is still sent.
     */
    public MouseDeltaMove(int x, int y) {
        super("mousedeltamove");
        this.x = x;
        this.y = y;
    }
}
