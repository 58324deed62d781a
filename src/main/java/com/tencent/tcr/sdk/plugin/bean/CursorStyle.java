package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Cursor style of the cloud mouse: "standard" or "default_huge".
 */
public class CursorStyle extends EventBase {

    @SerializedName("style")
    public String style;

    public CursorStyle(String style) {
        super("mouse_cursor_style");
        this.style = style;
    }
}
