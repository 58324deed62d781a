package com.tencent.tcr.ar.bean.math;

/**
 * Vector3f represents a position in three-dimensional space.
 */
public class Vector3f {
    /**
     * x, y and z are the JSON keys Gson writes for a position.
     */
    public double x;
    public double y;
    public double z;

    /**
     * Creates the zero vector (0,0,0).
     */
    public Vector3f() {
    }

    public Vector3f(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
