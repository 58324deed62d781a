/*
 * Stand-in for org.twebrtc.audio.JavaAudioDeviceModule of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc.audio;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays received audio through an android.media.AudioTrack held by {@code audioOutput} (a
 * WebRtcAudioTrack) in its field {@code audioTrack}, and records from an android.media.AudioRecord
 * (a WebRtcAudioRecord) when asked. Its maker and each factory built with it hold a reference;
 * the last {@link #release()} ends playout and recording.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public enum AudioTrackStartErrorCode {
        AUDIO_TRACK_START_EXCEPTION
    }

    public enum AudioRecordStartErrorCode {
    }

    public interface AudioTrackStateCallback {
        void onWebRtcAudioTrackStart();

        void onWebRtcAudioTrackStop();
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    public interface AudioRecordStateCallback {
        void onWebRtcAudioRecordStart();

        void onWebRtcAudioRecordStop();
    }

    /** Stand-in only: takes recorded PCM (16-bit little-endian), on the record thread. */
    public interface RecordSink {
        void onRecorded(byte[] pcm, int sampleRate, int channels);
    }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public static class Builder {
        private final Context context;
        private boolean useStereoOutput;
        private AudioTrackStateCallback audioTrackStateCallback;
        private AudioTrackErrorCallback audioTrackErrorCallback;
        private AudioRecordStateCallback audioRecordStateCallback;
        private AudioRecordErrorCallback audioRecordErrorCallback;

        private Builder(Context context) {
            this.context = context;
        }

        /** Kept; the output takes the channel count of the received chunks. */
        public Builder setUseStereoOutput(boolean useStereoOutput) {
            this.useStereoOutput = useStereoOutput;
            return this;
        }

        public Builder setAudioTrackStateCallback(AudioTrackStateCallback callback) {
            audioTrackStateCallback = callback;
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
            audioTrackErrorCallback = callback;
            return this;
        }

        public Builder setAudioRecordStateCallback(AudioRecordStateCallback callback) {
            audioRecordStateCallback = callback;
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            audioRecordErrorCallback = callback;
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(new WebRtcAudioTrack(
                    audioTrackStateCallback, audioTrackErrorCallback), audioRecordStateCallback,
                    audioRecordErrorCallback);
        }
    }

    private final WebRtcAudioTrack audioOutput;
    private final WebRtcAudioRecord audioInput;
    private final AtomicInteger references = new AtomicInteger(1);

    private JavaAudioDeviceModule(WebRtcAudioTrack audioOutput,
                                  AudioRecordStateCallback audioRecordStateCallback,
                                  AudioRecordErrorCallback audioRecordErrorCallback) {
        this.audioOutput = audioOutput;
        this.audioInput = new WebRtcAudioRecord(audioRecordStateCallback, audioRecordErrorCallback);
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    /**
     * Stand-in only, called by the PeerConnection stand-in: plays a received PCM chunk (16-bit
     * little-endian) at the track's volume; the first chunk starts playout.
     */
    public void playout(byte[] pcm, int sampleRate, int channels, double volume) {
        audioOutput.write(pcm, sampleRate, channels, volume);
    }

    /** Stand-in only: ends playout (the connection is gone). */
    public void stopPlayout() {
        audioOutput.stop();
    }

    /** Stand-in only, called by the PeerConnectionFactory stand-in: starts recording into the sink, if not on. */
    public void startRecording(RecordSink sink) {
        audioInput.start(sink);
    }

    /** Stand-in only: stops recording, if on. */
    public void stopRecording() {
        audioInput.stop();
    }

    /** Stand-in only: a factory built with this module holds it until the factory is disposed. */
    public void retain() {
        references.incrementAndGet();
    }

    /** Drops the caller's reference; the last one ends playout and recording for good. */
    @Override
    public void release() {
        if (references.decrementAndGet() == 0) {
            audioOutput.release();
            audioInput.stop();
        }
    }
}
