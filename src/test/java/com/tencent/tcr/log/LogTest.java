/*
 * Checks two log paths. LogUtils writes to logcat, seen through ShadowLog, until a LogProxy is
 * set, and then writes only to that proxy. LogFileWriter writes lines to files under the app's
 * external files directory and moves to a new file once the current one reaches 20 MB.
 */
package com.tencent.tcr.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import org.robolectric.RuntimeEnvironment;
import com.tencent.component.utils.LogUtils;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @After
    public void tearDown() {
        // Clears the proxy so that later tests' LogUtils calls do not reach this test's proxy.
        LogUtils.setProxy(null);
    }

    @Test
    public void logUtilsWritesToLogcatOrToTheProxy() {
        // an SDK init by an earlier test class in this process leaves its proxy set
        LogUtils.setProxy(null);
        // With no proxy the error goes to logcat, and its message is followed by the throwable's
        // stack trace.
        LogUtils.e("T", "to logcat", new IllegalStateException("boom"));
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("T").get(0);
        assertEquals(Log.ERROR, item.type);
        assertTrue(item.msg.startsWith("to logcat\njava.lang.IllegalStateException: boom"));

        final List<String> lines = new ArrayList<>();
        final int[] flushes = {0};
        LogUtils.setProxy(new LogUtils.LogProxy() {
            @Override
            public void println(int priority, String tag, String msg) {
                lines.add(priority + " " + tag + " " + msg);
            }

            @Override
            public void flush() {
                flushes[0]++;
            }
        });
        LogUtils.w("P", "to proxy");
        // LogUtils.flush is passed on to the proxy and counted once in flushes.
        LogUtils.flush();
        assertEquals(List.of(Log.WARN + " P to proxy"), lines);
        assertEquals(1, flushes[0]);
        // Only the logcat item from the first call exists, which proves the proxied warning never
        // reached logcat.
        assertEquals(1, ShadowLog.getLogsForTag("T").size() + ShadowLog.getLogsForTag("P").size());
    }

    @Test
    public void logFileWriterWritesAndStartsANewFilePastItsSize() throws Exception {
        // External storage is marked mounted before the writer is inited under the external files
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getExternalFilesDir(null), "logs");
        LogFileWriter writer = LogFileWriter.getInstance();
        writer.init(context, "logs", "tcr", "tcr");
        writer.writeLogToFile(Log.INFO, "Tag", "first line ");
        File first = waitForLogFile(dir, writer, "first line");
        String text = new String(Files.readAllBytes(first.toPath()));
        assertTrue(text.contains("brand="));
        // The file must hold a header with fields such as "brand=", then the line as level letter,
        // two numbers, tag and message.
        assertTrue(text.matches("(?s).* I \\d+ \\d+ Tag first line\n.*"));

        // past 20 MB the file is closed and a new one started
        try (RandomAccessFile raf = new RandomAccessFile(first, "rw")) {
            // 20L << 20 is 20,971,520 bytes (20 MB), so the next write finds the file full.
            raf.setLength(20L << 20);
        }
        Thread.sleep(1100); // the new name has a one-second time stamp
        writer.writeLogToFile(Log.ERROR, "Tag", "second line");
        File second = waitForLogFile(dir, writer, "second line");
        assertTrue(!second.equals(first));
        assertTrue(new String(Files.readAllBytes(second.toPath())).contains(" E "));
    }

    private static File waitForLogFile(File dir, LogFileWriter writer, String content) throws Exception {
        // Polls up to 100 times with 50 ms sleeps, about 5 s, calling flushLogs before each look,
        // and returns the first file whose text contains content.
        for (int i = 0; i < 100; i++) {
            writer.flushLogs();
            Thread.sleep(50);
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (new String(Files.readAllBytes(f.toPath())).contains(content)) {
                        return f;
                    }
                }
            }
        }
        throw new AssertionError("no log file with " + content);
    }
}
