/*
 * Plain public-field holder for one user's request to take a role and seat in a multiplayer room.
 */
package com.tencent.tcr.sdk.api.data;

/**
 * 多人互动中用户申请切换角色
 *
 * A user's request to change role and seat.
 */
public class RoleApplyInfo {

    /**
     * 申请者的用户id
     */
    public String userID;
    /**
     * 申请的角色
     */
    public MultiUser.Role role;
    /**
     * 申请的座位序号
     */
    public int seatIndex;

    /**
     * Values are stored unchecked; a null role or a negative seatIndex passes through as given.
     */
    public RoleApplyInfo(String userID, MultiUser.Role role, int seatIndex) {
        this.userID = userID;
        this.role = role;
        this.seatIndex = seatIndex;
    }

    @Override
    public String toString() {
        // userID is quoted so an empty id stays visible in the output.
        return "RoleApplyInfo{" +
                "userID='" + userID + '\'' +
                ", role=" + role +
                ", seatIndex=" + seatIndex +
                '}';
    }
}
