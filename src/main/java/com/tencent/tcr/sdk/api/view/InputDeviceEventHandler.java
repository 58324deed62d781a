/*
 * Translates Android key and generic motion events from attached mice, keyboards and gamepads into
 * calls on the session's Mouse, Keyboard and Gamepad objects. handleKeyEvent and
 * handleGenericMotionEvent are the entry points. Key events go to the gamepad mapping first, and
 * otherwise to the keyboard mapping when a QWERTY keyboard is configured; motion events are routed
 * by the device's source flags to the gamepad axis path or the mouse path. Static tables, built
 * once at class load, convert Android codes into mouse key types, Windows virtual key codes and
 * gamepad button masks. Instance fields remember the last accepted mouse button and the last value
 * of every gamepad axis, so only changes are forwarded and each release matches its press.
 */
package com.tencent.tcr.sdk.api.view;

import android.content.res.Configuration;
import android.util.Pair;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.Gamepad;
import com.tencent.tcr.sdk.api.Keyboard;
import com.tencent.tcr.sdk.api.Mouse;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.hide.AppContextProvider;

import java.util.HashMap;

/*
 * 此处处理手机或者平板连接外设(鼠标、键盘或者游戏手柄)时候，操作外设触发的系列事件(Key events、Motion events等)
 */
class InputDeviceEventHandler {
    private static final String TAG = "InputDeviceEventHandler";

    // 鼠标按键状态到鼠标按键类型的映射表
    public static final HashMap<Integer, Mouse.KeyType> mouseKeyMap = new HashMap<>();
    // 安卓 keycode 到键盘虚拟键码的映射表
    public static final HashMap<Integer, Integer> keyboardKeyMap = new HashMap<>();
    // 安卓 keycode 到手柄按键 mask 的映射表
    public static final HashMap<Integer, Integer> gamepadKeyMap = new HashMap<>();

    static {
        // Keys are single-bit MotionEvent button-state values, and handleMouseClickDown looks up
        // the whole getButtonState(). A press made while another button is held therefore combines
        // bits, finds no entry and is not forwarded.
        mouseKeyMap.put(MotionEvent.BUTTON_PRIMARY, Mouse.KeyType.LEFT);
        mouseKeyMap.put(MotionEvent.BUTTON_SECONDARY, Mouse.KeyType.RIGHT);
        mouseKeyMap.put(MotionEvent.BUTTON_TERTIARY, Mouse.KeyType.MIDDLE);
        mouseKeyMap.put(MotionEvent.BUTTON_FORWARD, Mouse.KeyType.FORWARD);
        mouseKeyMap.put(MotionEvent.BUTTON_BACK, Mouse.KeyType.BACKWARD);

        // 手柄按键值和 keycode 的映射表，值为手柄按键的 mask 值
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_SELECT, 0x0020);
        // Gamepad button keycodes missing from this table, for example KEYCODE_BUTTON_L2, still
        // reach sendGamepadKey, where they are logged and reported as unhandled.
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_START, 0x0010);
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_A, 0x1000);
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_B, 0x2000);
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_X, 0x4000);
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_Y, 0x8000);
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_L1, 0x0100);
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_R1, 0x0200);
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_THUMBL, 0x0040);
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_THUMBR, 0x0080);




        // 键盘按键值和手机 keycode 的映射表，值为 Windows 虚拟键码
        keyboardKeyMap.put(KeyEvent.KEYCODE_0, 0x30);
        // Digits and letters use consecutive codes: KEYCODE_0..9 become 0x30..0x39 and A..Z become
        // 0x41..0x5A. A letter is sent the same with or without Shift, because the Shift state
        // travels as its own key event.
        keyboardKeyMap.put(KeyEvent.KEYCODE_1, 0x31);
        keyboardKeyMap.put(KeyEvent.KEYCODE_2, 0x32);
        keyboardKeyMap.put(KeyEvent.KEYCODE_3, 0x33);
        keyboardKeyMap.put(KeyEvent.KEYCODE_4, 0x34);
        keyboardKeyMap.put(KeyEvent.KEYCODE_5, 0x35);
        keyboardKeyMap.put(KeyEvent.KEYCODE_6, 0x36);
        keyboardKeyMap.put(KeyEvent.KEYCODE_7, 0x37);
        keyboardKeyMap.put(KeyEvent.KEYCODE_8, 0x38);
        keyboardKeyMap.put(KeyEvent.KEYCODE_9, 0x39);
        // A-Z
        keyboardKeyMap.put(KeyEvent.KEYCODE_A, 0x41);
        keyboardKeyMap.put(KeyEvent.KEYCODE_B, 0x42);
        keyboardKeyMap.put(KeyEvent.KEYCODE_C, 0x43);
        keyboardKeyMap.put(KeyEvent.KEYCODE_D, 0x44);
        keyboardKeyMap.put(KeyEvent.KEYCODE_E, 0x45);
        keyboardKeyMap.put(KeyEvent.KEYCODE_F, 0x46);
        keyboardKeyMap.put(KeyEvent.KEYCODE_G, 0x47);
        keyboardKeyMap.put(KeyEvent.KEYCODE_H, 0x48);
        keyboardKeyMap.put(KeyEvent.KEYCODE_I, 0x49);
        keyboardKeyMap.put(KeyEvent.KEYCODE_J, 0x4A);
        keyboardKeyMap.put(KeyEvent.KEYCODE_K, 0x4B);
        keyboardKeyMap.put(KeyEvent.KEYCODE_L, 0x4C);
        keyboardKeyMap.put(KeyEvent.KEYCODE_M, 0x4D);
        keyboardKeyMap.put(KeyEvent.KEYCODE_N, 0x4E);
        keyboardKeyMap.put(KeyEvent.KEYCODE_O, 0x4F);

        keyboardKeyMap.put(KeyEvent.KEYCODE_P, 0x50);
        keyboardKeyMap.put(KeyEvent.KEYCODE_Q, 0x51);
        keyboardKeyMap.put(KeyEvent.KEYCODE_R, 0x52);
        keyboardKeyMap.put(KeyEvent.KEYCODE_S, 0x53);
        keyboardKeyMap.put(KeyEvent.KEYCODE_T, 0x54);
        keyboardKeyMap.put(KeyEvent.KEYCODE_U, 0x55);
        keyboardKeyMap.put(KeyEvent.KEYCODE_V, 0x56);
        keyboardKeyMap.put(KeyEvent.KEYCODE_W, 0x57);
        keyboardKeyMap.put(KeyEvent.KEYCODE_X, 0x58);
        keyboardKeyMap.put(KeyEvent.KEYCODE_Y, 0x59);
        keyboardKeyMap.put(KeyEvent.KEYCODE_Z, 0x5A);
        //= (VK_OEM_PLUS);
        keyboardKeyMap.put(KeyEvent.KEYCODE_EQUALS, 0xBB);
        //, (VK_OEM_COMMA) ;
        keyboardKeyMap.put(KeyEvent.KEYCODE_COMMA, 0xBC);
        //- (VK_OEM_MINUS) ;
        keyboardKeyMap.put(KeyEvent.KEYCODE_MINUS, 0xBD);
        //. (VK_OEM_PERIOD) ;
        keyboardKeyMap.put(KeyEvent.KEYCODE_PERIOD, 0xBE);
        ///? (VK_OEM_2) ;
        keyboardKeyMap.put(KeyEvent.KEYCODE_SLASH, 0xBF);
        //` (VK_OEM_3) ;
        keyboardKeyMap.put(KeyEvent.KEYCODE_GRAVE, 0xC0);
        //[{ (VK_OEM_4) ;
        keyboardKeyMap.put(KeyEvent.KEYCODE_LEFT_BRACKET, 0xDB);
        /// | (VK_OEM_5) ;
        keyboardKeyMap.put(KeyEvent.KEYCODE_BACKSLASH, 0xDC);
        //]} (VK_OEM_6) ;
        keyboardKeyMap.put(KeyEvent.KEYCODE_RIGHT_BRACKET, 0xDD);
        // ' (VK_OEM_7) ;
        keyboardKeyMap.put(KeyEvent.KEYCODE_APOSTROPHE, 0xDE);
        // f1-f12键
        keyboardKeyMap.put(KeyEvent.KEYCODE_F1, 0x70); //112
        keyboardKeyMap.put(KeyEvent.KEYCODE_F2, 0x71); //113
        keyboardKeyMap.put(KeyEvent.KEYCODE_F3, 0x72); //114
        keyboardKeyMap.put(KeyEvent.KEYCODE_F4, 0x73); //115
        keyboardKeyMap.put(KeyEvent.KEYCODE_F5, 0x74); //116
        keyboardKeyMap.put(KeyEvent.KEYCODE_F6, 0x75); //117
        keyboardKeyMap.put(KeyEvent.KEYCODE_F7, 0x76); //118
        keyboardKeyMap.put(KeyEvent.KEYCODE_F8, 0x77); //119
        keyboardKeyMap.put(KeyEvent.KEYCODE_F9, 0x78); //120
        keyboardKeyMap.put(KeyEvent.KEYCODE_F10, 0x79); //121
        keyboardKeyMap.put(KeyEvent.KEYCODE_F11, 0x7A); //122
        keyboardKeyMap.put(KeyEvent.KEYCODE_F12, 0x7B); //123

        //numpad numlock数字键盘
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_0, 0x60); //96
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_1, 0x61); //97
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_2, 0x62); //98
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_3, 0x63); //99
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_4, 0x64); //100
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_5, 0x65); //101
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_6, 0x66); //102
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_7, 0x67); //103
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_8, 0x68); //104
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_9, 0x69); //105

        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_DOT, 0x6E); //110小数点
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_SUBTRACT, 0x6D); //109减号
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_DIVIDE, 0x6F); //111除号
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_ADD, 0x6B); //107加号
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_MULTIPLY, 0x6A); ///106乘号
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_ENTER, 0x6C); //108回车
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUM_LOCK, 0x90); //numlock


        // KEYCODE_DEL is Android's backspace key, so it maps to 0x08, while KEYCODE_FORWARD_DEL is
        // the delete key and maps to 0x2E.
        keyboardKeyMap.put(KeyEvent.KEYCODE_DEL, 0x08);
        keyboardKeyMap.put(KeyEvent.KEYCODE_FORWARD_DEL, 0x2E);
        keyboardKeyMap.put(KeyEvent.KEYCODE_TAB, 0x09);
        keyboardKeyMap.put(KeyEvent.KEYCODE_CAPS_LOCK, 0x14);
        // Both Shift keys map to 0x10; sendKeyboardKey sends the side separately.
        keyboardKeyMap.put(KeyEvent.KEYCODE_SHIFT_LEFT, 0x10);
        keyboardKeyMap.put(KeyEvent.KEYCODE_SHIFT_RIGHT, 0x10);
        keyboardKeyMap.put(KeyEvent.KEYCODE_ENTER, 0x0D);
        keyboardKeyMap.put(KeyEvent.KEYCODE_INSERT, 0x2D);
        keyboardKeyMap.put(KeyEvent.KEYCODE_MOVE_HOME, 0x24);
        keyboardKeyMap.put(KeyEvent.KEYCODE_MOVE_END, 0x23);
        keyboardKeyMap.put(KeyEvent.KEYCODE_PAGE_UP, 0x21);
        keyboardKeyMap.put(KeyEvent.KEYCODE_PAGE_DOWN, 0x22);
        keyboardKeyMap.put(KeyEvent.KEYCODE_ESCAPE, 0x1B);
        keyboardKeyMap.put(KeyEvent.KEYCODE_SPACE, 0x20);
        // 方向键
        keyboardKeyMap.put(KeyEvent.KEYCODE_DPAD_LEFT, 0x25);
        // Arrow keys arrive as DPAD keycodes, which KeyEvent.isGamepadButton does not count as
        // gamepad buttons, so they take the keyboard path when a QWERTY keyboard is configured.
        keyboardKeyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, 0x27);
        keyboardKeyMap.put(KeyEvent.KEYCODE_DPAD_UP, 0x26);
        keyboardKeyMap.put(KeyEvent.KEYCODE_DPAD_DOWN, 0x28);

        // Like Shift, left and right Alt and Ctrl share one code here; the side reaches the
        // keyboard only through the third argument in sendKeyboardKey.
        keyboardKeyMap.put(KeyEvent.KEYCODE_ALT_LEFT, 0x12);
        keyboardKeyMap.put(KeyEvent.KEYCODE_ALT_RIGHT, 0x12);
        keyboardKeyMap.put(KeyEvent.KEYCODE_CTRL_LEFT, 0x11);
        keyboardKeyMap.put(KeyEvent.KEYCODE_CTRL_RIGHT, 0x11);
        // ; (VK_OEM_1) ;
        keyboardKeyMap.put(KeyEvent.KEYCODE_SEMICOLON, 0xBA);
    }

    /**
     * Mouse, Keyboard and Gamepad are fetched from the session anew on each event; when a getter
     * returns null, the handler logs and returns false.
     */
    private final TcrSession session;

    // 记录最近一次按下的鼠标按键状态
    private int buttonState;
    // 记录手柄各个轴的状态
    private float hatX, hatY, leftStickX, leftStickY, rightStickX, rightStickY;
    /**
     * Axis fields start at 0.0 and hold the last value seen, so a first event with every axis idle
     * sends nothing.
     */
    private float leftTrigger, rightTrigger;
    /**
     * Receives mouse move events; it stays null until setTouchListener is called, and moves that
     * arrive before then are logged and dropped.
     */
    private PcTouchListener touchListener;

    /**
     * A null session makes both public entry points log and return false for every event.
     */
    public InputDeviceEventHandler(TcrSession session) {
        this.session = session;
    }

    public void setTouchListener(PcTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /* 处理键盘或者手柄的按键事件
     * @return 是否已处理
     * */
    public boolean handleKeyEvent(KeyEvent event) {

        // 来自鼠标(InputDevice.SOURCE_MOUSE=8194 或 InputDevice.SOURCE_MOUSE_RELATIVE=131076)的返回键事件不处理
        if ((event.getSource() == InputDevice.SOURCE_MOUSE ||
                event.getSource() == InputDevice.SOURCE_MOUSE_RELATIVE) &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Source is compared for equality rather than by bit test, so only a BACK event whose
            // source is exactly one of these two values is dropped here.
            return false;
        }
        if (session == null) {
            LogUtils.e(TAG, "handleKeyEvent() session=null");
            return false;
        }


        // Gamepad buttons are checked before the keyboard configuration, so they are forwarded
        // even when no QWERTY keyboard is present.
        boolean isPluggedGamepad = KeyEvent.isGamepadButton(event.getKeyCode());
        // 发送手柄按键
        if (isPluggedGamepad) {
            return sendGamepadKey(event);
        }

        // With any keyboard type other than KEYBOARD_QWERTY in the app's configuration,
        // non-gamepad key events are only logged and returned as unhandled.
        Configuration configuration = AppContextProvider.getContext().getResources().getConfiguration();
        // 发送键盘按键
        if (configuration.keyboard == Configuration.KEYBOARD_QWERTY) {
            return sendKeyboardKey(event);

        } else {
            LogUtils.w(TAG, "dispatchKeyEvent()->" + event + "\n" + event.getRepeatCount());

        }
        return false;
    }


    /*
     * 处理手柄或者鼠标的Motion事件。
     * Motion事件包括：鼠标移动、摇杆移动等。
     * */
    public boolean handleGenericMotionEvent(MotionEvent event) {
        InputDevice inputDevice = event.getDevice();
        // Without an InputDevice the source flags cannot be read, so the event is left to the
        // caller.
        if (inputDevice == null) {
            return false;
        }
        if (session == null) {
            LogUtils.e(TAG, "handleGenericMotionEvent() mSession=null");
            return false;
        }
        // Each source is tested as mask-equals-constant because SOURCE_* values include class bits
        // shared with other sources. Gamepad and joystick are tested before mouse, so a device
        // reporting both takes the gamepad path.
        if ((inputDevice.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                (inputDevice.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            // 游戏手柄事件
            return handleGamepadMotionEvent(event);

        } else if ((inputDevice.getSources() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            // 鼠标事件
            return handleMouseInputEvent(event);
        } else {
            LogUtils.w(TAG, "handleGenericMotionEvent() failed，event is not from mouse or gamepad");
        }
        return false;
    }

    /*
     * 处理鼠标的事件
     * */

    public boolean handleMouseInputEvent(MotionEvent event) {
        // Actions other than the four matched below, such as hover enter or exit, fall through and
        // return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_SCROLL:
                // 鼠标滚轮事件
                Mouse mouse = session.getMouse();
                if (mouse == null) {
                    LogUtils.w(TAG, "handleMouseInputEvent() mouse=null");
                    return false;
                }
                // AXIS_VSCROLL is positive when scrolling up; after negation, one notch up of 1.0
                // reaches onMouseScroll as -1.0.
                float vScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                // 乘以-1.0反转滚动方向
                mouse.onMouseScroll(vScroll * -1.0f);
                return true;
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_MOVE:
                // 鼠标移动
                if (touchListener == null) {
                    LogUtils.e(TAG, "handleGenericMotionEvent() mouse move failed,mPcTouchListener=null");
                    return false;
                }
                // Both hover moves (no button held) and moves with a button held go to the touch
                // listener, which handles the coordinates.
                touchListener.processMoveEvent(event);
                return true;
            case MotionEvent.ACTION_BUTTON_PRESS:
                return handleMouseClickDown(event);
            // Release does no lookup of its own; handleMouseClickUp reuses the state saved by the
            // last accepted press.
            case MotionEvent.ACTION_BUTTON_RELEASE:
                return handleMouseClickUp();
        }
        return false;
    }

    /*
     * 手柄事件处理入口
     * 手柄各种按键和轴都会触发此函数，处理流程：
     * 1. 处理手柄十字键（水平、垂直轴）；
     * 2. 处理手柄左右摇杆；
     * 3. 处理手柄左右扳机；
     * */
    private boolean handleGamepadMotionEvent(MotionEvent event) {
        Gamepad gamepad = session.getGamepad();
        if (gamepad == null) {
            LogUtils.w(TAG, "handleGamePadInputEvent() gamePad=null");
            return false;
        }
        // 数据解析
        float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // getAxisValue returns 0 for an axis the device lacks, so such an axis never differs from
        // its stored 0 and is never sent.
        float leftStickX = event.getAxisValue(MotionEvent.AXIS_X);
        float leftStickY = event.getAxisValue(MotionEvent.AXIS_Y);
        float rightStickX = event.getAxisValue(MotionEvent.AXIS_Z);
        float rightStickY = event.getAxisValue(MotionEvent.AXIS_RZ);
        float leftTrigger = event.getAxisValue(MotionEvent.AXIS_BRAKE);
        float rightTrigger = event.getAxisValue(MotionEvent.AXIS_GAS);
        // 处理十字键（左 0x04、右 0x08、上 0x01、下 0x02）
        Pair<Integer, Boolean> res = resolveAxisState(this.hatX, hatX);
        // Example: hatX moving from 0 to -1 resolves to (1, true) and presses left 0x04; going
        // back from -1 to 0 gives (1, false) and releases it; 0 to 1 gives (2, true) for right
        // 0x08. A result of 3 sends nothing.
        if (res.first == 1) {
            gamepad.onGamepadKey(0x04, res.second);
        } else if (res.first == 2) {
            gamepad.onGamepadKey(0x08, res.second);
        }
        // Stored after the comparison, so the next event is resolved against this value.
        this.hatX = hatX;
        res = resolveAxisState(this.hatY, hatY);
        if (res.first == 1) {
            gamepad.onGamepadKey(0x01, res.second);
        } else if (res.first == 2) {
            gamepad.onGamepadKey(0x02, res.second);
        }
        this.hatY = hatY;
        // 处理左右摇杆
        if (this.leftStickX != leftStickX || this.leftStickY != leftStickY) {
            // Both axes of a stick are sent together whenever either one changes. Values in -1..1
            // are scaled to ±32767, and Y is negated so that pushing up (negative on Android)
            // becomes positive: leftStickY -0.5 gives (int) 16383.5 = 16383.
            gamepad.onGamepadStick(Gamepad.KeyType.LS, (int) (leftStickX * 0x7FFF), (int) (leftStickY * 0x7FFF * -1));
            this.leftStickX = leftStickX;
            this.leftStickY = leftStickY;
        }
        if (this.rightStickX != rightStickX || this.rightStickY != rightStickY) {
            gamepad.onGamepadStick(Gamepad.KeyType.RS, (int) (rightStickX * 0x7FFF), (int) (rightStickY * 0x7FFF * -1));
            this.rightStickX = rightStickX;
            this.rightStickY = rightStickY;
        }
        // 处理左右扳机
        if (this.leftTrigger != leftTrigger) {
            // Trigger values 0..1 are scaled to 0..255 and truncated, so 0.5 sends 127. The third
            // argument is true on every call, including when the trigger returns to 0.
            gamepad.onGamepadTrigger(Gamepad.KeyType.LT, (int) (leftTrigger * 255), true);
            this.leftTrigger = leftTrigger;
        }
        if (this.rightTrigger != rightTrigger) {
            gamepad.onGamepadTrigger(Gamepad.KeyType.RT, (int) (rightTrigger * 255), true);
            this.rightTrigger = rightTrigger;
        }
        // Returns true whenever a gamepad exists, even if no axis changed.
        return true;
    }

    /**
     * Releases the button saved by the last accepted press. buttonState starts at 0, which has no
     * map entry, so a release before any accepted press is logged and returns false. The state is
     * not cleared here, so a second release sends the same key again.
     */
    private boolean handleMouseClickUp() {
        String extraMsg;
        Mouse mouse = session.getMouse();
        if (mouse == null) {
            extraMsg = "mouseClickUp() mouse=null";
        } else {
            Mouse.KeyType keyType = mouseKeyMap.get(buttonState);
            if (keyType != null) {
                LogUtils.d(TAG, "mouse click down:" + buttonState);
                mouse.onMouseKey(keyType, false);
                return true;
            }
            extraMsg = "do not handle mouse click up for state:" + buttonState;
        }
        LogUtils.w(TAG, extraMsg);
        return false;
    }

    private boolean handleMouseClickDown(MotionEvent event) {
        Mouse mouse = session.getMouse();
        if (mouse == null) {
            LogUtils.w(TAG, "mouseClickDown() mouse=null");
            return false;
        }
        // The exact combined button state must match one map key; see the note on mouseKeyMap.
        Mouse.KeyType keyType = mouseKeyMap.get(event.getButtonState());
        if (keyType == null) {
            LogUtils.w(TAG, "do not handle mouse click down for button state:" + event.getButtonState());
            return false;
        }
        LogUtils.d(TAG, "mouse click down:" + event.getButtonState());
        mouse.onMouseKey(keyType, true);
        // Saved only after the press has been forwarded, so that handleMouseClickUp releases
        // exactly this button.
        buttonState = event.getButtonState();
        return true;
    }

    /*
     * 发送手柄按键事件
     * */
    private boolean sendGamepadKey(KeyEvent event) {
        Integer gamePadKeyCode = gamepadKeyMap.get(event.getKeyCode());
        String extraMsg;
        if (gamePadKeyCode == null) {
            extraMsg = "sendGamePadKey() gamePadKeyCode=null," + "keycode=" + event.getKeyCode();
        } else {
            Gamepad gamepad = session.getGamepad();
            if (gamepad != null) {
                // Any action other than ACTION_DOWN, including ACTION_UP, is sent as a release,
                // and auto-repeat DOWN events are sent again as presses.
                boolean isDown = (event.getAction() == KeyEvent.ACTION_DOWN);
                gamepad.onGamepadKey(gamePadKeyCode, isDown);
                return true;
            }
            extraMsg = "sendGamePadKey() gamePad=null";
        }
        LogUtils.w(TAG, extraMsg);
        return false;
    }

    /*
     * 发送键盘按键事件，左右两侧的 Alt、Ctrl、Shift 键会带上左右侧标记
     * */
    private boolean sendKeyboardKey(KeyEvent event) {
        Integer keyboardKeyCode = keyboardKeyMap.get(event.getKeyCode());
        String extraMsg;
        if (keyboardKeyCode == null) {
            extraMsg = "sendKeyboardKey() keyboardKeyCode=null," + "keycode=" + event.getKeyCode();
        } else {
            Keyboard keyboard = session.getKeyboard();
            if (keyboard != null) {

                // Same press and release rule as sendGamepadKey: only ACTION_DOWN counts as a
                // press, so repeats resend the key as pressed.
                boolean isDown = (event.getAction() == KeyEvent.ACTION_DOWN);
                int keyCode = event.getKeyCode();
                // A third argument of true marks the left-side modifier and false the right one;
                // every other key uses the two-argument overload. Example: KEYCODE_CTRL_RIGHT
                // sends 0x11 with false.
                if (keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_LEFT) {
                    keyboard.onKeyboard(keyboardKeyCode, isDown, true);
                } else if (keyCode == KeyEvent.KEYCODE_ALT_RIGHT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
                    keyboard.onKeyboard(keyboardKeyCode, isDown, false);
                } else {
                    keyboard.onKeyboard(keyboardKeyCode, isDown);
                }
                return true;
            }
            extraMsg = "sendKeyboardKey() keyboard=null";
        }
        LogUtils.w(TAG, extraMsg);
        return false;
    }

    private boolean sendMouseKey(KeyEvent event) {
        // Looks up the key event's keycode in mouseKeyMap, whose keys are MotionEvent button-state
        // bits, and forwards the mapped type with press or release taken from the action.
        Mouse.KeyType mouseKeyType = mouseKeyMap.get(event.getKeyCode());
        String extraMsg;
        if (mouseKeyType == null) {
            extraMsg = "sendMouseKey() mouseKeyCode=null," + "keycode=" + event.getKeyCode();
        } else {
            Mouse mouse = session.getMouse();
            if (mouse != null) {
                boolean isDown = (event.getAction() == KeyEvent.ACTION_DOWN);
                mouse.onMouseKey(mouseKeyType, isDown);
                return true;
            }
            extraMsg = "sendMouseKey() mouse=null";
        }
        LogUtils.w(TAG, extraMsg);
        return false;
    }

    /**
     * 轴状态改变检测
     *
     * @return first: 1: 左/上方向值发生改变
     * 2: 右/下方向值发生改变
     * 3: 无变化，无需处理
     * second: 上一次的值是否为 0（即按下）
     */
    private Pair<Integer, Boolean> resolveAxisState(float preValue, float currentValue) {
        // For hat values of -1, 0 and 1, a press or a release has one side at 0, so the sum
        // carries the sign of the active direction: 0 then -1 sums to -1 (key 1), and 1 then 0
        // sums to 1 (key 2). isPressed is true only when moving off 0.
        if (preValue == currentValue) {
            return new Pair<>(3, false);
        } else {
            int key = 1;
            float increase = preValue + currentValue;
            if (increase > 0) {
                key = 2;
            }
            boolean isPressed = preValue == 0;
            return new Pair<>(key, isPressed);
        }
    }
}
