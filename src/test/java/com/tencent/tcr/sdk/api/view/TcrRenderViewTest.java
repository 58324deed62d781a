/*
 * Drives TcrRenderView as an app would, against the cloud session of CloudSessionRule, and checks
 * several things: the video area ViewPort reports, frames reaching a TextureView surface, the
 * connect timeout, the debug overlay, super resolution, input forwarding and release. view() wires
 * a session to a render view, shownTextureView() also hands it a surface, and each test then calls
 * cloud.start(). await() and awaitMoreFrames() pump the cloud rule until a condition holds or
 * CloudSessionRule.TIMEOUT_MS passes. The counters firstFrames and frames are shared by every
 * helper and test.
 */
package com.tencent.tcr.sdk.api.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.tencent.tcr.sdk.CloudSessionRule;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.TcrSessionConfig;
import com.tencent.tcr.sdk.hide.ViewPort;
import com.tencent.tcr.sdk.plugin.constant.PerfValue;
import com.tencent.tcr.sdk.plugin.webrtc.PerfValueCollector;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;

import cloudstandin.CloudInstance;

/**
 * The render view as an app uses it: TcrSdk.createTcrRenderView, session.setRenderView, then
 * start; the cloud stand-in sends video of its session's size.
 */
@RunWith(RobolectricTestRunner.class)
public class TcrRenderViewTest {

    @Rule
    public CloudSessionRule cloud = new CloudSessionRule();

    /**
     * Counts calls to the view's observer; the tests treat any value above zero as "the first
     * frame arrived".
     */
    private final AtomicInteger firstFrames = new AtomicInteger();
    /**
     * Counts frames that become available on the screen SurfaceTexture; it only grows once
     * shownTextureView has attached that texture.
     */
    private final AtomicInteger frames = new AtomicInteger();
    private TcrSession session;
    /**
     * Kept so a test can destroy and re-offer the same texture through the TextureView's listener.
     */
    private SurfaceTexture screen;

    /** Creates a session and a render view of the type for it, as an app does; not started yet. */
    private TcrRenderView view(TcrRenderView.TcrRenderViewType type, TcrSessionConfig.Builder config) {
        // The session is stored in a field so tests can release it directly; a null config builder
        // is passed through to the rule.
        session = cloud.createSession(config);
        TcrRenderView view = TcrSdk.getInstance().createTcrRenderView(RuntimeEnvironment.getApplication(), session, type);
        // The observer only bumps firstFrames, so a test cannot tell one first-frame report from
        // several.
        view.setObserver(firstFrames::incrementAndGet);
        // The view is attached before start, so the session has a target when video arrives.
        session.setRenderView(view);
        return view;
    }

    /** A TEXTURE view whose TextureView got a surface (as a window gives it), counted in frames. */
    private TcrRenderView shownTextureView() {
        TcrRenderView view = view(TcrRenderView.TcrRenderViewType.TEXTURE, null);
        // A false argument creates the texture in detached mode, so no GL context is needed to
        // receive frames.
        screen = new SurfaceTexture(false);
        screen.setOnFrameAvailableListener(t -> frames.incrementAndGet());
        ((TextureView) view.getChildAt(0)).getSurfaceTextureListener().onSurfaceTextureAvailable(screen, 640, 360);
        // Start comes only after the surface is available, so frames have somewhere to go from the
        // first one.
        cloud.start();
        return view;
    }

    /**
     * Polls the condition, idling the cloud rule 20 ms between checks, and fails the test once
     * TIMEOUT_MS has passed; the condition is checked before any idling, so one that already holds
     * returns at once.
     */
    private void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + CloudSessionRule.TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            cloud.idle(20);
        }
    }

    private void awaitMoreFrames(String what) {
        int seen = frames.get();
        // Needs three new frames beyond the count at the call, so frames left over from an earlier
        // step do not count.
        await(what, () -> frames.get() >= seen + 3);
    }

    @Test
    public void surfaceViewShowsTheVideoInTheAreaViewPortComputes() {
        cloud.server().setVideoSize(1200, 600);
        TcrRenderView view = view(TcrRenderView.TcrRenderViewType.SURFACE, null);
        view.setVideoScaleType(TcrRenderView.ScaleType.SCALE_ASPECT_FIT);
        view.setVideoRotation(TcrRenderView.VideoRotation.ROTATION_0);
        // Measured and laid out at 1000x1000 before start, so the first area ViewPort reports is
        // computed for that size.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1000);
        List<Rect> areas = new CopyOnWriteArrayList<>();
        // The reported Rect is copied, so later changes to the object passed to observers do not
        // change the recorded list.
        ViewPort.getInstance().addObserver((o, arg) -> areas.add(new Rect((Rect) arg)));
        cloud.start();

        // 1200x600 is 2:1, so FIT in 1000x1000 gives 1000 wide by 500 high, centered vertically:
        // top 250, bottom 750.
        Rect fit = new Rect(0, 250, 1000, 750);
        await("the FIT area of 1200x600 video in a 1000x1000 view",
                () -> !areas.isEmpty() && fit.equals(areas.get(areas.size() - 1)));
        assertTrue(firstFrames.get() > 0);
        // The next assertion reads the list without waiting, so the setter must report the new
        // area before it returns.
        view.setVideoScaleType(TcrRenderView.ScaleType.SCALE_ASPECT_CROP);
        // CROP fills the height: 600 scaled to 1000 makes the width 2000, centered, so left is
        // -500 and right is 1500.
        assertEquals(new Rect(-500, 0, 1500, 1000), areas.get(areas.size() - 1));
        view.setVideoScaleType(TcrRenderView.ScaleType.SCALE_ASPECT_FILL);
        // FILL stretches the video over the whole view, ignoring the ratio.
        assertEquals(new Rect(0, 0, 1000, 1000), areas.get(areas.size() - 1));
        view.setVideoScaleType(TcrRenderView.ScaleType.SCALE_ASPECT_FIT);
        view.setVideoRotation(TcrRenderView.VideoRotation.ROTATION_90);
        // At 90 degrees the video counts as 600x1200, so FIT gives 500 wide by 1000 high,
        // centered: left 250, right 750.
        assertEquals(new Rect(250, 0, 750, 1000), areas.get(areas.size() - 1));
        view.setVideoRotation(TcrRenderView.VideoRotation.ROTATION_0);

        // an attached mouse over the video area moves the cloud's pointer on its desktop
        cloud.cloud().pushDesktopInfo("1", "1", true, 10, 20, 1920, 1080);
        // The desktop info must reach the session before the hover, or the move could not be
        // mapped.
        await("the desktop info", () -> !cloud.events(TcrSession.Event.REMOTE_DESKTOP_INFO).isEmpty());
        InputDevice mouse = device(8, InputDevice.SOURCE_MOUSE);
        assertTrue(view.dispatchGenericMotionEvent(motion(mouse, MotionEvent.ACTION_HOVER_MOVE, 0,
                MotionEvent.AXIS_X, 500f, MotionEvent.AXIS_Y, 375f)));
        await("the pointer move", () -> !cloud.cloud().messages("km").isEmpty());
        assertEquals(JsonParser.parseString("{\"type\":\"mousemove\",\"x\":970,\"y\":290}"),
                cloud.cloud().messages("km").get(0).json());

        // The first frame came in time: the connect timeout passes and the session stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15000));
        cloud.idle(200);
        assertTrue(cloud.events(TcrSession.Event.STATE_CLOSED).isEmpty());
    }

    @Test
    public void textureViewShowsTheVideo() {
        shownTextureView();
        awaitMoreFrames("frames on the texture view's surface");
        assertTrue(firstFrames.get() > 0);
    }

    @Test
    public void noFirstFrameWithinTheConnectTimeoutClosesTheSession() {
        cloud.server().setMediaEnabled(false);
        // No media is sent and the connect timeout is 4000 ms, so no first frame can come before
        // the timeout.
        view(TcrRenderView.TcrRenderViewType.SURFACE, TcrSessionConfig.builder().connectTimeout(4000));
        cloud.start();
        cloud.awaitEvent(TcrSession.Event.STATE_CLOSED);
        // Confirms the close came from the timeout and not from a frame having been seen.
        assertEquals(0, firstFrames.get());
    }

    @Test
    public void aViewReleasedBeforeItsFirstFrameLeavesTheSessionOpen() {
        cloud.server().setMediaEnabled(false);
        TcrRenderView view = view(TcrRenderView.TcrRenderViewType.SURFACE,
                TcrSessionConfig.builder().connectTimeout(4000));
        cloud.start();
        // Released before any frame; the 5000 ms below is past the 4000 ms timeout, so a timeout
        // still tied to this view would have closed the session.
        view.release();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        cloud.idle(200);
        assertTrue(cloud.events(TcrSession.Event.STATE_CLOSED).isEmpty());
    }

    /** Every text of the debug overlay, joined. */
    private static String text(View v) {
        // Walks the tree depth first and adds each TextView's text with a newline, so a contains()
        // check can match any line of the overlay.
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(text(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void debugViewShowsTheSessionAndNetworkFigures() {
        // The connectivity broadcast is only listened for while the debug overlay is shown; the
        // checks before, during and after release track that receiver.
        Intent connectivity = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
        TcrRenderView view = view(TcrRenderView.TcrRenderViewType.SURFACE, null);
        // Child 1 is the debug panel; it starts GONE.
        View panel = view.getChildAt(1);
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(connectivity));
        cloud.start();
        view.setDisplayDebugView(true);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(connectivity));

        // The network monitor pings every second and overwrites these; its pings fail here.
        PerfValueCollector.getInstance().setNetworkValues(777, 777, 777);
        await("the session's figures on the overlay", () -> text(panel).contains("Server Version: standin-1")
                && text(panel).contains("Region: local") && !text(panel).contains("777ms"));
        // Only the listed values are accepted, since the pings made in this environment do not
        // succeed.
        assertTrue(text(panel), text(panel).matches("(?s).*Baidu_RTT: (0|-1|-2|9999)ms.*"));
        assertTrue(text(panel), text(panel).contains("Gate_RTT: 0ms"));

        view.setDisplayDebugView(false);
        // Turning the overlay off makes the panel INVISIBLE, not GONE as it was before it was
        // first shown.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        session.release();
        cloud.awaitEvent(TcrSession.Event.STATE_CLOSED);
        // Releasing the session, not hiding the overlay, is what unregisters the receiver.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(connectivity));
    }

    private static boolean monetRunning() {
        // Scans every live thread for the name MonetPassThrough, which the super-resolution path
        // runs on.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("MonetPassThrough") && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void superResolutionRunsTheVideoThroughMonet() {
        TcrRenderView view = shownTextureView();
        awaitMoreFrames("frames before super resolution");
        view.setEnableSuperResolution(true);
        // A repeated enable must leave the running pass as it is: the checks below still expect
        // output and the thread.
        view.setEnableSuperResolution(true);
        // The same PerfValue object is read again after the disable, so its flags must change in
        // place.
        PerfValue perf = PerfValueCollector.getInstance().getPerfData();
        assertTrue(perf.srFrameRateEnabled);
        await("frames rendered by super resolution", () -> perf.srFrameRateOutput > 0 && perf.currentFps() > 0);
        awaitMoreFrames("frames through super resolution");
        assertTrue(monetRunning());

        view.setEnableSuperResolution(false);
        assertFalse(perf.srFrameRateEnabled);
        // The thread ends asynchronously after the disable, hence the wait rather than an
        // immediate check.
        await("super resolution stopped", () -> !monetRunning());
        awaitMoreFrames("frames without super resolution");

        // Switched on while the view has no surface, it runs once the surface is back.
        TextureView.SurfaceTextureListener listener = ((TextureView) view.getChildAt(0)).getSurfaceTextureListener();
        listener.onSurfaceTextureDestroyed(screen);
        view.setEnableSuperResolution(true);
        assertFalse(monetRunning());
        // The check right after needs the pass to start while the surface-available callback runs.
        listener.onSurfaceTextureAvailable(screen, 640, 360);
        assertTrue(monetRunning());
        listener.onSurfaceTextureDestroyed(screen);
    }

    @Test
    public void surfaceViewRunsSuperResolutionOnItsSurface() {
        TcrRenderView view = view(TcrRenderView.TcrRenderViewType.SURFACE, null);
        // Gets the callback the view registered on its SurfaceView's holder, so the test can play
        // the window's surface lifecycle by hand.
        SurfaceHolder.Callback renderer =
                shadowOf((SurfaceView) view.getChildAt(0)).getFakeSurfaceHolder().getCallbacks().iterator().next();
        Surface surface = new Surface(new SurfaceTexture(false));
        // The proxy holder answers getSurface and returns null for every other method; a call made
        // by the view to a method returning a primitive would throw.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (p, m, a) -> m.getName().equals("getSurface") ? surface : null);
        renderer.surfaceCreated(holder);
        view.setEnableSuperResolution(true);
        view.setEnableSuperResolution(true);
        // With a surface already present, enabling super resolution starts the thread before it
        // returns.
        assertTrue(monetRunning());
        view.setEnableSuperResolution(false);
        await("super resolution stopped", () -> !monetRunning());

        renderer.surfaceDestroyed(holder);
        // With the surface destroyed, enabling only records the request; the next surfaceCreated
        // starts the pass.
        view.setEnableSuperResolution(true);
        assertFalse(monetRunning());
        renderer.surfaceCreated(holder);
        assertTrue(monetRunning());
        renderer.surfaceDestroyed(holder);
    }

    /** A motion event of one pointer from a device, with axis values given as (axis, value) pairs. */
    private static MotionEvent motion(InputDevice device, int action, int buttonState, float... axes) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = 0;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        // Reads axes as (axis id, value) pairs, casting the id back to int; an odd number of
        // values would index past the array.
        for (int i = 0; i < axes.length; i += 2) {
            c.setAxisValue((int) axes[i], axes[i + 1]);
        }
        // One pointer with the device's id and sources, and the button state passed in; the shadow
        // then attaches the InputDevice so getDevice() returns it.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[]{p},
                new MotionEvent.PointerCoords[]{c}, 0, buttonState, 1, 1, device.getId(), 0, device.getSources(), 0);
        shadowOf(event).setDevice(device);
        return event;
    }

    private static InputDevice device(int id, int sources) {
        return InputDeviceBuilder.newBuilder().setId(id).setName("device" + id).setSources(sources).build();
    }

    @Test
    @Config(qualifiers = "qwerty")
    public void deviceInputOnTheViewReachesTheCloud() throws Exception {
        InputDevice pad = device(7, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        InputDevice mouse = device(8, InputDevice.SOURCE_MOUSE);
        TcrRenderView view = view(TcrRenderView.TcrRenderViewType.SURFACE, null);
        cloud.start();
        CloudInstance c = cloud.cloud();

        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT)));
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_THUMBL)));
        // The pad event sets X to 0.5 and Y to -0.5; both become 16383 on the stick, so Y is sent
        // with its sign flipped.
        assertTrue(view.dispatchGenericMotionEvent(motion(pad, MotionEvent.ACTION_MOVE, 0,
                MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Y, -0.5f)));
        // The same stick values plus a hat press produce only a gamepadkey message, so an
        // unchanged stick is not sent again.
        assertTrue(view.dispatchGenericMotionEvent(motion(pad, MotionEvent.ACTION_MOVE, 0,
                MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Y, -0.5f, MotionEvent.AXIS_HAT_X, -1f)));
        assertTrue(view.dispatchGenericMotionEvent(motion(mouse, MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.BUTTON_PRIMARY)));
        assertTrue(view.dispatchGenericMotionEvent(motion(mouse, MotionEvent.ACTION_BUTTON_RELEASE, 0)));
        assertTrue(view.dispatchGenericMotionEvent(motion(mouse, MotionEvent.ACTION_SCROLL, 0, MotionEvent.AXIS_VSCROLL, 1f)));

        // Nine inputs are sent, each giving one message in dispatch order. Key 65 is A and 16 is
        // Shift, with a location of 1 for the left shift. A VSCROLL of 1 arrives as a delta of
        // -1.0.
        String[] expected = {
                "{\"type\":\"keyboard\",\"key\":65,\"down\":true,\"location\":0}",
                "{\"type\":\"keyboard\",\"key\":16,\"down\":false,\"location\":1}",
                "{\"type\":\"gamepadkey\",\"key\":4096,\"down\":true}",
                "{\"type\":\"gamepadkey\",\"key\":64,\"down\":true}",
                "{\"type\":\"axisleft\",\"x\":16383,\"y\":16383}",
                "{\"type\":\"gamepadkey\",\"key\":4,\"down\":true}",
                "{\"type\":\"mouseleft\",\"down\":true}",
                "{\"type\":\"mouseleft\",\"down\":false}",
                "{\"type\":\"mouse_scroll\",\"delta\":-1.0}",
        };
        // Waits for at least nine messages, then compares the first nine in order, so any extra
        // messages after them are ignored.
        await("input on km", () -> c.messages("km").size() >= expected.length);
        List<CloudInstance.Message> km = c.messages("km");
        for (int i = 0; i < expected.length; i++) {
            assertEquals(JsonParser.parseString(expected[i]), km.get(i).json());
        }
    }

    @Test
    public void releaseStopsRenderingIntoTheView() {
        TcrRenderView view = shownTextureView();
        awaitMoreFrames("frames before release");
        view.release();
        // The first 300 ms lets frames already in flight land before the count is taken; the next
        // 700 ms must add none.
        cloud.idle(300);
        int seen = frames.get();
        cloud.idle(700);
        assertEquals(seen, frames.get());
        // Releasing the view stops only rendering; the cloud connection stays up.
        assertTrue(cloud.cloud().isConnected());
    }
}
