/*
 * Reads Android system properties by reflection on SystemProperties.get(String, String), caching
 * the looked-up Method in a volatile static field so later reads skip the lookup.
 */
package com.tencent.component.utils;

import android.text.TextUtils;
import java.lang.reflect.Method;

/**
 * 系统属性（android.os.SystemProperties）读取工具。
 */
public final class PropertyUtils {

    private static volatile Method sGetMethod;

    private PropertyUtils() {
    }

    /**
     * 读取系统属性，不启动进程。值为空或读取失败时返回 def。
     */
    public static String getQuickly(String key, String def) {
        try {
            if (sGetMethod == null) {
                sGetMethod = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            }
            // Passing "" as the fallback makes an unset and an empty property both return def; any
            // reflection failure also returns def.
            String value = (String) sGetMethod.invoke(null, key, "");
            return TextUtils.isEmpty(value) ? def : value;
        } catch (Throwable e) {
            return def;
        }
    }

    /**
     * 读取系统属性。值为空或读取失败时返回 def。
     */
    public static String get(String key, String def) {
        return getQuickly(key, def);
    }
}
