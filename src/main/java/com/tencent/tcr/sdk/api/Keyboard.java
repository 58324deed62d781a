package com.tencent.tcr.sdk.api;

/**
 * 键盘接口，键值为Windows虚拟键码
 *
 * Keyboard input; key codes are Windows virtual-key codes.
 */
public interface Keyboard {

    /**
     * 按键 Key press or release
     *
     * @param keyCode 键值 the virtual-key code
     * @param down 是否按下 true for press
     */
    void onKeyboard(int keyCode, boolean down);

    /**
     * 区分左右的按键（如Shift、Ctrl、Alt） Key press or release of a key with a left and a right
     * copy (Shift, Ctrl, Alt)
     *
     * @param keyCode 键值 the virtual-key code
     * @param down 是否按下 true for press
     * @param isLeft 是否左侧按键 true for the left key
     */
    void onKeyboard(int keyCode, boolean down, boolean isLeft);

    /**
     * 查询云端大写锁定状态 Query the cloud's caps lock state
     *
     * @param callback 结果为云端回复的JSON the cloud's reply as JSON
     */
    void checkKeyboardCapsLock(AsyncCallback<String> callback);

    /**
     * 重置云端键盘（释放所有按键） Reset the cloud keyboard (release every key)
     */
    void resetKeyboard();

    /**
     * 重置云端大写锁定 Reset the cloud's caps lock
     */
    void resetKeyboardCapsLock();
}
