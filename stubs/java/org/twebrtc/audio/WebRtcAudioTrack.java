/*
 * Stand-in for org.twebrtc.audio.WebRtcAudioTrack of the WebRTC fork (stubs/, see README), written
 * from this project's callers (which reach its field audioTrack by reflection); not the library's
 * code.
 */
package org.twebrtc.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/** Playout on its own thread, so a blocking AudioTrack.write holds up nothing else. */
class WebRtcAudioTrack {
    private final ExecutorService playoutThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AudioTrackJavaThread");
        t.setDaemon(true);
        return t;
    });
    private final JavaAudioDeviceModule.AudioTrackStateCallback stateCallback;
    private final JavaAudioDeviceModule.AudioTrackErrorCallback errorCallback;
    /** Read and replaced by the project through reflection, so it is read anew for every write. */
    private AudioTrack audioTrack;
    private int sampleRate;
    private int channels;

    WebRtcAudioTrack(JavaAudioDeviceModule.AudioTrackStateCallback stateCallback,
                     JavaAudioDeviceModule.AudioTrackErrorCallback errorCallback) {
        this.stateCallback = stateCallback;
        this.errorCallback = errorCallback;
    }

    void write(final byte[] pcm, final int rate, final int channelCount, final double volume) {
        post(() -> play(pcm, rate, channelCount, volume));
    }

    void stop() {
        post(this::stopPlayout);
    }

    void release() {
        stop();
        playoutThread.shutdown();
    }

    private void post(Runnable task) {
        try {
            playoutThread.execute(task);
        } catch (RejectedExecutionException e) {
            // released: nothing more is played
        }
    }

    /**
     * The library's own playout thread pulls fixed blocks of audio from native code into a track
     * opened once at init. This stub is instead handed chunks, and it reopens the track whenever
     * the rate or channel count changes.
     */
    private synchronized void play(byte[] pcm, int rate, int channelCount, double volume) {
        if (audioTrack == null || rate != sampleRate || channelCount != channels) {
            stopPlayout();
            if (!start(rate, channelCount)) {
                return;
            }
        }
        byte[] data = volume == 1.0 ? pcm : scale(pcm, volume);
        int written = audioTrack.write(data, 0, data.length);
        if (written < 0 && errorCallback != null) {
            errorCallback.onWebRtcAudioTrackError("AudioTrack.write failed: " + written);
        }
    }

    private boolean start(int rate, int channelCount) {
        int channelConfig = channelCount > 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        try {
            int minBuffer = AudioTrack.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            // This uses the legacy stream-type constructor, where the library builds the track
            // with AudioAttributes for voice communication on newer Android versions.
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, rate / 50 * 2 * channelCount),
                    AudioTrack.MODE_STREAM);
        } catch (RuntimeException e) {
            audioTrack = null;
            if (errorCallback != null) {
                errorCallback.onWebRtcAudioTrackInitError(String.valueOf(e.getMessage()));
            }
            return false;
        }
        try {
            audioTrack.play();
        } catch (RuntimeException e) {
            audioTrack.release();
            audioTrack = null;
            if (errorCallback != null) {
                errorCallback.onWebRtcAudioTrackStartError(
                        JavaAudioDeviceModule.AudioTrackStartErrorCode.AUDIO_TRACK_START_EXCEPTION,
                        String.valueOf(e.getMessage()));
            }
            return false;
        }
        sampleRate = rate;
        channels = channelCount;
        if (stateCallback != null) {
            stateCallback.onWebRtcAudioTrackStart();
        }
        return audioTrack != null;
    }

    private synchronized void stopPlayout() {
        if (audioTrack == null) {
            return;
        }
        try {
            audioTrack.stop();
        } catch (IllegalStateException e) {
            // already stopped
        }
        audioTrack.release();
        audioTrack = null;
        if (stateCallback != null) {
            stateCallback.onWebRtcAudioTrackStop();
        }
    }

    private static byte[] scale(byte[] pcm, double volume) {
        byte[] out = new byte[pcm.length];
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            int scaled = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample * volume));
            out[i] = (byte) scaled;
            out[i + 1] = (byte) (scaled >> 8);
        }
        return out;
    }
}
