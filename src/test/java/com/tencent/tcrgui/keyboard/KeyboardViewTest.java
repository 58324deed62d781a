package com.tencent.tcrgui.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.gson.JsonParser;
import com.tencent.tcr.sdk.CloudSessionRule;
import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcrgui.R;
import com.tencent.tcrgui.internal.keyboard.Keyboard;
import com.tencent.tcrgui.internal.keyboard.KeyboardViewImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloudstandin.CloudInstance;

@RunWith(RobolectricTestRunner.class)
public class KeyboardViewTest {

    @Rule
    public CloudSessionRule cloud = new CloudSessionRule();

    /**
     * Set by show, so a test can call resetKeyboard on the outer view after tapping the inner one.
     */
    private KeyboardView mView;

    private KeyboardViewImpl show(TcrSession session) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new KeyboardView(activity, session);
        activity.setContentView(mView);
        // A raw 1000 has no mode bits, so each spec reads as UNSPECIFIED with size 1000; the
        // measure pass runs before any key is touched.
        mView.measure(1000, 1000);
        return mView.findViewById(R.id.keyboard);
    }

    private static void tap(KeyboardViewImpl impl, int code) {
        tap(impl, code, false);
    }

    /** Taps the first key of the showing layout with the given code and Shift flag, by touch. */
    private static void tap(KeyboardViewImpl impl, int code, boolean withShift) {
        for (Keyboard.Key key : impl.getKeyboard().keys) {
            // Code and modifier must both match, so tap(impl, '1', true) picks only a key flagged
            // with Shift.
            if (key.codes[0] == code && key.modifier == withShift) {
                float x = key.x + key.width / 2f;
                float y = key.y + key.height / 2f;
                long t = SystemClock.uptimeMillis();
                impl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                // Up at the same point 50 ms after down makes one tap at the key's centre.
                impl.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        throw new AssertionError("no key " + code);
    }

    /** The first n keyboard messages the cloud got, as "key+" (press) or "key-" (release). */
    private List<String> keys(int n) throws InterruptedException {
        CloudInstance c = cloud.cloud();
        long end = System.currentTimeMillis() + CloudSessionRule.TIMEOUT_MS;
        // Polls every 20 ms until n messages arrive or TIMEOUT_MS passes; all messages are
        // returned, more or fewer than n, so callers check the size.
        while (c.messages("km").size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<String> out = new ArrayList<>();
        for (CloudInstance.Message m : c.messages("km")) {
            // A press of key 65 becomes "65+", its release "65-".
            out.add(m.json().get("key").getAsInt() + (m.json().get("down").getAsBoolean() ? "+" : "-"));
        }
        return out;
    }

    /** The cloud's CapsLock state, asked through the session. */
    private static boolean capsLock(TcrSession session) throws InterruptedException {
        // One slot is enough because the callback replies once; the queue hands the reply across
        // threads.
        BlockingQueue<String> reply = new ArrayBlockingQueue<>(1);
        session.getKeyboard().checkKeyboardCapsLock(new AsyncCallback<String>() {
            @Override
            public void onSuccess(String result) {
                reply.add(result);
            }

            @Override
            public void onFailure(int code, String message) {
                // Replying on failure ends the wait at once, not after the timeout.
                reply.add("{}");
            }
        });
        // Null after TIMEOUT_MS without a reply, which fails the assertNotNull.
        String data = reply.poll(CloudSessionRule.TIMEOUT_MS, TimeUnit.MILLISECONDS);
        assertNotNull(data);
        return JsonParser.parseString(data).getAsJsonObject().get("caps_lock").getAsBoolean();
    }

    @Test
    public void letterSymbolAndCtrlSpaceReachTheCloud() throws Exception {
        KeyboardViewImpl impl = show(cloud.connect());
        tap(impl, 'A');
        tap(impl, 9006);
        tap(impl, 9004);
        tap(impl, '1', true);
        List<String> got = keys(10);
        // Ten events: A's press and release, then Ctrl and Space from 9006, then Shift and '1'
        // from the Shift-flagged key. 9004 sends nothing; it only switches the layout so that key
        // can be found.
        assertEquals(List.of("65+", "65-", "17+", "32+", "17-", "32-", "16+", "49+", "16-", "49-"),
                got.subList(0, Math.min(10, got.size())));
        // The exact count shows nothing extra was sent, for 9004 or anything else.
        assertEquals(10, got.size());
    }

    @Test
    public void capsSwitchesLayoutAndReachesTheCloudSymbolsKeepTheCase() throws Exception {
        TcrSession session = cloud.connect();
        KeyboardViewImpl impl = show(session);
        // Code 20 switches to the caps layout and sends its own press and release.
        tap(impl, 20);
        assertSame(impl.keyboardEnCaps, impl.getKeyboard());
        assertEquals(List.of("20+", "20-"), keys(2));
        assertTrue(capsLock(session));
        tap(impl, 9004);
        assertSame(impl.keyboardSymbols, impl.getKeyboard());
        // Leaving the symbols layout with 9005 returns to caps, not to lowercase.
        tap(impl, 9005);
        assertSame(impl.keyboardEnCaps, impl.getKeyboard());
        // Still two messages: neither layout switch sent anything.
        assertEquals(2, keys(2).size());
    }

    @Test
    public void resetKeyboardReturnsToLowercase() throws Exception {
        TcrSession session = cloud.connect();
        KeyboardViewImpl impl = show(session);
        tap(impl, 20);
        assertTrue(capsLock(session));
        // Reset returns to lowercase, and the next CapsLock tap goes to caps again.
        mView.resetKeyboard();
        assertSame(impl.keyboardEn, impl.getKeyboard());
        tap(impl, 20);
        assertSame(impl.keyboardEnCaps, impl.getKeyboard());
    }

    @Test
    public void tapsWithoutSessionAreDroppedAndLogged() {
        // The SDK is initialised so recordLogs can install its logger.
        CloudSessionRule.initSdk();
        List<String> warnings = CloudSessionRule.recordLogs();
        try {
            tap(show(null), 'A');
        } finally {
            // The logger is removed even if the tap throws, so later tests do not record into this
            // list.
            TcrSdk.getInstance().setLogger(null);
        }
        // One tap without a session produces this warning exactly twice.
        assertEquals(2, java.util.Collections.frequency(warnings, "[TCR]KeyboardView onKey() Session=null"));
    }
}
