/*
 * Drives an on-screen debug overlay that shows session and performance figures. A single
 * DebugViewManager, created by a lazy holder class, keeps only a weak reference to the current
 * Debugpanel, so each update is dropped without error before setDebugView is called or after the
 * panel has been collected. Callers push PerfValue and ServerSession snapshots, event strings and
 * key-value rows, and the manager forwards them to the panel's static helpers, most of which post
 * the text change to the UI thread through ThreadUtils. The panel builds its child views once, in
 * two columns in landscape and one column otherwise.
 */
package com.tencent.tcr.sdk.plugin.debug;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.PropertyUtils;
import com.tencent.component.utils.ThreadUtils;
import com.tencent.tcr.sdk.BuildConfig;
import com.tencent.tcr.sdk.hide.LogPropertyKeys;
import com.tencent.tcr.sdk.plugin.bean.ServerSession;
import com.tencent.tcr.sdk.plugin.constant.PerfValue;
import com.tencent.tcr.sdk.plugin.utils.DurationFormatter;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DebugViewManager {

    private static final String TAG = "DebugViewManager";

    /**
     * Static and volatile, so a panel set on one thread is seen by calls on others; being weak, it
     * does not by itself keep the panel alive.
     */
    public static volatile WeakReference<Debugpanel> debugViewRef;

    private DebugViewManager() {
        // Do nothing
    }

    /**
     * Returns null both before any panel is set and after the referenced panel has been collected;
     * every caller below checks for that.
     */
    private Debugpanel getDebugView() {
        return debugViewRef == null ? null : debugViewRef.get();
    }

    /**
     * Initialization-on-demand holder: the JVM creates instance when getInstance first touches
     * this class, and class initialization runs once, so all threads get the same object.
     */
    public static final class DebugViewManagerHolder{
        private static final DebugViewManager instance = new DebugViewManager();

        private DebugViewManagerHolder() {
        }

        public static DebugViewManager getInstance(){
            return instance;
        }
    }


    /**
     * The private constructor leaves this holder as the only source of an instance.
     */
    public static DebugViewManager getInstance() {
        return DebugViewManagerHolder.getInstance();
    }

    /**
     * Reads the debug-view property on each call, with "" passed as the fallback, and accepts only
     * "true" in any letter case.
     */
    public static boolean isDebugViewEnabled() {
        return "true".equalsIgnoreCase(PropertyUtils.getQuickly(LogPropertyKeys.KEY_DEBUG_VIEW, ""));
    }

    /**
     * Does nothing when no panel is referenced; otherwise the panel posts the render to the UI
     * thread.
     */
    public void updateStats(PerfValue perf, ServerSession serverSession) {
        Debugpanel debugPanel = getDebugView();
        if (debugPanel != null) {
            Debugpanel.updateStats(debugPanel, perf, serverSession);
        }
    }

    /**
     * Replaces any earlier panel, which stops receiving updates even if it is still on screen.
     */
    public void setDebugView(Debugpanel debugView) {
        debugViewRef = new WeakReference<>(debugView);
    }

    public void showLocalEvent(String localEventMsg) {
        Debugpanel debugPanel = getDebugView();
        if (debugPanel != null) {
            Debugpanel.showLocalEvent(debugPanel, localEventMsg);
        }
    }

    public void setInfoRow(String key, String value) {
        Debugpanel debugPanel = getDebugView();
        if (debugPanel != null) {
            Debugpanel.setInfoRow(debugPanel, key, value);
        }
    }

    /**
     * The property can force the panel visible: e.g. enabled false with the debug-view property
     * "true" still gives VISIBLE. INVISIBLE hides the panel but keeps its layout space, unlike
     * GONE.
     */
    public void setDebugViewVisible(boolean enabled) {
        LogUtils.d(TAG, "enableDebugView:" + enabled);
        Debugpanel debugPanel = getDebugView();
        if (debugPanel != null) {
            debugPanel.setVisibility(enabled || isDebugViewEnabled() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void showSentEvent(String msg) {
        Debugpanel debugPanel = getDebugView();
        if (debugPanel != null) {
            Debugpanel.showSentEvent(debugPanel, msg);
        }
    }

    /**
     * LinearLayout that owns seven child views, each holding one block of debug text; outside code
     * reaches it through the static helpers at the bottom.
     */
    public static class Debugpanel extends LinearLayout {
        /**
         * Per-panel formatters; both are mutable JDK classes, and they are used only inside
         * renderStats.
         */
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        private final DecimalFormat decimalFormat = new DecimalFormat("#.###");
        private DebugInfoView infoView;
        private BaseDebugTextView sentEventView;
        private BaseDebugTextView localEventView;
        private BaseDebugTextView codecView;
        private BaseDebugTextView pingView;

        private BaseDebugTextView frameStatsView;
        private BaseDebugTextView serverInfoView;

        public Debugpanel(Context context) {
            this(context, null);
        }

        public Debugpanel(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public Debugpanel(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initViews();
        }

        /**
         * Formats with the default Locale and appends a newline, so each call in the StringBuilder
         * chains below adds exactly one line.
         */
        private static String formatLine(String format, Object... args) {
            return String.format(format, args) + '\n';
        }

        /**
         * Called once from the three-argument constructor, and orientation is read only here, so
         * the layout keeps the orientation the panel had when it was created.
         */
        private void initViews() {
            setGravity(Gravity.TOP | Gravity.START);
            setOrientation(LinearLayout.VERTICAL);

            serverInfoView = new BaseDebugTextView(getContext());
            infoView = new DebugInfoView(getContext());
            codecView = new BaseDebugTextView(getContext());
            sentEventView = new BaseDebugTextView(getContext());
            localEventView = new BaseDebugTextView(getContext());
            frameStatsView = new BaseDebugTextView(getContext());
            pingView = new BaseDebugTextView(getContext());

            // 横屏显示用两列显示，竖屏显示用1列显示
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape: a top row holds column 1 (info, server info, codec) and column 2
                // (sent and local events), and a second row holds frame stats and ping side by
                // side.
                LinearLayout rowLayout = new LinearLayout(getContext());
                LayoutParams rowParamWrapHorizontal = new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLayout.setLayoutParams(rowParamWrapHorizontal);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout column1Layout = new LinearLayout(getContext());
                column1Layout.setOrientation(LinearLayout.VERTICAL);
                LayoutParams layoutParams = new LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                infoView.setLayoutParams(layoutParams);
                column1Layout.addView(infoView);
                serverInfoView.setLayoutParams(layoutParams);
                column1Layout.addView(serverInfoView);
                codecView.setLayoutParams(layoutParams);
                column1Layout.addView(codecView);

                // One layoutParams object is shared by infoView, serverInfoView, codecView and
                // column1Layout, so this gravity applies to all of them, and the same object is
                // reused for frameStatsView and pingView.
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                column1Layout.setLayoutParams(layoutParams);
                rowLayout.addView(column1Layout);

                LinearLayout column2Layout = new LinearLayout(getContext());
                column2Layout.setOrientation(LinearLayout.VERTICAL);
                // The two event views get no params of their own, so addView gives them the
                // container's default LinearLayout params.
                column2Layout.addView(sentEventView);
                column2Layout.addView(localEventView);
                LayoutParams column2Params = new LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                column2Params.gravity = Gravity.TOP | Gravity.RIGHT;
                column2Layout.setLayoutParams(column2Params);
                rowLayout.addView(column2Layout);
                addView(rowLayout);

                LinearLayout rowLayout1 = new LinearLayout(getContext());
                rowLayout1.setLayoutParams(new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                rowLayout1.setOrientation(LinearLayout.HORIZONTAL);

                frameStatsView.setLayoutParams(layoutParams);
                rowLayout1.addView(frameStatsView);
                pingView.setLayoutParams(layoutParams);
                rowLayout1.addView(pingView);
                addView(rowLayout1);
            } else {
                // Portrait: one vertical column with the local and sent event views first, then
                // info, server info, codec, ping and frame stats, all sharing one WRAP_CONTENT
                // params object.
                LayoutParams layoutParams = new LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                LinearLayout columnLayout = new LinearLayout(getContext());
                columnLayout.setOrientation(LinearLayout.VERTICAL);

                infoView.setLayoutParams(layoutParams);
                serverInfoView.setLayoutParams(layoutParams);

                codecView.setLayoutParams(layoutParams);
                localEventView.setLayoutParams(layoutParams);
                sentEventView.setLayoutParams(layoutParams);
                pingView.setLayoutParams(layoutParams);
                frameStatsView.setLayoutParams(layoutParams);
                columnLayout.setLayoutParams(layoutParams);
                columnLayout.addView(localEventView);
                columnLayout.addView(sentEventView);
                columnLayout.addView(infoView);
                columnLayout.addView(serverInfoView);
                columnLayout.addView(codecView);
                columnLayout.addView(pingView);
                columnLayout.addView(frameStatsView);
                addView(columnLayout);
            }
        }

        /**
         * renderStats sets view text, which Android allows only on the UI thread; perf and
         * serverSession are read when the Runnable runs, so fields changed in the meantime show
         * their newer values.
         */
        private void postStats(PerfValue perf, ServerSession serverSession) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    renderStats(perf, serverSession);
                }
            });
        }

        /**
         * Unlike the other private setters, this calls infoView directly without posting, so it
         * runs on the caller's thread.
         */
        private void setInfoRow(String key, String value) {
            infoView.putEntry(key, value);
        }

        private void setLocalEventMsg(final String msg) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    localEventView.setText(msg);
                }
            });
        }

        private void setSentEventText(final String msg) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sentEventView.setText(msg);
                }
            });
        }

        /**
         * Returns early without touching any view when serverSession is null, so every block keeps
         * its previous text; otherwise each block is rebuilt from scratch on each call.
         */
        private void renderStats(PerfValue perf, ServerSession serverSession) {
            if (serverSession == null) {
                LogUtils.w(TAG, "setSdkTextInternal()serverSession=null");
                return;
            }
            // The time is taken at render, so it shows when the stats were drawn, not when they
            // were collected.
            infoView.putEntry("Time", timeFormat.format(System.currentTimeMillis()), true, false);
            infoView.putEntry("Client Version:", BuildConfig.VERSION);
            infoView.putEntry("Build Time:", BuildConfig.BUILD_TIME);
            infoView.putEntry("Played:", DurationFormatter.formatDuration(perf.playTime));

            // getOcIp returns serverIp, so the ServerIp and OC Ip lines always show the same
            // value; getServerIp, which may prefer sourceIp, is not used here.
            String ocIp = serverSession.getOcIp();
            String serverIp = serverSession.serverIp;
            StringBuilder serverInfoString = new StringBuilder()
                    .append(formatLine("Server Version: %s", serverSession.serverVersion))
                    .append(formatLine("RequestId: %s", serverSession.requestID))
                    .append(formatLine("ServerIp: %s", serverIp))
                    .append(formatLine("OC Ip: %s", ocIp))
                    .append(formatLine("InstanceType: %s", serverSession.instanceType))
                    .append(formatLine("Region: %s", serverSession.region));
            serverInfoView.setText(serverInfoString.toString());

            String codecName = perf.codecName;
            String codecImpl = perf.codecImplementationName;
            long w = perf.frameWidth;
            long h = perf.frameHeight;
            long audioCost = perf.firstAudioPacketReceived;
            long videoCost = perf.firstVideoPacketReceived;
            long connectCost = perf.connectTime;
            long firstRender = perf.firstFrameRenderDelay;
            StringBuilder codecString = new StringBuilder()
                    .append(formatLine("Codec: %s", codecName))
                    .append(formatLine("CodecImpl: %s", codecImpl))
                    .append(formatLine("Resolution: %s x %s", w, h))
                    .append(formatLine("1stAudioPacket/1stVideoPacket: %sms/%sms", audioCost, videoCost))
                    .append(formatLine("connectTime/1stRender: %sms/%sms", connectCost, firstRender));
            codecView.setText(codecString.toString());

            long frameRecived = perf.framesReceived;
            long frameDecoded = perf.framesDecoded;
            long frameDroped = perf.framesDropped;
            long pktReived = perf.packetsReceived;
            long pktSent = perf.videoPacketsSent;
            long pktLost = perf.packetsLost;
            long audioRecived = perf.audioPacketsReceived;
            long audioSent = perf.audioPacketsSent;
            int audioLost = perf.audioPacketsLost;
            long freezeCount = perf.freezeCount;
            // Locale.ENGLISH keeps '.' as the decimal separator on any device locale; e.g. 2.46
            // prints as "2.5".
            String freezeTime = String.format(Locale.ENGLISH, "%.1f", perf.totalFreezesDuration);
            String freezeLast10s = String.format(Locale.ENGLISH, "%.1f", perf.freezeDurationLast10s);
            // Divides the raw count by 1024 twice and labels it Mbit/s; with "#.###", 3145728
            // shows as "3" and 1572864 as "1.5", keeping at most three decimals and dropping
            // trailing zeros.
            String videoBitrate = decimalFormat.format(perf.videoBitrate / 1024.0 / 1024.0);
            String videoBitrateSent = decimalFormat.format(perf.videoBitrateSent / 1024.0 / 1024.0);
            String audioBitrate = decimalFormat.format(perf.audioBitrate / 1024.0 / 1024.0);
            String audioBitrateSent = decimalFormat.format(perf.audioBitrateSent / 1024.0 / 1024.0);
            long videoFpsReceive = perf.googFrameRateReceived;
            long videoFpsDecode = perf.googFrameRateDecoded;
            // Comes from currentFps, so the Render figure is the server-reported rate whenever
            // srFrameRateEnabled is set.
            int videoFpsRender = perf.currentFps();
            StringBuilder frameString = new StringBuilder()
                    .append(formatLine("Frames: Received/Decode/Drop: %s/%s/%s", frameRecived, frameDecoded, frameDroped))
                    .append(formatLine("Video Packet: Received/Sent/Lost: %s/%s/%s", pktReived, pktSent, pktLost))
                    .append(formatLine("Audio Packet: Received/Sent/Lost: %s/%s/%s", audioRecived, audioSent, (long) audioLost))
                    .append(formatLine("FreezeCnt/FreezeDuration/FreezeLast10s: %s/%s/%s", freezeCount, freezeTime, freezeLast10s))
                    .append(formatLine("VideoBitrate(Received): %sMbit/s", videoBitrate))
                    .append(formatLine("VideoBitrate(sent): %sMbit/s", videoBitrateSent))
                    .append(formatLine("AudioBitrate(Received): %sMbit/s", audioBitrate))
                    .append(formatLine("AudioBitrate(Sent): %sMbit/s", audioBitrateSent))
                    .append(formatLine("Fps:Received/Decode/Render: %s/%s/%s", videoFpsReceive, videoFpsDecode, videoFpsRender));
            frameStatsView.setText(frameString.toString());

            int stunRequest = perf.stunPingRequest;
            int stunResponse = perf.stunPingResponse;
            int jitterBuffer = perf.googJitterBufferMs;
            int audioTarget = perf.googTargetDelayMs;
            int audioCurrent = perf.googCurrentDelayMs;
            long rtt = perf.rtt;
            long gateRtt = perf.gateRtt;
            long baiduRtt = perf.baiduRtt;
            long ackCost = perf.responseCost;
            long nackCount = perf.nackCount;
            StringBuilder pingString = new StringBuilder()
                    .append(formatLine("Stun Ping(Request/Response): %s/%s", stunRequest, stunResponse))
                    .append(formatLine("JitterBuffer: %sms", jitterBuffer))
                    .append(formatLine("RTT: %sms", rtt))
                    .append(formatLine("Gate_RTT: %sms", gateRtt))
                    .append(formatLine("Baidu_RTT: %sms", baiduRtt))
                    .append(formatLine("Ack Cost: %sms", ackCost))
                    .append(formatLine("Nack: %s", nackCount))
                    .append(formatLine("Target Delay: %sms", audioTarget))
                    .append(formatLine("Current Delay: %sms", audioCurrent));
            pingView.setText(pingString.toString());
        }

        /**
         * The static helpers take the panel explicitly; updateStats, showLocalEvent and
         * showSentEvent post to the UI thread, while setInfoRow and renderStatsFor run on the
         * calling thread.
         */
        public static void updateStats(Debugpanel debugPanel, PerfValue perf, ServerSession serverSession) {
            debugPanel.postStats(perf, serverSession);
        }

        public static void showLocalEvent(Debugpanel debugPanel, String localEventMsg) {
            debugPanel.setLocalEventMsg(localEventMsg);
        }

        public static void setInfoRow(Debugpanel debugPanel, String key, String value) {
            debugPanel.setInfoRow(key, value);
        }

        /**
         * Renders at once on the caller's thread, so it has to be called from the UI thread, where
         * Android lets view text be set.
         */
        public static void renderStatsFor(Debugpanel debugPanel, PerfValue perf, ServerSession serverSession) {
            debugPanel.renderStats(perf, serverSession);
        }

        public static void showSentEvent(Debugpanel debugPanel, String msg) {
            debugPanel.setSentEventText(msg);
        }

        /**
         * These two getters hand out the event views themselves, so callers can change them
         * without going through the posting setters.
         */
        public static BaseDebugTextView getLocalEventView(Debugpanel panel) {
            return panel.localEventView;
        }

        public static BaseDebugTextView getSentEventView(Debugpanel panel) {
            return panel.sentEventView;
        }
    }
}
