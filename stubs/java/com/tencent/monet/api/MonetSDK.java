/*
 * Stand-in for com.tencent.monet.api.MonetSDK of the super-resolution SDK
 * (stubs/, see README), written from this project's callers; not the SDK's code.
 */
package com.tencent.monet.api;

import android.content.Context;

/** Never loads a library and never returns null. */
public class MonetSDK {
    private static volatile IMonetNativeExternalLoader externalLibLoader;

    private MonetSDK() {
    }

    public static void initSDK(Context context) {
    }

    public static IMonetProxyFactory createMonetProxyFactory() {
        return new PassThrough.Factory();
    }

    /** Kept; the stand-in has no native library, so it is never asked to load one. */
    public static void setExternalLibLoader(IMonetNativeExternalLoader loader) {
        externalLibLoader = loader;
    }
}
