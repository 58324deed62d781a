package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Keyboard key: Windows VK code; location 0 for a key without sides, 1 left, 2 right.
 */
public class KeyBoardEvent extends EventBase {

    @SerializedName("key")
    public int key;

    @SerializedName("down")
    public boolean down;

    @SerializedName("location")
    public int location;

    public KeyBoardEvent(String type, int key, boolean down, int location) {
        super(type);
        this.key = key;
        this.down = down;
        this.location = location;
    }
}
