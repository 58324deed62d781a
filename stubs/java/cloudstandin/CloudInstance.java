/*
 * Part of the cloud stand-in (stubs/, see README): stands in for the cloud instance that runs the
 * game, as the server-side peer on the WebRTC stand-in's loopback transport. Not code of any cloud
 * service; its replies are computed from what the client sends.
 */
package cloudstandin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.twebrtc.Transport;

/**
 * One cloud instance: the peer of one client session. It answers heartbeats and ack requests,
 * keeps a room (players, viewers, mic states), prints a line for each message it receives, and
 * sends video frames and audio chunks while connected. Tests drive it through the push methods
 * and read what arrived through {@link #awaitMessage} and {@link #messages}.
 */
public final class CloudInstance {

    /** A message received on a data channel. */
    public static final class Message {
        public final String label;
        public final String text;
        public final boolean binary;

        Message(String label, String text, boolean binary) {
            this.label = label;
            this.text = text;
            this.binary = binary;
        }

        /** The message as JSON, or null when it is not a JSON object. */
        public JsonObject json() {
            return parseObject(text);
        }

        @Override
        public String toString() {
            return label + " " + text;
        }
    }

    private final CloudStandIn server;
    private final String userId;
    private final String gameId;
    private final String token = "tk-" + UUID.randomUUID();
    private final int videoWidth;
    private final int videoHeight;
    private final List<Message> received = new ArrayList<>();
    /** Room: user id to seat info {role, seat, mic}. The first user is the host. */
    private final Map<String, int[]> seats = new LinkedHashMap<>();
    private String hostUserId;
    private int maxPlayer = 4;
    private boolean capsLock;
    private boolean mediaEnabled = true;
    private volatile Transport transport;
    private ScheduledExecutorService media;
    private int connections;
    private int[] lastVideoSize;
    private int audioChunks;

    CloudInstance(CloudStandIn server, String userId, String gameId, int videoWidth, int videoHeight) {
        this.server = server;
        this.userId = userId;
        this.gameId = gameId;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.hostUserId = userId;
        seats.put(userId, new int[]{1, 0, 1});
    }

    public String userId() {
        return userId;
    }

    public String gameId() {
        return gameId;
    }

    /** The token handed out with each heartbeat reply; the reconnect request must carry it. */
    public String token() {
        return token;
    }

    /**
     * Listens for the client's transport and returns the answer to its offer, carrying the
     * listening candidate. Each call (start, reconnect, pull) opens a new transport.
     */
    synchronized String answer(String offer) throws IOException {
        Transport old = transport;
        Transport t = Transport.listen(new Transport.Listener() {
            @Override
            public void onConnected() {
                onTransportConnected();
            }

            @Override
            public void onFrame(Transport.Frame frame) {
                onTransportFrame(frame);
            }

            @Override
            public void onClosed(boolean wasConnected) {
                onTransportClosed(wasConnected);
            }
        });
        transport = t;
        if (old != null) {
            old.close();
        }
        return SdpAnswer.answer(offer, t.port());
    }

    // region transport

    private void onTransportConnected() {
        synchronized (this) {
            connections++;
            notifyAll();
        }
        server.log("[cloud " + userId + "] connected");
        startMedia();
    }

    private void onTransportClosed(boolean wasConnected) {
        server.log("[cloud " + userId + "] connection closed (connected=" + wasConnected + ")");
        synchronized (this) {
            if (media != null && transport != null && !transport.isConnected()) {
                media.shutdownNow();
                media = null;
            }
            notifyAll();
        }
    }

    private void onTransportFrame(Transport.Frame frame) {
        if (!frame.isData()) {
            if (frame.kind == Transport.Frame.VIDEO) {
                synchronized (this) {
                    lastVideoSize = new int[]{frame.width(), frame.height()};
                    notifyAll();
                }
            } else if (frame.kind == Transport.Frame.AUDIO) {
                synchronized (this) {
                    audioChunks++;
                }
            }
            server.log("[cloud " + userId + "] media " + frame);
            return;
        }
        String text = frame.isBinary() ? new String(frame.payload, StandardCharsets.ISO_8859_1) : frame.text();
        Message message = new Message(frame.label, text, frame.isBinary());
        synchronized (this) {
            received.add(message);
            notifyAll();
        }
        switch (frame.label) {
            case "hb":
                onHeartbeat(text);
                break;
            case "km":
                onInput(text);
                break;
            case "ack":
                onAck(text);
                break;
            case "cd":
                server.log("[cloud " + userId + "] cursor " + text);
                break;
            default:
                if (frame.label.startsWith("custom_trans_")) {
                    server.log("[cloud " + userId + "] custom " + frame.label + " " + frame.payload.length + " bytes");
                    // The cloud app at that port echoes what it gets.
                    send(Transport.Frame.data(frame.label, frame.payload, frame.isBinary()));
                } else {
                    server.log("[cloud " + userId + "] business " + frame.label + " " + text);
                }
                break;
        }
    }

    private void onHeartbeat(String text) {
        JsonObject hb = parseObject(text);
        if (hb == null || !hb.has("timestamp")) {
            server.log("[cloud " + userId + "] bad heartbeat " + text);
            return;
        }
        JsonObject reply = new JsonObject();
        reply.add("timestamp", hb.get("timestamp"));
        reply.addProperty("token", token);
        sendText("hb", reply.toString());
    }

    private void onInput(String text) {
        JsonObject event = parseObject(text);
        String type = event == null ? null : string(event, "type");
        if ("xr_hmd_pose".equals(type)) {
            server.log("[cloud " + userId + "] pose " + text);
            return;
        }
        server.log("[cloud " + userId + "] input " + text);
        // VK_CAPITAL (0x14) pressed toggles caps lock.
        if ("keyboard".equals(type) && event.has("key") && event.get("key").getAsInt() == 0x14
                && event.has("down") && event.get("down").getAsBoolean()) {
            synchronized (this) {
                capsLock = !capsLock;
            }
        }
    }

    private void onAck(String text) {
        JsonObject request = parseObject(text);
        JsonObject data = request == null ? null : object(request, "data");
        if (data == null) {
            server.log("[cloud " + userId + "] bad ack request " + text);
            return;
        }
        String type = string(data, "type");
        server.log("[cloud " + userId + "] request " + data);
        JsonObject reply = new JsonObject();
        int code = 0;
        boolean pushSeats = false;
        if (type == null) {
            code = 1;
        } else {
            switch (type) {
                case "capslock_state":
                    synchronized (this) {
                        reply.addProperty("caps_lock", capsLock);
                    }
                    break;
                case "reset_capslock":
                    synchronized (this) {
                        capsLock = false;
                    }
                    break;
                case "res_mode":
                    for (String key : new String[]{"fps", "min_bitrate", "max_bitrate", "unit"}) {
                        if (data.has(key)) {
                            reply.add(key, data.get(key));
                        }
                    }
                    break;
                case "change_seat":
                    code = changeSeat(string(data, "user_id"), string(data, "role"), integer(data, "seat_index"));
                    pushSeats = code == 0;
                    break;
                case "apply_seat_change":
                    code = applySeatChange(data);
                    break;
                case "mic_status":
                    code = setMic(string(data, "user_id"), integer(data, "mic_status"));
                    pushSeats = code == 0;
                    break;
                case "sync_seats":
                    pushSeats = true;
                    break;
                case "user_sdk_update":
                    // The client's renegotiation offer: the answer goes back as a push.
                    try {
                        JsonObject answer = new JsonObject();
                        answer.addProperty("type", "user_sdk_update");
                        answer.addProperty("sdp", SdpAnswer.answer(string(data, "sdp"), currentPort()));
                        sendAck(request.get("seq"), answer);
                    } catch (RuntimeException e) {
                        server.log("[cloud " + userId + "] cannot answer " + e);
                    }
                    return;
                case "user_update":
                    // The client's answer to a cloud offer: nothing to reply.
                    return;
                default:
                    break;
            }
        }
        reply.addProperty("code", code);
        sendAck(request.get("seq"), reply);
        if (pushSeats) {
            pushAck(seatsJson());
        }
    }

    // endregion

    // region room

    private synchronized int changeSeat(String target, String role, int seat) {
        if (!userId.equals(hostUserId)) {
            return 1002;
        }
        int[] entry = seats.get(target);
        if (entry == null) {
            return 1004;
        }
        if (!"player".equals(role) && !"viewer".equals(role)) {
            return 1003;
        }
        if (seat < 0 || ("player".equals(role) && seat >= maxPlayer)) {
            return 1001;
        }
        entry[0] = "player".equals(role) ? 1 : 0;
        entry[1] = seat;
        return 0;
    }

    private int applySeatChange(JsonObject data) {
        synchronized (this) {
            if (userId.equals(hostUserId)) {
                return 1007;
            }
        }
        // Handed on to the host's session as it is.
        data.addProperty("type", "submit_seat_change");
        server.log("[cloud " + userId + "] seat change request to host " + hostUserId + ": " + data);
        CloudInstance host = server.instance(hostUserId);
        if (host != null) {
            host.pushAck(data);
        }
        return 0;
    }

    private synchronized int setMic(String target, int mic) {
        if (!userId.equals(hostUserId) && !userId.equals(target)) {
            return 1002;
        }
        int[] entry = seats.get(target);
        if (entry == null) {
            return 1004;
        }
        entry[2] = mic;
        return 0;
    }

    private synchronized JsonObject seatsJson() {
        JsonArray players = new JsonArray();
        JsonArray viewers = new JsonArray();
        for (Map.Entry<String, int[]> e : seats.entrySet()) {
            JsonObject user = new JsonObject();
            user.addProperty("name", e.getKey());
            user.addProperty("seat_index", e.getValue()[1]);
            user.addProperty("mic_status", e.getValue()[2]);
            (e.getValue()[0] == 1 ? players : viewers).add(user);
        }
        JsonObject sync = new JsonObject();
        sync.addProperty("type", "sync_seats");
        sync.add("players", players);
        sync.add("viewers", viewers);
        sync.addProperty("max_player", maxPlayer);
        sync.addProperty("player_left", maxPlayer - players.size());
        return sync;
    }

    /** Adds another user to the room (role "player" or "viewer", mic 0..2). */
    public synchronized CloudInstance addRoomUser(String user, String role, int seat, int mic) {
        seats.put(user, new int[]{"player".equals(role) ? 1 : 0, seat, mic});
        return this;
    }

    /** Makes another user the host; the session's own user then becomes a guest. */
    public synchronized CloudInstance setHost(String user) {
        hostUserId = user;
        return this;
    }

    // endregion

    // region media

    private synchronized void startMedia() {
        if (media != null || !mediaEnabled) {
            return;
        }
        media = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "cloud-media-" + userId);
            t.setDaemon(true);
            return t;
        });
        final long start = System.nanoTime();
        // A solid colour that changes slowly, as the picture of each frame.
        media.scheduleAtFixedRate(() -> {
            long ts = System.nanoTime() - start;
            int c = (int) (ts / 1_000_000_000L) & 0xff;
            send(Transport.Frame.video(videoWidth, videoHeight, 0, ts, new byte[]{(byte) c, (byte) (255 - c), 64, (byte) 255}));
        }, 0, 100, TimeUnit.MILLISECONDS);
        // 20 ms of a 440 Hz stereo tone, five times a second.
        media.scheduleAtFixedRate(() -> send(Transport.Frame.audio(48000, 2, tone(48000, 2, 20))), 50, 200, TimeUnit.MILLISECONDS);
    }

    private static byte[] tone(int rate, int channels, int ms) {
        int samples = rate * ms / 1000;
        byte[] pcm = new byte[samples * channels * 2];
        for (int i = 0; i < samples; i++) {
            short v = (short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000);
            for (int ch = 0; ch < channels; ch++) {
                int o = (i * channels + ch) * 2;
                pcm[o] = (byte) v;
                pcm[o + 1] = (byte) (v >> 8);
            }
        }
        return pcm;
    }

    /** Turns the video and audio stream on or off (on by default); takes effect on the next connection. */
    public synchronized CloudInstance setMediaEnabled(boolean enabled) {
        mediaEnabled = enabled;
        if (!enabled && media != null) {
            media.shutdownNow();
            media = null;
        }
        return this;
    }

    // endregion

    // region sending

    private int currentPort() {
        Transport t = transport;
        return t == null ? 0 : t.port();
    }

    private boolean send(Transport.Frame frame) {
        Transport t = transport;
        return t != null && t.send(frame);
    }

    /** Sends a text message on a data channel label. */
    public boolean sendText(String label, String text) {
        return send(Transport.Frame.text(label, text));
    }

    /** Sends bytes on a data channel label (a custom channel "custom_trans_&lt;port&gt;"). */
    public boolean sendBytes(String label, byte[] bytes) {
        return send(Transport.Frame.data(label, bytes, true));
    }

    private void sendAck(JsonElement seq, JsonObject data) {
        JsonObject ack = new JsonObject();
        if (seq != null) {
            ack.add("seq", seq);
        }
        ack.add("data", data);
        sendText("ack", ack.toString());
    }

    /** Pushes {"data":data} on "ack", e.g. cursor_state or sync_seats. */
    public boolean pushAck(JsonObject data) {
        JsonObject ack = new JsonObject();
        ack.add("data", data);
        return sendText("ack", ack.toString());
    }

    /** Pushes {"type":type,"data":data} on "svr". */
    public boolean pushSvr(String type, JsonObject data) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.add("data", data);
        return sendText("svr", event.toString());
    }

    /** Pushes the desktop info of a PC instance on "km". */
    public boolean pushDesktopInfo(String cpu, String gpu, boolean cursorShowing, int left, int top, int width, int height) {
        JsonObject env = new JsonObject();
        env.addProperty("cpu", cpu);
        env.addProperty("gpu", gpu);
        env.addProperty("cursor_showing", cursorShowing);
        env.addProperty("app_window_left_offset", left);
        env.addProperty("app_window_top_offset", top);
        env.addProperty("screen_width", width);
        env.addProperty("screen_height", height);
        return sendText("km", env.toString());
    }

    /** Pushes a cursor image on "cd"; an empty imgData asks the client to use its cached image. */
    public boolean pushCursor(String imgKey, String base64Image, int hotX, int hotY) {
        JsonObject cursor = new JsonObject();
        cursor.addProperty("data_type", "mouse");
        cursor.addProperty("img_key", imgKey);
        cursor.addProperty("img_data", base64Image == null ? "" : base64Image);
        cursor.addProperty("hot_spot_x", hotX);
        cursor.addProperty("hot_spot_y", hotY);
        return sendText("cd", cursor.toString());
    }

    /** Pushes a guest's seat change request to this (host) session. */
    public boolean requestSeatChange(String user, String role, int seat) {
        JsonObject request = new JsonObject();
        request.addProperty("type", "submit_seat_change");
        request.addProperty("user_id", user);
        request.addProperty("role", role);
        request.addProperty("seat_index", seat);
        return pushAck(request);
    }

    /** Sends the room's seats ("sync_seats") on "ack". */
    public boolean pushSeats() {
        return pushAck(seatsJson());
    }

    /** The cloud ends the session: the disconnect message on "hb" (code 0 logout, 1 duplicate, 2 remote close). */
    public boolean disconnect(int code, String message) {
        JsonObject bye = new JsonObject();
        bye.addProperty("code", code);
        bye.addProperty("message", message);
        return sendText("hb", bye.toString());
    }

    /** Drops the connection, as a network loss would. */
    public void dropConnection() {
        Transport t = transport;
        if (t != null) {
            t.close();
        }
    }

    // endregion

    // region observation

    /** Whether the client's transport is connected now. */
    public boolean isConnected() {
        Transport t = transport;
        return t != null && t.isConnected();
    }

    /** How many times a client transport connected (1 after start, 2 after one reconnect, ...). */
    public synchronized int connections() {
        return connections;
    }

    /** Waits until the client transport has connected n times in all. */
    public synchronized boolean awaitConnections(int n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (connections < n) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** Width and height of the last video frame the client sent (its camera), or null. */
    public synchronized int[] lastVideoSize() {
        return lastVideoSize;
    }

    /** How many audio chunks the client sent (its microphone). */
    public synchronized int audioChunks() {
        return audioChunks;
    }

    /** All messages received on a label so far, oldest first. */
    public synchronized List<Message> messages(String label) {
        List<Message> out = new ArrayList<>();
        for (Message m : received) {
            if (m.label.equals(label)) {
                out.add(m);
            }
        }
        return out;
    }

    /**
     * Waits for a message on a label whose "type" (for "ack": its data's type) equals type, or any
     * message when type is null; returns it as JSON (the whole message), or null on timeout.
     */
    public JsonObject awaitMessage(String label, String type, long timeoutMs) throws InterruptedException {
        Message m = await(label, type, timeoutMs);
        return m == null ? null : m.json();
    }

    /** Like {@link #awaitMessage}, returning the message itself. */
    public synchronized Message await(String label, String type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Message m : received) {
                if (m.label.equals(label) && (type == null || type.equals(typeOf(m)))) {
                    return m;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    private static String typeOf(Message m) {
        JsonObject json = m.json();
        if (json == null) {
            return null;
        }
        if (m.label.equals("ack")) {
            json = object(json, "data");
        }
        return json == null ? null : string(json, "type");
    }

    // endregion

    // region json

    static JsonObject parseObject(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject object(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static int integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? -1 : e.getAsInt();
    }

    // endregion

    /** Stops sending and closes the connection. */
    synchronized void close() {
        if (media != null) {
            media.shutdownNow();
            media = null;
        }
        if (transport != null) {
            transport.close();
        }
    }
}
