package listener;

/**
 * 键盘按键监听，由 KeyboardViewImpl 回调
 */
public interface KeyboardActionListener {

    /**
     * @param primaryCode 按键码（Windows 虚拟键码）
     * @param bDown true 为按下，false 为抬起
     * @param bQuickSwitch 该键需要同时按住 Shift（按键的 isModifier）
     */
    void onKey(int primaryCode, boolean bDown, boolean bQuickSwitch);
}
