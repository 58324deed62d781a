package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Mouse button: type "mouseleft", "mouseright", "mousemiddle", "mouseforward" or "mousebackward".
 */
public class MouseKey extends EventBase {

    @SerializedName("down")
    public boolean down;

    public MouseKey(String type, boolean down) {
        super(type);
        this.down = down;
    }
}
