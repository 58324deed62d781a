/*
 * Null-tolerant helpers that pass a success result, or a failure code and message, to an
 * AsyncCallback; a null callback is simply ignored.
 */
package com.tencent.tcr.sdk.plugin.utils;

import com.tencent.tcr.sdk.api.AsyncCallback;

public class CallbackUtils {
    public static <T> void notifySuccess(AsyncCallback<T> callback, T result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    public static void notifyFailure(AsyncCallback<Void> callback, int code, String message) {
        if (callback != null) {
            callback.onFailure(code, message);
        }
    }

}
