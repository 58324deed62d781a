// Stand-in for ARCore (com.google.ar.core), which can't be had here: a device that tracks its camera above a floor.
package com.google.ar.core;

import android.opengl.Matrix;

public class Camera {
    private final Session session;
    private final Pose pose;

    Camera(Session session, Pose pose) {
        this.session = session;
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return session.isResumed() ? TrackingState.TRACKING : TrackingState.PAUSED;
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
