/*
 * Wraps the application's default SharedPreferences in one shared instance for the process. init
 * must run first: until then every getter throws IllegalStateException, and every putter logs the
 * key and value and drops the write. Writes use apply, which updates the in-memory values at once
 * and saves to disk in the background.
 */
package com.tencent.tcr.sdk.plugin.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tencent.component.utils.LogUtils;

public class SharedPreferencesManager {
    private static final String TAG = "SharedPreferencesManager";
    private SharedPreferences preferences;

    private SharedPreferencesManager() {
    }

    public static SharedPreferencesManager getInstance() {
        return SharedPreferencesManager.PreferencesHolder.getInstance();
    }

    /**
     * Without init this throws. defValue is returned only when the key is absent from initialized
     * preferences, and a value stored under the key with another type raises ClassCastException.
     */
    public int getInt(String key, int defValue) {
        if (preferences != null) {
            return preferences.getInt(key, defValue);
        }
        throw new IllegalStateException("mPref=null");
    }

    public String getString(String key, String defValue) {
        if (preferences != null) {
            return preferences.getString(key, defValue);
        }
        throw new IllegalStateException("mPref=null");
    }

    /**
     * Uses the application context, so the same default preferences file is opened whatever
     * context is passed. Calling init again replaces the held preferences object.
     */
    public void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public boolean getBoolean(String key, boolean defValue) {
        if (preferences != null) {
            return preferences.getBoolean(key, defValue);
        }
        throw new IllegalStateException("mPref=null");
    }

    /**
     * Writes made before init are lost, not queued for later.
     */
    public void putInt(String key, int value) {
        if (preferences == null) {
            LogUtils.w(TAG, "put() mPref=null k:" + key + " v:" + value);
            return;
        }
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(key, value);
        // apply returns before the disk write completes, but reads through this manager see the
        // new value immediately.
        edit.apply();
    }

    public void putString(String key, String value) {
        if (preferences == null) {
            LogUtils.w(TAG, "put() mPref=null k:" + key + " v:" + value);
            return;
        }
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, value);
        edit.apply();
    }

    public void putBoolean(String key, boolean value) {
        if (preferences == null) {
            LogUtils.w(TAG, "put() mPref=null k:" + key + " v:" + value);
            return;
        }
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(key, value);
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
