package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Gamepad stick ("axisleft" or "axisright"), x and y in -32767..32767 with up positive.
 */
public class GamePadAxis extends EventBase {

    @SerializedName("x")
    public int x;

    @SerializedName("y")
    public int y;

    public GamePadAxis(String type, int x, int y) {
        super(type);
        this.x = x;
        this.y = y;
    }
}
