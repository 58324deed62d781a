// Stand-in for AR Engine (com.huawei.hiar), which can't be had here: a device that tracks its camera above a floor.
package com.huawei.hiar;

/** A fixed pose in the world, tracked until detached. */
public class ARAnchor {
    private final ARPose pose;
    private volatile ARTrackable.TrackingState trackingState = ARTrackable.TrackingState.TRACKING;

    ARAnchor(ARPose pose) {
        this.pose = pose;
    }

    public ARPose getPose() {
        return pose;
    }

    public ARTrackable.TrackingState getTrackingState() {
        return trackingState;
    }

    public void detach() {
        trackingState = ARTrackable.TrackingState.STOPPED;
    }
}
