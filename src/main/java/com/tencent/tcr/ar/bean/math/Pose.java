/*
 * Copies a translation (tx, ty, tz) and a rotation quaternion (qx, qy, qz, qw) from either an
 * ARCore pose or a Huawei AR Engine pose into public float fields, giving both AR backends one
 * pose type.
 */
package com.tencent.tcr.ar.bean.math;

import com.huawei.hiar.ARPose;

/**
 * Pose represents a rigid transformation in 3D space.
 */
public class Pose {
    public float tx;
    public float ty;
    public float tz;
    public float qx;
    public float qy;
    public float qz;
    public float qw;

    public Pose(com.google.ar.core.Pose googlePose) {
        tx = googlePose.tx();
        ty = googlePose.ty();
        tz = googlePose.tz();
        qx = googlePose.qx();
        qy = googlePose.qy();
        qz = googlePose.qz();
        qw = googlePose.qw();
    }
    public Pose(ARPose huaweiPose) {
        tx = huaweiPose.tx();
        ty = huaweiPose.ty();
        tz = huaweiPose.tz();

        qx = huaweiPose.qx();
        qy = huaweiPose.qy();
        qz = huaweiPose.qz();
        qw = huaweiPose.qw();
    }
}
