/*
 * Snapshot of a multiplayer room's seats as seen by the local user: the player and viewer lists
 * plus the seat counts, all public fields filled by the constructor.
 */
package com.tencent.tcr.sdk.api.data;

import java.util.List;

/**
 * 多人互动的座位信息
 *
 * Seats of a multiplayer room.
 */
public class MultiUserSeatInfo {

    /**
     * 自己的用户id
     */
    public String userID;
    /**
     * 玩家
     */
    public List<MultiUser> players;
    /**
     * 观看者
     */
    public List<MultiUser> viewers;
    /**
     * 最大玩家数
     */
    public int maxPlayer;
    /**
     * 剩余玩家座位数
     */
    public int playerLeft;

    /**
     * Stores the lists by reference, so later changes to them show through here; counts are not
     * checked against the lists, e.g. maxPlayer 4 with playerLeft 1 is kept even when players
     * holds two entries.
     */
    public MultiUserSeatInfo(String userID, List<MultiUser> players, List<MultiUser> viewers, int maxPlayer,
            int playerLeft) {
        this.userID = userID;
        this.players = players;
        this.viewers = viewers;
        this.maxPlayer = maxPlayer;
        this.playerLeft = playerLeft;
    }

    @Override
    public String toString() {
        // userID is quoted so an empty id stays visible; the lists print through their own
        // toString.
        return "MultiUserSeatInfo{" +
                "userID='" + userID + '\'' +
                ", players=" + players +
                ", viewers=" + viewers +
                ", maxPlayer=" + maxPlayer +
                ", playerLeft=" + playerLeft +
                '}';
    }
}
