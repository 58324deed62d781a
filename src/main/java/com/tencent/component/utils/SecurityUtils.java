/*
 * Computes the MD5 of a file's contents by streaming it through 8 KB reads, and returns 32
 * lowercase hex digits, or null for a missing file or any read or digest error.
 */
package com.tencent.component.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 安全相关工具类。
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * 文件内容的 MD5，32 位小写十六进制。文件不存在或不可读时返回 null。
     */
    public static String digest(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // Masking with 0xff turns the signed byte into 0 to 255 so %02x always gives two
                // digits, for example byte -1 becomes "ff" and 10 becomes "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on success and on failure; in stays null if the FileInputStream constructor
            // threw.
            IOUtils.closeSilently(in);
        }
    }
}
