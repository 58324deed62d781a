/*
 * Stand-in for com.tencent.monet.api.IMonetProxyFactory of the super-resolution SDK
 * (stubs/, see README), written from this project's callers; not the SDK's code.
 */
package com.tencent.monet.api;

import com.tencent.monet.api.inputstream.IMonetSurfaceInputStream;
import com.tencent.monet.api.module.IMonetSingleInputModule;
import com.tencent.monet.api.outputstream.IMonetSurfaceOutputStream;

public interface IMonetProxyFactory {
    IMonetProcessor createMonetProcessor();

    IMonetSurfaceInputStream createSurfaceInputStream(MonetContext context);

    IMonetSurfaceOutputStream createSurfaceOutputStream(MonetContext context);

    /** "MonetModuleChain" or "MonetASRModule"; null for any other name. */
    IMonetSingleInputModule createSingleInputModule(MonetContext context, String moduleName);
}
