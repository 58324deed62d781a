/*
 * Extracts a zip archive into a destination folder and opens asset files as streams. unZipFolder
 * walks every entry and uses isInsideFolder to check that its resolved path stays under the
 * destination. It then creates a directory, or creates a file and fills it. It returns false at
 * the first failure, and entries already written stay on disk. The ZipFile is closed in the
 * finally block whatever the outcome.
 */
package com.tencent.tcr.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.tencent.component.utils.FileUtils;
import com.tencent.component.utils.IOUtils;
import com.tencent.component.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {

    public static final String TAG = "FileUtil";

    public static boolean unZipFolder(String originPath, String existPath) {
        File originFile = new File(originPath);
        // A missing archive is reported as false rather than as an exception, so callers only need
        // to check the boolean.
        if (!originFile.exists()) {
            LogUtils.w(TAG, "zip file not exists:" + originFile.getAbsolutePath());
            return false;
        }

        ZipFile zipFile;
        try {
            zipFile = new ZipFile(originFile);
        } catch (IOException e) {
            LogUtils.w(TAG, "unZipFolder() originFile:" + originFile.getAbsolutePath() + ", e:" + e.getMessage());
            return false;
        }
        try {
            // This is the base for every containment check; each entry path is built by joining
            // existPath, a separator and the entry name as plain strings.
            File destFolder = new File(existPath + File.separator);
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = enumeration.nextElement();
                if (zipEntry.isDirectory()) {
                    // 创建文件夹
                    File destPath = new File(existPath + File.separator + zipEntry.getName());
                    // Example: an entry named "../a.txt" resolves canonically to the parent of
                    // existPath, fails the prefix test, and stops the whole extraction with false.
                    if (!isInsideFolder(destFolder, destPath)) {
                        LogUtils.w(TAG, "zipEntry outside of folder:" + zipEntry.getName());
                        return false;
                    }
                    if (!destPath.isDirectory() && !destPath.mkdirs()) {
                        LogUtils.w(TAG, "mkdir failed:" + destPath.getAbsolutePath());
                        return false;
                    }
                } else {
                    // 创建文件
                    File targetFile = new File(existPath + File.separator + zipEntry.getName());
                    if (!isInsideFolder(destFolder, targetFile)) {
                        LogUtils.w(TAG, "zipEntry outside of folder:" + zipEntry.getName());
                        return false;
                    }

                    // Parent folders are created even when the archive has no directory entry for
                    // them; requireNonNull throws if the built path has no parent.
                    if (!FileUtils.mkdirs(Objects.requireNonNull(targetFile.getParentFile()))) {
                        LogUtils.w(TAG, "mkdir failed:" + targetFile.getParentFile().getAbsolutePath());
                        return false;
                    }
                    if (!FileUtils.touch(targetFile)) {
                        LogUtils.w(TAG, "createNewFile failed:" + targetFile.getAbsolutePath());
                        return false;
                    }

                    InputStream inputStream;
                    try {
                        inputStream = zipFile.getInputStream(zipEntry);
                    } catch (IOException e) {
                        LogUtils.w(TAG, "unZipFolder() e:" + e.getMessage());
                        return false;
                    }

                    // Streams the entry's bytes out of the archive into the file just created; a
                    // false result ends extraction.
                    if (!FileUtils.copyFile(inputStream, targetFile, true)) {
                        LogUtils.w(TAG, "copy zipEntry failed targetFile:" + targetFile.getAbsolutePath());
                        return false;
                    }
                }
            }
            return true;
        } finally {
            IOUtils.closeSilently(zipFile);
        }
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Adding the separator keeps sibling names that share a prefix out: with folder
            // /data/out, the path /data/outside/a.txt does not start with "/data/out/" and is
            // refused, while the folder itself still matches through equals.
            String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
            return filePath.equals(folderPath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            LogUtils.w(TAG, "isInsideFolder() e:" + e.getMessage());
            return false;
        }
    }

    public static InputStream openFileFromAssets(Context context, String fileName)
    {
        // Stays null, after an error is logged, when the asset cannot be opened, so callers must
        // check the result before reading from it.
        InputStream inputStream = null;
        AssetManager assetManager = context.getAssets();
        // 打开 assets 中的文件，获得该文件对应的流对象
        try
        {
            inputStream = assetManager.open(fileName);
        }catch (IOException e){
            LogUtils.e(TAG, "open plugin from Assets error:"+ e.getMessage());
        }
        return inputStream;
    }
}
