/*
 * Wraps one shared Gson instance, which Gson allows across threads, and turns every parse failure
 * into a null return instead of an exception.
 */
package com.tencent.tcr.utils;

import android.text.TextUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.tencent.component.utils.LogUtils;

/**
 * Gson 工具类，共用一个线程安全的 Gson 实例。
 */
public final class GsonUtils {

    private static final String TAG = "GsonUtils";
    private static final Gson sGson = new Gson();

    private GsonUtils() {
    }

    public static Gson getGson() {
        return sGson;
    }

    /**
     * 解析 json；json 为空或格式错误时返回 null。
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        // Logs failures by default.
        return fromJson(json, clazz, true);
    }

    /**
     * 解析 json；json 为空或格式错误时返回 null，logError 为 false 时不打印错误日志。
     */
    public static <T> T fromJson(String json, Class<T> clazz, boolean logError) {
        // TextUtils.isEmpty covers both null and the empty string, so neither reaches Gson.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // Catching Exception covers syntax errors and type mismatches alike, and the caller
            // sees only null.
            return sGson.fromJson(json, clazz);
        } catch (Exception e) {
            if (logError) {
                LogUtils.e(TAG, "fromJson failed: " + e.getMessage() + ", json=" + json);
            }
            return null;
        }
    }

    /**
     * 解析 json 元素；为 null 或与类型不符时返回 null。
     */
    public static <T> T fromJson(JsonElement json, Class<T> clazz) {
        // Unlike the String overload, this one always logs on failure.
        if (json == null) {
            return null;
        }
        try {
            return sGson.fromJson(json, clazz);
        } catch (Exception e) {
            LogUtils.e(TAG, "fromJson failed: " + e.getMessage() + ", json=" + json);
            return null;
        }
    }
}
