package com.tencent.tcrgui.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcrgui.R;
import com.tencent.tcrgui.internal.keyboard.Keyboard2;
import com.tencent.tcrgui.internal.keyboard.KeyboardViewImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KeyboardViewTest {

    private KeyboardViewImpl show(TcrSession session) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyboardView view = new KeyboardView(activity, session);
        activity.setContentView(view);
        view.measure(1000, 1000);
        return view.findViewById(R.id.keyboard);
    }

    /** Taps the first key of the showing layout with the given code, by touch. */
    static void tap(KeyboardViewImpl impl, int code) {
        for (Keyboard2.Key key : impl.getKeyboard().keys) {
            if (key.codes[0] == code) {
                float x = key.x + key.width / 2f;
                float y = key.y + key.height / 2f;
                long t = SystemClock.uptimeMillis();
                impl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                impl.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        throw new AssertionError("no key " + code);
    }

    @Test
    public void tapsWithoutSessionAreDroppedAndLogged() {
        ShadowLog.clear();
        KeyboardViewImpl impl = show(null);
        assertTrue(impl.getKeyboard().keys.size() > 30);
        tap(impl, 'A');
        long logged = ShadowLog.getLogsForTag("KeyboardView").stream()
                .filter(l -> l.msg.contains("Session=null")).count();
        assertEquals(2, logged);
    }
}
