/*
 * Serialises one touch point as a "touch" event for a mobile cloud instance, each field written
 * under its own JSON key.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Touch on a mobile cloud instance.
 */
public class TouchEvent extends EventBase {

    @SerializedName("x")
    public float x;

    @SerializedName("y")
    public float y;

    @SerializedName("pressure")
    public int pressure;

    @SerializedName("direction")
    public int direction;

    @SerializedName("id")
    public int id;

    @SerializedName("state")
    public int state;

    @SerializedName("timestamp")
    public long timestamp;

    /**
     * The message type is fixed to "touch". Every argument is stored unchanged, with coordinates
     * kept as floats and the timestamp as a long.
     */
    public TouchEvent(float x, float y, int pressure, int direction, int id, int state, long timestamp) {
        super("touch");
        this.x = x;
        this.y = y;
        this.pressure = pressure;
        this.direction = direction;
        this.id = id;
        this.state = state;
        this.timestamp = timestamp;
    }
}
