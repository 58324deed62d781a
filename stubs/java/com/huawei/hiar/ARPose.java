// Stand-in for AR Engine (com.huawei.hiar), which can't be had here: a device that tracks its camera above a floor.
package com.huawei.hiar;

import com.google.ar.core.Pose;

/**
 * A rigid transform: translation and unit rotation quaternion. The same device stands behind both AR stand-ins, so
 * the pose is the ARCore stand-in's.
 */
public class ARPose extends Pose {

    public ARPose(float[] translation, float[] rotation) {
        super(translation, rotation);
    }

    ARPose(Pose pose) {
        this(new float[]{pose.tx(), pose.ty(), pose.tz()}, new float[]{pose.qx(), pose.qy(), pose.qz(), pose.qw()});
    }
}
