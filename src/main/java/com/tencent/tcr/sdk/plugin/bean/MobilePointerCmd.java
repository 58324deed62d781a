package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Turns the remote pointer of a mobile cloud instance on or off.
 */
public class MobilePointerCmd extends EventBase {

    @SerializedName("enable")
    public boolean enable;

    public MobilePointerCmd(boolean enable) {
        super("mobile_pointer");
        this.enable = enable;
    }
}
