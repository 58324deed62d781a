/*
 * Clears the activity's dialog builder when its prompt dialog is cancelled, so a later onResume of
 * that activity shows no dialog.
 */
package com.tencent.tcr.ar.activity;

import android.content.DialogInterface;

/**
 * Cancel the dialog.
 */
public class CancelListener implements DialogInterface.OnCancelListener {
    public final ConnectHuaweiAppMarketActivity activity;

    public CancelListener(ConnectHuaweiAppMarketActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.dialogBuilder = null;
    }
}
