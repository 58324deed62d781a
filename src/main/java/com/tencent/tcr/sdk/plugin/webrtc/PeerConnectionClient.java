/*
 * Wraps one WebRTC peer connection for a remote streaming session: it receives remote audio, video
 * and SEI data, can send local camera and microphone media, and exchanges messages over data
 * channels. ClientBuilder collects the settings, and build() queues creation of the factory, the
 * connection and one video and one audio transceiver on a single static executor. Every public
 * operation and every WebRTC callback is re-posted to that executor, so all state is read and
 * written on one thread in submission order. Each task calls a static run/apply/get helper, which
 * calls a private Inner method that first checks hasStop. SDP negotiation goes through SdpHandler,
 * whose set-success handler uses the initiator flag and the pending local and remote descriptions
 * to decide whether to report an offer or answer, create an answer, or report that the remote
 * description was applied.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.component.utils.FileUtils;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.AudioSampleCallback;
import com.tencent.tcr.sdk.api.VideoFrameBufferCallback;
import com.tencent.tcr.sdk.hide.AppContextProvider;
import com.tencent.tcr.sdk.plugin.bean.VideoProfile;
import com.tencent.tcr.sdk.plugin.impl.TimeCost;
import com.tencent.tcr.sdk.plugin.manager.MetricsReporter;
import com.tencent.tcr.sdk.plugin.utils.MapUtils;
import com.tencent.tcr.sdk.plugin.utils.SdpUtil;
import com.tencent.tcr.utils.StringUtil;
import com.tencent.tcr.utils.SystemUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.twebrtc.AudioSource;
import org.twebrtc.AudioTrack;
import org.twebrtc.Camera1Enumerator;
import org.twebrtc.Camera2Enumerator;
import org.twebrtc.CameraEnumerator;
import org.twebrtc.DataChannel;
import org.twebrtc.DefaultVideoDecoderFactory;
import org.twebrtc.EglBase;
import org.twebrtc.Loggable;
import org.twebrtc.Logging;
import org.twebrtc.MediaConstraints;
import org.twebrtc.MediaStreamTrack;
import org.twebrtc.PeerConnection;
import org.twebrtc.PeerConnectionFactory;
import org.twebrtc.RTCStatsCollectorCallback;
import org.twebrtc.RtpParameters;
import org.twebrtc.RtpReceiver;
import org.twebrtc.RtpSender;
import org.twebrtc.RtpTransceiver;
import org.twebrtc.SdpObserver;
import org.twebrtc.SessionDescription;
import org.twebrtc.SoftwareVideoDecoderFactory;
import org.twebrtc.StatsObserver;
import org.twebrtc.SurfaceTextureHelper;
import org.twebrtc.VideoCapturer;
import org.twebrtc.VideoDecoderFactoryBase;
import org.twebrtc.VideoSink;
import org.twebrtc.VideoSource;
import org.twebrtc.VideoTrack;
import org.twebrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionClient {

    public static final String TAG = "PeerConnectionClient";
    /**
     * Static, so every client in the process shares this one thread. Tasks from all instances run
     * one at a time in submission order, which is why the plain mutable fields below are only
     * touched from queued tasks.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Gets connection-level callbacks on WebRTC's own threads. Each handler re-posts its work to
     * the executor before it touches client state.
     */
    private final PeerConnectionLogger pcObserver = new PeerConnectionObserver();
    /**
     * One observer serves createOffer, createAnswer, setLocalDescription and setRemoteDescription.
     * releaseResources sets it to null, so every SdpHandler task checks hasStop before it looks it
     * up again.
     */
    private SdpHandler sdpObserver = new SdpHandler();
    /**
     * Concurrent because getDataChannelState reads it from the caller's thread; all writes happen
     * on the executor.
     */
    private final Map<String, DataChannel> dataChannels = new ConcurrentHashMap<>();
    /**
     * Taken from the builder's EglBase at construction. Used later for the capture
     * SurfaceTextureHelper when local video starts.
     */
    private final EglBase.Context eglBaseContext;
    /**
     * Null until the queued initPeerConnectionInner runs. Any operation queued after build() runs
     * behind that task on the same thread, so it sees the factory, connection and transceivers
     * already set.
     */
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private VideoSource videoSource;
    /**
     * Set by handleTrack when the remote peer's video arrives. A sink given before then is kept in
     * remoteVideoSink and attached at that point.
     */
    private VideoTrack remoteVideoTrack;
    private VideoSink remoteVideoSink;
    /**
     * Keyed by remote track id and filled by handleTrack. A second track with the same id replaces
     * the first entry. Plain HashMap because only executor tasks use it.
     */
    private final Map<String, AudioTrack> remoteAudioTracks = new HashMap<>();
    private AudioSource audioSource;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoCapturer videoCapturer;
    /**
     * Both transceivers are created at init. Local tracks are attached later to their senders with
     * setTrack instead of being added as new tracks.
     */
    private RtpTransceiver videoTransceiver;
    private RtpTransceiver audioTransceiver;
    /**
     * Works as a pending flag for handleSetSuccess: non-null means the local description just
     * applied still has to be reported. Cleared to null after onLocalDescription.
     */
    private SessionDescription localDescription;
    /**
     * Pending flag for a remote description being applied. Cleared after onRemoteDescription
     * fires.
     */
    private SessionDescription remoteDescription;
    private PeerConnectionEvents events;
    /**
     * Used until setVideoProfile replaces it. Its size and fps drive startCapture and
     * changeCaptureFormat, and its two bitrate values are multiplied by 1024 when written into the
     * sender's encoding.
     */
    private VideoProfile videoProfile = new VideoProfile(640, 480, 30, 512,
            1024, true);
    /**
     * True once this side has called createOffer in onRenegotiationNeeded, and false once a remote
     * offer is accepted. handleSetSuccess uses it to tell whether a successful set was our offer
     * or their answer.
     */
    private boolean initiator;
    /**
     * Set once by releaseResources. Every queued operation checks it first, because the native
     * objects have been disposed after that point.
     */
    private boolean hasStop;
    /**
     * Only created when the builder has an AudioSampleCallback. Otherwise it stays null and the
     * factory uses its default audio device module.
     */
    private JavaAudioDeviceModule audioDeviceModule;

    /**
     * Stores the events and EGL context right away but defers native setup to the executor.
     * Builder settings are read again when initPeerConnectionInner runs, so changing the builder
     * after build() can still affect that setup if the task has not run yet.
     */
    private PeerConnectionClient(ClientBuilder builder) {
        this.eglBaseContext = builder.getEglBase().getEglBaseContext();
        this.events = builder.getPeerConnectionEvents();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                initPeerConnectionInner(builder);
            }
        });
    }

    /**
     * The only way to get a ClientBuilder, because its constructor is private.
     */
    public static ClientBuilder createBuilder(EglBase eglBase) {
        return new ClientBuilder(eglBase);
    }

    /**
     * Builds the field-trial string by appending name/value/ segments to a fixed base. For
     * example, softDecodingThreadNum 4 with the other flags off appends
     * "WebRTC-SoftDecodingThread/4/", while the default -1, or 0, adds nothing.
     */
    private static PeerConnectionFactory.InitializationOptions.Builder createFactoryOptionsBuilder(
            ClientBuilder builder) {
        String fieldTrials = "WebRTC-VideoJitterBufferMaxDelayMs/1000/WebRTC-ForceFastRender/Enabled/WebRTC-SEI-Callback/Enabled/";
        if (builder.getSoftDecodingThreadNum() > 0) {
            fieldTrials += "WebRTC-SoftDecodingThread/" + builder.getSoftDecodingThreadNum() + "/";
        }
        if (builder.getDumpStreamEnabled()) {
            // 默认导出路径
            String dumpStreamDir = AppContextProvider.getContext().getExternalFilesDir(null).getAbsolutePath()
                    + File.separator + "tcg_streams";
            // 若文件夹不存在，则自动创建
            File dumpStreamDirFile = new File(dumpStreamDir);
            // Failure to create the directory is only logged. The dump trial below is still
            // appended with the same path.
            if (!dumpStreamDirFile.exists() && !FileUtils.mkdirs(dumpStreamDirFile)) {
                LogUtils.e(TAG, "createFactoryOptionsBuilder() mkdirs fail. dumpStreamDir=" + dumpStreamDir);
            }
            // The trial string uses '/' to separate names and values, so slashes in the path would
            // split it. They are swapped for ';', turning "/a/b/tcg_streams" into
            // ";a;b;tcg_streams".
            fieldTrials += "WebRTC-DecoderDataDumpDirectory/" + dumpStreamDir.replace("/", ";") + "/";
        }
        if (builder.getLowLegacyRenderingEnabled()) {
            fieldTrials += "WebRTC-Video-Low-Playout-Delay/Enabled/";
        }
        PeerConnectionFactory.InitializationOptions.Builder optionsBuilder = PeerConnectionFactory.InitializationOptions.builder(AppContextProvider.getContext())
                .setFieldTrials(fieldTrials);
        LogUtils.d(TAG, "createFactoryOptionsBuilder() fieldTrails=" + fieldTrials);

        // setWebrtcLogger(null) can clear the builder's default logger, so a new WebRtcLogger is
        // put back here. This changes the caller's builder as well.
        if (builder.getWebrtcLogger() == null) {
            builder.setWebrtcLogger(new WebRtcLogger());
        }
        // Native WebRTC logs at verbose level only when the Android log tag "tcr.log-level" is
        // loggable at VERBOSE. Otherwise they log at INFO.
        boolean debug = Log.isLoggable("tcr.log-level", android.util.Log.VERBOSE);
        optionsBuilder.setInjectableLogger(builder.getWebrtcLogger(),
                debug ? Logging.Severity.LS_VERBOSE : Logging.Severity.LS_INFO);

        // 自定义 Library 路径
        if (!TextUtils.isEmpty(builder.getLibraryPath())) {
            // An empty library path, which is the builder default, keeps WebRTC's default native
            // library loading.
            optionsBuilder.setNativeLibraryLoader(new LibraryLoader(builder.getLibraryPath()));
        }
        return optionsBuilder;
    }

    /**
     * Prefers the Camera2 API when the device supports it and falls back to Camera1. Either way
     * the result can be null when no matching camera yields a capturer.
     */
    private static VideoCapturer createVideoCapturer(Context context, boolean isFrontCamera) {
        VideoCapturer videoCapturer;
        if (Camera2Enumerator.isSupported(context)) {
            videoCapturer = createCameraCapturer(new Camera2Enumerator(context), isFrontCamera);
        } else {
            videoCapturer = createCameraCapturer(new Camera1Enumerator(true), isFrontCamera);
        }
        return videoCapturer;
    }

    /**
     * When isFrontCamera is true, returns the first front-facing device that yields a capturer.
     * When false, returns the first device that is not front-facing. Returns null if none fits,
     * and callers must handle that.
     */
    private static VideoCapturer createCameraCapturer(CameraEnumerator enumerator,
                                                      boolean isFrontCamera) {
        final String[] deviceNames = enumerator.getDeviceNames();
        if (isFrontCamera) {
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        } else {
            for (String deviceName : deviceNames) {
                if (!enumerator.isFrontFacing(deviceName)) {
                    VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        }
        // Reached when no device has the wanted facing, or when every matching device returned a
        // null capturer. initLocalVideoTrackInner then logs and leaves local video off.
        LogUtils.w(TAG, "Desire camera not found, front:" + isFrontCamera);
        return null;
    }

    /**
     * Exposes the shared executor so other code can queue work in the same order as this client's
     * operations.
     */
    public static Executor getExecutor() {
        return executor;
    }

    public static MediaConstraints getMediaConstraints(SessionDescription.Type type) {
        return buildMediaConstraints(type);
    }

    /**
     * Offers get an empty mandatory list. Every other type, ANSWER in practice, gets the single
     * pair voiceActivityDetection=true.
     */
    private static MediaConstraints buildMediaConstraints(SessionDescription.Type type) {
        MediaConstraints mediaConstraints = new MediaConstraints();
        ArrayList<MediaConstraints.KeyValuePair> constraints = new ArrayList<>();
        if (type != SessionDescription.Type.OFFER) {
            constraints.add(new MediaConstraints.KeyValuePair("voiceActivityDetection", "true"));
        }
        mediaConstraints.mandatory.addAll(constraints);
        return mediaConstraints;
    }

    /**
     * No ICE servers are given. Audio jitter is held to at most 20 packets with fast acceleration.
     * A path counts as unwritable only after 15000 ms and 15 failed checks. MAXBUNDLE sends all
     * media over one transport. Unified Plan is required for the addTransceiver calls in
     * initPeerConnectionInner.
     */
    private PeerConnection createPeerConnection() {
        final PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(Collections.emptyList());
        rtcConfig.audioJitterBufferMaxPackets = 20;
        rtcConfig.audioJitterBufferFastAccelerate = true;
        rtcConfig.iceUnwritableTimeMs = 15 * 1000;
        rtcConfig.iceUnwritableMinChecks = 15;

        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        return factory.createPeerConnection(rtcConfig,
                pcObserver);
    }

    private PeerConnectionFactory createPeerConnectionFactory(ClientBuilder builder) {
        final PeerConnectionFactory.InitializationOptions initializationOptions =
                createFactoryOptionsBuilder(builder).createInitializationOptions();
        // Process-wide initialization that applies the field trials and logger. It must run before
        // PeerConnectionFactory.builder() is used.
        PeerConnectionFactory.initialize(initializationOptions);

        PeerConnectionFactory.Builder factoryBuilder = PeerConnectionFactory.builder();
        // With a sample callback, a stereo-output audio device module is built whose track-state
        // callback comes from AudioTrackExt and is bound to this client. The module is stored so
        // releaseResources can release it.
        if (builder.getAudioSampleCallback() != null) {
            JavaAudioDeviceModule.AudioTrackStateCallback stateCallback = AudioTrackExt.createStateCallback(this, builder.getAudioSampleCallback());
            audioDeviceModule = (JavaAudioDeviceModule) JavaAudioDeviceModule.builder(AppContextProvider.getContext())
                    .setUseStereoOutput(true).setAudioTrackStateCallback(stateCallback).createAudioDeviceModule();
            factoryBuilder.setAudioDeviceModule(audioDeviceModule);
        }
        final VideoDecoderFactoryBase videoDecoderFactory = createVideoDecoderFactory(builder);
        // The SEI observer gets the events object at this moment. Decoder statistics go to a
        // separate DecoderStatsObserver.
        videoDecoderFactory.setVideoObserver(new SeiVideoObserver(events));
        videoDecoderFactory.setDecoderObserver(new DecoderStatsObserver());

        final HevcAwareEncoderFactory videoEncoderFactory = new HevcAwareEncoderFactory(builder.getEglBase().getEglBaseContext(), true, false);

        return factoryBuilder
                .setOptions(null)
                .setVideoEncoderFactory(videoEncoderFactory)
                .setVideoDecoderFactory(videoDecoderFactory)
                .createPeerConnectionFactory();
    }

    /**
     * Static entry points like this are what the queued Runnables call. They switch no threads
     * themselves, so a direct call must already be on the executor.
     */
    public static void applyVideoProfile(PeerConnectionClient peerConnectionClient,
                                         VideoProfile videoProfile) {
        peerConnectionClient.setLocalVideoProfile(videoProfile);
    }

    /**
     * Returns its argument. SdpHandler uses it to mark a local description as pending, and passes
     * null to clear it.
     */
    public static SessionDescription assignLocalDescription(
            PeerConnectionClient peerConnectionClient,
            SessionDescription description) {
        peerConnectionClient.localDescription = description;
        return description;
    }

    /**
     * The profile is stored even when no capturer exists yet, so a later initLocalVideoTrackInner
     * starts capture with it. Only the first encoding is changed. For example, a min of 512 and a
     * max of 1024 become 524288 and 1048576 bps.
     */
    private void setLocalVideoProfile(VideoProfile videoProfile) {
        if (hasStop) {
            LogUtils.w(TAG, "setLocalVideoSendingProfileInner() mHasStop");
            return;
        }
        this.videoProfile = videoProfile;
        if (videoCapturer != null) {
            videoCapturer.changeCaptureFormat(videoProfile.width, videoProfile.height,
                    videoProfile.fps);
        }
        RtpSender sender = videoTransceiver.getSender();
        RtpParameters parameters = sender.getParameters();
        List<RtpParameters.Encoding> encodings = parameters.encodings;
        if (encodings != null && !encodings.isEmpty()) {
            parameters.encodings.get(0).maxFramerate = videoProfile.fps;
            parameters.encodings.get(0).minBitrateBps = videoProfile.minBitrate * 1024;
            parameters.encodings.get(0).maxBitrateBps = videoProfile.maxBitrate * 1024;
            // A rejected setParameters is only logged. The stored profile and the capture format
            // stay changed.
            if (!sender.setParameters(parameters)) {
                LogUtils.e(TAG, "setLocalVideoSendingProfileInner() set failed!");
            }
        } else {
            LogUtils.w(TAG, "setLocalVideoSendingProfileInner() encodings is empty.");
        }
    }

    public static void applyRemoteAudioVolume(PeerConnectionClient peerConnectionClient,
                                              MapUtils.KeyMatcher<String> keyFilter,
                                              float volume) {
        peerConnectionClient.setRemoteAudioVolumeInner(keyFilter, volume);
    }

    /**
     * Changes only the single entry that MapUtils.findEntry returns for the filter. Tracks that
     * have not arrived through handleTrack yet cannot be matched, and no volume is kept for them.
     */
    private void setRemoteAudioVolumeInner(MapUtils.KeyMatcher<String> keyFilter, float volume) {
        if (hasStop) {
            LogUtils.w(TAG, "setRemoteAudioPlayVolumeInner() mHasStop");
            return;
        }
        Map.Entry<String, AudioTrack> trackEntry = MapUtils.findEntry(remoteAudioTracks, keyFilter);
        if (trackEntry == null) {
            LogUtils.w(TAG, "setRemoteAudioPlayVolumeInner() entry not found");
            return;
        }

        LogUtils.d(TAG, "setRemoteAudioPlayVolumeInner() trackId=" + trackEntry.getKey() + " volume=" + volume);
        trackEntry.getValue().setVolume(volume);
    }

    public static void runCloseDataChannel(PeerConnectionClient peerConnectionClient,
                                           String label) {
        peerConnectionClient.closeDataChannelInner(label);
    }

    private void closeDataChannelInner(String label) {
        if (hasStop) {
            LogUtils.w(TAG, "closeDataChannelInner() mHasStop");
            return;
        }
        DataChannel dataChannel = dataChannels.get(label);
        if (dataChannel == null) {
            LogUtils.d(TAG, "closeDataChannelInner() dataChannel=null label=" + label);
            return;
        }
        LogUtils.i(TAG, "closeDataChannelInner() label=" + label);
        // Removed from the map before disposal, so getDataChannelState on another thread gets null
        // instead of a disposed channel. Unregistering first stops callbacks during dispose.
        dataChannels.remove(label);
        dataChannel.unregisterObserver();
        dataChannel.dispose();
    }

    public static void runCreateDataChannel(PeerConnectionClient peerConnectionClient,
                                            String label, DataChannel.Observer observer) {
        peerConnectionClient.createDataChannelInner(label, observer);
    }

    private void createDataChannelInner(String label, DataChannel.Observer observer) {
        if (hasStop) {
            LogUtils.w(TAG, "createDataChannelInner() mHasStop");
            return;
        }
        // A duplicate label is ignored, and the first channel with its observer is kept.
        if (dataChannels.containsKey(label)) {
            LogUtils.w(TAG, "createDataChannelInner() label=" + label + " already exists.");
            return;
        }
        LogUtils.i(TAG, "createDataChannelInner() label=" + label);
        DataChannel mDataChannel = peerConnection.createDataChannel(label,
                new DataChannel.Init());
        mDataChannel.registerObserver(observer);
        dataChannels.put(label, mDataChannel);
        // The observer is registered after creation, so a channel that is already open would
        // otherwise never report it. onStateChange is called by hand in that case.
        if (mDataChannel.state() == DataChannel.State.OPEN) {
            observer.onStateChange();
        }
    }

    public static void runEnableRemoteAudioTracks(PeerConnectionClient peerConnectionClient,
                                                  Map<String, Boolean> enableMap) {
        peerConnectionClient.enableRemoteAudioTracksInner(enableMap);
    }

    /**
     * Each userId maps to at most one remote track. Users with no matching track are logged and
     * skipped, and the remaining entries are still processed.
     */
    private void enableRemoteAudioTracksInner(Map<String, Boolean> enableMap) {
        if (hasStop) {
            LogUtils.w(TAG, "enableRemoteAudioTrackInner() mHasStop");
            return;
        }
        for (final Map.Entry<String, Boolean> enableEntry : enableMap.entrySet()) {
            final String userId = enableEntry.getKey();
            Map.Entry<String, AudioTrack> trackEntry =
                    MapUtils.findEntry(remoteAudioTracks, new MapUtils.KeyMatcher<String>() {
                        @Override
                        public boolean matches(String trackId) {
                            // A track id matches only if it contains '|' and ends in 'A', and its
                            // second '|'-separated piece equals userId plus "A". For userId "u1",
                            // the id "x|u1A" matches and "x|u2A" does not.
                            if (!Pattern.matches(".*[|].*A", trackId)) {
                                return false;
                            }
                            String mainUserId = trackId.split("[|]")[1];
                            return mainUserId.equals(userId + "A");
                        }
                    });
            if (trackEntry == null) {
                LogUtils.w(TAG, "enableRemoteAudioTrackInner() userId=" + userId + " track not found");
                continue;
            }
            boolean enabled = enableEntry.getValue();
            trackEntry.getValue().setEnabled(enabled);
            LogUtils.i(TAG, "enableRemoteAudioTrackInner() userId=" + userId + " enable=" + enabled + " trackId=" + trackEntry.getKey());
        }
    }

    public static void applyRemoteDescription(PeerConnectionClient peerConnectionClient,
                                              SessionDescription description) {
        peerConnectionClient.setRemoteDescriptionInner(description);
    }

    private void setRemoteDescriptionInner(SessionDescription sdp) {
        if (hasStop) {
            LogUtils.w(TAG, "setRemoteDescriptionInner() mHasStop");
            return;
        }
        // A remote offer is accepted only in STABLE state; any other state drops it with an error
        // log. Answers skip this check.
        if (sdp.type == SessionDescription.Type.OFFER) {
            PeerConnection.SignalingState state = peerConnection.signalingState();
            if (state != PeerConnection.SignalingState.STABLE) {
                LogUtils.e(TAG,
                        "setRemoteDescriptionInner() ignore");
                return;
            }
        }

        LogUtils.i(TAG, "setRemoteDescriptionInner() sdp=" + sdp);
        // Marks a remote set as pending for handleSetSuccess. When the SDP is an offer, initiator
        // is also set to false so the set success leads to createAnswer.
        this.remoteDescription = sdp;
        if (sdp.type == SessionDescription.Type.OFFER) {
            initiator = false;
        }
        peerConnection.setRemoteDescription(sdpObserver, sdp);
    }

    public static void runSetRemoteVideoSink(PeerConnectionClient peerConnectionClient,
                                             VideoSink videoSink) {
        peerConnectionClient.setRemoteVideoSinkInner(videoSink);
    }

    private void setRemoteVideoSinkInner(VideoSink videoSink) {
        if (hasStop) {
            LogUtils.w(TAG, "setRemoteVideoSinkInner() mHasStop");
            return;
        }
        // Before the remote track exists, the sink is only cached. A later call replaces it, and
        // null clears it. handleTrack attaches whatever is cached.
        if (remoteVideoTrack == null) {
            remoteVideoSink = videoSink;
            LogUtils.i(TAG, "setRemoteVideoSinkInner() cache");
            return;
        }
        // Once the track exists, the previous sink is detached before the new one is attached, so
        // frames never go to two sinks from this path.
        if (remoteVideoSink != null) {
            remoteVideoTrack.removeSink(remoteVideoSink);
            LogUtils.i(TAG, "setRemoteVideoSinkInner() remove");
        }
        if (videoSink != null) {
            remoteVideoTrack.addSink(videoSink);
            remoteVideoSink = videoSink;
            LogUtils.i(TAG, "setRemoteVideoSinkInner() add");
        }
    }

    /**
     * The static accessors from here on read fields directly with no hasStop check. After
     * releaseResources, getPeerConnection returns null.
     */
    public static boolean getHasStop(PeerConnectionClient peerConnectionClient) {
        return peerConnectionClient.hasStop;
    }

    public static Map<String, DataChannel> getDataChannels(PeerConnectionClient peerConnectionClient) {
        return peerConnectionClient.dataChannels;
    }

    public static RtpTransceiver getVideoTransceiver(PeerConnectionClient peerConnectionClient) {
        return peerConnectionClient.videoTransceiver;
    }

    public static void startLocalVideo(PeerConnectionClient peerConnectionClient) {
        peerConnectionClient.initLocalVideoTrackInner();
    }

    public static RtpTransceiver getAudioTransceiver(PeerConnectionClient peerConnectionClient) {
        return peerConnectionClient.audioTransceiver;
    }

    public static void startLocalAudio(PeerConnectionClient peerConnectionClient) {
        peerConnectionClient.initLocalAudioTrackInner();
    }

    public static void stopInternal(PeerConnectionClient peerConnectionClient) {
        peerConnectionClient.releaseResources();
    }

    public static PeerConnection getPeerConnection(PeerConnectionClient peerConnectionClient) {
        return peerConnectionClient.peerConnection;
    }

    public static SdpHandler getSdpObserver(PeerConnectionClient peerConnectionClient) {
        return peerConnectionClient.sdpObserver;
    }

    /**
     * Returns the value passed in.
     */
    public static boolean setInitiator(PeerConnectionClient peerConnectionClient, boolean initiator) {
        peerConnectionClient.initiator = initiator;
        return initiator;
    }

    public static SessionDescription assignRemoteDescription(PeerConnectionClient peerConnectionClient, SessionDescription description) {
        peerConnectionClient.remoteDescription = description;
        return description;
    }

    public static JavaAudioDeviceModule getAudioDeviceModule(PeerConnectionClient peerConnectionClient) {
        return peerConnectionClient.audioDeviceModule;
    }

    public static PeerConnectionEvents getEvents(PeerConnectionClient peerConnectionClient) {
        return peerConnectionClient.events;
    }

    public static boolean getInitiator(PeerConnectionClient peerConnectionClient) {
        return peerConnectionClient.initiator;
    }

    /**
     * A frame-buffer callback takes priority over the hardware flag. Hardware decoding, which is
     * on by default, uses the shared EGL context. Otherwise a software decoder factory is used.
     */
    private static VideoDecoderFactoryBase createVideoDecoderFactory(ClientBuilder builder) {
        VideoFrameBufferCallback videoFrameBufferCallback = builder.getVideoFrameBufferCallback();
        if (videoFrameBufferCallback != null) {
            return new CallbackVideoDecoderFactory(videoFrameBufferCallback);
        } else if (builder.getEnableHwDecode()) {
            return new DefaultVideoDecoderFactory(builder.getEglBase().getEglBaseContext());
        } else {
            return new SoftwareVideoDecoderFactory();
        }
    }

    /**
     * Runs only once: an existing audioSource means audio was already started. Without the
     * RECORD_AUDIO permission it returns without requesting the permission.
     */
    private void initLocalAudioTrackInner() {
        if (hasStop) {
            LogUtils.w(TAG, "initLocalAudioTrackInner() mHasStop");
            return;
        }
        if (audioSource != null) {
            LogUtils.w(TAG, "initLocalAudioTrackInner() already exist");
            return;
        }
        if (!SystemUtil.checkSelfPermission(AppContextProvider.getContext(), Manifest.permission.RECORD_AUDIO)) {
            LogUtils.w(TAG, "initLocalVideoTrackInner() no permission.RECORD_AUDIO.");
            return;
        }
        // Turns on echo cancellation, automatic gain control, the high-pass filter and noise
        // suppression for the captured audio.
        MediaConstraints audioConstraints = new MediaConstraints();
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));

        audioSource = factory.createAudioSource(audioConstraints);
        AudioTrack localAudioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
        RtpSender sender = audioTransceiver.getSender();
        // With takeOwnership true the sender owns the track. The source is kept in audioSource and
        // disposed separately in releaseResources.
        sender.setTrack(localAudioTrack, true);
    }

    private void initLocalVideoTrackInner() {
        if (hasStop) {
            LogUtils.w(TAG, "initLocalVideoTrackInner() mHasStop");
            return;
        }
        // A non-null capturer means video was already started. After a failed attempt it stays
        // null, so a later call tries again.
        if (videoCapturer != null) {
            LogUtils.w(TAG, "initLocalVideoTrackInner() already exist");
            return;
        }
        if (!SystemUtil.checkSelfPermission(AppContextProvider.getContext(), Manifest.permission.CAMERA)) {
            LogUtils.e(TAG, "initLocalVideoTrackInner() no permission.CAMERA.");
            return;
        }
        videoCapturer = createVideoCapturer(AppContextProvider.getContext(),
                videoProfile.isFrontCamera);
        if (videoCapturer == null) {
            LogUtils.e(TAG, "initLocalVideoTrackInner() mLocalVideoCapture=null");
            return;
        }
        LogUtils.i(TAG, "initLocalVideoTrackInner()");
        // Order matters here. The source is built using the capturer's screencast flag, then the
        // track is put on the sender, then the capturer is initialized with a texture helper on
        // "CaptureThread" and the source's observer. Only after that does capture start at the
        // current profile's size and fps.
        videoSource = factory.createVideoSource(videoCapturer.isScreencast());
        VideoTrack localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
        RtpSender sender = videoTransceiver.getSender();
        sender.setTrack(localVideoTrack, true);
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBaseContext);
        videoCapturer.initialize(surfaceTextureHelper, AppContextProvider.getContext(), videoSource.getCapturerObserver());
        videoCapturer.startCapture(videoProfile.width, videoProfile.height, videoProfile.fps);
    }

    /**
     * Factory first, then the connection, then the video transceiver before the audio one. Adding
     * transceivers to the connection leads to onRenegotiationNeeded, which creates the first
     * offer.
     */
    private void initPeerConnectionInner(ClientBuilder builder) {
        factory = createPeerConnectionFactory(builder);
        peerConnection = createPeerConnection();
        videoTransceiver =
                peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
        audioTransceiver =
                peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
    }

    /**
     * Returns its argument. Called from handleTrack when a remote video track arrives.
     */
    public static VideoTrack setRemoteVideoTrack(PeerConnectionClient peerConnectionClient,
                                                 VideoTrack remoteVideoTrack) {
        peerConnectionClient.remoteVideoTrack = remoteVideoTrack;
        return remoteVideoTrack;
    }

    public static VideoTrack getRemoteVideoTrack(PeerConnectionClient peerConnectionClient) {
        return peerConnectionClient.remoteVideoTrack;
    }
    public static VideoSink getRemoteVideoSink(PeerConnectionClient peerConnectionClient) {
        return peerConnectionClient.remoteVideoSink;
    }

    /**
     * Returns the live map itself, raw-typed. handleTrack adds to it through this accessor.
     */
    public static Map getRemoteAudioTracks(PeerConnectionClient peerConnectionClient) {
        return peerConnectionClient.remoteAudioTracks;
    }
    public static SessionDescription getLocalDescription(PeerConnectionClient peerConnectionClient) {
        return peerConnectionClient.localDescription;
    }

    public static SessionDescription getRemoteDescription(PeerConnectionClient peerConnectionClient) {
        return peerConnectionClient.remoteDescription;
    }

    /**
     * Runs at most once. Teardown order: data channels, then capture and its texture helper, then
     * sources, then the connection, then the factory because it created all of them, and last this
     * client's reference to the custom audio device module.
     */
    private void releaseResources() {
        if (hasStop) {
            return;
        }
        hasStop = true;

        LogUtils.i(TAG, "stopInner()");
        // Removing entries while iterating a ConcurrentHashMap is allowed; its iterator does not
        // fail on concurrent changes. Each channel is unregistered before disposal, the same as in
        // closeDataChannelInner.
        for (Map.Entry<String, DataChannel> e : dataChannels.entrySet()) {
            dataChannels.remove(e.getKey());
            e.getValue().unregisterObserver();
            e.getValue().dispose();
        }
        dataChannels.clear();
        if (videoCapturer != null) {
            // An interrupted stopCapture is only logged, and dispose still runs.
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "stop Capture failed. " + e.getMessage());
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }

        // The connection is disposed before the factory that created it.
        peerConnection.dispose();
        peerConnection = null;

        factory.dispose();
        factory = null;
        // Released only after the factory that used it is disposed. The field itself is not
        // cleared.
        if (audioDeviceModule != null) {
            audioDeviceModule.release();
        }

        // Dropping the SDP observer and events means later tasks must not use them. Every such
        // task checks hasStop, which is already true at this point.
        remoteVideoTrack = null;
        sdpObserver = null;
        events = null;
    }

    /**
     * Like the other public methods, this returns at once. The profile is applied later on the
     * executor, in submission order.
     */
    public void setVideoProfile(VideoProfile videoProfile) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                applyVideoProfile(PeerConnectionClient.this, videoProfile);
            }
        });
    }

    public void setRemoteAudioVolume(MapUtils.KeyMatcher<String> keyFilter, float volume) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                applyRemoteAudioVolume(PeerConnectionClient.this, keyFilter, volume);
            }
        });
    }

    public void closeDataChannel(String label) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PeerConnectionClient.runCloseDataChannel(PeerConnectionClient.this, label);
            }
        });
    }

    /**
     * Null or empty buffers are rejected on the caller's thread. The channel is looked up on the
     * executor, so a createDataChannel queued just before this call is already in the map. The
     * buffer is not copied, so caller changes made before the task runs are what gets sent, as a
     * non-binary message.
     */
    public void sendData(final String label, final ByteBuffer buffer) {
        if (buffer == null || !buffer.hasRemaining()) {
            LogUtils.w(TAG, "send() label=" + label + " buffer empty");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (PeerConnectionClient.getHasStop(PeerConnectionClient.this)) {
                    LogUtils.w(TAG, "send() mHasStop");
                    return;
                }
                DataChannel dataChannel =
                        PeerConnectionClient.getDataChannels(PeerConnectionClient.this).get(label);
                if (dataChannel == null) {
                    LogUtils.w(TAG, "send() label=" + label + " channel null");
                    return;
                }
                dataChannel.send(new DataChannel.Buffer(buffer, false));
            }
        });

    }

    public void createDataChannel(String label, DataChannel.Observer observer) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runCreateDataChannel(PeerConnectionClient.this, label, observer);
            }
        });

    }

    public void enableRemoteAudioTracks(Map<String, Boolean> enableMap) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runEnableRemoteAudioTracks(PeerConnectionClient.this, enableMap);
            }
        });

    }

    /**
     * Standard stats API, skipped silently after stop, so the callback is never called in that
     * case.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (PeerConnectionClient.getHasStop(PeerConnectionClient.this)) {
                    return;
                }
                PeerConnectionClient.getPeerConnection(PeerConnectionClient.this).getStats(callback);
            }
        });

    }

    public void setRemoteDescription(SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PeerConnectionClient.applyRemoteDescription(PeerConnectionClient.this, sdp);
            }
        });

    }

    /**
     * Legacy stats with a null track selector, which asks for stats of the whole connection. Also
     * skipped silently after stop.
     */
    public void getStatsLegacy(StatsObserver observer) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (PeerConnectionClient.getHasStop(PeerConnectionClient.this)) {
                    return;
                }
                PeerConnectionClient.getPeerConnection(PeerConnectionClient.this).getStats(observer, null);
            }
        });

    }

    public void setRemoteVideoSink(VideoSink videoSink) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runSetRemoteVideoSink(PeerConnectionClient.this, videoSink);
            }
        });

    }

    /**
     * Listener for the session. onLocalDescription, onRemoteDescription, onConnected,
     * onDisconnected and onPeerConnectionError are called from executor tasks. onSEIReceived goes
     * through SeiVideoObserver instead.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription(final SessionDescription sdp);

        void onRemoteDescription();

        void onConnected();

        void onDisconnected();

        void onPeerConnectionError(final String errorMessage);

        void onSEIReceived(ByteBuffer buffer);
    }

    public final class PeerConnectionObserver extends PeerConnectionLogger {

        private PeerConnectionObserver() {
        }

        /**
         * Every state change is reported to MetricsReporter on the WebRTC thread before the hop.
         * Only the dispatch to events waits for the executor.
         */
        @Override

        public void onConnectionChange(final PeerConnection.PeerConnectionState newState) {
            super.onConnectionChange(newState);
            MetricsReporter.getInstance().reportLog(TAG + " onConnectionChange() " + newState);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    PeerConnectionObserver.runConnectionChange(PeerConnectionObserver.this, newState);
                }
            });

        }

        public static void runConnectionChange(PeerConnectionObserver peerConnectionObserver,
                                               PeerConnection.PeerConnectionState newState) {
            peerConnectionObserver.handleConnectionChange(newState);
        }

        private void handleConnectionChange(PeerConnection.PeerConnectionState newState) {
            if (hasStop) {
                LogUtils.w(TAG, "onConnectionChangeInner() mHasStop");
                return;
            }
            // Events are read into a local once. CONNECTED maps to onConnected, and DISCONNECTED,
            // FAILED and CLOSED map to onDisconnected. NEW and CONNECTING notify nothing.
            PeerConnectionEvents observer = events;
            if (observer == null) {
                LogUtils.i(TAG, "onConnectionChangeInner() mObserver=null newState=" + newState);
                return;
            }
            switch (newState) {
                case CONNECTED:
                    observer.onConnected();
                    break;
                case DISCONNECTED:
                case FAILED:
                case CLOSED:
                    observer.onDisconnected();
                    break;
            }
        }

        /**
         * An offer is created only in STABLE state. initiator is set after createOffer returns but
         * before its result can be handled, because onCreateSuccess re-posts to this same executor
         * and cannot run until this task ends.
         */
        @Override
        public void onRenegotiationNeeded() {
            super.onRenegotiationNeeded();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (PeerConnectionClient.getHasStop(PeerConnectionClient.this)) {
                        LogUtils.w(TAG, "onRenegotiationNeeded() mHasStop");
                        return;
                    }
                    PeerConnection.SignalingState state = PeerConnectionClient.getPeerConnection(PeerConnectionClient.this).signalingState();
                    if (state != PeerConnection.SignalingState.STABLE) {
                        LogUtils.w(TAG, "onRenegotiationNeeded() state=" + state + ", ignore.");
                        return;
                    }
                    LogUtils.i(TAG, "onRenegotiationNeeded() createOffer");
                    PeerConnectionClient.getPeerConnection(PeerConnectionClient.this).createOffer(PeerConnectionClient.getSdpObserver(PeerConnectionClient.this),
                            getMediaConstraints(SessionDescription.Type.OFFER));
                    initiator = true;
                }
            });

        }

        // Called when media is received on a new stream from remote peer.
        @Override
        public void onTrack(final RtpTransceiver transceiver) {
            super.onTrack(transceiver);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    PeerConnectionObserver.runTrack(PeerConnectionObserver.this, transceiver);
                }
            });
        }

        public static void runTrack(PeerConnectionObserver peerConnectionObserver,
                                    RtpTransceiver transceiver) {
            peerConnectionObserver.handleTrack(transceiver);
        }

        /**
         * Registers a first-packet observer that records the first audio or video packet time on
         * the executor. It then stores the track: video becomes remoteVideoTrack and gets any
         * cached sink, and audio goes into remoteAudioTracks under its id.
         */
        private void handleTrack(RtpTransceiver transceiver) {
            if (hasStop) {
                LogUtils.w(TAG, "onTrackInner() mHasStop");
                return;
            }
            RtpReceiver.Observer mediaObserver = new RtpReceiver.Observer() {
                @Override
                public void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "onTrackInner() onFirstPacketReceived() mediaType=" + mediaType);
                            if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
                                TimeCost.getInstance().markFirstAudioPacket();
                            }
                            if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                                TimeCost.getInstance().markFirstVideoPacket();
                            }
                        }
                    });
                }
            };
            transceiver.getReceiver().SetObserver(mediaObserver);
            MediaStreamTrack track = transceiver.getReceiver().track();
            if (track instanceof VideoTrack) {
                PeerConnectionClient.setRemoteVideoTrack(PeerConnectionClient.this,
                        (VideoTrack) track);
                if (PeerConnectionClient.getRemoteVideoSink(PeerConnectionClient.this) != null) {
                    PeerConnectionClient.getRemoteVideoTrack(PeerConnectionClient.this).addSink(PeerConnectionClient.getRemoteVideoSink(PeerConnectionClient.this));
                    LogUtils.i(TAG, "onTrackInner() addSink");
                }
            }
            if (track instanceof AudioTrack) {
                String trackId = track.id();
                PeerConnectionClient.getRemoteAudioTracks(PeerConnectionClient.this).put(trackId, (AudioTrack) track);
                LogUtils.i(TAG, "onTrackInner() mRemoteAudioTracks.put() trackId=" + trackId);
                // More than one '|' is logged as unexpected, but the track is already stored.
                // enableRemoteAudioTracks looks only at the second '|'-separated piece of such
                // ids.
                if (StringUtil.countMatches(trackId, '|') > 1) {
                    LogUtils.e(TAG, "onTrackInner() trackId:" + trackId + " unexpected");
                }
            }
        }
    }

    /**
     * Runs on the caller's thread and does not wait for queued work. Calling createDataChannel and
     * then this method right away can therefore return null, because creation may not have run
     * yet. Unknown, closed or stopped labels also give null.
     */
    public DataChannel.State getDataChannelState(String dataChannelLabel) {
        DataChannel dataChannel = dataChannels.get(dataChannelLabel);
        if (dataChannel == null) {
            LogUtils.w(TAG, "getDataChannelState() label=" + dataChannelLabel + " channel null");
            return null;
        }
        return dataChannel.state();
    }

    /**
     * Operations queued before stop still run first. Anything queued afterwards does nothing,
     * because hasStop is then true.
     */
    public void stop() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PeerConnectionClient.stopInternal(PeerConnectionClient.this);
            }
        });
    }

    /**
     * Reads the track on the audio sender. Enabling with no track starts local audio only when
     * reinitIfNoTrack is true, and even then nothing happens without permission. Disabling with no
     * track does nothing.
     */
    public void setEnableLocalAudio(boolean enable, boolean reinitIfNoTrack) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (PeerConnectionClient.getHasStop(PeerConnectionClient.this)) {
                    LogUtils.w(TAG, "setEnableLocalAudio() mHasStop");
                    return;
                }
                LogUtils.i(TAG, "setEnableLocalAudio() enable=" + enable);
                MediaStreamTrack audioTrack =
                        PeerConnectionClient.getAudioTransceiver(PeerConnectionClient.this).getSender().track();
                if (enable) {
                    if (audioTrack == null) {
                        if (reinitIfNoTrack) {
                            PeerConnectionClient.startLocalAudio(PeerConnectionClient.this);
                        }
                        return;
                    }
                    audioTrack.setEnabled(true);
                    return;
                }

                if (audioTrack == null) {
                    return;
                }
                audioTrack.setEnabled(false);
            }
        });

    }

    /**
     * Same rules as setEnableLocalAudio, applied to the camera track and startLocalVideo.
     */
    public void setEnableLocalVideo(boolean enable, boolean reinitIfNoTrack) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (PeerConnectionClient.getHasStop(PeerConnectionClient.this)) {
                    LogUtils.w(TAG, "setEnableLocalVideo() mHasStop");
                    return;
                }
                LogUtils.i(TAG, "setEnableLocalVideo() enable=" + enable);
                MediaStreamTrack videoTrack =
                        PeerConnectionClient.getVideoTransceiver(PeerConnectionClient.this).getSender().track();
                if (enable) {
                    if (videoTrack == null) {
                        if (reinitIfNoTrack) {
                            // startLocalVideo can still leave the sender without a track, for
                            // example when CAMERA permission is missing or no camera matches the
                            // profile's facing.
                            PeerConnectionClient.startLocalVideo(PeerConnectionClient.this);
                        }
                        return;
                    }
                    videoTrack.setEnabled(true);
                    return;
                }

                if (videoTrack == null) {
                    return;
                }
                videoTrack.setEnabled(false);
            }
        });
    }

    /**
     * Defaults: hardware decoding on, a WebRtcLogger, no stream dump, empty library path, -1
     * soft-decoding threads (no trial), no sample or frame callbacks, low playout delay off.
     */
    public static class ClientBuilder {

        private final EglBase eglBase;
        private boolean enableHwDecode = true;
        private PeerConnectionEvents peerConnectionEvents;
        private Loggable webrtcLogger = new WebRtcLogger();
        private boolean dumpStreamEnabled = false;
        private String libraryPath = "";
        private int softDecodingThreadNum = -1;
        private AudioSampleCallback audioSampleCallback;
        private VideoFrameBufferCallback videoFrameBufferCallback;
        private boolean lowLegacyRenderingEnabled = false;

        private ClientBuilder(EglBase eglBase) {
            this.eglBase = eglBase;
        }

        public EglBase getEglBase() {
            return eglBase;
        }

        public boolean getEnableHwDecode() {
            return enableHwDecode;
        }

        public PeerConnectionEvents getPeerConnectionEvents() {
            return peerConnectionEvents;
        }

        public String getLibraryPath() {
            return libraryPath;
        }

        public Loggable getWebrtcLogger() {
            return webrtcLogger;
        }

        public boolean getDumpStreamEnabled() {
            return dumpStreamEnabled;
        }
        public int getSoftDecodingThreadNum() {
            return softDecodingThreadNum;
        }

        public AudioSampleCallback getAudioSampleCallback() {
            return audioSampleCallback;
        }

        public VideoFrameBufferCallback getVideoFrameBufferCallback() {
            return videoFrameBufferCallback;
        }

        public boolean getLowLegacyRenderingEnabled() {
            return lowLegacyRenderingEnabled;
        }

        public ClientBuilder setEnableHwDecode(boolean enableHwDecode) {
            this.enableHwDecode = enableHwDecode;
            return this;
        }

        public ClientBuilder setPeerConnectionEvents(PeerConnectionEvents peerConnectionEvents) {
            this.peerConnectionEvents = peerConnectionEvents;
            return this;
        }

        public ClientBuilder setLibraryPath(String libraryPath) {
            this.libraryPath = libraryPath;
            return this;
        }

        public ClientBuilder setWebrtcLogger(Loggable webrtcLogger) {
            this.webrtcLogger = webrtcLogger;
            return this;
        }

        public ClientBuilder setDumpStreamEnabled(boolean dumpStreamEnabled) {
            this.dumpStreamEnabled = dumpStreamEnabled;
            return this;
        }

        public ClientBuilder setSoftDecodingThreadNum(int softDecodingThreadNum) {
            this.softDecodingThreadNum = softDecodingThreadNum;
            return this;
        }

        public ClientBuilder setAudioSampleCallback(AudioSampleCallback audioSampleCallback) {
            this.audioSampleCallback = audioSampleCallback;
            return this;
        }

        public ClientBuilder setVideoFrameBufferCallback(VideoFrameBufferCallback videoFrameBufferCallback) {
            this.videoFrameBufferCallback = videoFrameBufferCallback;
            return this;
        }

        public ClientBuilder setLowLegacyRenderingEnabled(boolean lowLegacyRenderingEnabled) {
            this.lowLegacyRenderingEnabled = lowLegacyRenderingEnabled;
            return this;
        }

        /**
         * Creates the client, which queues initialization at once. The builder itself is read
         * again on the executor during that initialization.
         */
        public PeerConnectionClient build() {
            LogUtils.d(TAG, "Build PeerConnectionClient:" + this);
            return new PeerConnectionClient(this);
        }

        @Override
        public String toString() {
            return "Builder{" +
                    ", eglBase=" + eglBase +
                    ", enableHwDecode=" + enableHwDecode +
                    ", webrtcLogger=" + webrtcLogger +
                    ", enableDumpStream=" + dumpStreamEnabled +
                    ", libraryPath='" + libraryPath + '\'' +
                    ", softDecodingThreadNum=" + softDecodingThreadNum +
                    ", audioSampleCallback=" + audioSampleCallback +
                    ", videoFrameBufferCallback=" + videoFrameBufferCallback +
                    ", enableLowLegacyRendering=" + lowLegacyRenderingEnabled +
                    ", peerConnectionEvents=" + peerConnectionEvents +
                    '}';
        }
    }

    /**
     * One SdpObserver for all create and set calls. Each callback re-posts to the executor and
     * checks hasStop before it uses client state.
     */
    public class SdpHandler implements SdpObserver {

        private SdpHandler() {
        }

        public static void runSetSuccess(SdpHandler sdpHandler) {
            sdpHandler.handleSetSuccess();
        }

        @Override
        public void onCreateSuccess(final SessionDescription description) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    SdpHandler.runCreateSuccess(SdpHandler.this, description);
                }
            });

        }

        public static void runCreateSuccess(SdpHandler sdpHandler,
                                            SessionDescription description) {
            sdpHandler.handleCreateSuccess(description);
        }

        /**
         * The created SDP text goes through SdpUtil.addStereoParam before use. The result is
         * stored as the pending local description and then applied, which leads to
         * handleSetSuccess.
         */
        private void handleCreateSuccess(final SessionDescription origSdp) {
            if (PeerConnectionClient.getHasStop(PeerConnectionClient.this)) {
                LogUtils.w(TAG, "onCreateSuccessInner() mHasStop");
                return;
            }
            PeerConnectionClient.assignLocalDescription(PeerConnectionClient.this,
                    new SessionDescription(
                            origSdp.type, SdpUtil.addStereoParam(origSdp.description)));
            PeerConnectionClient.getPeerConnection(PeerConnectionClient.this).setLocalDescription(PeerConnectionClient.getSdpObserver(PeerConnectionClient.this),
                    PeerConnectionClient.getLocalDescription(PeerConnectionClient.this));
        }

        @Override
        public void onSetSuccess() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    SdpHandler.runSetSuccess(SdpHandler.this);
                }
            });

        }

        /**
         * A remote offer runs as follows. The remote is set with local null, so createAnswer is
         * called and onRemoteDescription fires. The answer is then created, stored and set, and on
         * this pass local is non-null, so onLocalDescription reports it. The initiator side
         * reports its own offer first, then later sees the remote answer set.
         */
        private void handleSetSuccess() {
            if (PeerConnectionClient.getHasStop(PeerConnectionClient.this)) {
                LogUtils.w(TAG, "onSetSuccessInner() mHasStop");
                return;
            }
            LogUtils.d(TAG, "onSetSuccessInner() mIsInitiator=" +
                    PeerConnectionClient.getInitiator(PeerConnectionClient.this) +
                    " LocalNull=" +
                    (PeerConnectionClient.getLocalDescription(PeerConnectionClient.this) == null) +
                    " RemoteNull=" +
                    (PeerConnectionClient.getRemoteDescription(PeerConnectionClient.this) == null));

            if (PeerConnectionClient.getInitiator(PeerConnectionClient.this)) {
                // The local offer has been set; hand it to the observer.
                if (PeerConnectionClient.getRemoteDescription(PeerConnectionClient.this) == null) {
                    // Reports what the connection now holds as its local description, not the
                    // stored copy, and then clears the pending marker.
                    PeerConnectionClient.getEvents(PeerConnectionClient.this).onLocalDescription(PeerConnectionClient.getPeerConnection(PeerConnectionClient.this).getLocalDescription());
                    PeerConnectionClient.assignLocalDescription(PeerConnectionClient.this, null);
                    return;
                }
            } else {
                if (PeerConnectionClient.getLocalDescription(PeerConnectionClient.this) != null) {
                    // The local answer has been set; hand it to the observer.
                    PeerConnectionClient.getEvents(PeerConnectionClient.this).onLocalDescription(PeerConnectionClient.getPeerConnection(PeerConnectionClient.this).getLocalDescription());
                    PeerConnectionClient.assignLocalDescription(PeerConnectionClient.this, null);
                    return;
                } else {
                    // We're answering and we just set the remote offer, so create our local answer.
                    PeerConnectionClient.getPeerConnection(PeerConnectionClient.this).createAnswer(PeerConnectionClient.getSdpObserver(PeerConnectionClient.this),
                            getMediaConstraints(
                                    SessionDescription.Type.ANSWER));
                }
            }

            // The remote description has been set; notify the observer.
            PeerConnectionClient.getEvents(PeerConnectionClient.this).onRemoteDescription();
            // Reached only when the set that succeeded was a remote description: either the answer
            // to our offer, or a remote offer whose answer is now being created.
            PeerConnectionClient.assignRemoteDescription(PeerConnectionClient.this, null);
        }

        /**
         * Creation errors are forwarded to the listener prefixed with "createSDP error: ".
         */
        @Override
        public void onCreateFailure(final String error) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (PeerConnectionClient.getHasStop(PeerConnectionClient.this)) {
                        LogUtils.w(TAG, "onCreateFailure() mHasStop");
                        return;
                    }
                    PeerConnectionClient.getEvents(PeerConnectionClient.this).onPeerConnectionError(
                            "createSDP error: " + error);
                }
            });
        }

        /**
         * Errors from applying either description are forwarded prefixed with "setSDP error: ".
         */
        @Override
        public void onSetFailure(final String error) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (PeerConnectionClient.getHasStop(PeerConnectionClient.this)) {
                        LogUtils.w(TAG, "onSetFailure() mHasStop");
                        return;
                    }
                    PeerConnectionClient.getEvents(PeerConnectionClient.this).onPeerConnectionError("setSDP error: " + error);
                }
            });
        }

    }

}
