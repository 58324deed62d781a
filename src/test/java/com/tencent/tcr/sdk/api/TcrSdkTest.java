/*
 * Robolectric tests for TcrSdk's init, logger and plugin URL. The init helper turns the
 * asynchronous callback into a string through a one-slot queue, so a test can compare an outcome
 * with assertEquals. The first test runs init against a missing plugin file, then a file whose
 * bytes fail the MD5 check, then the embedded plugin. The second installs a recording logger
 * around a reset and re-init of the SDK. Tests that touch the singleton reset it through
 * CloudSessionRule first, and the logger is set back to null in finally.
 */
package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.tencent.tcr.sdk.CloudSessionRule;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TcrSdkTest {

    /** Calls init and returns "ok" or the failure code. */
    private static String init(String pluginPath) throws InterruptedException {
        // One slot holds the single outcome the caller reads; add throws IllegalStateException if
        // a second callback arrives while the first is still unread.
        BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        TcrSdk.getInstance().init(RuntimeEnvironment.getApplication(), pluginPath, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                result.add("ok");
            }

            @Override
            public void onFailure(int code, String message) {
                result.add(String.valueOf(code));
            }
        });
        // Waits up to five seconds; a null return means neither callback ran in time, so the
        // caller's assertEquals fails instead of hanging.
        return result.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void initLoadsTheEmbeddedPluginAndChecksAPluginFile() throws Exception {
        // An ANDROID_ID is put into secure settings before the reset, so it is already present
        // when the init calls below run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        CloudSessionRule.resetSdk();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // A path with no file behind it must fail with ERR_PLUGIN_DO_NOT_EXIST, which the helper
        // returns as the code's decimal string.
        assertEquals(String.valueOf(TcrCode.ERR_PLUGIN_DO_NOT_EXIST), init(new File(dir, "none.plugin").getPath()));

        File plugin = new File(dir, "some.plugin");
        try (FileOutputStream out = new FileOutputStream(plugin)) {
            out.write("not the build's plugin".getBytes("UTF-8"));
        }
        // The file now exists but holds arbitrary text, so the expected failure moves on to the
        // MD5 check.
        assertEquals(String.valueOf(TcrCode.ERR_PLUGIN_MD5_VERIFY_FAILED), init(plugin.getPath()));

        // Without a plugin path the embedded plugin loads and the callback runs before init returns.
        List<String> sync = new ArrayList<>();
        TcrSdk.getInstance().init(RuntimeEnvironment.getApplication(), null, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                sync.add("ok");
            }

            @Override
            public void onFailure(int code, String message) {
                sync.add(String.valueOf(code));
            }
        });
        // ArrayList.toString of the one element gives "[ok]"; a failure code or an empty list
        // would show up in the assertion message instead.
        assertEquals("[ok]", sync.toString());
    }

    @Test
    public void setLoggerGetsTheSdkLogLines() throws Exception {
        List<String> lines = new ArrayList<>();
        TcrSdk.getInstance().setLogger(new TcrLogger() {
            @Override
            public void v(String tag, String msg) {
                lines.add("V " + tag + " " + msg);
            }

            @Override
            public void d(String tag, String msg) {
                lines.add("D " + tag + " " + msg);
            }

            @Override
            public void i(String tag, String msg) {
                lines.add("I " + tag + " " + msg);
            }

            @Override
            public void w(String tag, String msg) {
                lines.add("W " + tag + " " + msg);
            }

            @Override
            public void e(String tag, String msg) {
                lines.add("E " + tag + " " + msg);
            }
        });
        try {
            // resetSdk then initSdk runs a fresh init with the recording logger already installed,
            // so init's own log lines land in the list.
            CloudSessionRule.resetSdk();
            CloudSessionRule.initSdk();
            assertTrue(lines.toString(), lines.contains("D [TCR]TcrSdk init success."));
            // The version line must be the very first line logged after the logger was set.
            assertTrue(lines.toString(), lines.get(0).startsWith("I [TCR]TcrSdk version=0.0.2"));
        } finally {
            // Done in finally so that later tests don't append to this test's list once it ends.
            TcrSdk.getInstance().setLogger(null);
        }
    }

    @Test
    public void getPluginUrlIsNullWithoutAPluginName() {
        // No plugin name has been set in this test, and the test expects null.
        assertNull(TcrSdk.getPluginUrl());
    }
}
