/*
 * Stand-in for com.tencent.monet.api.IMonetProcessor of the super-resolution SDK
 * (stubs/, see README), written from this project's callers; not the SDK's code.
 */
package com.tencent.monet.api;

import com.tencent.monet.api.inputstream.IMonetSurfaceInputStream;
import com.tencent.monet.api.module.IMonetSingleInputModule;
import com.tencent.monet.api.outputstream.IMonetSurfaceOutputStream;

public interface IMonetProcessor {
    MonetContext initialize();

    void loadModule(IMonetSingleInputModule module, IMonetSurfaceInputStream inputStream,
                    IMonetSurfaceOutputStream outputStream);

    void run();

    void destroy();
}
