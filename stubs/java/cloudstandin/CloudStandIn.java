/*
 * The cloud stand-in (stubs/, see README): stands in for the app's business server and for the
 * cloud that runs the game. Not code of any cloud service; written from what the SDK and the demo
 * send. Everything is on loopback.
 */
package cloudstandin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

/**
 * HTTP server on 127.0.0.1 with:
 * <ul>
 * <li>{@code POST /StartGame} (the business API; any other path but the two below does the same):
 * body {@code {RequestId, UserId, ClientSession, ExperienceCode}}, reply {@code {Code, Message,
 * RequestId, ServerSession}} with the server session JSON in base64. An empty ExperienceCode,
 * UserId or ClientSession, or a client session without an offer, gives a non-zero Code.</li>
 * <li>{@code POST /reconnect?host=&port=&token=&uid=}: body the new client session JSON, reply
 * {@code {"code":0,"server_session":"<json>"}}, or a non-zero code for an unknown token.</li>
 * <li>{@code POST /webrtc/v1/pullstream}: body {@code {streamurl, sessionid, localsdp:{type,sdp}}},
 * reply {@code {"errcode":0,"remotesdp":{"type":"answer","sdp":...}}}.</li>
 * </ul>
 * Each started session gets a {@link CloudInstance}, the peer on the WebRTC stand-in's transport.
 * Start it from a program with {@link #main}, or in-process with {@code new CloudStandIn(0).start()}.
 */
public final class CloudStandIn {

    /** The system property that sets the port of {@link #main} (also its first argument). */
    public static final String PORT_PROPERTY = "cloud.standin.port";
    public static final int DEFAULT_PORT = 8086;

    private final int requestedPort;
    private final Map<String, CloudInstance> instances = new LinkedHashMap<>();
    private final Map<String, CloudInstance> byToken = new HashMap<>();
    private HttpServer http;
    private ExecutorService httpExecutor;
    private PrintStream out = System.out;
    private int videoWidth = 1280;
    private int videoHeight = 720;
    private String platform = "pc";
    private boolean mediaEnabled = true;

    /** @param port the HTTP port; 0 picks a free one */
    public CloudStandIn(int port) {
        this.requestedPort = port;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        CloudStandIn server = new CloudStandIn(port).start();
        server.log("cloud stand-in on " + server.baseUrl() + " (business API: POST " + server.baseUrl() + "/StartGame)");
    }

    public synchronized CloudStandIn start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        http.createContext("/", this::handle);
        httpExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(httpExecutor);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            httpExecutor.shutdownNow();
            http = null;
        }
        for (CloudInstance instance : instances.values()) {
            instance.close();
        }
        instances.clear();
        byToken.clear();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Where the received-message lines go (System.out by default). */
    public CloudStandIn setOutput(PrintStream out) {
        this.out = out;
        return this;
    }

    /** Video size of the sessions started from now on (1280x720 by default). */
    public CloudStandIn setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        return this;
    }

    /** "plat" of the server sessions started from now on: "pc" (default) or e.g. "android". */
    public CloudStandIn setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    /** Whether the sessions started from now on stream video and audio (on by default). */
    public CloudStandIn setMediaEnabled(boolean enabled) {
        mediaEnabled = enabled;
        return this;
    }

    /** The cloud instance of a user's session, or null. */
    public synchronized CloudInstance instance(String userId) {
        return instances.get(userId);
    }

    /**
     * The cloud instance of a user's session ends: its connection closes and its token is
     * forgotten, so a reconnect with that token is refused.
     */
    public void endInstance(String userId) {
        CloudInstance instance;
        synchronized (this) {
            instance = instances.remove(userId);
            if (instance != null) {
                byToken.remove(instance.token());
            }
        }
        if (instance != null) {
            instance.close();
        }
    }

    void log(String line) {
        out.println(line);
    }

    // region business API

    /**
     * The business API, also callable in-process: builds a session for the client session and
     * returns the reply JSON (Code, Message, RequestId, ServerSession).
     */
    public JsonObject startGame(String requestId, String userId, String clientSession, String experienceCode) {
        JsonObject reply = new JsonObject();
        reply.addProperty("RequestId", requestId);
        String error = null;
        int code = 0;
        String offer = null;
        if (isEmpty(experienceCode)) {
            code = 4001;
            error = "ExperienceCode is empty";
        } else if (isEmpty(userId)) {
            code = 4002;
            error = "UserId is empty";
        } else if (isEmpty(clientSession)) {
            code = 4003;
            error = "ClientSession is empty";
        } else {
            offer = offerOf(decodeBase64(clientSession));
            if (offer == null) {
                code = 4004;
                error = "ClientSession is not a base64 client session with an offer";
            }
        }
        if (code != 0) {
            log("[business] StartGame refused: " + error);
            reply.addProperty("Code", code);
            reply.addProperty("Message", error);
            return reply;
        }
        CloudInstance instance = new CloudInstance(this, userId, experienceCode, videoWidth, videoHeight)
                .setMediaEnabled(mediaEnabled);
        String answer;
        try {
            answer = instance.answer(offer);
        } catch (IOException | RuntimeException e) {
            reply.addProperty("Code", 5000);
            reply.addProperty("Message", "cannot answer the offer: " + e.getMessage());
            return reply;
        }
        CloudInstance old;
        synchronized (this) {
            old = instances.put(userId, instance);
            byToken.put(instance.token(), instance);
        }
        if (old != null) {
            old.close();
        }
        JsonObject session = serverSession(answer, userId, experienceCode, requestId);
        log("[business] StartGame user=" + userId + " game=" + experienceCode);
        reply.addProperty("Code", 0);
        reply.addProperty("Message", "ok");
        reply.addProperty("ServerSession", Base64.getEncoder().encodeToString(
                session.toString().getBytes(StandardCharsets.UTF_8)));
        return reply;
    }

    private JsonObject serverSession(String answer, String userId, String gameId, String requestId) {
        JsonObject s = new JsonObject();
        s.addProperty("code", 0);
        s.addProperty("type", "answer");
        s.addProperty("sdp", answer);
        s.addProperty("plat", platform);
        s.addProperty("server_ip", "127.0.0.1");
        s.addProperty("server_port", String.valueOf(port()));
        s.addProperty("user_id", userId);
        s.addProperty("game_id", gameId);
        s.addProperty("region", "local");
        s.addProperty("request_id", isEmpty(requestId) ? UUID.randomUUID().toString() : requestId);
        s.addProperty("instance_type", "standin");
        s.addProperty("server_version", "standin-1");
        s.addProperty("role", "player");
        JsonObject video = new JsonObject();
        video.addProperty("width", videoWidth);
        video.addProperty("height", videoHeight);
        s.add("video", video);
        if (!"pc".equals(platform)) {
            JsonObject screen = new JsonObject();
            screen.addProperty("orientation", videoWidth >= videoHeight ? "landscape" : "portrait");
            s.add("screen_config", screen);
        }
        return s;
    }

    // endregion

    // region http

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "{\"Code\":405,\"Message\":\"POST only\"}");
                return;
            }
            JsonObject json = CloudInstance.parseObject(body);
            if (path.equals("/reconnect")) {
                reply(exchange, 200, reconnect(query(exchange.getRequestURI().getRawQuery()), json).toString());
            } else if (path.equals("/webrtc/v1/pullstream")) {
                reply(exchange, 200, pullStream(json).toString());
            } else if (json == null) {
                reply(exchange, 200, "{\"Code\":4000,\"Message\":\"body is not JSON\"}");
            } else {
                reply(exchange, 200, startGame(CloudInstance.string(json, "RequestId"), CloudInstance.string(json, "UserId"),
                        CloudInstance.string(json, "ClientSession"), CloudInstance.string(json, "ExperienceCode")).toString());
            }
        } catch (RuntimeException e) {
            log("[business] error " + e);
            reply(exchange, 500, "{\"Code\":500,\"Message\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private JsonObject reconnect(Map<String, String> query, JsonObject clientSession) {
        JsonObject reply = new JsonObject();
        CloudInstance instance;
        synchronized (this) {
            instance = byToken.get(query.get("token"));
        }
        String offer = clientSession == null ? null : CloudInstance.string(clientSession, "sdp");
        if (instance == null || isEmpty(offer)) {
            log("[business] reconnect refused: " + (instance == null ? "unknown token" : "no offer"));
            reply.addProperty("code", instance == null ? 1 : 2);
            reply.addProperty("message", instance == null ? "unknown token" : "no offer");
            return reply;
        }
        try {
            String answer = instance.answer(offer);
            log("[business] reconnect user=" + instance.userId());
            reply.addProperty("code", 0);
            reply.addProperty("server_session",
                    serverSession(answer, instance.userId(), instance.gameId(), null).toString());
        } catch (IOException e) {
            reply.addProperty("code", 3);
            reply.addProperty("message", e.getMessage());
        }
        return reply;
    }

    private JsonObject pullStream(JsonObject request) {
        JsonObject reply = new JsonObject();
        JsonObject localSdp = request == null || !request.has("localsdp") || !request.get("localsdp").isJsonObject()
                ? null : request.getAsJsonObject("localsdp");
        String offer = localSdp == null ? null : CloudInstance.string(localSdp, "sdp");
        if (isEmpty(offer)) {
            reply.addProperty("errcode", 1);
            reply.addProperty("errmsg", "no localsdp.sdp");
            return reply;
        }
        String sessionId = CloudInstance.string(request, "sessionid");
        String user = "pull-" + (isEmpty(sessionId) ? UUID.randomUUID().toString() : sessionId);
        CloudInstance instance;
        synchronized (this) {
            instance = instances.get(user);
        }
        try {
            if (instance == null) {
                instance = new CloudInstance(this, user, CloudInstance.string(request, "streamurl"), videoWidth, videoHeight);
                synchronized (this) {
                    instances.put(user, instance);
                }
            }
            JsonObject remote = new JsonObject();
            remote.addProperty("type", "answer");
            remote.addProperty("sdp", instance.answer(offer));
            log("[business] pullstream " + user);
            reply.addProperty("errcode", 0);
            reply.add("remotesdp", remote);
        } catch (IOException | RuntimeException e) {
            reply.addProperty("errcode", 2);
            reply.addProperty("errmsg", String.valueOf(e.getMessage()));
        }
        return reply;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    // endregion

    private static String decodeBase64(String s) {
        try {
            return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The offer SDP of a client session JSON, or null. */
    private static String offerOf(String clientSessionJson) {
        if (clientSessionJson == null) {
            return null;
        }
        JsonObject session = CloudInstance.parseObject(clientSessionJson);
        String sdp = session == null ? null : CloudInstance.string(session, "sdp");
        return isEmpty(sdp) || !sdp.contains("m=") ? null : sdp;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
