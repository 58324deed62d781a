/*
 * Builds an Android view that shows an AR scene through either Huawei AR Engine or ARCore. The
 * constructor tries AR Engine first, then ARCore, and otherwise opens an install activity. A
 * started session is passed to an ArSceneRenderer, which drives a GLSurfaceView added as this
 * layout's child. If an install was requested or no session started, no GL view or renderer is
 * built. resume and pause forward the lifecycle to the GL view, the renderer's session, its
 * display listener and the streaming session, and stop closes whichever session the renderer holds
 * last.
 */
package com.tencent.tcr.ar.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;
import com.huawei.hiar.ARConfigBase;
import com.huawei.hiar.AREnginesApk;
import com.huawei.hiar.ARSession;
import com.huawei.hiar.ARWorldTrackingConfig;
import com.huawei.hiar.exceptions.ARCameraNotAvailableException;
import com.huawei.hiar.exceptions.ARUnSupportedConfigurationException;
import com.huawei.hiar.exceptions.ARUnavailableClientSdkTooOldException;
import com.huawei.hiar.exceptions.ARUnavailableServiceApkTooOldException;
import com.huawei.hiar.exceptions.ARUnavailableServiceNotInstalledException;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.ar.TcrArSession;
import com.tencent.tcr.ar.activity.ConnectHuaweiAppMarketActivity;
import com.tencent.tcr.ar.helper.DisplayHelper;
import com.tencent.tcr.ar.helper.TouchHelper;
import com.tencent.tcr.ar.renderer.ArSceneRenderer;

public class TcrArRenderView extends FrameLayout {

    private static final String TAG = "TcrXrViewManager";

    // Whether an installation (ARCore or AR Engine) has been requested
    private boolean mInstallRequested;

    // ArCore and ArEngine session
    private volatile ARSession mArEngineSession;
    /**
     * At most one of the two sessions is set after construction, because the two create methods
     * run in exclusive branches.
     */
    private volatile Session mArCoreSession;

    // GL render
    private GLSurfaceView mRenderView;
    /**
     * Stays null when the constructor returns early, and every public method checks for that.
     */
    private ArSceneRenderer mGLSurfaceViewRenderer;

    private final TcrArSession mTcrArSession;
    private final TcrArSession.Observer mObserver;

    public TcrArRenderView(final TcrArSession tcrArSession,
            final Activity activity,
            final boolean anchorMode,
            final boolean drawBackground,
            final TcrArSession.Observer observer) {
        // The view is built on the application context, while the activity itself is used only for
        // session setup and the install intent.
        super(activity.getApplicationContext());
        mObserver = observer;
        mTcrArSession = tcrArSession;
        // AR Engine is checked first, so a device where both engines work gets a Huawei session.
        if (AREnginesApk.isAREngineApkReady(activity)) {
            createArEngineSession(activity);
        } else if (ArCoreApk.getInstance().checkAvailability(activity.getApplicationContext()).isSupported()) {
            createARCoreSession(activity);
        } else {
            // Neither engine is usable, so this opens the install screen and sets the flag that
            // makes the constructor return with no child view.
            activity.startActivity(new Intent(activity, ConnectHuaweiAppMarketActivity.class));
            mInstallRequested = true;
        }
        // This flag is also set when ARCore reports INSTALL_REQUESTED. A session that failed to
        // start (INIT_AR_FAILED) leaves both fields null, and then no GL view is built either.
        if (mInstallRequested || (mArCoreSession == null && mArEngineSession == null)) {
            return;
        }
        final Context appContext = activity.getApplicationContext();
        mRenderView = new GLSurfaceView(appContext);

        mRenderView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Asking the GLSurfaceView to keep its EGL context across onPause can spare the renderer
        // from rebuilding its GL resources after resume.
        mRenderView.setPreserveEGLContextOnPause(true);
        mRenderView.setEGLContextClientVersion(2);
        // This requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no
        // stencil, for the OpenGL ES 2.0 context set just above.
        mRenderView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        // Set up renderer.
        if (mArCoreSession != null) {
            // The guard above ensures exactly one session is non-null here, so one of these two
            // branches always assigns the renderer.
            mGLSurfaceViewRenderer = new ArSceneRenderer(
                    mTcrArSession,
                    appContext,
                    mArCoreSession,
                    anchorMode,
                    drawBackground,
                    mObserver);
        } else if (mArEngineSession != null) {
            mGLSurfaceViewRenderer = new ArSceneRenderer(
                    mTcrArSession,
                    appContext,
                    mArEngineSession,
                    anchorMode,
                    drawBackground,
                    mObserver);
        }

        mRenderView.setRenderer(mGLSurfaceViewRenderer);
        // In continuous mode the GL thread draws every frame, not only when a render is requested.
        mRenderView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        mRenderView.setWillNotDraw(false);
        mRenderView.setOnTouchListener(TouchHelper.getTouchListener());
        addView(mRenderView);
    }

    /**
     * The context is cast to Activity for requestInstall, so callers must pass an Activity, as the
     * constructor does. The outcome is reported only through the observer: STARTING on success, or
     * INIT_AR_FAILED with a message chosen by exception type.
     */
    private void createARCoreSession(Context context) {
        Exception exception = null;
        String message = "启动失败";
        try {
            // The constructor calls this once on a fresh instance, when the flag is still false,
            // so true is passed. INSTALL_REQUESTED sets the flag, and the constructor then builds
            // no view even if a session is created below.
            switch (ArCoreApk.getInstance().requestInstall((Activity) context, !mInstallRequested)) {
                case INSTALL_REQUESTED:
                    mInstallRequested = true;
                    break;
                case INSTALLED:
                    break;
            }
            // Create the session.
            mArCoreSession = new Session(context.getApplicationContext());
            Config config = new Config(mArCoreSession);
            // No image database and no instant placement are configured, so the session only
            // tracks the world.
            config.setAugmentedImageDatabase(null);
            config.setInstantPlacementMode(Config.InstantPlacementMode.DISABLED);
            mArCoreSession.configure(config);
            mArCoreSession.resume();
            // create arCore session successful
            message = "启动中，请稍后...";
        } catch (UnavailableArcoreNotInstalledException | UnavailableUserDeclinedInstallationException e) {
            message = "请安装ARCore";
            exception = e;
        } catch (UnavailableApkTooOldException e) {
            message = "请更新ARCore";
            exception = e;
        } catch (UnavailableSdkTooOldException e) {
            message = "请更新TcrXr-Android";
            exception = e;
        } catch (UnavailableDeviceNotCompatibleException e) {
            message = "抱歉，此设备不支持ARCore";
            exception = e;
        } catch (CameraNotAvailableException e) {
            message = "启动ARCore失败，请检查摄像头权限是否开启。";
            exception = e;
        } catch (Exception e) {
            // Any other exception keeps the default failure message set at the top.
            exception = e;
        }

        if (exception != null) {
            // An error occurred while trying to create an ARCore session.
            LogUtils.e(TAG, "Exception creating session", exception);
            mObserver.onEvent(TcrArSession.Event.INIT_AR_FAILED, message);
        } else {
            mObserver.onEvent(TcrArSession.Event.STARTING, message);
        }
    }

    /**
     * Only the four listed AR Engine exception types are caught. Any other runtime exception from
     * session creation propagates out of the constructor, and no observer event is sent.
     */
    private void createArEngineSession(Context context) {
        String message;
        RuntimeException exception = null;
        try {
            mArEngineSession = new ARSession(context.getApplicationContext());
            ARWorldTrackingConfig config = new ARWorldTrackingConfig(mArEngineSession);
            config.setFocusMode(ARConfigBase.FocusMode.AUTO_FOCUS);
            config.setPlaneFindingMode(ARConfigBase.PlaneFindingMode.HORIZONTAL_ONLY);
            config.setUpdateMode(ARConfigBase.UpdateMode.BLOCKING);
            config.setLightingMode(0);
            mArEngineSession.configure(config);
            mArEngineSession.resume();
            // create AR Engine session successful
            message = "启动中，请稍后...";
        } catch (ARUnavailableServiceNotInstalledException | ARUnavailableServiceApkTooOldException e) {
            message = "请更新AR Engine";
            exception = e;
        } catch (ARUnavailableClientSdkTooOldException e) {
            message = "请更新TcrXr-Android";
            exception = e;
        } catch (ARUnSupportedConfigurationException e) {
            message = "设备不支持以此方式启动";
            exception = e;
        } catch (ARCameraNotAvailableException e) {
            message = "启动AR Engine失败，请检查摄像头权限是否开启。";
            exception = e;
        }

        if (exception != null) {
            LogUtils.e(TAG, "Exception creating session", exception);
            mObserver.onEvent(TcrArSession.Event.INIT_AR_FAILED, message);
        } else {
            mObserver.onEvent(TcrArSession.Event.STARTING, message);
        }
    }

    /**
     * Sessions are read from the renderer rather than from this view's fields, because the
     * renderer may hold a replacement session. A camera failure is only logged, and it also skips
     * the display listener registration that follows in the same try block.
     */
    public void resume() {
        if (mRenderView != null && mGLSurfaceViewRenderer != null) {
            mRenderView.onResume();
            try {
                if (mGLSurfaceViewRenderer.arCoreSession != null) {
                    mGLSurfaceViewRenderer.arCoreSession.resume();
                } else if (mGLSurfaceViewRenderer.huaweiSession != null) {
                    mGLSurfaceViewRenderer.huaweiSession.resume();
                }
                DisplayHelper displayHelper = mGLSurfaceViewRenderer.displayHelper;
                if (displayHelper != null) {
                    displayHelper.displayManager.registerDisplayListener(displayHelper, null);
                }
            } catch (CameraNotAvailableException e) {
                LogUtils.e("GLSurfaceViewRenderer", "ARCore session resume failed");
            } catch (ARCameraNotAvailableException e) {
                LogUtils.e("GLSurfaceViewRenderer", "AREngine session resume failed");
            }
        }
        // Streaming resumes even when no GL view was built or the session failed to resume.
        if (mTcrArSession != null) {
            mTcrArSession.resumeStreaming();
        }
    }

    /**
     * The order mirrors resume: the GL thread is paused first, so it stops drawing frames before
     * the display listener is removed and the AR session is paused.
     */
    public void pause() {
        if (mRenderView != null && mGLSurfaceViewRenderer != null) {
            mRenderView.onPause();
            DisplayHelper displayHelper = mGLSurfaceViewRenderer.displayHelper;
            if (displayHelper != null) {
                displayHelper.displayManager.unregisterDisplayListener(displayHelper);
            }
            if (mGLSurfaceViewRenderer.arCoreSession != null) {
                mGLSurfaceViewRenderer.arCoreSession.pause();
            } else if (mGLSurfaceViewRenderer.huaweiSession != null) {
                mGLSurfaceViewRenderer.huaweiSession.pause();
            }
        }
        if (mTcrArSession != null) {
            mTcrArSession.pauseStreaming();
        }
    }

    public void resetSlideRotation() {
        if (mGLSurfaceViewRenderer == null) {
            return;
        }
        // The renderer's lock is held so the GL thread never reads rotations that are only partly
        // reset. After the reset both quaternions are the identity and the yaw is 0.
        synchronized (mGLSurfaceViewRenderer.lock) {
            mGLSurfaceViewRenderer.yawRotation.resetToUnitQuaternion();
            mGLSurfaceViewRenderer.spinRotation.resetToUnitQuaternion();
            mGLSurfaceViewRenderer.yaw = 0.0F;
        }
    }

    /**
     * After this both the view and the renderer references are null, so a later resume or pause
     * only touches streaming. The GL view stays attached to this layout.
     */
    public void stop() {
        // Placing an anchor replaces the session with one that only the renderer holds.
        if (mGLSurfaceViewRenderer != null) {
            // Both fields are overwritten, even with null, so the null checks below act on the
            // renderer's current session.
            mArCoreSession = mGLSurfaceViewRenderer.arCoreSession;
            mArEngineSession = mGLSurfaceViewRenderer.huaweiSession;
        }
        mRenderView = null;
        mGLSurfaceViewRenderer = null;
        if (mArCoreSession != null) {
            mArCoreSession.close();
        } else if (mArEngineSession != null) {
            mArEngineSession.stop();
        }
    }
}
