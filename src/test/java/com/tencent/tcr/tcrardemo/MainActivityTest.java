/*
 * Runs MainActivity under Robolectric against CloudSessionRule's server, with CloudGameApi pointed
 * at it through a system property set in setUp and cleared in tearDown. The static helpers are
 * also used from other tests in the package: shown is called from DemoRun. They read the snackbar
 * text by its tag, pump the cloud rule until a condition holds, lay the window out at a fixed size
 * and reach the renderer inside TcrArRenderView by reflection. Tests start the activity through
 * start, which keeps its controller so tearDown can destroy the last one.
 */
package com.tencent.tcr.tcrardemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tencent.tcr.ar.renderer.ArSceneRenderer;
import com.tencent.tcr.ar.view.TcrArRenderView;
import com.tencent.tcr.sdk.CloudSessionRule;
import com.tencent.tcr.tcrardemo.server.CloudGameApi;
import com.tencent.tcrgamepad.GamepadManager;
import com.tencent.tcrgamepad.button.StickButton;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cloudstandin.CloudInstance;
import view.GamepadView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public CloudSessionRule cloud = new CloudSessionRule();

    /**
     * Holds only the latest activity's controller; a test that starts a second activity destroys
     * the first itself.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        System.setProperty(CloudGameApi.SERVER_PROPERTY, cloud.server().baseUrl());
        CloudSessionRule.initSdk();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        System.clearProperty(CloudGameApi.SERVER_PROPERTY);
    }

    /** Starts MainActivity from the intent (null: a plain one), the camera allowed or not. */
    MainActivity start(Intent intent, boolean camera) {
        // The camera is granted before setup, so the activity finds the permission at creation
        // instead of requesting it.
        if (camera) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * commit() writes synchronously, so an activity started right after reads the new code.
     */
    static void setExperienceCode(String code) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_key_experienceCode), code).commit();
    }

    /** The message that SnackbarHelper shows on the activity, or null. */
    static String shown(Activity activity) {
        // Finds the snackbar's TextView by the tag "SnackbarHelper" under the content view; null
        // means no message is showing.
        ViewGroup content = activity.findViewById(android.R.id.content);
        TextView view = content.findViewWithTag("SnackbarHelper");
        return view == null ? null : view.getText().toString();
    }

    /** Runs the main looper until the condition holds; fails after CloudSessionRule.TIMEOUT_MS. */
    static void await(CloudSessionRule cloud, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + CloudSessionRule.TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            // Checked before each 20 ms idle, so a condition that already holds returns at once.
            assertTrue("timed out", System.currentTimeMillis() < end);
            cloud.idle(20);
        }
    }

    /** Lays the activity's window out at 1280x720. */
    static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1280, 720);
    }

    /**
     * Reads the private field mGLSurfaceViewRenderer; if the field is renamed this throws
     * NoSuchFieldException.
     */
    static ArSceneRenderer renderer(TcrArRenderView view) throws ReflectiveOperationException {
        Field f = TcrArRenderView.class.getDeclaredField("mGLSurfaceViewRenderer");
        f.setAccessible(true);
        return (ArSceneRenderer) f.get(view);
    }

    @Test
    public void connectsAndTheOverlayButtonsWork() throws Exception {
        setExperienceCode("game1");
        MainActivity activity = start(null, true);
        FrameLayout main = activity.findViewById(R.id.main);
        await(cloud, () -> main.getChildCount() == 2);
        assertTrue(main.getChildAt(0) instanceof TcrArRenderView);
        assertTrue(main.getChildAt(1) instanceof GamePadView);
        // The experience code saved before start reaches the cloud instance named test as its game
        // id.
        assertEquals("game1", cloud.server().instance("test").gameId());

        View overlay = main.getChildAt(1);
        GamepadManager gamepad = (GamepadManager) ((ViewGroup) overlay.findViewById(R.id.gamepad)).getChildAt(0);
        // Each click on the gamepad button toggles the pad: VISIBLE after the first, GONE after
        // the second.
        overlay.findViewById(R.id.gamepadButton).performClick();
        // The window is laid out before the pad's child count and child type are checked.
        layout(activity);
        assertEquals(View.VISIBLE, gamepad.getVisibility());
        GamepadView pad = (GamepadView) gamepad.getChildAt(0);
        assertEquals(1, pad.getChildCount());
        assertTrue(pad.getChildAt(0) instanceof StickButton);
        overlay.findViewById(R.id.gamepadButton).performClick();
        assertEquals(View.GONE, gamepad.getVisibility());

        ArSceneRenderer renderer = renderer((TcrArRenderView) main.getChildAt(0));
        // Puts a nonzero yaw into the renderer so the reset can be seen: afterwards yaw is 0 and
        // the rotation's w is 1, the identity quaternion.
        renderer.yaw = 1f;
        renderer.yawRotation.fromAngleAxis(1f, 1);
        overlay.findViewById(R.id.resetSlideRotationButton).performClick();
        assertEquals(0f, renderer.yaw, 0f);
        assertEquals(1.0, renderer.yawRotation.w, 1e-9);
    }

    @Test
    public void showsTheServersMessageAndAFailedStart() throws Exception {
        // With an empty experience code, the activity shows this message instead of connecting.
        setExperienceCode("");
        MainActivity activity = start(null, true);
        await(cloud, () -> "ExperienceCode is empty".equals(shown(activity)));
        controller.pause().stop().destroy();

        // a business server whose server session no session can start
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"Code\":0,\"Message\":\"ok\",\"ServerSession\":\"bm90IGEgc2Vzc2lvbg==\"}"
                    .getBytes(StandardCharsets.UTF_8);
            // Every request, whatever its path, gets Code 0 and the same ServerSession value.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty(CloudGameApi.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
            setExperienceCode("game1");
            MainActivity second = start(null, true);
            // Waits for the exact failure text shown when the session cannot start.
            await(cloud, () -> "连接云游戏失败".equals(shown(second)));
        } finally {
            // Stopped in finally, so the server goes away even when the wait times out.
            server.stop(0);
        }
    }

    @Test
    public void cameraRefusedShowsTheError() {
        // Without the camera grant the activity requests CAMERA during setup; asked[0] must be
        // that permission.
        MainActivity activity = start(null, false);
        String[] asked = Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(0, asked, denied);
        // Idling the main looper lets the posted error message reach the snackbar before it is
        // read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("启动失败，请开启摄像头权限", shown(activity));
    }

    @Test
    public void backTwiceOrAClosedSessionFinishes() throws Exception {
        setExperienceCode("game1");
        MainActivity activity = start(null, true);
        activity.onBackPressed();
        // The first back only shows a toast and keeps the activity; the second finishes it.
        assertEquals("再点击一次返回启动页", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        MainActivity second = start(null, true);
        FrameLayout main = second.findViewById(R.id.main);
        await(cloud, () -> main.getChildCount() == 2);
        // Waiting for a heartbeat ensures the session is running before the cloud closes it with
        // code 2.
        assertNotNull(cloud.server().instance("test").awaitMessage("hb", null, CloudSessionRule.TIMEOUT_MS));
        assertFalse(second.isFinishing());
        cloud.server().instance("test").disconnect(2, "closed by the cloud");
        // A session closed from the cloud side finishes the activity without any back press.
        await(cloud, second::isFinishing);
    }

    @Test
    public void aReconnectKeepsTheArScreen() throws Exception {
        setExperienceCode("game1");
        MainActivity activity = start(null, true);
        FrameLayout main = activity.findViewById(R.id.main);
        await(cloud, () -> main.getChildCount() == 2);
        CloudInstance c = cloud.server().instance("test");
        assertNotNull(c.awaitMessage("hb", null, CloudSessionRule.TIMEOUT_MS));
        // 1.5 s of idling before the drop; connections() reaching 2 shows the client reconnected
        // on its own.
        cloud.idle(1500);
        c.dropConnection();
        await(cloud, () -> c.connections() == 2);
        cloud.idle(500);
        assertFalse(activity.isFinishing());
        // After the reconnect the activity is not finishing and @id/main still holds both the AR
        // view and the overlay.
        assertEquals(2, main.getChildCount());
    }
}
