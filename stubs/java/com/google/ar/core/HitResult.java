// Stand-in for ARCore (com.google.ar.core), which can't be had here: a device that tracks its camera above a floor.
package com.google.ar.core;

public class HitResult {
    private final Trackable trackable;
    private final Pose hitPose;

    HitResult(Trackable trackable, Pose hitPose) {
        this.trackable = trackable;
        this.hitPose = hitPose;
    }

    public Trackable getTrackable() {
        return trackable;
    }

    public Pose getHitPose() {
        return hitPose;
    }

    public Anchor createAnchor() {
        return new Anchor(hitPose);
    }
}
