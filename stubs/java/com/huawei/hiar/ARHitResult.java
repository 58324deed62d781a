// Stand-in for AR Engine (com.huawei.hiar), which can't be had here: a device that tracks its camera above a floor.
package com.huawei.hiar;

public class ARHitResult {
    private final ARTrackable trackable;
    private final ARPose hitPose;

    ARHitResult(ARTrackable trackable, ARPose hitPose) {
        this.trackable = trackable;
        this.hitPose = hitPose;
    }

    public ARTrackable getTrackable() {
        return trackable;
    }

    public ARPose getHitPose() {
        return hitPose;
    }

    public ARAnchor createAnchor() {
        return new ARAnchor(hitPose);
    }
}
