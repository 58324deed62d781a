/*
 * Reads device and app facts from Android: a multi-line summary for log headers, the device id,
 * total memory in GB, the Activity behind a view and runtime permission state.
 */
package com.tencent.tcr.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import com.tencent.component.utils.MemoryUtils;
import com.tencent.tcr.base.BuildConfig;
import java.util.Arrays;

/**
 * 系统信息工具类。
 */
public final class SystemUtil {

    private SystemUtil() {
    }

    /**
     * 设备与应用信息，写在每个日志文件的开头。
     */
    public static String sysInfo() {
        // Each group ends with a newline, so the summary spans four lines.
        return "brand=" + Build.BRAND + ", model=" + Build.MODEL + ", device=" + Build.DEVICE + '\n'
                + "sdk=" + Build.VERSION.SDK_INT + ", release=" + Build.VERSION.RELEASE + '\n'
                + "abi=" + Arrays.toString(Build.SUPPORTED_ABIS) + '\n'
                + "pid=" + Process.myPid() + ", version=" + BuildConfig.VERSION + '\n';
    }

    public static String getDeviceId(Context context) {
        // Returns the ANDROID_ID secure setting as a string.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 系统总内存，单位 GB，向上取整。
     */
    public static long getTotalMemoryInGb(Context context) {
        // Divides by 2^30 (1073741824) and rounds up, so 6,000,000,000 gives 5.59 and then 6.
        return (long) Math.ceil(MemoryUtils.getSystemMaxMemory(context) / (double) (1L << 30));
    }

    /**
     * 沿 ContextWrapper 找到 view 所在的 Activity，找不到时返回 null。
     */
    public static Activity getActivityFor(View view) {
        Context context = view.getContext();
        // A view may hold a wrapped context. Unwrapping base contexts stops at the first Activity,
        // or at a context that is no longer a ContextWrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean checkSelfPermission(Context context, String permission) {
        // Before API 23 permissions are granted at install time, so this returns true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
