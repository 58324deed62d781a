package com.tencent.tcrgamepad;

import android.view.MotionEvent;

/**
 * 接收虚拟手柄上没有被任何按键消费的触摸事件（例如用于旋转或滑动画面）
 */
public interface IGamepadTouchDelegate {

    /**
     * @return true 表示消费该事件
     */
    boolean onGamepadTouch(MotionEvent event);
}
