// Stand-in for AR Engine (com.huawei.hiar), which can't be had here: a device that tracks its camera above a floor.
package com.huawei.hiar;

/** The floor: a tracked, upward-facing square of 10 m around its centre. */
public class ARPlane implements ARTrackable {

    public enum PlaneType {
        HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL_FACING, UNKNOWN_FACING
    }

    private static final float HALF_EXTENT = 5f;
    private final ARPose centerPose;

    ARPlane(ARPose centerPose) {
        this.centerPose = centerPose;
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    public PlaneType getType() {
        return PlaneType.HORIZONTAL_UPWARD_FACING;
    }

    public boolean isPoseInPolygon(ARPose pose) {
        return Math.abs(pose.tx() - centerPose.tx()) <= HALF_EXTENT
                && Math.abs(pose.tz() - centerPose.tz()) <= HALF_EXTENT;
    }
}
