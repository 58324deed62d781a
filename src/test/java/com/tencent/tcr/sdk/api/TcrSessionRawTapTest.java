/*
 * Checks the two raw taps set on the session builder. With a video frame callback, the app
 * receives the codec format and then each encoded frame, while the renderer gets nothing. With an
 * audio sample callback, it receives one format report followed by 16-bit PCM chunks. Callbacks
 * append to concurrent lists that the test thread polls through CloudSessionRule.await.
 */
package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;

import com.tencent.tcr.sdk.CloudSessionRule;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.twebrtc.VideoFrame;
import org.twebrtc.VideoSink;

/**
 * The app's raw taps: encoded video frames in place of decoding, PCM in place of playback.
 */
@RunWith(RobolectricTestRunner.class)
public class TcrSessionRawTapTest {

    @Rule
    public CloudSessionRule cloud = new CloudSessionRule();

    @Test
    public void videoFrameCallbackGetsTheFormatAndTheEncodedFrames() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        VideoFrameBufferCallback callback = new VideoFrameBufferCallback() {
            @Override
            public void onVideoBufferCallback(ByteBuffer buffer, int width, int height, long captureTimeNs) {
                // Each frame is recorded with its size and the bytes left in its buffer, so the
                // list reads as the format first, then one entry per frame.
                calls.add("frame " + width + "x" + height + " " + buffer.remaining());
            }

            @Override
            public void onMediaCodecFormat(String mimeType, int width, int height) {
                calls.add("format " + mimeType + " " + width + "x" + height);
            }
        };
        TcrSession session = cloud.connect(TcrSessionConfig.builder().videoFrameCallback(callback));
        // Counts frames handed to the renderer; it is set after connecting and must stay at zero.
        AtomicInteger rendered = new AtomicInteger();
        session.setRenderer(new VideoSink() {
            @Override
            public void onFrame(VideoFrame frame) {
                rendered.incrementAndGet();
            }
        });
        // Four entries are the format report plus three frames, so index 3 is the third frame.
        CloudSessionRule.await("the format and three frames", () -> calls.size() >= 4);
        assertEquals("format video/avc 1280x720", calls.get(0));
        // The stand-in's picture of a frame: one RGBA colour.
        assertEquals("frame 1280x720 4", calls.get(3));
        // Nothing is decoded for the renderer.
        assertEquals(0, rendered.get());
    }

    @Test
    public void audioSampleCallbackGetsTheFormatAndThePcm() throws Exception {
        List<int[]> formats = new CopyOnWriteArrayList<>();
        List<byte[]> chunks = new CopyOnWriteArrayList<>();
        AudioSampleCallback callback = new AudioSampleCallback() {
            @Override
            public void onAudioFormat(int audioFormat, int channelConfig, int sampleRate) {
                formats.add(new int[]{audioFormat, channelConfig, sampleRate});
            }

            @Override
            public void onAudioData(byte[] data, int offset, int size) {
                // Only size bytes from offset are copied, so each stored chunk holds exactly that
                // call's PCM and nothing else from the array passed in.
                byte[] copy = new byte[size];
                System.arraycopy(data, offset, copy, 0, size);
                chunks.add(copy);
            }
        };
        cloud.connect(TcrSessionConfig.builder().audioSampleCallback(callback));
        CloudSessionRule.await("PCM", () -> chunks.size() >= 2);
        assertEquals(1, formats.size());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, formats.get(0)[0]);
        assertEquals(AudioFormat.CHANNEL_OUT_STEREO, formats.get(0)[1]);
        assertEquals(48000, formats.get(0)[2]);
        // 20 ms of the cloud's 440 Hz stereo tone: 960 frames of two 16-bit samples.
        byte[] pcm = chunks.get(1);
        // At 48000 Hz, 20 ms is 960 frames; two channels of two bytes each make 960 × 4 = 3840
        // bytes.
        assertEquals(960 * 4, pcm.length);
        for (int i : new int[]{0, 10, 100}) {
            // The expected sample for frame i is the 440 Hz sine at time i/48000, scaled by 8000
            // and truncated to a short; for i = 10 that is sin(0.576) × 8000, about 4357.
            short expected = (short) (Math.sin(2 * Math.PI * 440 * i / 48000) * 8000);
            // Samples are little-endian: the low byte is masked to stop sign extension, and the
            // high byte, shifted up 8, carries the sign. Frame i starts at byte i × 4, with left
            // in the first two bytes and right in the next two.
            short left = (short) ((pcm[i * 4] & 0xff) | (pcm[i * 4 + 1] << 8));
            short right = (short) ((pcm[i * 4 + 2] & 0xff) | (pcm[i * 4 + 3] << 8));
            assertEquals(expected, left);
            assertEquals(expected, right);
        }
    }
}
