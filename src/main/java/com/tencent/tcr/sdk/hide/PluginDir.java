/*
 * Wraps a plugin directory laid out as a classes.dex file, a lib folder with one subfolder per CPU
 * ABI and an odx folder, and exposes the paths a loader needs. The constructor resolves the three
 * paths once and creates odx. isComplete then checks the dex and the native webrtc library by
 * digest. findAbiDir is static, so the native library folder can be looked up without building a
 * PluginDir.
 */
package com.tencent.tcr.sdk.hide;

import android.os.Build;
import android.text.TextUtils;

import com.tencent.component.utils.FileUtils;
import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.SecurityUtils;

import java.io.File;
import java.io.FileFilter;

public class PluginDir {

    private static final String TAG = "Plugin";

    private final File pluginDir;
    private final File dexFile;
    private final String libDir;
    private final File odxDir;

    public PluginDir(final File pluginDir) {
        this.pluginDir = pluginDir;

        // The paths are fixed here. libDir is resolved only once, so later changes to the lib
        // folder are not reflected in it.
        dexFile = new File(pluginDir, "classes.dex");
        libDir = findAbiDir(pluginDir);
        odxDir = new File(pluginDir, "odx");
        // mkdir returns false both when odx already exists and when creating it fails, so the
        // message is logged in either case and construction continues.
        if (!odxDir.mkdir()) {
            LogUtils.d(TAG, "create dir failed:" + odxDir.getAbsolutePath());
        }
    }

    /**
     * Returns the absolute path of the first subfolder of pluginDir/lib whose name contains
     * Build.CPU_ABI. It returns null when pluginDir is null or missing, when lib is missing or
     * unreadable (listFiles gives null), or when no folder matches. Matching is by substring, so
     * for the ABI armeabi a folder named armeabi-v7a also matches, and with several matches the
     * unspecified listing order decides.
     */
    public static String findAbiDir(final File pluginDir) {
        final String abi = Build.CPU_ABI;
        LogUtils.d(TAG, "current abi:" + abi);

        if (pluginDir != null && pluginDir.exists()) {
            final File[] dirs = new File(pluginDir, "lib").listFiles(
                    new FileFilter() {
                        @Override
                        public boolean accept(final File pathname) {
                            return pathname.isDirectory()
                                    && pathname.getName().contains(Build.CPU_ABI);
                        }
                    });

            if (dirs != null && dirs.length >= 1) {
                return dirs[0].getAbsolutePath();
            }
        } else {
            LogUtils.d(TAG, "pluginDir not exists:" + pluginDir);
            return null;
        }

        LogUtils.d(TAG, "not arch dir for current abi:" + abi);
        return null;
    }

    private String getExpectedWebrtcHash() {
        final String abi = Build.CPU_ABI;
        if ("arm64-v8a".equals(abi)) {
            return "";
        }

        if ("armeabi-v7a".equals(abi)) {
            return "";
        }

        if ("armeabi".equals(abi)) {
            return "";
        }

        return "";
    }

    public boolean isComplete() {
        String msg;
        // The dex must exist and its digest must equal the fixed expected value before the native
        // library is checked. Each failing step only records a message, which is logged once at
        // the end.
        if (!dexFile.exists() || !"".equals(SecurityUtils.digest(dexFile))) {
            msg = dexFile + " not complete";
        } else {
            // The expected library hash is chosen by ABI. When it is empty, the check stops with
            // false instead of comparing digests.
            final String expectedWebrtcHash = getExpectedWebrtcHash();
            if (TextUtils.isEmpty(expectedWebrtcHash)) {
                msg = "webrtcHash is empty.";
            } else {
                // libDir is null when no ABI folder was found; string concatenation then gives the
                // path null/libtwebrtc_so.so, which fails the existence check.
                final File soFile = new File(libDir + "/libtwebrtc_so.so");
                if (!soFile.exists()) {
                    msg = "file not exists:" + soFile.getAbsolutePath();
                } else {
                    final String soHash = SecurityUtils.digest(soFile);
                    if (TextUtils.isEmpty(soHash)) {
                        msg = "soHash is empty.";
                    } else {
                        if (expectedWebrtcHash.equals(soHash)) {
                            return true;
                        }

                        msg = soFile + " not complete.";
                    }
                }
            }
        }

        LogUtils.d(TAG, msg);
        return false;
    }

    /**
     * Hands the whole plugin directory to FileUtils.delete. The cached dex, odx and lib paths keep
     * their values afterwards.
     */
    public void delete() {
        FileUtils.delete(pluginDir);
    }

    public String getDexPath() {
        return dexFile.getAbsolutePath();
    }

    public String getOdxPath() {
        return odxDir.getAbsolutePath();
    }

    public String getLibDir() {
        return libDir;
    }
}
