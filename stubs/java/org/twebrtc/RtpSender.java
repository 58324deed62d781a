/*
 * Stand-in for org.twebrtc.RtpSender of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Sends the frames of its video track over the transport; a local audio track's are recorded by the factory's audio module. */
public class RtpSender {
    private final PeerConnection owner;
    private final String id;
    private volatile MediaStreamTrack track;
    private RtpParameters parameters =
            new RtpParameters(new ArrayList<>(Collections.singletonList(new RtpParameters.Encoding())));
    List<String> streamIds = Collections.emptyList();
    private final VideoSink toPeer = new VideoSink() {
        @Override
        public void onFrame(VideoFrame frame) {
            owner.sendVideo(RtpSender.this, frame);
        }
    };

    RtpSender(PeerConnection owner, String id) {
        this.owner = owner;
        this.id = id;
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public boolean setTrack(MediaStreamTrack newTrack, boolean takeOwnership) {
        MediaStreamTrack old = track;
        if (old instanceof VideoTrack) {
            ((VideoTrack) old).removeSink(toPeer);
        }
        track = newTrack;
        if (newTrack instanceof VideoTrack) {
            ((VideoTrack) newTrack).addSink(toPeer);
        }
        if (newTrack != old) {
            owner.needNegotiation();
            owner.factory.updateRecording();
        }
        return true;
    }

    public synchronized RtpParameters getParameters() {
        return parameters.copy();
    }

    public synchronized boolean setParameters(RtpParameters newParameters) {
        if (newParameters == null || newParameters.encodings.size() != parameters.encodings.size()) {
            return false;
        }
        parameters = newParameters.copy();
        return true;
    }
}
