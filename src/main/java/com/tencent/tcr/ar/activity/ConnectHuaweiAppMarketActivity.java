package com.tencent.tcr.ar.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.ar.R;

/**
 * Asks the user to install the AR Engine service from the Huawei app market.
 */
public class ConnectHuaweiAppMarketActivity extends Activity {
    private static final String TAG = "ConnectHuaweiAppMarketActivity";

    /**
     * Result code of the prompt, also set by NegativeClickListener on a declined install.
     */
    static final int DEFAULT_RESULT = 102;

    public static final int DEFAULT_VALUE = 0;

    public AlertDialog.Builder dialogBuilder;

    public Intent marketIntent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreate start start");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_app_market);
        LogUtils.d(TAG, "Show education dialog.");
        dialogBuilder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed with back or an outside tap, so the user has to pick one
        // of the two buttons.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage(R.string.arengine_install_app);
        dialogBuilder.setNegativeButton(R.string.arengine_cancel, new NegativeClickListener(this));
        dialogBuilder.setPositiveButton(R.string.arengine_install, new InstallClickListener(this));
        dialogBuilder.setOnCancelListener(new CancelListener(this));
        LogUtils.d(TAG, "onCreate start end");
    }

    @Override
    public void onResume() {
        LogUtils.d(TAG, "onResume start");
        // The builder is cleared once its dialog is shown (as CancelListener also does), so later
        // resumes, such as the return from the market, show no second dialog.
        if (dialogBuilder != null) {
            LogUtils.d(TAG, "show dialog.");
            dialogBuilder.show();
            dialogBuilder = null;
        }
        // marketIntent is assigned only in openAppMarket, so a non-null value means the install
        // button was pressed before this resume.
        if (marketIntent != null) {
            // Back from the app market: finish with result 112.
            setResult(DEFAULT_RESULT, getIntent().putExtra("result", 112));
            try {
                finish();
            } catch (BadParcelableException e) {
                LogUtils.e("SecurityUtil", "BadParcelableException");
            }
        }
        super.onResume();

        LogUtils.d(TAG, "onResume end");
    }

    /**
     * Opens the AR Engine service page in the Huawei app market.
     */
    public final void openAppMarket() {
        // Launch failures are only logged, so the activity stays open with its dialog and no
        // result is set.
        try {
            marketIntent = new Intent("com.huawei.appmarket.intent.action.AppDetail");
            marketIntent.putExtra("APP_PACKAGENAME", "com.huawei.arengine.service");
            marketIntent.setPackage("com.huawei.appmarket");
            // The market page opens in its own task rather than on top of this activity.
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(marketIntent);
            LogUtils.d(TAG, "turn to app market");
        } catch (SecurityException ex) {
            LogUtils.w(TAG, "the target app has no permission of media");
        } catch (ActivityNotFoundException notFound) {
            LogUtils.w(TAG, "the target activity is not found: " + notFound.getMessage());
        }
    }
}
