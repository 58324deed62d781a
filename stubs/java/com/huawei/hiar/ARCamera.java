// Stand-in for AR Engine (com.huawei.hiar), which can't be had here: a device that tracks its camera above a floor.
package com.huawei.hiar;

import com.google.ar.core.Camera;

/** The ARCore stand-in's camera under AR Engine's names. */
public class ARCamera {
    private final Camera camera;

    ARCamera(Camera camera) {
        this.camera = camera;
    }

    public ARPose getPose() {
        return new ARPose(camera.getPose());
    }

    public ARTrackable.TrackingState getTrackingState() {
        return ARTrackable.TrackingState.valueOf(camera.getTrackingState().name());
    }

    public void getViewMatrix(float[] viewMatrix, int offset) {
        camera.getViewMatrix(viewMatrix, offset);
    }

    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        camera.getProjectionMatrix(dest, offset, near, far);
    }
}
