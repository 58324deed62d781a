/*
 * Stand-in for org.twebrtc.audio.WebRtcAudioRecord of the WebRTC fork (stubs/, see README), written
 * from what this project's callers of JavaAudioDeviceModule need; not the library's code.
 */
package org.twebrtc.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Records 48 kHz mono PCM on its own thread while started, 20 ms at a time (as one opus packet carries). */
class WebRtcAudioRecord {
    private static final int SAMPLE_RATE = 48000;
    private static final int CHUNK_BYTES = SAMPLE_RATE / 50 * 2;

    private final JavaAudioDeviceModule.AudioRecordStateCallback stateCallback;
    private final JavaAudioDeviceModule.AudioRecordErrorCallback errorCallback;
    /** Cleared to end the current recording thread; null while stopped. */
    private AtomicBoolean running;

    WebRtcAudioRecord(JavaAudioDeviceModule.AudioRecordStateCallback stateCallback,
                      JavaAudioDeviceModule.AudioRecordErrorCallback errorCallback) {
        this.stateCallback = stateCallback;
        this.errorCallback = errorCallback;
    }

    synchronized void start(JavaAudioDeviceModule.RecordSink sink) {
        if (running != null) {
            return;
        }
        AtomicBoolean keepAlive = new AtomicBoolean(true);
        running = keepAlive;
        Thread t = new Thread(() -> record(keepAlive, sink), "AudioRecordJavaThread");
        t.setDaemon(true);
        t.start();
    }

    synchronized void stop() {
        if (running != null) {
            running.set(false);
            running = null;
        }
    }

    private void record(AtomicBoolean keepAlive, JavaAudioDeviceModule.RecordSink sink) {
        AudioRecord audioRecord;
        try {
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBuffer, 2 * CHUNK_BYTES));
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            if (errorCallback != null) {
                errorCallback.onWebRtcAudioRecordInitError(String.valueOf(e.getMessage()));
            }
            return;
        }
        if (stateCallback != null) {
            stateCallback.onWebRtcAudioRecordStart();
        }
        byte[] buffer = new byte[CHUNK_BYTES];
        long next = System.nanoTime();
        while (keepAlive.get()) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read < 0) {
                if (errorCallback != null) {
                    errorCallback.onWebRtcAudioRecordError("AudioRecord.read failed: " + read);
                }
                break;
            }
            sink.onRecorded(Arrays.copyOf(buffer, read), SAMPLE_RATE, 1);
            // A device's read blocks until the 20 ms are there; keep that pace where it returns at once.
            next += TimeUnit.MILLISECONDS.toNanos(20);
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        audioRecord.stop();
        audioRecord.release();
        if (stateCallback != null) {
            stateCallback.onWebRtcAudioRecordStop();
        }
    }
}
