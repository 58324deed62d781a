/*
 * Robolectric tests that push messages from the cloud side through CloudSessionRule's
 * CloudInstance and check which TcrSession events the session raises, and with what payload. Each
 * test connects through the rule first, then drives the cloud with pushSvr, pushDesktopInfo,
 * pushCursor, pushAck, dropConnection or setMediaEnabled, and reads events back with awaitEvent.
 * When awaitEvent is given a count of 2, it is used to read the second event of that kind.
 * Duplicate suppression is checked by idling for a while and then counting the recorded events.
 * Idle and low-fps detection depend on time, which is moved by the main looper's shadow clock or
 * by real idling.
 */
package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.tcr.sdk.CloudSessionRule;
import com.tencent.tcr.sdk.api.data.CursorImageInfo;
import com.tencent.tcr.sdk.api.data.CursorState;
import com.tencent.tcr.sdk.api.data.RemoteDesktopInfo;
import com.tencent.tcr.sdk.api.data.ScreenConfig;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import cloudstandin.CloudInstance;

/**
 * What the cloud sends by itself becomes the session's events.
 */
@RunWith(RobolectricTestRunner.class)
public class TcrSessionCloudEventTest {

    @Rule
    public CloudSessionRule cloud = new CloudSessionRule();

    /**
     * Parsing into JsonObject lets the assertions compare JSON trees, where key order and spacing
     * don't matter.
     */
    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    @Test
    public void svrEventsBecomeTheirEvents() {
        // Set before connect; the 720x1280 size appears again in the later landscape config,
        // although that push carries only an orientation.
        cloud.server().setPlatform("android").setVideoSize(720, 1280);
        cloud.connect();
        CloudInstance c = cloud.cloud();
        // start() told the screen config of the server session.
        assertEquals("portrait", ((ScreenConfig) cloud.awaitEvent(TcrSession.Event.SCREEN_CONFIG_CHANGE)).orientation);

        c.pushSvr("screen_config_change", json("{\"orientation\":\"landscape\"}"));
        // A count of 2 reads the second SCREEN_CONFIG_CHANGE, since the first one came from
        // start().
        ScreenConfig screen = (ScreenConfig) cloud.awaitEvent(TcrSession.Event.SCREEN_CONFIG_CHANGE, 2,
                CloudSessionRule.TIMEOUT_MS);
        assertEquals("landscape", screen.orientation);
        assertEquals(720, screen.videoWidth);
        assertEquals(1280, screen.videoHeight);

        // All four pushes go out before any await; each event's string payload is parsed back and
        // compared as JSON with what was pushed.
        c.pushSvr("client_input_status_changed", json("{\"status\":\"disabled\"}"));
        c.pushSvr("game_start_complete", json("{\"game_id\":\"g1\"}"));
        c.pushSvr("archive_save_status", json("{\"code\":0}"));
        c.pushSvr("archive_load_status", json("{\"code\":1}"));
        assertEquals(json("{\"status\":\"disabled\"}"),
                json((String) cloud.awaitEvent(TcrSession.Event.INPUT_STATUS_CHANGED)));
        assertEquals(json("{\"game_id\":\"g1\"}"), json((String) cloud.awaitEvent(TcrSession.Event.GAME_START_COMPLETE)));
        assertEquals(json("{\"code\":0}"), json((String) cloud.awaitEvent(TcrSession.Event.ARCHIVE_SAVE_STATUS)));
        assertEquals(json("{\"code\":1}"), json((String) cloud.awaitEvent(TcrSession.Event.ARCHIVE_LOAD_STATUS)));
    }

    @Test
    public void desktopInfoBecomesRemoteDesktopInfo() {
        cloud.connect();
        CloudInstance c = cloud.cloud();
        // Two identical infos are followed by a changed one at 1280x720, so exactly two events are
        // expected.
        c.pushDesktopInfo("12%", "30%", true, 10, 20, 1920, 1080);
        c.pushDesktopInfo("12%", "30%", true, 10, 20, 1920, 1080);
        c.pushDesktopInfo("15%", "31%", false, 0, 0, 1280, 720);
        RemoteDesktopInfo first = (RemoteDesktopInfo) cloud.awaitEvent(TcrSession.Event.REMOTE_DESKTOP_INFO);
        assertTrue(first.mCursorShowing);
        assertEquals(10, first.mAppWindowLeftOffset);
        assertEquals(20, first.mAppWindowTopOffset);
        assertEquals(1920, first.mScreenWidth);
        assertEquals(1080, first.mScreenHeight);
        // The repeated info is no event; the changed one is the second.
        RemoteDesktopInfo second = (RemoteDesktopInfo) cloud.awaitEvent(TcrSession.Event.REMOTE_DESKTOP_INFO, 2,
                CloudSessionRule.TIMEOUT_MS);
        assertEquals(1280, second.mScreenWidth);
        // Idling 300 ms gives a late duplicate event time to arrive before the count of two is
        // checked.
        cloud.idle(300);
        assertEquals(2, cloud.events(TcrSession.Event.REMOTE_DESKTOP_INFO).size());
    }

    /**
     * Builds a w by h red ARGB_8888 bitmap, PNG-encodes it at quality 100 and returns it as Base64
     * with NO_WRAP, so the string has no line breaks.
     */
    private static String png(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void cursorImagesAreAckedCachedOrNacked() throws Exception {
        cloud.connect();
        CloudInstance c = cloud.cloud();
        long t = CloudSessionRule.TIMEOUT_MS;
        // Pushes key "arrow" with a 16x24 image and hot spot (3, 4); the session must decode it
        // and reply ACK on the "cd" label.
        c.pushCursor("arrow", png(16, 24), 3, 4);
        CursorImageInfo image = (CursorImageInfo) cloud.awaitEvent(TcrSession.Event.CURSOR_IMAGE_INFO);
        assertEquals(16, image.cursorBitmap.getWidth());
        assertEquals(24, image.cursorBitmap.getHeight());
        assertEquals(3, image.hotSpotX);
        assertEquals(4, image.hotSpotY);
        assertEquals(json("{\"img_key\":\"arrow\",\"type\":\"ACK\"}"), c.awaitMessage("cd", "ACK", t));

        // No image data: the cached one, without another ACK.
        c.pushCursor("arrow", null, 5, 6);
        CursorImageInfo cached = (CursorImageInfo) cloud.awaitEvent(TcrSession.Event.CURSOR_IMAGE_INFO, 2, t);
        assertEquals(image.cursorBitmap, cached.cursorBitmap);
        assertEquals(5, cached.hotSpotX);

        // An unknown key with no image can't be served from the cache, so the cloud must get a
        // NACK and no event is raised.
        c.pushCursor("hand", null, 0, 0);
        assertEquals(json("{\"img_key\":\"hand\",\"type\":\"NACK\"}"), c.awaitMessage("cd", "NACK", t));
        // After a short idle, exactly two cursor events and two "cd" messages (one ACK, one NACK)
        // are expected, which shows the cached hit sent nothing.
        cloud.idle(300);
        assertEquals(2, cloud.events(TcrSession.Event.CURSOR_IMAGE_INFO).size());
        assertEquals(2, c.messages("cd").size());
    }

    @Test
    public void cursorStateBecomesCursorStateChange() {
        cloud.connect();
        // The two cursor_state acks, state 1 then 0, map to cursorShowState true then false, read
        // as the first and second events.
        cloud.cloud().pushAck(json("{\"type\":\"cursor_state\",\"state\":1}"));
        cloud.cloud().pushAck(json("{\"type\":\"cursor_state\",\"state\":0}"));
        assertTrue(((CursorState) cloud.awaitEvent(TcrSession.Event.CURSOR_STATE_CHANGE)).cursorShowState);
        assertEquals(false, ((CursorState) cloud.awaitEvent(TcrSession.Event.CURSOR_STATE_CHANGE, 2,
                CloudSessionRule.TIMEOUT_MS)).cursorShowState);
    }

    @Test
    public void clientIdleAfterTheThresholdWithoutInput() {
        TcrSession session = cloud.connect(TcrSessionConfig.builder().idleThreshold(60000));
        // The idle timer runs on the main looper, whose clock the test moves on here.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        // The key press at 50 s restarts the wait: 59 s later the clock is at 109 s but only 59 s
        // have passed since input, so no CLIENT_IDLE yet.
        session.getKeyboard().onKeyboard(0x41, true);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(cloud.events(TcrSession.Event.CLIENT_IDLE).isEmpty());
        // Two more seconds make 61 s since the key, past the 60000 ms threshold, so exactly one
        // CLIENT_IDLE is expected.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(cloud.awaitEvent(TcrSession.Event.CLIENT_IDLE));
        List<Object> idle = cloud.events(TcrSession.Event.CLIENT_IDLE);
        assertEquals(1, idle.size());
    }

    @Test
    public void clientLowFpsPerTheThreshold() {
        // An earlier session of the app lost its connection before it was released.
        TcrSession earlier = cloud.connect();
        // STATE_RECONNECTING is awaited first, so the release happens while the earlier session is
        // reconnecting.
        cloud.cloud().dropConnection();
        cloud.awaitEvent(TcrSession.Event.STATE_RECONNECTING);
        earlier.release();

        // Low: at most 3 fps for 2 checks (about a second each) in a row.
        cloud.connect(TcrSessionConfig.builder().lowFpsThreshold(3, 2));
        // The cloud streams 10 frames a second: once that runs, nothing is low.
        cloud.idle(1500);
        // Low-fps events raised during start-up are counted as a baseline rather than assumed to
        // be zero.
        int low = cloud.events(TcrSession.Event.CLIENT_LOW_FPS).size();
        cloud.idle(3000);
        // Three more seconds at 10 fps, about three checks, must add no low-fps event.
        assertEquals(low, cloud.events(TcrSession.Event.CLIENT_LOW_FPS).size());
        // With media off the frame rate drops below 3, so after two checks one more CLIENT_LOW_FPS
        // must arrive, awaited as event number low + 1.
        cloud.cloud().setMediaEnabled(false);
        cloud.awaitEvent(TcrSession.Event.CLIENT_LOW_FPS, low + 1, CloudSessionRule.TIMEOUT_MS);
    }
}
