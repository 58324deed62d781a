/*
 * Checks runtime permissions for an activity and asks the system for any that are not yet granted.
 * hasCameraPermission answers for the camera alone. checkPermissions looks at all six entries and
 * can issue up to two requests, each covering the whole list but carrying a different request
 * code.
 */
package com.tencent.tcr.tcrardemo.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {

    /**
     * Permissions
     */
    public static final int CAMERA_CODE = 0;
    /**
     * Order matters: both methods read index 0 as the camera permission, and indexes 1 to 5 match
     * the local variables in checkPermissions.
     */
    private static final String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.RECORD_AUDIO};

    public static boolean hasCameraPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, permissions[0]) == PackageManager.PERMISSION_GRANTED;
    }

    public static void checkPermissions(final Activity activity) {
        // Below API 23 permissions are granted at install time, so nothing is checked or
        // requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        int cameraPermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), permissions[0]);
        int internetPermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), permissions[1]);
        int readExternalStoragePermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), permissions[2]);
        int writeExternalStoragePermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), permissions[3]);
        int networkStatePermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), permissions[4]);
        int recordAudioPermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), permissions[5]);
        // Example: with camera and audio both denied, this block and the next both run, giving two
        // requestPermissions calls, first with CAMERA_CODE and then with 321, each listing all six
        // permissions.
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, permissions, CAMERA_CODE);
        }

        if (internetPermission != PackageManager.PERMISSION_GRANTED || readExternalStoragePermission != PackageManager.PERMISSION_GRANTED
                || writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED || networkStatePermission != PackageManager.PERMISSION_GRANTED
                || recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, permissions, 321);
        }
    }
}
