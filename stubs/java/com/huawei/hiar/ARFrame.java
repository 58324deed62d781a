// Stand-in for AR Engine (com.huawei.hiar), which can't be had here: a device that tracks its camera above a floor.
package com.huawei.hiar;

import android.view.MotionEvent;

import java.nio.FloatBuffer;
import java.util.List;

public class ARFrame {
    private final ARSession session;
    private final long timestampNs;
    private final boolean geometryChanged;

    ARFrame(ARSession session, long timestampNs, boolean geometryChanged) {
        this.session = session;
        this.timestampNs = timestampNs;
        this.geometryChanged = geometryChanged;
    }

    public ARCamera getCamera() {
        return session.camera;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public boolean hasDisplayGeometryChanged() {
        return geometryChanged;
    }

    public List<ARHitResult> hitTest(MotionEvent event) {
        return session.hitTest(event.getX(), event.getY());
    }

    /** The camera image fills the display unturned, so the display's uvs are copied by absolute index. */
    public void transformDisplayUvCoords(FloatBuffer uvCoords, FloatBuffer outUvCoords) {
        for (int i = 0; i < uvCoords.limit(); i++) {
            outUvCoords.put(i, uvCoords.get(i));
        }
    }
}
