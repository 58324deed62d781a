// Stand-in for AR Engine (com.huawei.hiar), which can't be had here: a device that tracks its camera above a floor.
package com.huawei.hiar;

import com.google.ar.core.Plane;

/** The ARCore stand-in's floor under AR Engine's names. */
public class ARPlane implements ARTrackable {

    public enum PlaneType {
        HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING
    }

    private final Plane plane;

    ARPlane(Plane plane) {
        this.plane = plane;
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.valueOf(plane.getTrackingState().name());
    }

    public PlaneType getType() {
        return PlaneType.valueOf(plane.getType().name());
    }

    public boolean isPoseInPolygon(ARPose pose) {
        return plane.isPoseInPolygon(pose);
    }
}
