package com.tencent.tcr.ar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.ar.bean.PoseEvent;
import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.TcrSessionConfig;

import org.twebrtc.EglBase;
import org.twebrtc.EglRenderer;

import java.util.Collections;

/**
 * The cloud session of the AR scene. It initialises the SDK with the plugin embedded in the app, creates one session
 * that decodes into the EGL context shared with the AR renderer, and passes the session's events on to the
 * {@link Observer} on the main thread. The AR view and its renderer report the AR-only events to the same observer.
 */
public class TcrArSession {

    private static final String TAG = "TcrArSession";

    /**
     * Business data channel that carries the camera pose to the cloud.
     */
    public static final String POSE_CHANNEL = "xr_pose";

    public interface Observer {

        void onEvent(Event event, Object eventData);
    }

    public enum Event {
        // The session's events, under the names of TcrSession.Event
        STATE_INITED,
        STATE_CONNECTED,
        STATE_RECONNECTING,
        STATE_CLOSED,
        CLIENT_STATS,
        CLIENT_IDLE,
        CLIENT_LOW_FPS,
        GAME_START_COMPLETE,
        ARCHIVE_LOAD_STATUS,
        ARCHIVE_SAVE_STATUS,
        INPUT_STATUS_CHANGED,
        REMOTE_DESKTOP_INFO,
        SCREEN_CONFIG_CHANGE,
        CURSOR_IMAGE_INFO,
        CURSOR_STATE_CHANGE,
        MULTI_USER_SEAT_INFO,
        MULTI_USER_ROLE_APPLY,
        EVENT_BIZ_DATA_CHANNEL_MSG,
        // AR events, with a message for the user
        INIT_AR_FAILED,
        STARTING,
        SEARCHING_PLANE,
        READY_TO_PLACE,
        SUCCESS
    }

    private final Context mContext;
    private final Observer mObserver;
    private final EglBase mEglBase;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Gson mGson = new Gson();
    private volatile TcrSession mTcrSession;
    private volatile Object mRenderer;
    private volatile boolean mConnected;
    private boolean mReleased;

    private final TcrSession.Observer mSessionObserver = new TcrSession.Observer() {
        @Override
        public void onEvent(TcrSession.Event event, Object data) {
            if (event == TcrSession.Event.STATE_CONNECTED) {
                mConnected = true;
            } else if (event == TcrSession.Event.STATE_RECONNECTING || event == TcrSession.Event.STATE_CLOSED) {
                mConnected = false;
            }
            notifyObserver(Event.valueOf(event.name()), data);
        }
    };

    public TcrArSession(Context context, Observer observer) {
        mContext = context.getApplicationContext();
        mObserver = observer;
        mEglBase = EglBase.create(null, EglBase.CONFIG_RGBA);
        // No plugin file: the plugin embedded in the app is used and the callback runs before init returns.
        TcrSdk.getInstance().init(mContext, null, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                createSession();
            }

            @Override
            public void onFailure(int code, String msg) {
                LogUtils.e(TAG, "init sdk failed, code=" + code + " msg=" + msg);
                notifyObserver(Event.INIT_AR_FAILED, "初始化失败(" + code + ")");
            }
        });
    }

    private void createSession() {
        TcrSessionConfig config = TcrSessionConfig.builder()
                .observer(mSessionObserver)
                .setEglBaseObj(mEglBase)
                .setBizChannels(Collections.singletonList(POSE_CHANNEL))
                .build();
        mTcrSession = TcrSdk.getInstance().createTcrSession(config);
        if (mTcrSession == null) {
            LogUtils.e(TAG, "createTcrSession failed");
            notifyObserver(Event.INIT_AR_FAILED, "创建会话失败");
        }
    }

    /**
     * Events reach the observer on the main thread, in the order they happened.
     */
    private void notifyObserver(final Event event, final Object data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mObserver.onEvent(event, data);
            }
        });
    }

    /**
     * @param serverSession the server session from the business server
     * @return whether the session accepted it and is connecting
     */
    public boolean startSession(String serverSession) {
        TcrSession session = mTcrSession;
        return session != null && session.start(serverSession);
    }

    /**
     * Sets the video sink (an EglRenderer) that the cloud video is drawn into. A renderer it replaces is released.
     */
    public void setRenderer(Object renderer) {
        Object previous = mRenderer;
        mRenderer = renderer;
        TcrSession session = mTcrSession;
        if (session != null) {
            session.setRenderer(renderer);
        }
        if (previous != null && previous != renderer && previous instanceof EglRenderer) {
            ((EglRenderer) previous).release();
        }
    }

    /**
     * @return the EGL context the cloud video is decoded in, to share with the renderer
     */
    public EglBase.Context getEglBaseContext() {
        return mEglBase.getEglBaseContext();
    }

    public void pauseStreaming() {
        TcrSession session = mTcrSession;
        if (session != null) {
            session.pauseStreaming();
        }
    }

    public void resumeStreaming() {
        TcrSession session = mTcrSession;
        if (session != null) {
            session.resumeStreaming();
        }
    }

    /**
     * Sends the camera pose to the cloud.
     *
     * @throws IllegalStateException if the session is not connected
     */
    public void sendPose(PoseEvent pose) {
        TcrSession session = mTcrSession;
        if (session == null || !mConnected) {
            throw new IllegalStateException("session not connected, pose not sent");
        }
        session.sendBizData(POSE_CHANNEL, mGson.toJson(pose));
    }

    /**
     * Closes the session (the observer then gets STATE_CLOSED) and releases the renderer.
     */
    public synchronized void release() {
        if (mReleased) {
            return;
        }
        mReleased = true;
        mConnected = false;
        TcrSession session = mTcrSession;
        mTcrSession = null;
        if (session != null) {
            // The session releases the EglBase it was given.
            session.release();
        } else {
            mEglBase.release();
        }
        Object renderer = mRenderer;
        mRenderer = null;
        if (renderer instanceof EglRenderer) {
            ((EglRenderer) renderer).release();
        }
    }
}
