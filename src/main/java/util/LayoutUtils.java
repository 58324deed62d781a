/*
 * Converts the string sizes and positions of ButtonInfo into pixels. resolve reads the static
 * scale at each call, so changing it affects every later layout in the process.
 */
package util;

import com.tencent.component.utils.LogUtils;

/**
 * 按键位置与尺寸换算
 */
public final class LayoutUtils {
    private static final String TAG = "TCRLayoutUtils";

    /**
     * 当前手柄视图宽度
     */
    public static int screenWidth;
    /**
     * 像素值相对 1920 宽设计稿的缩放比例
     */
    public static float scale = 1f;

    private LayoutUtils() {
    }

    /**
     * "NN%" 按 base 的百分比换算；纯数字为设计稿像素，乘以 scale；null 或无法解析时为 0
     */
    public static float resolve(String value, float base) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        String v = value.trim();
        try {
            if (v.endsWith("%")) {
                // Example: "50%" with base 1080 gives 540. A bare "%" leaves an empty number,
                // fails to parse and returns 0.
                return Float.parseFloat(v.substring(0, v.length() - 1)) * base / 100f;
            }
            // Example: "100" with scale 0.5 gives 50; with the default scale of 1, pixel values
            // pass through unchanged.
            return Float.parseFloat(v) * scale;
        } catch (NumberFormatException e) {
            LogUtils.e(TAG, "resolve() bad value:" + value);
            return 0;
        }
    }
}
