/*
 * Stand-in for com.tencent.monet.api.module.IMonetSingleInputModule of the super-resolution SDK
 * (stubs/, see README), written from this project's callers; not the SDK's code.
 */
package com.tencent.monet.api.module;

public interface IMonetSingleInputModule {
}
