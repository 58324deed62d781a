// Stand-in for ARCore (com.google.ar.core), which can't be had here: a device that tracks its camera above a floor.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The camera tracks at the session's origin (as a session starts where the device is), looking along -z, 1.4 m
 * above a floor (y = -1.4); after {@link #PLANE_AFTER_FRAMES} updates the floor is found as one horizontal plane,
 * and taps hit it in front of the camera. update() needs a resumed session.
 */
public class Session {

    public static final int PLANE_AFTER_FRAMES = 3;
    private static final float FLOOR_Y = -1.4f;

    protected final Camera camera = new Camera(this, new Pose(new float[3], new float[]{0f, 0f, 0f, 1f}));
    private boolean resumed;
    private boolean closed;
    private boolean geometryChanged;
    int textureName;
    int rotation;
    int width;
    int height;
    private int frames;
    private Plane plane;

    /** The device without ARCore's install check: the AR Engine stand-in hands on to it. */
    protected Session() {
    }

    public Session(Context context) throws UnavailableArcoreNotInstalledException, UnavailableApkTooOldException,
            UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
        if (!ArCoreApk.isInstalled()) {
            throw new UnavailableArcoreNotInstalledException("ARCore is not installed");
        }
    }

    public void configure(Config config) {
    }

    public synchronized void resume() throws CameraNotAvailableException {
        if (closed) {
            throw new IllegalStateException("session closed");
        }
        resumed = true;
    }

    public synchronized void pause() {
        resumed = false;
    }

    public synchronized void close() {
        resumed = false;
        closed = true;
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

    public synchronized Frame update() throws CameraNotAvailableException {
        if (!resumed) {
            throw new CameraNotAvailableException("session not resumed");
        }
        if (++frames >= PLANE_AFTER_FRAMES && plane == null) {
            plane = new Plane(new Pose(new float[]{0f, FLOOR_Y, 0f}, new float[]{0f, 0f, 0f, 1f}));
        }
        boolean changed = geometryChanged;
        geometryChanged = false;
        return new Frame(this, System.nanoTime(), changed);
    }

    synchronized List<HitResult> hitTest(float x, float y) {
        if (plane == null) {
            return Collections.emptyList();
        }
        // The tap's place on the screen maps to a point on the floor 0.5 m to 2.5 m in front of the camera.
        float px = x / Math.max(width, 1) * 2f - 1f;
        float pz = -0.5f - (1f - y / Math.max(height, 1)) * 2f;
        Pose hit = new Pose(new float[]{camera.getPose().tx() + px, FLOOR_Y, camera.getPose().tz() + pz},
                new float[]{0f, 0f, 0f, 1f});
        return Collections.singletonList(new HitResult(plane, hit));
    }

    public synchronized <T extends Trackable> Collection<T> getAllTrackables(Class<T> filterType) {
        List<T> list = new ArrayList<>();
        if (plane != null && filterType.isInstance(plane)) {
            list.add(filterType.cast(plane));
        }
        return list;
    }
}
