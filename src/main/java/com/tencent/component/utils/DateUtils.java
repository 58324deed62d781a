/*
 * Formats millisecond timestamps as text in the default locale, using either a fixed default
 * pattern or a pattern the caller supplies. The default pattern keeps one formatter per thread,
 * because SimpleDateFormat is not safe to share between threads; custom patterns get a new
 * formatter on each call.
 */
package com.tencent.component.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具类。
 *
 */
public final class DateUtils {

    /** 默认时间格式 */
    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Each thread builds its own formatter on first use, with the default locale at that moment.
     */
    private static final ThreadLocal<SimpleDateFormat> DEFAULT_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat(DEFAULT_PATTERN, Locale.getDefault());
        }
    };

    private DateUtils() {
    }

    /**
     * 获取当前系统时间。样式为 {@link #DEFAULT_PATTERN}。
     *
     * @return
     */
    public static String getDate() {
        return getDate(System.currentTimeMillis());
    }

    /**
     * 获取指定时间。样式为 {@link #DEFAULT_PATTERN}。
     *
     * @param timeInMillis 时间戳
     * @return
     */
    public static String getDate(long timeInMillis) {
        return DEFAULT_DATE_FORMAT.get().format(new Date(timeInMillis));
    }

    /**
     * 获取当前系统时间。样式为指定的时间样式。
     *
     * @param pattern 时间样式
     * @return
     */
    public static String getDate(String pattern) {
        return getDate(pattern, System.currentTimeMillis());
    }

    /**
     * 获取指定时间。样式为指定的时间样式。
     *
     * @param pattern 时间样式
     * @param timeInMillis 时间戳
     * @return
     */
    public static String getDate(String pattern, long timeInMillis) {
        // A new formatter each call costs an allocation but needs no caching per pattern; an
        // invalid pattern makes the SimpleDateFormat constructor throw IllegalArgumentException.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(new Date(timeInMillis));
    }
}
