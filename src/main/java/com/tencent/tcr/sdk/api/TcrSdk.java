/*
 * Process-wide entry point that loads the streaming plugin and creates render views and sessions
 * from it. init stores the context and installs the log proxy. It then either finds the plugin
 * class already in the app, synchronously, or, on an IO thread, checks a local plugin archive's
 * digest against the build-time hash, extracts it under the app's files dir and loads its dex
 * through a DexClassLoader. initSuccess then calls the plugin's static init and sets mInited. The
 * create methods return null before that, and afterwards invoke static plugin methods by
 * reflection through mDexClassLoader.
 */
package com.tencent.tcr.sdk.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.PropertyUtils;
import com.tencent.component.utils.SecurityUtils;
import com.tencent.tcr.sdk.BuildConfig;
import com.tencent.tcr.sdk.api.view.TcrRenderView;
import com.tencent.tcr.sdk.hide.AppContextProvider;
import com.tencent.tcr.sdk.hide.PluginDir;
import com.tencent.tcr.sdk.hide.TcrLogProxy;
import com.tencent.tcr.sdk.hide.ThreadManager;
import com.tencent.tcr.utils.FileUtil;
import com.tencent.tcr.utils.ReflectUtils;
import com.tencent.tcr.utils.SystemUtil;

import dalvik.system.DexClassLoader;

import java.io.File;

/**
 *  TCR SDK 接口
 *
 *  TCR SDK interface
 */
public class TcrSdk {

    private static final String TAG = "TcrSdk";

    /**
     * Set only by initSuccess; once it is true, later init calls just report success. It stays
     * false while an archive load is running.
     */
    private boolean mInited = false;
    private final TcrLogProxy mLogProxyImpl = new TcrLogProxy();

    private PluginDir mPlugin;
    /**
     * Either this class's own loader, for the bundled plugin, or a DexClassLoader over the
     * extracted plugin; every reflective plugin call goes through it.
     */
    private ClassLoader mDexClassLoader;

    private static final String CLS_TCR_SDK_PLUGIN = "com.tencent.tcr.sdk.plugin.impl.TcrSdkPlugin";

    private TcrSdk() {

    }


    /**
     * 获取实例 Get the singleton instance of TcrSdk
     * @return the singleton instance
     */
    public static TcrSdk getInstance() {
        return SingletonHolder.get();
    }

    /**
     * The instance is created when this holder class is initialized, on the first get call.
     */
    public static final class SingletonHolder {
        private final static TcrSdk instance = new TcrSdk();

        private SingletonHolder() {
        }

        public static TcrSdk get() {
            return instance;
        }
    }

    /**
     * Returns null when no plugin name was set at build time, and otherwise a fixed base address.
     */
    public static String getPluginUrl() {
        if (TextUtils.isEmpty(BuildConfig.PLUGIN_NAME)) {
            return null;
        }
        return "https://cg-sdk.example/tcrsdk/plugins/";
    }

    /**
     * 初始化及加载插件
     *  Initialize and load plugins
     *
     * @param context 全局Context
     * @param pluginUrl .plugin文件在本地的文件路径（包含文件名）
     * @param callback 异步查询TCR Sdk 插件是否加载完成
     */
    public synchronized void init(final Context context, final String pluginUrl, final AsyncCallback<Void> callback) {
        // Done before the mInited check, so even a repeat call refreshes the stored context;
        // loadPlugin reads it to find the files dir.
        AppContextProvider.setContext(context);
        if (mInited) {
            callback.onSuccess(null);
            return;
        }

        mLogProxyImpl.init();
        LogUtils.setProxy(mLogProxyImpl);

        LogUtils.i(TAG, "version=" + BuildConfig.VERSION + ", plugin=" + BuildConfig.PLUGIN_NAME + ", time=" + BuildConfig.BUILD_TIME
                + ", git=" + BuildConfig.GIT_COMMIT + ", level=" + BuildConfig.DEBUG_LEVEL + ", base_version=0.3.5.1"
                + ", pkg=" + context.getApplicationContext().getApplicationInfo().packageName
                + ", deviceId=" + SystemUtil.getDeviceId(context)
                + ", board=" + PropertyUtils.getQuickly("ro.board.platform", Build.BOARD)
                + ", brand=" + Build.BRAND
                + ", model=" + Build.MODEL
                + ", memInGb=" + SystemUtil.getTotalMemoryInGb(context));
        // A null or empty pluginUrl selects the bundled plugin and calls back on the caller's
        // thread; otherwise the callback runs later on an IO executor thread.
        if (TextUtils.isEmpty(pluginUrl)) {
            // plugin played by apk embedded tcr plugin
            Class<?> tcrSdkPluginClass = null;
            try {
                tcrSdkPluginClass = Class.forName(CLS_TCR_SDK_PLUGIN);
            } catch (ClassNotFoundException e) {
                LogUtils.e(TAG, "init() TcrSdkPlugin ClassNotFound");
            }

            if (tcrSdkPluginClass == null) {
                callback.onFailure(TcrCode.ERR_PLUGIN_DO_NOT_EXIST, null);
            } else {
                mDexClassLoader = this.getClass().getClassLoader();
                initSuccess(callback);
            }
        } else {
            // load the local plugin file on a background thread
            ThreadManager.getIoExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    loadPlugin(pluginUrl, callback);
                }
            });
        }
    }

    /**
     * Calls the plugin's static no-argument init through mDexClassLoader before setting mInited,
     * so the create methods start calling the plugin only after it has been initialized. Because
     * it is synchronized, when reached from the IO thread it waits for any other synchronized call
     * on this instance.
     */
    private synchronized void initSuccess(AsyncCallback<Void> callback) {
        LogUtils.d(TAG, "init success.");
        ReflectUtils.invokeMethod(CLS_TCR_SDK_PLUGIN, "init", null, null, null, ReflectUtils.Scope.PUBLIC, mDexClassLoader);

        mInited = true;
        if (null != callback) {
            callback.onSuccess(null);
        }
    }

    /**
     * Checks in order: the file exists (else 103001), its digest equals PLUGIN_HASH (103002), and
     * the tcr_plugins folder exists or is made (103003). An already extracted folder is reused if
     * it loads; otherwise the archive is extracted (103004 on failure) and loaded, and a load
     * failure after that gives 103005.
     */
    private void loadPlugin(final String pluginUrl, final AsyncCallback<Void> callback) {
        final File pluginFile = new File(pluginUrl);
        if (!pluginFile.exists()) {
            LogUtils.w(TAG, "pluginFile not exists:" + pluginUrl);
            callback.onFailure(TcrCode.ERR_PLUGIN_DO_NOT_EXIST, "pluginFile not exists：" + pluginUrl);
            return;
        }

        final String fileDigest = SecurityUtils.digest(pluginFile);
        if (!BuildConfig.PLUGIN_HASH.equals(fileDigest)) {
            LogUtils.w(TAG, "plugin hash no correct:" + pluginFile.getAbsolutePath());
            callback.onFailure(TcrCode.ERR_PLUGIN_MD5_VERIFY_FAILED,
                    "plugin hash no correct:" + pluginFile.getAbsolutePath());
            return;
        }

        final File pluginFolder = new File(AppContextProvider.getContext().getFilesDir(),
                "tcr_plugins");
        if (!pluginFolder.exists() && !pluginFolder.mkdir()) {
            LogUtils.e(TAG, "mkdir failed:" + pluginFolder.getAbsolutePath());
            callback.onFailure(TcrCode.ERR_CREATE_DIRECTORY_FAILED,
                    "mkdir failed: " + pluginFolder.getAbsolutePath());
            return;
        }

        // The extracted folder is named by PLUGIN_NAME, so each plugin name gets its own folder
        // under tcr_plugins.
        File targetPluginFolder = new File(pluginFolder, BuildConfig.PLUGIN_NAME);
        if (targetPluginFolder.exists()) {
            // A complete earlier extraction is reused without unzipping; an incomplete one is
            // deleted inside loadPlugin(File) and extracted again below.
            if (loadPlugin(targetPluginFolder)) {
                LogUtils.i(TAG, "loadPlugin() exist");
                initSuccess(callback);
                return;
            }
        }

        if (!unzip(pluginUrl, targetPluginFolder)) {
            LogUtils.w(TAG, "cannot unzip plugin" + pluginFile.getAbsolutePath());
            callback.onFailure(TcrCode.ERR_EXTRACT_PLUGIN_FAILED, "cannot unzip plugin");
            return;
        } else {
            if (loadPlugin(targetPluginFolder)) {
                LogUtils.i(TAG, "loadPlugin() unzip");
                initSuccess(callback);
                return;
            }
        }

        LogUtils.e(TAG, "install plugin failed.");
        callback.onFailure(TcrCode.ERR_INSTALL_PLUGIN_FAILED,
                "install plugin failed.");
    }

    /**
     * When PluginDir reports the folder complete, builds a DexClassLoader from its dex path, with
     * its odx path as the optimized directory and the app's loader as parent; otherwise calls
     * delete on it and returns false. mPlugin is replaced in both cases, and createTcrSession
     * later reads its lib dir.
     */
    private synchronized boolean loadPlugin(File targetPluginFolder) {
        LogUtils.d(TAG, "load plugin:" + targetPluginFolder.getAbsolutePath());
        boolean ret = true;
        mPlugin = new PluginDir(targetPluginFolder);
        if (mPlugin.isComplete()) {
            LogUtils.d(TAG, "dex path:" + mPlugin.getDexPath());
            mDexClassLoader = new DexClassLoader(mPlugin.getDexPath(),
                    mPlugin.getOdxPath(), null,
                    AppContextProvider.getContext().getClassLoader());
            LogUtils.d(TAG, "load plugin success.");
        } else {
            mPlugin.delete();
            ret = false;
        }
        return ret;
    }

    /**
     * Checks the archive again, extracts it into folder through FileUtil.unZipFolder and returns
     * that result.
     */
    private boolean unzip(String pluginUrl, File folder) {
        File sourceFile = new File(pluginUrl);
        if (!sourceFile.exists()) {
            LogUtils.d(TAG, "src not exists:" + pluginUrl);
            return false;
        }
        return FileUtil.unZipFolder(sourceFile.getAbsolutePath(), folder.getAbsolutePath());
    }

    /**
     * 视频渲染视图
     * 用于预览N-view主机传输的画面
     * 或者N-view游戏的画面
     *
     * Video rendering view, used to preview the pictures transmitted by the N-view host or the pictures of the N-View game
     *
     * @param context
     * @param tcrSession
     * @param type
     * @return
     */
    public synchronized TcrRenderView createTcrRenderView(Context context, TcrSession tcrSession, TcrRenderView.TcrRenderViewType type) {
        // Before init succeeds there is no plugin class to call, so null is returned.
        if (!mInited) {
            LogUtils.w(TAG, "createTcrRenderView() !mInited");
            return null;
        }

        // Invokes the plugin's static createTcrRenderView with explicit parameter types and casts
        // the result.
        return (TcrRenderView) ReflectUtils.invokeMethod(CLS_TCR_SDK_PLUGIN, "createTcrRenderView",
                new Class[]{Context.class, TcrSession.class, TcrRenderView.TcrRenderViewType.class}, null, new Object[]{context, tcrSession, type}, ReflectUtils.Scope.PUBLIC, mDexClassLoader);
    }

    public synchronized TcrSession createTcrSession(TcrSessionConfig tcrSessionConfig) {
        if (!mInited) {
            LogUtils.w(TAG, "createTcrSession() !mInited");
            return null;
        }

        // Passes the config plus the plugin's lib dir; when no plugin folder was loaded, mPlugin
        // is null and an empty string is passed instead.
        return (TcrSession) ReflectUtils.invokeMethod(CLS_TCR_SDK_PLUGIN, "createTcrSession",
                null, new Object[]{tcrSessionConfig, mPlugin == null ? "" : mPlugin.getLibDir()}, ReflectUtils.Scope.PUBLIC, mDexClassLoader);
    }

    /**
     * 设置业务自定义日志
     *  Set up service custom logs
     *
     * @param logger
     */
    public void setLogger(TcrLogger logger) {
        // Not synchronized and usable before init, since the proxy is created with the instance;
        // it only hands the logger to the proxy.
        mLogProxyImpl.setLogger(logger);
    }
}
