/*
 * Answers two storage questions from Environment paths: how many bytes are free on mounted
 * external storage, and whether an absolute path lies under the data directory.
 */
package com.tencent.component.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * 存储空间工具类。
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * 外部存储剩余字节数，未挂载时为 0。
     */
    public static long getExternalRemaining() {
        try {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return 0;
            }
            return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
        } catch (Throwable e) {
            // Any failure while querying is reported as 0, the same as unmounted storage.
            return 0;
        }
    }

    /**
     * 路径是否在内部存储（/data）下。
     */
    public static boolean isInternal(String absPath) {
        String data = Environment.getDataDirectory().getAbsolutePath();
        // Appending "/" stops a sibling whose name merely starts with the data directory's name
        // from matching; the directory itself also counts.
        return absPath != null && (absPath.equals(data) || absPath.startsWith(data + "/"));
    }
}
