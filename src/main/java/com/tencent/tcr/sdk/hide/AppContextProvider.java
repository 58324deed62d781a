package com.tencent.tcr.sdk.hide;

import android.content.Context;

/**
 * Process-wide holder of the application context. TcrSdk.init stores it on every call, so the
 * latest call wins. Both getters return the same application context.
 */
public final class AppContextProvider {

    private static volatile Context sContext;

    private AppContextProvider() {
    }

    public static void setContext(Context context) {
        // The application context outlives any Activity passed in.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static Context getAppContext() {
        return sContext;
    }
}
