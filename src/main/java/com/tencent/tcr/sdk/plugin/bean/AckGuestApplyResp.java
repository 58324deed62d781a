package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A guest's request for a role and seat, pushed to the host (submit_seat_change).
 */
public class AckGuestApplyResp {

    @SerializedName("user_id")
    public String userID;

    @SerializedName("role")
    public String role;

    @SerializedName("seat_index")
    public int seatIndex;
}
