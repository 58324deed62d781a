// Stand-in for AR Engine (com.huawei.hiar), which can't be had here: a device that tracks its camera above a floor.
package com.huawei.hiar;

import android.content.Context;

import com.huawei.hiar.exceptions.ARUnavailableServiceNotInstalledException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The camera tracks at the session's origin (as a session starts where the device is), looking along -z, 1.4 m
 * above a floor (y = -1.4); after {@link #PLANE_AFTER_FRAMES} updates the floor is found as one horizontal plane,
 * and taps hit it in front of the camera. update() never throws: while the session is not running it returns the last frame
 * again.
 */
public class ARSession {

    public static final int PLANE_AFTER_FRAMES = 3;
    private static final float FLOOR_Y = -1.4f;

    final ARCamera camera = new ARCamera(this, new ARPose(new float[3], new float[]{0f, 0f, 0f, 1f}));
    private boolean resumed;
    private boolean stopped;
    private boolean geometryChanged;
    int textureName;
    int rotation;
    int width;
    int height;
    private int frames;
    private ARPlane plane;
    private ARFrame lastFrame;

    public ARSession(Context context) {
        if (!AREnginesApk.isInstalled()) {
            throw new ARUnavailableServiceNotInstalledException("AR Engine is not installed");
        }
    }

    public void configure(ARConfigBase config) {
    }

    public synchronized void resume() {
        if (stopped) {
            throw new IllegalStateException("session stopped");
        }
        resumed = true;
    }

    public synchronized void pause() {
        resumed = false;
    }

    public synchronized void stop() {
        resumed = false;
        stopped = true;
    }

    public synchronized boolean isResumed() {
        return resumed;
    }

    public synchronized void setCameraTextureName(int textureName) {
        this.textureName = textureName;
    }

    public synchronized void setDisplayGeometry(int rotation, int width, int height) {
        this.rotation = rotation;
        this.width = width;
        this.height = height;
        geometryChanged = true;
    }

    public synchronized ARFrame update() {
        if (!resumed) {
            if (lastFrame == null) {
                lastFrame = new ARFrame(this, 0, false);
            }
            return lastFrame;
        }
        if (++frames >= PLANE_AFTER_FRAMES && plane == null) {
            plane = new ARPlane(new ARPose(new float[]{0f, FLOOR_Y, 0f}, new float[]{0f, 0f, 0f, 1f}));
        }
        boolean changed = geometryChanged;
        geometryChanged = false;
        lastFrame = new ARFrame(this, System.nanoTime(), changed);
        return lastFrame;
    }

    synchronized List<ARHitResult> hitTest(float x, float y) {
        if (plane == null) {
            return Collections.emptyList();
        }
        // The tap's place on the screen maps to a point on the floor 0.5 m to 2.5 m in front of the camera.
        float px = x / Math.max(width, 1) * 2f - 1f;
        float pz = -0.5f - (1f - y / Math.max(height, 1)) * 2f;
        ARPose hit = new ARPose(new float[]{camera.getPose().tx() + px, FLOOR_Y, camera.getPose().tz() + pz},
                new float[]{0f, 0f, 0f, 1f});
        return Collections.singletonList(new ARHitResult(plane, hit));
    }

    public synchronized <T extends ARTrackable> Collection<T> getAllTrackables(Class<T> filterType) {
        List<T> list = new ArrayList<>();
        if (plane != null && filterType.isInstance(plane)) {
            list.add(filterType.cast(plane));
        }
        return list;
    }
}
