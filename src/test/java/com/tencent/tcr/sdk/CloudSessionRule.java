package com.tencent.tcr.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.TcrSessionConfig;
import com.tencent.tcr.sdk.api.TcrLogger;
import com.tencent.tcr.sdk.plugin.impl.TcrSdkPlugin;
import com.tencent.tcr.sdk.plugin.webrtc.PeerConnectionClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemProperties;

import cloudstandin.CloudInstance;
import cloudstandin.CloudStandIn;

/**
 * Test helper: "init the SDK, and a session connected to the cloud stand-in", as an app does it.
 * Starts an in-process {@link CloudStandIn} on a free loopback port before each test, points the
 * SDK's reconnect address at it, and stops it, with every session made here, after the test.
 *
 * <pre>
 * &#64;Rule public CloudSessionRule cloud = new CloudSessionRule();
 * TcrSession session = cloud.connect();          // STATE_CONNECTED, channels usable
 * session.getKeyboard().onKeyboard(65, true);
 * cloud.cloud().awaitMessage("km", "keyboard", 5000);
 * </pre>
 * A render view arms its first-frame timer on STATE_CONNECTED, so make it between
 * {@link #createSession} and {@link #start}. The session's config observer is replaced by a
 * recording one: read the events with {@link #events} and {@link #awaitEvent}, and let time pass
 * with {@link #idle} (it also runs the main looper).
 */
public class CloudSessionRule extends ExternalResource {

    /** The user id the business API is called with. */
    public static final String USER_ID = "u1";
    public static final long TIMEOUT_MS = 10000;

    /** One event the session's observer got. */
    public static final class Received {
        public final TcrSession.Event event;
        public final Object data;

        Received(TcrSession.Event event, Object data) {
            this.event = event;
            this.data = data;
        }

        @Override
        public String toString() {
            return event + "(" + data + ")";
        }
    }

    private final List<Received> events = new ArrayList<>();
    private final List<TcrSession> sessions = new ArrayList<>();
    private CloudStandIn server;
    private TcrSession session;
    private String clientSession;
    private String serverSession;
    private long clockSyncedAt;

    @Override
    protected void before() throws IOException {
        server = new CloudStandIn(0).start();
        clockSyncedAt = System.currentTimeMillis();
        // A reconnect goes to the stand-in, never to the address the SDK names.
        ShadowSystemProperties.override("log.tag.tcr.reconnect-url", server.baseUrl() + "/reconnect");
        // The network monitor of a connected session pings this machine, never the host the SDK names.
        ShadowSystemProperties.override("log.tag.tcr.ping-host", "127.0.0.1");
    }

    @Override
    protected void after() {
        for (TcrSession s : sessions) {
            s.release();
        }
        server.stop();
        TcrSdk.getInstance().setLogger(null);
    }

    /** Records the SDK's log lines of level info and above, as "tag msg", until the test ends. */
    public static List<String> recordLogs() {
        List<String> logs = java.util.Collections.synchronizedList(new ArrayList<>());
        TcrSdk.getInstance().setLogger(new TcrLogger() {
            @Override
            public void v(String tag, String msg) {
            }

            @Override
            public void d(String tag, String msg) {
            }

            @Override
            public void i(String tag, String msg) {
                logs.add(tag + " " + msg);
            }

            @Override
            public void w(String tag, String msg) {
                logs.add(tag + " " + msg);
            }

            @Override
            public void e(String tag, String msg) {
                logs.add(tag + " " + msg);
            }
        });
        return logs;
    }

    /** The stand-in server (business API and cloud instances). */
    public CloudStandIn server() {
        return server;
    }

    /** The cloud instance of the session connected by {@link #connect}. */
    public CloudInstance cloud() {
        return server.instance(USER_ID);
    }

    /**
     * Inits the SDK (no plugin path) and fails the test if it doesn't succeed. The device gets an
     * ANDROID_ID first, as a real one has. The SDK is a process-wide singleton: if an earlier init
     * left the plugin uninitialised, it is inited again.
     */
    public static void initSdk() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        if (TcrSdkPlugin.getRequestQueue() == null) {
            resetSdk();
        }
        final boolean[] ok = new boolean[1];
        TcrSdk.getInstance().init(RuntimeEnvironment.getApplication(), null, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                ok[0] = true;
            }

            @Override
            public void onFailure(int code, String message) {
                fail("TcrSdk.init failed: " + code + " " + message);
            }
        });
        assertTrue("TcrSdk.init did not call back", ok[0]);
    }

    /** Marks the SDK singleton uninitialised, as in a new process. */
    public static void resetSdk() {
        try {
            Field inited = TcrSdk.class.getDeclaredField("mInited");
            inited.setAccessible(true);
            inited.set(TcrSdk.getInstance(), false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Inits the SDK and creates a session from the builder (null for the defaults) with an
     * observer that records every event; waits for STATE_INITED. The events recorded so far (those
     * of an earlier session) are dropped.
     */
    public TcrSession createSession(TcrSessionConfig.Builder builder) {
        initSdk();
        synchronized (events) {
            events.clear();
        }
        TcrSessionConfig.Builder b = builder != null ? builder : TcrSessionConfig.builder();
        session = TcrSdk.getInstance().createTcrSession(b.observer(new TcrSession.Observer() {
            @Override
            public void onEvent(TcrSession.Event event, Object data) {
                synchronized (events) {
                    events.add(new Received(event, data));
                    events.notifyAll();
                }
            }
        }).build());
        assertNotNull("createTcrSession returned null", session);
        sessions.add(session);
        clientSession = (String) awaitEvent(TcrSession.Event.STATE_INITED);
        return session;
    }

    /** The STATE_INITED payload: the base64 client session. */
    public String clientSession() {
        return clientSession;
    }

    /** The base64 server session that {@link #connect} started the session with. */
    public String serverSession() {
        return serverSession;
    }

    /** Calls the stand-in's business API over HTTP, as the demo app does; returns its reply. */
    public JsonObject startGame(String clientSession, String experienceCode) {
        JsonObject body = new JsonObject();
        body.addProperty("RequestId", UUID.randomUUID().toString());
        body.addProperty("UserId", USER_ID);
        body.addProperty("ClientSession", clientSession);
        body.addProperty("ExperienceCode", experienceCode);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/StartGame").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                return JsonParser.parseString(bos.toString("UTF-8")).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new AssertionError("business API call failed", e);
        }
    }

    /** {@link #connect(TcrSessionConfig.Builder)} with the default config. */
    public TcrSession connect() {
        return connect(null);
    }

    /**
     * Creates a session, gets its server session from the business API, starts it and waits until
     * STATE_CONNECTED and the cloud has got the first heartbeat, so every data channel is usable.
     */
    public TcrSession connect(TcrSessionConfig.Builder builder) {
        createSession(builder);
        return start();
    }

    /** The second half of {@link #connect}, for the session made by {@link #createSession}. */
    public TcrSession start() {
        JsonObject reply = startGame(clientSession, "game1");
        assertEquals("business API: " + reply, 0, reply.get("Code").getAsInt());
        serverSession = reply.get("ServerSession").getAsString();
        assertTrue("start() refused the server session", session.start(serverSession));
        awaitEvent(TcrSession.Event.STATE_CONNECTED);
        try {
            assertNotNull("no heartbeat reached the cloud", cloud().awaitMessage("hb", null, TIMEOUT_MS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return session;
    }

    /** The events received so far, oldest first. */
    public List<Received> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The events of one kind received so far. */
    public List<Object> events(TcrSession.Event event) {
        List<Object> out = new ArrayList<>();
        for (Received r : events()) {
            if (r.event == event) {
                out.add(r.data);
            }
        }
        return out;
    }

    /** Waits (up to {@link #TIMEOUT_MS}) for an event and returns its data; fails the test on timeout. */
    public Object awaitEvent(TcrSession.Event event) {
        return awaitEvent(event, 1, TIMEOUT_MS);
    }

    /**
     * Waits for the count-th event of a kind and returns its data; fails the test on timeout. The
     * main looper runs meanwhile, so work the SDK posts to the UI thread goes on.
     */
    public Object awaitEvent(TcrSession.Event event, int count, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<Object> seen = events(event);
            if (seen.size() >= count) {
                return seen.get(count - 1);
            }
            if (System.currentTimeMillis() > end) {
                fail("no " + event + " #" + count + " within " + timeoutMs + " ms; got " + events());
            }
            idle(20);
        }
    }

    /**
     * Lets ms pass while running the main looper (the SDK posts work and timers there). The
     * looper's clock is moved on with the real time since the last call, so delayed tasks such as
     * the first-frame and idle timeouts come due as they would on a device.
     */
    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            long now = System.currentTimeMillis();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clockSyncedAt)));
            clockSyncedAt = now;
            synchronized (events) {
                long left = end - System.currentTimeMillis();
                if (left > 0) {
                    try {
                        events.wait(Math.min(left, 20));
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Waits until the condition holds; fails the test after {@link #TIMEOUT_MS}. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The WebRTC client a session runs on now (a reconnect replaces it). */
    public static PeerConnectionClient client(TcrSession session) throws ReflectiveOperationException {
        Field f = session.getClass().getDeclaredField("mConnClient");
        f.setAccessible(true);
        return (PeerConnectionClient) f.get(session);
    }
}
