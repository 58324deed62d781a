/*
 * Outgoing gamepad key message; Gson writes the type from EventBase alongside key and down.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Gamepad key: {"type":"gamepadkey","key":mask,"down":bool}.
 */
public class GamePadEvent extends EventBase {

    @SerializedName("key")
    public int key;

    @SerializedName("down")
    public boolean down;

    /**
     * Unlike the fixed-type messages, the caller chooses the type string, which is sent as given.
     */
    public GamePadEvent(String type, int key, boolean down) {
        super(type);
        this.key = key;
        this.down = down;
    }
}
