package com.tencent.tcr.sdk.plugin.webrtc;

import java.nio.ByteBuffer;

import org.twebrtc.VideoObserver;

/**
 * Hands the SEI payloads of the decoded video to the session. It runs on the decoder thread and
 * is not posted to the client's executor.
 */
class SeiVideoObserver implements VideoObserver {

    private final PeerConnectionClient.PeerConnectionEvents events;

    SeiVideoObserver(PeerConnectionClient.PeerConnectionEvents events) {
        this.events = events;
    }

    @Override
    public void onSEIReceived(ByteBuffer sei) {
        if (events != null) {
            events.onSEIReceived(sei);
        }
    }
}
