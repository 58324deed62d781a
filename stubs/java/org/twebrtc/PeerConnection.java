/*
 * Stand-in for org.twebrtc.PeerConnection of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Offer/answer over plain SDP, with a {@link Transport} on loopback in place of ICE, DTLS, SCTP
 * and RTP: the answering side listens and names its port in its answer, the offering side
 * connects on setRemoteDescription of that answer. Every observer and SDP callback comes on this
 * connection's own thread, never from inside the call that causes it.
 */
public class PeerConnection {
    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum PeerConnectionState {
        NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED
    }

    public enum SignalingState {
        /**
         * Lacks the HAVE_LOCAL_PRANSWER and HAVE_REMOTE_PRANSWER states of WebRTC's
         * SignalingState, so no provisional answer can be represented in this stub.
         */
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED
    }

    public enum BundlePolicy {
        /**
         * Has no MAXCOMPAT value, unlike WebRTC's BundlePolicy; this stub never reads the policy.
         */
        BALANCED, MAXBUNDLE
    }

    public enum SdpSemantics {
        PLAN_B, UNIFIED_PLAN
    }

    public enum TcpCandidatePolicy {
        ENABLED, DISABLED
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onConnectionChange(PeerConnectionState newState) {
        }

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    /**
     * Carries no data and cannot be constructed in this stub, whereas WebRTC's IceServer holds
     * urls, username and password and is made through IceServer.builder.
     */
    public static class IceServer {
        private IceServer() {
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public int audioJitterBufferMaxPackets = 50;
        public boolean audioJitterBufferFastAccelerate;
        public Integer iceUnwritableTimeMs;
        public Integer iceUnwritableMinChecks;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public Boolean enableDtlsSrtp;
        public boolean enableCpuOveruseDetection = true;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final String TAG = "PeerConnection(stand-in)";
    private static final long NEGOTIATION_DELAY_MS = 50;
    /** How often the link is pinged for its round-trip time, as ICE checks a pair. */
    private static final long PING_INTERVAL_MS = 500;
    private static final SecureRandom RANDOM = new SecureRandom();

    final PeerConnectionFactory factory;
    private final Observer observer;
    private final Worker worker = new Worker("PeerConnection-signaling");
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final Map<String, DataChannel> channels = new ConcurrentHashMap<>();
    private final AtomicBoolean negotiationPending = new AtomicBoolean();
    private boolean negotiationDeferred;
    /** Told and not yet answered by a createOffer: no second onRenegotiationNeeded meanwhile. */
    private boolean negotiationAnnounced;
    private int coveredTransceivers;
    private boolean coveredApplication;
    private final long sessionId = Math.abs(RANDOM.nextLong() >> 2);
    private final String ufrag = randomText(4);
    private final String pwd = randomText(22);
    private final String fingerprint = randomFingerprint();
    private volatile boolean disposed;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private int sdpVersion = 1;
    private int midCounter;
    private String applicationMid;
    private boolean gathered;
    private volatile Transport transport;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private VideoDecoder decoder;
    private final Counters counters = new Counters();

    /** What the stand-in counts, read by getStats. */
    private static final class Counters {
        long bytesSent;
        long bytesReceived;
        /** The sent counts at the last legacy stats, and when; the highest rate the link carried since. */
        long bweAtNs = System.nanoTime();
        long bweBytesSent;
        long bweVideoBytesSent;
        long bwePeakBitrate;
        long videoPacketsSent;
        long videoBytesSent;
        long videoPacketsReceived;
        long videoBytesReceived;
        long framesReceived;
        long framesDecoded;
        long frameWidth;
        long frameHeight;
        long audioPacketsReceived;
        long audioBytesReceived;
        long audioPacketsSent;
        long audioBytesSent;
        long pingsSent;
        long pongsReceived;
        long roundTripNs;
        long totalRoundTripNs;
        /** When each frame of the last second was received and decoded (ms), for the frame rates. */
        final ArrayDeque<Long> receivedAt = new ArrayDeque<>();
        final ArrayDeque<Long> decodedAt = new ArrayDeque<>();

        /** Frames received or decoded in the second before now. */
        static int frameRate(ArrayDeque<Long> at, long now) {
            while (!at.isEmpty() && at.peekFirst() <= now - 1000) {
                at.pollFirst();
            }
            return at.size();
        }
    }

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    /**
     * Stand-in only, for a peer that uses this class on the server side: the link to the other
     * peer (null before the answer is made or applied), to send video and audio frames on.
     */
    public Transport transport() {
        return transport;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType) {
        RtpTransceiver t = newTransceiver(mediaType, String.valueOf(nextMid()), "sendrecv");
        needNegotiation();
        return t;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        MediaStreamTrack.MediaType type = track instanceof VideoTrack
                ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
        RtpTransceiver target = null;
        for (RtpTransceiver t : transceivers) {
            if (t.mediaType == type && t.getSender().track() == null) {
                target = t;
                break;
            }
        }
        if (target == null) {
            target = newTransceiver(type, String.valueOf(nextMid()), "sendrecv");
            needNegotiation();
        } else if (!target.sends()) {
            target.direction = "sendrecv";
            needNegotiation();
        }
        target.getSender().streamIds = new ArrayList<>(streamIds);
        target.getSender().setTrack(track, false);
        return target.getSender();
    }

    public List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver t : transceivers) {
            senders.add(t.getSender());
        }
        return senders;
    }

    /**
     * Ignores init here, where WebRTC applies its ordering, reliability, id and negotiated
     * settings. Channels are keyed by label, so a second channel with the same label replaces the
     * first in the map, although WebRTC allows several channels to share a label.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        final DataChannel channel = new DataChannel(this, label);
        channels.put(label, channel);
        Transport link = transport;
        if (link != null && link.isConnected()) {
            // Opens shortly after the caller had time to register its observer.
            worker.postDelayed(() -> channel.changeState(DataChannel.State.OPEN), 20);
        }
        needNegotiation();
        return channel;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        worker.post(() -> {
            if (signalingState != SignalingState.STABLE
                    && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                sdpObserver.onCreateFailure("CreateOffer called in state " + signalingState);
                return;
            }
            addReceiveOnly(constraints, "OfferToReceiveVideo", MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
            addReceiveOnly(constraints, "OfferToReceiveAudio", MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
            List<SdpText.Section> sections = new ArrayList<>();
            for (RtpTransceiver t : transceivers) {
                SdpText.Section s = mediaSection(t);
                t.negotiatedTrack = s.msidTrack;
                s.codecs.addAll(localCodecs(t.mediaType));
                s.direction = t.direction;
                sections.add(s);
            }
            boolean application;
            synchronized (this) {
                application = !channels.isEmpty() || coveredApplication;
            }
            if (application) {
                SdpText.Section s = new SdpText.Section();
                s.kind = "application";
                synchronized (this) {
                    if (applicationMid == null) {
                        applicationMid = String.valueOf(nextMid());
                    }
                    s.mid = applicationMid;
                }
                sections.add(s);
            }
            sections.sort((a, b) -> Integer.compare(midOrder(a), midOrder(b)));
            cover(sections);
            negotiationAnnounced = false;
            String sdp = SdpText.write(sessionId, sdpVersion++, sections, "actpass", ufrag, pwd,
                    fingerprint, null);
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        worker.post(() -> {
            SessionDescription remote = remoteDescription;
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER || remote == null) {
                sdpObserver.onCreateFailure("CreateAnswer called in state " + signalingState);
                return;
            }
            if (transport == null) {
                try {
                    transport = Transport.listen(new Link());
                } catch (IOException e) {
                    sdpObserver.onCreateFailure("cannot listen on loopback: " + e.getMessage());
                    return;
                }
            }
            List<SdpText.Section> sections = new ArrayList<>();
            for (SdpText.Section offered : SdpText.parse(remote.description)) {
                SdpText.Section s = new SdpText.Section();
                s.kind = offered.kind;
                s.mid = offered.mid;
                if (!"application".equals(offered.kind)) {
                    RtpTransceiver t = transceiverByMid(offered.mid);
                    s.codecs.addAll(commonCodecs(offered, t == null ? null : t.mediaType));
                    s.direction = answerDirection(offered.direction, t);
                    if (t != null && t.sends()) {
                        SdpText.Section local = mediaSection(t);
                        t.negotiatedTrack = local.msidTrack;
                        s.msidStream = local.msidStream;
                        s.msidTrack = local.msidTrack;
                    }
                    if (s.codecs.isEmpty() || offered.port == 0) {
                        s.port = 0;
                        s.direction = "inactive";
                    }
                }
                sections.add(s);
            }
            // A later answer on a link this side connected (a renegotiation) names no address.
            int port = transport.port();
            String sdp = SdpText.write(sessionId, sdpVersion++, sections, "passive", ufrag, pwd,
                    fingerprint, port > 0 ? Transport.candidateLine(port) : null);
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        worker.post(() -> {
            if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=")) {
                sdpObserver.onSetFailure("SessionDescription is NULL or not SDP");
                return;
            }
            SignalingState next;
            if (sdp.type == SessionDescription.Type.OFFER
                    && (signalingState == SignalingState.STABLE
                    || signalingState == SignalingState.HAVE_LOCAL_OFFER)) {
                next = SignalingState.HAVE_LOCAL_OFFER;
            } else if (sdp.type == SessionDescription.Type.ANSWER
                    && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                next = SignalingState.STABLE;
            } else {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm()
                        + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            localDescription = sdp;
            changeSignaling(next);
            if (!gathered) {
                gathered = true;
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                InetSocketAddress own = Transport.candidateAddress(sdp.description);
                if (own != null) {
                    observer.onIceCandidate(new IceCandidate("0", 0,
                            Transport.candidateLine(own.getPort()).substring(2)));
                }
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            if (sdp.type == SessionDescription.Type.ANSWER && transport != null
                    && !transport.isConnected()) {
                connecting();
            }
            sdpObserver.onSetSuccess();
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        worker.post(() -> {
            if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=")) {
                sdpObserver.onSetFailure("SessionDescription is NULL or not SDP");
                return;
            }
            SignalingState next;
            // Accepts a remote offer only in STABLE, whereas WebRTC also accepts a new remote
            // offer in HAVE_REMOTE_OFFER and replaces the pending one.
            if (sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
                next = SignalingState.HAVE_REMOTE_OFFER;
            } else if (sdp.type == SessionDescription.Type.ANSWER
                    && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
                next = SignalingState.STABLE;
            } else {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm()
                        + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            List<SdpText.Section> sections = SdpText.parse(sdp.description);
            if (sdp.type == SessionDescription.Type.OFFER) {
                cover(sections);
                for (SdpText.Section s : sections) {
                    seeMid(s.mid);
                    if ("application".equals(s.kind)) {
                        synchronized (this) {
                            applicationMid = s.mid;
                        }
                    } else if (transceiverByMid(s.mid) == null) {
                        MediaStreamTrack.MediaType type = "video".equals(s.kind)
                                ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                                : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
                        newTransceiver(type, s.mid, "recvonly");
                    }
                }
            }
            remoteDescription = sdp;
            changeSignaling(next);
            announceTracks(sections);
            sdpObserver.onSetSuccess();
            if (sdp.type == SessionDescription.Type.ANSWER && transport == null) {
                InetSocketAddress address = Transport.candidateAddress(sdp.description);
                if (address != null) {
                    connecting();
                    Logging.d(TAG, "connecting to " + address.getHostString() + ":" + address.getPort());
                    transport = Transport.connect(address.getHostString(), address.getPort(), new Link());
                }
            }
        });
    }

    public void getStats(final RTCStatsCollectorCallback callback) {
        worker.post(() -> callback.onStatsDelivered(rtcStats()));
    }

    /**
     * Ignores track and always returns true here, whereas WebRTC limits the report to that track
     * when one is given and returns whether the native stats request was accepted.
     */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        worker.post(() -> statsObserver.onComplete(legacyStats()));
        return true;
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        worker.quit();
        signalingState = SignalingState.CLOSED;
        Transport link = transport;
        if (link != null) {
            link.close();
        }
        for (DataChannel c : channels.values()) {
            c.unregisterObserver();
            c.dispose();
        }
        synchronized (counters) {
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
        }
        factory.connectionDisposed(this);
    }

    // ---- sending, called by DataChannel and RtpSender ----

    boolean sendData(String label, byte[] bytes, boolean binary) {
        return send(Transport.Frame.data(label, bytes, binary));
    }

    void sendVideo(RtpSender sender, VideoFrame frame) {
        RtpTransceiver t = transceiverOf(sender);
        Transport link = transport;
        if (disposed || t == null || !t.sends() || link == null || !link.isConnected()) {
            return;
        }
        Transport.Frame f = Transport.Frame.video(frame.getBuffer().getWidth(),
                frame.getBuffer().getHeight(), frame.getRotation(), frame.getTimestampNs(),
                PlainBuffer.pictureOf(frame.getBuffer()));
        boolean first;
        synchronized (counters) {
            first = counters.videoPacketsSent == 0;
        }
        if (first) {
            factory.reportEncoderStarted();
        }
        if (send(f)) {
            synchronized (counters) {
                counters.videoPacketsSent++;
                counters.videoBytesSent += f.payload.length;
            }
        }
    }

    /** Whether a sender here carries an enabled local audio track (so the microphone records). */
    boolean sendsAudio() {
        for (RtpTransceiver t : transceivers) {
            MediaStreamTrack track = t.getSender().track();
            if (track instanceof AudioTrack && track.enabled()) {
                return !disposed;
            }
        }
        return false;
    }

    /** Recorded PCM goes out as audio frames from each sender whose local audio track is on. */
    void sendAudio(byte[] pcm, int sampleRate, int channels) {
        for (RtpTransceiver t : transceivers) {
            MediaStreamTrack track = t.getSender().track();
            if (track instanceof AudioTrack && track.enabled() && t.sends()) {
                Transport.Frame f = Transport.Frame.audio(sampleRate, channels, pcm);
                if (send(f)) {
                    synchronized (counters) {
                        counters.audioPacketsSent++;
                        counters.audioBytesSent += f.payload.length;
                    }
                }
            }
        }
    }

    void removeChannel(DataChannel channel) {
        channels.remove(channel.label(), channel);
    }

    private boolean send(Transport.Frame f) {
        Transport link = transport;
        if (disposed || link == null || !link.send(f)) {
            return false;
        }
        synchronized (counters) {
            counters.bytesSent += wireSize(f);
        }
        return true;
    }

    // ---- the transport's events, handled on this connection's thread ----

    private final class Link implements Transport.Listener {
        @Override
        public void onConnected() {
            worker.post(PeerConnection.this::connected);
        }

        @Override
        public void onFrame(final Transport.Frame frame) {
            worker.post(() -> received(frame));
        }

        @Override
        public void onClosed(final boolean wasConnected) {
            worker.post(() -> closed(wasConnected));
        }
    }

    private void connecting() {
        if (connectionState == PeerConnectionState.NEW) {
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            changeConnection(PeerConnectionState.CONNECTING);
        }
    }

    private void connected() {
        connecting();
        Logging.d(TAG, "connected");
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onIceConnectionReceivingChange(true);
        changeConnection(PeerConnectionState.CONNECTED);
        for (DataChannel c : channels.values()) {
            c.changeState(DataChannel.State.OPEN);
        }
        ping();
    }

    /** Pings the peer while the link is up; its transport answers at once (see {@link Transport}). */
    private void ping() {
        if (send(Transport.Frame.ping(System.nanoTime()))) {
            synchronized (counters) {
                counters.pingsSent++;
            }
            worker.postDelayed(this::ping, PING_INTERVAL_MS);
        }
    }

    private void closed(boolean wasConnected) {
        Logging.d(TAG, wasConnected ? "connection closed" : "connection failed");
        observer.onIceConnectionChange(wasConnected ? IceConnectionState.DISCONNECTED
                : IceConnectionState.FAILED);
        changeConnection(wasConnected ? PeerConnectionState.DISCONNECTED : PeerConnectionState.FAILED);
        for (DataChannel c : channels.values()) {
            c.changeState(DataChannel.State.CLOSED);
        }
    }

    private void received(Transport.Frame f) {
        if (disposed) {
            return;
        }
        synchronized (counters) {
            counters.bytesReceived += wireSize(f);
        }
        if (f.isData()) {
            DataChannel c = channels.get(f.label);
            if (c != null && c.state() == DataChannel.State.CONNECTING) {
                c.changeState(DataChannel.State.OPEN);
            }
            if (c == null) {
                c = new DataChannel(this, f.label);
                channels.put(f.label, c);
                c.changeState(DataChannel.State.OPEN);
                observer.onDataChannel(c);
            }
            c.deliver(f.payload, f.isBinary());
        } else if (f.kind == Transport.Frame.PONG) {
            long roundTrip = System.nanoTime() - ByteBuffer.wrap(f.payload).getLong(0);
            synchronized (counters) {
                counters.pongsReceived++;
                counters.roundTripNs = roundTrip;
                counters.totalRoundTripNs += roundTrip;
            }
        } else if (f.kind == Transport.Frame.VIDEO) {
            receivedVideo(f);
        } else if (f.kind == Transport.Frame.AUDIO) {
            RtpTransceiver t = announced(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
            if (t == null) {
                return;
            }
            synchronized (counters) {
                counters.audioPacketsReceived++;
                counters.audioBytesReceived += f.payload.length;
            }
            t.getReceiver().onPacket(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
            MediaStreamTrack track = t.getReceiver().track();
            if (track.enabled()) {
                factory.playout(f.pcm(), f.sampleRate(), f.channels(), ((AudioTrack) track).volume());
            }
        }
    }

    private void receivedVideo(Transport.Frame f) {
        RtpTransceiver t = announced(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
        if (t == null) {
            return;
        }
        final VideoTrack track = (VideoTrack) t.getReceiver().track();
        synchronized (counters) {
            counters.videoPacketsReceived++;
            counters.videoBytesReceived += f.payload.length;
            counters.framesReceived++;
            counters.receivedAt.addLast(System.currentTimeMillis());
            Counters.frameRate(counters.receivedAt, System.currentTimeMillis());
            counters.frameWidth = f.width();
            counters.frameHeight = f.height();
        }
        t.getReceiver().onPacket(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
        if (decoder == null) {
            VideoDecoderFactory decoders = factory.decoderFactory();
            VideoCodecInfo info = videoCodecInfo(decoders);
            decoder = decoders == null || info == null ? null : decoders.createDecoder(info);
            if (decoder == null) {
                return;
            }
            decoder.initDecode(new VideoDecoder.Settings(1, f.width(), f.height()),
                    (frame, decodeTimeMs, qp) -> {
                        synchronized (counters) {
                            counters.framesDecoded++;
                            counters.decodedAt.addLast(System.currentTimeMillis());
                            Counters.frameRate(counters.decodedAt, System.currentTimeMillis());
                        }
                        track.deliver(frame);
                    });
        }
        decoder.decode(new EncodedImage(ByteBuffer.wrap(f.picture()), f.width(), f.height(),
                        f.timestampNs(), f.rotation()),
                new VideoDecoder.DecodeInfo(false, System.currentTimeMillis()));
    }

    // ---- negotiation ----

    /**
     * One onRenegotiationNeeded for a burst of additions (tracks, transceivers, the first data
     * channel): told in STABLE (or once back there), only if no description made since covers
     * them, and not again before the next createOffer.
     */
    void needNegotiation() {
        if (negotiationPending.compareAndSet(false, true)) {
            worker.postDelayed(this::fireNegotiation, NEGOTIATION_DELAY_MS);
        }
    }

    private void fireNegotiation() {
        negotiationPending.set(false);
        if (signalingState != SignalingState.STABLE) {
            negotiationDeferred = true;
            return;
        }
        boolean covered;
        synchronized (this) {
            covered = transceivers.size() <= coveredTransceivers
                    && (channels.isEmpty() || coveredApplication);
            // A sender's new track is not the one its section's msid names.
            for (RtpTransceiver t : transceivers) {
                covered &= !t.sends() || Objects.equals(t.negotiatedTrack, mediaSection(t).msidTrack);
            }
        }
        if (!covered && !negotiationAnnounced) {
            negotiationAnnounced = true;
            observer.onRenegotiationNeeded();
        }
    }

    /** What a description just made or applied negotiates. */
    private synchronized void cover(List<SdpText.Section> sections) {
        int media = 0;
        for (SdpText.Section s : sections) {
            if ("application".equals(s.kind)) {
                coveredApplication = true;
            } else {
                media++;
            }
        }
        coveredTransceivers = Math.max(coveredTransceivers, media);
    }

    private synchronized int nextMid() {
        return midCounter++;
    }

    /** Keeps later mids clear of one the remote side chose. */
    private synchronized void seeMid(String mid) {
        try {
            midCounter = Math.max(midCounter, Integer.parseInt(mid) + 1);
        } catch (NumberFormatException e) {
            // a non-numeric mid can't collide with ours
        }
    }

    private static int midOrder(SdpText.Section s) {
        try {
            return Integer.parseInt(s.mid);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private RtpTransceiver newTransceiver(MediaStreamTrack.MediaType type, String mid, String direction) {
        boolean video = type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
        String kind = video ? "video" : "audio";
        MediaStreamTrack remote = video ? new VideoTrack(kind + mid + "-" + randomText(6))
                : new AudioTrack(kind + mid + "-" + randomText(6));
        RtpTransceiver t = new RtpTransceiver(type, mid,
                new RtpSender(this, randomText(8)), new RtpReceiver(randomText(8), remote), direction);
        transceivers.add(t);
        return t;
    }

    private void addReceiveOnly(MediaConstraints constraints, String key,
                                MediaStreamTrack.MediaType type) {
        if (constraints != null && "true".equalsIgnoreCase(constraints.get(key)) && firstOf(type) == null) {
            newTransceiver(type, String.valueOf(nextMid()), "recvonly");
        }
    }

    private SdpText.Section mediaSection(RtpTransceiver t) {
        SdpText.Section s = new SdpText.Section();
        s.kind = t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio";
        s.mid = t.getMid();
        if (t.sends()) {
            RtpSender sender = t.getSender();
            MediaStreamTrack track = sender.track();
            s.msidStream = sender.streamIds.isEmpty() ? "-" : sender.streamIds.get(0);
            s.msidTrack = track != null ? track.id() : sender.id();
        }
        return s;
    }

    /** Video: the decoder factory's codecs from payload type 96; audio: opus on 111. */
    private List<SdpText.Codec> localCodecs(MediaStreamTrack.MediaType type) {
        List<SdpText.Codec> codecs = new ArrayList<>();
        if (type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
            codecs.add(new SdpText.Codec(111, "opus", 48000, 2, "minptime=10;useinbandfec=1"));
            return codecs;
        }
        VideoDecoderFactory decoders = factory.decoderFactory();
        VideoCodecInfo[] infos = decoders == null ? new VideoCodecInfo[0] : decoders.getSupportedCodecs();
        int pt = 96;
        for (VideoCodecInfo info : infos) {
            codecs.add(new SdpText.Codec(pt++, info.name, 90000, 1, SdpText.fmtp(info.params)));
        }
        return codecs;
    }

    private List<SdpText.Codec> commonCodecs(SdpText.Section offered, MediaStreamTrack.MediaType type) {
        List<SdpText.Codec> common = new ArrayList<>();
        if (type == null) {
            return common;
        }
        for (SdpText.Codec c : offered.codecs) {
            for (SdpText.Codec own : localCodecs(type)) {
                if (own.name.equalsIgnoreCase(c.name)) {
                    common.add(c);
                    break;
                }
            }
        }
        return common;
    }

    private static String answerDirection(String offered, RtpTransceiver t) {
        boolean remoteSends = "sendrecv".equals(offered) || "sendonly".equals(offered);
        boolean remoteReceives = "sendrecv".equals(offered) || "recvonly".equals(offered);
        boolean weSend = remoteReceives && t != null && t.sends();
        if (remoteSends) {
            return weSend ? "sendrecv" : "recvonly";
        }
        return weSend ? "sendonly" : "inactive";
    }

    /** onAddTrack and onTrack for each section the remote side now sends on, once each. */
    private void announceTracks(List<SdpText.Section> sections) {
        for (SdpText.Section s : sections) {
            RtpTransceiver t = transceiverByMid(s.mid);
            if (t == null || t.trackAnnounced || !s.sends()) {
                continue;
            }
            t.trackAnnounced = true;
            RtpReceiver receiver = t.getReceiver();
            if (s.msidTrack != null && !s.msidTrack.equals(receiver.track().id())) {
                receiver.setTrack(t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                        ? new VideoTrack(s.msidTrack) : new AudioTrack(s.msidTrack));
            }
            MediaStream stream = new MediaStream(s.msidStream == null ? "-" : s.msidStream);
            if (receiver.track() instanceof VideoTrack) {
                stream.videoTracks.add((VideoTrack) receiver.track());
            } else {
                stream.audioTracks.add((AudioTrack) receiver.track());
            }
            observer.onAddTrack(receiver, new MediaStream[] {stream});
            observer.onTrack(t);
        }
    }

    private void changeSignaling(SignalingState next) {
        if (signalingState != next) {
            signalingState = next;
            observer.onSignalingChange(next);
        }
        if (next == SignalingState.STABLE && negotiationDeferred) {
            negotiationDeferred = false;
            needNegotiation();
        }
    }

    private void changeConnection(PeerConnectionState next) {
        if (connectionState != next) {
            connectionState = next;
            observer.onConnectionChange(next);
        }
    }

    private RtpTransceiver transceiverByMid(String mid) {
        for (RtpTransceiver t : transceivers) {
            if (t.getMid().equals(mid)) {
                return t;
            }
        }
        return null;
    }

    private RtpTransceiver transceiverOf(RtpSender sender) {
        for (RtpTransceiver t : transceivers) {
            if (t.getSender() == sender) {
                return t;
            }
        }
        return null;
    }

    private RtpTransceiver firstOf(MediaStreamTrack.MediaType type) {
        for (RtpTransceiver t : transceivers) {
            if (t.mediaType == type) {
                return t;
            }
        }
        return null;
    }

    /** The first transceiver of a kind that the remote side sends on (media for others is dropped). */
    private RtpTransceiver announced(MediaStreamTrack.MediaType type) {
        for (RtpTransceiver t : transceivers) {
            if (t.mediaType == type && t.trackAnnounced) {
                return t;
            }
        }
        return null;
    }

    /**
     * The rtpmap name of the payload type in use: the first one of the applied remote
     * description's video section, or null.
     */
    private String videoCodecName() {
        SessionDescription remote = remoteDescription;
        if (remote != null) {
            for (SdpText.Section s : SdpText.parse(remote.description)) {
                if ("video".equals(s.kind) && !s.codecs.isEmpty()) {
                    return s.codecs.get(0).name;
                }
            }
        }
        return null;
    }

    /** The decoder codec that the negotiated video section names, else the first one. */
    private VideoCodecInfo videoCodecInfo(VideoDecoderFactory decoders) {
        if (decoders == null) {
            return null;
        }
        VideoCodecInfo[] infos = decoders.getSupportedCodecs();
        String name = videoCodecName();
        for (VideoCodecInfo info : infos) {
            if (info.name.equalsIgnoreCase(name)) {
                return info;
            }
        }
        return infos.length > 0 ? infos[0] : null;
    }

    // ---- stats ----

    private RTCStatsReport rtcStats() {
        // Builds a small fixed set of entries with constant ids such as T01 and OT01V, each
        // present only once its counter is above zero. WebRTC's report carries many more stats
        // types and members, under ids it generates.
        long now = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> map = new LinkedHashMap<>();
        synchronized (counters) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("bytesSent", BigInteger.valueOf(counters.bytesSent));
            m.put("bytesReceived", BigInteger.valueOf(counters.bytesReceived));
            map.put("T01", new RTCStats(now, "transport", "T01", m));
            if (counters.pongsReceived > 0) {
                m = new LinkedHashMap<>();
                m.put("currentRoundTripTime", counters.roundTripNs / 1e9);
                m.put("totalRoundTripTime", counters.totalRoundTripNs / 1e9);
                m.put("responsesReceived", BigInteger.valueOf(counters.pongsReceived));
                map.put("CP01", new RTCStats(now, "candidate-pair", "CP01", m));
            }
            if (counters.videoPacketsReceived > 0) {
                m = new LinkedHashMap<>();
                m.put("kind", "video");
                m.put("packetsReceived", counters.videoPacketsReceived);
                m.put("bytesReceived", BigInteger.valueOf(counters.videoBytesReceived));
                map.put("IT01V", new RTCStats(now, "inbound-rtp", "IT01V", m));
                m = new LinkedHashMap<>();
                m.put("kind", "video");
                m.put("framesReceived", counters.framesReceived);
                m.put("framesDecoded", counters.framesDecoded);
                m.put("frameWidth", counters.frameWidth);
                m.put("frameHeight", counters.frameHeight);
                map.put("TR01V", new RTCStats(now, "track", "TR01V", m));
            }
            if (counters.audioPacketsReceived > 0) {
                m = new LinkedHashMap<>();
                m.put("kind", "audio");
                m.put("packetsReceived", counters.audioPacketsReceived);
                m.put("bytesReceived", BigInteger.valueOf(counters.audioBytesReceived));
                map.put("IT01A", new RTCStats(now, "inbound-rtp", "IT01A", m));
            }
            if (counters.videoPacketsSent > 0) {
                m = new LinkedHashMap<>();
                m.put("kind", "video");
                m.put("packetsSent", counters.videoPacketsSent);
                m.put("bytesSent", BigInteger.valueOf(counters.videoBytesSent));
                map.put("OT01V", new RTCStats(now, "outbound-rtp", "OT01V", m));
            }
            if (counters.audioPacketsSent > 0) {
                m = new LinkedHashMap<>();
                m.put("kind", "audio");
                m.put("packetsSent", counters.audioPacketsSent);
                m.put("bytesSent", BigInteger.valueOf(counters.audioBytesSent));
                map.put("OT01A", new RTCStats(now, "outbound-rtp", "OT01A", m));
            }
        }
        return new RTCStatsReport(now, Collections.unmodifiableMap(map));
    }

    private StatsReport[] legacyStats() {
        double now = System.currentTimeMillis();
        List<StatsReport> reports = new ArrayList<>();
        synchronized (counters) {
            if (counters.videoPacketsReceived > 0) {
                reports.add(new StatsReport("ssrc_recv_video", "ssrc", now, new StatsReport.Value[] {
                        new StatsReport.Value("mediaType", "video"),
                        new StatsReport.Value("bytesReceived", String.valueOf(counters.videoBytesReceived)),
                        new StatsReport.Value("packetsReceived", String.valueOf(counters.videoPacketsReceived)),
                        new StatsReport.Value("framesDecoded", String.valueOf(counters.framesDecoded)),
                        new StatsReport.Value("googFrameRateReceived", String.valueOf(Counters.frameRate(counters.receivedAt, (long) now))),
                        new StatsReport.Value("googFrameRateDecoded", String.valueOf(Counters.frameRate(counters.decodedAt, (long) now))),
                        new StatsReport.Value("googFrameRateOutput", String.valueOf(Counters.frameRate(counters.decodedAt, (long) now))),
                        new StatsReport.Value("googCodecName", videoCodecName()),
                        new StatsReport.Value("codecImplementationName", decoder == null ? null : decoder.getImplementationName())}));
            }
            if (counters.pingsSent > 0) {
                reports.add(new StatsReport("Conn-0", "googCandidatePair", now, new StatsReport.Value[] {
                        new StatsReport.Value("requestsSent", String.valueOf(counters.pingsSent)),
                        new StatsReport.Value("responsesReceived", String.valueOf(counters.pongsReceived))}));
            }
            if (counters.audioPacketsReceived > 0) {
                reports.add(new StatsReport("ssrc_recv_audio", "ssrc", now, new StatsReport.Value[] {
                        new StatsReport.Value("mediaType", "audio"),
                        new StatsReport.Value("bytesReceived", String.valueOf(counters.audioBytesReceived)),
                        new StatsReport.Value("packetsReceived", String.valueOf(counters.audioPacketsReceived))}));
            }
            if (counters.videoPacketsSent > 0) {
                reports.add(new StatsReport("ssrc_send_video", "ssrc", now, new StatsReport.Value[] {
                        new StatsReport.Value("mediaType", "video"),
                        new StatsReport.Value("bytesSent", String.valueOf(counters.videoBytesSent)),
                        new StatsReport.Value("packetsSent", String.valueOf(counters.videoPacketsSent))}));
            }
            // Bits per second sent since the last legacy stats: video payload (encoder output) and
            // all bytes on the link; the link loses nothing, so the highest rate it carried is the
            // bandwidth known to be available.
            long nowNs = System.nanoTime();
            long elapsedMs = Math.max(1, (nowNs - counters.bweAtNs) / 1000000);
            long encBitrate = (counters.videoBytesSent - counters.bweVideoBytesSent) * 8000 / elapsedMs;
            long transmitBitrate = (counters.bytesSent - counters.bweBytesSent) * 8000 / elapsedMs;
            counters.bwePeakBitrate = Math.max(counters.bwePeakBitrate, transmitBitrate);
            counters.bweAtNs = nowNs;
            counters.bweBytesSent = counters.bytesSent;
            counters.bweVideoBytesSent = counters.videoBytesSent;
            reports.add(new StatsReport("bweforvideo", "VideoBwe", now, new StatsReport.Value[] {
                    new StatsReport.Value("googActualEncBitrate", String.valueOf(encBitrate)),
                    new StatsReport.Value("googTransmitBitrate", String.valueOf(transmitBitrate)),
                    new StatsReport.Value("googAvailableSendBandwidth", String.valueOf(counters.bwePeakBitrate))}));
        }
        return reports.toArray(new StatsReport[0]);
    }

    private static long wireSize(Transport.Frame f) {
        return 7 + f.label.getBytes(StandardCharsets.UTF_8).length + f.payload.length;
    }

    private static String randomText(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    private static String randomFingerprint() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
