/*
 * Covers the basic session life cycle against the cloud. It checks creating a session and the
 * client session it encodes, start refusing bad server sessions, heartbeats and statistics while
 * connected, and the control commands and profiles sent to the cloud. It also checks closing by
 * the cloud or by release, and the play-time report sent when a duplicate connect stops the game.
 * Each test gets a fresh CloudSessionRule that connects the session and records its events.
 * Private fields are read through reflection where the public API exposes nothing, and waits poll
 * because the session acts asynchronously.
 */
package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.tcr.sdk.CloudSessionRule;
import com.tencent.tcr.sdk.api.data.StatsInfo;
import com.tencent.tcr.sdk.plugin.constant.PerfValue;
import com.tencent.tcr.sdk.plugin.impl.TcrSdkPlugin;
import com.tencent.tcr.sdk.plugin.webrtc.PerfValueCollector;
import com.tencent.tcr.sdk.plugin.webrtc.PeerConnectionClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstandin.CloudInstance;

@RunWith(RobolectricTestRunner.class)
public class TcrSessionTest {

    @Rule
    public CloudSessionRule cloud = new CloudSessionRule();

    @Test
    public void createTcrSessionHandsOutTheClientSession() throws Exception {
        CloudSessionRule.resetSdk();
        // After resetSdk the SDK hands out no session, so createTcrSession returns null even for a
        // valid config.
        assertNull(TcrSdk.getInstance().createTcrSession(TcrSessionConfig.builder().build()));

        cloud.createSession(TcrSessionConfig.builder()
                .setClientSessionExtra(Collections.<String, Object>singletonMap("app_key", "v1")));
        // The client session is Base64-encoded JSON; it is decoded to check its fields, including
        // the app_key extra passed to the builder.
        JSONObject json = new JSONObject(new String(Base64.decode(cloud.clientSession(), Base64.NO_WRAP),
                StandardCharsets.UTF_8));
        assertEquals("Android", json.getString("sdkType"));
        assertEquals("OFFER", json.getString("type"));
        assertEquals("v1", json.getString("app_key"));
        String sdp = json.getString("sdp");
        // The H264 rtpmap line gives the payload type that the JSON must repeat, and that type's
        // fmtp line must carry the JSON's profile string exactly.
        Matcher h264 = Pattern.compile("a=rtpmap:(\\d+) H264/90000\r\n").matcher(sdp);
        assertTrue(sdp, h264.find());
        int pt = Integer.parseInt(h264.group(1));
        assertEquals(pt, json.getInt("payloadType"));
        assertTrue(sdp, sdp.contains("a=fmtp:" + pt + " " + json.getString("profile") + "\r\n"));
        // The fmtp line for audio payload type 111 must include stereo=1.
        assertTrue(sdp, Pattern.compile("a=fmtp:111 [^\r]*;stereo=1\r\n").matcher(sdp).find());
    }

    @Test
    public void releaseBeforeStartClosesAndEndsTheEvents() {
        TcrSession session = cloud.createSession(null);
        session.release();
        cloud.awaitEvent(TcrSession.Event.STATE_CLOSED);
        // The 1.5 s idle lets any late event arrive, so the checks prove that STATE_CLOSED is the
        // last event and is raised only once.
        cloud.idle(1500);
        List<CloudSessionRule.Received> events = cloud.events();
        assertEquals(events.toString(), TcrSession.Event.STATE_CLOSED, events.get(events.size() - 1).event);
        assertEquals(events.toString(), 1, cloud.events(TcrSession.Event.STATE_CLOSED).size());
    }

    /**
     * Reads a field declared on the session's runtime class itself, since getDeclaredField does
     * not search superclasses.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void startConnectsWithTheServerSessionOfTheBusinessApi() {
        TcrSession session = cloud.createSession(null);
        // A start request whose second argument is empty is refused by the business API with a
        // non-zero Code and a non-empty Message.
        JsonObject refused = cloud.startGame(cloud.clientSession(), "");
        assertNotEquals(0, refused.get("Code").getAsInt());
        assertFalse(refused.get("Message").getAsString().isEmpty());

        // An empty string and text that is not Base64 JSON are both refused.
        assertFalse(session.start(""));
        assertFalse(session.start("not a server session"));
        // Well-formed Base64 JSON holding only a code is still not accepted as a server session.
        assertFalse(session.start(Base64.encodeToString("{\"code\":0}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        cloud.start();
        assertFalse(session.start(cloud.serverSession()));
    }

    @Test
    public void heartbeatsKeepTheTokenAndStatsComeEverySecond() throws Exception {
        TcrSession session = cloud.connect();
        CloudInstance c = cloud.cloud();
        // A link of some length: on loopback alone the round trip is below a millisecond.
        PeerConnectionClient.getPeerConnection(CloudSessionRule.client(session)).transport().setLatency(20);
        int stats = cloud.events(TcrSession.Event.CLIENT_STATS).size();
        int beats = c.messages("hb").size();
        // Three seconds at one heartbeat and one stats event per second should give about three of
        // each; the bounds of 2 to 5 allow for timing jitter at either end.
        cloud.idle(3000);
        int newBeats = c.messages("hb").size() - beats;
        List<Object> allStats = cloud.events(TcrSession.Event.CLIENT_STATS);
        int newStats = allStats.size() - stats;
        assertTrue("heartbeats in 3 s: " + newBeats, newBeats >= 2 && newBeats <= 5);
        assertTrue("stats in 3 s: " + newStats, newStats >= 2 && newStats <= 5);
        StatsInfo last = (StatsInfo) allStats.get(allStats.size() - 1);
        // With 20 ms added to the transport, the reported round-trip time must be at least that.
        assertTrue(last.toString(), last.rtt >= 20);
        PerfValue perf = PerfValueCollector.getInstance().getPerfData();
        assertTrue(perf.toString(), perf.googFrameRateReceived > 0 && perf.googFrameRateDecoded > 0
                && perf.stunPingResponse > 0);
        // The cloud's audio is counted as it is for video.
        assertTrue(perf.toString(), perf.audioPacketsReceived > 0 && perf.audioBitrate > 0);
        // The codec that the SDP negotiated for the stream, and the decoder that decodes it.
        assertEquals(perf.toString(), "H264", perf.codecName);
        assertTrue(perf.toString(), perf.codecImplementationName.contains("H264"));
        assertTrue(c.messages("hb").get(0).json().get("timestamp").getAsLong() > 0);
        // The token the cloud issued must be the one the session keeps in mToken for its
        // heartbeats.
        assertEquals(c.token(), field(session, "mToken"));
    }

    @Test
    public void streamControlReachesTheCloud() throws Exception {
        TcrSession session = cloud.connect();
        CloudInstance c = cloud.cloud();
        session.pauseStreaming();
        session.resumeStreaming();
        session.restartCloudApp();
        session.setRemoteDesktopResolution(1920, 1080);
        session.pasteText("hello");
        BlockingQueue<String> reply = new ArrayBlockingQueue<>(1);
        // Sends 120 fps, a 2000 minimum and a 20000 maximum bitrate; the callback queues the
        // cloud's reply as a JSON string, or "failure" plus the code.
        session.setRemoteVideoProfile(120, 2000, 20000, new AsyncCallback<String>() {
            @Override
            public void onSuccess(String result) {
                reply.add(result);
            }

            @Override
            public void onFailure(int code, String message) {
                reply.add("failure " + code);
            }
        });
        long t = CloudSessionRule.TIMEOUT_MS;
        for (String type : new String[]{"pause", "resume", "restart"}) {
            // Each command is matched by its ack type, and each wait is given the full timeout.
            assertNotNull(type, c.awaitMessage("ack", type, t));
        }
        JsonObject res = c.awaitMessage("ack", "desktop_res", t).getAsJsonObject("data");
        assertEquals(1920, res.get("width").getAsInt());
        assertEquals(1080, res.get("height").getAsInt());
        assertEquals("hello", c.awaitMessage("ack", "paste_text", t).getAsJsonObject("data").get("text").getAsString());
        // fps and the max bitrate are clamped to 60 and 15000; the callback gets the cloud's reply.
        JsonObject profile = JsonParser.parseString(reply.poll(t, TimeUnit.MILLISECONDS)).getAsJsonObject();
        assertEquals(60, profile.get("fps").getAsInt());
        assertEquals(15000, profile.get("max_bitrate").getAsInt());
        // The minimum of 2000 lies within range and comes back unchanged.
        assertEquals(2000, profile.get("min_bitrate").getAsInt());

        session.setRemoteAudioPlayProfile(20f);
        // The peer-connection client is read from the private mConnClient field, and its first
        // remote audio track is used.
        Map<?, ?> tracks = PeerConnectionClient.getRemoteAudioTracks((PeerConnectionClient) field(session, "mConnClient"));
        Object track = tracks.values().iterator().next();
        Method volume = track.getClass().getDeclaredMethod("volume");
        volume.setAccessible(true);
        long end = System.currentTimeMillis() + t;
        // The volume is applied asynchronously, so it is polled every 20 ms until it reads 10.0 or
        // the timeout passes; the requested 20 ends up as 10.
        while ((Double) volume.invoke(track) != 10.0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(10.0, (Double) volume.invoke(track), 0.0);
    }

    @Test
    public void cloudDisconnectClosesTheSession() {
        cloud.connect();
        // A disconnect from the cloud with code 2 is enough on its own to close the session.
        cloud.cloud().disconnect(2, "remote close");
        cloud.awaitEvent(TcrSession.Event.STATE_CLOSED);
    }

    @Test
    public void aDuplicateConnectStopIsReportedWithItsCodeAndThePlayedSeconds() throws Exception {
        // The start time is taken before connecting, so the elapsed whole seconds bound any
        // played_time the report can claim.
        long begun = System.currentTimeMillis();
        cloud.connect();
        List<JSONObject> played = new CopyOnWriteArrayList<>();
        RequestQueue.RequestEventListener reports = (request, event) -> {
            // Only newly queued requests to report URLs are handled; each is cancelled so it never
            // goes out, and its JSON body's bulk array is searched for entries with played_time.
            if (event != RequestQueue.RequestEvent.REQUEST_QUEUED || !request.getUrl().contains("/report_")) {
                return;
            }
            request.cancel();
            try {
                String body = new String(request.getBody(), StandardCharsets.UTF_8);
                JSONArray bulk = new JSONObject(body).getJSONArray("bulk");
                for (int i = 0; i < bulk.length(); i++) {
                    if (bulk.getJSONObject(i).has("played_time")) {
                        played.add(bulk.getJSONObject(i));
                    }
                }
            } catch (Exception e) {
                // A body that is not the expected JSON fails the test from inside the listener.
                throw new AssertionError(e);
            }
        };
        // The request queue comes from a static accessor on the plugin, so the listener is removed
        // in the finally block to keep it out of later tests.
        TcrSdkPlugin.getRequestQueue().addRequestEventListener(reports);
        try {
            // With the cloud's key the reporter queues its bulks; the listener keeps them from going out.
            CloudInstance c = cloud.cloud();
            c.pushSvr("metric_sig_key", JsonParser.parseString("{\"sig_key\":\"key\"}").getAsJsonObject());
            c.pushSvr("game_start_complete", new JsonObject());
            cloud.awaitEvent(TcrSession.Event.GAME_START_COMPLETE);
            // Disconnect code 1 is the duplicate-connect case whose stop code must reach the
            // report.
            c.disconnect(1, "duplicate connect");
            cloud.awaitEvent(TcrSession.Event.STATE_CLOSED);
            CloudSessionRule.await("the play-time report", () -> !played.isEmpty());
        } finally {
            TcrSdkPlugin.getRequestQueue().removeRequestEventListener(reports);
        }
        // game_stop must carry the disconnect's code 1, and played_time must lie between zero and
        // the whole seconds elapsed since the test began.
        assertEquals(1, played.get(0).getLong("game_stop"));
        long seconds = played.get(0).getLong("played_time");
        assertTrue("played_time=" + seconds, seconds >= 0 && seconds <= (System.currentTimeMillis() - begun) / 1000);
    }

    @Test
    public void releaseClosesTheConnectedSessionAndEndsTheEvents() throws Exception {
        TcrSession session = cloud.connect();
        session.release();
        cloud.awaitEvent(TcrSession.Event.STATE_CLOSED);
        cloud.idle(1500);
        List<CloudSessionRule.Received> events = cloud.events();
        assertEquals(events.toString(), TcrSession.Event.STATE_CLOSED, events.get(events.size() - 1).event);
        // After release, the cloud side must also see the connection as ended.
        assertFalse(cloud.cloud().isConnected());
    }
}
