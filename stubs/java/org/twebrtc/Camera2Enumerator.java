/*
 * Stand-in for org.twebrtc.Camera2Enumerator of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {
    private final Context context;

    public Camera2Enumerator(Context context) {
        this.context = context;
    }

    public static boolean isSupported(Context context) {
        return true;
    }

    @Override
    public String[] getDeviceNames() {
        return CameraCapturer.DEVICE_NAMES.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return CameraCapturer.isFront(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
                                              CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return CameraCapturer.create(deviceName);
    }
}
