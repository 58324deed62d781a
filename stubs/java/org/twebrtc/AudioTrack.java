/*
 * Stand-in for org.twebrtc.AudioTrack of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1.0;
    /** The factory that made this local track (null for a received one), told when it is turned on or off. */
    private final PeerConnectionFactory factory;

    AudioTrack(String id) {
        this(id, null);
    }

    AudioTrack(String id, PeerConnectionFactory factory) {
        super(id);
        this.factory = factory;
    }

    @Override
    public boolean setEnabled(boolean enable) {
        boolean set = super.setEnabled(enable);
        if (factory != null) {
            factory.updateRecording();
        }
        return set;
    }

    @Override
    public String kind() {
        return "audio";
    }

    /** Gain applied to received PCM before playout (0..10, 1 = unchanged). */
    public void setVolume(double volume) {
        this.volume = volume;
    }

    double volume() {
        return volume;
    }
}
