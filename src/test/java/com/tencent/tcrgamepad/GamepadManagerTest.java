package com.tencent.tcrgamepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.tencent.tcr.sdk.CloudSessionRule;
import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcrgamepad.button.AbstractButtonView;
import com.tencent.tcrgamepad.button.StickButton;

import java.util.ArrayList;
import java.util.List;

import model.ButtonInfo;
import util.InstructionBuilder;
import view.GamepadEditorView;
import view.GamepadView;

import cloudstandin.CloudInstance;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamepadManagerTest {

    @Rule
    public CloudSessionRule cloud = new CloudSessionRule();

    static final String CONFIG = "[{\"type\":\"gamepad_a\",\"name\":\"gamepad_a\",\"clickMode\":\"0\","
            + "\"xPosition\":\"50%\",\"yPosition\":\"50%\",\"width\":\"10%\",\"height\":\"10%\"},"
            + "{\"type\":\"stick_xr\",\"name\":\"stick_xr\",\"xPosition\":\"0%\",\"yPosition\":\"0%\","
            + "\"width\":\"50%\",\"height\":\"50%\"}]\u0000";

    /** A manager shown full-screen in an activity, laid out. */
    static GamepadManager attach(GamepadManager gm) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(gm);
        shadowOf(Looper.getMainLooper()).idle();
        return gm;
    }

    static void layout(GamepadManager gm) {
        gm.measure(View.MeasureSpec.makeMeasureSpec(gm.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(gm.getHeight(), View.MeasureSpec.EXACTLY));
        gm.layout(gm.getLeft(), gm.getTop(), gm.getRight(), gm.getBottom());
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static <T extends View> T child(ViewGroup parent, Class<T> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) {
                return type.cast(parent.getChildAt(i));
            }
        }
        return null;
    }

    @Test
    public void showGamepadLaysOutButtonsAndBadConfigShowsNone() {
        GamepadManager gm = attach(new GamepadManager(Robolectric.buildActivity(Activity.class).get()));
        gm.showGamepad(CONFIG);
        layout(gm);
        GamepadView pad = child(gm, GamepadView.class);
        assertEquals(2, pad.getChildCount());
        View a = pad.getChildAt(0);
        int w = gm.getWidth();
        assertEquals(w / 2, a.getLeft());
        assertEquals(gm.getHeight() / 2, a.getTop());
        assertEquals(w / 10, a.getWidth());
        assertEquals(w / 10, a.getHeight());

        CloudSessionRule.initSdk();
        List<String> logs = CloudSessionRule.recordLogs();
        try {
            gm.showGamepad("{not json");
        } finally {
            TcrSdk.getInstance().setLogger(null);
        }
        layout(gm);
        assertEquals(0, child(gm, GamepadView.class).getChildCount());
        assertTrue(logs.toString(), logs.contains("[TCR]TCRGamepadManager (Version:2.0) show gamepad with button null"));
    }

    @Test
    public void xrStickHandsAngleDistanceAndRimToCallback() {
        List<List<Float>> got = new ArrayList<>();
        StickButton.setXrStickButtonCallback(new AsyncCallback<List<Float>>() {
            @Override
            public void onSuccess(List<Float> values) {
                got.add(values);
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
        try {
            GamepadManager gm = attach(new GamepadManager(Robolectric.buildActivity(Activity.class).get()));
            gm.showGamepad(CONFIG);
            layout(gm);
            int rim = gm.getWidth() / 4;
            // right of the centre by half the rim: angle PI/2
            touch(gm, MotionEvent.ACTION_DOWN, rim + rim / 2f, rim);
            assertEquals((float) (Math.PI / 2), got.get(0).get(0), 1e-4);
            assertEquals(rim / 2f, got.get(0).get(1), 1e-4);
            assertEquals((float) rim, got.get(0).get(2), 1e-4);
            touch(gm, MotionEvent.ACTION_UP, rim + rim / 2f, rim);
            List<Float> last = got.get(got.size() - 1);
            assertEquals(0f, last.get(1), 0);
            assertTrue(got.size() > 2);
        } finally {
            StickButton.setXrStickButtonCallback(null);
        }
    }

    @Test
    public void editGamepadDragConfirmGivesNewConfigCancelGivesNone() {
        GamepadManager gm = attach(new GamepadManager(Robolectric.buildActivity(Activity.class).get()));
        String[] result = {"unset"};
        boolean[] confirmed = {false};
        gm.setEditListener((ok, json) -> {
            confirmed[0] = ok;
            result[0] = json;
        });
        gm.editGamepad(CONFIG);
        layout(gm);
        GamepadEditorView editor = child(gm, GamepadEditorView.class);
        int w = gm.getWidth();
        int h = gm.getHeight();
        // drag button A from its centre by (-w/4, -h/4)
        float x = w / 2f + w / 20f;
        float y = h / 2f + w / 20f;
        touch(editor, MotionEvent.ACTION_DOWN, x, y);
        touch(editor, MotionEvent.ACTION_MOVE, x - w / 4f, y - h / 4f);
        touch(editor, MotionEvent.ACTION_UP, x - w / 4f, y - h / 4f);
        findText(editor, "确定").performClick();
        assertTrue(confirmed[0]);
        ButtonInfo a = InstructionBuilder.parseButtons(result[0]).get(0);
        assertEquals(25f, Float.parseFloat(a.xPosition.replace("%", "")), 0.5f);
        assertEquals(25f, Float.parseFloat(a.yPosition.replace("%", "")), 0.5f);

        gm.editGamepad(CONFIG);
        layout(gm);
        findText(child(gm, GamepadEditorView.class), "取消").performClick();
        assertFalse(confirmed[0]);
        assertNull(result[0]);
    }

    static View findText(ViewGroup parent, String text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
                return v;
            }
        }
        throw new AssertionError("no " + text);
    }

    @Test
    public void needConnectedAndVersion() {
        GamepadManager gm = new GamepadManager(Robolectric.buildActivity(Activity.class).get());
        assertEquals("2.0", GamepadManager.version());
        assertFalse(gm.needConnected());
        gm.showGamepad("[{\"type\":\"keyboard_A\",\"name\":\"keyboard_A\",\"clickMode\":\"0\"},"
                + "{\"type\":\"stick_xr\",\"name\":\"stick_xr\"}]");
        assertFalse(gm.needConnected());
        gm.showGamepad(CONFIG);
        assertTrue(gm.needConnected());
    }

    /** One button of the config: a square of size% of the width at (x%, y%). */
    static String button(String type, int clickMode, int x, int y, int size) {
        return "{\"type\":\"" + type + "\",\"name\":\"" + type + "\",\"clickMode\":\"" + clickMode
                + "\",\"xPosition\":\"" + x + "%\",\"yPosition\":\"" + y + "%\",\"width\":\"" + size
                + "%\",\"height\":\"" + size + "%\",\"maxValue\":\"255\",\"damperStep\":\"2.0\","
                + "\"buttons\":[{\"type\":\"gamepad_up\"},{\"type\":\"gamepad_right\"},"
                + "{\"type\":\"gamepad_down\"},{\"type\":\"gamepad_left\"}]}";
    }

    /** The buttons of a config shown by a manager with a session connected to the cloud stand-in. */
    private GamepadView showConnected(String... buttons) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GamepadManager gm = new GamepadManager(activity, cloud.connect());
        activity.setContentView(gm);
        shadowOf(Looper.getMainLooper()).idle();
        gm.showGamepad("[" + String.join(",", buttons) + "]");
        layout(gm);
        return child(gm, GamepadView.class);
    }

    /** Touches button i of the pad at (dx, dy) from its centre. */
    static void touch(GamepadView pad, int i, int action, float dx, float dy) {
        View b = pad.getChildAt(i);
        touch((View) pad.getParent(), action, b.getLeft() + b.getWidth() / 2f + dx, b.getTop() + b.getHeight() / 2f + dy);
    }

    static void tap(GamepadView pad, int i) {
        touch(pad, i, MotionEvent.ACTION_DOWN, 0, 0);
        touch(pad, i, MotionEvent.ACTION_UP, 0, 0);
    }

    /** The input events the cloud got (at least n, waiting for them), as JSON. */
    private List<JsonObject> km(int n) throws InterruptedException {
        CloudInstance c = cloud.cloud();
        long end = System.currentTimeMillis() + CloudSessionRule.TIMEOUT_MS;
        while (c.messages("km").size() < n && System.currentTimeMillis() < end) {
            cloud.idle(20);
        }
        List<JsonObject> out = new ArrayList<>();
        for (CloudInstance.Message m : c.messages("km")) {
            out.add(m.json());
        }
        return out;
    }

    /** The events as "type key down" strings. */
    private List<String> keys(int n) throws InterruptedException {
        List<String> out = new ArrayList<>();
        for (JsonObject m : km(n)) {
            out.add(m.get("type").getAsString() + " " + m.get("key") + " " + m.get("down"));
        }
        return out;
    }

    @Test
    public void normalButtonInEachClickModeReachesTheCloud() throws Exception {
        GamepadView pad = showConnected(button("gamepad_a", 0, 0, 0, 10),
                button("gamepad_b", 1, 20, 0, 10), button("gamepad_x", 2, 40, 0, 10), button("gamepad_l3", 0, 60, 0, 10));
        tap(pad, 0);
        tap(pad, 1);
        tap(pad, 2);
        tap(pad, 2);
        tap(pad, 3);
        assertEquals(List.of("gamepadkey 4096 true", "gamepadkey 4096 false", "gamepadkey 8192 true",
                "gamepadkey 8192 false", "gamepadkey 16384 true", "gamepadkey 16384 false",
                "gamepadkey 64 true", "gamepadkey 64 false"), keys(8));
    }

    @Test
    public void keyboardButtonWithLeftModifierReachesTheCloud() throws Exception {
        tap(showConnected(button("keyboard_ShiftL", 0, 0, 0, 10)), 0);
        List<JsonObject> km = km(2);
        assertEquals(2, km.size());
        for (JsonObject m : km) {
            assertEquals(16, m.get("key").getAsInt());
            assertEquals(1, m.get("location").getAsInt());
        }
        assertEquals(List.of(true, false), List.of(km.get(0).get("down").getAsBoolean(), km.get(1).get("down").getAsBoolean()));
    }

    @Test
    public void mouseButtonsAndScrollReachTheCloud() throws Exception {
        GamepadView pad = showConnected(button("mouse_right", 0, 0, 0, 10), button("mouse_scroll_up", 0, 20, 0, 10));
        tap(pad, 0);
        tap(pad, 1);
        List<JsonObject> km = km(3);
        assertEquals(List.of("mouseright null true", "mouseright null false", "mouse_scroll null null"),
                keys(3));
        assertEquals(-1f, km.get(2).get("delta").getAsFloat(), 0);
    }

    /** The rim radius of stick or d-pad i. */
    static int radius(GamepadView pad, int i) {
        return ((AbstractButtonView) pad.getChildAt(i)).mButtonView.radius;
    }

    @Test
    public void dpadDiagonalReachesTheCloud() throws Exception {
        GamepadView pad = showConnected(button("dpad", 0, 0, 0, 40));
        float d = radius(pad, 0) * 0.35f;
        // up-right, half way to the rim: up and right pressed, then both released
        touch(pad, 0, MotionEvent.ACTION_DOWN, d, -d);
        touch(pad, 0, MotionEvent.ACTION_UP, d, -d);
        assertEquals(List.of("gamepadkey 1 true", "gamepadkey 8 true", "gamepadkey 1 false", "gamepadkey 8 false"),
                keys(4));
    }

    @Test
    public void touchDelegateSetLastGetsWhatNoButtonTakesAndAPadWithoutFourButtonsTakesNone() {
        GamepadManager gm = attach(new GamepadManager(Robolectric.buildActivity(Activity.class).get()));
        gm.showGamepad(CONFIG);
        List<MotionEvent> got = new ArrayList<>();
        gm.setGamePadTouchDelegate(got::add);
        gm.showGamepad("[" + button("dpad", 0, 0, 0, 40)
                .replace(",{\"type\":\"gamepad_down\"},{\"type\":\"gamepad_left\"}", "") + "]");
        layout(gm);
        GamepadView pad = child(gm, GamepadView.class);
        float d = radius(pad, 0) * 0.35f;
        // down-left, toward the pad's missing buttons 2 and 3
        touch(pad, 0, MotionEvent.ACTION_DOWN, -d, d);
        assertEquals(1, got.size());
    }

    @Test
    public void stickReachesTheCloud() throws Exception {
        GamepadView pad = showConnected(button("stick_left", 0, 0, 0, 40));
        // right of the centre, half way to the rim: half deflection right; release centres
        touch(pad, 0, MotionEvent.ACTION_DOWN, radius(pad, 0) / 2f, 0);
        touch(pad, 0, MotionEvent.ACTION_UP, radius(pad, 0) / 2f, 0);
        List<String> got = new ArrayList<>();
        for (JsonObject m : km(2)) {
            got.add(m.get("type").getAsString() + " " + m.get("x") + " " + m.get("y"));
        }
        assertEquals(List.of("axisleft 16383 0", "axisleft 0 0"), got);
    }

    /** Waits until the last event the cloud got contains text. */
    private void awaitLast(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + CloudSessionRule.TIMEOUT_MS;
        while (true) {
            List<JsonObject> km = km(1);
            if (km.get(km.size() - 1).toString().contains(text)) {
                return;
            }
            assertTrue("no " + text + " in " + km, System.currentTimeMillis() < end);
            cloud.idle(20);
        }
    }

    @Test
    public void triggerRampsToMaxAndBackToZero() throws Exception {
        GamepadView pad = showConnected(button("trigger_rt_max", 0, 0, 0, 10));
        touch(pad, 0, MotionEvent.ACTION_DOWN, 0, 0);
        awaitLast("\"x\":255");
        touch(pad, 0, MotionEvent.ACTION_UP, 0, 0);
        awaitLast("\"down\":false");
        List<JsonObject> km = km(1);
        // up to 255 while held, then down after release, held until it reaches 0
        int last = -1;
        boolean falling = false;
        for (int i = 0; i < km.size(); i++) {
            JsonObject m = km.get(i);
            assertEquals("rt", m.get("type").getAsString());
            int x = m.get("x").getAsInt();
            assertTrue(km.toString(), falling ? x <= last : x >= last);
            assertEquals(km.toString(), i < km.size() - 1, m.get("down").getAsBoolean());
            falling |= x == 255;
            last = x;
        }
        assertEquals(0, last);
    }

    @Test
    public void triggerReleasedBeforeItsPressTicksRunStillReturnsToZero() throws Exception {
        // a steep ramp: a press tick run a few ms after the release would reach the maximum
        GamepadView pad = showConnected(button("trigger_rt_max", 0, 0, 0, 10).replace("\"2.0\"", "\"1000\""));
        touch(pad, 0, MotionEvent.ACTION_DOWN, 0, 0);
        // the press ramp's ticks wait on the main thread until after the release
        Thread.sleep(200);
        touch(pad, 0, MotionEvent.ACTION_UP, 0, 0);
        Thread.sleep(5);
        awaitLast("\"down\":false");
        List<JsonObject> km = km(1);
        assertEquals(0, km.get(km.size() - 1).get("x").getAsInt());
    }
}
