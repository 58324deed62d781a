/*
 * Loads native libraries by absolute path from one fixed directory and reports success as a
 * boolean.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.text.TextUtils;

import com.tencent.component.utils.LogUtils;

import org.twebrtc.NativeLibraryLoader;

public class LibraryLoader implements NativeLibraryLoader {
    private final String libraryDir;

    public LibraryLoader(String libraryDir) {
        this.libraryDir = libraryDir;
    }

    @Override
    public boolean load(String libraryName) {
        String errorMessage;
        if (!TextUtils.isEmpty(libraryName)) {
            // Example: directory "d" and name "foo" give "d/libfoo.so"; System.load needs this to
            // be an absolute path.
            String path = this.libraryDir + "/lib" + libraryName + ".so";
            try {
                LogUtils.d("LibLoader", "Loading lib: " + path);
                System.load(path);
                return true;
            } catch (UnsatisfiedLinkError e) {
                errorMessage = "Failed to load native library: " + libraryName + " " + e;
            }
            LogUtils.e("LibLoader", errorMessage);
            return false;
        }
        // Reached for a null or empty library name.
        errorMessage = "load() lib=null";
        LogUtils.e("LibLoader", errorMessage);
        return false;
    }
}
