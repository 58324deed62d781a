/*
 * Outgoing gamepad trigger message carrying the trigger value and its pressed state.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Gamepad trigger ("lt" or "rt"), value 0..255 in x.
 */
public class GamePadTrigger extends EventBase {

    @SerializedName("x")
    public int x;

    @SerializedName("down")
    public boolean down;

    /**
     * The trigger value is stored in x, so it leaves under the JSON key "x", e.g. a half-pulled
     * trigger as 128.
     */
    public GamePadTrigger(String type, int value, boolean down) {
        super(type);
        this.x = value;
        this.down = down;
    }
}
