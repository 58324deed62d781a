package com.tencent.tcr.sdk.api;

/**
 * Gamepad input API. Stick and trigger events take a KeyType whose toString() is the name sent,
 * not the enum constant name.
 */
public interface Gamepad {

    /**
     * LS and RS are meant for onGamepadStick, and LT and RT for onGamepadTrigger. Changing a
     * toString() value changes what is sent.
     */
    enum KeyType {
        /** left stick **/
        LS {
            @Override
            public String toString() {
                return "axisleft";
            }
        },

        /** right stick **/
        RS {
            @Override
            public String toString() {
                return "axisright";
            }
        },

        /** left trigger **/
        LT {
            @Override
            public String toString() {
                return "lt";
            }
        },

        /** right trigger **/
        RT {
            @Override
            public String toString() {
                return "rt";
            }
        }
    }

    /**
     * Connect gamepad
     */
    void connectGamepad();

    /**
     * Disconnect gamepad
     */
    void disconnectGamepad();

    /**
     * Gamepad key event
     *
     * @param keyCode The {@link android.view.KeyEvent#KEYCODE_BUTTON_START} etc
     */
    void onGamepadKey(int keyCode, boolean pressed);

    /**
     * Joystick event
     *
     * @param keyType ls, rs
     * @param x       x of joystick
     * @param y       y of joystick
     */
    void onGamepadStick(KeyType keyType, int x, int y);

    /**
     * 手柄扳机事件
     *
     * @param keyType lt, rt
     * @param value   trigger value
     * @param pressed true: 按下，false：松开
     */
    void onGamepadTrigger(KeyType keyType, int value, boolean pressed);
}
