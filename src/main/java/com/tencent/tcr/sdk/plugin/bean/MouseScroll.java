/*
 * Outgoing mouse wheel message of type "mouse_scroll".
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Mouse wheel.
 */
public class MouseScroll extends EventBase {

    @SerializedName("delta")
    public float delta;

    /**
     * The float delta keeps fractions, so 0.5 is written as 0.5.
     */
    public MouseScroll(float delta) {
        super("mouse_scroll");
        this.delta = delta;
    }
}
