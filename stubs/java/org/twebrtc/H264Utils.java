/*
 * Stand-in for org.twebrtc.H264Utils of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

import java.util.HashMap;
import java.util.Map;

public class H264Utils {
    private static volatile boolean bFrameEnabled;

    private H264Utils() {
    }

    /** profile-level-id 640c1f (constrained high) or 42e01f (constrained baseline), level 3.1. */
    public static Map<String, String> getDefaultH264Params(boolean isHighProfile) {
        Map<String, String> params = new HashMap<>();
        params.put("level-asymmetry-allowed", "1");
        params.put("packetization-mode", "1");
        params.put("profile-level-id", isHighProfile ? "640c1f" : "42e01f");
        return params;
    }

    public static boolean isBFrameEnabled() {
        return bFrameEnabled;
    }

    public static void enableBFrame(boolean enable) {
        bFrameEnabled = enable;
    }
}
