/*
 * Appends formatted log lines to rotating .log files in a subdirectory of the app's external files
 * directory, running every file operation on one dedicated HandlerThread. init must run before
 * writeLogToFile or flushLogs, because it stores the context and names and creates the Handler
 * they post to. Each posted write formats the line, prunes old files when external storage runs
 * low, closes the writer once the current file reaches 20 MB, and lazily opens a writer on the
 * newest file or on a new timestamped one. One looper runs the tasks in posting order, so a flush
 * runs after every write queued before it.
 */
package com.tencent.tcr.log;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.tencent.component.utils.StorageUtils;
import com.tencent.tcr.utils.SystemUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class LogFileWriter {

    private static final String TAG = "LogFileWriter";

    /**
     * 20 << 20 is 20,971,520 bytes; once the current file reaches this length it is closed and a
     * new file is started.
     */
    private static final long MAX_FILE_SIZE = 20 << 20; // 20M
    private static final int MEGABYTE = 1024 * 1024;

    /**
     * 300 * 1,048,576 = 314,572,800 bytes; while free external space is below this, every write
     * first prunes the log directory down to its newest file.
     */
    private static final int MAX_REMAINS_BYTES = 300 * MEGABYTE;
    private static final String FILE_SUFFIX = ".log";

    private Context mContext;

    private File mLogFile;
    private String mLogTag;
    private String mParentDirName;
    private String mLogFileName;
    /**
     * Null until the first write opens a file, and set back to null at rotation; in the shown code
     * it is read and replaced only inside tasks posted to mHandler.
     */
    private volatile PrintWriter mWriter;
    private Handler mHandler;

    /**
     * Shared formatter for the per-line timestamp; it is used only from doWriteFile, which runs on
     * the handler thread.
     */
    private static final SimpleDateFormat sFORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * The instance is built when Holder is first initialized, on the first getInstance call, and
     * JVM class initialization makes that happen once.
     */
    private static class Holder {
        private static final LogFileWriter sInstance = new LogFileWriter();
    }

    private LogFileWriter() {
    }

    public static LogFileWriter getInstance() {
        return Holder.sInstance;
    }

    public void init(Context context, String parentDirName, String logFileName, String logTag) {
        // Stores the application context, which lives as long as the process, rather than the
        // context that was passed in.
        mContext = context.getApplicationContext();
        mParentDirName = parentDirName;
        mLogFileName = logFileName;
        mLogTag = logTag;

        // Each init call starts a new thread and replaces mHandler, so later tasks go to the
        // newest thread.
        final HandlerThread handlerThread = new HandlerThread("LogWriter-Thread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    public void writeLogToFile(final int priority, final String tag, final String msg) {
        // Returns at once; the line is formatted and written later on the handler thread, in
        // posting order.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                doWriteFile(priority, tag, msg);
            }
        });
    }

    public void flushLogs() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWriter != null) {
                    mWriter.flush();
                }
            }
        });
    }

    /**
     * Resolves <external files dir>/<parentDirName>, returning null when there is no context, when
     * external storage is not mounted, or when the directory is absent and mkdir fails; mkdir
     * creates only the last path level.
     */
    private File getParentDir() {

        if (mContext == null) {
            Log.e(TAG, "Context is null!!");
            return null;
        }

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.e(TAG, "SDCard unavailable!!");
            return null;
        }

        String parentDir = mContext.getExternalFilesDir(null).getAbsolutePath()
                + File.separator + mParentDirName;
        Log.d(TAG, "parentDir is " + parentDir);

        File file = new File(parentDir);
        if (!file.exists() && !file.mkdir()) {
            return null;
        }

        return file;
    }

    private void createWriter() throws IOException {

        File parentDir = getParentDir();
        if (parentDir == null) {
            Log.e(TAG, "parent dir is not exists.");
            return;
        }

        // If DEBUG is loggable for mLogTag, up to 10 files are kept, otherwise 2; pruning to one
        // less leaves room for a file that may be created below. Example: with 5 files and DEBUG
        // not loggable, removeOldLogs keeps 1 file and deletes the 4 oldest.
        int remainsCount = Log.isLoggable(mLogTag, Log.DEBUG) ? 10 : 2;
        removeOldLogs(parentDir, remainsCount - 1);

        String[] files = parentDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String fileName) {
                return fileName.endsWith(FILE_SUFFIX);
            }
        });

        // Names start with a yyyyMMdd_HHmmss stamp, and the last entry in name order, the newest,
        // is reused as the current file.
        if (files != null && files.length >= 1) {
            Arrays.sort(files);
            String fileName = files[files.length - 1];
            mLogFile = new File(parentDir, fileName);
        }

        // A new file is made when none exist or the newest has reached MAX_FILE_SIZE; otherwise
        // the newest is appended to. With logFileName "tcr" the name is the yyyyMMdd_HHmmss stamp
        // followed by "_tcr.log"; Locale.ENGLISH keeps the digits ASCII, so name order stays time
        // order.
        if (files == null || files.length < 1 || mLogFile.length() >= MAX_FILE_SIZE) {
            String newLogFileName = new SimpleDateFormat(
                    "yyyyMMdd_HHmmss", Locale.ENGLISH).format(
                    new Date()) + "_" + mLogFileName + FILE_SUFFIX;
            mLogFile = new File(parentDir, newLogFileName);
            // createNewFile returns false if the name already exists, as with a second rotation
            // within the same second; mWriter then stays null, this line is dropped, and the next
            // write tries again.
            boolean ret = mLogFile.createNewFile();
            if (!ret) {
                Log.e(TAG, "create log file failed， cannot create writer.");
                return;
            }
        }

        // Opened in append mode and buffered without auto-flush, so text reaches disk when the
        // buffer fills, on flushLogs, or when rotation flushes and closes the writer.
        mWriter = new PrintWriter(new BufferedWriter(new FileWriter(mLogFile, true)));
        // write sys info when file were opened
        mWriter.write(SystemUtil.sysInfo());
    }

    /**
     * Runs only on the handler thread. The line format is "date time.millis L pid tid tag message"
     * plus a newline, with the message trimmed.
     */
    private void doWriteFile(int priority, String tag, String msg) {
        // Priorities outside the five handled below, such as ASSERT, leave level as the char 0.
        char level = 0;
        switch (priority) {
            case Log.ERROR:
                level = 'E';
                break;
            case Log.INFO:
                level = 'I';
                break;
            case Log.WARN:
                level = 'W';
                break;
            case Log.VERBOSE:
                level = 'V';
                break;
            case Log.DEBUG:
                level = 'D';
                break;
            default:
                break;
        }

        StringBuilder log = new StringBuilder();
        String logTime = sFORMAT.format(System.currentTimeMillis());
        log.append(logTime).append(" ").append(level).append(" ").append(Process.myPid()).append(" ")
                .append(Process.myTid()).append(" ").append(tag).append(" ")
                .append(msg.trim()).append('\n');

        // getParentDir may return null here; removeOldLogs then only logs and returns.
        if (StorageUtils.getExternalRemaining() < MAX_REMAINS_BYTES) {
            removeOldLogs(getParentDir(), 1);
        }

        // Rotation: flush and close the full file and null the writer, so createWriter below finds
        // the newest file at the limit and starts a new one.
        if (mWriter != null && mLogFile.length() >= MAX_FILE_SIZE) {
            mWriter.flush();
            mWriter.close();
            mWriter = null;
        }

        // An IOException only drops this line; mWriter stays null and the next write tries again.
        try {
            if (mWriter == null) {
                createWriter();
            }
        } catch (IOException e) {
            Log.e(TAG, "createWriter failed： " + e);
        }

        if (mWriter != null) {
            mWriter.write(log.toString());
        }
    }

    /**
     * Lists only .log files, sorts the names ascending so the oldest come first, and deletes all
     * but the last remainsCount. Example: 12 files with remainsCount 9 deletes the 3 oldest, and 9
     * or fewer files deletes nothing. Failed deletions are only logged.
     */
    private void removeOldLogs(File parentDir, int remainsCount) {

        if (parentDir == null) {
            Log.e(TAG, "failed to remote log files, parent dir is not exists.");
            return;
        }

        String[] files = parentDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String fileName) {
                return fileName.endsWith(FILE_SUFFIX);
            }
        });

        // remove old files
        if (files != null && files.length > remainsCount) {
            Arrays.sort(files);
            for (int i = 0; i < (files.length - remainsCount); ++i) {
                File file = new File(parentDir.getAbsolutePath() + File.separator + files[i]);
                if (!file.delete()) {
                    Log.d(TAG, "delete file:" + file + " failed!");
                } else {
                    Log.d(TAG, "delete file:" + file + "success!");
                }
            }
        }
    }
}
