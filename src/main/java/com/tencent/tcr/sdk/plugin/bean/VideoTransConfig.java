package com.tencent.tcr.sdk.plugin.bean;


/**
 * Stream control: the op ("pause", "resume" or "restart") is the message type.
 */
public class VideoTransConfig extends EventBase {

    public VideoTransConfig(String op) {
        super(op);
    }
}
