/*
 * Hands out increasing long IDs that are shared across the process and thread-safe; the first call
 * returns 10001.
 */
package com.tencent.tcr.sdk.plugin.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 通用ID生成器
 */
public class IdGenerator {
    private static final AtomicLong counter = new AtomicLong(10000);

    /**
     * 生成下一个唯一ID
     */
    public static long nextId() {
        return counter.incrementAndGet();
    }
}
