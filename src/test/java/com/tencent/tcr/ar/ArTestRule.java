package com.tencent.tcr.ar;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonObject;
import com.tencent.tcr.ar.renderer.ArSceneRenderer;
import com.tencent.tcr.ar.view.TcrArRenderView;
import com.tencent.tcr.sdk.CloudSessionRule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cloudstandin.CloudInstance;

/**
 * Test helper: the cloud stand-in (see {@link CloudSessionRule}) plus a {@link TcrArSession} on it, an observer that
 * records every event, and the AR view's renderer driven by hand (GL is a no-op under Robolectric).
 */
public class ArTestRule extends CloudSessionRule {

    public final List<Object[]> arEvents = new ArrayList<>();
    public final TcrArSession.Observer observer = (event, data) -> {
        synchronized (arEvents) {
            arEvents.add(new Object[]{event, data});
        }
    };
    public TcrArSession arSession;

    @Override
    protected void after() {
        if (arSession != null) {
            arSession.release();
        }
        System.clearProperty("ar.device");
        super.after();
    }

    /** A new TcrArSession, after STATE_INITED. */
    public TcrArSession createArSession() {
        initSdk();
        arSession = new TcrArSession(RuntimeEnvironment.getApplication(), observer);
        awaitAr(TcrArSession.Event.STATE_INITED);
        return arSession;
    }

    /** A TcrArSession started with the business API's server session, connected, its channels open. */
    public TcrArSession connectArSession() throws InterruptedException {
        createArSession();
        JsonObject reply = startGame((String) awaitAr(TcrArSession.Event.STATE_INITED), "game1");
        assertTrue(arSession.startSession(reply.get("ServerSession").getAsString()));
        awaitAr(TcrArSession.Event.STATE_CONNECTED);
        assertNotNull(cloud().awaitMessage("hb", null, TIMEOUT_MS));
        return arSession;
    }

    public List<Object> arEvents(TcrArSession.Event event) {
        List<Object> out = new ArrayList<>();
        synchronized (arEvents) {
            for (Object[] e : arEvents) {
                if (e[0] == event) {
                    out.add(e[1]);
                }
            }
        }
        return out;
    }

    /** Waits for an event, running the main looper; returns its data. */
    public Object awaitAr(TcrArSession.Event event) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (arEvents(event).isEmpty()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + event + " within " + TIMEOUT_MS + " ms");
            }
            idle(20);
        }
        return arEvents(event).get(0);
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** An AR view of the session, laid out at 1080x1920, with its GL surface created. */
    public TcrArRenderView renderView(boolean anchorMode) {
        TcrArRenderView view = new TcrArRenderView(arSession, activity(), anchorMode, false, observer);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        ArSceneRenderer renderer = renderer(view);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        return view;
    }

    public static ArSceneRenderer renderer(TcrArRenderView view) {
        try {
            Field field = TcrArRenderView.class.getDeclaredField("mGLSurfaceViewRenderer");
            field.setAccessible(true);
            return (ArSceneRenderer) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The poses the cloud got so far, as JSON. */
    public List<JsonObject> poses() {
        List<JsonObject> out = new ArrayList<>();
        for (CloudInstance.Message m : cloud().messages(TcrArSession.POSE_CHANNEL)) {
            out.add(m.json());
        }
        return out;
    }

    /** Waits until the cloud got n poses; returns the last. */
    public JsonObject awaitPoses(int n) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        List<JsonObject> poses;
        while ((poses = poses()).size() < n) {
            if (System.currentTimeMillis() > end) {
                fail("the cloud got " + poses.size() + " of " + n + " poses");
            }
            idle(20);
        }
        return poses.get(n - 1);
    }
}
