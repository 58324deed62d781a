/*
 * Copies, moves and deletes single files or whole directory trees, and copies app assets to files.
 * copyFiles walks directories recursively and hands each regular file to performCopyFile, which
 * skips files the filter rejects, keeps a destination the comparator calls equal, and otherwise
 * rebuilds the parent directory and copies through file channels with a buffered fallback.
 * moveFiles tries a rename when both paths are on the same kind of storage and falls back to
 * copy-then-delete. Failures are logged and returned as false rather than thrown, and a failed
 * copy deletes its partial target. Recursion continues past failing entries, so one bad file only
 * makes the overall result false.
 */
package com.tencent.component.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 文件工具类。
 *
 */
public final class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Chunk size shared by the buffered channel fallback, the stream copy and the asset copy.
     */
    private static final int BUFFER_SIZE = 8192;

    /** 8M */
    private static final int BUFFER_SIZE_MMAP = 8 * 1024 * 1024;
    /**
     * 简单文件比较器，比较长度和修改时间。
     */
    public static final FileComparator SIMPLE_COMPARATOR = new FileComparator() {
        @Override
        public boolean equals(File lhs, File rhs) {
            // Reads no content: equal length and equal modification time count as the same file,
            // so the copy is skipped.
            return lhs.length() == rhs.length() && lhs.lastModified() == rhs.lastModified();
        }
    };

    /**
     * 精确文件比较器，比较 md5 值。
     */
    public static final FileComparator STRICT_COMPARATOR = new FileComparator() {
        @Override
        public boolean equals(File lhs, File rhs) {
            String lhsMd5 = SecurityUtils.digest(lhs);
            // A source whose digest cannot be computed never matches, which forces a copy; a null
            // destination digest also compares unequal through String.equals.
            if (lhsMd5 == null) return false;

            String rhsMd5 = SecurityUtils.digest(rhs);
            return lhsMd5.equals(rhsMd5);
        }
    };

    private FileUtils() {
    }

    /**
     * 复制单个或多个文件，默认不会覆盖已存在的相同文件。
     *
     * @param src 源文件路径
     * @param dst 目标文件路径
     * @return
     */
    public static boolean copyFiles(File src, File dst) {
        return copyFiles(src, dst, null);
    }

    /**
     * 复制单个或多个文件，默认不会覆盖已存在的相同文件。
     *
     * @param src    源文件路径
     * @param dst    目标文件路径
     * @param filter 文件过滤器
     * @return
     */
    public static boolean copyFiles(File src, File dst, FileFilter filter) {
        return copyFiles(src, dst, filter, SIMPLE_COMPARATOR);
    }

    /**
     * 复制单个或多个文件，默认不会覆盖已存在的相同文件。
     *
     * @param src        源文件路径
     * @param dst        目标文件路径
     * @param filter     文件过滤器
     * @param comparator 文件比较器
     * @return
     */
    public static boolean copyFiles(File src, File dst, FileFilter filter, FileComparator comparator) {
        // Checks run in order: a null argument or missing source fails, the same absolute path
        // succeeds with no work, and a regular file is copied directly. Only directories fall
        // through to the loop.
        if (src == null || dst == null) {
            return false;

        } else if (!src.exists()) {
            return false;

        } else if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
            return true;

        } else if (src.isFile()) {
            return performCopyFile(src, dst, filter, comparator);
        }

        boolean result = true;
        // A null listing (an unreadable directory) is a failure. An empty directory returns true
        // without creating anything at dst.
        File[] paths = src.listFiles();
        if (paths == null) {
            return false;
        }

        for (File sub : paths) {
            // Each child maps to the entry of the same name under dst; a failure is recorded but
            // the remaining children are still copied.
            if (!copyFiles(sub, new File(dst, sub.getName()), filter, comparator)) {
                result = false;
            }
        }

        return result;
    }

    private static boolean performCopyFile(File srcFile, File dstFile, FileFilter filter, FileComparator comparator) {
        // A file the filter rejects counts as success so it does not fail the whole directory
        // copy.
        if (!accept(filter, srcFile)) return true;

        FileChannel inc = null;
        FileChannel ouc = null;
        try {
            if (dstFile.exists()) {
                // With a null comparator, as moves pass, an existing destination is always deleted
                // first; delete removes it even if it is a directory tree.
                if (comparator != null && comparator.equals(srcFile, dstFile)) {
                    return true;
                }
                delete(dstFile);
            }

            final File toParent = dstFile.getParentFile();
            // A regular file where the parent directory must be is removed so that mkdirs can
            // succeed.
            if (toParent.isFile()) {
                delete(toParent);
            }

            // If the parent cannot be created, no channels are opened and the method falls through
            // to return false.
            if (toParent.exists() || toParent.mkdirs()) {
                inc = new FileInputStream(srcFile).getChannel();
                ouc = new FileOutputStream(dstFile).getChannel();

                // 仅对不超过 Integer.MAX_VALUE 字节的文件使用 transferFrom
                boolean useMmap = inc.size() <= Integer.MAX_VALUE;
                // Sources longer than Integer.MAX_VALUE bytes skip transferFrom and go straight to
                // the buffered loop.
                if (useMmap) {
                    try {
                        long count = BUFFER_SIZE_MMAP;
                        // transferFrom may move fewer bytes than asked, so pos advances by its
                        // return value, and count is clamped to what remains, at most 8 MiB. For a
                        // 20 MiB file the requests are 8, 8 and 4 MiB. A zero-length source skips
                        // the loop and leaves an empty file.
                        for (long pos = 0; pos < inc.size(); pos += ouc.transferFrom(inc, pos, count)) {
                            count = Math.min(inc.size() - pos, BUFFER_SIZE_MMAP);
                        }

                        // succeed
                        return true;

                    } catch (Throwable e) {
                        // A failed transfer empties the partial target, still open for writing,
                        // and rewinds both channels, so the buffered copy below starts over from
                        // byte 0.
                        ouc.truncate(0);

                        inc.position(0);
                        ouc.position(0);
                    }
                }

                // After each write, compact moves any bytes the write did not consume to the front
                // of the buffer, so the next read appends to them instead of dropping them.
                ByteBuffer buf = ByteBuffer.allocate(BUFFER_SIZE);
                while (inc.read(buf) > 0) {
                    buf.flip();
                    ouc.write(buf);
                    buf.compact();
                }

                // succeed
                return true;
            }

        } catch (Throwable e) {
            // The partial destination is deleted. The finally block closes both channels on every
            // path, including the early returns.
            LogUtils.i(TAG, "fail to copy file", e);
            delete(dstFile);

        } finally {
            IOUtils.closeSilently(inc);
            IOUtils.closeSilently(ouc);
        }
        return false;
    }

    /**
     * 复制输入流到指定目标文件。
     *
     * @param source 输入流
     * @param dst    目标文件
     * @return
     */
    public static boolean copyFile(InputStream source, File dst) {
        // Leaves the input stream open; the caller still owns it.
        return copyFile(source, dst, false);
    }

    /**
     * 复制输入流到指定目标文件。
     *
     * @param source          输入流
     * @param dst             目标文件
     * @param closeWhenFinish 是否关闭输入流
     * @return
     */
    public static boolean copyFile(InputStream source, File dst, boolean closeWhenFinish) {
        if (source == null || dst == null) {
            return false;
        }

        OutputStream ous = null;
        try {
            // FileOutputStream truncates an existing dst. Parent directories are not created here,
            // so a missing parent makes the constructor throw and the method return false.
            ous = new BufferedOutputStream(new FileOutputStream(dst), BUFFER_SIZE);

            return performCopyStream(source, ous);

        } catch (Throwable e) {
            LogUtils.i(TAG, "fail to copy file", e);

        } finally {
            // The source is closed only on request. Closing the buffered output stream also
            // flushes the last buffered bytes into the file.
            if (closeWhenFinish) {
                IOUtils.closeSilently(source);
            }
            IOUtils.closeSilently(ous);
        }

        return false;
    }

    private static boolean performCopyStream(InputStream ins, OutputStream ous) {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count = 0;
            // Copies until read returns -1, writing exactly the bytes each read returned.
            while ((count = ins.read(buffer)) > 0) {
                ous.write(buffer, 0, count);
            }

            return true;

        } catch (Throwable e) {
            LogUtils.i(TAG, "fail to copy stream", e);
        }
        return false;
    }

    /**
     * 移动单个或多个文件。
     *
     * @param src 源文件路径
     * @param dst 目标文件路径
     * @return
     */
    public static boolean moveFiles(File src, File dst) {
        return moveFiles(src, dst, null);
    }

    /**
     * 移动单个或多个文件。
     *
     * @param src    源文件路径
     * @param dst    目标文件路径
     * @param filter 文件过滤器
     * @return
     */
    public static boolean moveFiles(File src, File dst, FileFilter filter) {
        if (src == null || dst == null) {
            return false;

        } else if (!src.exists()) {
            return false;

        } else if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
            return true;
        }

        // True when both paths are internal or both are not; only then is a rename attempted,
        // otherwise every file is copied and deleted.
        final boolean sameStorage = StorageUtils.isInternal(src.getAbsolutePath()) == StorageUtils.isInternal(dst.getAbsolutePath());
        return performMoveFiles(src, dst, filter, sameStorage);
    }

    private static boolean performMoveFiles(File src, File dst, FileFilter filter, boolean rename) {
        if (src.isFile()) {
            boolean result = false;
            // Try a rename first; a copy with a null comparator always overwrites the destination.
            if (rename) {
                result = performRenameFile(src, dst, filter);
            }

            if (!result) {
                result = performCopyFile(src, dst, filter, null);
                // The source is deleted only if the filter accepts it, because a rejected file
                // reports success without being copied and deleting it would lose data.
                if (result && accept(filter, src)) {
                    delete(src);
                }
            }

            return result;
        }

        boolean result = true;
        // Source directories themselves are never removed, so after a copy-based move an empty
        // directory tree remains at src.
        File[] paths = src.listFiles();
        if (paths == null) {
            return false;
        }

        for (File sub : paths) {
            if (!performMoveFiles(sub, new File(dst, sub.getName()), filter, rename)) {
                result = false;
            }
        }

        return result;
    }

    private static boolean performRenameFile(File srcFile, File dstFile, FileFilter filter) {
        // An existing destination, file or directory, is removed first so the rename does not
        // collide with it.
        if (!accept(filter, srcFile)) return true;

        if (dstFile.exists()) {
            delete(dstFile);
        }

        final File toParent = dstFile.getParentFile();
        if (toParent.isFile()) {
            delete(toParent);
        }

        if (toParent.exists() || toParent.mkdirs()) {
            // renameTo can fail, for example across mount points; performMoveFiles then falls back
            // to a copy.
            return srcFile.renameTo(dstFile);
        }
        return false;
    }

    /**
     * 文件比较器。
     */
    public static interface FileComparator {

        /**
         * 比较源文件和目标文件是否相等。
         *
         * @param lhs 源文件路径
         * @param rhs 目标文件路径
         * @return
         */
        boolean equals(File lhs, File rhs);
    }

    /**
     * Asset 文件比较器。
     */
    public static interface AssetFileComparator {

        /**
         * 比较源文件和目标文件是否相等。
         *
         * @param context   应用上下文
         * @param assetName 相对于 assets 目录的 Asset 文件路径
         * @param dstFile   目标文件路径
         * @return
         */
        boolean equals(Context context, String assetName, File dstFile);
    }

    // -----------------------------------------------------------------------------------------------
    // assets 文件拷贝

    /**
     * 简单 Asset 文件比较器，比较长度。
     */
    public static final AssetFileComparator SIMPLE_ASSET_COMPARATOR = new AssetFileComparator() {
        @Override
        public boolean equals(Context context, String assetPath, File dstFile) {
            long assetFileLength = getAssetLength(context, assetPath);
            // -1 means the length is unknown and never matches; otherwise equal lengths are taken
            // as equal content.
            return assetFileLength != -1 && assetFileLength == dstFile.length();
        }
    };

    /**
     * 拷贝 Asset 文件。
     *
     * @param context   应用上下文
     * @param assetName 相对于 assets 目录的 Asset 文件路径
     * @param dst       目标文件路径
     * @return
     */
    public static boolean copyAssets(Context context, String assetName, String dst) {
        return copyAssets(context, assetName, dst, SIMPLE_ASSET_COMPARATOR);
    }

    /**
     * 拷贝 Asset 文件。
     *
     * @param context    应用上下文
     * @param assetName  相对于 assets 目录的 Asset 文件路径
     * @param dst        目标文件路径
     * @param comparator Asset 文件比较器
     * @return
     */
    public static boolean copyAssets(Context context, final String assetName, final String dst, AssetFileComparator comparator) {
        return performCopyAssetsFile(context, assetName, dst, comparator);
    }

    private static boolean performCopyAssetsFile(Context context, String assetPath, String dstPath, AssetFileComparator comparator) {
        if (isEmpty(assetPath) || isEmpty(dstPath)) {
            return false;
        }

        AssetManager assetManager = context.getAssets();

        File dstFile = new File(dstPath);

        InputStream in = null;
        OutputStream out = null;
        try {
            if (dstFile.exists()) {
                if (comparator != null && comparator.equals(context, assetPath, dstFile)) {
                    return true;
                }
                // An existing regular file that differs is left for FileOutputStream to truncate
                // and overwrite; a directory cannot be opened for writing and is deleted.
                if (dstFile.isDirectory()) {
                    delete(dstFile);
                }
            }

            final File parent = dstFile.getParentFile();
            // A regular file where the parent directory must be is removed so that mkdirs can
            // succeed.
            if (parent.isFile()) {
                delete(parent);
            }

            if (parent.exists() || parent.mkdirs()) {
                in = assetManager.open(assetPath);
                out = new BufferedOutputStream(new FileOutputStream(dstFile), BUFFER_SIZE);

                int len = 0;
                byte[] buf = new byte[BUFFER_SIZE];
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                return true;
            }

        } catch (Throwable e) {
            // The partial destination is deleted so a later size comparison cannot mistake it for
            // a complete copy.
            LogUtils.i(TAG, "fail to copy assets file", e);
            delete(dstFile);

        } finally {
            IOUtils.closeSilently(in);
            IOUtils.closeSilently(out);
        }

        return false;
    }

    /**
     * 获取 Asset 文件大小，单位为字节。如果获取不到，则返回 -1。
     *
     * @param context   应用上下文
     * @param assetPath 相对于 assets 目录的 Asset 文件路径
     * @return
     */
    public static long getAssetLength(Context context, String assetPath) {
        AssetManager assetManager = context.getAssets();

        InputStream tmpIn = null;

        try {
            // openFd gives the exact stored length; the descriptor is closed before returning.
            AssetFileDescriptor fd = assetManager.openFd(assetPath);
            long length = fd.getLength();
            IOUtils.closeSilently(fd);
            return length;

        } catch (IOException e) {
            // 压缩的 Asset 无法 openFd，改用输入流获取大小
        }

        try {
            tmpIn = assetManager.open(assetPath);
            // available() on a freshly opened stream is taken as the full asset length.
            return tmpIn.available();

        } catch (IOException e) {
            // 获取失败，返回 -1

        } finally {
            IOUtils.closeSilently(tmpIn);
        }

        return -1;
    }

    /**
     * 删除指定文件或者文件夹。
     *
     * @param file 文件路径
     */
    public static void delete(File file) {
        delete(file, false);
    }

    /**
     * 删除指定文件或者文件夹。
     *
     * @param file      文件路径
     * @param ignoreDir 是否忽略文件夹
     */
    public static void delete(File file, boolean ignoreDir) {
        // With ignoreDir set, the filter accepts only regular files, so every file in the tree is
        // removed and every directory is left in place.
        delete(file, !ignoreDir ? null : new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        });
    }

    /**
     * 删除指定文件或者文件夹。
     *
     * @param file   文件路径
     * @param filter 文件过滤器
     */
    public static void delete(File file, FileFilter filter) {
        if (file == null || !file.exists()) {
            return;
        }

        if (file.isFile()) {
            // A file the filter rejects is kept.
            if (accept(filter, file)) {
                file.delete();
            }
            return;
        }

        // Children are deleted first because File.delete cannot remove a non-empty directory; the
        // directory itself goes last, and only if the filter accepts it.
        File[] fileList = file.listFiles();
        if (fileList != null) {
            for (File f : fileList) {
                delete(f, filter);
            }
        }

        if (accept(filter, file)) {
            file.delete();
        }
    }

    /**
     * 创建文件夹。如果存在同名的文件，则先删除该同名文件。
     *
     * @param dir 目录
     * @return
     */
    public static boolean mkdirs(File dir) {
        if (dir.exists()) {
            if (dir.isDirectory()) {
                return true;
            } else {
                // A file with the same name as dir is deleted so that mkdirs can create the
                // directory.
                delete(dir);
            }
        }
        return dir.mkdirs();
    }

    /**
     * 更新文件时间戳。如果文件不存在，则创建文件。
     *
     * @param file 待处理的文件路径
     * @return
     */
    public static boolean touch(File file) {
        return touch(file, true);
    }

    /**
     * 更新文件时间戳。如果需要创建且文件不存在，则创建文件；否则更新修改时间，失败时通过重设文件长度来更新。
     *
     * @param file   待处理的文件路径
     * @param create 是否创建
     * @return 是否成功
     */
    public static boolean touch(File file, boolean create) {
        // For a missing file with create set, the result is just that of createNewFile, and an
        // IOException counts as failure; the timestamp steps are skipped.
        if (create && !file.exists()) {
            try {
                if (file.createNewFile()) {
                    return true;
                }
            } catch (IOException e) {
            }
            return false;

        } else {
            // Otherwise the modification time is set to now; only if the system refuses does the
            // fallback below run.
            if (file.setLastModified(System.currentTimeMillis())) {
                return true;
            }
        }

        RandomAccessFile rf = null;
        try {
            // Setting the length to its current value changes no content but updates the file's
            // modification time. Mode "rw" creates the file if it is missing, so with create false
            // a missing file ends up created as an empty file.
            rf = new RandomAccessFile(file, "rw");
            rf.setLength(file.length());

            return true;

        } catch (IOException e) {

        } finally {
            IOUtils.closeSilently(rf);
        }
        return false;
    }

    /**
     * 文件过滤。
     */
    private static boolean accept(FileFilter filter, File file) {
        // A null filter accepts every file.
        return filter == null || filter.accept(file);
    }

    private static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
