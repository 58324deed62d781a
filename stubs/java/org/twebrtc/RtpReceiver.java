/*
 * Stand-in for org.twebrtc.RtpReceiver of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

public class RtpReceiver {
    public interface Observer {
        void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType);
    }

    private final String id;
    private volatile MediaStreamTrack track;
    private volatile Observer observer;
    private boolean firstPacketSeen;

    RtpReceiver(String id, MediaStreamTrack track) {
        this.id = id;
        this.track = track;
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }

    void setTrack(MediaStreamTrack track) {
        this.track = track;
    }

    public void SetObserver(Observer observer) {
        this.observer = observer;
    }

    /** Called on the stand-in's thread for each packet; tells the observer about the first. */
    void onPacket(MediaStreamTrack.MediaType mediaType) {
        Observer o;
        synchronized (this) {
            if (firstPacketSeen) {
                return;
            }
            o = observer;
            if (o == null) {
                return;
            }
            firstPacketSeen = true;
        }
        o.onFirstPacketReceived(mediaType);
    }
}
