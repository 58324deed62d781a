/*
 * Stand-in for the WebRTC fork org.twebrtc (stubs/, see README): not a class of the library. One
 * TCP connection on loopback stands in for ICE, DTLS, SCTP and RTP.
 */
package org.twebrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The link between two stand-in peers, and the framing both sides speak. A server-side peer can use
 * it directly, without the PeerConnection stand-in.
 *
 * <p>Who listens, who connects: the answering side calls {@link #listen(Listener)} and writes
 * {@link #candidateLine(int)} with {@link #port()} into every m-section of its answer; the offering
 * side, given that answer, finds the address with {@link #candidateAddress(String)} and calls
 * {@link #connect(String, int, Listener)}. One connection per Transport.
 *
 * <p>Events come on the transport's own thread: {@link Listener#onConnected()} once,
 * {@link Listener#onFrame(Frame)} for each frame read, {@link Listener#onClosed(boolean)} once when
 * the socket closes, fails to connect, or {@link #close()} is called. {@link #send(Frame)} may be
 * called from any thread and returns false when not connected. {@link #setLatency(long)} delays
 * what this side sends from then on, as a long link would (a test's stand-in for distance).
 *
 * <p>One frame on the wire (big-endian, as java.io.DataOutputStream writes it):
 * <pre>
 *   byte  kind     {@link Frame#TEXT} 1, {@link Frame#BINARY} 2 (a data-channel message, text or binary),
 *                  {@link Frame#VIDEO} 3, {@link Frame#AUDIO} 4, {@link Frame#PING} 5, {@link Frame#PONG} 6
 *   UTF   label    writeUTF: u16 byte count, then the label; a data channel's label, "" for media
 *   int   length   byte count of the payload
 *   bytes payload  TEXT/BINARY: the message;
 *                  VIDEO: int width, int height, int rotation (0/90/180/270), long timestampNs, then
 *                         the picture (any few bytes, e.g. one RGBA colour for a solid frame);
 *                  AUDIO: int sampleRate, int channels, then 16-bit little-endian PCM;
 *                  PING: long, the sender's System.nanoTime(); PONG: the bytes of the PING it answers.
 * </pre>
 * The receiving Transport answers each PING with a PONG at once, on its own thread, and hands it to
 * no listener; a PONG goes to the listener, which can tell the round-trip time from it.
 * A data channel needs no set-up frame: the first message on a label that the receiving
 * PeerConnection doesn't know makes it a remote channel (onDataChannel).
 */
public final class Transport {
    /** Transport events, called on the transport's own thread. */
    public interface Listener {
        void onConnected();

        void onFrame(Frame frame);

        /** @param wasConnected false when the connection was never made */
        void onClosed(boolean wasConnected);
    }

    /** One frame; see the class comment for the layout. */
    public static final class Frame {
        public static final byte TEXT = 1;
        public static final byte BINARY = 2;
        public static final byte VIDEO = 3;
        public static final byte AUDIO = 4;
        public static final byte PING = 5;
        public static final byte PONG = 6;
        private static final int VIDEO_HEADER = 4 + 4 + 4 + 8;
        private static final int AUDIO_HEADER = 4 + 4;

        public final byte kind;
        public final String label;
        public final byte[] payload;

        public Frame(byte kind, String label, byte[] payload) {
            this.kind = kind;
            this.label = label == null ? "" : label;
            this.payload = payload;
        }

        public static Frame text(String label, String text) {
            return new Frame(TEXT, label, text.getBytes(StandardCharsets.UTF_8));
        }

        public static Frame data(String label, byte[] bytes, boolean binary) {
            return new Frame(binary ? BINARY : TEXT, label, bytes);
        }

        public static Frame video(int width, int height, int rotation, long timestampNs,
                                  byte[] picture) {
            ByteBuffer b = ByteBuffer.allocate(VIDEO_HEADER + picture.length);
            b.putInt(width).putInt(height).putInt(rotation).putLong(timestampNs).put(picture);
            return new Frame(VIDEO, "", b.array());
        }

        public static Frame audio(int sampleRate, int channels, byte[] pcm16le) {
            ByteBuffer b = ByteBuffer.allocate(AUDIO_HEADER + pcm16le.length);
            b.putInt(sampleRate).putInt(channels).put(pcm16le);
            return new Frame(AUDIO, "", b.array());
        }

        public static Frame ping(long nanoTime) {
            return new Frame(PING, "", ByteBuffer.allocate(8).putLong(nanoTime).array());
        }

        public boolean isData() {
            return kind == TEXT || kind == BINARY;
        }

        public boolean isBinary() {
            return kind == BINARY;
        }

        /** The message of a TEXT frame. */
        public String text() {
            return new String(payload, StandardCharsets.UTF_8);
        }

        public int width() {
            return ByteBuffer.wrap(payload).getInt(0);
        }

        public int height() {
            return ByteBuffer.wrap(payload).getInt(4);
        }

        public int rotation() {
            return ByteBuffer.wrap(payload).getInt(8);
        }

        public long timestampNs() {
            return ByteBuffer.wrap(payload).getLong(12);
        }

        /** The picture bytes of a VIDEO frame. */
        public byte[] picture() {
            return copy(VIDEO_HEADER);
        }

        public int sampleRate() {
            return ByteBuffer.wrap(payload).getInt(0);
        }

        public int channels() {
            return ByteBuffer.wrap(payload).getInt(4);
        }

        /** The PCM bytes (16-bit little-endian) of an AUDIO frame. */
        public byte[] pcm() {
            return copy(AUDIO_HEADER);
        }

        private byte[] copy(int from) {
            byte[] out = new byte[payload.length - from];
            System.arraycopy(payload, from, out, 0, out.length);
            return out;
        }

        @Override
        public String toString() {
            return "Frame{kind=" + kind + ", label=" + label + ", bytes=" + payload.length + "}";
        }
    }

    /** Largest payload accepted from the wire. */
    private static final int MAX_PAYLOAD = 16 << 20;
    private static final Pattern CANDIDATE =
            Pattern.compile("a=candidate:\\S+ \\d+ tcp \\d+ (\\S+) (\\d+) typ host");

    private final Listener listener;
    private final ServerSocket serverSocket;
    private volatile Socket socket;
    private DataOutputStream out;
    private volatile boolean connected;
    private volatile boolean closed;
    private boolean closeReported;
    private volatile long latencyMs;
    private ScheduledExecutorService delayed;

    private Transport(Listener listener, ServerSocket serverSocket) {
        this.listener = listener;
        this.serverSocket = serverSocket;
    }

    /** The line that tells the offering side where to connect. */
    public static String candidateLine(int port) {
        return "a=candidate:1 1 tcp 1 127.0.0.1 " + port + " typ host";
    }

    /** The address of the first tcp host candidate in an SDP, or null if it has none. */
    public static InetSocketAddress candidateAddress(String sdp) {
        Matcher m = CANDIDATE.matcher(sdp);
        if (!m.find()) {
            return null;
        }
        return InetSocketAddress.createUnresolved(m.group(1), Integer.parseInt(m.group(2)));
    }

    /** Opens a loopback port and accepts one connection on the transport's own thread. */
    public static Transport listen(Listener listener) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final Transport t = new Transport(listener, server);
        start("Transport-listen-" + server.getLocalPort(), () -> {
            try {
                Socket s = server.accept();
                t.run(s);
            } catch (IOException e) {
                t.finish();
            } finally {
                closeQuietly(server);
            }
        });
        return t;
    }

    /** Connects on the transport's own thread. */
    public static Transport connect(String host, int port, Listener listener) {
        final Transport t = new Transport(listener, null);
        start("Transport-connect-" + port, () -> {
            try {
                Socket s = new Socket();
                t.socket = s;
                s.connect(new InetSocketAddress(host, port), 5000);
                t.run(s);
            } catch (IOException e) {
                t.finish();
            }
        });
        return t;
    }

    /** The listening port (answering side), or -1. */
    public int port() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    public boolean isConnected() {
        return connected && !closed;
    }

    /** Each frame sent from now on leaves ms later, in order. */
    public synchronized void setLatency(long ms) {
        if (delayed == null) {
            delayed = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Transport-latency");
                t.setDaemon(true);
                return t;
            });
        }
        latencyMs = ms;
    }

    public boolean send(Frame frame) {
        ScheduledExecutorService later;
        synchronized (this) {
            later = delayed;
        }
        if (later == null) {
            return write(frame);
        }
        try {
            later.schedule(() -> write(frame), latencyMs, TimeUnit.MILLISECONDS);
            return isConnected();
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    private boolean write(Frame frame) {
        DataOutputStream o;
        synchronized (this) {
            o = out;
        }
        if (o == null || closed) {
            return false;
        }
        try {
            synchronized (o) {
                o.writeByte(frame.kind);
                o.writeUTF(frame.label);
                o.writeInt(frame.payload.length);
                o.write(frame.payload);
                o.flush();
            }
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    /** Closes the link; the listener gets onClosed once, on the transport's thread. */
    public void close() {
        closed = true;
        closeQuietly(serverSocket);
        closeQuietly(socket);
    }

    private void run(Socket s) throws IOException {
        socket = s;
        if (closed) {
            closeQuietly(s);
            finish();
            return;
        }
        s.setTcpNoDelay(true);
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        synchronized (this) {
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        }
        connected = true;
        listener.onConnected();
        try {
            while (!closed) {
                byte kind = in.readByte();
                String label = in.readUTF();
                int length = in.readInt();
                if (length < 0 || length > MAX_PAYLOAD) {
                    throw new IOException("bad frame length " + length);
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                if (kind == Frame.PING) {
                    send(new Frame(Frame.PONG, label, payload));
                    continue;
                }
                listener.onFrame(new Frame(kind, label, payload));
            }
        } catch (IOException e) {
            // The peer closed the socket, or close() did.
        } finally {
            closeQuietly(s);
            finish();
        }
    }

    private void finish() {
        synchronized (this) {
            if (closeReported) {
                return;
            }
            closeReported = true;
            if (delayed != null) {
                delayed.shutdownNow();
            }
        }
        closed = true;
        listener.onClosed(connected);
    }

    private static void start(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }
}
