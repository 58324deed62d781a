/*
 * Stand-in for com.tencent.monet.api.IMonetNativeExternalLoader of the super-resolution SDK
 * (stubs/, see README), written from this project's callers; not the SDK's code.
 */
package com.tencent.monet.api;

public interface IMonetNativeExternalLoader {
    boolean loadLib(String libName, String libPath);
}
