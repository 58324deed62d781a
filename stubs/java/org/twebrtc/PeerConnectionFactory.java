/*
 * Stand-in for org.twebrtc.PeerConnectionFactory of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.twebrtc.audio.AudioDeviceModule;
import org.twebrtc.audio.JavaAudioDeviceModule;

/**
 * Makes connections, sources and tracks. Keeps the codec factories (the offer's video codecs come
 * from the decoder factory, by default the software one) and the audio module that plays received
 * audio and records while a connection sends an enabled local audio track; without one set, a
 * JavaAudioDeviceModule is made when initialize was given a context. The factory holds the module
 * (one reference of its own) until it is disposed.
 */
public class PeerConnectionFactory {
    /**
     * Holds the start-up options, a builder that picks the audio module and codec factories, and
     * per-factory connection bookkeeping that drives playout and microphone recording through a
     * JavaAudioDeviceModule.
     */
    public static class InitializationOptions {
        final Context applicationContext;
        final String fieldTrials;
        final Loggable injectableLogger;
        final Logging.Severity injectableLoggerSeverity;
        final NativeLibraryLoader nativeLibraryLoader;

        private InitializationOptions(Builder b) {
            applicationContext = b.applicationContext;
            fieldTrials = b.fieldTrials;
            injectableLogger = b.injectableLogger;
            injectableLoggerSeverity = b.injectableLoggerSeverity;
            nativeLibraryLoader = b.nativeLibraryLoader;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";
            private Loggable injectableLogger;
            private Logging.Severity injectableLoggerSeverity;
            private NativeLibraryLoader nativeLibraryLoader;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public Builder setInjectableLogger(Loggable injectableLogger, Logging.Severity severity) {
                this.injectableLogger = injectableLogger;
                this.injectableLoggerSeverity = severity;
                return this;
            }

            /** Kept but never asked to load anything: the stand-in has no native library. */
            public Builder setNativeLibraryLoader(NativeLibraryLoader nativeLibraryLoader) {
                this.nativeLibraryLoader = nativeLibraryLoader;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(this);
            }
        }
    }

    /**
     * Empty in this stub and ignored by setOptions, unlike WebRTC, whose Options carries network
     * and encryption settings.
     */
    public static class Options {
    }

    public static class Builder {
        private AudioDeviceModule audioDeviceModule;
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        /**
         * Unlike WebRTC, this does not throw when initialize has not been called, and a missing
         * audio module stays null when no context was given.
         */
        public PeerConnectionFactory createPeerConnectionFactory() {
            AudioDeviceModule adm = audioDeviceModule;
            Context context = applicationContext;
            if (adm instanceof JavaAudioDeviceModule) {
                ((JavaAudioDeviceModule) adm).retain();
            } else if (adm == null && context != null) {
                adm = JavaAudioDeviceModule.builder(context).createAudioDeviceModule();
            }
            return new PeerConnectionFactory(adm, videoEncoderFactory,
                    videoDecoderFactory != null ? videoDecoderFactory : new SoftwareVideoDecoderFactory());
        }
    }

    private static final String TAG = "PeerConnectionFactory(stand-in)";
    private static volatile Context applicationContext;

    private final AudioDeviceModule audioDeviceModule;
    private final VideoEncoderFactory encoderFactory;
    private final VideoDecoderFactory decoderFactory;
    private final List<PeerConnection> connections = new CopyOnWriteArrayList<>();
    private volatile boolean disposed;

    private PeerConnectionFactory(AudioDeviceModule audioDeviceModule,
                                  VideoEncoderFactory encoderFactory,
                                  VideoDecoderFactory decoderFactory) {
        this.audioDeviceModule = audioDeviceModule;
        this.encoderFactory = encoderFactory;
        this.decoderFactory = decoderFactory;
    }

    /**
     * Unlike WebRTC, no native library is loaded and the field trials are only logged, never
     * applied.
     */
    public static void initialize(InitializationOptions options) {
        applicationContext = options.applicationContext;
        if (options.injectableLogger != null) {
            Logging.injectLoggable(options.injectableLogger, options.injectableLoggerSeverity);
        }
        Logging.d(TAG, "initialize, field trials: " + options.fieldTrials);
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               PeerConnection.Observer observer) {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
        PeerConnection connection = new PeerConnection(this, observer);
        connections.add(connection);
        return connection;
    }

    /**
     * The constraints are ignored here, whereas WebRTC passes them to the native audio source.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    /**
     * The source is ignored here, whereas WebRTC builds the track on the given source.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id, this);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.addTrack(track);
        return track;
    }

    /**
     * Only marks the factory disposed and releases the audio module, whereas WebRTC also frees its
     * native factory.
     */
    public void dispose() {
        disposed = true;
        if (audioDeviceModule != null) {
            audioDeviceModule.release();
        }
    }

    VideoDecoderFactory decoderFactory() {
        return decoderFactory;
    }

    /** Received PCM to the audio module's output, when the module is a JavaAudioDeviceModule. */
    void playout(byte[] pcm, int sampleRate, int channels, double volume) {
        if (audioDeviceModule instanceof JavaAudioDeviceModule) {
            ((JavaAudioDeviceModule) audioDeviceModule).playout(pcm, sampleRate, channels, volume);
        }
    }

    void connectionDisposed(PeerConnection connection) {
        connections.remove(connection);
        if (audioDeviceModule instanceof JavaAudioDeviceModule) {
            ((JavaAudioDeviceModule) audioDeviceModule).stopPlayout();
        }
        updateRecording();
    }

    /** The microphone records while a connection sends an enabled local audio track. */
    void updateRecording() {
        if (!(audioDeviceModule instanceof JavaAudioDeviceModule)) {
            return;
        }
        JavaAudioDeviceModule adm = (JavaAudioDeviceModule) audioDeviceModule;
        for (PeerConnection connection : connections) {
            if (connection.sendsAudio()) {
                adm.startRecording((pcm, sampleRate, channels) -> {
                    for (PeerConnection c : connections) {
                        c.sendAudio(pcm, sampleRate, channels);
                    }
                });
                return;
            }
        }
        adm.stopRecording();
    }

    /** The first local video frame goes out: the encoder factory's observer hears of "its" encoder. */
    void reportEncoderStarted() {
        VideoEncoder.EncoderObserver observer = null;
        boolean hardware = false;
        if (encoderFactory instanceof DefaultVideoEncoderFactory) {
            observer = ((DefaultVideoEncoderFactory) encoderFactory).encoderObserver;
            hardware = true;
        } else if (encoderFactory instanceof SoftwareVideoEncoderFactory) {
            observer = ((SoftwareVideoEncoderFactory) encoderFactory).encoderObserver;
        }
        if (observer != null) {
            observer.onCreateSuccess(hardware);
            observer.onInitResult(hardware, VideoCodecStatus.OK);
        }
    }
}
