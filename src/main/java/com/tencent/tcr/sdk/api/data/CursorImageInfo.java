/*
 * Plain holder for the cloud mouse cursor image and its hot spot, the point inside the bitmap that
 * marks the pointer position; all three fields are public and can be changed after construction.
 */
package com.tencent.tcr.sdk.api.data;

import android.graphics.Bitmap;

/**
 * 云端鼠标光标图片
 *
 * The cloud's mouse cursor image and its hot spot.
 */
public class CursorImageInfo {

    /**
     * 光标图片
     */
    public Bitmap cursorBitmap;
    /**
     * 热点x
     */
    public int hotSpotX;
    /**
     * 热点y
     */
    public int hotSpotY;

    /**
     * Keeps the given Bitmap reference and hot spot values as passed, with no null or range
     * checks.
     */
    public CursorImageInfo(Bitmap bitmap, int hotSpotX, int hotSpotY) {
        this.cursorBitmap = bitmap;
        this.hotSpotX = hotSpotX;
        this.hotSpotY = hotSpotY;
    }

    @Override
    public String toString() {
        // The bitmap prints through Bitmap's own toString, not its pixels.
        return "CursorImageInfo{" +
                "cursorBitmap=" + cursorBitmap +
                ", hotSpotX=" + hotSpotX +
                ", hotSpotY=" + hotSpotY +
                '}';
    }
}
