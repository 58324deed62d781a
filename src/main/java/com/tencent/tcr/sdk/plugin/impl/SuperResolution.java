/*
 * Runs video through a Monet processing pipeline. start builds a surface input, a surface output
 * and a module chain holding the ASR module, then runs the processor. Once a second it reports the
 * output frame rate, computed from the frames rendered since the previous report. surfaceTexture
 * and outputStream are public for other code to use. release detaches the output surface, destroys
 * the processor and stops the reporting.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.content.Context;

import com.tencent.component.utils.LogUtils;
import com.tencent.monet.api.IMonetProcessor;
import com.tencent.monet.api.IMonetProxyFactory;
import com.tencent.monet.api.MonetContext;
import com.tencent.monet.api.MonetSDK;
import com.tencent.monet.api.inputstream.IMonetSurfaceInputStream;
import com.tencent.monet.api.inputstream.MonetSurfaceTexture;
import com.tencent.monet.api.module.IMonetSingleInputModule;
import com.tencent.monet.api.module.singleinput.IMonetModuleChain;
import com.tencent.monet.api.outputstream.IMonetSurfaceOutputStream;
import com.tencent.monet.api.outputstream.RenderFrameListener;
import com.tencent.tcr.sdk.hide.ThreadManager;
import com.tencent.tcr.sdk.plugin.webrtc.PerfValueCollector;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SuperResolution {

    private static final String TAG = "MonetSuperResolution";

    public IMonetSurfaceOutputStream outputStream;

    public MonetSurfaceTexture surfaceTexture = null;

    private IMonetProcessor processor;

    /**
     * Guards renderedFrames and lastFrameNanos; the frame listener updates them and the reporting
     * task reads and resets them.
     */
    private final Object lock = new Object();

    private int renderedFrames;
    private long lastFrameNanos;
    private ScheduledFuture<?> scheduledTask;

    private final RenderFrameListener frameListener = new RenderFrameListener() {

        @Override
        public void onFrameRendered() {
            synchronized (lock) {
                renderedFrames++;
            }
        }
    };
    private final Runnable fpsReporter = new Runnable() {

        @Override
        public void run() {
            // Both counters are read and reset together under the lock, so a frame counted
            // mid-report lands in the next interval. The first run measures from a lastFrameNanos
            // of 0 rather than from a previous report, so its value is not a one-second rate.
            long now = System.nanoTime();
            long lastNanos;
            int statisticsFrames;
            synchronized (lock) {
                lastNanos = lastFrameNanos;
                statisticsFrames = renderedFrames;
                lastFrameNanos = now;
                renderedFrames = 0;
            }
            long elapsedNanos = now - lastNanos;
            if (elapsedNanos <= 0) {
                return;
            }
            // Multiplying by a long keeps frames × 1e9 from overflowing int. For example, 45
            // frames over 1.5 s gives 45 × 1e9 / 1.5e9 = 30 fps.
            float renderFps = (float) (statisticsFrames * TimeUnit.SECONDS.toNanos(1)) / elapsedNanos;
            PerfValueCollector.getInstance().setSrFrameRateOutput((int) renderFps);
        }
    };

    /**
     * Each step checks for null, so release also works after start returned early or was never
     * called.
     */
    public void release() {
        if (outputStream != null) {
            outputStream.updateSurface(null);
        }
        if (processor != null) {
            processor.destroy();
            processor = null;
        }
        if (scheduledTask != null) {
            scheduledTask.cancel(true);
        }
    }

    public void start(Context context) {
        // The SDK is initialised before the factory is requested; a null factory or context aborts
        // start with nothing running.
        MonetSDK.initSDK(context);
        IMonetProxyFactory monetProxyFactory = MonetSDK.createMonetProxyFactory();
        if (monetProxyFactory == null) {
            LogUtils.w(TAG, "monetProxyFactory=null, MonetSDK need init first");
            return;
        }
        processor = monetProxyFactory.createMonetProcessor();
        MonetContext monetContext = processor.initialize();
        if (monetContext == null) {
            LogUtils.w(TAG, "init MonetSuperResolution failed, MonetContext is null");
            return;
        }
        IMonetSurfaceInputStream inputStream = monetProxyFactory.createSurfaceInputStream(monetContext);
        outputStream = monetProxyFactory.createSurfaceOutputStream(monetContext);
        surfaceTexture = inputStream.getRenderObject();
        // If either module is missing, start returns with the streams and surfaceTexture already
        // set, but before the processor runs or the reporter is scheduled.
        IMonetSingleInputModule chainModule = monetProxyFactory.createSingleInputModule(monetContext, "MonetModuleChain");
        if (chainModule == null) {
            LogUtils.w(TAG, "createSingleInputModule failed, singleInputModule=null");
            return;
        }
        IMonetSingleInputModule ASRModule = monetProxyFactory.createSingleInputModule(monetContext, "MonetASRModule");
        if (ASRModule == null) {
            LogUtils.w(TAG, "createSingleInputModule failed, ASRModule=null");
            return;
        }
        IMonetModuleChain monetModuleChain = (IMonetModuleChain) chainModule;
        monetModuleChain.addSingleModule(ASRModule);
        processor.loadModule(chainModule, inputStream, outputStream);
        processor.run();
        // The listener and the reporting task are set only once the pipeline runs. The first
        // report fires immediately, then every 1000 ms.
        outputStream.setFrameRenderedListener(frameListener);
        scheduledTask = ThreadManager.getIoExecutor().scheduleAtFixedRate(fpsReporter, 0, 1000, TimeUnit.MILLISECONDS);
    }
}
