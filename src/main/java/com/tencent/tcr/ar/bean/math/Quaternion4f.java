package com.tencent.tcr.ar.bean.math;

/**
 * Quaternion4f represents three-dimensional quaternion.
 */
public class Quaternion4f {
    /**
     * x axis.
     */
    public static final int AXIS_X = 0;
    /**
     * y axis.
     */
    public static final int AXIS_Y = 1;
    /**
     * z axis.
     */
    public static final int AXIS_Z = 2;

    /**
     * X in the angular vector.
     */
    public double x;
    /**
     * Y in the angular vector.
     */
    public double y;
    /**
     * Z in the angular vector.
     */
    public double z;
    /**
     * W in the real number of a quaternion.
     */
    public double w;

    /**
     * Creates the unit quaternion [0,0,0,1].
     */
    public Quaternion4f() {
        x = 0.0;
        y = 0.0;
        z = 0.0;
        w = 1.0;
    }

    /**
     * Set x y z w components of the quaternion.
     */
    public Quaternion4f(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
    /**
     * This function converts Euler angles in radian into a quaternion.
     *
     * @param x pitch angle in rad
     * @param y yaw angle in rad
     * @param z roll angle in rad
     */
    public static Quaternion4f eulerToQuaternion(float x, float y, float z) {
        // Abbreviate the shorthand sin and cos.
        float sy = (float) Math.sin(y * 0.5f);
        float cy = (float) Math.cos(y * 0.5f);
        float sx = (float) Math.sin(x * 0.5f);
        float cx = (float) Math.cos(x * 0.5f);
        float sz = (float) Math.sin(z * 0.5f);
        float cz = (float) Math.cos(z * 0.5f);

        // Let quaternion = [w, x, y, z]
        float w = cx * cy * cz - sx * sy * sz;
        // The x parameter feeds qy, y feeds qz and z feeds qx. For example, x = pi, y = z = 0
        // gives (0, 1, 0, 0), a half turn about the y axis.
        float qx = cx * cy * sz + sx * sy * cz;
        float qy = sx * cy * cz + cx * sy * sz;
        float qz = cx * sy * cz - sx * cy * sz;

        // The constructor order is (x, y, z, w), so w goes last even though the formula above
        // lists it first.
        return new Quaternion4f(qx, qy, qz, w);
    }

    /**
     * Reset the quaternion to [0,0,0,1].
     */
    public void resetToUnitQuaternion() {
        this.w = 1;
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }

    /**
     * Setting the x y z w components of the quaternion.
     */
    public void setQuaternion(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * Perform left multiplication.
     */
    public void leftMultiplication(Quaternion4f q) {
        // Replaces this with q * this (q on the left). All four parts go into locals first because
        // each one needs the old values.
        double w = -q.x * this.x - q.y * this.y - q.z * this.z + q.w * this.w;
        double x = q.x * this.w + q.y * this.z - q.z * this.y + q.w * this.x;
        double y = -q.x * this.z + q.y * this.w + q.z * this.x + q.w * this.y;
        double z = q.x * this.y - q.y * this.x + q.z * this.w + q.w * this.z;
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * Sets this quaternion to a rotation about one axis.
     *
     * @param angle     AngleAxis angle in radian
     * @param axisIndex AngleAxis AXIS, eg. Quaternion4f.AXIS_X, Quaternion4f.AXIS_Y or Quaternion4f.AXIS_Z.
     */
    public void fromAngleAxis(float angle, int axisIndex) {
        float qx;
        float qy;
        float qz;
        float sin = (float) Math.sin(angle * 0.5f);
        float w = (float) Math.cos(angle * 0.5f);
        // An axisIndex other than 0, 1 or 2 zeroes x, y and z and leaves only w = cos(angle/2).
        // For example, pi/2 about AXIS_Z gives (0, 0, 0.7071, 0.7071).
        qx = (axisIndex == AXIS_X ? 1 : 0) * sin;
        qy = (axisIndex == AXIS_Y ? 1 : 0) * sin;
        qz = (axisIndex == AXIS_Z ? 1 : 0) * sin;
        this.x = qx;
        this.y = qy;
        this.z = qz;
        this.w = w;
    }

    /**
     * This function converts a quaternion into Euler angle in radian returns pitch in range [-pi/2 ~ pi/2].
     */
    public float getPitch() {
        // Quaternion to Euler pitch (y-axis rotation).
        double sinP = 2.0 * (w * y - z * x);
        // asin is undefined beyond plus or minus 1. Out-of-range values, such as at gimbal lock or
        // with a non-unit quaternion, return pi/2 with the sign of sinP instead of NaN.
        return (float) (Math.abs(sinP) >= 1 ? Math.copySign(Math.PI / 2, sinP) : Math.asin(sinP));
    }

    /**
     * This function converts a quaternion into Euler angle in radian returns yaw in range [-pi ~ pi].
     */
    public float getYaw() {
        // Quaternion to Euler yaw (z-axis rotation).
        double sinYCosP = 2.0 * (w * z + x * y);
        double cosYCosP = 1 - 2.0 * (y * y + z * z);
        // atan2 keeps the result in [-pi, pi]. The unit quaternion (0, 0, 0, 1) gives 0.
        return (float) Math.atan2(sinYCosP, cosYCosP);
    }

    /**
     * This function converts a quaternion into Euler angle in radian returns roll in range [-pi ~ pi].
     */
    public float getRoll() {
        // Quaternion to Euler roll (x-axis rotation).
        double sinRCosP = 2.0 * (w * x + z * y);
        double cosRCosP = 1 - 2.0 * (x * x + y * y);
        return (float) Math.atan2(sinRCosP, cosRCosP);
    }

    /**
     * Compared each element of two quaternions.
     *
     * @param o other quaternion4f
     * @return boolean
     */
    @Override
    public boolean equals(Object o) {
        // Each component must match within 1e-6. q and -q describe the same rotation but compare
        // unequal.
        double threshold = 1e-6;
        if (this == o) {
            return true;
        }
        if (!(o instanceof Quaternion4f)) {
            return false;
        }
        Quaternion4f quaternion4f = (Quaternion4f) o;
        return Math.abs(this.x - quaternion4f.x) < threshold
            && Math.abs(this.y - quaternion4f.y) < threshold
            && Math.abs(this.z - quaternion4f.z) < threshold
            && Math.abs(this.w - quaternion4f.w) < threshold;
    }

    /**
     * Convert quaternion to string.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Orientation[");
        sb.append(x);
        sb.append(",");
        sb.append(y);
        sb.append(",");
        sb.append(z);
        sb.append(",");
        sb.append(w);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Multiplication for quaternion by the given quaternion.
     */
    public void multiplication(Quaternion4f b) {

        if (b == null) {
            return;
        }
        // Replaces this with this * b (b on the right). A null b leaves this unchanged.
        double w1 = this.w;
        double w2 = b.w;
        double x1 = this.x;
        double x2 = b.x;
        double y1 = this.y;
        double y2 = b.y;
        double z1 = this.z;
        double z2 = b.z;
        this.w = w1 * w2 - x1 * x2 - y1 * y2 - z1 * z2;
        this.x = x1 * w2 + w1 * x2 - z1 * y2 + y1 * z2;
        this.y = y1 * w2 + z1 * x2 + w1 * y2 - x1 * z2;
        this.z = z1 * w2 - y1 * x2 + x1 * y2 + w1 * z2;
    }

    /**
     * Multiplies this quaternion by q1 and stores the result in q2.
     */
    public void multiplication(Quaternion4f q1, Quaternion4f q2) {
        if (q2 == null) {
            q2 = new Quaternion4f();
        }

        // Writes this * q1 into q2 and leaves this unchanged.
        double w2 = q1.w;
        double x2 = q1.x;
        double y2 = q1.y;
        double z2 = q1.z;
        double y1 = this.y;
        double z1 = this.z;
        double w1 = this.w;

        q2.x = this.x * w2 + y1 * z2 - z1 * y2 + w1 * x2;
        double x1 = this.x;
        q2.y = -x1 * z2 + y1 * w2 + z1 * x2 + w1 * y2;
        q2.z = x1 * y2 - this.y * x2 + z1 * w2 + w1 * z2;
        q2.w = -x1 * x2 - this.y * y2 - this.z * z2 + w1 * w2;
    }
}
