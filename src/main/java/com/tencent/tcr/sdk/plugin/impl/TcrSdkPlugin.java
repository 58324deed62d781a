/*
 * Serves as the static entry point for the plugin. init fills the metrics reporter's shared
 * attributes from the application context, creates the Volley request queue and initialises
 * preferences, and the factory methods build sessions and render views. getRequestQueue returns
 * null until init has run. A non-empty library path given to createTcrSession installs a Monet
 * native loader before the session is built.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tencent.component.utils.CpuUtils;
import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.PropertyUtils;
import com.tencent.monet.api.IMonetNativeExternalLoader;
import com.tencent.monet.api.MonetSDK;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.TcrSessionConfig;
import com.tencent.tcr.sdk.api.view.TcrRenderView;
import com.tencent.tcr.sdk.hide.AppContextProvider;
import com.tencent.tcr.sdk.plugin.constant.ReportKeys;
import com.tencent.tcr.sdk.plugin.manager.MetricsReporter;
import com.tencent.tcr.sdk.plugin.manager.SharedPreferencesManager;
import com.tencent.tcr.utils.NetUtils;
import com.tencent.tcr.utils.SystemUtil;

public class TcrSdkPlugin {
    private static final String TAG = "TcrSdkPlugin";
    /**
     * Set by init and read through getRequestQueue; a second init replaces it with a new queue.
     */
    private static RequestQueue mRequestQueue;

    private static void configReporterCommonParam() {
        Context context = AppContextProvider.getAppContext();
        MetricsReporter.getInstance().putAttribute("pkg_name", context.getApplicationInfo().packageName);
        MetricsReporter.getInstance().putAttribute("device_id", SystemUtil.getDeviceId(context));
        // Memory and core count are boxed as Long before being attached.
        MetricsReporter.getInstance().putAttribute("memory", Long.valueOf(SystemUtil.getTotalMemoryInGb(context)));
        MetricsReporter.getInstance().putAttribute("network_operator", NetUtils.getOperator(context));
        MetricsReporter.getInstance().putAttribute("version", "0.0.2");
        MetricsReporter.getInstance().putAttribute("platform", ReportKeys.DEFAULT_VALUE);
        MetricsReporter.getInstance().putAttribute("build_time", "20230517_1832");
        MetricsReporter.getInstance().putAttribute("commit_hash", "77f260ad");
        MetricsReporter.getInstance().putAttribute("client_cpu_core", Long.valueOf(CpuUtils.getNumCores()));
        MetricsReporter.getInstance().putAttribute("brand", Build.BRAND);
        MetricsReporter.getInstance().putAttribute("model", Build.MODEL);
        MetricsReporter.getInstance().putAttribute("network_type", NetUtils.getNetworkState(context));
        // Takes the board platform property, falling back to Build.BOARD; the attribute is added
        // only when the result is non-empty.
        String cpu = PropertyUtils.getQuickly("ro.board.platform", Build.BOARD);
        if (!TextUtils.isEmpty(cpu)) {
            MetricsReporter.getInstance().putAttribute("client_cpu", cpu);
        }
    }

    /**
     * The argument order differs here: the view constructor takes type before session.
     */
    public static TcrRenderView createTcrRenderView(Context context, TcrSession tcrSession, TcrRenderView.TcrRenderViewType type) {
        return new TcrRenderViewImpl(context, type, tcrSession);
    }

    public static TcrSession createTcrSession(TcrSessionConfig config, String libPath) {
        // TextUtils.isEmpty treats null and "" alike, so either one leaves the Monet loader unset
        // here.
        if (!TextUtils.isEmpty(libPath)) {
            setMonetSOLoader(libPath);
        }
        return new TcrSessionImpl(config, libPath);
    }
    
    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public static void init() {
        LogUtils.d(TAG, "init");
        // Every step below uses this application context from AppContextProvider.
        Context context = AppContextProvider.getAppContext();

        configReporterCommonParam();

        mRequestQueue = Volley.newRequestQueue(context);
        SharedPreferencesManager.getInstance().init(context);
    }

    private static void setMonetSOLoader(final String libPath) {
        LogUtils.d(TAG, "load monet.so");
        MonetSDK.setExternalLibLoader(new IMonetNativeExternalLoader() {
            @Override
            public boolean loadLib(String name, String path) {
                try {
                    System.load(libPath + "/libmonet.so");
                    return true;
                } catch (Exception | UnsatisfiedLinkError e) {
                    LogUtils.e(TAG, "load libmonet.so failed," + e.getMessage());
                    return false;
                }
            }
        });
    }
}
