/*
 * Routes WebRTC's internal log messages into LogUtils at a matching level, with a prefix added to
 * each tag.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import com.tencent.component.utils.LogUtils;

import java.util.Locale;

import org.twebrtc.Loggable;
import org.twebrtc.Logging;

public class WebRtcLogger implements Loggable {

    public static final String TAG_PREFIX = "[_WebRTC]";

    @Override
    public void onLogMessage(String message, Logging.Severity severity, String tag) {
        // The prefix is joined directly, so the tag "X" becomes "[_WebRTC]X".
        String fullTag = TAG_PREFIX + tag;
        switch (severity) {
            case LS_VERBOSE:
                LogUtils.v(fullTag, message);
                return;
            case LS_INFO:
            // LS_NONE is logged at debug level, together with LS_INFO.
            case LS_NONE:
                LogUtils.d(fullTag, message);
                return;
            case LS_ERROR:
                LogUtils.e(fullTag, message);
                return;
            case LS_WARNING:
                LogUtils.w(fullTag, message);
                return;
            default:
                // Any other severity is reported as an error under the bare prefix, and the
                // message itself is dropped.
                LogUtils.e(TAG_PREFIX, String.format(Locale.ENGLISH, "severity:%s for onLogMessage is no exits.", severity));
                return;
        }
    }
}
