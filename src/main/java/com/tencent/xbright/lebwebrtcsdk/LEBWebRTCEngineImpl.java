/*
 * Runs one Android peer-connection session that can publish local video (camera, screen or
 * app-supplied textures) with microphone audio, play back remote audio and video, or do both.
 * initialize builds everything in a fixed order: global library setup, a factory with the chosen
 * codecs and audio device, audio and SDP constraints, then the peer connection with its local
 * tracks, and finally a periodic stats poll. start creates an SDP offer that reaches the app
 * through onOfferCreate, and the app returns the remote answer through setRemoteSDP. Library
 * callbacks go to app listeners wrapped by ListenerProxies on a Handler. mState gates most calls,
 * mConnectState records negotiation progress, and release tears everything down so the engine can
 * be initialized again.
 */
package com.tencent.xbright.lebwebrtcsdk;

import android.content.Context;
import android.graphics.Matrix;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.tencent.xbright.lebwebrtcsdk.internal.ListenerProxies;
import com.tencent.xbright.lebwebrtcsdk.internal.SinkProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.twebrtc.AudioSource;
import org.twebrtc.AudioTrack;
import org.twebrtc.Camera1Enumerator;
import org.twebrtc.Camera2Enumerator;
import org.twebrtc.CameraEnumerator;
import org.twebrtc.CameraVideoCapturer;
import org.twebrtc.CustomVideoCapture;
import org.twebrtc.DataChannel;
import org.twebrtc.DefaultVideoDecoderFactory;
import org.twebrtc.DefaultVideoEncoderFactory;
import org.twebrtc.EglBase;
import org.twebrtc.FakeVideoEncoderFactory;
import org.twebrtc.H264Utils;
import org.twebrtc.IceCandidate;
import org.twebrtc.Loggable;
import org.twebrtc.Logging;
import org.twebrtc.MediaConstraints;
import org.twebrtc.MediaStream;
import org.twebrtc.MediaStreamTrack;
import org.twebrtc.PeerConnection;
import org.twebrtc.PeerConnectionFactory;
import org.twebrtc.RTCStatsCollectorCallback;
import org.twebrtc.RTCStatsReport;
import org.twebrtc.RtpParameters;
import org.twebrtc.RtpReceiver;
import org.twebrtc.RtpSender;
import org.twebrtc.RtpTransceiver;
import org.twebrtc.ScreenCapturerAndroid;
import org.twebrtc.SdpObserver;
import org.twebrtc.SessionDescription;
import org.twebrtc.SoftwareVideoDecoderFactory;
import org.twebrtc.SoftwareVideoEncoderFactory;
import org.twebrtc.StatsObserver;
import org.twebrtc.StatsReport;
import org.twebrtc.SurfaceTextureHelper;
import org.twebrtc.TextureBufferImpl;
import org.twebrtc.VideoCapturer;
import org.twebrtc.VideoCodecStatus;
import org.twebrtc.VideoDecoderFactoryBase;
import org.twebrtc.VideoEncoder;
import org.twebrtc.VideoEncoderFactory;
import org.twebrtc.VideoFrame;
import org.twebrtc.VideoProcessor;
import org.twebrtc.VideoSink;
import org.twebrtc.VideoSource;
import org.twebrtc.VideoTrack;
import org.twebrtc.audio.AudioDeviceModule;
import org.twebrtc.audio.JavaAudioDeviceModule;

/**
 * Implements the engine on one peer connection; the nested observer classes read and write the
 * outer fields directly, so callbacks and public methods share state such as mConnectState, the
 * remote tracks and the enable flags.
 */
public class LEBWebRTCEngineImpl implements LEBWebRTCEngine {

    /**
     * Each new instance reads this counter in its field initializer to form its id and tag;
     * create() increments it afterwards while holding the LEBWebRTCEngine class lock, so instances
     * made through create get ids 0, 1, 2 in order.
     */
    public static int sNextInstanceId = 0;

    public static final int STATE_IDLE = 0;
    public static final int STATE_INITIALIZED = 1;

    public final Context mAppContext;
    /**
     * Captured at construction, so it also feeds mTag and the stream and track ids built in the
     * constructor.
     */
    public final int mInstanceId = sNextInstanceId;
    public final String mTag = "LEBWebRTCEngineImpl-" + mInstanceId;

    /**
     * Owned by this engine: release() releases and nulls it even when the caller passed it in, and
     * initialize() creates a fresh one when it is null.
     */
    public EglBase mRootEglBase;
    public final String mStreamId;
    public final String mVideoTrackId;
    public final String mAudioTrackId;

    public LEBWebRTCEngineConfig mRtcEngineConfig;
    public LEBWebRTCPublishParameters mPublishParams;
    public LEBWebRTCPlaybackParameters mPlaybackParams;

    public PeerConnectionFactory mPeerConnectionFactory;
    public PeerConnection mPeerConnection;
    public final PCObserver mPCObserver = new PCObserver();
    public final SDPObserver mSDPObserver = new SDPObserver();
    public final RtpReceiverObserver mRtpObserver = new RtpReceiverObserver();
    public final StatsObserverImpl mStatsObserver = new StatsObserverImpl();

    /**
     * Single-thread scheduled pool used only for the periodic getStats poll set up by setupStats.
     */
    public ScheduledExecutorService mExecutor;

    public VideoCapturer mVideoCapture;
    /**
     * Guards against starting or stopping the capturer twice; set by setEnableVideoCaptureInternal
     * and cleared by release.
     */
    public boolean mVideoCaptureStarted = false;
    public VideoSource mLocalVideoSource;
    public VideoTrack mLocalVideoTrack;
    public RtpSender mLocalVideoSender;
    public SinkProxy mLocalVideoSink;
    public SurfaceTextureHelper mLocalSurfaceTexture;
    /**
     * Mirror decision for the current camera facing, computed by setupCameraFlip and read on the
     * capture thread in cropAndScale; it only affects texture buffers.
     */
    public boolean mCameraFlip = false;

    public VideoTrack mRemoteVideoTrack;
    public SinkProxy mRemoteVideoSink;
    /**
     * Stored playback preferences: initialize clears both when there are no playback parameters,
     * onAddTrack applies them to tracks that arrive later, and start reapplies them.
     */
    public boolean mRemoteVideoEnabled = true;
    public boolean mRemoteAudioEnable = true;

    public AudioSource mLocalAudioSource;
    public AudioTrack mLocalAudioTrack;
    public AudioTrack mRemoteAudioTrack;
    /**
     * Stored publish preferences; stop() leaves them untouched so the next start() restores them.
     */
    public boolean mLocalVideoEnabled = true;
    public boolean mLocalAudioEnabled = true;

    /**
     * Filled by createMediaConstraints; mAudioConstraints configures the audio source and
     * mSdpMediaConstraints is passed to createOffer.
     */
    public MediaConstraints mAudioConstraints;
    public MediaConstraints mSdpMediaConstraints;

    public LEBWebRTCEngineListeners.PlaybackListener mPlaybackListener;
    public LEBWebRTCEngineListeners.PublishListener mPublishListener;
    public LEBWebRTCEngineListeners.PublishStatsListener mPublishStatsListener;
    public LEBWebRTCEngineListeners.ConnectionStateListener mConnectionStateListener;

    /**
     * IDLE until createPeerConnection sets INITIALIZED; release swaps it back to IDLE. start,
     * setRemoteSDP and the capture toggles refuse to act unless it is INITIALIZED.
     */
    public final AtomicInteger mState;
    /**
     * Furthest negotiation stage reached (BEGIN, OFFER_CREATED, ICE_COMPLETED, WEBRTC_CONNECTED);
     * it is passed to onConnectFailed, start only creates an offer while it is BEGIN, and release
     * resets it.
     */
    public LEBWebRTCEngineListeners.ConnectionState mConnectState = LEBWebRTCEngineListeners.ConnectionState.STATE_BEGIN;

    /**
     * One proxy per engine, so release can detach the app logger by clearing the delegate.
     */
    public final LoggableProxy mLoggableProxy;

    /**
     * Constraint keys for the local audio source; createMediaConstraints sets each one to "true"
     * or "false" from the publish audio-processing bits.
     */
    public static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    public static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    public static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    public static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";

    /**
     * Construction and the counter increment happen under one lock, so two threads calling create
     * at the same time cannot get the same instance id.
     */
    public static LEBWebRTCEngine create(Context appContext, EglBase rootEglBase) {
        synchronized (LEBWebRTCEngine.class) {
            LEBWebRTCEngine instance = new LEBWebRTCEngineImpl(appContext, rootEglBase);
            sNextInstanceId++;
            return instance;
        }
    }

    /**
     * Ids derive from the instance id; instance 2, for example, gets stream "leb2", video track
     * "lebv2" and audio track "leba2". A null EGL base is replaced by a new one.
     */
    public LEBWebRTCEngineImpl(Context appContext, EglBase rootEglBase) {
        mStreamId = "leb" + mInstanceId;
        mVideoTrackId = "lebv" + mInstanceId;
        mAudioTrackId = "leba" + mInstanceId;
        mState = new AtomicInteger(STATE_IDLE);
        mLoggableProxy = new LoggableProxy();

        if (rootEglBase == null) {
            rootEglBase = EglBase.create();
        }
        mRootEglBase = rootEglBase;
        mAppContext = appContext;
    }

    @Override
    public boolean initialize(LEBWebRTCEngineConfig engineConfig, LEBWebRTCEngineListeners listener) {
        // A null handler makes the other overload build one on the calling thread's Looper.
        return initialize(engineConfig, listener, null);
    }

    @Override
    public synchronized boolean initialize(LEBWebRTCEngineConfig engineConfig, LEBWebRTCEngineListeners listener, Handler handler) {
        // Order of checks: config validity, then state, then a leftover factory; any failure
        // returns false before a listener is wrapped or a thread is created.
        if (!engineConfig.isValid()) {
            Log.e(mTag, "initialize, invalid RtcEngineConfig");
            return false;
        }

        int state = mState.get();
        if (state != STATE_IDLE) {
            Log.e(mTag, "initialize, invalid state " + state);
            return false;
        }

        // A non-null factory means an earlier setup was not released; release() is the only place
        // it is nulled.
        if (mPeerConnectionFactory != null) {
            Log.e(mTag, "PeerConnectionFactory isn't null");
            return false;
        }
        // release() released the EGL context; a new setup gets its own.
        if (mRootEglBase == null) {
            mRootEglBase = EglBase.create();
        }

        mRtcEngineConfig = engineConfig;
        // With no handler given, callbacks go to the calling thread's Looper, so that thread must
        // have one.
        if (handler == null) {
            handler = new Handler(Looper.myLooper());
        }
        // Each app listener is wrapped so that library threads can call these fields and the calls
        // reach the app through the handler.
        mConnectionStateListener = ListenerProxies.create(LEBWebRTCEngineListeners.ConnectionStateListener.class, listener.mConnectionStateListener, handler, mTag);
        mPlaybackListener = ListenerProxies.create(LEBWebRTCEngineListeners.PlaybackListener.class, listener.mPlaybackListener, handler, mTag);
        mPublishListener = ListenerProxies.create(LEBWebRTCEngineListeners.PublishListener.class, listener.mPublishListener, handler, mTag);
        mPublishStatsListener = ListenerProxies.create(LEBWebRTCEngineListeners.PublishStatsListener.class, listener.mPublishStatsListener, handler, null);


        // With no playback parameters, both remote flags are forced off, so any remote track that
        // still arrives is added disabled.
        mPlaybackParams = engineConfig.getPlaybackParams();
        if (mPlaybackParams != null) {
            if (!mPlaybackParams.isValid()) {
                Log.e(mTag, "invalid PlaybackParameters");
                return false;
            }
            // Remote frames reach the app's sink through this proxy, which also gets the playback
            // listener.
            mRemoteVideoSink = new SinkProxy(mPlaybackParams.mVideoSink, getPlaybackListener());
        } else {
            mRemoteAudioEnable = false;
            mRemoteVideoEnabled = false;
        }

        mPublishParams = engineConfig.getPublishParams();
        if (mPublishParams != null) {
            if (!mPublishParams.isValid()) {
                Log.e(mTag, "invalid PublishParameters");
                return false;
            }

            mLocalVideoSink = new SinkProxy(mPublishParams.mVideoSink, getPublishListener());
        }

        // Created before the remaining steps, so a later failure here still leaves the executor
        // for release() to shut down.
        mExecutor = Executors.newScheduledThreadPool(1);

        // The order matters: the library's global initialize must run before a factory is built,
        // the constraints must exist before createPeerConnection builds the audio source from
        // them, and the peer connection creates the local tracks.
        if (!initStaticConfig()) {
            return false;
        }
        if (!createPeerConnectionFactory()) {
            return false;
        }
        if (!createMediaConstraints()) {
            return false;
        }
        if (!createPeerConnection()) {
            return false;
        }
        // Scheduled last because the polling task reads mPeerConnection.
        setupStats();
        return true;
    }

    @Override
    public synchronized void release() {
        // The stats poll is stopped first so that no getStats call runs against a connection
        // disposed below; the wait is capped at 200 ms.
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            try {
                mExecutor.awaitTermination(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Do nothing
            }
            mExecutor = null;
        }

        // The state becomes IDLE whatever it was. When it was not INITIALIZED, the method logs and
        // returns here, leaving the other fields as they are.
        int state = mState.getAndSet(STATE_IDLE);
        if (state != STATE_INITIALIZED) {
            Log.e(mTag, "release, invalid state " + state);
            return;
        }
        // Close peer conn
        Logging.d(mTag, "release, closing peer connection");
        // The connection is disposed before the sources, capturer and factory it uses.
        if (mPeerConnection != null) {
            mPeerConnection.dispose();
            mPeerConnection = null;
        }
        // The remote tracks went with the connection; a new setup negotiates from the start.
        mRemoteVideoTrack = null;
        mRemoteAudioTrack = null;
        mConnectState = LEBWebRTCEngineListeners.ConnectionState.STATE_BEGIN;

        // Close the audio source
        Logging.d(mTag, "release, closing audio source");
        if (mLocalAudioSource != null) {
            mLocalAudioSource.dispose();
            mLocalAudioSource = null;
        }

        // Stop video capture
        Logging.d(mTag, "release, stop video capture");
        // An interrupted stopCapture is rethrown as a RuntimeException, so the capturer and
        // everything after it in this method are not released in that case.
        if (mVideoCapture != null) {
            try {
                mVideoCapture.stopCapture();
            } catch (InterruptedException e) {
                Logging.e(mTag, "stop capture failed", e);
                throw new RuntimeException(e);
            }
            mVideoCapture.dispose();
            mVideoCapture = null;
            mVideoCaptureStarted = false;
        }

        // Close the video source
        Logging.d(mTag, "release, closing video source");
        if (mLocalVideoSource != null) {
            mLocalVideoSource.dispose();
            mLocalVideoSource = null;
        }

        if (mLocalSurfaceTexture != null) {
            mLocalSurfaceTexture.dispose();
            mLocalSurfaceTexture = null;
        }

        if (mLocalVideoSink != null) {
            mLocalVideoSink.dispose();
            mLocalVideoSink = null;
        }

        if (mRemoteVideoSink != null) {
            mRemoteVideoSink.dispose();
            mRemoteVideoSink = null;
        }

        Logging.d(mTag, "release, closing peer connection factory");
        // Disposed after every object it created.
        if (mPeerConnectionFactory != null) {
            mPeerConnectionFactory.dispose();
            mPeerConnectionFactory = null;
        }

        if (mRootEglBase != null) {
            mRootEglBase.release();
            mRootEglBase = null;
        }

        // reset loggable proxy
        mLoggableProxy.setImpl(null);

        Log.d(mTag, "release done");
    }

    @Override
    public boolean start() {
        if (mState.get() != STATE_INITIALIZED) {
            Logging.e(mTag, "start, invalid state");
            return false;
        }

        // After the offer is created, onCreateSuccess moves mConnectState past BEGIN, so repeated
        // start() calls do not renegotiate; only release() resets it.
        if (mConnectState == LEBWebRTCEngineListeners.ConnectionState.STATE_BEGIN) {
            // Create SDP offer
            mPeerConnection.createOffer(mSDPObserver, mSdpMediaConstraints);
        }

        // setFlag is true here but the value passed is the stored flag itself, so this only
        // re-applies preferences that stop() may have overridden.
        if (mRtcEngineConfig.isEnablePlayback()) {
            setEnableAudioPlaybackInternal(mRemoteAudioEnable, true);
            setEnableVideoPlaybackInternal(mRemoteVideoEnabled, true);
        }

        if (mRtcEngineConfig.isEnablePublish()) {
            setEnableAudioCaptureInternal(mLocalAudioEnabled, true);
            setEnableVideoCaptureInternal(mLocalVideoEnabled, true);
        }
        return true;
    }

    @Override
    public void stop() {
        if (mRtcEngineConfig.isEnablePlayback()) {
            setEnableAudioPlaybackInternal(false, false);
            setEnableVideoPlaybackInternal(false, false);
        }

        if (mRtcEngineConfig.isEnablePublish()) {
            setEnableAudioCaptureInternal(false, false);
            setEnableVideoCaptureInternal(false, false);
        }
    }

    @Override
    public void setRemoteSDP(String sdp) {
        if (mState.get() != STATE_INITIALIZED) {
            Logging.e(mTag, "setRemoteSDP, invalid state");
            return;
        }

        SessionDescription remoteDesc = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
        mPeerConnection.setRemoteDescription(mSDPObserver, remoteDesc);
    }

    @Override
    public Surface getInputSurface() {
        // Builds a new Surface on each call from the capture helper's SurfaceTexture, which exists
        // only after publish setup in initialize has run createVideoTrack.
        return new Surface(mLocalSurfaceTexture.getSurfaceTexture());
    }

    @Override
    public boolean sendCustomTexture(int textureId, long timestampNs, boolean isOES, Matrix transformMatrix, int width, int height) {
        // Only the capturer built for the CAPTURE_CUSTOM_TEXTURE and CAPTURE_CUSTOM_SURFACE modes
        // accepts app textures; other modes log and return false.
        if (mVideoCapture instanceof CustomVideoCapture) {
            return ((CustomVideoCapture) mVideoCapture).sendCustomTexture(textureId, timestampNs, isOES, transformMatrix, width, height);
        } else {
            Logging.e(mTag, "capture mode " + mPublishParams.mVideoCaptureMode + " doesn't support sendCustomTexture");
            return false;
        }
    }

    @Override
    public void setEnableAudioCapture(boolean enable) {
        // The public setters pass setFlag true, so the value is also stored as the preference that
        // start() later reapplies.
        setEnableAudioCaptureInternal(enable, true);
    }

    @Override
    public void setEnableAudioPlayback(boolean enable) {
        setEnableAudioPlaybackInternal(enable, true);
    }

    @Override
    public void setEnableVideoCapture(boolean enable) {
        setEnableVideoCaptureInternal(enable, true);
    }

    @Override
    public void setEnableVideoPlayback(boolean enable) {
        setEnableVideoPlaybackInternal(enable, true);
    }

    @Override
    public void switchCamera() {
        if (!mVideoCaptureStarted) {
            Logging.e(mTag, "switchCamera, video capture isn't started");
            return;
        }

        if (mVideoCapture instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) mVideoCapture).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean frontCamera) {
                    Logging.d(mTag, "switchCamera done, current camera " + (frontCamera?"front" : "rear"));
                    setupCameraFlip(frontCamera);
                }
                @Override
                public void onCameraSwitchError(String message) {
                    Logging.e(mTag, "switchCamera error, " + message);
                }
            });
        } else {
            Logging.e(mTag, "current capture is not camera");
        }
    }

    @Override
    public EglBase.Context getSharedContext() {
        // Exposes the engine-owned EGL context that the capture helper and the hardware codecs
        // share; it is null after release until the next initialize.
        return mRootEglBase.getEglBaseContext();
    }

    private boolean initStaticConfig() {
        // Global library setup, run on every initialize before the factory is built.
        final PeerConnectionFactory.InitializationOptions.Builder initializationOptionsBuilder = PeerConnectionFactory.InitializationOptions.builder(mAppContext);
        initializationOptionsBuilder.setFieldTrials(getFieldTrials());
        // Apply log config
        LEBWebRTCEngineConfig.Loggable loggable = mRtcEngineConfig.getLoggable();
        // The configured severity is used as an index into Logging.Severity.values(), so it must
        // be a valid ordinal there or this line throws.
        Logging.Severity severity = Logging.Severity.values()[mRtcEngineConfig.getLoggingSeverity()];
        if (loggable != null) {
            mLoggableProxy.setImpl(loggable);
            initializationOptionsBuilder.setInjectableLogger(mLoggableProxy, severity);
        }
        // With an app logger, library logs go through the proxy at the chosen severity; without
        // one, they go to debug output at that same severity.
        PeerConnectionFactory.initialize(initializationOptionsBuilder.createInitializationOptions());
        if (loggable == null) {
            Logging.enableLogToDebugOutput(severity);
        }

        // force enable B frame
        H264Utils.enableBFrame(true);
        return true;
    }

    /**
     * Always returns null, so no field trials are passed to the library.
     */
    private String getFieldTrials() {
        mRtcEngineConfig.isEnablePlayback();
        mRtcEngineConfig.isEnablePublish();
        return null;
    }

    /**
     * Builds the factory with the custom audio device and the codec factories that match the
     * publish and playback modes; either codec setup step can abort before the factory is created.
     */
    private boolean createPeerConnectionFactory() {
        Logging.d(mTag, "createPeerConnectionFactory");
        final PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();
        AudioDeviceModule adm = createAudioDevice();
        builder.setAudioDeviceModule(adm);

        if (!setupPeerConnectionFactoryPlayback(builder)) {
            return false;
        }
        if (!setupPeerConnectionFactoryPublish(builder)) {
            return false;
        }

        mPeerConnectionFactory = builder.createPeerConnectionFactory();
        // The factory has been built with the module, and this releases the local handle to it.
        adm.release();

        return true;
    }

    /**
     * Always returns true; publish controls only the audio constraints and playback controls only
     * the receive constraints.
     */
    private boolean createMediaConstraints() {
        Logging.d(mTag, "createMediaConstraints");
        // Create audio constraints
        mAudioConstraints = new MediaConstraints();
        // Create SDP constraints. Request to receive audios and videos
        mSdpMediaConstraints = new MediaConstraints();

        if (mRtcEngineConfig.isEnablePublish()) {
            // Each processing bit becomes a "true" or "false" string; with only the AEC bit set,
            // for example, echo cancellation is "true" and the other three keys are "false".
            Boolean echoCancellation = (mPublishParams.mAudioProcessing & LEBWebRTCPublishParameters.AUDIO_PROCESSING_AEC) != 0;
            mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, echoCancellation.toString()));
            Boolean autoGainControl = (mPublishParams.mAudioProcessing & LEBWebRTCPublishParameters.AUDIO_PROCESSING_AGC) != 0;
            mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, autoGainControl.toString()));
            Boolean noiseSuppression = (mPublishParams.mAudioProcessing & LEBWebRTCPublishParameters.AUDIO_PROCESSING_ANC) != 0;
            // The ANC bit drives both this key and the noise-suppression key below.
            mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, noiseSuppression.toString()));
            mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, noiseSuppression.toString()));
        }

        // Receive offers are requested only for playback; a publish-only engine offers to send
        // without asking to receive.
        if (mRtcEngineConfig.isEnablePlayback()) {
            mSdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            mSdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        }

        return true;
    }

    private boolean createPeerConnection() {
        // The factory can be null only when createPeerConnectionFactory was skipped or failed.
        if (mPeerConnectionFactory == null) {
            Logging.e(mTag, "PeerConnection factory is not created");
            return false;
        }

        Logging.d(mTag, "createPeerConnection");

        // No ICE servers are configured, so candidates are gathered from local interfaces only,
        // and TCP candidates are turned off below.
        final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        final PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        // A 20-packet audio jitter buffer with fast acceleration, which bounds how much audio can
        // queue before playout.
        rtcConfig.audioJitterBufferMaxPackets = 20;
        rtcConfig.audioJitterBufferFastAccelerate = true;
        // DTLS-SRTP stays at the library default unless the config turns encryption off.
        if (!mRtcEngineConfig.getEncryption()) {
            rtcConfig.enableDtlsSrtp = false;
        }
        if (mRtcEngineConfig.isEnablePublish()) {
            // CPU overuse adaptation is on for every degradation mode except DISABLED.
            rtcConfig.enableCpuOveruseDetection = mPublishParams.mDegradation != LEBWebRTCPublishParameters.Degradation.DISABLED;
        }

        mPeerConnection = mPeerConnectionFactory.createPeerConnection(rtcConfig, mPCObserver);
        // Set here, before the local tracks are added, because setEnableVideoCapture at the end of
        // this method checks for INITIALIZED.
        mState.set(STATE_INITIALIZED);

        if (mRtcEngineConfig.isEnablePublish()) {
            final List<String> mediaStreamLabels = new ArrayList<>();
            // Audio and video are added under the same stream id so the remote side groups them
            // into one stream.
            mediaStreamLabels.add(mStreamId);

            // video capture
            VideoCapturer capture = createVideoCapture();
            if (capture == null) {
                return false;
            }
            mVideoCapture = capture;

            createVideoTrack(capture);
            mPeerConnection.addTrack(mLocalVideoTrack, mediaStreamLabels);

            // audio track
            createAudioTrack();
            mPeerConnection.addTrack(mLocalAudioTrack, mediaStreamLabels);

            // video sender
            findVideoSender();
            setEnableVideoCapture(true);
        }

        return true;
    }

    /**
     * Connects capturer, source and track: frames go from the capturer through LocalVideoProcessor
     * (crop, scale, mirror) into the source, and the track feeds the app's local preview sink.
     */
    private void createVideoTrack(VideoCapturer capture) {
        // Capture frames arrive on this helper's thread, which shares the root EGL context so that
        // texture frames can be used by the hardware encoder.
        mLocalSurfaceTexture = SurfaceTextureHelper.create("CaptureThread", mRootEglBase.getEglBaseContext());
        // The source is treated as a screencast when the capturer says so or when the degradation
        // preference is MAINTAIN_RESOLUTION.
        boolean isScreencast = capture.isScreencast() || mPublishParams.mDegradation == LEBWebRTCPublishParameters.Degradation.MAINTAIN_RESOLUTION;
        mLocalVideoSource = mPeerConnectionFactory.createVideoSource(isScreencast);
        mLocalVideoSource.setVideoProcessor(new LocalVideoProcessor());
        capture.initialize(mLocalSurfaceTexture, mAppContext, mLocalVideoSource.getCapturerObserver());

        mLocalVideoTrack = mPeerConnectionFactory.createVideoTrack(mVideoTrackId, mLocalVideoSource);
        mLocalVideoTrack.setEnabled(true);
        mLocalVideoTrack.addSink(mLocalVideoSink);
    }

    private void createAudioTrack() {
        // The source uses the processing constraints built in createMediaConstraints.
        mLocalAudioSource = mPeerConnectionFactory.createAudioSource(mAudioConstraints);
        mLocalAudioTrack = mPeerConnectionFactory.createAudioTrack(mAudioTrackId, mLocalAudioSource);
        mLocalAudioTrack.setEnabled(true);
    }

    private void findVideoSender() {
        // Senders with no track are skipped; if several carry video, the last one wins, and it is
        // the one setVideoMaxBitrate later tunes.
        for (RtpSender sender : mPeerConnection.getSenders()) {
            if (sender.track() != null) {
                String trackType = sender.track().kind();
                if (trackType.equals("video")) {
                    mLocalVideoSender = sender;
                }
            }
        }
    }

    private VideoCapturer createVideoCapture() {
        // Any mode other than screen or the two custom modes falls through to camera capture.
        LEBWebRTCPublishParameters.VideoCaptureMode videoCaptureMode = mPublishParams.mVideoCaptureMode;
        VideoCapturer capturer = null;
        if (videoCaptureMode == LEBWebRTCPublishParameters.VideoCaptureMode.CAPTURE_SCREEN) {
            capturer = createScreenCapture();
        } else if (videoCaptureMode == LEBWebRTCPublishParameters.VideoCaptureMode.CAPTURE_CUSTOM_TEXTURE ||
                videoCaptureMode == LEBWebRTCPublishParameters.VideoCaptureMode.CAPTURE_CUSTOM_SURFACE) {
            capturer = createTextureIdCapture();
        } else {
            capturer =  createCameraCapture();
        }
        return capturer;
    }

    private VideoCapturer createCameraCapture() {
        CameraEnumerator enumerator;
        // Camera2 is used when the device supports it; otherwise Camera1 is used with its
        // constructor flag set to true.
        if (useCamera2()) {
            enumerator = new Camera2Enumerator(mAppContext);
        } else {
            enumerator = new Camera1Enumerator(true);
        }

        VideoCapturer videoCapture = createCameraCapture(enumerator);
        if (videoCapture == null) {
            Logging.e(mTag, "failed to create video capture");
        }

        return videoCapture;
    }

    /**
     * Returns the first device whose facing matches the requested direction and whose capturer
     * could be built. With only a rear camera and CAMERA_FRONT requested, for example, nothing
     * matches and null is returned.
     */
    private VideoCapturer createCameraCapture(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        boolean frontFacing = mPublishParams.mCameraDirection == LEBWebRTCPublishParameters.CAMERA_DIRECTION.CAMERA_FRONT;
        String cameraType = frontFacing? "front": "rear";
        for (String deviceName : deviceNames) {
            boolean isFrontFacing = enumerator.isFrontFacing(deviceName);
            if (isFrontFacing == frontFacing) {
                Logging.d(mTag, "creating " + cameraType + " facing camera capture >>>");
                final CameraVideoCapturer videoCapture = enumerator.createCapturer(deviceName, null);

                if (videoCapture != null) {
                    Logging.d(mTag, "creating " + cameraType + " facing camera capture success <<<");
                    // The mirror flag is set for the chosen facing before the first frame, because
                    // cropAndScale reads it for every frame.
                    setupCameraFlip(frontFacing);
                    return videoCapture;
                }
            }
        }

        Logging.e(mTag, "creating " + cameraType + " facing camera capture failed <<<");
        return null;
    }


    private boolean useCamera2() {
        boolean useCamera2 = Camera2Enumerator.isSupported(mAppContext);
        Logging.d(mTag, "useCamera2 " + useCamera2);

        return useCamera2;
    }

    private VideoCapturer createScreenCapture() {
        // Screen capture needs the permission result data from the app's MediaProjection request;
        // without it no capturer is built.
        if (mPublishParams.mMediaProjectionPermissionResultData == null) {
            Logging.e(mTag, "createScreenCapture, MediaProjectionPermissionResultData is null");
            return null;
        }
        ScreenCapturerAndroid capturer = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // When the system stops the projection, the publish listener gets onVideoCaptureStop.
            MediaProjection.Callback mediaProjectionCallback = new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    Logging.d(mTag, "screen capture stop");
                    getPublishListener().onVideoCaptureStop();
                }
            };
            capturer = new ScreenCapturerAndroid(mPublishParams.mMediaProjectionPermissionResultData, mediaProjectionCallback);
        } else {
            Logging.e(mTag, "unsupported below api level 21");
            return null;
        }

        return capturer;
    }

    private VideoCapturer createTextureIdCapture() {
        return new CustomVideoCapture();
    }


    /**
     * Mirrors when the mask bit for the current side is set. With only the front bit set, for
     * example, the front camera mirrors and the rear camera does not; with both bits set, both
     * sides mirror.
     */
    private void setupCameraFlip(boolean frontFacing) {
        mCameraFlip = ((mPublishParams.mCameraMirrorFlag & LEBWebRTCPublishParameters.CAMERA_MIRROR_MASK_FRONT) != 0 && frontFacing)
            || ((mPublishParams.mCameraMirrorFlag & LEBWebRTCPublishParameters.CAMERA_MIRROR_MASK_REAR) != 0 && !frontFacing);
    }


    /**
     * Hardware decoding uses the shared EGL context. When publishing is off, the encoder slot gets
     * a FakeVideoEncoderFactory built from the decoder factory instead of a real encoder.
     */
    private boolean setupPeerConnectionFactoryPlayback(PeerConnectionFactory.Builder builder) {
        if (!mRtcEngineConfig.isEnablePlayback()) {
            return true;
        }

        VideoDecoderFactoryBase decoderFactory;
        if (mPlaybackParams.mEnableHwDecoder) {
            decoderFactory = new DefaultVideoDecoderFactory(mRootEglBase.getEglBaseContext());
        } else {
            decoderFactory = new SoftwareVideoDecoderFactory();
        }
        builder.setVideoDecoderFactory(decoderFactory);
        if (!mRtcEngineConfig.isEnablePublish()) {
            builder.setVideoEncoderFactory(new FakeVideoEncoderFactory(decoderFactory));
        }

        return true;
    }

    /**
     * Publishing requires the H264 bit in the codec mask; a mask without it fails initialize.
     */
    private boolean setupPeerConnectionFactoryPublish(PeerConnectionFactory.Builder builder) {
        if (!mRtcEngineConfig.isEnablePublish()) {
            return true;
        }

        VideoEncoderFactory encoderFactory;
        if ((LEBWebRTCEngineConfig.VIDEO_CODEC_H264 & mPublishParams.mVideoCodec) == 0) {
            Logging.e(mTag, "invalid video codec " + mPublishParams.mVideoCodec);
            return false;
        }

        // Both encoder paths get their own EncoderObserverImpl, which reports start, fallback and
        // failure to the publish listener; the hardware path also takes the key frame interval.
        if (mPublishParams.mEnableHwEncoder) {
            DefaultVideoEncoderFactory defEncoderFactory = new DefaultVideoEncoderFactory(mRootEglBase.getEglBaseContext(), false, mPublishParams.mKeyFrameIntervalSec);
            defEncoderFactory.setEncoderObserver(new EncoderObserverImpl());
            encoderFactory = defEncoderFactory;
        } else {
            SoftwareVideoEncoderFactory softEncoderFactory = new SoftwareVideoEncoderFactory();
            softEncoderFactory.setEncoderObserver(new EncoderObserverImpl());
            encoderFactory = softEncoderFactory;
        }
        builder.setVideoEncoderFactory(encoderFactory);
        return true;
    }

    /**
     * The audio module's record callbacks go to the publish listener and its playback (AudioTrack)
     * callbacks go to the playback listener, each logged first.
     */
    private AudioDeviceModule createAudioDevice() {
        final JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Logging.e(mTag, "onWebRtcAudioRecordInitError: " + errorMessage);
                getPublishListener().onAudioRecordInitError(errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(
                    JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                Logging.e(mTag, "onWebRtcAudioRecordStartError: " + errorCode + ", " + errorMessage);
                getPublishListener().onAudioRecordStartError(errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Logging.e(mTag, "onWebRtcAudioRecordError: " + errorMessage);
                getPublishListener().onAudioRecordError(errorMessage);
            }
        };

        final JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
                Logging.e(mTag, "onWebRtcAudioTrackInitError: " + errorMessage);
                getPlaybackListener().onAudioTrackInitError(errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackStartError(
                    JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                Logging.e(mTag, "onWebRtcAudioTrackStartError: " + errorCode + ", " + errorMessage);
                getPlaybackListener().onAudioTrackStartError(errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
                Logging.e(mTag, "onWebRtcAudioTrackError: " + errorMessage);
                getPlaybackListener().onAudioTrackError(errorMessage);
            }
        };

        final JavaAudioDeviceModule.AudioRecordStateCallback audioRecordStateCallback = new JavaAudioDeviceModule.AudioRecordStateCallback() {
            @Override
            public void onWebRtcAudioRecordStart() {
                Logging.d(mTag, "onWebRtcAudioRecordStart");
                getPublishListener().onAudioRecordStart();
            }

            @Override
            public void onWebRtcAudioRecordStop() {
                Logging.d(mTag, "onWebRtcAudioRecordStop");
                getPublishListener().onAudioRecordStop();
            }
        };

        final JavaAudioDeviceModule.AudioTrackStateCallback audioTrackStateCallback = new JavaAudioDeviceModule.AudioTrackStateCallback() {
            @Override
            public void onWebRtcAudioTrackStart() {
                Logging.d(mTag, "onWebRtcAudioTrackStart");
                getPlaybackListener().onAudioTrackStart();
            }

            @Override
            public void onWebRtcAudioTrackStop() {
                Logging.d(mTag, "onWebRtcAudioTrackStop");
                getPlaybackListener().onAudioTrackStop();
            }
        };

        // Every error and state callback is registered, so audio device events are the only way
        // the app learns of microphone or speaker failures.
        return JavaAudioDeviceModule.builder(mAppContext)
                .setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback)
                .setAudioRecordStateCallback(audioRecordStateCallback)
                .setAudioTrackStateCallback(audioTrackStateCallback)
                .createAudioDeviceModule();
    }

    /**
     * The first poll runs after 1 second and later polls run every getStatsCollectInterval()
     * seconds on the executor thread. A non-positive interval makes scheduleAtFixedRate throw.
     */
    private void setupStats() {
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                mPeerConnection.getStats(mStatsObserver, null);
            }
        }, 1, mRtcEngineConfig.getStatsCollectInterval(), TimeUnit.SECONDS);
    }

    /**
     * Called from onCreateSuccess once an offer exists. It returns quietly when there is no video
     * sender (playback only) or the sender has no encodings yet.
     */
    private void setVideoMaxBitrate() {
        if (mLocalVideoSender == null) {
            Logging.w(mTag, "setVideoMaxBitrate, sender is not ready");
            return;
        }

        final RtpParameters parameters = mLocalVideoSender.getParameters();
        if (parameters.encodings.size() == 0) {
            Logging.w(mTag, "setVideoMaxBitrate, RtpParameters are not ready");
            return;
        }

        // The value is in kbps; 1500, for example, becomes 1,500,000 bps below, and 0 or less
        // removes the limit.
        int bitrateKbps = mPublishParams.mVideoMaxBitrate;
        Logging.d(mTag, "setVideoMaxBitrate, bitrate " + bitrateKbps + " kbps");
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            // Null value means no limit.
            encoding.maxBitrateBps = bitrateKbps > 0 ? bitrateKbps * 1000 : null;
            // A frame-rate cap is applied to every encoding, falling back to 15 fps when the
            // configured rate is zero or negative.
            int fps = mPublishParams.mVideoFps > 0 ? mPublishParams.mVideoFps : 15;
            encoding.maxFramerate = fps;// limit fps
        }
        // A rejected update is only logged, so the previous sender parameters stay in effect.
        if (!mLocalVideoSender.setParameters(parameters)) {
            Logging.e(mTag, "setVideoMaxBitrate, setParameters failed");
        }
    }

    /**
     * setFlag false (from stop) changes the track without touching the stored preference; the
     * track is null for playback-only engines.
     */
    private void setEnableAudioCaptureInternal(boolean enable, boolean setFlag) {
        if (mState.get() != STATE_INITIALIZED) {
            Logging.e(mTag, "setEnableAudioCapture, invalid state");
            return;
        }

        if (setFlag) {
            mLocalAudioEnabled = enable;
        }
        if (mLocalAudioTrack != null) {
            mLocalAudioTrack.setEnabled(enable);
        }
    }

    /**
     * Unlike the capture toggles, this has no state check: before the remote audio track arrives,
     * only the flag changes, and onAddTrack applies it later.
     */
    private void setEnableAudioPlaybackInternal(boolean enable, boolean setFlag) {
        if (setFlag) {
            mRemoteAudioEnable = enable;
        }
        if (mRemoteAudioTrack != null) {
            mRemoteAudioTrack.setEnabled(enable);
        }
    }

    /**
     * Besides enabling the track, this starts or stops the capturer itself, using the publish
     * width, height and fps, so a disabled video stream stops capture work.
     */
    private void setEnableVideoCaptureInternal(boolean enable, boolean setFlag) {
        if (mState.get() != STATE_INITIALIZED) {
            Logging.e(mTag, "setEnableVideoCapture, invalid state");
            return;
        }

        if (setFlag) {
            mLocalVideoEnabled = enable;
        }

        // Needs both the capturer and the track, which exist only for publish engines after
        // createPeerConnection.
        if (mVideoCapture != null && mLocalVideoTrack != null) {
            if (enable) {
                if (!mVideoCaptureStarted) {
                    mVideoCapture.startCapture(mPublishParams.mVideoWidth, mPublishParams.mVideoHeight, mPublishParams.mVideoFps);
                    Logging.d(mTag, "setEnableVideoCapture, enabled");
                    mVideoCaptureStarted = true;
                } else {
                    Logging.d(mTag, "setEnableVideoCapture, enabled already");
                }
            } else {
                if (mVideoCaptureStarted) {
                    try {
                        mVideoCapture.stopCapture();
                        Logging.d(mTag, "setEnableVideoCapture, disabled");
                        // The flag is cleared only when stopCapture returns normally, so an
                        // interrupted stop leaves the capturer counted as started.
                        mVideoCaptureStarted = false;
                    } catch (InterruptedException e) {
                        Logging.e(mTag, "setEnableVideoCapture, stopCapture", e);
                    }
                } else {
                    Logging.d(mTag, "setEnableVideoCapture, disabled already");
                }
            }
            // The track follows the request even when the capturer was already in the requested
            // state.
            mLocalVideoTrack.setEnabled(enable);
        } else {
            if (enable) {
                Logging.e(mTag, "setEnableVideoCapture, cannot enable since local video is null");
            }
        }
    }

    /**
     * Same deferred behaviour as audio playback: onAddTrack applies the stored flag to a track
     * that arrives later.
     */
    private void setEnableVideoPlaybackInternal(boolean enable, boolean setFlag) {
        if (setFlag) {
            mRemoteVideoEnabled = enable;
        }
        if (mRemoteVideoTrack != null) {
            mRemoteVideoTrack.setEnabled(enable);
        }
    }

    private LEBWebRTCEngineListeners.ConnectionStateListener getStateListener() {
        return mConnectionStateListener;
    }

    private LEBWebRTCEngineListeners.PublishListener getPublishListener() {
        return mPublishListener;
    }

    private LEBWebRTCEngineListeners.PlaybackListener getPlaybackListener() {
        return mPlaybackListener;
    }

    /**
     * Receives peer connection events on a library thread, updates mConnectState and the remote
     * tracks, and calls the connection state listener.
     */
    public class PCObserver implements PeerConnection.Observer {
        public final String TAG = mTag + "-PCObserver";

        private PCObserver() {}

        @Override
        public void onRemoveStream(MediaStream stream) {
            Logging.d(TAG, "onRemoveStream");
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Logging.d(TAG, "onSignalingChange " + newState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            Logging.d(TAG, "onIceConnectionChange " + newState);
            // COMPLETED is recorded as a stage but not reported; only the peer connection state
            // below calls the listener.
            if (newState == PeerConnection.IceConnectionState.COMPLETED) {
                mConnectState = LEBWebRTCEngineListeners.ConnectionState.STATE_ICE_COMPLETED;
            }
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            Logging.d(TAG, "PeerConnectionState " + newState);
            // CONNECTED records the final stage and reports it. DISCONNECTED and FAILED only
            // report, and FAILED passes the last stage reached, for example STATE_ICE_COMPLETED.
            if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                mConnectState = LEBWebRTCEngineListeners.ConnectionState.STATE_WEBRTC_CONNECTED;
                getStateListener().onConnect();
            } else if (newState == PeerConnection.PeerConnectionState.DISCONNECTED) {
                getStateListener().onDisconnect();
            } else if (newState == PeerConnection.PeerConnectionState.FAILED) {
                getStateListener().onConnectFailed(mConnectState);
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Logging.d(TAG, "onIceConnectionReceivingChange " + receiving);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
            Logging.d(TAG, "onAddStream");
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            Logging.d(TAG, "onIceCandidate: " + candidate.toString());
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Logging.d(TAG, "onIceGatheringChange " + newState);
        }

        @Override public void onRenegotiationNeeded() {
            Logging.d(TAG, "onRenegotiationNeeded");
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            // Each receiver gets the shared observer so the first incoming packet of each media
            // type is reported.
            receiver.SetObserver(mRtpObserver);
            MediaStreamTrack track = receiver.track();
            if (track instanceof VideoTrack) {
                Logging.d(TAG, "onAddTrack VideoTrack");
                // The remote track takes the stored preference at once, so a call to
                // setEnableVideoPlayback(false) made before the track arrived still holds.
                mRemoteVideoTrack = (VideoTrack) track;
                mRemoteVideoTrack.setEnabled(mRemoteVideoEnabled);
                if (mRemoteVideoSink != null) {
                    mRemoteVideoTrack.addSink(mRemoteVideoSink);
                } else {
                    Logging.w(TAG, "no remote video sink");
                }
            } else if (track instanceof AudioTrack) {
                Logging.d(TAG, "onAddTrack AudioTrack");
                mRemoteAudioTrack = (AudioTrack) track;
                mRemoteAudioTrack.setEnabled(mRemoteAudioEnable);
            }
        }

        @Override
        public void onDataChannel(DataChannel channel) {
            Logging.d(TAG, "onDataChannel");
        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {
            Logging.d(TAG, "onTrack");
        }
    }

    /**
     * Turns the library's first-packet event into the listener's own media type; any other media
     * type is ignored.
     */
    public class RtpReceiverObserver implements RtpReceiver.Observer {
        public final String TAG = mTag + "-RtpReceiverObserver";

        private RtpReceiverObserver() {}

        @Override
        public void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType) {
            Logging.d(TAG, "onFirstPacketReceived " + mediaType);
            if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
                getPlaybackListener().onRemoteFirstPacketReceived(LEBWebRTCEngineListeners.MediaType.MEDIATYPE_AUDIO);
            } else if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                getPlaybackListener().onRemoteFirstPacketReceived(LEBWebRTCEngineListeners.MediaType.MEDIATYPE_VIDEO);
            }
        }
    }

    /**
     * One shared instance handles both createOffer and set-description results; onCreateSuccess is
     * reached only through the offer made in start().
     */
    public class SDPObserver implements SdpObserver {
        public final String TAG = mTag + "-SDPObserver";

        private SDPObserver() {}

        @Override
        public void onCreateSuccess(SessionDescription desc) {
            Logging.d(TAG, "onCreateSuccess");
            // The local description is set first, then the bitrate caps (the sender's encodings
            // exist only once an offer is made), and finally the SDP goes to the app to send to
            // the remote side.
            mConnectState = LEBWebRTCEngineListeners.ConnectionState.STATE_OFFER_CREATED;
            mPeerConnection.setLocalDescription(mSDPObserver, desc);
            setVideoMaxBitrate();
            getStateListener().onOfferCreate(desc.description);
        }

        @Override
        public void onSetSuccess() {
            Logging.d(TAG, "onSetSuccess");
        }

        /**
         * Create and set failures both report onConnectFailed with the current stage; a failed
         * remote answer, for example, reports STATE_OFFER_CREATED or later.
         */
        @Override
        public void onCreateFailure(String error) {
            Logging.e(TAG, "onCreateFailure: " + error);
            getStateListener().onConnectFailed(mConnectState);
        }

        @Override
        public void onSetFailure(String error) {
            Logging.e(TAG, "onSetFailure: " + error);
            getStateListener().onConnectFailed(mConnectState);
        }
    }

    /**
     * One instance per encoder factory; notifyStart makes onVideoEncoderStart fire only on the
     * first successful init for that factory, not again after later re-inits.
     */
    public class EncoderObserverImpl implements VideoEncoder.EncoderObserver {
        public boolean notifyStart = true;
        private EncoderObserverImpl() {

        }

        @Override
        public void onCreateSuccess(boolean isHardwareEncoder) {
            Logging.d(mTag, "EncoderObserverImpl, onCreateSuccess, " + (isHardwareEncoder ? "hardware encoder" : "software encoder"));
            // A software encoder created while hardware was requested is reported as a fallback.
            if (mPublishParams.mEnableHwEncoder && !isHardwareEncoder) {
                getPublishListener().onVideoEncoderFallback();
            }
        }

        @Override
        public void onCreateFailed() {
            Logging.e(mTag, "EncoderObserverImpl, onCreateFailed");
            getPublishListener().onVideoEncoderFailed();
        }

        @Override
        public void onInitResult(boolean isHardwareEncoder, VideoCodecStatus videoCodecStatus) {
            Logging.d(mTag, "EncoderObserverImpl, onInitResult " + videoCodecStatus + ", " + (isHardwareEncoder ? "hardware encoder" : "software encoder"));
            // OK may notify a start, FALLBACK_SOFTWARE notifies a fallback, and any other status
            // notifies a failure.
            if (videoCodecStatus == VideoCodecStatus.OK) {
                if (notifyStart) {
                    notifyStart = false;
                    getPublishListener().onVideoEncoderStart();
                }
            } else if (videoCodecStatus == VideoCodecStatus.FALLBACK_SOFTWARE) {
                getPublishListener().onVideoEncoderFallback();
            } else {
                getPublishListener().onVideoEncoderFailed();
            }

        }
    }

    public class StatsCollector implements RTCStatsCollectorCallback {
        @Override
        public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
            Logging.d(mTag, rtcStatsReport.toString());
        }
    }

    /**
     * Turns each legacy stats round from the executor poll into one PublishStats object for the
     * stats listener.
     */
    public class StatsObserverImpl implements StatsObserver {
        private StatsObserverImpl() {}

        /**
         * Copies the three bandwidth-estimate values by name; Long.parseLong throws if a value is
         * not a whole number.
         */
        private void parseVideoBwe(StatsReport report, LEBWebRTCEngineListeners.PublishStats stats) {
            for (StatsReport.Value value: report.values) {
                if (value.name.equals("googActualEncBitrate")) {
                    stats.mVideoEncBitrate = Long.parseLong(value.value);
                } else if (value.name.equals("googTransmitBitrate")) {
                    stats.mTransmitBitrate = Long.parseLong(value.value);
                } else if (value.name.equals("googAvailableSendBandwidth")) {
                    stats.mAvailableSendBitrate = Long.parseLong(value.value);
                }
            }
        }

        private void parseVideoSsrc(StatsReport report, LEBWebRTCEngineListeners.PublishStats stats) {
            for (StatsReport.Value value: report.values) {

            }
        }

        private void parseAudioSsrc(StatsReport report, LEBWebRTCEngineListeners.PublishStats stats) {

        }

        /**
         * A new stats object is built for every round, so fields not found in this round keep
         * their default values.
         */
        @Override
        public void onComplete(StatsReport[] statsReports) {
            boolean bwe = false;
            LEBWebRTCEngineListeners.PublishStats stats = new LEBWebRTCEngineListeners.PublishStats();
            for (StatsReport report: statsReports) {
                if (report.type.equals("VideoBwe")) {
                    bwe = true;
                    parseVideoBwe(report, stats);
                } else if (report.type.equals("ssrc")) {
                    // Only the first mediaType entry of a report is used: "video" goes to the
                    // video parser and any other value to the audio parser.
                    for (StatsReport.Value value: report.values) {
                        if (value.name.equals("mediaType")) {
                            if (value.value.equals("video")) {
                                parseVideoSsrc(report, stats);
                            } else {
                                parseAudioSsrc(report, stats);
                            }
                            break;
                        }
                    }
                }
            }

            // The listener is called only when a VideoBwe report was present in this round.
            if (bwe) {
                mPublishStatsListener.onStats(stats);
            }
        }
    }

    /**
     * Passed to the library as its logger; it forwards each message with the severity ordinal to
     * the app logger, and drops it once release() clears mImpl.
     */
    public static class LoggableProxy implements Loggable {
        public LEBWebRTCEngineConfig.Loggable mImpl;

        private LoggableProxy() {}

        @Override
        public void onLogMessage(String msg, Logging.Severity severity, String tag) {
            if (mImpl != null) {
                mImpl.onLogMessage(msg, severity.ordinal(), tag);
            }
        }

        public void setImpl(LEBWebRTCEngineConfig.Loggable impl) {
            mImpl = impl;
        }
    }

    /**
     * Runs on the capture thread between capturer and source: it reports capture events, then
     * crops, scales and optionally mirrors each frame to the publish size before passing it on.
     */
    public class LocalVideoProcessor implements VideoProcessor {
        public int mCaptureWidth;
        public int mCaptureHeight;
        public int mVideoBufferWidth;
        public int mVideoBufferHeight;
        public boolean mFirstFrame = true;
        public VideoSink mSink;

        private LocalVideoProcessor() {}

        @Override
        public void setSink(VideoSink videoSink) {
            mSink = videoSink;
        }

        @Override
        public void onCapturerStarted(boolean success) {
            if (success) {
                getPublishListener().onVideoCaptureStart();
            } else {
                getPublishListener().onVideoCaptureStartFailed();
            }
        }

        @Override
        public void onCapturerStopped() {
            getPublishListener().onVideoCaptureStop();
        }

        @Override
        public void onFrameCaptured(VideoFrame videoFrame) {
            if (mSink != null) {
                mSink.onFrame(videoFrame);
            }
        }

        @Override
        public void onFrameCaptured(VideoFrame videoFrame, FrameAdaptationParameters params) {
            final int width = videoFrame.getBuffer().getWidth();
            final int height = videoFrame.getBuffer().getHeight();
            boolean resolutionChanged = false;
            if (mCaptureWidth != width || mCaptureHeight != height) {
                resolutionChanged = true;
                Logging.d(mTag, "capture resolution changed from " + mCaptureWidth + "x" + mCaptureHeight
                        + " to " + width + "x" + height + ", rotation " + videoFrame.getRotation());
                mCaptureWidth = width;
                mCaptureHeight = height;
                getPublishListener().onCaptureResolutionChanged(mCaptureWidth, mCaptureHeight);
            }

            if (params.drop) {
                return;
            }

            // The first-frame notice counts only frames that pass the drop check.
            if (mFirstFrame) {
                mFirstFrame = false;
                getPublishListener().onVideoCaptureFirstFrame();
            }

            // Buffers are kept unrotated, so for 90 or 270 degree frames the publish size is
            // swapped; publishing at 640x360, for example, a rotation-90 frame targets a 360x640
            // buffer.
            if (videoFrame.getRotation() % 180 != 0) {
                mVideoBufferWidth = mPublishParams.mVideoHeight;
                mVideoBufferHeight = mPublishParams.mVideoWidth;
            } else {
                mVideoBufferWidth = mPublishParams.mVideoWidth;
                mVideoBufferHeight = mPublishParams.mVideoHeight;
            }
            videoFrame = cropAndScale(videoFrame, params, resolutionChanged);
            onFrameCaptured(videoFrame);

            // This releases only the cropped frame built here, after the sink has taken it.
            videoFrame.release();
        }

        /**
         * Center-crops the capture to the target aspect ratio, then scales it. Capturing 1280x720
         * for a 640x480 target, for example, the target ratio 1.33 is below 1.78, so the margin is
         * (1280 − 720×1.33)/2 = 160, giving a 960x720 crop scaled to 640x480.
         */
        private VideoFrame cropAndScale(VideoFrame videoFrame, FrameAdaptationParameters params, boolean logCropAndScale) {
            final float captureFrameAspectRatio = mCaptureWidth / (float) mCaptureHeight;
            final float videoBufferFrameAspectRatio = mVideoBufferWidth / (float) mVideoBufferHeight;
            int cropMarginX = 0;
            int cropMarginY = 0;
            // A wider target crops top and bottom instead: capturing 640x480 for 1280x720,
            // 640/1.78 is 360, so the margin is (480 − 360)/2 = 60, giving a 640x360 crop.
            if (videoBufferFrameAspectRatio > captureFrameAspectRatio) {
                cropMarginY =
                        Math.round((mCaptureHeight - mCaptureWidth / videoBufferFrameAspectRatio) / 2.0f);
            } else {
                cropMarginX =
                        Math.round((mCaptureWidth - mCaptureHeight * videoBufferFrameAspectRatio) / 2.0f);
            }
            final int cropX = cropMarginX;
            final int cropY = cropMarginY;
            final int cropWidth = mCaptureWidth - cropX * 2;
            final int cropHeight = mCaptureHeight - cropY * 2;

            VideoFrame.Buffer buffer = videoFrame.getBuffer();
            if (buffer instanceof TextureBufferImpl) {
                // In the unrotated buffer, a mirror on screen is a horizontal flip for 0 or 180
                // degree frames and a vertical flip for 90 or 270 degree frames; non-texture
                // buffers are not mirrored.
                boolean flipHorizontal = mCameraFlip && (videoFrame.getRotation() % 180) == 0;
                boolean flipVertical = mCameraFlip && (videoFrame.getRotation() % 180) != 0;
                buffer = ((TextureBufferImpl)buffer).flipCropAndScale(flipHorizontal, flipVertical, cropX, cropY, cropWidth, cropHeight, mVideoBufferWidth, mVideoBufferHeight);
            } else {
                buffer = buffer.cropAndScale(cropX, cropY, cropWidth, cropHeight, mVideoBufferWidth, mVideoBufferHeight);
            }

            if (logCropAndScale) {
                Logging.d(mTag, String.format(Locale.ENGLISH, "crop and scale [x, y, w, h] = [%d, %d, %d, %d] to %dx%d", cropX, cropY, cropWidth, cropHeight, mVideoBufferWidth, mVideoBufferHeight));
            }

            // The new frame keeps the capture rotation but takes the adapted timestamp from the
            // adaptation parameters.
            return new VideoFrame(buffer, videoFrame.getRotation(),
                    params.timestampNs);
        }
    }
}
