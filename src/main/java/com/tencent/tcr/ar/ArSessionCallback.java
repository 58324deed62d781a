package com.tencent.tcr.ar;

import android.view.MotionEvent;

/**
 * Touch input that turns the AR view, implemented by the renderer and driven by
 * {@link com.tencent.tcr.ar.helper.TouchHelper}.
 */
public interface ArSessionCallback {

    /**
     * @return the accumulated yaw angle in radians
     */
    float getYaw();

    /**
     * @param yaw yaw rate in radians per second, 0 stops turning
     */
    void setYaw(float yaw);

    /**
     * @return the spin step per frame in radians
     */
    float getSpin();

    /**
     * @param spin spin rate about the local Y axis in radians per second, 0 stops spinning
     */
    void setSpin(float spin);

    /**
     * Every touch on the AR view.
     */
    void onTouch(MotionEvent event);
}
