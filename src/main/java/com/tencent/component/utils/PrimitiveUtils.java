/*
 * Parses numbers from strings with a fallback: surrounding whitespace is trimmed, and a null or
 * unparseable string returns the given default instead of throwing.
 */
package com.tencent.component.utils;

/**
 * 基本类型解析工具类。
 */
public final class PrimitiveUtils {

    private PrimitiveUtils() {
    }

    public static int parseInt(String str, int def) {
        try {
            // Example: " 42 " gives 42, while "4x" or "" gives def.
            return str == null ? def : Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static float parseFloat(String str, float def) {
        try {
            return str == null ? def : Float.parseFloat(str.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
