/*
 * Looks up package data through PackageManager: whether a package is installed, its PackageInfo
 * and its manifest meta-data Bundle. The app's own PackageInfo and meta-data are cached in
 * volatile statics filled with double-checked locking on the class, so the first non-null result
 * is reused by every later call. A null result is not cached and is looked up again on the next
 * call.
 */
package com.tencent.component.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * 关于APK的帮助类
 */
public final class PackageUtils {
    private static final String TAG = "PackageUtils";

    /**
     * Written only inside the class lock and read without it; volatile makes the stored object
     * visible to other threads once set.
     */
    private static volatile PackageInfo sOwnPackageInfo;
    private static volatile Bundle      sOwnAppMetaInfo;

    private PackageUtils() {
    }

    /**
     * 判断指定包名的包是否已经安装上
     */
    public static boolean isPackageInstalled(Context ctx, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        try {
            // Flags 0 asks for no optional fields; a missing package throws NameNotFoundException,
            // which means not installed.
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static PackageInfo getPackageInfo(Context ctx) {
        if (sOwnPackageInfo == null) {
            synchronized (PackageUtils.class) {
                if (sOwnPackageInfo == null) {
                    sOwnPackageInfo = getPackageInfo(ctx, ctx.getPackageName());
                }
            }
        }
        return sOwnPackageInfo;
    }

    public static PackageInfo getPackageInfo(Context ctx, String packageName) {
        PackageInfo pkgInfo = null;

        try {
            pkgInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            pkgInfo = null;
        }

        return pkgInfo;
    }

    /**
     * 取自己app的配置信息
     *
     * @return meta info
     */
    public static Bundle getApplicationMetaInfo(Context ctx) {
        if (sOwnAppMetaInfo == null) {
            synchronized (PackageUtils.class) {
                if (sOwnAppMetaInfo == null) {
                    sOwnAppMetaInfo = getApplicationMetaInfo(ctx, ctx.getPackageName());
                }
            }
        }
        // A copy is returned so callers who change the Bundle cannot alter the cached one.
        return sOwnAppMetaInfo != null ? new Bundle(sOwnAppMetaInfo) : null;
    }

    /**
     * 取指定app的配置信息
     *
     * @return meta info
     */
    public static Bundle getApplicationMetaInfo(Context ctx, String pkgName) {
        ApplicationInfo ai = null;
        // pkgName must be non-null because equals is called on it; for the app's own package the
        // context's ApplicationInfo is tried first.
        if (pkgName.equals(ctx.getPackageName())) {
            ai = ctx.getApplicationInfo();
        }

        Bundle metainfo = null;
        if (ai != null) {
            metainfo = ai.metaData;
        }

        // That ApplicationInfo may carry no metaData, in which case PackageManager is asked again
        // with GET_META_DATA.
        if (metainfo != null) {
            return metainfo;
        }
        try {
            // Any failure, such as an unknown package, leaves metainfo null.
            ai = ctx.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            metainfo = ai.metaData;
        } catch (Throwable th) {
            // package not found or not readable
        }

        return metainfo;
    }
}
