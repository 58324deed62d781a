/*
 * Watches a stream of frame-rate readings and fires callbacks when the rate stays at or below a
 * threshold for a set number of checks. Callers register thresholds with addSample and feed
 * readings through onFpsUpdate. onFpsUpdate keeps the latest value and, at most once per second,
 * advances each sample's counter of consecutive low checks. All public methods share one lock, so
 * samples, counters and the pause and enable flags change atomically with respect to each other.
 */
package com.tencent.tcr.sdk.plugin.manager;

import com.tencent.component.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class LowFpsDetector {
    private static final String TAG = "LowFpsDetector";
    private final List<FrameSample> samples = new ArrayList<>();
    private long lastFps;
    private long lastCheckTime = 0;
    private boolean enabled = true;
    private boolean paused = false;

    /**
     * Runs under the lock already held by onFpsUpdate. Pausing or stopping leaves counts
     * untouched, so a run continues where it left off. Example with maxFps 20 and durationSeconds
     * 3: checks at 15, 18 and 20 give counts 1, 2 and 3, which fires the callback and resets the
     * count to 0.
     */
    private synchronized void evaluateSample(FrameSample frameSample) {
        if (!enabled || paused) {
            return;
        }
        // A negative reading, or one above the threshold, breaks the run of low checks. A reading
        // equal to maxFps still counts as low.
        if (lastFps < 0 || lastFps > frameSample.maxFps) {
            frameSample.count = 0;
            return;
        }
        frameSample.count += 1;
        if (frameSample.count < frameSample.durationSeconds) {
            return;
        }
        LogUtils.i(TAG, "low frame rate in " + frameSample.count + " seconds");
        // The callback runs while the detector's lock is held.
        frameSample.callback.onLowFrameRate();
        LogUtils.d(TAG, "连续" + frameSample.durationSeconds + "s帧率低于" + frameSample.maxFps);
        frameSample.count = 0;
    }

    public static LowFpsDetector getInstance() {
        return LowFpsDetector.LowFpsDetectorHolder.getInstance();
    }

    public synchronized void clearSamples() {
        samples.clear();
    }

    public synchronized void addSample(int maxFps, int durationSeconds, FrameCallback frameCallback) {
        samples.add(new FrameSample(maxFps, durationSeconds, 0, frameCallback));
    }

    /**
     * With no samples, the reading is not stored and the check clock does not advance. Readings
     * that arrive less than a second after the last check only update lastFps, so each check sees
     * the most recent value.
     */
    public synchronized void onFpsUpdate(long fps) {
        if (samples.size() == 0) {
            return;
        }
        lastFps = fps;
        if (lastCheckTime == 0 || System.currentTimeMillis() - lastCheckTime >= 1000) {
            lastCheckTime = System.currentTimeMillis();
            for (int i = 0; i < samples.size(); i++) {
                evaluateSample(samples.get(i));
            }
            if (lastFps == 0) {
                LogUtils.w(TAG, "fps is zero");
            }
        }
    }

    public synchronized void removeCallback(FrameCallback frameCallback) {
        for (int i = 0; i < samples.size(); i++) {
            if (samples.get(i).callback == frameCallback) {
                samples.remove(samples.get(i));
                // Steps back so the element shifted into this index is also checked. Every sample
                // holding this callback, compared by identity, is removed.
                i--;
            }
        }
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
    }

    public synchronized void start() {
        enabled = true;
        paused = false;
    }

    /**
     * Clears registrations as well as disabling. start re-enables checking, but samples must then
     * be added again.
     */
    public synchronized void stop() {
        enabled = false;
        samples.clear();
    }

    public interface FrameCallback {
        void onLowFrameRate();
    }

    public static class FrameSample {
        public FrameCallback callback;
        public int count;
        public int durationSeconds;
        public int maxFps;

        public FrameSample(int maxFps, int durationSeconds, int count, FrameCallback frameCallback) {
            this.maxFps = maxFps;
            this.durationSeconds = durationSeconds;
            this.count = count;
            callback = frameCallback;
        }
    }

    public static class LowFpsDetectorHolder {
        private static final LowFpsDetector INSTANCE = new LowFpsDetector();

        private LowFpsDetectorHolder() {
        }

        public static LowFpsDetector getInstance() {
            return INSTANCE;
        }
    }
}
