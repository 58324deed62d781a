/*
 * Carries the layout of the streamed area inside the remote desktop window: its left and top
 * offsets, its width and height, and whether the cursor is shown. Gson fills it from snake_case
 * keys, and the constructor lets code build one directly.
 */
package com.tencent.tcr.sdk.api.data;

import com.google.gson.annotations.SerializedName;

/**
 * 远程桌面的数据
 */
public class RemoteDesktopInfo {

    /**
     * 是否展示鼠标
     */
    @SerializedName("cursor_showing")
    public boolean mCursorShowing;
    /**
     * 流区域距离窗口的offset
     */
    @SerializedName("app_window_left_offset")
    public int mAppWindowLeftOffset;
    /**
     * 流区域距离窗口的offset
     */
    @SerializedName("app_window_top_offset")
    public int mAppWindowTopOffset;
    /**
     * 流区域宽度
     */
    @SerializedName("screen_width")
    public int mScreenWidth;

    /**
     * 流区域高度
     */
    @SerializedName("screen_height")
    public int mScreenHeight;

    /**
     * The arguments are assigned in order, with w becoming the screen width and h the screen
     * height; none are checked for range.
     */
    public RemoteDesktopInfo(boolean showing,
                             int appWindowLeftOffset,
                             int appWindowTopOffset,
                             int w,
                             int h) {
        this.mCursorShowing = showing;
        this.mAppWindowLeftOffset = appWindowLeftOffset;
        this.mAppWindowTopOffset = appWindowTopOffset;
        this.mScreenWidth = w;
        this.mScreenHeight = h;
    }

    @Override
    public String toString() {
        return "RemoteDesktopInfo{" +
                "mCursorShowing=" + mCursorShowing +
                ", mAppWindowLeftOffset=" + mAppWindowLeftOffset +
                ", mAppWindowTopOffset=" + mAppWindowTopOffset +
                ", mScreenWidth=" + mScreenWidth +
                ", mScreenHeight=" + mScreenHeight +
                '}';
    }
}
