/*
 * Stand-in for the WebRTC fork org.twebrtc (stubs/, see README): not a class of the library. The
 * device's cameras: "0" looks back, "1" looks front; both capture plain frames.
 */
package org.twebrtc;

class CameraCapturer extends FrameCapturer implements CameraVideoCapturer {
    static final String[] DEVICE_NAMES = {"0", "1"};
    private volatile boolean front;

    CameraCapturer(boolean front) {
        super("CameraCapturer", true);
        this.front = front;
    }

    static boolean isFront(String deviceName) {
        return "1".equals(deviceName);
    }

    static CameraVideoCapturer create(String deviceName) {
        for (String name : DEVICE_NAMES) {
            if (name.equals(deviceName)) {
                return new CameraCapturer(isFront(deviceName));
            }
        }
        return null;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void switchCamera(final CameraSwitchHandler handler) {
        if (!isCapturing()) {
            if (handler != null) {
                post(() -> handler.onCameraSwitchError("Camera switch: camera is not running"));
            }
            return;
        }
        front = !front;
        final boolean nowFront = front;
        if (handler != null) {
            post(() -> handler.onCameraSwitchDone(nowFront));
        }
    }
}
