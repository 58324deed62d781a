/*
 * Stand-in for org.twebrtc.ScreenCapturerAndroid of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

/** Captures plain frames of the asked size, as if from the screen. */
public class ScreenCapturerAndroid extends FrameCapturer {
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
                                 MediaProjection.Callback mediaProjectionCallback) {
        super("ScreenCapturer", true);
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
