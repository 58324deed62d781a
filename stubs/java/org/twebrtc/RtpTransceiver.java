/*
 * Stand-in for org.twebrtc.RtpTransceiver of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

public class RtpTransceiver {
    final MediaStreamTrack.MediaType mediaType;
    private final String mid;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    /** The direction this side asks for: sendrecv, sendonly, recvonly or inactive. */
    volatile String direction;
    /** The track id that the last description this side made names in the section's msid. */
    volatile String negotiatedTrack;
    /** True once onTrack has been reported for the remote side's sending. */
    boolean trackAnnounced;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, String mid, RtpSender sender,
                   RtpReceiver receiver, String direction) {
        this.mediaType = mediaType;
        this.mid = mid;
        this.sender = sender;
        this.receiver = receiver;
        this.direction = direction;
    }

    public String getMid() {
        return mid;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    boolean sends() {
        return "sendrecv".equals(direction) || "sendonly".equals(direction);
    }
}
