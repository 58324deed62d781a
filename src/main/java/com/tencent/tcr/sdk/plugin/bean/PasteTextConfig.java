package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Text to paste into the cloud app.
 */
public class PasteTextConfig extends EventBase {

    @SerializedName("text")
    public String text;

    public PasteTextConfig(String text) {
        super("paste_text");
        this.text = text;
    }
}
