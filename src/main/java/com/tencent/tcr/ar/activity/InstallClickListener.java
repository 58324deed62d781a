/*
 * Handles the install button of the prompt dialog by asking the activity to open the app market
 * page; an ActivityNotFoundException escaping that call is rethrown as ARFatalException.
 */
package com.tencent.tcr.ar.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;

import com.huawei.hiar.exceptions.ARFatalException;
import com.tencent.component.utils.LogUtils;

/**
 * Click the Install button in dialog.
 */
public class InstallClickListener implements DialogInterface.OnClickListener {
    public final ConnectHuaweiAppMarketActivity activity;

    public InstallClickListener(ConnectHuaweiAppMarketActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            LogUtils.d("ConnectHuaweiAppMarketActivity", "arengine_install onClick.");
            // openAppMarket sets the activity's marketIntent before starting it, so the activity's
            // next onResume finishes it with result extra 112.
            activity.openAppMarket();
        } catch (ActivityNotFoundException ex) {
            throw new ARFatalException("Failed to launch ARInstallActivity");
        }
    }
}
