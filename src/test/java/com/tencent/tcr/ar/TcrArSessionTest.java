/*
 * Drives one TcrArSession through its lifecycle against the in-process cloud: STATE_INITED,
 * connection with the server session the business API returns, then release to STATE_CLOSED.
 * sendPose must throw IllegalStateException both before the connection and after release.
 */
package com.tencent.tcr.ar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tencent.tcr.ar.bean.PoseEvent;
import com.tencent.tcr.ar.bean.math.Quaternion4f;
import com.tencent.tcr.ar.bean.math.Vector3f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcrArSessionTest {

    @Rule
    public ArTestRule ar = new ArTestRule();

    @Test
    public void startsConnectsAndCloses() throws Exception {
        TcrArSession session = ar.createArSession();
        String clientSession = (String) ar.awaitAr(TcrArSession.Event.STATE_INITED);
        assertFalse(clientSession.isEmpty());
        // Not connected yet: the pose is refused, and the caller logs it.
        PoseEvent pose = new PoseEvent(new Vector3f(1, 2, 3), new Quaternion4f());
        try {
            session.sendPose(pose);
            fail("pose sent before the session connected");
        } catch (IllegalStateException expected) {
        }

        // The client session from STATE_INITED goes to the business API, and its reply carries the
        // server session that startSession takes.
        String serverSession = ar.startGame(clientSession, "game1").get("ServerSession").getAsString();
        assertTrue(session.startSession(serverSession));
        ar.awaitAr(TcrArSession.Event.STATE_CONNECTED);

        session.release();
        // Waiting for STATE_CLOSED first means the second refusal is checked against the closed
        // session.
        ar.awaitAr(TcrArSession.Event.STATE_CLOSED);
        try {
            session.sendPose(pose);
            fail("pose sent after release");
        } catch (IllegalStateException expected) {
        }
    }
}
