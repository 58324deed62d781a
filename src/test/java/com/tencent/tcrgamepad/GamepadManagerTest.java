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

import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcrgamepad.button.StickButton;

import java.util.ArrayList;
import java.util.List;

import model.ButtonInfo;
import util.InstructionBuilder;
import view.GamepadEditorView;
import view.GamepadView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GamepadManagerTest {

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

        ShadowLog.clear();
        gm.showGamepad("{not json");
        layout(gm);
        assertEquals(0, child(gm, GamepadView.class).getChildCount());
        assertTrue(ShadowLog.getLogsForTag("TCRGamepadManager").stream()
                .anyMatch(l -> l.msg.contains("show gamepad with button null")));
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
}
