/*
 * Runs one cloud-streaming session over a WebRTC peer connection. It builds the connection client,
 * hands the local offer to the app as a base64 init payload, and applies the server's answer in
 * start. Once connected it sends input, media settings and seat or mic requests over data
 * channels, and turns incoming channel messages into Events for the registered observers. Session
 * state moves INIT → INITED → CONNECTED; after a disconnect it moves through PENDING_RECONNECT and
 * RECONNECTING back to CONNECTED, and it ends in CLOSED after doStop. Every write of mState
 * happens under mStateLock, though many reads do not take it. Each PerfValue from
 * PerfValueCollector feeds fps detection, metrics, app stats, the debug overlay and, when the
 * session is not TcrJ, the heartbeat whose reply refreshes the reconnect token.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.NetworkUtils;
import com.tencent.component.utils.PropertyUtils;
import com.tencent.tcr.network.RedirectableRequest;
import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.CustomDataChannel;
import com.tencent.tcr.sdk.api.Gamepad;
import com.tencent.tcr.sdk.api.Keyboard;
import com.tencent.tcr.sdk.api.Mouse;
import com.tencent.tcr.sdk.api.TcrCode;
import com.tencent.tcr.sdk.api.TcrSessionConfig;
import com.tencent.tcr.sdk.api.data.CursorImageInfo;
import com.tencent.tcr.sdk.api.data.CursorState;
import com.tencent.tcr.sdk.api.data.MultiUser;
import com.tencent.tcr.sdk.api.data.MultiUserSeatInfo;
import com.tencent.tcr.sdk.api.data.RemoteDesktopInfo;
import com.tencent.tcr.sdk.api.data.RoleApplyInfo;
import com.tencent.tcr.sdk.api.data.ScreenConfig;
import com.tencent.tcr.sdk.api.data.StatsInfo;
import com.tencent.tcr.sdk.api.view.TcrRenderView;
import com.tencent.tcr.sdk.hide.AppContextProvider;
import com.tencent.tcr.sdk.hide.Range2;
import com.tencent.tcr.sdk.hide.TcrSessionInternal;
import com.tencent.tcr.sdk.hide.ThreadManager;
import com.tencent.tcr.sdk.hide.ViewPort;
import com.tencent.tcr.sdk.plugin.bean.AckGuestApplyResp;
import com.tencent.tcr.sdk.plugin.bean.AckMicStatus;
import com.tencent.tcr.sdk.plugin.bean.AckSyncSeatInfoResp;
import com.tencent.tcr.sdk.plugin.bean.ApplySeatChangeAck;
import com.tencent.tcr.sdk.plugin.bean.ClientMediaAck;
import com.tencent.tcr.sdk.plugin.bean.CursorAck;
import com.tencent.tcr.sdk.plugin.bean.CursorData;
import com.tencent.tcr.sdk.plugin.bean.CursorStateResponse;
import com.tencent.tcr.sdk.plugin.bean.DataChannelMessage;
import com.tencent.tcr.sdk.plugin.bean.DesktopRes;
import com.tencent.tcr.sdk.plugin.bean.DisconnectResponse;
import com.tencent.tcr.sdk.plugin.bean.EventBase;
import com.tencent.tcr.sdk.plugin.bean.GamePadAxis;
import com.tencent.tcr.sdk.plugin.bean.GamePadEvent;
import com.tencent.tcr.sdk.plugin.bean.GamePadTrigger;
import com.tencent.tcr.sdk.plugin.bean.HeartBeatRequest;
import com.tencent.tcr.sdk.plugin.bean.HeartBeatResponse;
import com.tencent.tcr.sdk.plugin.bean.KeyBoardEvent;
import com.tencent.tcr.sdk.plugin.bean.KmRemoteDeviceEnv;
import com.tencent.tcr.sdk.plugin.bean.MetricSigKey;
import com.tencent.tcr.sdk.plugin.bean.MicStatusResp;
import com.tencent.tcr.sdk.plugin.bean.MobilePointerCmd;
import com.tencent.tcr.sdk.plugin.bean.MouseDeltaMove;
import com.tencent.tcr.sdk.plugin.bean.MouseKey;
import com.tencent.tcr.sdk.plugin.bean.MouseMove;
import com.tencent.tcr.sdk.plugin.bean.MouseScroll;
import com.tencent.tcr.sdk.plugin.bean.PasteTextConfig;
import com.tencent.tcr.sdk.plugin.bean.ReconnectResp;
import com.tencent.tcr.sdk.plugin.bean.ReconnectRespJetson;
import com.tencent.tcr.sdk.plugin.bean.RttDetection;
import com.tencent.tcr.sdk.plugin.bean.SeatChangeAck;
import com.tencent.tcr.sdk.plugin.bean.SeatChangeResp;
import com.tencent.tcr.sdk.plugin.bean.ServerMediaAck;
import com.tencent.tcr.sdk.plugin.bean.ServerSession;
import com.tencent.tcr.sdk.plugin.bean.StreamProfileConfig;
import com.tencent.tcr.sdk.plugin.bean.SvEvent;
import com.tencent.tcr.sdk.plugin.bean.TouchEvent;
import com.tencent.tcr.sdk.plugin.bean.VideoProfile;
import com.tencent.tcr.sdk.plugin.bean.VideoResolution;
import com.tencent.tcr.sdk.plugin.bean.VideoTransConfig;
import com.tencent.tcr.sdk.plugin.constant.ClientPlatform;
import com.tencent.tcr.sdk.plugin.constant.PerfValue;
import com.tencent.tcr.sdk.plugin.debug.DebugViewManager;
import com.tencent.tcr.sdk.plugin.manager.ActivityMonitor;
import com.tencent.tcr.sdk.plugin.manager.GameStopTracker;
import com.tencent.tcr.sdk.plugin.manager.LowFpsDetector;
import com.tencent.tcr.sdk.plugin.manager.MetricsReporter;
import com.tencent.tcr.sdk.plugin.manager.NetworkMonitor;
import com.tencent.tcr.sdk.plugin.manager.SharedPreferencesManager;
import com.tencent.tcr.sdk.plugin.utils.CallbackUtils;
import com.tencent.tcr.sdk.plugin.utils.DecodingConfig;
import com.tencent.tcr.sdk.plugin.utils.MapUtils;
import com.tencent.tcr.sdk.plugin.utils.SdpUtil;
import com.tencent.tcr.sdk.plugin.utils.SeiParseUtil;
import com.tencent.tcr.sdk.plugin.webrtc.PeerConnectionClient;
import com.tencent.tcr.sdk.plugin.webrtc.PerfValueCollector;
import com.tencent.tcr.utils.BitmapUtil;
import com.tencent.tcr.utils.GsonUtils;
import com.tencent.tcr.utils.NetUtils;
import com.tencent.tcr.utils.StandardCharsets;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.twebrtc.EglBase;
import org.twebrtc.SessionDescription;
import org.twebrtc.VideoSink;

/**
 * One object serves as the session, as the event sink given to each PeerConnectionClient it
 * builds, and as the Gamepad, Mouse and Keyboard facades. getGamepad, getMouse and getKeyboard
 * return this object, or null for a TcrJ session.
 */
public class TcrSessionImpl implements
        PeerConnectionClient.PeerConnectionEvents, TcrSessionInternal, Gamepad, Mouse, Keyboard {
    private static final String TAG = "TcrSessionImpl";

    /**
     * Bounds from 0 to 10. Both public setRemoteAudioPlayProfile overloads pass the app's volume
     * through clamp with these bounds before storing and applying it.
     */
    private static final Range2<Float> sVolumeRange = new Range2<>(0f, 10f);

    //region 变量
    private final Vector<Observer> mTcrSessionObservers = new Vector<>();

    /**
     * Last profile accepted by setLocalVideoProfile. onConnected applies it again to the client
     * that a reconnect builds.
     */
    private VideoProfile mLocalVideoProfile = null;
    /**
     * Volume per track key, replayed by onConnected after a reconnect. A null key means every
     * track without a per-user key; a key such as "r1|u2A" targets one remote user.
     */
    private final Map<String, Float> mRemoteAudioPlayProfile = new HashMap<>();

    /**
     * Merged into the session JSON for both the init payload and the non-TcrJ reconnect body. It
     * is filled from the config once, in the constructor.
     */
    private final Map<String, Object> mClientSessionExtra = new HashMap<>();

    /**
     * False until start reads it from the server session. Every TcrJ branch before start therefore
     * takes the non-TcrJ path.
     */
    private boolean mIsTcrJ;
    /**
     * Both local-media flags are remembered so that onConnected can push them to the replacement
     * client after a reconnect.
     */
    private boolean mEnableLocalVideo;
    private boolean mEnableLocalAudio;

    private final TcrSessionConfig mTcrSessionConfig;
    private final String mSoPath;
    private final EglBase mEglBase;
    /**
     * Not final: checkReconnect swaps in a new client on every reconnect attempt and rebinds the
     * data channel manager to it.
     */
    private PeerConnectionClient mConnClient;
    private final DataChannelMgr mDataChannelMgr;
    /**
     * Runs once for each PerfValue that PerfValueCollector publishes, from construction until
     * doStop unsubscribes it.
     */
    private final java.util.Observer mPerfValueCollectorObserver = new java.util.Observer() {
        @Override
        public void update(Observable o, Object arg) {
            PerfValue pv = (PerfValue) arg;
            //1. 通知fps
            LowFpsDetector.getInstance().onFpsUpdate(pv.currentFps());
            //2. 通知上报
            MetricsReporter.getInstance().addPerfRecord(pv);
            //3. 通知app
            notifyPerfStats(pv);
            //4. 心跳
            if (!mIsTcrJ) {
                // The heartbeat goes out on the "hb" label. The reply, handled by onReceiveHbMsg,
                // sets the heartbeat RTT and refreshes mToken.
                sendHeartBeat(pv);
            }
            //5. 更新debug悬浮窗
            DebugViewManager.getInstance().updateStats(pv, mServerSession);
        }
    };
    /**
     * Monitor for state transitions. doStop also notifies observers while it holds this lock.
     */
    private final byte[] mStateLock = new byte[0];
    /**
     * Changed only under mStateLock. Most guards read it without the lock, so a state change can
     * land just after such a check.
     */
    private State mState = State.INIT;
    /**
     * Set by start. The reconnect requests, screen-config handling and seat sync read it, so they
     * rely on start having succeeded.
     */
    private ServerSession mServerSession;
    /**
     * Orientation from the start session or from a screen_config_change message.
     * onFrameResolutionChanged needs it to report the new frame size to the app.
     */
    private String mRemoteMobileOrientation;
    /**
     * Periodic checkReconnect task. onDisconnected schedules it; onConnected (after a reconnect)
     * and doStop cancel it and null the field.
     */
    private ScheduledFuture<?> mReconnectFuture;
    /**
     * Read once for each reconnect URL. getReconnectUrl rejects an empty value, so reconnecting
     * fails until the first heartbeat reply has set it.
     */
    private volatile String mToken;//通过心跳更新
    /**
     * After start this is PC when the platform string is "pc" and ANDROID otherwise. Only ANDROID
     * sessions forward screen orientation.
     */
    private ClientPlatform mRemoteDeviceMode = ClientPlatform.UNKNOWN;
    /**
     * Held weakly so the session does not keep a view alive. checkReconnect reattaches whatever
     * this still references to the new client.
     */
    private WeakReference<TcrRenderView> mCurrentRenderViewRef;
    /**
     * Last "km" message parsed. An equal message is dropped before any work is done.
     */
    private KmRemoteDeviceEnv mLastPcEnv;
    /**
     * Volatile so that getRemoteDesktopInfo, called from app threads, sees the latest value
     * written by the message handler.
     */
    private volatile RemoteDesktopInfo mRemoteDesktopInfo;
    /**
     * Cursor bitmaps keyed by the server's imgKey. Later "cd" messages can send the key alone to
     * reuse one; doStop clears the cache.
     */
    private final Map<String, Bitmap> mCursors = new ConcurrentHashMap<>();

    //endregion

    public TcrSessionImpl(TcrSessionConfig config, String soPath) {
        LogUtils.d(TAG, "TcrSessionConfig:" + config);
        // Everything that does not depend on the server session is set up here. The first
        // PeerConnectionClient is therefore built before start has stored this session's decoding
        // preferences.
        mTcrSessionConfig = config;
        mSoPath = soPath;
        Object eglBaseObj = mTcrSessionConfig.eglBaseObj;
        // An EGL base supplied in the config is used as is; otherwise one is created. doStop
        // releases it in either case.
        mEglBase = eglBaseObj == null ? EglBase.create(null, EglBase.CONFIG_RGBA) : (EglBase) eglBaseObj;
        // The config's extras are copied into this session's own map, which later feeds every
        // session JSON this class builds.
        mClientSessionExtra.putAll(mTcrSessionConfig.clientSessionExtra);
        // A null observer in the config is ignored by addSessionObserver.
        addSessionObserver(mTcrSessionConfig.observer);
        initLowFpsDetector(mTcrSessionConfig);

        // Registers a CLIENT_IDLE notification with Watchdog for the configured idleThreshold.
        // doStop cancels it through Watchdog.getInstance().cancel().
        Watchdog.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                LogUtils.v(TAG, "IDleDetector notifyEvent");
                notifySessionObservers(Event.CLIENT_IDLE, "");
            }
        }, mTcrSessionConfig.idleThreshold);

        //region 创建peer connection client
        mConnClient = createPeerConnectionClient(this);
        DataChannelMgr.DataSink sink = new DataChannelMgr.DataSink() {
            @Override
            public void deliver(String label, boolean isCustomLabel, Object obj) {
                // After doStop, late channel messages are logged and dropped so that nothing
                // reaches observers of a closed session.
                if (mState == State.CLOSED) {
                    LogUtils.w(TAG, "onPushMessage() mState=CLOSED. label=" + label + " msg=" + obj);
                    return;
                }
                // Messages on the configured biz labels arrive as a String and are forwarded to the
                // app as a DataChannelMessage JSON.
                if (isCustomLabel) {
                    notifySessionObservers(Event.EVENT_BIZ_DATA_CHANNEL_MSG, GsonUtils.getGson().toJson(new DataChannelMessage(label, (String) obj)));
                    return;
                }
                // For the built-in labels, cg_publisher and ack carry an already parsed
                // JsonObject; km, svr, cd and hb carry the raw String. The casts below depend on
                // that pairing.
                switch (label) {
                    case "cg_publisher":
                    case "ack":
                        onReceiveAckOrCgMsg(label, (JsonObject) obj);
                        break;
                    case "km":
                        onReceiveKmMsg((String) obj);
                        break;
                    case "svr":
                        onReceiveSvrMsg((String) obj);
                        break;
                    case "cd":
                        onReceiveCdMsg((String) obj);
                        break;
                    case "hb":
                        onReceiveHbMsg((String) obj);
                        break;
                    default:
                        LogUtils.e(TAG, "onPushMessage() unknown label=" + label + " msg=" + obj);
                        break;
                }
            }
        };
        // mIsTcrJ is still false here, because start has not run, so the manager is built with
        // that value.
        mDataChannelMgr = new DataChannelMgr(mConnClient, mTcrSessionConfig.bizChannels, mIsTcrJ, sink);
        //流媒体数据
        PerfValueCollector.getInstance().addObserver(mPerfValueCollectorObserver);
        //endregion
    }

    /**
     * Copies identity fields from the server session into every metric record. game_id is put
     * twice, and the second put, with "" for null, is the one that remains. app_id is sent as the
     * number when it is positive, so 1234 goes as 1234 and 0 goes as "".
     */
    private static void configTcrReportManager(ServerSession serverSession) {
        //设置签名密钥
        MetricsReporter.getInstance().setSignatureKey(serverSession.metricKey);
        //设置其它属性
        MetricsReporter.getInstance().putAttribute("oc_ip", serverSession.getOcIp());
        MetricsReporter.getInstance().putAttribute("server_ip", serverSession.getServerIp());
        MetricsReporter.getInstance().putAttribute("user_id", serverSession.userID);
        MetricsReporter.getInstance().putAttribute("game_id", serverSession.gameID);
        MetricsReporter.getInstance().putAttribute("region", serverSession.region);
        MetricsReporter.getInstance().putAttribute("request_id", serverSession.requestID);
        MetricsReporter.getInstance().putAttribute("instance_type", serverSession.instanceType);
        MetricsReporter.getInstance().putAttribute("server_version", serverSession.serverVersion);
        MetricsReporter.getInstance().putAttribute("android_os_version", Build.VERSION.RELEASE);
        MetricsReporter.getInstance().putAttribute("host_user_id", serverSession.hostUserID != null ? serverSession.hostUserID : "");
        MetricsReporter.getInstance().putAttribute("user_distance", serverSession.userDistance != null ? serverSession.userDistance : "");
        MetricsReporter.getInstance().putAttribute("game_id", serverSession.gameID != null ? serverSession.gameID : "");
        MetricsReporter.getInstance().putAttribute("app_id", serverSession.appId > 0 ? serverSession.appId : "");
        MetricsReporter.getInstance().putAttribute("user_ip", serverSession.userIp != null ? serverSession.userIp : "");
    }

    /**
     * Runs every 3 s from the task scheduled in onDisconnected. It starts a new attempt only when
     * the session is PENDING_RECONNECT, the app is in the foreground and a network is connected;
     * otherwise it waits for the next tick.
     */
    private void checkReconnect() {
        if (mState != State.PENDING_RECONNECT) {
            return;
        }
        // The network check runs outside the lock. The state test is repeated under the lock so
        // that only one tick can claim the move to RECONNECTING.
        boolean hasNetwork = NetworkUtils.isNetworkConnected(AppContextProvider.getContext());
        synchronized (mStateLock) {
            //在网络联通，app前台，接下来原子地将状态转移给RECONNECTING
            if (!(mState == State.PENDING_RECONNECT && ActivityMonitor.getInstance().isForeground() && hasNetwork)) {
                LogUtils.d(TAG, "checkReconnect() !condition");
                return;
            }
            mState = State.RECONNECTING;
        }
        LogUtils.i(TAG, "checkReconnect() mState=PENDING_RECONNECT change to RECONNECTING");
        //先停止旧连接，再新建
        mConnClient.stop();
        PerfValueCollector.getInstance().stop();
        mConnClient = createPeerConnectionClient(this);
        // Without this, data-channel sends would still target the stopped client.
        mDataChannelMgr.resetTransport(mConnClient);
        TcrRenderView tcrRenderView = getCurrentRenderView();
        // The video sink of the view last given to setRenderView is attached to the new client, so
        // the picture resumes without the app calling setRenderView again.
        if (tcrRenderView != null) {
            VideoSink videoSink = ((TcrRenderViewImpl) tcrRenderView).getVideoSink();
            mConnClient.setRemoteVideoSink(videoSink);
        }
    }

    /**
     * Returns true when a reconnect callback must give up because the state is no longer
     * RECONNECTING. In that case it has already called onReconnectFailure, which only sets the
     * stop reason when the session is already CLOSED, since doStop then returns early.
     */
    private boolean checkStateDuringReconnection(String stage) {
        if (mState != State.RECONNECTING) {
            LogUtils.w(TAG, "checkStateDuringReconnection() stage=" + stage + " mState=" + mState);
            if (mState != State.CLOSED) {
                LogUtils.e(TAG, "checkStateDuringReconnection() unexpected mState!");
            }
            onReconnectFailure();
            return true;
        }
        return false;
    }

    /**
     * Prefs default to hardware decoding on and -1 threads if nothing was stored yet. start binds
     * the stats collector to the client returned here.
     */
    private PeerConnectionClient createPeerConnectionClient(PeerConnectionClient.PeerConnectionEvents event) {
        // The stored flag means soft decoding, so it is inverted here to get the hardware switch.
        // storeDecodingInfo writes both keys in start, so only clients built during reconnects see
        // the values from this session.
        boolean hardwareEnabled = !SharedPreferencesManager.getInstance().getBoolean("soft_decoding_enabled", false);
        int softDecodingThreadsNum = SharedPreferencesManager.getInstance().getInt("soft_decoding_threads_num", -1);
        PeerConnectionClient client = PeerConnectionClient
                .createBuilder(mEglBase)
                .setEnableHwDecode(hardwareEnabled)
                .setSoftDecodingThreadNum(softDecodingThreadsNum)
                .setVideoFrameBufferCallback(mTcrSessionConfig.videoFrameBufferCallback)
                .setAudioSampleCallback(mTcrSessionConfig.audioSampleCallback)
                .setLibraryPath(mSoPath)
                .setLowLegacyRenderingEnabled(mTcrSessionConfig.enableLowLegacyRendering)
                .setDumpStreamEnabled("true".equalsIgnoreCase(PropertyUtils.getQuickly("log.tag.tcr.dump-stream", "")))
                .setPeerConnectionEvents(event)
                .build();
        // Binds the singleton collector to the client just built, replacing whatever it sampled
        // before.
        PerfValueCollector.getInstance().start(client);
        return client;
    }

    private void deleteSessionObservers() {
        synchronized (mTcrSessionObservers) {
            mTcrSessionObservers.removeAllElements();
        }
    }

    /**
     * The map goes from userID to whether that user's audio track should play; syncMicStatus
     * builds it.
     */
    private void enableRemoteAudioTrack(Map<String, Boolean> isEnableTrackMap) {
        mConnClient.enableRemoteAudioTracks(isEnableTrackMap);
    }

    private static String getReconnectUrl(ServerSession serverSession, String token) {
        String userID = serverSession.userID;
        String serverIp = serverSession.serverIp;
        String serverPort = serverSession.serverPort;
        try {
            userID = URLEncoder.encode(userID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            String errMsg = "encode:" + userID + " failed:" + e.getMessage();
            LogUtils.e(TAG, errMsg);
            return null;
        }

        if (TextUtils.isEmpty(serverIp)) {
            String errMsg = "getReconnectUrl() serverIp=" + null;
            LogUtils.e(TAG, errMsg);
            return null;
        }
        if (TextUtils.isEmpty(serverPort)) {
            String errMsg = "getReconnectUrl() serverPort=" + serverPort;
            LogUtils.e(TAG, errMsg);
            return null;
        }
        if (TextUtils.isEmpty(token)) {
            String errMsg = "getReconnectUrl() token=" + token;
            LogUtils.e(TAG, errMsg);
            return null;
        }
        // The reconnect address is a setting (property "log.tag.tcr.reconnect-url"); unset, it is the
        // proxy's.
        String reconnectUrl = PropertyUtils.getQuickly("log.tag.tcr.reconnect-url", "https://cgproxy.cloud-gaming.myqcloud.com/reconnect");
        return String.format("%s?host=%s&port=%s&token=%s&uid=%s", reconnectUrl, serverIp, serverPort, token, userID);
    }

    /**
     * Returns false when the message is not a valid disconnect notice, so onReceiveHbMsg can
     * report it as unhandled. A valid notice reports its code to GameStopTracker and closes the
     * session with the notice's message as the reason.
     */
    private boolean handleDisconnectResponse(String data) {
        DisconnectResponse disconnectResponse = GsonUtils.fromJson(data, DisconnectResponse.class);
        if (disconnectResponse == null) {
            return false;
        }
        if (!disconnectResponse.isValid()) {
            return false;
        }
        GameStopTracker.getInstance().reportStop(disconnectResponse.code);
        doStop(disconnectResponse.message);
        return true;
    }

    /**
     * Returns false when the message is not a valid heartbeat reply, so the caller tries the
     * disconnect parser next.
     */
    private boolean handleHeartBeatResponse(String data) {
        HeartBeatResponse heartBeatResponse = GsonUtils.fromJson(data, HeartBeatResponse.class);
        if (heartBeatResponse == null) {
            return false;
        }
        if (!heartBeatResponse.isValid()) {
            return false;
        }
        // RTT is the current time minus the reply's timestamp. A timestamp of 1000 read at 1080
        // gives 80 ms, which feeds the next PerfValue.
        long rtt = System.currentTimeMillis() - heartBeatResponse.timestamp;
        PerfValueCollector.getInstance().setHeartbeatRtt(rtt);
        // Each reply replaces the token that the next reconnect URL will carry.
        mToken = heartBeatResponse.token;

        return true;
    }

    /**
     * A value of -1 (or less) in either setting disables detection. The event fires only while
     * CONNECTED. The detector, stopped by a disconnect (of this or an earlier session), starts
     * again with the sample; onConnected adds it again after a reconnect.
     */
    private void initLowFpsDetector(TcrSessionConfig config) {
        int lowFrameRateCheckCount = config.lowFpsThresholdCount;
        int lowFrameRateCheckSeconds = config.lowFpsThresholdDuration;
        // Zero is a valid count or duration; only negative values skip detection. For example, a
        // count of 3 with a duration of 0 still registers a sample.
        if (lowFrameRateCheckCount > -1 && lowFrameRateCheckSeconds > -1) {
            LowFpsDetector.getInstance().addSample(lowFrameRateCheckCount, lowFrameRateCheckSeconds, new LowFpsDetector.FrameCallback() {
                @Override
                public void onLowFrameRate() {
                    if (mState != State.CONNECTED) {
                        LogUtils.d(TAG, "initLowFpsDetector() onEvent() mState=" + mState);
                        return;
                    }
                    notifySessionObservers(Event.CLIENT_LOW_FPS, "");
                }
            });
            LowFpsDetector.getInstance().start();
        }
    }

    /**
     * Tells the remote side to turn its pointer on or off. onConnected calls it only when the
     * enable-remote-pointer property is set; a TcrJ session ignores the call.
     */
    private void mobileCmdPointer(boolean enable) {
        if (mIsTcrJ) {
            LogUtils.w(TAG, "mobileCmdPointer() is not supported.");
            return;
        }
        mDataChannelMgr.sendAck(new MobilePointerCmd(enable));
    }

    private void notifyPerfStats(PerfValue perfValue) {
        // Copies the app-facing subset of the sample (CPU, GPU, fps, RTT, bitrate, lost packets)
        // into StatsInfo.
        StatsInfo statsInfo = new StatsInfo(perfValue.cpu,
                perfValue.gpu,
                perfValue.currentFps(),
                perfValue.rtt,
                perfValue.bitrate,
                perfValue.packetsLost);
        notifySessionObservers(Event.CLIENT_STATS, statsInfo);
    }

    /**
     * Observers are copied under the lock and called outside it, so a callback can add or remove
     * observers without disturbing this loop. The loop runs from the newest registration back to
     * the oldest.
     */
    private void notifySessionObservers(Event codeEvent, Object msg) {
        Object[] observers;
        synchronized (mTcrSessionObservers) {
            observers = mTcrSessionObservers.toArray();
        }
        for (int i = observers.length - 1; i >= 0; i--) {
            ((Observer) observers[i]).onEvent(codeEvent, msg);
        }
        // Stats, desktop-info and cursor-image events are not shown in the debug overlay; every
        // other event is.
        if (Event.CLIENT_STATS == codeEvent
                || Event.REMOTE_DESKTOP_INFO == codeEvent
                || Event.CURSOR_IMAGE_INFO == codeEvent) {
            return;
        }
        DebugViewManager.getInstance().showLocalEvent("onEvent:" + codeEvent);
    }

    /**
     * Dispatches on the "type" field. A message without one is logged and dropped, and unknown
     * types are logged only.
     */
    private void onReceiveAckOrCgMsg(String label, JsonObject data) {
        JsonPrimitive jsonPrimitive = data.getAsJsonPrimitive("type");
        if (jsonPrimitive == null) {
            LogUtils.w(TAG, "onReceiveAckOrCgMsg() not handle. jsonPrimitive=null. label=" + label + " data=" + data);
            return;
        }
        String type = jsonPrimitive.getAsString();
        switch (type) {
            case "user_sdk_update":
                onReceiveAck_ClientMediaAck(data);
                break;
            case "cursor_state":
                CursorStateResponse response = GsonUtils.fromJson(data, CursorStateResponse.class);
                if (response == null) {
                    LogUtils.w(TAG, "onReceiveAckOrCgMsg() CursorState fromJson fail. data=" + data);
                    break;
                }
                LogUtils.d(TAG, "onReceiveAckOrCgMsg() handle. type=" + type + " data=" + data);
                // CursorStateResponse.getState turns the raw state into the app's CursorState.
                notifySessionObservers(Event.CURSOR_STATE_CHANGE, new CursorState(CursorStateResponse.getState(response.state)));
                break;
            case "user_update":
                onReceiveAck_ServerMediaAck(data);
                break;
            case "sync_seats":
                LogUtils.d(TAG, "onReceiveAckOrCgMsg() handle. type=" + type + " data=" + data);
                onSyncSeatInfo(data.toString());
                break;
            case "submit_seat_change":
                LogUtils.d(TAG, "onReceiveAckOrCgMsg() handle. type=" + type + " data=" + data);
                onSubmitSeatChange(data.toString());
                break;
            default:
                LogUtils.d(TAG, "onReceiveAckOrCgMsg() not handle. type=" + type + " label=" + label + " data=" + data);
                break;
        }
    }

    /**
     * Server's answer to a renegotiation offer that onLocalDescription sent as a ClientMediaAck
     * while CONNECTED. Setting it leads to onRemoteDescription in the CONNECTED case.
     */
    private void onReceiveAck_ClientMediaAck(JsonObject data) {
        ClientMediaAck obj = GsonUtils.fromJson(data, ClientMediaAck.class);
        if (obj == null) {
            LogUtils.w(TAG, "onReceiveAckOrCgMsg() not handle. ClientMediaAck fromJson fail. data=" + data);
            return;
        }
        LogUtils.d(TAG, "onReceiveAckOrCgMsg() handle. data=" + data);
        String log = "receive ClientMediaAck set remote answer:" + SdpUtil.escapeLineBreaks(obj.sdp);
        LogUtils.d(TAG + "[SDP]", log);
        MetricsReporter.getInstance().reportLog(log);
        mConnClient.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, obj.sdp));
    }

    /**
     * Server-initiated renegotiation: the offer is set as remote. The resulting local answer
     * returns through onLocalDescription, which sends it back as a ServerMediaAck.
     */
    private void onReceiveAck_ServerMediaAck(JsonObject data) {
        ServerMediaAck obj = GsonUtils.fromJson(data, ServerMediaAck.class);
        if (obj == null) {
            LogUtils.w(TAG, "onReceiveAckOrCgMsg() not handle. ServerMediaAck fromJson fail. data=" + data);
            return;
        }
        LogUtils.d(TAG, "onReceiveAckOrCgMsg() handle. data=" + data);
        String log = "receive ServerMediaAck set remote offer:" + SdpUtil.escapeLineBreaks(obj.sdp);
        LogUtils.d(TAG + "[SDP]", log);
        MetricsReporter.getInstance().reportLog(log);
        mConnClient.setRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, obj.sdp));
    }

    /**
     * Only cursor data whose dataType is "mouse" is handled; other types are dropped silently.
     */
    private void onReceiveCdMsg(String msg) {
        CursorData cursorData = GsonUtils.fromJson(msg, CursorData.class);
        if (cursorData == null) {
            LogUtils.w(TAG, "onReceiveCdMsg() cursorData fromJson fail. msg=" + msg);
            return;
        }
        if (!TextUtils.equals(cursorData.dataType, "mouse")) {
            return;
        }
        onReceiveCdMsg_Cursor(cursorData.imgData, cursorData.hotSpotX, cursorData.hotSpotY, cursorData.imgKey);
    }

    /**
     * A message with image data decodes it, caches it under imgKey and sends an ACK. A message
     * without data looks imgKey up in the cache. On a miss it sends a NACK and emits no event; on
     * a hit it emits CURSOR_IMAGE_INFO with the hotspot x and y.
     */
    private void onReceiveCdMsg_Cursor(String imgData, int x, int y, String imgKey) {
        boolean isImgDataEmpty = TextUtils.isEmpty(imgData);
        Bitmap bitmap;
        if (isImgDataEmpty) {
            bitmap = mCursors.get(imgKey);
            if (bitmap == null) {
                LogUtils.w(TAG, "onReceiveCdMsg() img(" + x + "," + y + ") miss cache");
                mDataChannelMgr.send("cd", GsonUtils.getGson().toJson(new CursorAck(imgKey, CursorAck.Type.NACK)));
                return;
            }
        } else {
            bitmap = BitmapUtil.string2bitmap(imgData);
            // Caching the image before the ACK means a later key-only message for this image is
            // served from mCursors.
            mCursors.put(imgKey, bitmap);
            mDataChannelMgr.send("cd", GsonUtils.getGson().toJson(new CursorAck(imgKey, CursorAck.Type.ACK)));
        }
        LogUtils.d(TAG, "onReceiveCdMsg() img(" + x + "," + y + ") isImgDataEmpty=" + isImgDataEmpty);
        CursorImageInfo cursorImageInfo = new CursorImageInfo(bitmap, x, y);
        notifySessionObservers(Event.CURSOR_IMAGE_INFO, cursorImageInfo);
    }

    /**
     * The hb label carries two kinds of message, heartbeat replies and disconnect notices. Each
     * parser returns false for the other kind, and anything else is only logged.
     */
    private void onReceiveHbMsg(String data) {
        if (handleHeartBeatResponse(data)) {
            return;
        }
        if (handleDisconnectResponse(data)) {
            return;
        }
        LogUtils.v(TAG, "onReceiveHbMsg() not handle. msg=" + data);
    }

    /**
     * Duplicate environment reports are skipped by comparing with the last one. An invalid report
     * is still stored as the last one, but it updates nothing.
     */
    private void onReceiveKmMsg(String msg) {
        KmRemoteDeviceEnv pcEnv = GsonUtils.fromJson(msg, KmRemoteDeviceEnv.class, false);
        if (pcEnv != null) {
            if (pcEnv.equals(mLastPcEnv)) {
                return;
            }
            mLastPcEnv = pcEnv;
            if (pcEnv.isValid()) {
                // CPU and GPU usage from the remote side go into the collector, so they appear in
                // the next PerfValue and heartbeat.
                PerfValueCollector.getInstance().setCpuUsage(pcEnv.cpu);
                PerfValueCollector.getInstance().setGpuUsage(pcEnv.gpu);
                mRemoteDesktopInfo = new RemoteDesktopInfo(pcEnv.cursorShowing, pcEnv.left, pcEnv.top, pcEnv.width, pcEnv.height);
                notifySessionObservers(Event.REMOTE_DESKTOP_INFO, mRemoteDesktopInfo);
            }
            LogUtils.v(TAG, "onReceiveKmMsg() handled. KmPcEnv data=" + msg);
        } else {
            LogUtils.w(TAG, "onReceiveKmMsg() not handled. data=" + msg);
        }
    }

    /**
     * A message needs a non-empty type and non-null data. data is re-serialised to a string, which
     * each case parses again or forwards as it is.
     */
    private void onReceiveSvrMsg(String msg) {
        SvEvent svEvent = GsonUtils.fromJson(msg, SvEvent.class);
        if (svEvent == null || TextUtils.isEmpty(svEvent.type) || svEvent.data == null) {
            LogUtils.w(TAG, "onReceiveSvrMsg() SvEvent parse fail. msg=" + msg);
            return;
        }
        String eventData = svEvent.data.toString();
        switch (svEvent.type) {
            case "metric_sig_key":
                MetricSigKey metricSigKey = GsonUtils.fromJson(eventData, MetricSigKey.class);
                if (metricSigKey == null) {
                    LogUtils.w(TAG, "onReceiveSvrMsg() MetricSigKey fromJson fail. data=" + eventData);
                    break;
                }
                LogUtils.d(TAG, "onReceiveSvrMsg() sigKey=" + metricSigKey.sigKey);
                MetricsReporter.getInstance().setSignatureKey(metricSigKey.sigKey);
                break;
            case "screen_config_change":
                ScreenConfig screenConfig = GsonUtils.fromJson(eventData, ScreenConfig.class);
                if (screenConfig == null) {
                    LogUtils.w(TAG, "onReceiveSvrMsg() EventScreenConfig fromJson fail. data=" + eventData);
                    break;
                }
                LogUtils.d(TAG, "onReceiveSvrMsg() EventScreenConfig =" + eventData);
                mRemoteMobileOrientation = screenConfig.orientation;
                // The remote message supplies only the orientation. The video size is taken from
                // the resolution of the server session given to start.
                VideoResolution resolution = mServerSession.videoResolution;
                screenConfig.videoHeight = resolution.height;
                screenConfig.videoWidth = resolution.width;
                MetricsReporter.getInstance().reportLog("screen config:" + eventData);
                notifySessionObservers(Event.SCREEN_CONFIG_CHANGE, screenConfig);
                break;
            // These events pass the raw data JSON straight to observers.
            case "client_input_status_changed":
                notifySessionObservers(Event.INPUT_STATUS_CHANGED, eventData);
                break;
            case "game_start_complete":
                notifySessionObservers(Event.GAME_START_COMPLETE, eventData);
                break;
            case "archive_save_status":
                notifySessionObservers(Event.ARCHIVE_SAVE_STATUS, eventData);
                break;
            case "archive_load_status":
                notifySessionObservers(Event.ARCHIVE_LOAD_STATUS, eventData);
                break;
            default:
                LogUtils.d(TAG, "onReceiveSvrMsg() not handle. type =" + svEvent.type);
                break;
        }
    }

    /**
     * Marks the stop reason before stopping. When the session is already CLOSED, doStop returns
     * early and only the reason changes.
     */
    private void onReconnectFailure() {
        GameStopTracker.getInstance().setStopReason(GameStopTracker.StopReason.RECONNECT_FAILED);
        doStop("onReconnectFailure");
    }

    /**
     * Turns a guest's role request into MULTI_USER_ROLE_APPLY. Any role string other than PLAYER's
     * maps to VIEWER.
     */
    private void onSubmitSeatChange(String json) {
        LogUtils.d(TAG, "onSubmitSeatChange:" + json);
        AckGuestApplyResp bean = GsonUtils.fromJson(json, AckGuestApplyResp.class);
        if (bean == null) {
            LogUtils.e(TAG, "onSubmitSeatChange() fromJson fail.");
            return;
        }
        RoleApplyInfo roleApplyInfo = new RoleApplyInfo(
                bean.userID,
                bean.role.equals(MultiUser.Role.PLAYER.toString()) ? MultiUser.Role.PLAYER : MultiUser.Role.VIEWER,
                bean.seatIndex);
        notifySessionObservers(Event.MULTI_USER_ROLE_APPLY, roleApplyInfo);
    }

    /**
     * Null player or viewer lists become empty lists. Mic states are applied to local and remote
     * audio before observers get the seat info, which includes this session's own userID.
     */
    private void onSyncSeatInfo(String json) {
        LogUtils.i(TAG, "onSyncSeatInfo:" + json);
        AckSyncSeatInfoResp bean = GsonUtils.fromJson(json, AckSyncSeatInfoResp.class);
        if (bean == null) {
            LogUtils.w(TAG, "onSyncSeatInfo() fromJson fail.");
            return;
        }
        //viewers
        List<MultiUser> viewers = new ArrayList<>();
        if (bean.viewers != null)
            viewers.addAll(bean.viewers);
        //players
        List<MultiUser> players = new ArrayList<>();
        if (bean.players != null)
            players.addAll(bean.players);
        //sync mic status
        syncMicStatus(players, viewers);
        MultiUserSeatInfo multiUserSeatInfo = new MultiUserSeatInfo(mServerSession.userID, players, viewers, bean.maxPlayer, bean.playerLeft);
        notifySessionObservers(Event.MULTI_USER_SEAT_INFO, multiUserSeatInfo);
    }

    /**
     * Posts the new local offer to the reconnect endpoint. Success leads to setting the remote
     * answer and then waiting for onConnected; an HTTP failure returns the state to
     * PENDING_RECONNECT for the next checkReconnect tick.
     */
    private void requestReconnect(ServerSession serverSession, SessionDescription localSessionDescription) {
        // The token is read once, so the URL and the masked log line use the same value even if a
        // heartbeat replaces it meanwhile.
        String token = mToken;
        String url = getReconnectUrl(serverSession, token);
        if (TextUtils.isEmpty(url)) {
            LogUtils.e(TAG, "requestReconnect() url=" + null);
            onReconnectFailure();
            return;
        }
        // getReconnectUrl has already rejected an empty token, so this masking replaces a real
        // substring.
        LogUtils.i(TAG, "requestReconnect() url=" + url.replace(token, "***"));
        Response.Listener<String> onSuccess = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The session may have closed, or left RECONNECTING, while the request was in
                // flight. In that case the response is discarded.
                if (checkStateDuringReconnection("requestReconnect() onResponse()")) {
                    return;
                }
                if (TextUtils.isEmpty(response)) {
                    LogUtils.e(TAG, "requestReconnect() onResponse() response is empty.");
                    onReconnectFailure();
                    return;
                }
                String log = "requestReconnect() onResponse() response=" + response;
                LogUtils.i(TAG, log);
                MetricsReporter.getInstance().reportLog(log);
                ReconnectResp reconnectResp = GsonUtils.fromJson(response, ReconnectResp.class);
                if (reconnectResp == null) {
                    LogUtils.w(TAG, "requestReconnect() onResponse() ReconnectResp fromJson fail.");
                    onReconnectFailure();
                    return;
                }
                // Any non-zero code fails the reconnect outright instead of returning to
                // PENDING_RECONNECT.
                if (reconnectResp.code != 0) {
                    LogUtils.w(TAG, "requestReconnect() onResponse() resp.code=" + reconnectResp.code);
                    onReconnectFailure();
                    return;
                }
                ServerSession serverSession = ServerSession.parse(reconnectResp.serverSession);
                if (serverSession == null) {
                    LogUtils.w(TAG, "requestReconnect() onResponse() serverSession parse fail");
                    onReconnectFailure();
                    return;
                }
                log = "reconnect set remote answer:" + SdpUtil.escapeLineBreaks(serverSession.sdp);
                MetricsReporter.getInstance().reportLog(log);
                mConnClient.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, serverSession.sdp));
            }
        };
        Response.ErrorListener onFailure = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.w(TAG, "requestReconnect() onErrorResponse() error=" + error);
                //转移给PENDING_RECONNECT
                // Only a reconnect still in progress goes back; a session released meanwhile stays
                // CLOSED.
                synchronized (mStateLock) {
                    if (mState == State.RECONNECTING) {
                        mState = State.PENDING_RECONNECT;
                    }
                }
            }
        };
        // The body is serialised once. getBody returns its UTF-8 bytes on every attempt, retries
        // included.
        String json = SdpUtil.toSessionJson(localSessionDescription, mClientSessionExtra);
        RedirectableRequest request = new RedirectableRequest(TcrSdkPlugin.getRequestQueue(),
                Request.Method.POST, url, onSuccess, onFailure) {
            @Override
            public byte[] getBody() {
                return json.getBytes(StandardCharsets.UTF_8);
            }
        };
        // Each attempt waits up to 5 s, with one try plus at most 3 retries under Volley's default
        // backoff multiplier.
        int timeout = 5 * 1000;
        int maxNumRetries = 3;
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, maxNumRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        TcrSdkPlugin.getRequestQueue().add(request);
    }

    /**
     * TcrJ reconnect: pulls the stream again with the new offer. Its success and failure handling
     * matches requestReconnect.
     */
    private void requestReconnectJetson(ServerSession serverSession, SessionDescription localSessionDescription) {
        LogUtils.i(TAG, "jetson reconnecting");

        String streamUrlSessionKey = serverSession.planMeta.sessionId;
        String oldRequestId = serverSession.requestID;
        // Changes the shared server session: the new request ID replaces the old one inside
        // streamUrl, so each attempt carries a fresh ID, and this holds even if the attempt later
        // fails.
        String newRequestId = UUID.randomUUID().toString();
        serverSession.requestID = newRequestId;
        serverSession.planMeta.streamUrl = serverSession.planMeta.streamUrl.replace(oldRequestId, newRequestId);

        JSONObject postReconnectBody = new JSONObject();
        // localSdp json
        JSONObject localSdp = new JSONObject();
        try {
            localSdp.put("type", "offer");

            // Only the sdp field of the session JSON is sent. This JSON is built without
            // mClientSessionExtra.
            JSONObject sessionJson = new JSONObject(SdpUtil.toSessionJson(localSessionDescription));
            localSdp.put("sdp", sessionJson.get("sdp"));

            // streamUrl
            postReconnectBody.put("streamurl", "webrtc://gs.liveplay.myqcloud.com/cloudgame?" + serverSession.planMeta.streamUrl);
            postReconnectBody.put("sessionid", streamUrlSessionKey);
            postReconnectBody.put("localsdp", localSdp);
        } catch (JSONException e) {
            LogUtils.e(TAG, "requestReconnectJetson() e=" + e.getMessage());
            onReconnectFailure();
            return;
        }

        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (checkStateDuringReconnection("requestReconnectJetson() onResponse()")) {
                    return;
                }
                if (response == null) {
                    LogUtils.e(TAG, "requestReconnectJetson() onResponse() response=null");
                    onReconnectFailure();
                    return;
                }
                LogUtils.i(TAG, "requestReconnectJetson() onResponse() response=" + response);
                ReconnectRespJetson reconnectResp = GsonUtils.fromJson(response.toString(), ReconnectRespJetson.class);
                if (reconnectResp == null) {
                    LogUtils.e(TAG, "requestReconnectJetson() onResponse() ReconnectRespJetson fromJson fail.");
                    onReconnectFailure();
                    return;
                }
                if (reconnectResp.errCode != 0) {
                    LogUtils.w(TAG, "requestReconnectJetson() onResponse() resp.errCode=" + reconnectResp.errCode);
                    onReconnectFailure();
                    return;
                }
                // The answer is stored back in the shared session as well as applied to the
                // client.
                serverSession.sdp = reconnectResp.remoteSdp.sdp;
                String log = "jetson reconnect set remote answer:" + SdpUtil.escapeLineBreaks(serverSession.sdp);
                LogUtils.d(TAG + "[SDP]", log);
                MetricsReporter.getInstance().reportLog(log);
                mConnClient.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, serverSession.sdp));
            }
        };
        Response.ErrorListener onFailure = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.w(TAG, "requestReconnectJetson() onErrorResponse() error=" + error);
                //转移给PENDING_RECONNECT
                // Only a reconnect still in progress goes back; a session released meanwhile stays
                // CLOSED.
                synchronized (mStateLock) {
                    if (mState == State.RECONNECTING) {
                        mState = State.PENDING_RECONNECT;
                    }
                }
            }
        };
        // serverIp is used as the prefix of the request URL.
        String url = serverSession.serverIp + "/webrtc/v1/pullstream";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, postReconnectBody, onSuccess, onFailure);
        // Each attempt waits up to 12.5 s, with one try plus at most 3 retries.
        int timeout = 12500;
        int maxNumRetries = 3;
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, maxNumRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        TcrSdkPlugin.getRequestQueue().add(request);
    }

    /**
     * Builds one heartbeat from a PerfValue; it is called for each non-TcrJ sample. The timestamp
     * set here is the time that handleHeartBeatResponse subtracts from on reply.
     */
    private void sendHeartBeat(PerfValue perfValue) {
        HeartBeatRequest heartBeatRequest = new HeartBeatRequest();
        heartBeatRequest.timestamp = System.currentTimeMillis();
        heartBeatRequest.fps = String.valueOf(perfValue.currentFps());
        heartBeatRequest.rtt = perfValue.pingTime;
        heartBeatRequest.delay = String.valueOf(perfValue.googCurrentDelayMs);
        heartBeatRequest.cpu = perfValue.cpu;
        heartBeatRequest.connectTime = perfValue.connectTime;
        // Locale.ENGLISH keeps the decimal point whatever the device locale is. A bitrate of 1234
        // is sent as "1234.00".
        heartBeatRequest.bitrate = String.format(Locale.ENGLISH, "%.2f", perfValue.bitrate * 1.0);
        heartBeatRequest.packetLost = String.valueOf(perfValue.packetsLost);
        heartBeatRequest.packetReceived = String.valueOf(perfValue.packetsReceived);
        heartBeatRequest.nack = String.valueOf(perfValue.nackCount);
        heartBeatRequest.gpu = perfValue.gpu;
        heartBeatRequest.inputDelay = perfValue.responseCost;
        heartBeatRequest.rttDetect = new RttDetection();
        mDataChannelMgr.send("hb", GsonUtils.getGson().toJson(heartBeatRequest));
    }

    /**
     * inform is passed to the client together with the flag. Seat sync passes false, and the
     * public setter and reconnect replay pass true. The flag is remembered so that onConnected can
     * restore it.
     */
    private void setEnableLocalAudio(boolean enabled, boolean inform) {
        if (mIsTcrJ) {
            LogUtils.w(TAG, "setEnableLocalAudio() is not supported.");
            return;
        }
        mEnableLocalAudio = enabled;
        mConnClient.setEnableLocalAudio(enabled, inform);
    }

    /**
     * A null or empty key applies the volume to every track whose key does not fully match
     * ".*[|].*A". That keeps "r1|u2A" at its own level but includes a key with no "|". Any other
     * key applies only to the track with that exact key.
     */
    private void setRemoteAudioPlayProfile(String kvKey, float volume) {
        // Stored before it is applied. When onConnected replays the map it puts an existing key
        // again, which changes only the value and so is allowed during its iteration over the map.
        mRemoteAudioPlayProfile.put(kvKey, volume);
        if (TextUtils.isEmpty(kvKey)) {
            mConnClient.setRemoteAudioVolume(new MapUtils.KeyMatcher<String>() {
                @Override
                public boolean matches(String key) {
                    return !Pattern.matches(".*[|].*A", key);
                }
            }, volume);
        } else {
            mConnClient.setRemoteAudioVolume(new MapUtils.KeyMatcher<String>() {
                @Override
                public boolean matches(String key) {
                    return TextUtils.equals(key, kvKey);
                }
            }, volume);
        }
    }

    /**
     * Saves this session's decoding choice for the next PeerConnectionClient built. When the
     * server sends no setting, the DecodingConfig defaults are written instead.
     */
    private static void storeDecodingInfo(ServerSession serverSession) {
        if (serverSession.sdkConfig == null || serverSession.sdkConfig.softwareDecoding == null) {
            SharedPreferencesManager.getInstance().putBoolean("soft_decoding_enabled", DecodingConfig.DEFAULT_SOFT_DECODING_ENABLED);
            SharedPreferencesManager.getInstance().putInt("soft_decoding_threads_num", DecodingConfig.DEFAULT_SOFT_DECODING_THREADS_NUM);
            return;
        }
        SharedPreferencesManager.getInstance().putBoolean("soft_decoding_enabled", serverSession.sdkConfig.softwareDecoding.enabled);
        SharedPreferencesManager.getInstance().putInt("soft_decoding_threads_num", serverSession.sdkConfig.softwareDecoding.decodingThreadsNum);
    }

    //设置在线mic状态
    private void syncMicStatus(List<MultiUser> players, List<MultiUser> viewers) {
        // Players and viewers are handled the same way. The only difference is whether an entry is
        // this user or someone else.
        List<MultiUser> all = new ArrayList<>();
        all.addAll(players);
        all.addAll(viewers);
        String selfID = mServerSession.userID;
        Map<String, Boolean> isEnableTrackMap = new HashMap<>();
        for (MultiUser multiUser : all) {
            boolean isMicOpen = false;
            switch (multiUser.micStatus) {
                // Falls through on purpose: ON sets isMicOpen and then shares the branch with
                // DISABLE and OFF. This user's entry toggles local audio without inform; others go
                // into the track map.
                case MultiUser.MIC_STATUS_ON:
                    isMicOpen = true;
                case MultiUser.MIC_STATUS_DISABLE:
                case MultiUser.MIC_STATUS_OFF:
                    if (TextUtils.equals(selfID, multiUser.userID)) {
                        setEnableLocalAudio(isMicOpen, false);
                    } else {
                        isEnableTrackMap.put(multiUser.userID, isMicOpen);
                    }
                    break;
                // An unknown status is logged, and that user's audio is left as it is.
                default:
                    LogUtils.w(TAG, "setMicStatus() error micStatus:" + multiUser.micStatus + " for multiUser:" + multiUser.userID);
            }
        }
        // The client is called only when at least one remote user's status arrived.
        if (!isEnableTrackMap.isEmpty())
            enableRemoteAudioTrack(isEnableTrackMap);
    }

    //region TcrSessionInterface

    @Override
    public void addSessionObserver(Observer observer) {
        // Null and duplicate observers are ignored, so an observer registered twice is still
        // notified once per event.
        if (observer == null) {
            return;
        }
        synchronized (mTcrSessionObservers) {
            if (!mTcrSessionObservers.contains(observer)) {
                mTcrSessionObservers.addElement(observer);
            }
        }
    }

    /**
     * Asks the server to move a user to a role and seat. Outside CONNECTED the callback is never
     * invoked. Bad arguments fail at once with ERR_INVALID_PARAMS. A reply code of 0 means
     * success; other codes go through ErrorCodeMapper, and a missing reply gives ERR_TIMEOUT.
     */
    @Override
    public void changeSeat(final String userId, final MultiUser.Role targetRole, final int targetPlayerIndex, final AsyncCallback<Void> callback) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "changeSeat() mState=" + mState);
            return;
        }
        LogUtils.i(TAG, "changeSeat() userId:" + userId + " targetRole:" + targetRole + " targetPlayerIndex:" + targetPlayerIndex);
        if (TextUtils.isEmpty(userId) || targetRole == null || targetPlayerIndex < 0) {
            CallbackUtils.notifyFailure(callback, TcrCode.ERR_INVALID_PARAMS, "invalid param");
            return;
        }
        DataChannelMgr.ResponseCallback<SeatChangeAck> rspCallback = new DataChannelMgr.ResponseCallback<SeatChangeAck>() {
            @Override
            public void onTimeout() {
                CallbackUtils.notifyFailure(callback, TcrCode.ERR_TIMEOUT, "timeout");
            }

            @Override
            public void onResponse(SeatChangeAck seatChangeAck, String data) {
                SeatChangeResp resp = GsonUtils.fromJson(data, SeatChangeResp.class);
                if (resp == null) {
                    LogUtils.e(TAG, "changeSeat() onResponse() fromJson fail.");
                    CallbackUtils.notifyFailure(callback, TcrCode.ERR_INTERNAL_ERROR, "rsp parse error");
                    return;
                }
                if (resp.code == 0) {
                    CallbackUtils.notifySuccess(callback, null);
                    return;
                }
                Pair<Integer, String> errorCode = ErrorCodeMapper.seatChangeError(resp.code);
                CallbackUtils.notifyFailure(callback, errorCode.first, errorCode.second);
            }
        };
        mDataChannelMgr.sendAckWithCallback(new SeatChangeAck(userId, targetRole.toString(), targetPlayerIndex), rspCallback);
    }

    /**
     * The server's reply reaches the app through AsyncResponseCallback. Outside CONNECTED the
     * callback is never invoked.
     */
    @Override
    public void checkKeyboardCapsLock(AsyncCallback<String> callback) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "checkKeyboardCapsLock() mState=" + mState);
            return;
        }
        mDataChannelMgr.sendAckWithCallback(new EventBase("capslock_state"),
                new DataChannelMgr.AsyncResponseCallback<>(null, null, callback));
    }

    @Override
    public void connectGamepad() {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "connectGamepad() mState=" + mState);
            return;
        }
        // The reply is only logged under the given tag and method name; the caller gets no result.
        mDataChannelMgr.sendAckWithCallback(new EventBase("gamepadconnect"),
                new DataChannelMgr.AsyncResponseCallback<>(TAG, "connectGamepad()"));
    }

    /**
     * There is no state check: a channel can be created in any state, including before start.
     */
    @Override
    public CustomDataChannel createCustomDataChannel(int channelId, CustomDataChannel.Observer observer) {
        return mDataChannelMgr.createCustomDataChannel(channelId, observer);
    }

    @Override
    public void deleteSessionObserver(Observer observer) {
        synchronized (mTcrSessionObservers) {
            mTcrSessionObservers.removeElement(observer);
        }
    }

    @Override
    public void disconnectGamepad() {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "disconnectGamepad() mState=" + mState);
            return;
        }
        mDataChannelMgr.sendAckWithCallback(new EventBase("gamepaddisconnect"),
                new DataChannelMgr.AsyncResponseCallback<>(TAG, "disconnectGamepad()"));
    }

    /**
     * Only the first call takes effect: it sets CLOSED and sends STATE_CLOSED while holding the
     * lock, so a concurrent transition cannot come between them. Every later call only logs.
     * Teardown then runs outside the lock.
     */
    public void doStop(String reason) {
        synchronized (mStateLock) {
            if (mState == State.CLOSED) {
                LogUtils.w(TAG, "doStop() reason=" + reason + " but mState=" + mState);
                return;
            }
            LogUtils.i(TAG, "doStop() reason=" + reason + " mState=" + mState + " change to CLOSED");
            mState = State.CLOSED;
            // Observers receive STATE_CLOSED before deleteSessionObservers below, so it is the
            // last event they get.
            notifySessionObservers(Event.STATE_CLOSED, null);
        }

        // Only the manual-stop reason string is turned into a stop reason here. Other paths, such
        // as onReconnectFailure and handleDisconnectResponse, record their cause before they call
        // doStop.
        if (GameStopTracker.StopReason.STOP_MANUALLY.toString().equals(reason)) {
            GameStopTracker.getInstance().setStopReason(GameStopTracker.StopReason.STOP_MANUALLY);
        }
        if (mReconnectFuture != null) {
            // cancel(false) lets a tick that is already running finish. That tick sees CLOSED in
            // checkReconnect and does nothing.
            mReconnectFuture.cancel(false);
            mReconnectFuture = null;
        }

        deleteSessionObservers();
        PerfValueCollector.getInstance().stop();
        PerfValueCollector.getInstance().deleteObserver(mPerfValueCollectorObserver);
        // The render sink is detached before the client stops, and the EGL base is released only
        // after the client built on it has stopped.
        mConnClient.setRemoteVideoSink(null);
        mConnClient.stop();
        TimeCost.getInstance().endSession();
        LowFpsDetector.getInstance().clearSamples();
        Watchdog.getInstance().cancel();
        NetworkMonitor.getInstance().stop();
        mCursors.clear();
        mEglBase.release();

        MetricsReporter.getInstance().stop();
        //重置为pending状态
        MetricsReporter.getInstance().beginPending();
        ViewPort.getInstance().deleteObservers();
        LogUtils.flush();
    }

    public long getConnectTimeout() {
        return mTcrSessionConfig.connectTimeout;
    }

    @Override
    public TcrRenderView getCurrentRenderView() {
        // Null when no view was set or when the view has been garbage collected.
        return mCurrentRenderViewRef != null ? mCurrentRenderViewRef.get() : null;
    }

    public DataChannelMgr getDataChannelMgr() {
        return mDataChannelMgr;
    }

    public EglBase.Context getEglBaseContext() {
        return mEglBase.getEglBaseContext();
    }

    @Override
    public Gamepad getGamepad() {
        if (mIsTcrJ){
            LogUtils.w(TAG, "getGamePad() is not supported.");
            return null;
        }
        return this;
    }

    @Override
    public Keyboard getKeyboard() {
        if (mIsTcrJ){
            LogUtils.w(TAG, "getKeyboard() is not supported.");
            return null;
        }
        return this;
    }

    @Override
    public Mouse getMouse() {
        if (mIsTcrJ){
            LogUtils.w(TAG, "getMouse() is not supported.");
            return null;
        }
        return this;
    }

    @Override
    public RemoteDesktopInfo getRemoteDesktopInfo() {
        return mRemoteDesktopInfo;
    }

    /**
     * An unsynchronised read, so the value may already be stale when the caller acts on it.
     */
    public State getState() {
        return mState;
    }

    @Override
    public boolean isTcrJ() {
        return mIsTcrJ;
    }

    /**
     * Called by the peer connection when it links up. A first connect (INITED) starts network
     * monitoring. A reconnect (RECONNECTING) cancels the retry task and restores the client
     * settings. Any other state is logged and ignored. STATE_CONNECTED is sent while the lock is
     * held.
     */
    @Override
    public void onConnected() {
        synchronized (mStateLock) {
            if (mState == State.INITED) {
                LogUtils.i(TAG, "onConnected() mState=" + mState + " change to CONNECTED");
                mState = State.CONNECTED;
                // Network figures (gateway/internet ping) from the first connect until doStop.
                NetworkMonitor.getInstance().start(NetUtils.getNetworkState(AppContextProvider.getContext()));
                NetworkMonitor.getInstance().schedulePing();
            } else if (mState == State.RECONNECTING) {
                // onDisconnected assigns this future when it schedules the task, 1 s before the
                // first tick can move the state to RECONNECTING.
                mReconnectFuture.cancel(false);
                mReconnectFuture = null;
                // The client was replaced during reconnect, so the remembered profile, local
                // audio/video flags and remote volumes are applied again. They are sent with
                // inform=true. The low-fps sample that onDisconnected dropped is added again.
                if (mLocalVideoProfile != null) {
                    mConnClient.setVideoProfile(mLocalVideoProfile);
                }
                mConnClient.setEnableLocalVideo(mEnableLocalVideo, true);
                mConnClient.setEnableLocalAudio(mEnableLocalAudio, true);
                for (Map.Entry<String, Float> entry : mRemoteAudioPlayProfile.entrySet()) {
                    setRemoteAudioPlayProfile(entry.getKey(), entry.getValue());
                }
                // Registers the low-fps sample again and restarts detection on the new connection.
                initLowFpsDetector(mTcrSessionConfig);
                LogUtils.i(TAG, "onConnected() mState=" + mState + " change to CONNECTED");
                mState = State.CONNECTED;
            } else {
                LogUtils.e(TAG, "onConnected() unexpected mState=" + mState);
                return;
            }
            notifySessionObservers(Event.STATE_CONNECTED, null);
        }
        TimeCost.getInstance().markConnected();
        // When the property is non-empty, the remote pointer is enabled only for the exact value
        // "true"; any other text disables it.
        String enableRemotePointer = PropertyUtils.getQuickly("log.tag.tcr.enable-remote-pointer", "");
        if (!TextUtils.isEmpty(enableRemotePointer)) {
            mobileCmdPointer("true".equals(enableRemotePointer));
        }
    }

    /**
     * Only a drop from CONNECTED emits STATE_RECONNECTING and starts the retry task. A drop during
     * RECONNECTING means that attempt failed: the state returns quietly to PENDING_RECONNECT for
     * the existing task. A drop after CLOSED is ignored.
     */
    @Override
    public void onDisconnected() {
        synchronized (mStateLock) {
            if (mState != State.CONNECTED) {
                if (mState == State.CLOSED) {
                    LogUtils.i(TAG, "onDisconnection() mState=" + mState);
                } else if (mState == State.RECONNECTING) {
                    LogUtils.i(TAG, "onDisconnection() mState=" + mState + " change to PENDING_RECONNECT");
                    mState = State.PENDING_RECONNECT;
                } else {
                    LogUtils.e(TAG, "onDisconnection() unexpected mState=" + mState);
                }
                return;
            }
            LogUtils.i(TAG, "onDisconnection() mState=" + mState + " change to PENDING_RECONNECT");
            mState = State.PENDING_RECONNECT;
            notifySessionObservers(Event.STATE_RECONNECTING, null);
        }

        // Fps detection stops while the stream is down, so a reconnect gap is not reported as
        // CLIENT_LOW_FPS.
        LowFpsDetector.getInstance().stop();

        MetricsReporter.getInstance().addKeyValueRecord("disconnection", 1L);
        if (mReconnectFuture == null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    checkReconnect();
                }
            };
            int initialDelay = 1;
            int delay = 3;
            TimeUnit unit = TimeUnit.SECONDS;
            // The first check runs 1 s after the drop and later ones every 3 s, at 1 s, 4 s, 7 s
            // and so on, until onConnected or doStop cancels the task.
            mReconnectFuture = ThreadManager.getCpuExecutor().scheduleAtFixedRate(runnable, initialDelay, delay, unit);
        } else {
            LogUtils.e(TAG, "onDisconnection() unexpected mReconnectFuture!=null");
        }
    }

    /**
     * For an Android remote with a known orientation, observers get the real decoded frame size
     * with it. The viewport always learns the new size.
     */
    public void onFrameResolutionChanged(int videoWidth, int videoHeight) {
        LogUtils.i(TAG, "videoWidth = " + videoWidth + ", videoHeight = " + videoHeight);
        if (mRemoteDeviceMode == ClientPlatform.ANDROID && mRemoteMobileOrientation != null) {
            ScreenConfig screenConfig = new ScreenConfig(mRemoteMobileOrientation, videoWidth, videoHeight);
            notifySessionObservers(Event.SCREEN_CONFIG_CHANGE, screenConfig);
        }
        ViewPort.getInstance().setVideoSize(videoWidth, videoHeight);
    }

    @Override
    public void onGamepadKey(int gamepadKey, boolean pressed) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "onGamepadKey() mState=" + mState);
            return;
        }
        GamePadEvent event = new GamePadEvent("gamepadkey", gamepadKey, pressed);
        String json = GsonUtils.getGson().toJson(event);
        // Gamepad, keyboard, mouse and JSON touch input all go through
        // sendKeyMessageWithoutCallback, with no delivery result.
        mDataChannelMgr.sendKeyMessageWithoutCallback(json);
    }

    @Override
    public void onGamepadStick(Gamepad.KeyType type, int x, int y) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "onGamepadStick() mState=" + mState);
            return;
        }
        String json = GsonUtils.getGson().toJson(new GamePadAxis(type.toString(), x, y));
        mDataChannelMgr.sendKeyMessageWithoutCallback(json);
    }

    @Override
    public void onGamepadTrigger(Gamepad.KeyType type, int value, boolean pressed) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "onGamepadTrigger() mState=" + mState);
            return;
        }
        String json = GsonUtils.getGson().toJson(new GamePadTrigger(type.toString(), value, pressed));
        mDataChannelMgr.sendKeyMessageWithoutCallback(json);
    }

    @Override
    public void onKeyboard(int keyCode, boolean pressed) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "onKeyboard() mState=" + mState);
            return;
        }
        // This overload sends 0 in the left/right field.
        String json = GsonUtils.getGson().toJson(new KeyBoardEvent("keyboard", keyCode, pressed, 0));
        mDataChannelMgr.sendKeyMessageWithoutCallback(json);
    }

    @Override
    public void onKeyboard(int keyCode, boolean pressed, boolean isLeft) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "onKeyboard() mState=" + mState);
            return;
        }
        // Sends 1 for the left key and 2 for the right one. The two-argument overload sends 0.
        String json = GsonUtils.getGson().toJson(new KeyBoardEvent("keyboard", keyCode, pressed, isLeft ? 1 : 2));
        mDataChannelMgr.sendKeyMessageWithoutCallback(json);
    }

    /**
     * Routes a newly set local SDP by state. RECONNECTING posts it to the reconnect endpoint
     * chosen by mIsTcrJ. INIT moves the state to INITED and hands the app the base64 session JSON.
     * CONNECTED sends it over the ack channel: a renegotiation offer as ClientMediaAck, an answer
     * to the server's offer as ServerMediaAck.
     */
    @Override
    public void onLocalDescription(SessionDescription localSessionDescription) {
        String log = "";
        switch (mState) {
            case RECONNECTING:
                // The state is checked again because the session may have closed after the switch
                // chose this case.
                if (checkStateDuringReconnection("checkReconnect() createAndSetLocalDescription()")) {
                    return;
                }
                log = "reconnect set local offer:" + SdpUtil.escapeLineBreaks(localSessionDescription.description);
                if (mIsTcrJ) {
                    requestReconnectJetson(mServerSession, localSessionDescription);
                } else {
                    requestReconnect(mServerSession, localSessionDescription);
                }
                break;
            case INIT:
                log = "init() set local offer:" + SdpUtil.escapeLineBreaks(localSessionDescription.description);
                synchronized (mStateLock) {
                    LogUtils.i(TAG, "onLocalDescription() mState=" + mState + " change to INITED");
                    mState = State.INITED;
                    String json = SdpUtil.toSessionJson(localSessionDescription, mClientSessionExtra);
                    // NO_WRAP gives a single-line base64 string with no newline characters.
                    String base64JSON = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                    notifySessionObservers(Event.STATE_INITED, base64JSON);
                }
                break;
            case CONNECTED:
                if (localSessionDescription.type == SessionDescription.Type.OFFER) {
                    log = "SendMediaAck set local offer:" + SdpUtil.escapeLineBreaks(localSessionDescription.description);
                    mDataChannelMgr.sendAck(new ClientMediaAck(localSessionDescription.description));
                } else {
                    log = "receive ServerMediaAck set local answer:" + SdpUtil.escapeLineBreaks(localSessionDescription.description);
                    LogUtils.d(TAG, "send answer to  webrtc.");
                    mDataChannelMgr.sendAck(new ServerMediaAck(localSessionDescription.description));
                }
                break;
            default:
                LogUtils.w(TAG, "createAndSetSdp in an unexpected state!");
                break;
        }
        // In an unexpected state the log text stays "", and that empty line is still logged and
        // reported.
        LogUtils.d(TAG + "[SDP]", log);
        MetricsReporter.getInstance().reportLog(log);
    }

    @Override
    public void onMouseDeltaMove(int deltaX, int deltaY) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "onMouseDeltaMove() mState=" + mState);
            return;
        }
        mDataChannelMgr.sendKeyMessageWithoutCallback(GsonUtils.getGson().toJson(new MouseDeltaMove(deltaX, deltaY)));
    }

    @Override
    public void onMouseKey(Mouse.KeyType key, boolean pressed) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "onMouseKey() mState=" + mState);
            return;
        }
        MouseKey event = new MouseKey(key.toString(), pressed);
        String json = GsonUtils.getGson().toJson(event);
        mDataChannelMgr.sendKeyMessageWithoutCallback(json);
    }

    @Override
    public void onMouseMoveTo(int x, int y) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "onMouseMoveTo() mState=" + mState);
            return;
        }
        mDataChannelMgr.sendKeyMessageWithoutCallback(GsonUtils.getGson().toJson(new MouseMove(x, y)));
    }

    @Override
    public void onMouseScroll(float scrollY) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "onMouseScroll() mState=" + mState);
            return;
        }
        MouseScroll event = new MouseScroll(scrollY);
        String json = GsonUtils.getGson().toJson(event);
        mDataChannelMgr.sendKeyMessageWithoutCallback(json);
    }

    @Override
    public void onPeerConnectionError(String errMsg) {
        // Any peer-connection error ends the session, with the error text as the stop reason.
        LogUtils.e(TAG, "onPeerConnectionError() errMsg=" + errMsg);
        doStop(errMsg);
    }

    /**
     * Only logs and reports that the remote SDP was applied. In RECONNECTING it checks the state
     * again, so a close during the attempt stops the flow.
     */
    @Override
    public void onRemoteDescription() {
        String log;
        switch (mState) {
            case RECONNECTING:
                if (checkStateDuringReconnection("requestReconnect() setRemoteDescription()")) {
                    return;
                }
                LogUtils.i(TAG, "requestReconnect() onSuccess() waiting for onConnected()...");
                log = "reconnect set remote answer success.";
                break;
            case INITED:
                log = "start() set remote answer success.";
                break;
            case CONNECTED:
                log = "receive ClientMediaAck set remote answer success.";
                break;
            default:
                LogUtils.w(TAG, "setRemoteSdp callback in an unexpected state!");
                log = "";
                break;
        }
        LogUtils.d(TAG + "[SDP]", log);
        MetricsReporter.getInstance().reportLog(log);
    }

    @Override
    public void onSEIReceived(ByteBuffer seiNalu) {
        // The whole backing array is decoded as UTF-8 text. parseRttDelay returns -1 when it finds
        // no delay, and only a value of 0 or more reaches the metrics.
        String nalu = new String(seiNalu.array(), StandardCharsets.UTF_8);
        int rttDelay = SeiParseUtil.parseRttDelay(nalu);
        if (rttDelay > -1) {
            MetricsReporter.getInstance().setTotalTrans(rttDelay);
        }
    }

    @Override
    public void pasteText(String text) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "pasteText() mState=" + mState);
            return;
        }
        if (mIsTcrJ) {
            LogUtils.w(TAG, "pasteText() is not supported.");
            return;
        }
        // Empty or null text is dropped with a warning.
        if (TextUtils.isEmpty(text)) {
            LogUtils.w(TAG, "text is null");
            return;
        }
        mDataChannelMgr.sendAck(new PasteTextConfig(text));
    }

    @Override
    public void pauseStreaming() {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "pauseStreaming() mState=" + mState);
            return;
        }
        if (mIsTcrJ) {
            LogUtils.w(TAG, "pauseStreaming() is not supported.");
            return;
        }
        // Fps detection and perf metrics are switched off before the pause request is sent;
        // resumeStreaming switches both back on.
        LowFpsDetector.getInstance().pause();
        MetricsReporter.getInstance().setPerfEnabled(false);
        LogUtils.i(TAG, "pauseStreaming()");
        mDataChannelMgr.sendAck(new VideoTransConfig("pause"));
    }

    @Override
    public void release() {
        // Marks the close as manual; doStop turns this reason string into STOP_MANUALLY.
        doStop(GameStopTracker.StopReason.STOP_MANUALLY.toString());
    }

    /**
     * Same checks and reply handling as changeSeat, but it sends an ApplySeatChangeAck rather than
     * a SeatChangeAck.
     */
    @Override
    public void requestChangeSeat(final String userId, final MultiUser.Role targetRole, final int targetPlayerIndex, final AsyncCallback<Void> callback) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "requestChangeSeat() mState=" + mState);
            return;
        }
        LogUtils.i(TAG, "applyChangeSeat() userId:" + userId + " targetRole:" + targetRole + " targetPlayerIndex:" + targetPlayerIndex);
        if (TextUtils.isEmpty(userId) || targetRole == null || targetPlayerIndex < 0) {
            CallbackUtils.notifyFailure(callback, TcrCode.ERR_INVALID_PARAMS, "invalid param");
            return;
        }
        DataChannelMgr.ResponseCallback<ApplySeatChangeAck> rspCallback = new DataChannelMgr.ResponseCallback<ApplySeatChangeAck>() {
            @Override
            public void onTimeout() {
                CallbackUtils.notifyFailure(callback, TcrCode.ERR_TIMEOUT, "timeout");
            }

            @Override
            public void onResponse(ApplySeatChangeAck applySeatChangeAck, String data) {
                SeatChangeResp resp = GsonUtils.fromJson(data, SeatChangeResp.class);
                if (resp == null) {
                    LogUtils.e(TAG, "applyChangeSeat() onResponse() fromJson fail.");
                    CallbackUtils.notifyFailure(callback, TcrCode.ERR_INTERNAL_ERROR, "rsp parse error");
                    return;
                }
                if (resp.code == 0) {
                    CallbackUtils.notifySuccess(callback, null);
                    return;
                }
                Pair<Integer, String> errorCode = ErrorCodeMapper.seatChangeError(resp.code);
                CallbackUtils.notifyFailure(callback, errorCode.first, errorCode.second);
            }
        };
        mDataChannelMgr.sendAckWithCallback(new ApplySeatChangeAck(userId, targetRole.toString(), targetPlayerIndex), rspCallback);
    }

    @Override
    public void resetKeyboard() {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "resetKeyboard() mState=" + mState);
            return;
        }
        // Asks the remote side to clear key state with "keys_clean"; the reply is only logged.
        mDataChannelMgr.sendAckWithCallback(new EventBase("keys_clean"),
                new DataChannelMgr.AsyncResponseCallback<>(TAG, "reset()"));
    }

    @Override
    public void resetKeyboardCapsLock() {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "resetKeyboardCapsLock() mState=" + mState);
            return;
        }
        mDataChannelMgr.sendAckWithCallback(new EventBase("reset_capslock"),
                new DataChannelMgr.AsyncResponseCallback<>(TAG, "resetKeyboardCapsLock()"));
    }

    @Override
    public void restartCloudApp() {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "restartCloudApp() mState=" + mState);
            return;
        }
        if (mIsTcrJ) {
            LogUtils.w(TAG, "restartCloudApp() is not supported.");
            return;
        }
        LogUtils.i(TAG, "restart cloud app");
        mDataChannelMgr.sendAck(new VideoTransConfig("restart"));
    }

    @Override
    public void resumeStreaming() {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "resumeStreaming() mState=" + mState);
            return;
        }
        if (mIsTcrJ) {
            LogUtils.w(TAG, "resumeStreaming() is not supported.");
            return;
        }
        LogUtils.i(TAG, "resume game");
        LowFpsDetector.getInstance().resume();
        MetricsReporter.getInstance().setPerfEnabled(true);
        mDataChannelMgr.sendAck(new VideoTransConfig("resume"));
    }

    @Override
    public void sendBizData(String label, String data) {
        // The label must be one of the biz channels the manager was given; an unknown label is
        // logged and dropped. There is no state check.
        if (!mDataChannelMgr.hasLabel(label)) {
            LogUtils.e(TAG, String.format("biz label:%s not exists.", label));
            return;
        }
        mDataChannelMgr.send(label, data);
    }

    @Override
    public void setEnableLocalAudio(boolean enabled) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "setEnableLocalAudio() mState=" + mState);
            return;
        }
        // The public path always informs the remote side of the change.
        setEnableLocalAudio(enabled, true);
    }

    @Override
    public void setEnableLocalVideo(boolean enabled) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "setEnableLocalVideo() mState=" + mState);
            return;
        }
        if (mIsTcrJ) {
            LogUtils.w(TAG, "setEnableLocalVideo() is not supported.");
            return;
        }
        // Remembered so that onConnected can re-enable or disable the camera on the client built
        // after a reconnect.
        mEnableLocalVideo = enabled;
        mConnClient.setEnableLocalVideo(enabled, true);
    }

    @Override
    public void setLocalVideoProfile(int width, int height, int fps, int minBitrateKbps, int maxBitrateKbps, boolean adaptiveResDet) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "setLocalVideoProfile() mState=" + mState);
            return;
        }
        if (mIsTcrJ) {
            LogUtils.w(TAG, "setLocalVideoBitrate() is not supported.");
            return;
        }
        // Rejects zero or negative sizes, zero or negative fps and maximum bitrates, negative
        // minimums, and a minimum above the maximum. 1280x720 at 30 fps with 500–2000 kbps passes;
        // a range of 3000–2000 is rejected. A minimum of 0 is accepted.
        if (width <= 0 || height <= 0 || minBitrateKbps < 0 || maxBitrateKbps <= 0 || minBitrateKbps > maxBitrateKbps || fps <= 0) {
            LogUtils.e(TAG, "setLocalVideoProfile() width=" + width + " height=" + height + " fps=" + fps + " minBitrate=" + minBitrateKbps + " maxBitrate=" + maxBitrateKbps);
            return;
        }
        VideoProfile videoProfile = new VideoProfile(width, height, fps, minBitrateKbps, maxBitrateKbps, adaptiveResDet);
        mLocalVideoProfile = videoProfile;
        mConnClient.setVideoProfile(videoProfile);
    }

    @Override
    public void setMicMute(final String userId, final int micStatus, final AsyncCallback<Void> callback) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "setMicMute() mState=" + mState);
            return;
        }
        LogUtils.i(TAG, "setMicMute userID:" + userId + " micStatus:" + micStatus);
        // Only the three known mic states are accepted. Replies are handled as in changeSeat, but
        // codes are mapped with micMuteError.
        if (TextUtils.isEmpty(userId) || (micStatus != MultiUser.MIC_STATUS_ON && micStatus != MultiUser.MIC_STATUS_OFF && micStatus != MultiUser.MIC_STATUS_DISABLE)) {
            CallbackUtils.notifyFailure(callback, TcrCode.ERR_INVALID_PARAMS, "invalid param");
            return;
        }
        DataChannelMgr.ResponseCallback<AckMicStatus> rspCallback = new DataChannelMgr.ResponseCallback<AckMicStatus>() {
            @Override
            public void onTimeout() {
                CallbackUtils.notifyFailure(callback, TcrCode.ERR_TIMEOUT, "timeout");
            }

            @Override
            public void onResponse(AckMicStatus ackMicStatus, String data) {
                LogUtils.d(TAG, userId + " setMicMute to " + micStatus + " result:" + data);
                MicStatusResp rsp = GsonUtils.fromJson(data, MicStatusResp.class);
                if (rsp == null) {
                    LogUtils.e(TAG, "setMicMute() onResponse() fromJson fail.");
                    CallbackUtils.notifyFailure(callback, TcrCode.ERR_INTERNAL_ERROR, "rsp parse error");
                    return;
                }
                if (rsp.code == 0) {
                    CallbackUtils.notifySuccess(callback, null);
                    return;
                }
                Pair<Integer, String> errorCode = ErrorCodeMapper.micMuteError(rsp.code);
                CallbackUtils.notifyFailure(callback, errorCode.first, errorCode.second);
            }
        };
        mDataChannelMgr.sendAckWithCallback(new AckMicStatus(micStatus, userId), rspCallback);
    }

    @Override
    public void setMouseCursorStyle(CursorStyle cursorStyle) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "setMouseCursorStyle() mState=" + mState);
            return;
        }
        // The fully qualified name separates the data bean from the API's CursorStyle enum. The
        // bean carries the enum's name as a string.
        mDataChannelMgr.sendAck(new com.tencent.tcr.sdk.plugin.bean.CursorStyle(cursorStyle.toString()));
    }

    @Override
    public void setRemoteAudioPlayProfile(float volume) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "setRemoteAudioPlayProfile() mState=" + mState);
            return;
        }
        // The null key stores the volume as the shared level that every non-per-user track gets.
        setRemoteAudioPlayProfile(null, sVolumeRange.clamp(volume));
    }

    @Override
    public void setRemoteAudioPlayProfile(String roomID, String userID, float volume) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "setRemoteAudioPlayProfile() mState=" + mState);
            return;
        }
        if (TextUtils.isEmpty(roomID) || TextUtils.isEmpty(userID)) {
            LogUtils.e(TAG, "setRemoteAudioPlayProfile() roomID=" + roomID + " userID=" + userID);
            return;
        }
        volume = sVolumeRange.clamp(volume);
        // Builds the per-user key roomID|userIDA, for example "r1|u2A". The shared-volume matcher
        // excludes keys of this form.
        setRemoteAudioPlayProfile(roomID + "|" + userID + "A", volume);
    }

    @Override
    public void setRemoteDesktopResolution(int width, int height) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "setRemoteDesktopResolution() mState=" + mState);
            return;
        }
        // TcrJ takes a 6-byte binary command: 'S', version 1, then width and height as
        // little-endian 16-bit values. 1920 is sent as 0x80, 0x07. Values above 65535 lose their
        // high bits.
        if (mIsTcrJ) {
            byte[] bytes = new byte[6];
            bytes[0] = 'S';
            bytes[1] = 1;
            bytes[2] = (byte) (width & 0xFF);//width low byte
            bytes[3] = (byte) ((width >> 8) & 0xFF);//width high byte
            bytes[4] = (byte) (height & 0xFF);//height low byte
            bytes[5] = (byte) ((height >> 8) & 0xFF);//height high byte
            mDataChannelMgr.sendBinary(ByteBuffer.wrap(bytes));
            return;
        }
        mDataChannelMgr.sendAck(new DesktopRes(width, height));
    }

    @Override
    public void setRemoteVideoProfile(int fps, int minBitrateKbps, int maxBitrateKbps, AsyncCallback<String> callback) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "setRemoteVideoProfile() mState=" + mState);
            return;
        }
        //校验
        {
            int minfps = 10;
            int maxfps = 60;
            int minrate = 1000;
            int maxrate = 15000;
            // fps is clamped to 10–60 and the maximum bitrate to 1000–15000 kbps; the minimum is
            // not adjusted. fps 90 becomes 60, and a maximum of 500 becomes 1000.
            fps = Math.min(Math.max(minfps, fps), maxfps);
            maxBitrateKbps = Math.min(Math.max(maxBitrateKbps, minrate), maxrate);
            LogUtils.i(TAG, "setRemoteVideoProfile() fps=" + fps + " bitrate=[" + minBitrateKbps + "," + maxBitrateKbps + "]");
        }
        // TcrJ takes an 8-byte binary command: 'X', version 1, the minimum and maximum bitrates as
        // little-endian 16-bit values, the fps, then 0. The callback is not invoked on this path.
        if (mIsTcrJ) {
            byte[] bytes = new byte[8];
            bytes[0] = 'X';
            bytes[1] = 1;
            bytes[2] = (byte) (minBitrateKbps & 0xFF);//lowBitrate
            bytes[3] = (byte) ((minBitrateKbps >> 8) & 0xFF);//lowBitrate
            bytes[4] = (byte) (maxBitrateKbps & 0xFF);//highBitrate
            bytes[5] = (byte) ((maxBitrateKbps >> 8) & 0xFF);//highBitrate
            bytes[6] = (byte) (fps & 0xFF);//fps
            bytes[7] = 0;
            mDataChannelMgr.sendBinary(ByteBuffer.wrap(bytes));
            return;
        }
        // On the non-TcrJ path the server's reply is passed to the app's callback.
        StreamProfileConfig obj = new StreamProfileConfig("res_mode", "", maxBitrateKbps, minBitrateKbps, "Kbps", fps);
        mDataChannelMgr.sendAckWithCallback(obj, new DataChannelMgr.AsyncResponseCallback<>(TAG, "setRemoteVideoProfile()", callback));
    }

    @Override
    public void setRenderView(TcrRenderView renderView) {
        // A null view only detaches the sink. The old weak reference is kept, so a later reconnect
        // reattaches that view if it still exists.
        if (renderView == null) {
            mConnClient.setRemoteVideoSink(null);
            return;
        }
        // Setting the same view again is a no-op. A different view must be a TcrRenderViewImpl,
        // because its sink is taken by cast.
        if (mCurrentRenderViewRef != null && mCurrentRenderViewRef.get() == renderView) {
            return;
        }
        mCurrentRenderViewRef = new WeakReference<>(renderView);
        VideoSink videoSink = ((TcrRenderViewImpl) renderView).getVideoSink();
        mConnClient.setRemoteVideoSink(videoSink);
    }

    @Override
    public void setRenderer(Object obj) {
        // Bypasses view tracking, so a reconnect does not restore this sink; only the one from
        // setRenderView is restored.
        mConnClient.setRemoteVideoSink((VideoSink) obj);
    }

    /**
     * Accepted only in INITED, after the local offer has been handed out. Returns false without
     * changing anything when the state is wrong or the session string does not parse. On success
     * it configures metrics and applies the server's answer; a true result does not mean
     * connected, which comes later through onConnected.
     */
    @Override
    public boolean start(String base64ServerSession) {
        boolean ret = false;
        String errMsg = "";
        // A do/while(false) block lets each failure break to the shared error log.
        do {
            if (mState != State.INITED) {
                errMsg = "start() illegal mState=" + mState;
                break;
            }
            ServerSession serverSession = ServerSession.parseBase64ServerSession(base64ServerSession);
            if (serverSession == null) {
                errMsg = "start() parse fail. serverSessionStr=" + base64ServerSession;
                break;
            }

            TimeCost.getInstance().startSession();

            // Decoding choices are stored now but used only by clients built later, such as those
            // built on reconnect.
            storeDecodingInfo(serverSession);
            //配置上报信息
            configTcrReportManager(serverSession);

            //上报游戏开启
            MetricsReporter.getInstance().addKeyValueRecord("game_start", 1L);
            //上报启动
            MetricsReporter.getInstance().start(TcrSdkPlugin.getRequestQueue());
            // Logs buffered since the reporter was last put into pending mode are flushed only
            // after it has started with this session's attributes.
            MetricsReporter.getInstance().flushPendingLogs();
            LogUtils.i(TAG, "start() serverSession=" + serverSession);
            String log = "start() remote answer=" + SdpUtil.escapeLineBreaks(serverSession.sdp);
            MetricsReporter.getInstance().reportLog(log);
            ret = true;
            // mServerSession is set before the remote description is applied, because that
            // application can lead to callbacks that read it.
            mServerSession = serverSession;
            mConnClient.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, mServerSession.sdp));
            // Any platform string other than "pc", including null, counts as ANDROID.
            mRemoteDeviceMode = TextUtils.equals("pc", serverSession.platform) ? ClientPlatform.PC : ClientPlatform.ANDROID;
            if (mRemoteDeviceMode == ClientPlatform.ANDROID && serverSession.screenConfig != null) {
                ScreenConfig screenConfig = new ScreenConfig(serverSession.screenConfig.orientation, serverSession.videoResolution.width, serverSession.videoResolution.height);
                mRemoteMobileOrientation = serverSession.screenConfig.orientation;
                notifySessionObservers(Event.SCREEN_CONFIG_CHANGE, screenConfig);
            }
            // mIsTcrJ is set only at the end, so each branch taken before this point used the
            // non-TcrJ default.
            mIsTcrJ = serverSession.isTcrJ();
        } while (false);
        if (!ret) {
            LogUtils.e(TAG, errMsg);
        }
        return ret;
    }

    @Override
    public void syncRoomInfo() {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "syncRoomInfo() mState=" + mState);
            return;
        }
        // No callback is involved: seat lists arrive as sync_seats messages, which onSyncSeatInfo
        // turns into MULTI_USER_SEAT_INFO.
        mDataChannelMgr.sendAck(new EventBase("sync_seats"));
    }

    @Override
    public void touch(float x, float y, int pressure, int direction, int id, int state, long timestamp) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "touch() mState=" + mState);
            return;
        }
        TouchEvent touchEvent = new TouchEvent(x, y, pressure, direction, id, state, timestamp);
        String json = GsonUtils.getGson().toJson(touchEvent);
        mDataChannelMgr.sendKeyMessageWithoutCallback(json);
    }

    @Override
    public void touch(ByteBuffer touchEventBuffer) {
        if (mState != State.CONNECTED) {
            LogUtils.w(TAG, "touch() mState=" + mState);
            return;
        }
        // The buffer is forwarded as raw binary without inspection; its encoding is the caller's
        // responsibility.
        mDataChannelMgr.sendBinary(touchEventBuffer);
    }

    /**
     * CLOSED is terminal: doStop is the only way in, and no transition leads out of it.
     */
    public enum State {
        INIT,//初始化前
        INITED,//初始化后,start前
        CONNECTED,//已经start，sdp设置ack完成
        PENDING_RECONNECT,//断开连接后，等待重连
        RECONNECTING,//正在重连中
        CLOSED,//释放
    }

    //endregion
}
