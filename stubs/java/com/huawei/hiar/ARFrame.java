// Stand-in for AR Engine (com.huawei.hiar), which can't be had here: a device that tracks its camera above a floor.
package com.huawei.hiar;

import android.view.MotionEvent;

import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/** The ARCore stand-in's frame under AR Engine's names; before the session first runs there is none behind it. */
public class ARFrame {
    private final ARSession session;
    private final Frame frame;

    ARFrame(ARSession session, Frame frame) {
        this.session = session;
        this.frame = frame;
    }

    public ARCamera getCamera() {
        return session.camera;
    }

    public long getTimestampNs() {
        return frame == null ? 0 : frame.getTimestamp();
    }

    public boolean hasDisplayGeometryChanged() {
        return frame != null && frame.hasDisplayGeometryChanged();
    }

    public List<ARHitResult> hitTest(MotionEvent event) {
        List<ARHitResult> hits = new ArrayList<>();
        if (frame != null) {
            for (HitResult hit : frame.hitTest(event)) {
                hits.add(new ARHitResult(session.plane((Plane) hit.getTrackable()), hit));
            }
        }
        return hits;
    }

    /** The camera image fills the display unturned, so the display's uvs are copied by absolute index. */
    public void transformDisplayUvCoords(FloatBuffer uvCoords, FloatBuffer outUvCoords) {
        for (int i = 0; i < uvCoords.limit(); i++) {
            outUvCoords.put(i, uvCoords.get(i));
        }
    }
}
