/*
 * Holds the cloud cursor's show or hide flag, which Gson reads from the "cursorShowState" key;
 * toString prints it for logging.
 */
package com.tencent.tcr.sdk.api.data;

import com.google.gson.annotations.SerializedName;

public class CursorState {

    /**
     * cursor显示状态
     */
    @SerializedName("cursorShowState")
    public boolean cursorShowState;

    public CursorState(boolean status) {
        this.cursorShowState = status;
    }

    @Override
    public String toString() {
        return "CursorState{" +
                "cursorShowStatus=" + cursorShowState +
                '}';
    }
}
