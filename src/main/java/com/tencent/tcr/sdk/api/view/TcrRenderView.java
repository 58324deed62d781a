package com.tencent.tcr.sdk.api.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.data.RemoteDesktopInfo;
import com.tencent.tcr.sdk.hide.TcrSessionInternal;
import com.tencent.tcr.sdk.hide.ViewPort;

/**
 * 视频渲染视图，由 TcrSdk#createTcrRenderView 创建
 *
 * Video render view, created by TcrSdk#createTcrRenderView. It holds the actual render view made
 * by {@link #createRenderView(TcrRenderViewType)}, filling the whole frame.
 */
public abstract class TcrRenderView extends FrameLayout implements PcTouchListener {

    /**
     * 渲染视图类型 Render view type
     */
    public enum TcrRenderViewType {
        /**
         * SurfaceView
         */
        SURFACE,
        /**
         * TextureView
         */
        TEXTURE
    }

    /**
     * 视频缩放方式 Video scale type
     */
    public enum ScaleType {
        /**
         * 保持比例，完整显示 Keep the aspect ratio and show the whole video
         */
        SCALE_ASPECT_FIT,
        /**
         * 拉伸铺满 Stretch to fill the view
         */
        SCALE_ASPECT_FILL,
        /**
         * 保持比例，铺满并裁剪 Keep the aspect ratio, fill the view and crop the rest
         */
        SCALE_ASPECT_CROP
    }

    /**
     * 视频旋转角度 Video rotation
     */
    public enum VideoRotation {
        ROTATION_0(0),
        ROTATION_90(90),
        ROTATION_180(180),
        ROTATION_270(270);

        private final int value;

        VideoRotation(int value) {
            this.value = value;
        }

        /**
         * @return 角度 degrees
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * 渲染回调 Render callbacks
     */
    public interface Observer {
        /**
         * 首帧已渲染 The first frame was rendered
         */
        void onFirstFrameRendered();
    }

    protected TcrRenderViewType mTcrRenderViewType;
    protected View mRenderView;
    protected Observer mObserver;
    private final InputDeviceEventHandler mInputDeviceEventHandler;
    private final TcrSession mSession;

    protected TcrRenderView(Context context, TcrRenderViewType type, TcrSession session) {
        super(context);
        mTcrRenderViewType = type;
        mRenderView = createRenderView(type);
        addView(mRenderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // 外接键盘、鼠标和手柄的事件经此发往云端；可获得焦点才能收到按键
        // Events of an attached keyboard, mouse or gamepad go to the cloud through it; keys need focus
        mInputDeviceEventHandler = new InputDeviceEventHandler(session);
        mInputDeviceEventHandler.setTouchListener(this);
        mSession = session;
        setFocusableInTouchMode(true);
    }

    /**
     * 设置渲染回调 Set the render callbacks
     */
    public void setObserver(Observer observer) {
        mObserver = observer;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mInputDeviceEventHandler.handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return mInputDeviceEventHandler.handleGenericMotionEvent(event) || super.dispatchGenericMotionEvent(event);
    }

    /**
     * 外接鼠标在视图上的位置映射为云端桌面上的位置：视频区域（ViewPort，居中于视图）对应远程桌面的流区域
     *
     * Maps an attached mouse's position on the view to the cloud desktop: the video area (ViewPort,
     * centred in the view) stands for the stream area of the remote desktop.
     */
    @Override
    public boolean processMoveEvent(MotionEvent event) {
        RemoteDesktopInfo desktop = mSession instanceof TcrSessionInternal
                ? ((TcrSessionInternal) mSession).getRemoteDesktopInfo() : null;
        ViewPort viewPort = ViewPort.getInstance();
        int left = getWidth() - viewPort.getViewPortRight();
        int top = getHeight() - viewPort.getViewPortBottom();
        int width = viewPort.getViewPortRight() - left;
        int height = viewPort.getViewPortBottom() - top;
        if (desktop == null || width < 1 || height < 1) {
            LogUtils.w("TcrRenderView", "processMoveEvent() no desktop info or video area, desktop=" + desktop);
            return false;
        }
        int x = desktop.mAppWindowLeftOffset + (int) ((event.getX() - left) * desktop.mScreenWidth / width);
        int y = desktop.mAppWindowTopOffset + (int) ((event.getY() - top) * desktop.mScreenHeight / height);
        mSession.getMouse().onMouseMoveTo(x, y);
        return true;
    }

    /**
     * 创建实际的渲染视图 Creates the actual render view for the type
     */
    protected abstract View createRenderView(TcrRenderViewType type);

    /**
     * 释放 Release the view
     */
    public abstract void release();

    /**
     * 显示调试信息 Show the debug overlay
     */
    public abstract void setDisplayDebugView(boolean display);

    /**
     * 开启超分 Enable super resolution
     */
    public abstract void setEnableSuperResolution(boolean enabled);

    /**
     * 设置视频旋转角度 Set the video rotation
     */
    public abstract void setVideoRotation(VideoRotation videoRotation);

    /**
     * 设置视频缩放方式 Set the video scale type
     */
    public abstract void setVideoScaleType(ScaleType type);
}
