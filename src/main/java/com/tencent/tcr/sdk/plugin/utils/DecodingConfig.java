/*
 * Key names and default values for a software-decoding switch, which is off by default, and its
 * thread count, which defaults to 5.
 */
package com.tencent.tcr.sdk.plugin.utils;

public class DecodingConfig {

    /**
     * 软解开关
     */
    public static final String SOFT_DECODING_ENABLED_KEY = "soft_decoding_enabled";

    /**
     * 软解开关默认值
     */
    public static final boolean DEFAULT_SOFT_DECODING_ENABLED = false;

    /**
     * 软解线程数
     */
    public static final String SOFT_DECODING_THREADS_NUM_KEY = "soft_decoding_threads_num";

    /**
     * 软解线程数默认值
     */
    public static final int DEFAULT_SOFT_DECODING_THREADS_NUM = 5;
}
