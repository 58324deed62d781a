/*
 * Stand-in for com.tencent.monet.api.module.singleinput.IMonetModuleChain of the super-resolution SDK
 * (stubs/, see README), written from this project's callers; not the SDK's code.
 */
package com.tencent.monet.api.module.singleinput;

import com.tencent.monet.api.module.IMonetSingleInputModule;

public interface IMonetModuleChain extends IMonetSingleInputModule {
    void addSingleModule(IMonetSingleInputModule module);
}
