package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Sets a user's mic status: 0 no permission, 1 off, 2 on (MultiUser.MIC_STATUS_*).
 */
public class AckMicStatus extends EventBase {

    @SerializedName("mic_status")
    public int micStatus;

    @SerializedName("user_id")
    public String userId;

    public AckMicStatus(int micStatus, String userId) {
        super("mic_status");
        this.micStatus = micStatus;
        this.userId = userId;
    }
}
