/*
 * Robolectric tests that run the LEB WebRTC engine against a local CloudStandIn server, for
 * pulling a stream, publishing from the camera or from custom input, and parameter and lifecycle
 * checks. Each test builds a config, initializes the engine with a proxy that records every
 * listener call into calls, and then blocks on those records through await. Sinks append frame
 * sizes to playbackFrames or previewFrames, which waitUntil polls. Callbacks arrive on another
 * thread, so every shared list is read and written only while synchronized on that list. To
 * connect, pull posts the engine's offer to the server and hands the answer back through
 * setRemoteSDP.
 */
package com.tencent.xbright.lebwebrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import cloudstandin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class LEBWebRTCEngineImplTest {
    /**
     * Both await and waitUntil fail the test once this much time has passed without the expected
     * call or condition.
     */
    private static final long TIMEOUT_MS = 10000;

    private CloudStandIn server;
    private HandlerThread callbackThread;
    private Handler handler;
    private LEBWebRTCEngine engine;
    /** Every listener call: the method name followed by its arguments. */
    private final List<List<Object>> calls = new ArrayList<>();
    /** Frame sizes that reached each sink. */
    private final List<String> playbackFrames = new ArrayList<>();
    private final List<String> previewFrames = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Server logging goes to a discarding stream, so its per-message lines stay out of the
        // test output.
        server = new CloudStandIn(0).setOutput(new PrintStream(OutputStream.nullOutputStream())).start();
        // Listener callbacks are posted to this thread's looper, not the test thread, which is why
        // the recording lists are guarded and await uses wait/notify.
        callbackThread = new HandlerThread("leb-callbacks");
        callbackThread.start();
        handler = new Handler(callbackThread.getLooper());
        engine = LEBWebRTCEngineImpl.create(RuntimeEnvironment.getApplication(), null);
    }

    @After
    public void tearDown() {
        // The engine is released first, while the callback thread and the server are still alive
        // for anything it posts or closes during release.
        engine.release();
        callbackThread.quit();
        server.stop();
    }

    @Test
    public void pullsStreamFromCloud() throws IOException {
        final AtomicInteger played = new AtomicInteger();
        // The shadow reports every write to an AudioTrack; the byte total rising above zero shows
        // that decoded remote audio reached playback.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        LEBWebRTCEngineConfig config = new LEBWebRTCEngineConfig();
        config.setPlaybackParams(new LEBWebRTCPlaybackParameters.Builder(sink(playbackFrames)).create());
        assertTrue(engine.initialize(config, listeners(), handler));
        assertTrue(engine.start());

        // A recorded call is [method name, arg0, arg1, ...], so index 1 is the first argument of
        // onOfferCreate, taken here to be the offer SDP.
        String offer = (String) await("onOfferCreate").get(1);
        // The offer itself is the failure message, so a missing media section shows the whole SDP.
        assertTrue(offer, offer.contains("m=video") && offer.contains("m=audio"));
        engine.setRemoteSDP(pull(offer));
        await("onConnect");
        // Passing the media type makes await match only the video variant of this callback, not an
        // earlier audio one.
        await("onRemoteFirstPacketReceived", LEBWebRTCEngineListeners.MediaType.MEDIATYPE_VIDEO);
        // Two frames are awaited, but only the first is checked: it must already have the stream's
        // full size.
        waitUntil(() -> count(playbackFrames) >= 2);
        synchronized (playbackFrames) {
            assertEquals("1280x720", playbackFrames.get(0));
        }
        // The stream's audio plays: the engine's audio module outlives its own reference to it.
        await("onRemoteFirstPacketReceived", LEBWebRTCEngineListeners.MediaType.MEDIATYPE_AUDIO);
        await("onAudioTrackStart");
        waitUntil(() -> played.get() > 0);

        // Released and set up again, the engine makes a new offer and connects again.
        engine.release();
        // Clearing matters because await returns the oldest match; without this, the second
        // session's onOfferCreate and onConnect would match records from the first session.
        synchronized (calls) {
            calls.clear();
        }
        assertTrue(engine.initialize(config, listeners(), handler));
        assertTrue(engine.start());
        engine.setRemoteSDP(pull((String) await("onOfferCreate").get(1)));
        await("onConnect");
    }

    @Test
    public void publishesFromCamera() throws IOException {
        LEBWebRTCEngineConfig config = new LEBWebRTCEngineConfig();
        // A one-unit interval makes onStats arrive often enough for the bitrate check below to
        // pass within the timeout.
        config.setStatsCollectInterval(1);
        config.setPublishParams(new LEBWebRTCPublishParameters.Builder(sink(previewFrames))
                .setVideoSize(640, 480).setVideoMaxBitrate(800).create());
        assertTrue(engine.initialize(config, listeners(), handler));
        await("onVideoCaptureStart");
        await("onVideoCaptureFirstFrame");
        waitUntil(() -> count(previewFrames) >= 2);
        synchronized (previewFrames) {
            assertEquals("640x480", previewFrames.get(0));
        }
        final LEBWebRTCEngineImpl impl = (LEBWebRTCEngineImpl) engine;
        assertTrue("front camera mirrored by default", impl.mCameraFlip);

        assertTrue(engine.start());
        engine.setRemoteSDP(pull((String) await("onOfferCreate").get(1)));
        await("onConnect");
        // Only the first onStats with a nonzero encoder bitrate decides the result; until one
        // arrives, false keeps waitUntil polling every 20 ms.
        waitUntil(() -> {
            synchronized (calls) {
                for (List<Object> call : calls) {
                    if (call.get(0).equals("onStats")) {
                        LEBWebRTCEngineListeners.PublishStats stats = (LEBWebRTCEngineListeners.PublishStats) call.get(1);
                        if (stats.mVideoEncBitrate > 0) {
                            return stats.mTransmitBitrate >= stats.mVideoEncBitrate && stats.mAvailableSendBitrate > 0;
                        }
                    }
                }
            }
            return false;
        });

        engine.switchCamera();
        // Mirroring follows the camera in use, so after the switch away from the default front
        // camera the flag must clear.
        waitUntil(() -> !impl.mCameraFlip);

        engine.setEnableVideoCapture(false);
        await("onVideoCaptureStop");
        assertFalse(impl.mVideoCaptureStarted);
    }

    @Test
    public void publishesFromCustomTextureAndInputSurface() {
        LEBWebRTCEngineConfig config = new LEBWebRTCEngineConfig();
        config.setPublishParams(new LEBWebRTCPublishParameters.Builder(sink(previewFrames)).setVideoSize(640, 480)
                .setVideoCaptureMode(LEBWebRTCPublishParameters.VideoCaptureMode.CAPTURE_CUSTOM_TEXTURE).create());
        assertTrue(engine.initialize(config, listeners(), handler));
        await("onVideoCaptureStart");
        // A 1280x720 texture goes in, while the preview must come out at the configured 640x480
        // publish size.
        assertTrue(engine.sendCustomTexture(1, System.nanoTime(), true, new Matrix(), 1280, 720));
        await("onCaptureResolutionChanged", 1280, 720);
        waitUntil(() -> count(previewFrames) >= 1);
        synchronized (previewFrames) {
            assertEquals("640x480", previewFrames.get(0));
            // Cleared so that the second half counts only frames that come from the input surface.
            previewFrames.clear();
        }
        engine.release();

        // The reassigned engine is the one tearDown releases.
        engine = LEBWebRTCEngineImpl.create(RuntimeEnvironment.getApplication(), null);
        config.setPublishParams(new LEBWebRTCPublishParameters.Builder(sink(previewFrames)).setVideoSize(640, 480)
                .setVideoCaptureMode(LEBWebRTCPublishParameters.VideoCaptureMode.CAPTURE_CUSTOM_SURFACE).create());
        assertTrue(engine.initialize(config, listeners(), handler));
        await("onVideoCaptureStart");
        Surface surface = engine.getInputSurface();
        assertTrue(surface.isValid());
        // One red frame is drawn on the engine's input surface, and it must show up as at least
        // one preview frame.
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.RED);
        surface.unlockCanvasAndPost(canvas);
        waitUntil(() -> count(previewFrames) >= 1);
        surface.release();
    }

    @Test
    public void rejectsInvalidParametersStopsAndReleases() {
        LEBWebRTCEngineConfig config = new LEBWebRTCEngineConfig();
        // Each rejected initialize returns false: with neither parameter set, with a playback sink
        // of null, and with publishing set to H.265.
        assertFalse("no playback or publish parameters", engine.initialize(config, listeners(), handler));
        config.setPlaybackParams(new LEBWebRTCPlaybackParameters.Builder(null).create());
        assertFalse("no playback sink", engine.initialize(config, listeners(), handler));
        config.setPlaybackParams(null);
        config.setPublishParams(new LEBWebRTCPublishParameters.Builder(sink(previewFrames))
                .setVideoCodec(LEBWebRTCEngineConfig.video_CODEC_H265).create());
        assertFalse("publish without H.264", engine.initialize(config, listeners(), handler));

        config.setPlaybackParams(new LEBWebRTCPlaybackParameters.Builder(sink(playbackFrames)).create());
        config.setPublishParams(new LEBWebRTCPublishParameters.Builder(sink(previewFrames)).create());
        assertTrue(engine.initialize(config, listeners(), handler));
        // A second initialize on an engine that is already initialized is refused.
        assertFalse("initialized twice", engine.initialize(config, listeners(), handler));
        await("onVideoCaptureStart");
        assertTrue(engine.start());
        await("onOfferCreate");

        // After stop, capture ends and both local tracks are disabled but still exist, so the
        // fields can be read.
        engine.stop();
        await("onVideoCaptureStop");
        LEBWebRTCEngineImpl impl = (LEBWebRTCEngineImpl) engine;
        assertFalse(impl.mLocalVideoTrack.enabled());
        assertFalse(impl.mLocalAudioTrack.enabled());

        engine.release();
        // Release puts the state back to idle, and start then returns false.
        assertEquals(LEBWebRTCEngineImpl.STATE_IDLE, impl.mState.get());
        assertFalse("start after release", engine.start());
    }

    @Test
    public void logMessagesKeepTheirTag() {
        final List<String> logs = new ArrayList<>();
        LEBWebRTCEngineConfig config = new LEBWebRTCEngineConfig();
        config.setPlaybackParams(new LEBWebRTCPlaybackParameters.Builder(sink(playbackFrames)).create());
        config.setLoggingSeverity(LEBWebRTCEngineConfig.LOG_INFO);
        config.setLoggable((message, severity, tag) -> {
            synchronized (logs) {
                logs.add(tag + "|" + message);
            }
        });
        assertTrue(engine.initialize(config, listeners(), handler));
        // The loggable must receive the engine's own tag with the message, for example
        // "<tag>|createPeerConnection".
        String tag = ((LEBWebRTCEngineImpl) engine).mTag;
        synchronized (logs) {
            assertTrue(logs.toString(), logs.contains(tag + "|createPeerConnection"));
        }
    }

    // ---- helpers ----

    private LEBWebRTCVideoSink sink(final List<String> frames) {
        // Records each frame as "WIDTHxHEIGHT", for example "640x480", under the list's lock,
        // because frames arrive off the test thread.
        return frame -> {
            synchronized (frames) {
                frames.add(frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight());
            }
        };
    }

    private static int count(List<String> frames) {
        synchronized (frames) {
            return frames.size();
        }
    }

    /** One object for all four listeners, recording each call. */
    private LEBWebRTCEngineListeners listeners() {
        // One dynamic proxy implements all four listener interfaces; each invocation of any method
        // is appended to calls and wakes any thread blocked in await.
        Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{
                LEBWebRTCEngineListeners.ConnectionStateListener.class,
                LEBWebRTCEngineListeners.PlaybackListener.class,
                LEBWebRTCEngineListeners.PublishListener.class,
                LEBWebRTCEngineListeners.PublishStatsListener.class}, (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>();
                    call.add(method.getName());
                    // Proxy passes null args for methods without parameters, so only the name is
                    // recorded then.
                    if (args != null) {
                        call.addAll(Arrays.asList(args));
                    }
                    synchronized (calls) {
                        calls.add(call);
                        calls.notifyAll();
                    }
                    return null;
                });
        LEBWebRTCEngineListeners listeners = new LEBWebRTCEngineListeners();
        listeners.mConnectionStateListener = (LEBWebRTCEngineListeners.ConnectionStateListener) recorder;
        listeners.mPlaybackListener = (LEBWebRTCEngineListeners.PlaybackListener) recorder;
        listeners.mPublishListener = (LEBWebRTCEngineListeners.PublishListener) recorder;
        listeners.mPublishStatsListener = (LEBWebRTCEngineListeners.PublishStatsListener) recorder;
        return listeners;
    }

    /** Waits for a listener call of that name (and those first arguments, if given). */
    private List<Object> await(String method, Object... args) {
        // The size check keeps subList in range: for example, await("onConnect") with no args
        // matches any onConnect, while one argument needs a call of size at least 2 whose element
        // 1 equals it.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        synchronized (calls) {
            while (true) {
                for (List<Object> call : calls) {
                    if (call.get(0).equals(method) && call.size() > args.length
                            && call.subList(1, args.length + 1).equals(Arrays.asList(args))) {
                        return call;
                    }
                }
                // The remaining time is worked out again on each pass, because notifyAll from an
                // unrelated callback also ends wait early.
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    // fail throws AssertionError, so this ends the loop and the list of calls so
                    // far shows in the message.
                    fail("no " + method + Arrays.toString(args) + " in " + calls);
                }
                try {
                    // wait releases the lock on calls, which lets the proxy add records while this
                    // thread sleeps.
                    calls.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * The condition is checked before the deadline, so a condition that is already true returns at
     * once, and a false one is polled every 20 ms until 10 s have passed.
     */
    private static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Has the cloud stand-in's LEB pull endpoint answer the offer; returns the answer SDP. */
    private String pull(String offer) throws IOException {
        // The body nests the offer as localsdp {type, sdp} beside the stream URL and session id.
        JsonObject localSdp = new JsonObject();
        localSdp.addProperty("type", "offer");
        localSdp.addProperty("sdp", offer);
        JsonObject body = new JsonObject();
        body.addProperty("streamurl", "webrtc://127.0.0.1/live/test");
        body.addProperty("sessionid", "leb-test");
        body.add("localsdp", localSdp);
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/webrtc/v1/pullstream").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of stream, which ends the loop; each chunk of up to 4096
            // bytes is copied in order.
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
        }
        JsonObject reply = JsonParser.parseString(bos.toString("UTF-8")).getAsJsonObject();
        // A nonzero errcode fails the test, with the whole reply as the message; on success the
        // answer SDP is read from remotesdp.sdp.
        assertEquals(reply.toString(), 0, reply.get("errcode").getAsInt());
        return reply.getAsJsonObject("remotesdp").get("sdp").getAsString();
    }
}
