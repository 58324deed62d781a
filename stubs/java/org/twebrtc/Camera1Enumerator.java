/*
 * Stand-in for org.twebrtc.Camera1Enumerator of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

public class Camera1Enumerator implements CameraEnumerator {
    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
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
