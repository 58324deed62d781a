/*
 * Gson-serialisable pose message of type "xr_hmd_pose" that holds a position vector and an
 * orientation quaternion; display_time stays 0 unless a caller sets it.
 */
package com.tencent.tcr.ar.bean;

import com.google.gson.annotations.SerializedName;
import com.tencent.tcr.ar.bean.math.Quaternion4f;
import com.tencent.tcr.ar.bean.math.Vector3f;

/**
 * Head-mounted display pose event.
 */
public class PoseEvent {
    @SerializedName("type")
    public String type = "xr_hmd_pose";

    @SerializedName("display_time")
    public long display_time = 0;

    @SerializedName("position")
    public Vector3f position;

    @SerializedName("orientation")
    public Quaternion4f orientation;

    public PoseEvent(Vector3f position, Quaternion4f orientation) {
        this.position = position;
        this.orientation = orientation;
    }
}
