// Stand-in for AR Engine (com.huawei.hiar), which can't be had here: a device that tracks its camera above a floor.
package com.huawei.hiar;

import android.content.Context;

import com.google.ar.core.ArCoreApk;

/**
 * Whether the AR Engine service is installed on the stand-in device: system property {@link ArCoreApk#DEVICE_PROPERTY}
 * names the AR stacks the device has ("arcore", "arengine", "arcore,arengine" or "none"); by default it has ARCore only.
 */
public class AREnginesApk {

    static boolean isInstalled() {
        return System.getProperty(ArCoreApk.DEVICE_PROPERTY, "arcore").contains("arengine");
    }

    public static boolean isAREngineApkReady(Context context) {
        return isInstalled();
    }
}
