/*
 * Calls ArSceneRenderer.onDrawFrame by hand on views built by ArTestRule and checks the poses the
 * cloud gets on the pose channel. The tests cover one pose per frame with a single SUCCESS, plane
 * search and tap-to-place anchoring, and slide rotation and XR stick movement.
 */
package com.tencent.tcr.ar.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.MotionEvent;
import android.view.View;

import com.google.ar.core.Session;
import com.google.gson.JsonObject;
import com.tencent.tcr.ar.ArTestRule;
import com.tencent.tcr.ar.TcrArSession;
import com.tencent.tcr.ar.view.TcrArRenderView;
import com.tencent.tcrgamepad.button.StickButton;

import model.ButtonInfo;
import model.StickModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArSceneRendererTest {

    @Rule
    public ArTestRule ar = new ArTestRule();

    /**
     * Builds a single-pointer event with down time 0 and the given event time, which matters
     * because the slide test's turn depends on the gap between events; recycled after dispatch
     * because obtain takes it from a pool.
     */
    private static void touch(View view, int action, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static double get(JsonObject pose, String vector, String axis) {
        return pose.getAsJsonObject(vector).get(axis).getAsDouble();
    }

    @Test
    public void everyFrameSendsPoseAndFirstVideoFrameIsSuccess() throws Exception {
        ar.connectArSession();
        ArSceneRenderer renderer = ArTestRule.renderer(ar.renderView(false));
        for (int i = 0; i < 3; i++) {
            renderer.onDrawFrame(null);
        }
        // Three draws give three poses, and the third must carry type xr_hmd_pose and a height of
        // 1.2 m.
        JsonObject pose = ar.awaitPoses(3);
        assertEquals("xr_hmd_pose", pose.get("type").getAsString());
        assertEquals(1.2, get(pose, "position", "y"), 1e-6);

        // The cloud's video reaches the texture through its renderer; the first frame latched there is SUCCESS, once.
        long end = System.currentTimeMillis() + ArTestRule.TIMEOUT_MS;
        // Frames are drawn until SUCCESS arrives or TIMEOUT_MS passes. The 200 ms idle and extra
        // frame afterwards give a repeat the chance to show, so a count of 1 proves it fires once.
        while (ar.arEvents(TcrArSession.Event.SUCCESS).isEmpty() && System.currentTimeMillis() < end) {
            ar.idle(20);
            renderer.onDrawFrame(null);
        }
        ar.idle(200);
        renderer.onDrawFrame(null);
        assertEquals(1, ar.arEvents(TcrArSession.Event.SUCCESS).size());
    }

    @Test
    public void anchorIsPlacedOnFoundPlane() throws Exception {
        ar.connectArSession();
        TcrArRenderView view = ar.renderView(true);
        ArSceneRenderer renderer = ArTestRule.renderer(view);
        renderer.onDrawFrame(null);
        // The first anchor-mode frame reports SEARCHING_PLANE but not READY_TO_PLACE; that needs
        // Session.PLANE_AFTER_FRAMES frames in all.
        assertFalse(ar.arEvents(TcrArSession.Event.SEARCHING_PLANE).isEmpty());
        assertTrue(ar.arEvents(TcrArSession.Event.READY_TO_PLACE).isEmpty());
        for (int i = 1; i < Session.PLANE_AFTER_FRAMES; i++) {
            renderer.onDrawFrame(null);
        }
        assertFalse(ar.arEvents(TcrArSession.Event.READY_TO_PLACE).isEmpty());

        // Tapping the middle of the view: down shows the preview anchor 1.5 m ahead on the floor, up places it.
        View glView = view.getChildAt(0);
        touch(glView, MotionEvent.ACTION_DOWN, 0, 540, 960);
        renderer.onDrawFrame(null);
        // ACTION_DOWN alone makes the anchor but leaves placed false; the next ACTION_UP sets it.
        assertNotNull(renderer.anchor);
        assertFalse(renderer.placed);
        touch(glView, MotionEvent.ACTION_UP, 50, 540, 960);
        renderer.onDrawFrame(null);
        assertTrue(renderer.placed);

        // From then on the pose is the camera's place seen from the anchor.
        renderer.onDrawFrame(null);
        // The pose count is PLANE_AFTER_FRAMES while searching, plus one frame each after down and
        // up, plus this one, so pose PLANE_AFTER_FRAMES + 3 is the first one after placing.
        JsonObject pose = ar.awaitPoses(Session.PLANE_AFTER_FRAMES + 3);
        assertEquals(1.4, get(pose, "position", "y"), 1e-5);
        assertEquals(1.5, get(pose, "position", "z"), 1e-5);

        // stop() closes the session that placing made.
        Session placedSession = renderer.arCoreSession;
        // Resuming a closed ARCore session throws IllegalStateException, which is how the test
        // tells that stop() closed it.
        view.stop();
        try {
            placedSession.resume();
            fail("AR session still open after stop");
        } catch (IllegalStateException expected) {
        }

        // A later view can place its anchor too.
        ArSceneRenderer next = ArTestRule.renderer(view = ar.renderView(true));
        for (int i = 0; i < Session.PLANE_AFTER_FRAMES; i++) {
            next.onDrawFrame(null);
        }
        // Only an ACTION_UP is sent here, with no ACTION_DOWN, and the anchor is still expected to
        // be placed on the next frame.
        touch(view.getChildAt(0), MotionEvent.ACTION_UP, 100, 540, 960);
        next.onDrawFrame(null);
        assertTrue(next.placed);
    }

    @Test
    public void slideTurnsViewAndStickMovesPosition() throws Exception {
        ar.connectArSession();
        TcrArRenderView view = ar.renderView(false);
        ArSceneRenderer renderer = ArTestRule.renderer(view);
        View glView = view.getChildAt(0);

        // A slide of a quarter of the width in 100 ms turns about 0.26 rad in the next frame.
        touch(glView, MotionEvent.ACTION_DOWN, 0, 270, 960);
        touch(glView, MotionEvent.ACTION_MOVE, 100, 540, 960);
        renderer.onDrawFrame(null);
        touch(glView, MotionEvent.ACTION_UP, 100, 540, 960);
        renderer.onDrawFrame(null);
        // The slide covers 270 of 1080 px, counted as PI/4 rad, over 0.1 s. At 30 frames per
        // second that is about 0.262 rad in one frame, and the quaternion's y is sin of half of
        // it, about 0.1305.
        assertEquals(Math.sin(Math.PI / 4 / 0.1 / 30 / 2), get(ar.awaitPoses(2), "orientation", "y"), 1e-4);

        view.resetSlideRotation();
        renderer.onDrawFrame(null);
        assertEquals(0, get(ar.awaitPoses(3), "orientation", "y"), 1e-9);

        // The XR stick pushed fully forward moves 1/30 m forward (-z) per frame.
        ButtonInfo info = new ButtonInfo();
        info.type = "stick_xr";
        StickButton stick = new StickButton(RuntimeEnvironment.getApplication(), new StickModel(info));
        stick.layout(0, 0, 200, 200);
        // The touch lands at the top centre of the 200x200 stick, fully forward, so the next pose
        // has z = -1/30 m.
        touch(stick, MotionEvent.ACTION_DOWN, 0, 100, 0);
        renderer.onDrawFrame(null);
        assertEquals(-1 / 30.0, get(ar.awaitPoses(4), "position", "z"), 1e-4);
    }
}
