// Stand-in for AR Engine (com.huawei.hiar), which can't be had here: a device that tracks its camera above a floor.
package com.huawei.hiar;

import android.content.Context;

import com.google.ar.core.Camera;
import com.google.ar.core.Plane;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.huawei.hiar.exceptions.ARUnavailableServiceNotInstalledException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The ARCore stand-in's device ({@link Session}) under AR Engine's names. What differs: its own install check and
 * exceptions, and update(), which never throws: while the session is not running it returns the last frame again.
 */
public class ARSession {

    /** The ARCore stand-in's session without its install check. */
    private static final class Device extends Session {
        Camera getCamera() {
            return camera;
        }
    }

    private final Device device = new Device();
    final ARCamera camera = new ARCamera(device.getCamera());
    private ARPlane plane;
    private ARFrame lastFrame;

    public ARSession(Context context) {
        if (!AREnginesApk.isInstalled()) {
            throw new ARUnavailableServiceNotInstalledException("AR Engine is not installed");
        }
    }

    public void configure(ARConfigBase config) {
    }

    public void resume() {
        try {
            device.resume();
        } catch (CameraNotAvailableException e) {
            throw new IllegalStateException(e);
        }
    }

    public void pause() {
        device.pause();
    }

    public void stop() {
        device.close();
    }

    public boolean isResumed() {
        return device.isResumed();
    }

    public void setCameraTextureName(int textureName) {
        device.setCameraTextureName(textureName);
    }

    public void setDisplayGeometry(int rotation, int width, int height) {
        device.setDisplayGeometry(rotation, width, height);
    }

    public synchronized ARFrame update() {
        if (device.isResumed()) {
            try {
                lastFrame = new ARFrame(this, device.update());
            } catch (CameraNotAvailableException e) {
                // Paused meanwhile: the last frame again.
            }
        }
        if (lastFrame == null) {
            lastFrame = new ARFrame(this, null);
        }
        return lastFrame;
    }

    /** The one ARPlane for the device's floor. */
    synchronized ARPlane plane(Plane floor) {
        if (plane == null) {
            plane = new ARPlane(floor);
        }
        return plane;
    }

    public <T extends ARTrackable> Collection<T> getAllTrackables(Class<T> filterType) {
        List<T> list = new ArrayList<>();
        for (Plane floor : device.getAllTrackables(Plane.class)) {
            if (filterType.isInstance(plane(floor))) {
                list.add(filterType.cast(plane(floor)));
            }
        }
        return list;
    }
}
