/*
 * Measures network latency by running the ping command in a shell process. Once per second it
 * pings the Wi-Fi gateway, when one is known, and a configurable internet host, then hands both
 * results and the signal value to PerfValueCollector. start records the context, resolves the
 * gateway from the current network type and registers a connectivity receiver. schedulePing begins
 * polling on the shared IO executor, and stop resets the values, unregisters and cancels polling.
 * The gateway address is written from the connectivity broadcast and read by the polling thread,
 * so that field is volatile.
 */
package com.tencent.tcr.sdk.plugin.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.NetworkUtils;
import com.tencent.component.utils.PropertyUtils;
import com.tencent.tcr.sdk.hide.AppContextProvider;
import com.tencent.tcr.sdk.hide.ThreadManager;
import com.tencent.tcr.sdk.plugin.webrtc.PerfValueCollector;
import com.tencent.tcr.utils.NetUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkMonitor {
    /**
     * These are the sentinel results of pingHost: 0 for no usable output, negative codes for
     * lookup and routing failures, and 9999 when the command outlived its wait.
     */
    private static final int PING_NO_RESULT = 0;
    private static final int PING_UNKNOWN_HOST = -1;
    private static final int PING_UNREACHABLE = -2;
    private static final int PING_TIMEOUT = 9999;
    private static final String TAG = "NetworkMonitor";
    private int internetPing;
    private int signalStrength;
    private int gatewayPing;
    private volatile String gatewayIp = null;
    private WeakReference<Context> contextRef;
    private PhoneStateListener phoneStateListener;
    private boolean networkConnected;
    private ScheduledFuture<?> pollTask;
    /**
     * Only a change in the connected state acts, and repeated broadcasts with the same state are
     * ignored. networkConnected starts false, so the first broadcast that reports a connection
     * re-resolves the gateway.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                return;
            }
            boolean connectedNow = NetworkUtils.isNetworkConnected(context);
            if (connectedNow != isConnected(NetworkMonitor.this)) {
                // Called before the flag is stored. On disconnection updateGatewayRoute does
                // nothing, so the gateway address stays until the next connection or stop.
                onNetworkChanged(NetworkMonitor.this, connectedNow);
                NetworkMonitor.setConnected(NetworkMonitor.this, connectedNow);
            }
        }
    };

    private NetworkMonitor() {
    }

    /**
     * A 350 ms wait bounds one ping on Android 8.0 and later. The command's own -w 1 deadline is
     * longer, so a reply slower than 350 ms comes back as the timeout marker.
     */
    private String runCommand(String command, String targetPattern) {
        return execCommand(command, targetPattern, 350);
    }

    /**
     * 执行指定的shell命令，并返回命令执行结果的内容
     *
     * @param command        命令字符串
     * @param targetPattern  输出结果中定个的文字模式，可为空。若不为空，则只返回包含此字符串的第一行输出
     * @param timeoutMillis  等待命令结束的最长时长（单位毫秒），仅在Android 8.0及以上生效
     * @return 返回命令输出中的全部内容或有定义条件下的某一行字符串
     */
    private String execCommand(String command, String targetPattern, int timeoutMillis) {
        // When no pattern is given, or no line contains it, all output lines are concatenated with
        // no separator; otherwise only the first matching line is returned. An empty command or
        // empty output yields null, and an exception keeps whatever text was collected before it.
        StringBuilder result = new StringBuilder();
        if (TextUtils.isEmpty(command)) {
            return null;
        }

        Process process = null;
        BufferedReader bufferedReader = null;

        //根据指定的模式过滤字符串结果，结果填充到result中
        try {
            process = Runtime.getRuntime().exec(command);//执行命令行
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            // Older platforms lack the timed waitFor, so there the read blocks until the command
            // closes its output.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //最多等待一段时间
                process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);
                if (process.isAlive()) {
                    // The finally block still closes the reader and destroys the running process
                    // before this value is returned.
                    return "timeout";
                }
            }
            String singleLine;
            //逐行读取输出
            while ((singleLine = bufferedReader.readLine()) != null) {
                if (targetPattern != null && singleLine.contains(targetPattern)) {
                    //找到匹配行，只保留此行
                    result = new StringBuilder(singleLine);
                    break;
                }

                //否则追加全部输出
                result.append(singleLine);
            }
        } catch (Exception e) {
            LogUtils.d(TAG, e.getMessage());
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
                LogUtils.d(TAG, e.getMessage());
            }
        }

        if (!TextUtils.isEmpty(result)) {
            return result.toString();
        }

        return null;
    }

    private void pingAll() {
        // With no gateway known (non-Wi-Fi or failed resolve), the result is 0 and no ping is
        // sent. Read once, since a connectivity broadcast on the main thread may change it.
        String gateway = gatewayIp;
        gatewayPing = !TextUtils.isEmpty(gateway) ? pingHost(gateway) : PING_NO_RESULT;
        // An unreachable gateway stops all monitoring, including this polling task, before the
        // internet host is pinged.
        if (gatewayPing == PING_UNREACHABLE) {
            //网络已断开
            stop();
            return;
        }

        // The host is a setting; runs and tests point it at this machine.
        internetPing = pingHost(PropertyUtils.getQuickly("log.tag.tcr.ping-host", "www.baidu.com"));
        PerfValueCollector.getInstance().setNetworkValues(internetPing, gatewayPing, signalStrength);
    }

    private void updateGatewayRoute(boolean connected) {
        if (connected) {
            onNetworkType(NetUtils.getNetworkState(AppContextProvider.getContext()));
        }
    }

    public static boolean isConnected(NetworkMonitor networkMonitor) {
        return networkMonitor.networkConnected;
    }

    public static boolean setConnected(NetworkMonitor networkMonitor, boolean connected) {
        networkMonitor.networkConnected = connected;
        return connected;
    }

    /**
     * Sends one echo request with a one-second deadline and keeps only the reply line containing
     * icmp_seq. The checks run in order, so error texts take precedence over the timeout marker
     * and the ms test. Example: a line ending 'icmp_seq=1 ttl=55 time=12.3 ms' passes the ms test.
     * The regex needs digits between an equals sign and 'ms', which only 'time=' satisfies, giving
     * '12.3 ', so the result is 12 after trimming and truncation.
     */
    private int pingHost(String host) {
        String output = runCommand("ping -c 1 -w 1 " + host, "icmp_seq");
        if (TextUtils.isEmpty(output)) {
            return PING_NO_RESULT;
        }
        if (output.contains("unknown host")) {
            return PING_UNKNOWN_HOST;
        }
        if (output.contains("inaccessible or not found") || output.contains("Network is unreachable")) {
            return PING_UNREACHABLE;
        }
        if (output.contentEquals("timeout")) {
            return PING_TIMEOUT;
        }
        if (!output.endsWith("ms")) {
            return PING_NO_RESULT;
        }
        Matcher matcher = Pattern.compile("(?<==)([\\.0-9\\s]+)(?=ms)").matcher(output);
        return (int) (matcher.find() ? Float.parseFloat(matcher.group().trim()) : 0.0f);
    }

    public static NetworkMonitor getInstance() {
        return NetworkMonitorHolder.getInstance();
    }

    public static void triggerPing(NetworkMonitor networkMonitor) {
        networkMonitor.pingAll();
    }

    public static void onNetworkChanged(NetworkMonitor networkMonitor, boolean connected) {
        networkMonitor.updateGatewayRoute(connected);
    }

    private void resolveGatewayIp() {
        String gateway;
        gatewayIp = "";
        String route = execCommand("ip route get 8.8.8.8", "8.8.8.8 via", 100);
        if (!TextUtils.isEmpty(route)) {
            if (route.contains("Error")) {
                return;
            }
            if (route.contains("timeout")) {
                return;
            }
            if (route.contains("inaccessible or not found")) {
                return;
            }
            if (!route.contains("dev")) {
                return;
            }
            // Takes the digits, dots and spaces between 'via' and 'dev', trimmed. Anything under
            // seven characters is rejected, since four single digits with three dots is the
            // shortest dotted IPv4 text.
            Matcher matcher = Pattern.compile("(?<=via)([\\.0-9\\s]+)(?=dev)").matcher(route);
            if (matcher.find()) {
                gateway = matcher.group().trim();
            } else {
                gateway = "";
            }
            if (gateway.length() < 7) {
                return;
            }
            gatewayIp = gateway;
        }
    }

    /**
     * Only Wi-Fi resolves a gateway. Any other type sets null, so pingAll skips the gateway ping.
     */
    private void onNetworkType(String networkType) {
        if (TextUtils.equals(networkType, "WIFI")) {
            resolveGatewayIp();
        } else {
            gatewayIp = null;
        }
    }

    private void registerPhoneListener() {
        if (phoneStateListener != null) {
            return;
        }
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    /**
     * Does nothing unless a listener is held. LISTEN_NONE ends its updates before the field is
     * cleared.
     */
    private void unregisterPhoneListener() {
        if (phoneStateListener == null) {
            return;
        }
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        phoneStateListener = null;
    }

    /**
     * A non-null contextRef is what tells stop that the receiver is registered. Resolving the
     * gateway here runs a shell command on the calling thread.
     */
    public void start(String networkType) {
        Context context = AppContextProvider.getContext();
        contextRef = new WeakReference<>(context);
        onNetworkType(networkType);
        context.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Starts at once and repeats every second. A new task is scheduled only when none exists or
     * the previous one has finished or been cancelled, so repeated calls do not stack. At a fixed
     * rate, a slow round delays the next one instead of overlapping it.
     */
    public void schedulePing() {
        ScheduledFuture<?> scheduledFuture = pollTask;
        if (scheduledFuture == null || scheduledFuture.isDone()) {
            pollTask = ThreadManager.getIoExecutor().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    NetworkMonitor.triggerPing(NetworkMonitor.this);
                }
            }, 0, 1, TimeUnit.SECONDS);
        }
    }

    public void stop() {
        internetPing = PING_NO_RESULT;
        signalStrength = PING_NO_RESULT;
        gatewayPing = PING_NO_RESULT;
        gatewayIp = null;
        // Only a started monitor has the receiver registered: a session may end before it
        // connected, and pingAll may have stopped the monitor already.
        if (contextRef != null) {
            AppContextProvider.getContext().unregisterReceiver(connectivityReceiver);
            unregisterPhoneListener();
            contextRef = null;
        }
        ScheduledFuture<?> scheduledFuture = pollTask;
        if (scheduledFuture == null) {
            return;
        }
        // cancel(true) interrupts a round in progress. When stop is reached from pingAll, that
        // round is the caller itself, which returns right after.
        scheduledFuture.cancel(true);
        pollTask = null;
    }

    public static class NetworkMonitorHolder {
        private static final NetworkMonitor INSTANCE = new NetworkMonitor();

        private NetworkMonitorHolder() {
        }

        public static NetworkMonitor getInstance() {
            return INSTANCE;
        }
    }
}
