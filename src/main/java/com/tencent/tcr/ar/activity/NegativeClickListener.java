/*
 * Handles the cancel button of the prompt dialog: the activity finishes with result code 102 and a
 * "result" extra of 111.
 */
package com.tencent.tcr.ar.activity;

import android.content.DialogInterface;

import com.tencent.component.utils.LogUtils;

/**
 * Click the CANCEL button in dialog.
 */
public class NegativeClickListener implements DialogInterface.OnClickListener {
    public final ConnectHuaweiAppMarketActivity activity;

    public NegativeClickListener(ConnectHuaweiAppMarketActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LogUtils.d("ConnectHuaweiAppMarketActivity", "negative button click");
        // The extra goes on the intent that started the activity, and that intent is returned as
        // the result data.
        activity.setResult(ConnectHuaweiAppMarketActivity.DEFAULT_RESULT,
            activity.getIntent().putExtra("result", 111));
        activity.finish();
    }
}
