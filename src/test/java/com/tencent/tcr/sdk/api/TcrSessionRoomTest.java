/*
 * Exercises multiplayer room calls against the cloud's room model: syncing seat info, changing a
 * seat directly, asking the host for a change, and muting a seat's mic. Each call ends in success
 * or in a failure code, which the test compares as a string. A seat request raised by the cloud
 * must surface as a role-apply event. Mic states set for the local user must switch the enabled
 * flag of the local microphone track. The Result helper turns each AsyncCallback into a blocking
 * wait, so the tests read outcomes in sequence.
 */
package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.google.gson.JsonObject;
import com.tencent.tcr.sdk.CloudSessionRule;
import com.tencent.tcr.sdk.api.data.MultiUser;
import com.tencent.tcr.sdk.api.data.MultiUserSeatInfo;
import com.tencent.tcr.sdk.api.data.RoleApplyInfo;
import com.tencent.tcr.sdk.plugin.webrtc.PeerConnectionClient;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.twebrtc.MediaStreamTrack;
import org.twebrtc.RtpSender;

/**
 * Multiplayer rooms through the cloud stand-in's room: seats, seat changes and mic states.
 */
@RunWith(RobolectricTestRunner.class)
public class TcrSessionRoomTest {

    @Rule
    public CloudSessionRule cloud = new CloudSessionRule();

    /** An AsyncCallback whose outcome is "ok" or the failure code. */
    private static final class Result implements AsyncCallback<Void> {
        /**
         * Capacity 1 holds exactly one outcome; add throws IllegalStateException if a second
         * callback arrives before the first is taken.
         */
        private final BlockingQueue<String> outcome = new ArrayBlockingQueue<>(1);

        @Override
        public void onSuccess(Void result) {
            outcome.add("ok");
        }

        @Override
        public void onFailure(int code, String message) {
            // Failures are recorded as the numeric code alone, so tests compare against strings
            // such as 101004.
            outcome.add(String.valueOf(code));
        }

        String await() throws InterruptedException {
            // Waits up to the rule's timeout and fails with "no callback" if neither method was
            // called.
            String s = outcome.poll(CloudSessionRule.TIMEOUT_MS, TimeUnit.MILLISECONDS);
            assertNotNull("no callback", s);
            return s;
        }
    }

    /**
     * Each helper uses a fresh Result, so an outcome from an earlier call is never read by a later
     * one.
     */
    private static String changeSeat(TcrSession session, String user, MultiUser.Role role, int seat) throws Exception {
        Result r = new Result();
        session.changeSeat(user, role, seat, r);
        return r.await();
    }

    private static String requestChangeSeat(TcrSession session, String user, MultiUser.Role role, int seat) throws Exception {
        Result r = new Result();
        session.requestChangeSeat(user, role, seat, r);
        return r.await();
    }

    private static String setMicMute(TcrSession session, String user, int mic) throws Exception {
        Result r = new Result();
        session.setMicMute(user, mic, r);
        return r.await();
    }

    @Test
    public void syncRoomInfoGivesTheSeats() {
        TcrSession session = cloud.connect();
        // The extra viewer is added on the cloud's side before the sync, so the reply lists it
        // beside the local player.
        cloud.cloud().addRoomUser("u2", "viewer", 0, MultiUser.MIC_STATUS_OFF);
        session.syncRoomInfo();
        MultiUserSeatInfo info = (MultiUserSeatInfo) cloud.awaitEvent(TcrSession.Event.MULTI_USER_SEAT_INFO);
        assertEquals(CloudSessionRule.USER_ID, info.userID);
        assertEquals(1, info.players.size());
        assertEquals(CloudSessionRule.USER_ID, info.players.get(0).userID);
        assertEquals("u2", info.viewers.get(0).userID);
        assertEquals(MultiUser.MIC_STATUS_OFF, info.viewers.get(0).micStatus);
        assertEquals(4, info.maxPlayer);
        // playerLeft is maxPlayer minus the seated players: 4 − 1 = 3, with the local user as the
        // only player.
        assertEquals(3, info.playerLeft);
    }

    @Test
    public void changeSeatSucceedsOrGivesTheMappedCode() throws Exception {
        TcrSession session = cloud.connect();
        cloud.cloud().addRoomUser("u2", "viewer", 0, MultiUser.MIC_STATUS_OFF);
        assertEquals("ok", changeSeat(session, "u2", MultiUser.Role.PLAYER, 1));
        // A successful change is followed by a fresh seat-info event showing u2 as the second
        // player, at index 1.
        MultiUserSeatInfo info = (MultiUserSeatInfo) cloud.awaitEvent(TcrSession.Event.MULTI_USER_SEAT_INFO);
        assertEquals(2, info.players.size());
        assertEquals("u2", info.players.get(1).userID);
        assertEquals(1, info.players.get(1).seatIndex);
        // The cloud refuses a seat beyond max_player (1001) and an unknown user (1004).
        assertEquals("101001", changeSeat(session, "u2", MultiUser.Role.PLAYER, 9));
        // The cloud's codes come back mapped by the session, so 1001 reaches the callback as
        // 101001 and 1004 as 101004.
        assertEquals("101004", changeSeat(session, "nobody", MultiUser.Role.VIEWER, 0));
    }

    @Test
    public void requestChangeSeatSucceedsOrGivesTheMappedCode() throws Exception {
        TcrSession session = cloud.connect();
        // The host can't ask the host (1007).
        assertEquals("101006", requestChangeSeat(session, CloudSessionRule.USER_ID, MultiUser.Role.VIEWER, 0));
        cloud.cloud().setHost("host");
        // Once another user is host, the same request goes through, and the cloud records an
        // apply_seat_change that carries the role and the user.
        assertEquals("ok", requestChangeSeat(session, CloudSessionRule.USER_ID, MultiUser.Role.VIEWER, 0));
        JsonObject request = cloud.cloud().awaitMessage("ack", "apply_seat_change", CloudSessionRule.TIMEOUT_MS)
                .getAsJsonObject("data");
        assertEquals("viewer", request.get("role").getAsString());
        assertEquals(CloudSessionRule.USER_ID, request.get("user_id").getAsString());
    }

    @Test
    public void setMicMuteSucceedsOrGivesTheMappedCode() throws Exception {
        TcrSession session = cloud.connect();
        assertEquals("ok", setMicMute(session, CloudSessionRule.USER_ID, MultiUser.MIC_STATUS_OFF));
        // An unknown user gives 101004, the same mapping as in changeSeat.
        assertEquals("101004", setMicMute(session, "nobody", MultiUser.MIC_STATUS_OFF));
        cloud.cloud().addRoomUser("u2", "player", 1, MultiUser.MIC_STATUS_ON).setHost("u2");
        // u2 is added as a player with the mic on and made host, and muting that seat is then
        // refused with 101002.
        assertEquals("101002", setMicMute(session, "u2", MultiUser.MIC_STATUS_OFF));
    }

    @Test
    public void theCloudsSeatChangeRequestReachesTheHost() {
        cloud.connect();
        cloud.cloud().requestSeatChange("u2", "player", 2);
        // The request comes from the cloud unprompted, so the test waits for the role-apply event
        // rather than for a callback.
        RoleApplyInfo apply = (RoleApplyInfo) cloud.awaitEvent(TcrSession.Event.MULTI_USER_ROLE_APPLY);
        assertEquals("u2", apply.userID);
        assertEquals(MultiUser.Role.PLAYER, apply.role);
        assertEquals(2, apply.seatIndex);
    }

    @Test
    public void theSeatsMicStateTurnsTheLocalMicrophoneOnAndOff() throws Exception {
        // Only the microphone permission is granted, since the camera is not used here.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TcrSession session = cloud.connect();
        session.setEnableLocalAudio(true);
        RtpSender sender = PeerConnectionClient.getAudioTransceiver(CloudSessionRule.client(session)).getSender();
        CloudSessionRule.await("the microphone", () -> sender.track() != null);
        // The track is captured once, so the later checks follow the enabled flag of this same
        // track rather than looking up a new one.
        MediaStreamTrack mic = sender.track();
        assertTrue(mic.enabled());

        assertEquals("ok", setMicMute(session, CloudSessionRule.USER_ID, MultiUser.MIC_STATUS_OFF));
        // Each mic change yields one more seat-info event; waiting for the first and then the
        // second ensures each change was processed before the track is checked.
        cloud.awaitEvent(TcrSession.Event.MULTI_USER_SEAT_INFO, 1, CloudSessionRule.TIMEOUT_MS);
        CloudSessionRule.await("the microphone off", () -> !mic.enabled());
        assertEquals("ok", setMicMute(session, CloudSessionRule.USER_ID, MultiUser.MIC_STATUS_ON));
        cloud.awaitEvent(TcrSession.Event.MULTI_USER_SEAT_INFO, 2, CloudSessionRule.TIMEOUT_MS);
        CloudSessionRule.await("the microphone on", mic::enabled);
    }
}
