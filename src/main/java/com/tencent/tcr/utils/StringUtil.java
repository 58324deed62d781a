/*
 * Holds two string helpers: a character counter and the hex HMAC-SHA256 signature used for metric
 * uploads.
 */
package com.tencent.tcr.utils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 字符串工具类。
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * 字符 c 在 str 中出现的次数，str 为 null 时为 0。
     */
    public static int countMatches(String str, char c) {
        if (str == null) {
            return 0;
        }
        int count = 0;
        // Each char is compared once, e.g. "a,b,c" with ',' gives 2.
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * 上报数据的签名：以 key 对 body 做 HMAC-SHA256，小写十六进制。
     */
    public static String metricSig(byte[] body, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((key == null ? "" : key).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(body)) {
                // Masking with 0xff turns a negative byte such as -1 into 255, printed "ff". The
                // 32-byte digest gives 64 hex characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, such as a missing algorithm, returns an empty string instead of
            // throwing.
            return "";
        }
    }
}
