/*
 * Holds the session answer the server sends as JSON, filled in by Gson through the SerializedName
 * keys, and turns a raw or Base64 string into an instance. parseBase64ServerSession checks that
 * the text is well-formed Base64, decodes it as UTF-8 and hands the JSON to parse. parse
 * deserializes it and rejects any result whose two result codes are not zero or whose sdp is
 * empty. Callers get either a usable session or null, with the reason logged, and the two IP
 * getters choose which address to report.
 */
package com.tencent.tcr.sdk.plugin.bean;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.data.ScreenConfig;
import com.tencent.tcr.utils.GsonUtils;
import com.tencent.tcr.utils.StandardCharsets;

public class ServerSession {

    private static final String TAG = "ServerSession";

    /**
     * Both code and codeOnlyForReconnection must equal this value for isValid to accept a session;
     * SERVER_ANSWER_CODE_BUSY is not checked anywhere in this class.
     */
    public static final int SERVER_ANSWER_CODE_OK = 0;
    public static final int SERVER_ANSWER_CODE_BUSY = 1;

    @SerializedName("type")
    public String type;

    @SerializedName("sdp")
    public String sdp;

    @SerializedName("plat")
    public String platform;

    @SerializedName("server_ip")
    public String serverIp;

    /**
     * The class has a default constructor, so Gson runs this initializer and the value stays
     * whenever the JSON has no server_port key.
     */
    @SerializedName("server_port")
    public String serverPort = "7392";

    @SerializedName("user_ip")
    public String userIp;

    @SerializedName("user_distance_km")
    public String userDistance;

    @SerializedName("source_server_ip")
    public String sourceIp;

    @SerializedName("host_user_id")
    public String hostUserID;

    @SerializedName("app_id")
    public long appId;

    @SerializedName("server_version")
    public String serverVersion;

    @SerializedName("game_id")
    public String gameID;

    @SerializedName("region")
    public String region;

    /**
     * Starts at -1 so that a JSON answer without a code key fails isValid instead of reading as
     * success.
     */
    @SerializedName("code")
    public int code = -1;

    /**
     * Read from the retcode key and left at 0 when that key is absent, so an answer without
     * retcode passes this half of isValid.
     */
    @SerializedName("retcode")
    public int codeOnlyForReconnection;

    @SerializedName("message")
    public String message;

    @SerializedName("request_id")
    public String requestID;

    @SerializedName("user_id")
    public String userID;

    @SerializedName("input_seat")
    public int inputSeat;

    @SerializedName("role")
    public String role;

    @SerializedName("instance_type")
    public String instanceType;

    @SerializedName("metric_key")
    public String metricKey;

    @SerializedName("screen_config")
    public ScreenConfig screenConfig;

    @SerializedName("video")
    public VideoResolution videoResolution;

    @SerializedName("sdk_config")
    public SdkConfig sdkConfig;

    @SerializedName("plan")
    public String plan;

    @SerializedName("plan_meta")
    public PlanMeta planMeta;

    /**
     * Returns serverIp unchanged, while getServerIp may return sourceIp instead.
     */
    public String getOcIp() {
        return serverIp;
    }

    /**
     * Prefers sourceIp only when it is set and differs from serverIp; e.g. serverIp "A" with
     * sourceIp "B" gives "B", while an empty sourceIp or sourceIp "A" gives "A".
     */
    public String getServerIp() {
        if (TextUtils.isEmpty(sourceIp) || TextUtils.equals(sourceIp, serverIp)) {
            return serverIp;
        }
        return sourceIp;
    }

    /**
     * A session is accepted only when both result codes are OK and an sdp string is present, so a
     * busy or failed answer never leaves parse.
     */
    private boolean isValid() {
        return code == SERVER_ANSWER_CODE_OK &&
                codeOnlyForReconnection == SERVER_ANSWER_CODE_OK &&
                !TextUtils.isEmpty(sdp);
    }

    /**
     * Returns null both when GsonUtils.fromJson returns null and when the session fails isValid;
     * the second case logs the whole session through toString.
     */
    public static ServerSession parse(String json) {
        ServerSession serverSession = GsonUtils.fromJson(json, ServerSession.class);
        if (serverSession == null) {
            LogUtils.w(TAG, "parse() fromJson fail.");
            return null;
        } else if (!serverSession.isValid()) {
            LogUtils.e(TAG, "parse() session !valid. session=" + serverSession);
            return null;
        } else {
            return serverSession;
        }
    }

    public static ServerSession parseBase64ServerSession(String base64ServerSession) {
        // The pattern accepts whole four-character groups of the Base64 alphabet, optionally
        // followed by a last group padded with one or two '='; e.g. "abcd" and "abc=" pass, "abc"
        // fails. Null or empty input returns null before any decoding.
        if (TextUtils.isEmpty(base64ServerSession) || !base64ServerSession.matches("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)?$")) {
            LogUtils.d(TAG, "serverSession not base64 encoded:" + base64ServerSession);
            return null;
        }
        // The decoded bytes are read as UTF-8 text, and that JSON string is what parse receives.
        String serverSession = new String(Base64.decode(base64ServerSession, Base64.NO_WRAP), StandardCharsets.UTF_8);
        LogUtils.d(TAG, "serverSession:" + serverSession);
        return ServerSession.parse(serverSession);
    }

    /**
     * True only when plan equals "MobilePlanJetson" exactly; a null plan gives false.
     */
    public boolean isTcrJ() {
        return TextUtils.equals(plan, "MobilePlanJetson");
    }

    /**
     * Lists every field except plan and planMeta; parse relies on it when logging a rejected
     * session.
     */
    @Override
    public String toString() {
        return "ServerSession{" +
                "type='" + type + '\'' +
                ", sdp='" + sdp + '\'' +
                ", platform='" + platform + '\'' +
                ", serverIp='" + serverIp + '\'' +
                ", serverPort='" + serverPort + '\'' +
                ", userIp='" + userIp + '\'' +
                ", userDistance='" + userDistance + '\'' +
                ", sourceIp='" + sourceIp + '\'' +
                ", hostUserID='" + hostUserID + '\'' +
                ", appId=" + appId +
                ", serverVersion='" + serverVersion + '\'' +
                ", gameID='" + gameID + '\'' +
                ", region='" + region + '\'' +
                ", code=" + code +
                ", codeOnlyForReconnection=" + codeOnlyForReconnection +
                ", message='" + message + '\'' +
                ", requestID='" + requestID + '\'' +
                ", userID='" + userID + '\'' +
                ", inputSeat=" + inputSeat +
                ", role='" + role + '\'' +
                ", instanceType='" + instanceType + '\'' +
                ", metricKey='" + metricKey + '\'' +
                ", screenConfig=" + screenConfig +
                ", videoResolution=" + videoResolution +
                ", sdkConfig=" + sdkConfig +
                '}';
    }
}
