/*
 * Drives the session's reconnect path: the cloud drops the link, the session reports reconnecting,
 * and a new peer-connection client is built. That client must carry over the local camera and
 * microphone, the playback volume, the input channel and low-frame-rate watching. Two more tests
 * cover a reconnect the cloud refuses, which closes the session, and a release made while the
 * reconnect request is still pending, which must leave the session closed. Private state is read
 * by reflection, and waits poll through CloudSessionRule because the session acts asynchronously.
 */
package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.sun.net.httpserver.HttpServer;
import com.tencent.tcr.sdk.CloudSessionRule;
import com.tencent.tcr.sdk.plugin.impl.TcrSessionImpl;
import com.tencent.tcr.sdk.plugin.webrtc.PeerConnectionClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemProperties;
import org.twebrtc.RtpSender;

import cloudstandin.CloudInstance;

/**
 * A dropped connection is made again through the reconnect address (CloudSessionRule points it at
 * the cloud stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class TcrSessionReconnectTest {

    @Rule
    public CloudSessionRule cloud = new CloudSessionRule();

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses, so the named
     * field must be declared there.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Connects and waits until the session holds the heartbeat token that a reconnect needs. */
    private TcrSession connectWithToken(TcrSessionConfig.Builder builder) throws Exception {
        TcrSession session = cloud.connect(builder);
        // mToken is read reflectively on each poll; a reconnect attempted before it is set would
        // have no token to send.
        CloudSessionRule.await("the heartbeat token", () -> field(session, "mToken") != null);
        return session;
    }

    private static double volume(PeerConnectionClient client) throws Exception {
        // Takes whichever remote audio track the map yields first and calls its declared volume
        // method reflectively, to read the level the session applied.
        Object track = ((Map<?, ?>) PeerConnectionClient.getRemoteAudioTracks(client)).values().iterator().next();
        Method volume = track.getClass().getDeclaredMethod("volume");
        volume.setAccessible(true);
        return (Double) volume.invoke(track);
    }

    @Test
    public void aDroppedConnectionReconnectsWithTheLocalMediaAndVolumes() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        TcrSession session = connectWithToken(TcrSessionConfig.builder().lowFpsThreshold(3, 2));
        CloudInstance c = cloud.cloud();
        session.setLocalVideoProfile(320, 240, 15, 100, 400, false);
        session.setEnableLocalVideo(true);
        session.setEnableLocalAudio(true);
        session.setRemoteAudioPlayProfile(4f);
        PeerConnectionClient before = CloudSessionRule.client(session);
        // The volume is applied asynchronously, so the test waits for 4.0 on the first client
        // before dropping the link; without this, the later check could not show that the volume
        // was carried over.
        CloudSessionRule.await("the volume", () -> volume(before) == 4.0);

        c.dropConnection();
        cloud.awaitEvent(TcrSession.Event.STATE_RECONNECTING);
        // The count of 2 waits for the second CONNECTED event, the first being the original
        // connect; the reconnect is given three timeouts since it includes a fresh negotiation.
        cloud.awaitEvent(TcrSession.Event.STATE_CONNECTED, 2, 3 * CloudSessionRule.TIMEOUT_MS);
        // The new offer was answered by the reconnect address, so the cloud got a second connection.
        assertTrue(c.awaitConnections(2, CloudSessionRule.TIMEOUT_MS));
        PeerConnectionClient after = CloudSessionRule.client(session);
        // Reconnecting replaces the client object, so the transceivers below are looked up on the
        // new client rather than reused.
        assertNotSame(before, after);
        RtpSender video = PeerConnectionClient.getVideoTransceiver(after).getSender();
        RtpSender audio = PeerConnectionClient.getAudioTransceiver(after).getSender();
        CloudSessionRule.await("local media again", () -> video.track() != null && audio.track() != null);
        assertEquals(Integer.valueOf(15), video.getParameters().encodings.get(0).maxFramerate);
        CloudSessionRule.await("the volume again", () -> volume(after) == 4.0);
        // The channels work on the new connection, and low frame rates are watched again.
        session.getKeyboard().onKeyboard(0x41, true);
        assertTrue(c.awaitMessage("km", "keyboard", CloudSessionRule.TIMEOUT_MS) != null);
        // The number of low-frame-rate events so far is taken first, so the wait below needs one
        // new event raised on the new connection after media stops.
        int low = cloud.events(TcrSession.Event.CLIENT_LOW_FPS).size();
        c.setMediaEnabled(false);
        cloud.awaitEvent(TcrSession.Event.CLIENT_LOW_FPS, low + 1, CloudSessionRule.TIMEOUT_MS);
    }

    @Test
    public void aRefusedReconnectClosesTheSession() throws Exception {
        connectWithToken(null);
        // The cloud instance ends: the connection drops and its token is no longer known.
        cloud.server().endInstance(CloudSessionRule.USER_ID);
        // The events must come in this order: the session first tries to reconnect, and the
        // refusal then closes it.
        cloud.awaitEvent(TcrSession.Event.STATE_RECONNECTING);
        cloud.awaitEvent(TcrSession.Event.STATE_CLOSED);
    }

    @Test
    public void aSessionReleasedDuringAReconnectStaysClosedWhenTheRequestFails() throws Exception {
        TcrSession session = connectWithToken(null);
        // A reconnect address that answers 500 once the session is released.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch released = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // reconnect address.
        HttpServer address = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        address.createContext("/reconnect", exchange -> {
            asked.countDown();
            try {
                // The handler blocks until the session has been released, so the 500 arrives only
                // after release; the timeout keeps it from blocking forever.
                released.await(CloudSessionRule.TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        address.start();
        try {
            // Overriding this system property points the session's reconnect request at the local
            // server for this test.
            ShadowSystemProperties.override("log.tag.tcr.reconnect-url",
                    "http://127.0.0.1:" + address.getAddress().getPort() + "/reconnect");
            // Log recording starts before the drop so that the error line from the failed request
            // is captured.
            List<String> logs = CloudSessionRule.recordLogs();
            cloud.cloud().dropConnection();
            cloud.awaitEvent(TcrSession.Event.STATE_RECONNECTING);
            assertTrue(asked.await(CloudSessionRule.TIMEOUT_MS, TimeUnit.MILLISECONDS));
            // The release happens while the request is held in the handler, and only then is the
            // handler let go; this fixes the order as release first, then failure.
            session.release();
            released.countDown();
            long end = System.currentTimeMillis() + CloudSessionRule.TIMEOUT_MS;
            // Polls the recorded log, idling 20 ms each time so queued work can run, until the
            // failure line appears or the timeout fails the test.
            while (!logs.toString().contains("requestReconnect() onErrorResponse()")) {
                assertTrue("the reconnect request did not fail", System.currentTimeMillis() < end);
                cloud.idle(20);
            }
            // The failed request must not move a released session out of CLOSED.
            assertEquals(TcrSessionImpl.State.CLOSED, ((TcrSessionImpl) session).getState());
        } finally {
            // Stops the server immediately whether or not the test passed, freeing its port.
            address.stop(0);
        }
    }
}
