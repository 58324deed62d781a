/*
 * Runs an AR camera session on the GL thread and draws a cloud video quad over the camera image.
 * The session is ARCore or Huawei AR, whichever the constructor received. Each onDrawFrame updates
 * the session, turns the camera pose into a position and orientation, adds stick movement and
 * yaw/spin rotation, and sends the result through tcrSession.sendPose. In anchor mode, frames
 * first show the camera image, plane-search events and a pawn on the tentative anchor. When a tap
 * on an upward-facing plane is released, the camera offset from the anchor is fixed, the session
 * is rebuilt and the video quad is drawn from then on. The callbacks write speeds under lock or
 * into volatile fields, and the GL thread reads them.
 */
package com.tencent.tcr.ar.renderer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.DepthPoint;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.huawei.hiar.ARAnchor;
import com.huawei.hiar.ARCamera;
import com.huawei.hiar.ARConfigBase;
import com.huawei.hiar.ARFrame;
import com.huawei.hiar.ARHitResult;
import com.huawei.hiar.ARPlane;
import com.huawei.hiar.ARPose;
import com.huawei.hiar.ARSession;
import com.huawei.hiar.ARTrackable;
import com.huawei.hiar.ARWorldTrackingConfig;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.ar.ArSessionCallback;
import com.tencent.tcr.ar.TcrArSession;
import com.tencent.tcr.ar.bean.PoseEvent;
import com.tencent.tcr.ar.bean.math.Quaternion4f;
import com.tencent.tcr.ar.bean.math.Vector3f;
import com.tencent.tcr.ar.drawer.BackgroundDrawer;
import com.tencent.tcr.ar.drawer.CloudVideoDrawer;
import com.tencent.tcr.ar.drawer.ObjectDrawer;
import com.tencent.tcr.ar.helper.DisplayHelper;
import com.tencent.tcr.ar.helper.TouchHelper;
import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcrgamepad.button.StickButton;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView calls onSurfaceCreated, onSurfaceChanged and onDrawFrame on its GL thread, and the
 * other methods here run from onDrawFrame on that thread. arCallback and stickCallback can be
 * called from other threads.
 */
public class ArSceneRenderer implements GLSurfaceView.Renderer {


    private static final String TAG = "GLSurfaceViewRenderer";
    /**
     * Per-frame time step of 1/30 s ≈ 0.0333. The callbacks scale rates by it into per-frame
     * steps, and updatePose scales stick movement by it on each call, so speeds match real time
     * only at 30 calls per second.
     */
    private static final double FRAME_PERIOD = 1.0d / 30.0d;

    /**
     * Set true once a released tap has fixed the start position; from then on onDrawFrame draws
     * the video instead of choosing an anchor. Each change is copied into
     * TouchHelper.placedStatus.
     */
    public volatile boolean placed = false;
    /**
     * Cleared after the first frame that brings new video, so SUCCESS is sent at most once per
     * renderer.
     */
    public boolean successPending = true;

    public BackgroundDrawer backgroundDrawer;
    public CloudVideoDrawer quadDrawer;
    public ObjectDrawer objectDrawer;

    public DisplayHelper displayHelper;
    /**
     * Only one of the two sessions is set, by the constructor used, and the other stays null;
     * every method that branches on the session tests arCoreSession first.
     */
    public volatile ARSession huaweiSession;
    public volatile Session arCoreSession;

    public volatile TextureEglRenderer textureRenderer;
    /**
     * Tentative anchor from the latest accepted tap. Each new hit detaches and replaces it, and a
     * released tap clears it.
     */
    public volatile Anchor anchor;
    public volatile ARAnchor arAnchor;

    /**
     * When false, no anchor is chosen and the video is drawn from the first frame; position then
     * starts at the origin with cameraHeight 1.2.
     */
    public boolean anchorMode;
    /**
     * When true, drawFrame refreshes the camera background and alpha-blends the video quad over
     * it; when false only the quad is drawn, without blending.
     */
    public boolean drawBackground;

    public int width, height;
    public Context context;

    // 位置信息
    public Vector3f position = new Vector3f();

    // 初始朝向
    public final Quaternion4f orientation = new Quaternion4f(0, 0, -0.707, 0.707);

    // 上一次相机位置
    public final Vector3f lastPosition = new Vector3f();
    // 偏航角
    public volatile float yaw;
    // 偏航角速度
    public volatile float yawSpeed;
    // 旋转角速度
    public volatile float spinSpeed;
    // 偏航旋转四元数
    public final Quaternion4f yawRotation = new Quaternion4f();
    // 旋转四元数
    public final Quaternion4f spinRotation = new Quaternion4f();
    // 改变量四元数
    public final Quaternion4f deltaRotation = new Quaternion4f();
    // 姿态操作锁
    public final byte[] lock = new byte[0];

    /**
     * One event object is reused for every send. updatePose reassigns both of its fields on each
     * call because placeAnchor replaces the position object with a new vector.
     */
    public final PoseEvent poseEvent = new PoseEvent(position, orientation);

    /**
     * Added to the device's tracked y. It is 1.2 until placement sets it to the camera's height
     * above the anchor.
     */
    public double cameraHeight = 1.2;

    public TcrArSession tcrSession;
    public TcrArSession.Observer observer;

    /**
     * On a null context it logs and returns, so both sessions stay null and all three GL callbacks
     * return at once. The application context is kept rather than the one passed in.
     */
    public ArSceneRenderer(TcrArSession tcrSession, Context context, Session session, boolean anchorMode, boolean drawBackground, TcrArSession.Observer observer) {
        if (context == null) {
            LogUtils.e(TAG, "create GLSurfaceViewRenderer failed!");
            return;
        }
        this.context = context.getApplicationContext();
        this.anchorMode = anchorMode;
        arCoreSession = session;
        this.drawBackground = drawBackground;
        this.tcrSession = tcrSession;
        this.observer = observer;
    }

    /**
     * Huawei AR counterpart of the ARCore constructor, with the same null-context behaviour.
     */
    public ArSceneRenderer(TcrArSession tcrSession, Context context, ARSession session, boolean anchorMode, boolean drawBackground, TcrArSession.Observer observer) {
        if (context == null) {
            LogUtils.e(TAG, "create GLSurfaceViewRenderer failed!");
            return;
        }
        this.context = context.getApplicationContext();
        this.anchorMode = anchorMode;
        huaweiSession = session;
        this.drawBackground = drawBackground;
        this.tcrSession = tcrSession;
        this.observer = observer;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        try {
            // With no session nothing is set up: no drawers, texture renderer or touch and stick
            // callbacks.
            if (arCoreSession == null && huaweiSession == null) {
                return;
            }
            displayHelper = new DisplayHelper(context);
            displayHelper.displayManager.unregisterDisplayListener(displayHelper);
            backgroundDrawer = new BackgroundDrawer();
            quadDrawer = new CloudVideoDrawer();
            objectDrawer = new ObjectDrawer();

            // These run here because they need the GL context. If one throws IOException, the
            // steps after it are skipped and only the log line below remains.
            quadDrawer.initialize(context);
            objectDrawer.load(context, "models/pawn.obj", "models/pawn_albedo_instant_placement.png");
            backgroundDrawer.initialize(context);
            // The session writes each camera image into the background drawer's texture, so this
            // call has to follow backgroundDrawer.initialize.
            if (arCoreSession != null) {
                arCoreSession.setCameraTextureName(backgroundDrawer.textureId);
            } else if (huaweiSession != null) {
                huaweiSession.setCameraTextureName(backgroundDrawer.textureId);
            }
            // The cloud video from tcrSession is rendered into quadDrawer's texture through this
            // renderer, and drawFrame latches new frames with updateTexture.
            textureRenderer = new TextureEglRenderer(tcrSession, quadDrawer.textureId);
            tcrSession.setRenderer(textureRenderer);

            // 注册监听
            TouchHelper touchHelper = TouchHelper.Getter.INSTANCE;
            // Taps queued in touchHelper.touchQueue are consumed by placeAnchor, and arCallback
            // lets the helper set yaw and spin.
            touchHelper.callback = arCallback;
            touchHelper.anchorMode = anchorMode;
            // The helper outlives renderers: a new one starts unplaced, with no touch left from the last.
            touchHelper.placedStatus = placed;
            touchHelper.touchQueue.clear();
            // The stick reports its offset, speed and scale through stickCallback, and updatePose
            // turns these into movement.
            StickButton.setXrStickButtonCallback(stickCallback);

        } catch (IOException e) {
            LogUtils.e(TAG, "Failed to create backgroundRenderer");
        }
    }

    /**
     * 处理点击并放置锚点
     */
    public final void placeAnchor(Frame frame, Camera camera) {
        // Handle one tap per frame.
        TouchHelper touchHelper = TouchHelper.Getter.INSTANCE;
        // The tap is taken off the queue before tracking is checked, so a tap that comes while
        // tracking is lost is dropped.
        MotionEvent tap = !touchHelper.touchQueue.isEmpty() ? touchHelper.touchQueue.poll() : null;
        if (tap != null && camera.getTrackingState() == TrackingState.TRACKING) {
            // When the tap is not a release, each qualifying hit replaces the anchor, so the last
            // qualifying hit in the list is kept; when it is a release, the first qualifying hit
            // ends the loop.
            for (HitResult hit : frame.hitTest(tap)) {
                // Check if any plane was hit, and if it was hit inside the plane polygon
                Trackable trackable = hit.getTrackable();
                boolean planeHit = false;
                if (trackable instanceof Plane) {
                    Plane plane = (Plane) trackable;
                    if (plane.isPoseInPolygon(hit.getHitPose())
                            && plane.getType() == Plane.Type.HORIZONTAL_UPWARD_FACING) {
                        Pose hitPose = hit.getHitPose();
                        Pose viewPose = camera.getPose();
                        float[] normal = new float[3];
                        float cameraX = viewPose.tx();
                        float cameraY = viewPose.ty();
                        float cameraZ = viewPose.tz();
                        // Axis 1 is the hit pose's local Y axis, the plane's normal here, and the
                        // sign of (camera − hit)·normal gives the side the camera is on. For
                        // example, a hit at y 0, a camera at y 1.4 and a normal of (0, 1, 0) give
                        // 1.4 > 0, so the hit is accepted.
                        hitPose.getTransformedAxis(1, 1.0f, normal, 0);
                        // The camera has to be on the upper side of the plane.
                        planeHit = (cameraX - hitPose.tx()) * normal[0] + (cameraY - hitPose.ty()) * normal[1]
                                + (cameraZ - hitPose.tz()) * normal[2] > 0;
                    }
                }
                // Creates an anchor if a plane or a depth point was hit.
                if (planeHit || (trackable instanceof DepthPoint)) {
                    // Cap the number of objects created. This avoids overloading both the
                    // rendering system and ARCore.
                    if (anchor != null) {
                        anchor.detach();
                    }
                    // Adding an Anchor tells ARCore that it should track this position in
                    // space. This anchor is created on the Plane to place the 3D model
                    // in the correct position relative both to the world and to the plane.
                    anchor = hit.createAnchor();
                    // A queued MotionEvent can have any action. Only a release fixes the position;
                    // a press or move leaves a tentative anchor that onDrawFrame shows with the
                    // pawn.
                    if (tap.getAction() == MotionEvent.ACTION_UP) {
                        Pose cameraPose = camera.getPose();
                        Pose anchorPose = anchor.getPose();
                        anchor.detach();
                        // Position becomes the camera's offset from the anchor, which makes the
                        // anchor the origin. For example, camera (0.3, 1.4, −0.2) and anchor (0.5,
                        // 0, −1.0) give (−0.2, 1.4, 0.8) and cameraHeight 1.4.
                        position = new Vector3f(
                                cameraPose.tx() - anchorPose.tx(),
                                cameraPose.ty() - anchorPose.ty(),
                                cameraPose.tz() - anchorPose.tz());
                        cameraHeight = position.y;
                        // The session is replaced by a new one. The new one has to be given the
                        // camera texture and display geometry here, since onSurfaceCreated and
                        // onSurfaceChanged are not called again. If it fails, only a log line is
                        // written and placed still becomes true.
                        arCoreSession.close();
                        anchor = null;
                        try {
                            arCoreSession = new Session(context);
                            Config config = new Config(arCoreSession);
                            config.setAugmentedImageDatabase(null);
                            config.setInstantPlacementMode(Config.InstantPlacementMode.DISABLED);
                            arCoreSession.configure(config);
                            arCoreSession.resume();
                            arCoreSession.setCameraTextureName(backgroundDrawer.textureId);
                            arCoreSession.setDisplayGeometry(displayHelper.display.getRotation(), displayHelper.width, displayHelper.height);
                        } catch (Exception e) {
                            LogUtils.e(TAG, e.getMessage());
                        }
                        // Set after the session swap, so the next onDrawFrame draws the video and
                        // stops anchor selection.
                        placed = true;
                        TouchHelper.Getter.INSTANCE.placedStatus = placed;
                        // The other hits belong to the closed session: no anchor is made on them.
                        break;
                    }
                }
            }
        }
    }

    // 华为AR的锚点
    public final void placeAnchor(ARFrame frame, ARCamera camera) {
        // Handle one tap per frame.
        TouchHelper touchHelper = TouchHelper.Getter.INSTANCE;
        // Mirrors the ARCore placeAnchor, with two differences: depth points are not accepted, and
        // the old session is stopped, not closed, before a new one is built.
        MotionEvent tap = !touchHelper.touchQueue.isEmpty() ? touchHelper.touchQueue.poll() : null;
        if (tap != null && camera.getTrackingState() == ARTrackable.TrackingState.TRACKING) {
            for (ARHitResult hit : frame.hitTest(tap)) {
                // Check if any plane was hit, and if it was hit inside the plane polygon
                ARTrackable trackable = hit.getTrackable();
                boolean planeHit = false;
                if (trackable instanceof ARPlane) {
                    ARPlane plane = (ARPlane) trackable;
                    if (plane.isPoseInPolygon(hit.getHitPose())
                            && plane.getType() == ARPlane.PlaneType.HORIZONTAL_UPWARD_FACING) {
                        ARPose hitPose = hit.getHitPose();
                        ARPose viewPose = camera.getPose();
                        float[] normal = new float[3];
                        float cameraX = viewPose.tx();
                        float cameraY = viewPose.ty();
                        float cameraZ = viewPose.tz();
                        hitPose.getTransformedAxis(1, 1.0f, normal, 0);
                        // The camera has to be on the upper side of the plane.
                        planeHit = (cameraX - hitPose.tx()) * normal[0] + (cameraY - hitPose.ty()) * normal[1]
                                + (cameraZ - hitPose.tz()) * normal[2] > 0;
                    }
                }
                // Creates an anchor if a plane was hit.
                if (planeHit) {
                    // Cap the number of objects created. This avoids overloading both the
                    // rendering system and the AR session.
                    if (arAnchor != null) {
                        arAnchor.detach();
                    }
                    // Adding an Anchor tells the AR session that it should track this position in
                    // space. This anchor is created on the Plane to place the 3D model
                    // in the correct position relative both to the world and to the plane.
                    arAnchor = hit.createAnchor();
                    if (tap.getAction() == MotionEvent.ACTION_UP) {
                        ARPose cameraPose = camera.getPose();
                        ARPose anchorPose = arAnchor.getPose();
                        arAnchor.detach();
                        position = new Vector3f(
                                cameraPose.tx() - anchorPose.tx(),
                                cameraPose.ty() - anchorPose.ty(),
                                cameraPose.tz() - anchorPose.tz());
                        cameraHeight = position.y;
                        huaweiSession.stop();
                        arAnchor = null;
                        // 重新创建ar session
                        try {
                            // The new session is set to find horizontal planes only and to use
                            // blocking update mode, then gets the camera texture and display
                            // geometry as in onSurfaceCreated and onSurfaceChanged.
                            huaweiSession = new ARSession(context.getApplicationContext());
                            ARWorldTrackingConfig config = new ARWorldTrackingConfig(huaweiSession);
                            config.setFocusMode(ARConfigBase.FocusMode.AUTO_FOCUS);
                            config.setPlaneFindingMode(ARConfigBase.PlaneFindingMode.HORIZONTAL_ONLY);
                            config.setUpdateMode(ARConfigBase.UpdateMode.BLOCKING);
                            config.setLightingMode(0);
                            huaweiSession.configure(config);
                            huaweiSession.resume();
                            huaweiSession.setCameraTextureName(backgroundDrawer.textureId);
                            huaweiSession.setDisplayGeometry(displayHelper.display.getRotation(), displayHelper.width, displayHelper.height);
                        } catch (Exception e) {
                            LogUtils.e(TAG, e.getMessage());
                        }
                        placed = true;
                        TouchHelper.Getter.INSTANCE.placedStatus = placed;
                        // The other hits belong to the stopped session: no anchor is made on them.
                        break;
                    }
                }
            }
        }
    }

    // 检查平面状态
    public final void notifyPlaneState() {
        // Sends READY_TO_PLACE if any plane is tracking, else SEARCHING_PLANE. onDrawFrame calls
        // it on every frame until placement, so the observer gets an event every frame, not only
        // on changes.
        boolean found = false;
        if (arCoreSession != null) {
            Collection<Plane> allPlanes = arCoreSession.getAllTrackables(Plane.class);
            for (Plane plane : allPlanes) {
                if (plane.getTrackingState() == TrackingState.TRACKING) {
                    found = true;
                    break;
                }
            }
        } else if (huaweiSession != null) {
            Collection<ARPlane> allPlanes = huaweiSession.getAllTrackables(ARPlane.class);
            for (ARPlane plane : allPlanes) {
                if (plane.getTrackingState() == ARTrackable.TrackingState.TRACKING) {
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            observer.onEvent(TcrArSession.Event.READY_TO_PLACE, "点击或拖动屏幕中的平面放置锚点以确定您在云端中的初始位置...");
        } else {
            observer.onEvent(TcrArSession.Event.SEARCHING_PLANE, "正在识别可放置锚点的平面中，请缓慢移动摄像头...");
        }
    }

    // 更新位姿
    public final void updatePose(com.tencent.tcr.ar.bean.math.Pose pose) {
        // Builds the pose sent to the cloud. Orientation is the device rotation combined with the
        // accumulated spin and yaw. Position adds the device's horizontal steps turned by yaw,
        // plus stick movement, and y comes from the device each call. A null pose, which comes
        // when there is no session, sends nothing.
        if (pose == null) {
            return;
        }
        // Orientation is rebuilt from the device on each call, so spin and yaw are applied again
        // every time; only spinRotation and yawRotation accumulate.
        orientation.setQuaternion(pose.qx, pose.qy, pose.qz, pose.qw);

        float length = 0f;
        float angle = 0f;
        // The setters take the same lock, so a speed cannot change between its test and its use
        // here.
        synchronized (lock) {
            if (Math.abs(spinSpeed) > 1e-6) {
                // Each call turns spinRotation about Y by spinSpeed. For example, setSpin(1.5)
                // makes spinSpeed 1.5/30 = 0.05, so 30 calls add 1.5.
                deltaRotation.fromAngleAxis(spinSpeed, Quaternion4f.AXIS_Y);
                deltaRotation.multiplication(spinRotation, spinRotation);
            }
            // 旋转
            orientation.multiplication(spinRotation);

            if (Math.abs(yawSpeed) > 1e-6) {
                deltaRotation.fromAngleAxis(yawSpeed, Quaternion4f.AXIS_Y);
                deltaRotation.multiplication(yawRotation, yawRotation);
                yaw = yaw + yawSpeed;
                // Keeps yaw inside (−2π, 2π), and one wrap per call is enough while |yawSpeed| <
                // 2π. For example, yaw 6.25 plus 0.05 is 6.30 ≥ 6.283, which becomes ≈ 0.017.
                if (Math.abs(yaw) >= Math.PI * 2) {
                    yaw = (float) (yaw < 0 ? yaw + Math.PI * 2 : yaw - Math.PI * 2);
                }
            }
            // 偏航角
            yawRotation.multiplication(orientation, orientation);
        }

        // 坐标速度
        float speedX;
        float speedZ;
        // The step is measured in the horizontal plane with z negated. lastPosition starts at
        // zero, so the first call's step is the device's whole horizontal distance from the
        // session origin.
        float dX = (float) (pose.tx - lastPosition.x);
        float dZ = (float) (-pose.tz - lastPosition.z);
        lastPosition.x = pose.tx;
        lastPosition.z = -pose.tz;
        length = (float) Math.sqrt(Math.pow(dX, 2) + Math.pow(dZ, 2));
        if (length > 0) {
            if (dZ != 0) {
                // angle is the step's heading from +z toward +x, and the π correction moves atan's
                // result into the right quadrant. For example, dX 1 and dZ −1 give atan −π/4; the
                // dX > 0 case adds π to make 3π/4, and with yaw 0 the update below adds 1 to x and
                // 1 to z.
                angle = (float) Math.atan(dX / dZ);
                if ((angle > 0 && dZ < 0) || (angle < 0 && dX > 0)) {
                    angle += Math.PI;
                }
            } else {
                // A purely sideways step points along x: π/2 when dX ≥ 0 and 3π/2 otherwise.
                if (dX >= 0) {
                    angle = (float) (Math.PI * 0.5);
                } else {
                    angle = (float) (Math.PI * 1.5);
                }
            }
        }

        // The moveScale check also guards the division below; it is read once, as the stick
        // callback writes it on another thread. For example, speed 1, scale 1, offset 0 and
        // direction 0 lower z by 1/30 ≈ 0.033 per call and leave x unchanged.
        float moveScale = this.moveScale;
        if (moveSpeed > 1e-6 && moveScale > 1e-6) {
            // Stick direction is the orientation's roll, as getRoll returns it, plus the stick's
            // own offset angle.
            float direction = orientation.getRoll();
            float moveLength = moveSpeed;
            speedX = (float) (moveLength * Math.sin(moveOffset + direction));
            speedZ = (float) (moveLength * Math.cos(moveOffset + direction));
            float moveX = speedX / moveScale;
            float moveZ = speedZ / moveScale;
            position.x += moveX * (float) FRAME_PERIOD;
            position.z -= moveZ * (float) FRAME_PERIOD;
        }

        // The step length is applied along angle − yaw, so device motion turns with the
        // accumulated yaw. y is not accumulated: it is set each call to cameraHeight plus the
        // device's y.
        position.x += (float) Math.sin(angle - yaw) * length;
        position.y = cameraHeight + pose.ty;
        position.z -= (float) Math.cos(angle - yaw) * length;

        poseEvent.position = position;
        poseEvent.orientation = orientation;

        // A failed send is logged and skipped, and the next frame sends a new pose.
        try {
            tcrSession.sendPose(poseEvent);
        } catch (RuntimeException e) {
            LogUtils.w(TAG, e.getMessage());
        }
    }

    /**
     * Draws the video quad and returns whether a new video frame was latched on this call, which
     * onDrawFrame uses for the one-time SUCCESS event. If no new frame came, the quad is still
     * drawn from the last latched texture.
     */
    public final boolean drawFrame(Frame frame) {
        boolean isFrame;
        if (drawBackground) {
            if (arCoreSession != null) {
                backgroundDrawer.updateFromFrame(frame);
            }
            // 打开混合模式
            GLES20.glEnable(GLES20.GL_BLEND);
            // Standard alpha blending, result = src·a + dst·(1 − a), so transparent video pixels
            // show the camera image. It is turned off after the quad so later draws are not
            // blended.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            isFrame = textureRenderer.updateTexture();
            quadDrawer.draw();
            // 关闭混合模式
            GLES20.glDisable(GLES20.GL_BLEND);
        } else {
            isFrame = textureRenderer.updateTexture();
            quadDrawer.draw();
        }
        return isFrame;
    }

    /**
     * Huawei counterpart. A null frame is accepted: the background is then not refreshed, and only
     * the quad is drawn.
     */
    public final boolean drawFrame(ARFrame huaweiFrame) {
        boolean isFrame;
        if (drawBackground) {
            if (huaweiSession != null && huaweiFrame != null) {
                backgroundDrawer.updateFromArFrame(huaweiFrame);
            }
            // 打开混合模式
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            isFrame = textureRenderer.updateTexture();
            quadDrawer.draw();
            // 关闭混合模式
            GLES20.glDisable(GLES20.GL_BLEND);
        } else {
            isFrame = textureRenderer.updateTexture();
            quadDrawer.draw();
        }
        return isFrame;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Runs after onSurfaceCreated and on each resize. The size is stored in displayHelper, and
        // placeAnchor also reads it when it rebuilds the session.
        if (arCoreSession == null && huaweiSession == null) {
            return;
        }
        LogUtils.i(TAG, "width = " + width + ", height = " + height);
        this.width = width;
        this.height = height;
        displayHelper.width = width;
        displayHelper.height = height;

        float widthF = width;
        // For any nonzero size the expression reduces to (1 − 0.5)/2 = 0.25. For example, width
        // 1080 and height 2340 give 1170 / 2.1667 / 1080 = 0.5, so v runs from 0.25 to 0.75.
        float textureCoordMargin = (1.0f - (float) (height * 0.5) / (height / widthF) / widthF) / 2.0f;
        float textureCoordMarginMax = 1.0f - textureCoordMargin;

        // Four (u, v) corner pairs cover u from 0 to 0.5 and v from the margin to 1 − margin,
        // which is the left half of the video.
        quadDrawer.quadTexCoords[0] = 0.0f;
        quadDrawer.quadTexCoords[1] = textureCoordMarginMax;
        quadDrawer.quadTexCoords[2] = 0.5f;
        quadDrawer.quadTexCoords[3] = textureCoordMarginMax;
        quadDrawer.quadTexCoords[4] = 0.0f;
        quadDrawer.quadTexCoords[5] = textureCoordMargin;
        quadDrawer.quadTexCoords[6] = 0.5f;
        quadDrawer.quadTexCoords[7] = textureCoordMargin;


        // Rotate the texture coordinates by 90 degrees.
        float x = quadDrawer.quadTexCoords[0];
        float y = quadDrawer.quadTexCoords[1];
        quadDrawer.quadTexCoords[0] = quadDrawer.quadTexCoords[2];
        quadDrawer.quadTexCoords[1] = quadDrawer.quadTexCoords[3];

        quadDrawer.quadTexCoords[2] = quadDrawer.quadTexCoords[6];
        quadDrawer.quadTexCoords[3] = quadDrawer.quadTexCoords[7];

        quadDrawer.quadTexCoords[6] = quadDrawer.quadTexCoords[4];
        quadDrawer.quadTexCoords[7] = quadDrawer.quadTexCoords[5];

        quadDrawer.quadTexCoords[4] = x;
        quadDrawer.quadTexCoords[5] = y;

        // GL vertex data needs a direct buffer in native byte order. A new buffer replaces the
        // drawer's old one, and position(0) rewinds it after put so drawing reads from the start.
        ByteBuffer bbTexCoords =
                ByteBuffer.allocateDirect(quadDrawer.quadTexCoords.length * Float.BYTES);
        bbTexCoords.order(ByteOrder.nativeOrder());
        quadDrawer.texCoordBuffer = bbTexCoords.asFloatBuffer();
        quadDrawer.texCoordBuffer.put(quadDrawer.quadTexCoords);
        quadDrawer.texCoordBuffer.position(0);

        // The session gets the new rotation and size so its camera image fits the resized view.
        if (arCoreSession != null) {
            arCoreSession.setDisplayGeometry(displayHelper.display.getRotation(), displayHelper.width, displayHelper.height);
        } else if (huaweiSession != null) {
            huaweiSession.setDisplayGeometry(displayHelper.display.getRotation(), displayHelper.width, displayHelper.height);
        }
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Each frame updates the session, sends the pose, then draws either the anchor-selection
        // view or the video. Only CameraNotAvailableException is caught; any other exception
        // leaves this method.
        if (arCoreSession == null && huaweiSession == null) {
            return;
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        try {
            Frame frame = null;
            Camera camera = null;
            ARFrame huaweiFrame = null;
            ARCamera huaweiArCamera = null;
            com.tencent.tcr.ar.bean.math.Pose pose = null;
            if (arCoreSession != null) {
                // update() has to come first on each frame because the frame and camera it returns
                // are used for the pose, the hit tests and the drawing below.
                frame = arCoreSession.update();
                camera = frame.getCamera();
                pose = new com.tencent.tcr.ar.bean.math.Pose(camera.getPose());
            } else if (huaweiSession != null) {
                huaweiFrame = huaweiSession.update();
                huaweiArCamera = huaweiFrame.getCamera();
                pose = new com.tencent.tcr.ar.bean.math.Pose(huaweiArCamera.getPose());
            }

            updatePose(pose);

            boolean isFrame = false;
            // 绘制内容
            if (anchorMode) {
                // Until placement, the camera image and the pawn on the tentative anchor are
                // drawn, but no video. isFrame stays false, so SUCCESS cannot be sent before
                // placement.
                if (!placed) {
                    // 显式刷新锚点选择
                    if (arCoreSession != null && frame != null) {
                        backgroundDrawer.updateFromFrame(frame);
                    } else if (huaweiSession != null && huaweiFrame != null) {
                        backgroundDrawer.updateFromArFrame(huaweiFrame);
                    }
                    notifyPlaneState();
                    if (arCoreSession != null) {
                        placeAnchor(frame, camera);
                    } else if (huaweiSession != null) {
                        placeAnchor(huaweiFrame, huaweiArCamera);
                    }
                    // After a released tap the anchor is null again, so the pawn is drawn only for
                    // a press or move whose anchor is still tracking.
                    if (anchor != null
                            && frame != null
                            && camera != null
                            && anchor.getTrackingState() == TrackingState.TRACKING) {
                        objectDrawer.draw(frame, camera, anchor);
                    } else if (arAnchor != null
                            && huaweiFrame != null
                            && huaweiArCamera != null
                            && arAnchor.getTrackingState() == ARTrackable.TrackingState.TRACKING) {
                        objectDrawer.draw(huaweiFrame, huaweiArCamera, arAnchor);
                    }
                } else {
                    // frame is set only on the ARCore path, so a null frame means the Huawei frame
                    // is drawn.
                    if (frame != null) {
                        isFrame = drawFrame(frame);
                    } else {
                        isFrame = drawFrame(huaweiFrame);
                    }
                }
            } else {
                if (frame != null) {
                    isFrame = drawFrame(frame);
                } else {
                    isFrame = drawFrame(huaweiFrame);
                }
            }

            // SUCCESS is sent once, on the first call where the video texture got a new frame.
            if (isFrame && successPending) {
                observer.onEvent(TcrArSession.Event.SUCCESS, "");
                successPending = false;
            }
        } catch (CameraNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * The setters turn a rate into a per-frame step under lock, and updatePose reads it. For
     * example, setYaw(0.9) stores 0.03. getYaw returns the accumulated angle, but getSpin returns
     * the stored per-frame step rather than the value passed to setSpin.
     */
    public final ArSessionCallback arCallback = new ArSessionCallback() {

        @Override
        public float getYaw() {
            return yaw;
        }

        @Override
        public void setYaw(float yaw) {
            synchronized (lock) {
                yawSpeed = yaw * (float) FRAME_PERIOD;
            }
        }

        @Override
        public float getSpin() {
            return spinSpeed;
        }

        @Override
        public void setSpin(float spin) {
            synchronized (lock) {
                spinSpeed = spin * (float) FRAME_PERIOD;
            }
        }

        @Override
        public void onTouch(MotionEvent event) {

        }
    };

    /**
     * Reads three values in order: offset angle, speed and scale, so result needs at least three
     * entries. updatePose reads them on the GL thread.
     */
    public final AsyncCallback<List<Float>> stickCallback = new AsyncCallback<List<Float>>() {
        @Override
        public void onSuccess(List<Float> result) {
            moveOffset = result.get(0);
            moveSpeed = result.get(1);
            moveScale = result.get(2);
        }

        @Override
        public void onFailure(int code, String message) {

        }
    };

    /**
     * In the code here only stickCallback writes these. All start at 0, so no stick movement is
     * applied before the first callback.
     */
    public volatile float moveSpeed;
    public volatile float moveScale;
    public volatile float moveOffset;

}
