// Stand-in for ARCore (com.google.ar.core), which can't be had here: a device that tracks its camera above a floor.
package com.google.ar.core;

/** A fixed pose in the world, tracked until detached. */
public class Anchor {
    private final Pose pose;
    private volatile TrackingState trackingState = TrackingState.TRACKING;

    Anchor(Pose pose) {
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public void detach() {
        trackingState = TrackingState.STOPPED;
    }
}
