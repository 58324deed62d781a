/*
 * Stand-in for org.twebrtc.DataChannel of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

import java.nio.ByteBuffer;

/** A channel over the stand-in's transport; OPEN once the peers are connected. */
public class DataChannel {
    public static class Init {
        public Init() {
        }
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING, OPEN, CLOSED
    }

    private final PeerConnection owner;
    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection owner, String label) {
        this.owner = owner;
        this.label = label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    /** Hands a copy of the remaining bytes to the peer; false when not OPEN. */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        ByteBuffer d = buffer.data.duplicate();
        byte[] bytes = new byte[d.remaining()];
        d.get(bytes);
        return owner.sendData(label, bytes, buffer.binary);
    }

    public void dispose() {
        observer = null;
        state = State.CLOSED;
        owner.removeChannel(this);
    }

    /** Changes the state and tells the observer, on the stand-in's thread. */
    void changeState(State newState) {
        if (state == newState || state == State.CLOSED) {
            return;
        }
        state = newState;
        Observer o = observer;
        if (o != null) {
            o.onStateChange();
        }
    }

    void deliver(byte[] bytes, boolean binary) {
        Observer o = observer;
        if (o != null && state == State.OPEN) {
            o.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
        }
    }
}
