package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.tencent.tcr.sdk.CloudSessionRule;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcrSessionTest {

    @Rule
    public CloudSessionRule cloud = new CloudSessionRule();

    @Test
    public void createTcrSessionHandsOutTheClientSession() throws Exception {
        CloudSessionRule.resetSdk();
        assertNull(TcrSdk.getInstance().createTcrSession(TcrSessionConfig.builder().build()));

        cloud.createSession(TcrSessionConfig.builder()
                .setClientSessionExtra(Collections.<String, Object>singletonMap("app_key", "v1")));
        JSONObject json = new JSONObject(new String(Base64.decode(cloud.clientSession(), Base64.NO_WRAP),
                StandardCharsets.UTF_8));
        assertEquals("Android", json.getString("sdkType"));
        assertEquals("OFFER", json.getString("type"));
        assertEquals("v1", json.getString("app_key"));
        String sdp = json.getString("sdp");
        Matcher h264 = Pattern.compile("a=rtpmap:(\\d+) H264/90000\r\n").matcher(sdp);
        assertTrue(sdp, h264.find());
        int pt = Integer.parseInt(h264.group(1));
        assertEquals(pt, json.getInt("payloadType"));
        assertTrue(sdp, sdp.contains("a=fmtp:" + pt + " " + json.getString("profile") + "\r\n"));
        assertTrue(sdp, Pattern.compile("a=fmtp:111 [^\r]*;stereo=1\r\n").matcher(sdp).find());
    }

    @Test
    public void releaseBeforeStartClosesAndEndsTheEvents() {
        TcrSession session = cloud.createSession(null);
        session.release();
        cloud.awaitEvent(TcrSession.Event.STATE_CLOSED);
        cloud.idle(1500);
        List<CloudSessionRule.Received> events = cloud.events();
        assertEquals(events.toString(), TcrSession.Event.STATE_CLOSED, events.get(events.size() - 1).event);
        assertEquals(events.toString(), 1, cloud.events(TcrSession.Event.STATE_CLOSED).size());
    }
}
