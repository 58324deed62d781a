// Stand-in for ARCore (com.google.ar.core), which can't be had here: a device that tracks its camera above a floor.
package com.google.ar.core;

import android.view.MotionEvent;

import java.nio.FloatBuffer;
import java.util.List;

public class Frame {
    private final Session session;
    private final long timestamp;
    private final boolean geometryChanged;

    Frame(Session session, long timestamp, boolean geometryChanged) {
        this.session = session;
        this.timestamp = timestamp;
        this.geometryChanged = geometryChanged;
    }

    public Camera getCamera() {
        return session.camera;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean hasDisplayGeometryChanged() {
        return geometryChanged;
    }

    public List<HitResult> hitTest(MotionEvent event) {
        return session.hitTest(event.getX(), event.getY());
    }

    /** Maps (x, y) pairs by absolute index, leaving both buffers' positions as they are. */
    public void transformCoordinates2d(Coordinates2d inputType, FloatBuffer input, Coordinates2d outputType,
            FloatBuffer output) {
        boolean toTexture = inputType == Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES
                && outputType == Coordinates2d.TEXTURE_NORMALIZED;
        for (int i = 0; i + 1 < input.limit(); i += 2) {
            float x = input.get(i);
            float y = input.get(i + 1);
            output.put(i, toTexture ? (x + 1f) / 2f : x);
            output.put(i + 1, toTexture ? (1f - y) / 2f : y);
        }
    }
}
