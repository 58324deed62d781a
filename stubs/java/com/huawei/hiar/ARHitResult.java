// Stand-in for AR Engine (com.huawei.hiar), which can't be had here: a device that tracks its camera above a floor.
package com.huawei.hiar;

import com.google.ar.core.HitResult;

/** The ARCore stand-in's hit under AR Engine's names. */
public class ARHitResult {
    private final ARTrackable trackable;
    private final HitResult hit;

    ARHitResult(ARTrackable trackable, HitResult hit) {
        this.trackable = trackable;
        this.hit = hit;
    }

    public ARTrackable getTrackable() {
        return trackable;
    }

    public ARPose getHitPose() {
        return new ARPose(hit.getHitPose());
    }

    public ARAnchor createAnchor() {
        return new ARAnchor(getHitPose());
    }
}
