/*
 * Covers how TcrArRenderView picks and starts an AR stack, and what it does when none is usable.
 * The "ar.device" system property, which ArTestRule clears after each test, selects the stack:
 * unset gives an ARCore session, "arengine" the other session type, and "none" a device with
 * neither, for which the install-prompt activity starts. A Robolectric shadow makes ARCore's
 * session constructor throw. The last test checks pause, resume and stop against the connected
 * cloud.
 */
package com.tencent.tcr.ar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.google.ar.core.Session;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.tencent.tcr.ar.ArTestRule;
import com.tencent.tcr.ar.TcrArSession;
import com.tencent.tcr.ar.activity.ConnectHuaweiAppMarketActivity;
import com.tencent.tcr.ar.renderer.ArSceneRenderer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TcrArRenderViewTest {

    @Rule
    public ArTestRule ar = new ArTestRule();

    @Test
    public void startsOnArCoreOrArEngine() {
        // A null TcrArSession is passed because only the AR setup done in the constructor is
        // checked.
        TcrArRenderView view = new TcrArRenderView(null, ArTestRule.activity(), false, false, ar.observer);
        assertTrue(view.getChildAt(0) instanceof GLSurfaceView);
        assertTrue(ArTestRule.renderer(view).arCoreSession != null);

        System.setProperty("ar.device", "arengine");
        view = new TcrArRenderView(null, ArTestRule.activity(), false, false, ar.observer);
        assertTrue(ArTestRule.renderer(view).huaweiSession != null);
        // Each view built reports STARTING once, two in all, and neither start reports
        // INIT_AR_FAILED.
        assertEquals(2, ar.arEvents(TcrArSession.Event.STARTING).size());
        assertTrue(ar.arEvents(TcrArSession.Event.INIT_AR_FAILED).isEmpty());
    }

    /** A device on which ARCore reports itself supported, but whose session can't be made. */
    @Implements(Session.class)
    public static class ShadowIncompatibleSession {
        /**
         * Robolectric runs this in place of Session's constructor, so building an ARCore session
         * throws as it does on an incompatible device.
         */
        @Implementation
        protected void __constructor__(Context context) throws UnavailableDeviceNotCompatibleException {
            throw new UnavailableDeviceNotCompatibleException("device not compatible");
        }
    }

    @Test
    @Config(shadows = ShadowIncompatibleSession.class, instrumentedPackages = "com.google.ar.core")
    public void failedSessionBuildsNoGlView() {
        TcrArRenderView view = new TcrArRenderView(null, ArTestRule.activity(), false, false, ar.observer);
        // The first INIT_AR_FAILED carries the user-facing failure message, and the view gets no
        // GLSurfaceView child.
        assertEquals("抱歉，此设备不支持ARCore", ar.arEvents(TcrArSession.Event.INIT_AR_FAILED).get(0));
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void withoutArStackOpensInstallPrompt() {
        System.setProperty("ar.device", "none");
        Activity activity = ArTestRule.activity();
        TcrArRenderView view = new TcrArRenderView(null, activity, false, false, ar.observer);
        assertEquals(0, view.getChildCount());
        // No event reaches the observer in this case; the view starts the prompt activity instead.
        assertTrue(ar.arEvents.isEmpty());
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectHuaweiAppMarketActivity.class.getName(), prompt.getComponent().getClassName());

        // Install: the store page opens; back from it, the prompt finishes with no dialog left showing.
        // Home and back before that keeps the one dialog.
        ActivityController<ConnectHuaweiAppMarketActivity> install =
                Robolectric.buildActivity(ConnectHuaweiAppMarketActivity.class, prompt).setup();
        // A pause and resume before any choice must not add a second dialog, so exactly one is
        // shown.
        install.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts an app-store detail intent that names the package to install.
        Intent market = shadowOf(install.get()).getNextStartedActivity();
        assertEquals("com.huawei.appmarket.intent.action.AppDetail", market.getAction());
        assertEquals("com.huawei.arengine.service", market.getStringExtra("APP_PACKAGENAME"));
        // This second pause and resume is the return from the store page; after it the prompt is
        // finishing and its dialog is dismissed.
        install.pause().resume();
        assertTrue(install.get().isFinishing());
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());

        // Cancel finishes it.
        ConnectHuaweiAppMarketActivity cancel =
                Robolectric.buildActivity(ConnectHuaweiAppMarketActivity.class, prompt).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the click posted before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancel.isFinishing());
    }

    @Test
    public void pauseResumeAndStop() throws Exception {
        ar.connectArSession();
        TcrArRenderView view = ar.renderView(false);
        ArSceneRenderer renderer = ArTestRule.renderer(view);
        Session arCore = renderer.arCoreSession;

        view.pause();
        // The cloud acknowledges pause with an "ack" message of kind "pause", and a frame drawn
        // while paused sends no pose.
        assertTrue(ar.cloud().awaitMessage("ack", "pause", ArTestRule.TIMEOUT_MS) != null);
        renderer.onDrawFrame(null);
        assertTrue(ar.poses().isEmpty());

        view.resume();
        assertTrue(ar.cloud().awaitMessage("ack", "resume", ArTestRule.TIMEOUT_MS) != null);
        renderer.onDrawFrame(null);
        ar.awaitPoses(1);

        view.stop();
        try {
            arCore.resume();
            fail("AR session still open after stop");
        } catch (IllegalStateException expected) {
        }
        // After stop the view no longer holds a renderer.
        assertNull(ArTestRule.renderer(view));
    }
}
