/*
 * Closes a Closeable and swallows any Throwable it throws, so cleanup in a finally block cannot
 * fail; null is ignored.
 */
package com.tencent.component.utils;

import java.io.Closeable;

/**
 * IO 工具类。
 */
public final class IOUtils {

    private IOUtils() {
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable e) {
            // ignore
        }
    }
}
