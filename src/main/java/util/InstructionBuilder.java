/*
 * Holds a static table from configuration key ids to KeyMapping entries, filled once in the static
 * initializer, and turns a key id plus a press flag into a JSON instruction string. parseButtons
 * reads a whole configuration into ButtonInfo objects, while findMapping and build share the one
 * table. Gamepad buttons and keyboard keys produce type, key and down fields, mouse buttons
 * produce type and down, and scroll wheels produce type and delta on press only. Stick, trigger
 * and d-pad ids are in the table for their enabled flag, but build yields null for them.
 */
package util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.tencent.component.utils.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.ButtonInfo;

/**
 * 解析虚拟按键配置，并把按键 id 转换为发送给 GamepadManager 的 JSON 指令
 */
public final class InstructionBuilder {
    private static final String TAG = "TCRInstructionBuilder";

    /**
     * Written only during class initialization and read afterwards; lookups are exact and
     * case-sensitive, so "gamepad_A" finds nothing.
     */
    private static final Map<String, KeyMapping> sMappings = new HashMap<>();

    static {
        // 手柄按键，值为手柄按键的 mask，与实体手柄一致
        addGamepad("gamepad_up", 0x0001);
        addGamepad("gamepad_down", 0x0002);
        addGamepad("gamepad_left", 0x0004);
        addGamepad("gamepad_right", 0x0008);
        addGamepad("gamepad_start", 0x0010);
        addGamepad("gamepad_back", 0x0020);
        addGamepad("gamepad_l3", 0x0040);
        addGamepad("gamepad_r3", 0x0080);
        addGamepad("gamepad_lb", 0x0100);
        addGamepad("gamepad_rb", 0x0200);
        addGamepad("gamepad_a", 0x1000);
        addGamepad("gamepad_b", 0x2000);
        addGamepad("gamepad_x", 0x4000);
        addGamepad("gamepad_y", 0x8000);
        // 摇杆、扳机与方向键自行生成指令，这里只标记需要连接手柄
        add("stick_left", "axisleft", 0, true);
        add("stick_right", "axisright", 0, true);
        add("stick_xr", "stick_xr", 0, false);
        add("trigger_lt_max", "lt", 0, true);
        add("trigger_rt_max", "rt", 0, true);
        add("dpad", "dpad", 0, true);
        // 键盘按键，值为 Windows 虚拟键码；Shift/Ctrl/Alt 名称末尾 L 表示左侧按键
        for (char c = 'A'; c <= 'Z'; c++) {
            // Characters widen to their code points, so keyboard_A through keyboard_Z map to 65
            // through 90.
            addKeyboard("keyboard_" + c, c);
        }
        // Likewise keyboard_0 through keyboard_9 map to 48 through 57.
        for (char c = '0'; c <= '9'; c++) {
            addKeyboard("keyboard_" + c, c);
        }
        // F1 through F12 map to 112 through 123.
        for (int i = 1; i <= 12; i++) {
            addKeyboard("keyboard_F" + i, 111 + i);
        }
        addKeyboard("keyboard_Backspace", 8);
        addKeyboard("keyboard_Tab", 9);
        addKeyboard("keyboard_Enter", 13);
        addKeyboard("keyboard_ShiftL", 16);
        // Left and right variants share one code, so the instruction cannot tell the two sides
        // apart.
        addKeyboard("keyboard_ShiftR", 16);
        addKeyboard("keyboard_CtrlL", 17);
        addKeyboard("keyboard_CtrlR", 17);
        addKeyboard("keyboard_AltL", 18);
        addKeyboard("keyboard_AltR", 18);
        addKeyboard("keyboard_CapsLock", 20);
        addKeyboard("keyboard_Esc", 27);
        addKeyboard("keyboard_Space", 32);
        addKeyboard("keyboard_Left", 37);
        addKeyboard("keyboard_Up", 38);
        addKeyboard("keyboard_Right", 39);
        addKeyboard("keyboard_Down", 40);
        // 鼠标按键与滚轮，滚轮向上为负值
        add("mouse_left", "mouseleft", 0, false);
        add("mouse_right", "mouseright", 0, false);
        add("mouse_middle", "mousemiddle", 0, false);
        add("mouse_forward", "mouseforward", 0, false);
        add("mouse_backward", "mousebackward", 0, false);
        add("mouse_scroll_up", "mouse_scroll_up", -1, false);
        add("mouse_scroll_down", "mouse_scroll_down", 1, false);
    }

    private InstructionBuilder() {
    }

    private static void add(String key, String type, int code, boolean enabled) {
        sMappings.put(key, new KeyMapping(key, type, code, enabled));
    }

    private static void addGamepad(String key, int mask) {
        // Every gamepad button is marked as needing the virtual gamepad, and no keyboard key is.
        add(key, "gamepadkey", mask, true);
    }

    private static void addKeyboard(String key, int vk) {
        add(key, "keyboard", vk, false);
    }

    /**
     * 解析按键配置（JSON 数组），null 或无法解析时返回 null
     */
    public static List<ButtonInfo> parseButtons(String json) {
        // Blank input after trimming returns null before Gson is created, so callers get the same
        // null for a missing config and an unparsable one.
        if (json == null || TextUtils.isEmpty(json.trim())) {
            LogUtils.e(TAG, "parseButtons() empty config");
            return null;
        }
        try {
            // The TypeToken keeps the element type, so items become ButtonInfo objects rather than
            // maps. A non-array top level or malformed JSON throws a JsonParseException subtype
            // and also yields null.
            return new Gson().fromJson(json.trim(), new TypeToken<List<ButtonInfo>>() {}.getType());
        } catch (JsonParseException e) {
            LogUtils.e(TAG, "parseButtons() parse failed:" + e.getMessage());
            return null;
        }
    }

    /**
     * @return 按键 id 对应的映射，没有时返回 null
     */
    public static KeyMapping findMapping(String type) {
        return type == null ? null : sMappings.get(type);
    }

    /**
     * 生成按键指令；未知按键或不需要发送时返回 null
     */
    public static String build(String key, boolean press) {
        KeyMapping mapping = findMapping(key);
        if (mapping == null) {
            LogUtils.w(TAG, "build() unknown key:" + key);
            return null;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("type", mapping.type);
        // Example: build("gamepad_a", true) gives {"type":"gamepadkey","key":4096,"down":true},
        // and keyboard_Space released gives {"type":"keyboard","key":32,"down":false}.
        if (mapping.type.equals("gamepadkey") || mapping.type.equals("keyboard")) {
            msg.addProperty("key", mapping.code);
            msg.addProperty("down", press);
        } else if (mapping.type.startsWith("mouse_scroll")) {
            // 滚轮只在按下时发送
            if (!press) {
                return null;
            }
            // The scroll test must stay ahead of the plain mouse branch, because mouse_scroll_up
            // also starts with "mouse". Scroll-up pressed gives
            // {"type":"mouse_scroll_up","delta":-1}.
            msg.addProperty("delta", mapping.code);
        } else if (mapping.type.startsWith("mouse")) {
            // Mouse buttons send no key code; the type alone names the button, e.g.
            // {"type":"mouseleft","down":true}.
            msg.addProperty("down", press);
        } else {
            // axisleft, axisright, stick_xr, lt, rt and dpad end up here, so build returns null
            // for every stick, trigger and d-pad id.
            return null;
        }
        return msg.toString();
    }
}
