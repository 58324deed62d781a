package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Guest request to the host: ask for a role and seat. The host receives it as submit_seat_change.
 */
public class ApplySeatChangeAck extends EventBase {

    @SerializedName("user_id")
    public String userId;

    @SerializedName("role")
    public String role;

    @SerializedName("seat_index")
    public int seatIndex;

    public ApplySeatChangeAck(String userId, String role, int seatIndex) {
        super("apply_seat_change");
        this.userId = userId;
        this.role = role;
        this.seatIndex = seatIndex;
    }
}
