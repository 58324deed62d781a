/*
 * Builds a JSON description of a local WebRTC session and rewrites SDP text. toSessionJson calls
 * parseH264Params to find the first H264 payload type that has an fmtp line. It then packs the
 * session type, the SDP, that payload type, the fmtp parameters, a CPU platform string and any
 * extra fields into one JSON string. addStereoParam and escapeLineBreaks are separate line-based
 * rewrites.
 */
package com.tencent.tcr.sdk.plugin.utils;

import android.os.Build;

import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.PropertyUtils;

import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;
import org.twebrtc.SessionDescription;

public class SdpUtil {
    private static final String TAG = "SdpUtil";

    public static String toSessionJson(SessionDescription sessionDescription) {
        return toSessionJson(sessionDescription, null);
    }

    /**
     * Extra entries are put last, so a key such as "sdp" or "type" in extraParams replaces the
     * computed value.
     */
    public static String toSessionJson(SessionDescription sessionDescription, Map<String, Object> extraParams) {
        String sdp = sessionDescription.description;
        JSONObject profileAndPayload = parseH264Params(sdp);
        JSONObject deviceInfo = new JSONObject();
        JSONObject sessionJson = new JSONObject();

        String usedCpuModel = PropertyUtils.getQuickly("ro.board.platform", Build.BOARD);
        try {
            sessionJson.put("sdkType", "Android");
            sessionJson.put("type", sessionDescription.type);
            sessionJson.put("sdp", sdp);
            sessionJson.put("isPlanB", false);
            // getInt throws when parseH264Params returned an empty object, and the catch turns
            // that into a RuntimeException, so an SDP without an H264 fmtp line cannot be
            // serialized.
            sessionJson.put("payloadType", profileAndPayload.getInt("payloadType"));
            sessionJson.put("profile", profileAndPayload.getString("profile"));
            sessionJson.put("sdkVersion", "0.0.2");
            deviceInfo.put("client_cpu", usedCpuModel);
            sessionJson.put("deviceInfo", deviceInfo);
            if (extraParams != null) {
                for (Map.Entry<String, Object> entry : extraParams.entrySet()) {
                    sessionJson.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("getClientSession failed:" + e.getMessage());
        }
        return sessionJson.toString();
    }

    /**
     * Yields payloadType and profile for the first H264 rtpmap whose payload type also has an
     * "a=fmtp:<pt> " line; profile is that line's whole parameter text, trimmed. Otherwise the
     * object stays empty.
     */
    public static JSONObject parseH264Params(String sdp) {
        JSONObject profileAndPayload = new JSONObject();
        String[] sdpLines = sdp.split("\r\n");
        String rtpmapKey = "a=rtpmap:";
        String fmtpPrefix = "a=fmtp:";
        String h264 = "H264";
        String fmtpKey = "notset";
        String profileLevelId = "";
        String payloadType = "";
        boolean foundH264 = false;
        for (int i = 0; i < sdpLines.length; i++) {
            String sdpLine = sdpLines[i];

            // Example: "a=rtpmap:102 H264/90000" splits on spaces into "a=rtpmap:102" and
            // "H264/90000"; splitting the first part on the rtpmap key leaves "102", which gives
            // the fmtp key "a=fmtp:102 ".
            if (!foundH264 && sdpLine.contains(rtpmapKey) && sdpLine.contains(h264)) {
                String[] rtpMap = sdpLine.split(" ");
                if (rtpMap.length >= 2) {
                    String[] payload = rtpMap[0].split(rtpmapKey);
                    if (payload.length >= 2) {
                        payloadType = payload[1];
                        fmtpKey = fmtpPrefix + payloadType + " ";
                        if (sdp.contains(fmtpKey)) {
                            // An H264 rtpmap with no matching fmtp line is passed over. On a
                            // match, resetting i rescans from the second line, so an fmtp line
                            // placed before its rtpmap line is still found.
                            i = 0;
                            foundH264 = true;
                            continue;
                        }
                    }
                }
            }

            if (sdpLine.contains(fmtpKey)) {
                String[] fmtp = sdpLine.split(fmtpKey);
                if (fmtp.length >= 2) {
                    profileLevelId = fmtp[1];
                    break;
                }
            }
        }
        LogUtils.d(TAG, "foundH264->" + foundH264 + ",payloadType->" + payloadType + ",profile->" + profileLevelId);
        String errorMessage = "";
        if (!foundH264) {
            errorMessage = "Your client do not support webrtc with H264, but continue try to load";
        } else if (payloadType.length() == 0) {
            errorMessage = "get payloadType failed, but continue try to load";
        } else if (Objects.equals(profileLevelId, "notset")) {
            errorMessage = "get profile failed, but continue try to load";
        } else {
            try {
                profileAndPayload.put("profile", profileLevelId.trim());
                // A non-numeric payload type throws here; the error is logged and the object may
                // hold the profile alone.
                profileAndPayload.put("payloadType", Integer.parseInt(payloadType));

            } catch (Exception e) {
                LogUtils.e(TAG, "get profile and payloadType failed");
            }
            return profileAndPayload;
        }
        LogUtils.e(TAG, errorMessage);
        return profileAndPayload;
    }

    /**
     * Appends ";stereo=1" to the first line containing "a=fmtp:111" and rejoins the lines with
     * CRLF, so the output always ends in CRLF: x CRLF y becomes x CRLF y CRLF.
     */
    public static String addStereoParam(String desc) {
        String[] sdpLines = desc.split("\r\n");
        String fmtpMapKey = "a=fmtp:111";
        for (int i = 0; i < sdpLines.length; i++) {
            if (sdpLines[i].contains(fmtpMapKey)) {
                sdpLines[i] += ";stereo=1";
                break;
            }
        }
        StringBuilder newSdpBuilder = new StringBuilder();
        for (String s : sdpLines) {
            newSdpBuilder.append(s);
            newSdpBuilder.append("\r\n");
        }
        return newSdpBuilder.toString();
    }

    /**
     * Turns each LF into a backslash followed by n, and each CR into a backslash followed by r;
     * other text is unchanged.
     */
    public static String escapeLineBreaks(String t) {
        if (t.contains("\n")) {
            t = t.replace("\n", "\\n");
        }
        if (t.contains("\r")) {
            t = t.replace("\r", "\\r");
        }
        return t;
    }
}
