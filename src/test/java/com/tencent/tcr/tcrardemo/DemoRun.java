/*
 * Runs the demo app end to end: resolve the manifest's launcher activity, fill its settings,
 * follow Connect into MainActivity, grant permissions, wait for the AR screen, tap to place an
 * anchor, then go back out. All progress happens in watch. Each tick, it idles the cloud rule,
 * steps glThread, and prints new log lines from the tagged classes, changes of the snackbar line
 * and new toasts; await repeats watch until a condition holds. The fields carry state between
 * ticks. glThread does nothing until arView is set, and arView is cleared before MainActivity is
 * destroyed.
 */
package com.tencent.tcr.tcrardemo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.tencent.tcr.ar.ArTestRule;
import com.tencent.tcr.ar.TcrArSession;
import com.tencent.tcr.ar.renderer.ArSceneRenderer;
import com.tencent.tcr.ar.view.TcrArRenderView;
import com.tencent.tcr.sdk.CloudSessionRule;
import com.tencent.tcr.tcrardemo.server.CloudGameApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cloudstandin.CloudInstance;

/**
 * The README's start command: runs the app as Android starts it, with the cloud stand-in running,
 * from the launch page through Connect to the connected AR screen and back. It plays the part of
 * the device's GL thread, which Robolectric does not run: once the AR view is laid out (its surface
 * exists) its renderer gets the surface and then a frame each tick. Prints the app's events, the
 * messages it shows and a few of the poses the cloud gets, and writes a picture of each screen under target/.
 * Not part of the test suite: {@code mvn -q test -Dtest=DemoRun -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class DemoRun {

    /**
     * A log item is printed when its tag ends with one of these names.
     */
    private static final List<String> TAGS = Arrays.asList("MainActivity", "CloudGameApi");

    @Rule
    public CloudSessionRule cloud = new CloudSessionRule();

    /**
     * Index into ShadowLog's list of everything printed so far, so each entry is printed once;
     * toastsSeen does the same for shown toasts.
     */
    private int logsSeen;
    private int toastsSeen;
    /**
     * Snackbar text from the last tick, or null when none is shown; both the printing and the
     * await conditions use it.
     */
    private String lastShown;
    private TcrArRenderView arView;
    /**
     * Fetched on the first tick after the AR view's surface has a width; stays null until then.
     */
    private ArSceneRenderer renderer;

    @Test
    public void run() throws Exception {
        // Points CloudGameApi at the local server; the property is cleared at the end of the run.
        System.setProperty(CloudGameApi.SERVER_PROPERTY, cloud.server().baseUrl());
        CloudSessionRule.initSdk();
        say("cloud stand-in on " + cloud.server().baseUrl());
        // a pose comes every frame: the stand-in's line for each is left out, a few are printed below
        cloud.server().setOutput(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (!line.contains(" business " + TcrArSession.POSE_CHANNEL + " ")) {
                    super.println(line);
                }
            }
        });

        // the launcher activity of the manifest
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first launcher match; a manifest without one makes get(0) throw.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        say("launch " + launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> settingsController = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launcher.activityInfo.name), launch).setup();
        SettingsActivity settings = (SettingsActivity) settingsController.get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings);
        enter(fragment, R.string.pref_key_experienceCode, "xr-demo");
        enter(fragment, R.string.pref_key_userId, "demo-user");
        // A tap on the switch row toggles it; the line below prints the summary of the resulting
        // state.
        SettingsActivityTest.tap(fragment, R.string.pref_key_use_anchor);
        SwitchPreferenceCompat anchor = fragment.findPreference(fragment.getString(R.string.pref_key_use_anchor));
        say("settings: tap " + anchor.getTitle() + " -> " + (anchor.isChecked() ? anchor.getSummaryOn() : anchor.getSummaryOff()));
        watch(settings, 200);
        picture(settings, "settings");

        say("click " + settings.<android.widget.Button>findViewById(R.id.connect_to_cloudxr_button).getText());
        settings.findViewById(R.id.connect_to_cloudxr_button).performClick();
        // Under Robolectric performClick only records the started intent. The run builds the next
        // activity from that intent itself, and pauses and stops the settings screen as Android
        // would.
        Intent next = Shadows.shadowOf(settings).getNextStartedActivity();
        settingsController.pause().stop();
        say("start " + next.getComponent().getClassName());
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = mainController.get();

        // the user allows what the app asks for
        String[] asked = Shadows.shadowOf(main).getLastRequestedPermission().requestedPermissions;
        say("permissions asked: " + String.join(", ", asked) + "; allowed");
        // Granted in the shadow application before the callback, so any permission check made from
        // onRequestPermissionsResult sees them allowed.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        main.onRequestPermissionsResult(0, asked, granted);

        FrameLayout content = main.findViewById(R.id.main);
        // Two children in @id/main mean the AR view and its overlay were added after connecting.
        await(main, () -> content.getChildCount() == 2);
        say("AR screen connected: " + content.getChildAt(0).getClass().getSimpleName() + " and "
                + content.getChildAt(1).getClass().getSimpleName() + " in @id/main");
        arView = (TcrArRenderView) content.getChildAt(0);
        // Waits for this exact prompt text, so the tap below comes after the app asked for it.
        await(main, () -> "点击或拖动屏幕中的平面放置锚点以确定您在云端中的初始位置...".equals(lastShown));
        View decor = main.getWindow().getDecorView();
        say("tap the screen at " + decor.getWidth() / 2 + "," + decor.getHeight() / 2);
        // Down then up at the window's center, with 20 ms of ticks after each, so GL frames run
        // between them.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent tap = MotionEvent.obtain(0, 0, action, decor.getWidth() / 2f, decor.getHeight() / 2f, 0);
            decor.dispatchTouchEvent(tap);
            tap.recycle();
            watch(main, 20);
        }
        // Both conditions together: the renderer marks the anchor as placed and the prompt line is
        // gone.
        await(main, () -> renderer.placed && lastShown == null);
        watch(main, 1000);
        // Looked up under the user id typed into the settings above.
        List<CloudInstance.Message> poses = cloud.server().instance("demo-user").messages(TcrArSession.POSE_CHANNEL);
        say("poses the cloud got: " + poses.size() + "; the first, one in the middle and the last:");
        // Prints the first, middle and last pose; with no poses get(0) throws and the run fails.
        for (int i : new int[]{0, poses.size() / 2, poses.size() - 1}) {
            say("  " + poses.get(i).text);
        }
        say("click gamepad button");
        main.findViewById(R.id.gamepadButton).performClick();
        watch(main, 500);
        picture(main, "ar");

        say("back, back");
        // The first back only shows a toast; the second finishes the activity.
        main.onBackPressed();
        watch(main, 200);
        main.onBackPressed();
        say("MainActivity finishing: " + main.isFinishing());
        // Cleared so glThread stops drawing into a view whose activity is about to be destroyed.
        arView = null;
        mainController.pause().stop().destroy();
        watch(main, 1000);
        // Restarts and resumes the settings screen, as Android returns to it when the AR screen is
        // gone.
        settingsController.start().resume();
        say("back on " + settings.getClass().getSimpleName());
        settingsController.pause().stop().destroy();
        System.clearProperty(CloudGameApi.SERVER_PROPERTY);
    }

    /** Taps the row, types the value into its dialog and taps OK. */
    private void enter(PreferenceFragmentCompat fragment, int key, String value) {
        SettingsActivityTest.tap(fragment, key);
        SettingsActivityTest.typeAndOk(value);
        Preference preference = fragment.findPreference(fragment.getString(key));
        say("settings: tap " + preference.getTitle() + ", type " + value + ", OK -> " + preference.getSummary());
    }

    /**
     * Fails with an AssertionError after CloudSessionRule.TIMEOUT_MS; every loop runs one watch
     * tick.
     */
    private void await(Activity activity, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + CloudSessionRule.TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            watch(activity, 20);
        }
    }

    /** Runs the app for ms and prints what it logs and shows meanwhile. */
    private void watch(Activity activity, long ms) {
        long end = System.currentTimeMillis() + ms;
        // A do-while loop, so even a short ms runs at least one tick.
        do {
            cloud.idle(20);
            glThread();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; logsSeen < logs.size(); logsSeen++) {
                ShadowLog.LogItem item = logs.get(logsSeen);
                if (TAGS.stream().anyMatch(item.tag::endsWith)) {
                    // Messages over 100 characters are cut to 100 and end in "...".
                    String msg = item.msg.length() > 100 ? item.msg.substring(0, 100) + "..." : item.msg;
                    say("log " + item.tag + ": " + msg);
                }
            }
            String shown = MainActivityTest.shown(activity);
            // Prints only changes: a new or different text, or the line going away. A text that
            // stays the same is printed once.
            if (shown != null && !shown.equals(lastShown)) {
                say("shown: " + shown);
            } else if (shown == null && lastShown != null) {
                say("shown: nothing, the line is gone");
            }
            lastShown = shown;
            List<android.widget.Toast> toasts = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toastsSeen < toasts.size(); toastsSeen++) {
                // Each new toast prints the text of the latest toast, not its own.
                say("toast: " + ShadowToast.getTextOfLatestToast());
            }
        } while (System.currentTimeMillis() < end);
    }

    /** What the device's GL thread does: the surface once the AR view is laid out, then a frame. */
    private void glThread() {
        // Child 0 of the AR view is its surface view; a width of 0 means it has not been laid out,
        // so no frame is drawn.
        View surface = arView == null ? null : arView.getChildAt(0);
        if (surface == null || surface.getWidth() == 0) {
            return;
        }
        if (renderer == null) {
            // On the first laid-out tick, the renderer gets onSurfaceCreated and then
            // onSurfaceChanged with the view's size. The GL arguments are null since no GL context
            // exists.
            renderer = ArTestRule.renderer(arView);
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, surface.getWidth(), surface.getHeight());
            say("GL surface created, " + surface.getWidth() + "x" + surface.getHeight() + "; a frame each tick");
        }
        // Taking placed before the draw lets the anchor message print only on the tick when it
        // changes.
        boolean placed = renderer.placed;
        renderer.onDrawFrame(null);
        if (!placed && renderer.placed) {
            say(String.format("anchor placed; the camera is %.2f m above it", renderer.position.y));
        }
    }

    private static void picture(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The bitmap is sized from the decor view, which NATIVE graphics mode draws with real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Written under target/, which must already exist or FileOutputStream throws.
        File file = new File("target", "screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("picture " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static void say(String line) {
        System.out.println("[app] " + line);
    }
}
