/*
 * PeerConnection observer that only writes each event to the debug log and keeps no state. Every
 * callback builds one message from its arguments and logs it under one tag. describeTracks formats
 * the track lists for stream removal, and the track callbacks cope with a receiver that has no
 * track.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import com.tencent.component.utils.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.twebrtc.DataChannel;
import org.twebrtc.IceCandidate;
import org.twebrtc.MediaStream;
import org.twebrtc.MediaStreamTrack;
import org.twebrtc.PeerConnection;
import org.twebrtc.RtpReceiver;
import org.twebrtc.RtpTransceiver;

public class PeerConnectionLogger implements PeerConnection.Observer {

    private static final String TAG = "PeerConnectionObserver";

    /**
     * Example output for two tracks: "size:2,[id:a kind:video],[id:b kind:audio]"; an empty list
     * gives "size:0".
     */
    private static String describeTracks(List<? extends MediaStreamTrack> tracks) {
        StringBuilder sb = new StringBuilder();
        sb.append("size:").append(tracks.size());
        for (int i = 0; i < tracks.size(); i++) {
            sb.append(",");
            MediaStreamTrack track = tracks.get(i);
            sb.append(String.format(Locale.ENGLISH, "[id:%s kind:%s]", track.id(), track.kind()));
        }
        return sb.toString();
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        LogUtils.d(TAG, "onSignalingChange() " + signalingState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        LogUtils.d(TAG, "onIceConnectionChange() " + iceConnectionState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        LogUtils.d(TAG, "onIceConnectionReceivingChange() " + b);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        LogUtils.d(TAG, "onIceGatheringChange() " + iceGatheringState);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        LogUtils.d(TAG, "onIceCandidate() " + iceCandidate);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        // Arrays.toString prints each candidate's toString, and prints "null" for a null array.
        LogUtils.d(TAG, "onIceCandidatesRemoved() " + Arrays.toString(iceCandidates));
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        // Prints the track lists with their own toString, unlike onRemoveStream, which uses
        // describeTracks.
        LogUtils.d(TAG, "onAddStream() " + mediaStream.videoTracks + " " + mediaStream.audioTracks);
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        // The parts are joined without separators, so the text reads like "onRemoveStream()video
        // size:1,[...]audio size:0".
        LogUtils.d(TAG, "onRemoveStream()"
                + "video " + describeTracks(mediaStream.videoTracks)
                + "audio " + describeTracks(mediaStream.audioTracks));
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        // Only the channel label is logged.
        LogUtils.d(TAG, "onDataChannel() " + ("label:" + dataChannel.label()));
    }

    @Override
    public void onRenegotiationNeeded() {
        LogUtils.d(TAG, "onRenegotiationNeeded");
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        LogUtils.d(TAG, "onConnectionChange() " + newState);
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        // The receiver's track may be null, in which case its kind and id are left out of the
        // message.
        MediaStreamTrack track = rtpReceiver.track();
        String trackDescription = "";
        if (track != null) {
            trackDescription = " track.kind:" + track.kind()
                    + " track.id:" + track.id();
        }
        LogUtils.d(TAG, "onAddTrack() "
                + "receiver.id:" + rtpReceiver.id()
                + " streams.size:" + mediaStreams.length
                + trackDescription);
    }

    @Override
    public void onTrack(RtpTransceiver transceiver) {
        // A null receiver track is printed as "null" instead of its kind and id.
        MediaStreamTrack track = transceiver.getReceiver().track();
        LogUtils.d(TAG, "onTrack() "
                + "transceiver.getMid:" + transceiver.getMid()
                + " receiver.id:" + transceiver.getReceiver().id()
                + " track:" + ((track == null) ? "null" : (track.kind() + " id:" + track.id()))
        );
    }
}
