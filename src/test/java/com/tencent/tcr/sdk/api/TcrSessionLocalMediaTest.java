/*
 * Checks that turning on the local camera and microphone attaches tracks to the peer connection's
 * video and audio senders. It also checks that the session sends a new offer to the cloud, applies
 * the cloud's answer, and that frames and audio then arrive there. A second test shows that
 * without the runtime permissions nothing starts and the refusal is logged. Both tests use the
 * session from CloudSessionRule and poll with its await helper, since each step completes
 * asynchronously.
 */
package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.tencent.tcr.sdk.CloudSessionRule;
import com.tencent.tcr.sdk.plugin.constant.PerfValue;
import com.tencent.tcr.sdk.plugin.webrtc.PeerConnectionClient;
import com.tencent.tcr.sdk.plugin.webrtc.PerfValueCollector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.twebrtc.PeerConnection;
import org.twebrtc.RtpParameters;
import org.twebrtc.RtpSender;

import cloudstandin.CloudInstance;

/**
 * The local microphone and camera go up to the cloud over a renegotiation.
 */
@RunWith(RobolectricTestRunner.class)
public class TcrSessionLocalMediaTest {

    @Rule
    public CloudSessionRule cloud = new CloudSessionRule();

    @Test
    public void localMediaStartsAndTheRenegotiationReachesTheCloud() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        TcrSession session = cloud.connect();
        CloudInstance c = cloud.cloud();
        PeerConnectionClient client = CloudSessionRule.client(session);
        PeerConnection pc = PeerConnectionClient.getPeerConnection(client);
        // The answer from the initial connect is kept so that the later wait can tell when the
        // renegotiation's answer has replaced it.
        String startAnswer = pc.getRemoteDescription().description;

        session.setLocalVideoProfile(320, 240, 15, 100, 400, false);
        session.setEnableLocalVideo(true);
        session.setEnableLocalAudio(true);
        RtpSender video = PeerConnectionClient.getVideoTransceiver(client).getSender();
        RtpSender audio = PeerConnectionClient.getAudioTransceiver(client).getSender();
        // Tracks are attached asynchronously after the enable calls, so both senders are polled
        // until each has one.
        CloudSessionRule.await("local tracks", () -> video.track() != null && audio.track() != null);
        RtpParameters.Encoding encoding = video.getParameters().encodings.get(0);
        assertEquals(Integer.valueOf(15), encoding.maxFramerate);
        // The profile's fifth argument, 400, is expected on the sender as 400 × 1024 = 409600 bits
        // per second, and the third, 15, as the frame-rate cap.
        assertEquals(Integer.valueOf(400 * 1024), encoding.maxBitrateBps);

        // The offer names the new tracks; the cloud's answer is applied.
        String offer = c.awaitMessage("ack", "user_sdk_update", CloudSessionRule.TIMEOUT_MS)
                .getAsJsonObject("data").get("sdp").getAsString();
        assertTrue(offer, offer.contains(video.track().id()));
        // Both conditions are needed: a changed remote description alone could still be
        // mid-negotiation, while STABLE alone already held before the offer went out.
        CloudSessionRule.await("the cloud's answer", () -> !startAnswer.equals(pc.getRemoteDescription().description)
                && pc.signalingState() == PeerConnection.SignalingState.STABLE);
        // The camera's frames, of the profile's size, and the microphone's audio reach the cloud.
        CloudSessionRule.await("camera frames", () -> c.lastVideoSize() != null);
        assertArrayEquals(new int[]{320, 240}, c.lastVideoSize());
        CloudSessionRule.await("microphone audio", () -> c.audioChunks() > 0);
        // The SDK's figures count the audio packets sent, and they grow while the microphone is on.
        PerfValue perf = PerfValueCollector.getInstance().getPerfData();
        CloudSessionRule.await("audio packets sent", () -> perf.audioPacketsSent > 0);
        // perf is fetched once and its field is read again on every poll, so this wait can end
        // only if that same object keeps being updated.
        long sent = perf.audioPacketsSent;
        CloudSessionRule.await("more audio packets sent", () -> perf.audioPacketsSent > sent);

        session.setEnableLocalVideo(false);
        // Turning the camera off leaves the track on the sender and only disables it, so track()
        // is still non-null here.
        CloudSessionRule.await("camera off", () -> !video.track().enabled());
    }

    @Test
    public void withoutPermissionNothingStartsAndItIsLogged() throws Exception {
        // No permissions are granted in this test, so both enable calls below must be refused.
        TcrSession session = cloud.connect();
        PeerConnectionClient client = CloudSessionRule.client(session);
        session.setEnableLocalVideo(true);
        session.setEnableLocalAudio(true);
        CloudSessionRule.await("the permission logs", () -> logged("no permission.CAMERA") && logged("no permission.RECORD_AUDIO"));
        assertNull(PeerConnectionClient.getVideoTransceiver(client).getSender().track());
        assertNull(PeerConnectionClient.getAudioTransceiver(client).getSender().track());
        // The half-second idle gives any renegotiation time to reach the cloud before the test
        // checks that none did.
        cloud.idle(500);
        assertNull(cloud.cloud().await("ack", "user_sdk_update", 0));
        assertNull(cloud.cloud().lastVideoSize());
    }

    /**
     * Scans every log record captured so far and skips records without a message; await calls it
     * repeatedly, so each poll rescans the whole log.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
