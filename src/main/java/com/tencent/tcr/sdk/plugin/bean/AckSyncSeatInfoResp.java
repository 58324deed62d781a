/*
 * Gson target for the cloud's seat sync push; each JSON key maps to a field by its SerializedName.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.tencent.tcr.sdk.api.data.MultiUser;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Room seats pushed by the cloud (sync_seats).
 */
public class AckSyncSeatInfoResp {

    /**
     * A key missing from the JSON leaves its list null and its count zero after Gson parsing.
     */
    @SerializedName("players")
    public List<MultiUser> players;

    @SerializedName("viewers")
    public List<MultiUser> viewers;

    @SerializedName("max_player")
    public int maxPlayer;

    @SerializedName("player_left")
    public int playerLeft;
}
