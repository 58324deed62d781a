/*
 * Throws an AssertionError when the condition is false, but only in debug builds; release builds
 * skip the check.
 */
package com.tencent.component.utils;

import com.tencent.tcr.base.BuildConfig;

/**
 * 断言工具类，只在 debug 构建中生效。
 */
public final class AssertUtils {

    private AssertUtils() {
    }

    public static void assertTrue(boolean condition) {
        if (BuildConfig.DEBUG && !condition) {
            throw new AssertionError();
        }
    }
}
