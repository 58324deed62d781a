// Stand-in for AR Engine (com.huawei.hiar), which can't be had here: a device that tracks its camera above a floor.
package com.huawei.hiar;

import android.opengl.Matrix;

public class ARCamera {
    private final ARSession session;
    private final ARPose pose;

    ARCamera(ARSession session, ARPose pose) {
        this.session = session;
        this.pose = pose;
    }

    public ARPose getPose() {
        return pose;
    }

    public ARTrackable.TrackingState getTrackingState() {
        return session.isResumed() ? ARTrackable.TrackingState.TRACKING : ARTrackable.TrackingState.PAUSED;
    }

    public void getViewMatrix(float[] viewMatrix, int offset) {
        float[] m = new float[16];
        pose.toMatrix(m, 0);
        Matrix.invertM(viewMatrix, offset, m, 0);
    }

    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        float aspect = session.height > 0 ? (float) session.width / session.height : 1f;
        Matrix.perspectiveM(dest, offset, 60f, aspect, near, far);
    }
}
