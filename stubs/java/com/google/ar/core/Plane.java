// Stand-in for ARCore (com.google.ar.core), which can't be had here: a device that tracks its camera above a floor.
package com.google.ar.core;

/** The floor: a tracked, upward-facing square of 10 m around its centre. */
public class Plane implements Trackable {

    public enum Type {
        HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL
    }

    private static final float HALF_EXTENT = 5f;
    private final Pose centerPose;

    Plane(Pose centerPose) {
        this.centerPose = centerPose;
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    public Type getType() {
        return Type.HORIZONTAL_UPWARD_FACING;
    }

    public boolean isPoseInPolygon(Pose pose) {
        return Math.abs(pose.tx() - centerPose.tx()) <= HALF_EXTENT
                && Math.abs(pose.tz() - centerPose.tz()) <= HALF_EXTENT;
    }
}
