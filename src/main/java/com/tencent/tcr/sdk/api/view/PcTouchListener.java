package com.tencent.tcr.sdk.api.view;

import android.view.MotionEvent;

/**
 * 处理外接鼠标的移动事件（PC云端），映射为云端鼠标的移动
 *
 * Handles move events of an attached mouse (PC cloud), mapping them to the cloud mouse's moves.
 */
public interface PcTouchListener {

    /**
     * @param event 鼠标移动事件 hover or move event of the mouse
     * @return 是否已处理 whether the event was handled
     */
    boolean processMoveEvent(MotionEvent event);
}
