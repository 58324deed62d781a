package com.tencent.tcr.sdk.plugin.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tencent.component.utils.LogUtils;

/**
 * Single process-wide access to the default SharedPreferences. init(Context) must run before any
 * get*, otherwise those throw IllegalStateException.
 */
public class SharedPreferencesManager {
    private static final String TAG = "SharedPreferencesManager";
    private SharedPreferences preferences;

    private SharedPreferencesManager() {
    }

    public static SharedPreferencesManager getInstance() {
        return SharedPreferencesManager.PreferencesHolder.getInstance();
    }

    public int getInt(String str, int i) {
        if (preferences != null) {
            return preferences.getInt(str, i);
        }
        throw new IllegalStateException("mPref=null");
    }

    public String getString(String str, String str2) {
        if (preferences != null) {
            return preferences.getString(str, str2);
        }
        throw new IllegalStateException("mPref=null");
    }

    public void init(Context context) {
        // The application context keeps this instance from holding on to an Activity.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public boolean getBoolean(String str, boolean z) {
        if (preferences != null) {
            return preferences.getBoolean(str, z);
        }
        throw new IllegalStateException("mPref=null");
    }

    public void putInt(String str, int i) {
        // Writes before init are logged and dropped instead of throwing, unlike reads.
        if (preferences == null) {
            LogUtils.w(TAG, "put() mPref=null k:" + str + " v:" + i);
            return;
        }
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(str, i);
        // apply() updates memory at once and writes to disk asynchronously, and reports no result.
        edit.apply();
    }

    public void putString(String str, String str2) {
        if (preferences == null) {
            LogUtils.w(TAG, "put() mPref=null k:" + str + " v:" + str2);
            return;
        }
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(str, str2);
        edit.apply();
    }

    public void putBoolean(String str, boolean z) {
        if (preferences == null) {
            LogUtils.w(TAG, "put() mPref=null k:" + str + " v:" + z);
            return;
        }
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(str, z);
        edit.apply();
    }

    public static class PreferencesHolder {
        private static final SharedPreferencesManager INSTANCE = new SharedPreferencesManager();

        private PreferencesHolder() {
        }

        public static SharedPreferencesManager getInstance() {
            return INSTANCE;
        }
    }
}
