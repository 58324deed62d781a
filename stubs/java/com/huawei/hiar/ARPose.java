// Stand-in for AR Engine (com.huawei.hiar), which can't be had here: a device that tracks its camera above a floor.
package com.huawei.hiar;

/**
 * A rigid transform: translation (tx, ty, tz) and unit rotation quaternion (qx, qy, qz, qw).
 */
public class ARPose {
    private final float[] t;
    private final float[] q;

    public ARPose(float[] translation, float[] rotation) {
        t = translation.clone();
        q = rotation.clone();
    }

    public float tx() {
        return t[0];
    }

    public float ty() {
        return t[1];
    }

    public float tz() {
        return t[2];
    }

    public float qx() {
        return q[0];
    }

    public float qy() {
        return q[1];
    }

    public float qz() {
        return q[2];
    }

    public float qw() {
        return q[3];
    }

    /** Column-major 4x4 matrix of the transform. */
    public void toMatrix(float[] dest, int offset) {
        float x = q[0], y = q[1], z = q[2], w = q[3];
        float[] m = {
                1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0,
                2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0,
                2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0,
                t[0], t[1], t[2], 1};
        System.arraycopy(m, 0, dest, offset, 16);
    }

    /** The given axis (0 x, 1 y, 2 z) turned by the rotation and scaled. */
    public void getTransformedAxis(int axis, float scale, float[] dest, int offset) {
        float[] m = new float[16];
        toMatrix(m, 0);
        for (int i = 0; i < 3; i++) {
            dest[offset + i] = m[axis * 4 + i] * scale;
        }
    }
}
