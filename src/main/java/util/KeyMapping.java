/*
 * Immutable entry of InstructionBuilder's table. build writes type and code into the instruction,
 * while enabled only marks ids that need the virtual gamepad: gamepad buttons, the left and right
 * sticks, the triggers and the d-pad.
 */
package util;

/**
 * 按键 id 到指令的映射
 */
public class KeyMapping {
    /**
     * 配置中的按键 id，如 gamepad_a、keyboard_ShiftL、mouse_left
     */
    public final String key;
    /**
     * 指令类型，如 gamepadkey、keyboard、mouseleft、mouse_scroll_up、axisleft、lt
     */
    public final String type;
    /**
     * 手柄按键 mask、虚拟键码或滚动量
     */
    public final int code;
    /**
     * 该按键需要连接虚拟手柄
     */
    public final boolean enabled;

    public KeyMapping(String key, String type, int code, boolean enabled) {
        this.key = key;
        this.type = type;
        this.code = code;
        this.enabled = enabled;
    }
}
