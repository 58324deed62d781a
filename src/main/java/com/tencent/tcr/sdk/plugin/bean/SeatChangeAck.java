package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Host request: move a user to a role and seat.
 */
public class SeatChangeAck extends EventBase {

    @SerializedName("user_id")
    public String userId;

    /**
     * "viewer" or "player".
     */
    @SerializedName("role")
    public String role;

    @SerializedName("seat_index")
    public int seatIndex;

    public SeatChangeAck(String userId, String role, int seatIndex) {
        super("change_seat");
        this.userId = userId;
        this.role = role;
        this.seatIndex = seatIndex;
    }
}
