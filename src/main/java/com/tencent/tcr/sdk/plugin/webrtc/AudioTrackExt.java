/*
 * Taps WebRTC audio playback so that PCM bytes go to an AudioSampleCallback. createStateCallback
 * returns a state callback whose start event calls install. install uses reflection to take the
 * module's audioOutput object and replace its private audioTrack field with a CallbackAudioTrack
 * that wraps the original. Byte writes to that field's track then land in CallbackAudioTrack,
 * which hands them to the callback instead of writing them to the platform track.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.media.AudioTrack;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.AudioSampleCallback;
import com.tencent.tcr.utils.ReflectUtils;

import java.nio.ByteBuffer;

import org.twebrtc.audio.JavaAudioDeviceModule;

public class AudioTrackExt {
    private static final String TAG = "AudioTrackExt";

    public static void install(JavaAudioDeviceModule module, AudioSampleCallback callback) {
        AudioTrackExt.hookAudioTrack(module, callback);
    }

    public static JavaAudioDeviceModule.AudioTrackStateCallback createStateCallback(PeerConnectionClient client, AudioSampleCallback callback) {
        return new JavaAudioDeviceModule.AudioTrackStateCallback() {
            @Override
            public void onWebRtcAudioTrackStart() {
                // Installs on each track start, wrapping whatever AudioTrack the module holds at
                // that moment. The module is read here because it is built after this callback.
                install(PeerConnectionClient.getAudioDeviceModule(client), callback);
                LogUtils.d(TAG, "replace AudioTrack for return PCM16 audio data");
            }

            @Override
            public void onWebRtcAudioTrackStop() {

            }
        };
    }

    private static void hookAudioTrack(JavaAudioDeviceModule module, AudioSampleCallback callback) {
        // Fields are read by name with DECLARED scope; if either lookup returns null, the module
        // is left untouched.
        Object webRtcAudioTrack = ReflectUtils.getFieldValue(JavaAudioDeviceModule.class, "audioOutput", module, ReflectUtils.Scope.DECLARED);
        if (webRtcAudioTrack == null) {
            LogUtils.e(TAG, "get webRtcAudioTrack from JavaAudioDeviceModule failed");
            return;
        }
        Object audioTrack = ReflectUtils.getFieldValue("org.twebrtc.audio.WebRtcAudioTrack", "audioTrack", webRtcAudioTrack, ReflectUtils.Scope.DECLARED);
        if (audioTrack == null) {
            LogUtils.e(TAG, "get audioTrack from WebRtcAudioTrack failed");
            return;
        }
        // Constructing the wrapper already calls onAudioFormat, even if setting the field then
        // fails.
        boolean result = ReflectUtils.setFieldValue("org.twebrtc.audio.WebRtcAudioTrack", "audioTrack", webRtcAudioTrack, new CallbackAudioTrack((AudioTrack) audioTrack, callback), ReflectUtils.Scope.DECLARED);
        if (result) {
            LogUtils.i(TAG, "set audioTrackExt to WebRtcAudioTrack success");
        } else {
            LogUtils.e(TAG, "set audioTrackExt to WebRtcAudioTrack failed");
        }
    }

    /**
     * A real stream-mode AudioTrack with the original's stream type, sample rate, channel mask and
     * format at minimum buffer size, whose overridden byte writes go only to the callback.
     */
    public static class CallbackAudioTrack extends AudioTrack {
        private final AudioTrack audioTrack;
        private final AudioSampleCallback callback;

        private CallbackAudioTrack(AudioTrack originalTrack, AudioSampleCallback callback) {
            super(originalTrack.getStreamType(),
                    originalTrack.getSampleRate(),
                    originalTrack.getChannelConfiguration(),
                    originalTrack.getAudioFormat(),
                    AudioTrack.getMinBufferSize(originalTrack.getSampleRate(), originalTrack.getChannelConfiguration(), originalTrack.getAudioFormat()),
                    AudioTrack.MODE_STREAM);
            this.audioTrack = originalTrack;
            this.callback = callback;
            // Runs in the constructor, before any onAudioData, so the callback learns the format,
            // channel mask and sample rate before bytes arrive.
            this.callback.onAudioFormat(originalTrack.getAudioFormat(), originalTrack.getChannelConfiguration(), originalTrack.getSampleRate());
        }

        @Override
        public void release() {
            // Both tracks are released: first the original that the wrapper replaced, then the one
            // this constructor allocated.
            audioTrack.release();
            super.release();
        }

        @Override
        public int write(ByteBuffer audioData, int sizeInBytes, int writeMode) {
            // Needs an array-backed buffer, since array() throws otherwise; bytes are taken from
            // arrayOffset(), and writeMode is ignored.
            return write(audioData.array(), audioData.arrayOffset(), sizeInBytes);
        }

        @Override
        public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
            callback.onAudioData(audioData, offsetInBytes, sizeInBytes);
            // Reports sizeInBytes as if the platform track had accepted all of it.
            return sizeInBytes;
        }
    }
}
