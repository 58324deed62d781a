/*
 * Stand-in for org.twebrtc.AudioTrack of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1.0;

    AudioTrack(String id) {
        super(id);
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
