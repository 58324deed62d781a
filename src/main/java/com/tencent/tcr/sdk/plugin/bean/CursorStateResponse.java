package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Cursor show state pushed by the cloud: {"type":"cursor_state","state":1|0}.
 */
public class CursorStateResponse {

    @SerializedName("state")
    public int state;

    public static boolean getState(int state) {
        return state != 0;
    }
}
