/*
 * Stand-in for org.twebrtc.CameraEnumerator of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName,
                                       CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
