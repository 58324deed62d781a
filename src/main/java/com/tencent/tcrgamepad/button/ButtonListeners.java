/*
 * Declares the shared contract of virtual buttons: click modes, pressed state, layout within the
 * parent and a listener for JSON instructions.
 */
package com.tencent.tcrgamepad.button;

/**
 * 虚拟按键的公共接口：布局与指令发送
 */
public interface ButtonListeners {

    /**
     * 点击模式，按配置 clickMode 的序号解析
     * NORMAL=0：按下发送按下，抬起发送抬起；INSTANT=1：按下时立即发送按下与抬起；HOLD=2：每次按下切换按下/抬起
     */
    enum ClickMode {
        /**
         * Config selects these by ordinal, so reordering them changes what stored configs mean.
         */
        NORMAL, INSTANT, HOLD
    }

    enum ButtonStatus {
        NORMAL, PRESSED
    }

    /**
     * 指令监听器，接收按键生成的 JSON 指令
     */
    interface InstructionListener {
        void onSend(String instruction);
    }

    /**
     * 按父视图区域计算并设置自身位置
     */
    void layoutView(int left, int top, int right, int bottom);

    void setOnInstructionListener(InstructionListener listener);
}
