/*
 * Stand-in for com.tencent.monet.api.MonetContext of the super-resolution SDK
 * (stubs/, see README), written from this project's callers; not the SDK's code.
 */
package com.tencent.monet.api;

/** Opaque: the handle a processor gives its streams and modules. */
public class MonetContext {
    MonetContext() {
    }
}
