/*
 * Stand-in for org.twebrtc.CameraEnumerator of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

/** Both camera APIs of the stand-in device see the same cameras, so the enumeration is shared here. */
public interface CameraEnumerator {
    default String[] getDeviceNames() {
        return CameraCapturer.DEVICE_NAMES.clone();
    }

    default boolean isFrontFacing(String deviceName) {
        return CameraCapturer.isFront(deviceName);
    }

    default CameraVideoCapturer createCapturer(String deviceName,
                                               CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return CameraCapturer.create(deviceName);
    }
}
