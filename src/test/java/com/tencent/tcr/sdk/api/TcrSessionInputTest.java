/*
 * Robolectric tests that send keyboard, mouse and gamepad input from a connected TcrSession and
 * read what the cloud received on the "km" and "ack" labels. The await helper polls the cloud's
 * message list every 20 ms until n messages arrive or TIMEOUT_MS passes. It then asserts the exact
 * count, so an extra message fails the test as well as a missing one. capsLock turns the
 * checkKeyboardCapsLock callback into the caps_lock field of the reply. The last test records log
 * lines to show that input is dropped while the session is only created, then starts the session
 * and checks that input goes through.
 */
package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.tcr.sdk.CloudSessionRule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstandin.CloudInstance;

/**
 * Keyboard, mouse and gamepad input reaches the cloud as JSON messages on the data channel.
 */
@RunWith(RobolectricTestRunner.class)
public class TcrSessionInputTest {

    @Rule
    public CloudSessionRule cloud = new CloudSessionRule();

    /** Waits for n messages on a label and returns them as JSON, oldest first. */
    private List<JsonObject> await(String label, int n) throws InterruptedException {
        CloudInstance c = cloud.cloud();
        // Uses a wall-clock deadline because messages arrive from other threads; the loop ends
        // early once the count is reached.
        long end = System.currentTimeMillis() + CloudSessionRule.TIMEOUT_MS;
        while (c.messages(label).size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<JsonObject> out = new ArrayList<>();
        for (CloudInstance.Message m : c.messages(label)) {
            out.add(m.json());
        }
        // Checked after the loop, so a timeout and an overshoot fail alike, with the messages in
        // the failure text.
        assertEquals(out.toString(), n, out.size());
        return out;
    }

    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /** The data of the cloud's reply to an ack request, as the callback got it. */
    private static String capsLock(Keyboard keyboard) throws InterruptedException {
        // One slot for the single reply; a failure is stored as "failure <code>", which fails the
        // test when it is parsed as a JSON object.
        BlockingQueue<String> reply = new ArrayBlockingQueue<>(1);
        keyboard.checkKeyboardCapsLock(new AsyncCallback<String>() {
            @Override
            public void onSuccess(String result) {
                reply.add(result);
            }

            @Override
            public void onFailure(int code, String message) {
                reply.add("failure " + code);
            }
        });
        String data = reply.poll(CloudSessionRule.TIMEOUT_MS, TimeUnit.MILLISECONDS);
        assertNotNull(data);
        // toString of the JSON boolean gives "true" or "false", the form the tests compare.
        return json(data).get("caps_lock").toString();
    }

    @Test
    public void keyboardReachesTheCloud() throws Exception {
        Keyboard keyboard = cloud.connect().getKeyboard();
        // Caps lock starts off in the cloud.
        assertEquals("false", capsLock(keyboard));
        // 0x41 is 65 and 0x10 is 16; the two-argument call is expected with location 0, and the
        // three-argument calls with location 1 for true and 2 for false.
        keyboard.onKeyboard(0x41, true);
        keyboard.onKeyboard(0x10, true, true);
        keyboard.onKeyboard(0x10, false, false);
        keyboard.onKeyboard(0x14, true);
        List<JsonObject> km = await("km", 4);
        assertEquals(json("{\"type\":\"keyboard\",\"key\":65,\"down\":true,\"location\":0}"), km.get(0));
        assertEquals(json("{\"type\":\"keyboard\",\"key\":16,\"down\":true,\"location\":1}"), km.get(1));
        assertEquals(json("{\"type\":\"keyboard\",\"key\":16,\"down\":false,\"location\":2}"), km.get(2));
        // Caps lock pressed in the cloud, then reset by the client.
        assertEquals("true", capsLock(keyboard));
        // After the reset the cloud must report caps lock off again.
        keyboard.resetKeyboardCapsLock();
        assertEquals("false", capsLock(keyboard));
        keyboard.resetKeyboard();
        // resetKeyboard shows up as a keys_clean request on the ack label.
        assertNotNull(cloud.cloud().awaitMessage("ack", "keys_clean", CloudSessionRule.TIMEOUT_MS));
    }

    @Test
    public void mouseReachesTheCloud() throws Exception {
        Mouse mouse = cloud.connect().getMouse();
        // Each of the next four calls becomes one km message in order; the cursor style goes on
        // the ack label instead.
        mouse.onMouseMoveTo(100, 200);
        mouse.onMouseDeltaMove(-5, 7);
        mouse.onMouseKey(Mouse.KeyType.RIGHT, true);
        mouse.onMouseScroll(1.5f);
        mouse.setMouseCursorStyle(Mouse.CursorStyle.HUGE);
        List<JsonObject> km = await("km", 4);
        assertEquals(json("{\"type\":\"mousemove\",\"x\":100,\"y\":200}"), km.get(0));
        assertEquals(json("{\"type\":\"mousedeltamove\",\"x\":-5,\"y\":7}"), km.get(1));
        assertEquals(json("{\"type\":\"mouseright\",\"down\":true}"), km.get(2));
        assertEquals(json("{\"type\":\"mouse_scroll\",\"delta\":1.5}"), km.get(3));
        JsonObject style = cloud.cloud().awaitMessage("ack", "mouse_cursor_style", CloudSessionRule.TIMEOUT_MS);
        // CursorStyle.HUGE is sent as "default_huge".
        assertEquals("default_huge", style.getAsJsonObject("data").get("style").getAsString());
    }

    @Test
    public void gamepadReachesTheCloud() throws Exception {
        Gamepad gamepad = cloud.connect().getGamepad();
        // Connect and disconnect go out as ack messages and the other three on km; 0x1000 is 4096,
        // and the trigger value 255 appears as x.
        gamepad.connectGamepad();
        gamepad.onGamepadKey(0x1000, true);
        gamepad.onGamepadStick(Gamepad.KeyType.LS, 100, -200);
        gamepad.onGamepadTrigger(Gamepad.KeyType.RT, 255, true);
        gamepad.disconnectGamepad();
        List<JsonObject> km = await("km", 3);
        assertEquals(json("{\"type\":\"gamepadkey\",\"key\":4096,\"down\":true}"), km.get(0));
        assertEquals(json("{\"type\":\"axisleft\",\"x\":100,\"y\":-200}"), km.get(1));
        assertEquals(json("{\"type\":\"rt\",\"x\":255,\"down\":true}"), km.get(2));
        List<JsonObject> acks = await("ack", 2);
        assertEquals("gamepadconnect", acks.get(0).getAsJsonObject("data").get("type").getAsString());
        assertEquals("gamepaddisconnect", acks.get(1).getAsJsonObject("data").get("type").getAsString());
    }

    @Test
    public void inputBeforeTheSessionConnectsIsDroppedAndLogged() throws Exception {
        // The recorded list is read under its own lock below, and the finally block sets the
        // logger back to null.
        List<String> warnings = CloudSessionRule.recordLogs();
        try {
            // createSession without start leaves the session in INITED, the state named in each
            // expected warning.
            TcrSession session = cloud.createSession(null);
            session.getKeyboard().onKeyboard(0x41, true);
            session.getMouse().onMouseMoveTo(1, 2);
            session.getGamepad().onGamepadKey(0x1000, true);
            synchronized (warnings) {
                assertTrue(warnings.toString(), warnings.contains("[TCR]TcrSessionImpl onKeyboard() mState=INITED"));
                assertTrue(warnings.toString(), warnings.contains("[TCR]TcrSessionImpl onMouseMoveTo() mState=INITED"));
                assertTrue(warnings.toString(), warnings.contains("[TCR]TcrSessionImpl onGamepadKey() mState=INITED"));
            }
        } finally {
            TcrSdk.getInstance().setLogger(null);
        }
        // Once start() connects, a press of 0x42 (66) must be the only km message, so the presses
        // made earlier were dropped, not queued.
        cloud.start().getKeyboard().onKeyboard(0x42, true);
        assertEquals(66, await("km", 1).get(0).get("key").getAsInt());
    }
}
