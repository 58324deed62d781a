/*
 * Answers questions about the device's current network by reading the active NetworkInfo from the
 * connectivity service and turning it into connected, Wi-Fi and mobile flags, a coarse
 * network-type code, a lowercase APN name, an HTTP proxy and DNS servers. Nearly every query
 * starts from getActiveNetworkInfo, which turns any failure into null, so callers see "no network"
 * rather than an exception. Proxy lookup either reads the system proxy settings or, when useAPN is
 * set, maps the APN from getAPN through a fixed table of wap proxies. That table is the only
 * shared state and is never changed after class initialisation.
 */
package com.tencent.component.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;

/**
 * 关于网络的帮助类: 目前有以下功能: <br>
 *     getProxy 获取系统/apn代理<br>
 *     getAPN 获取当前使用的APN<br>
 *     isNetworkAvailable 是否有网络连接(通用方法)<br>
 *     isWifiConnected    是否使用Wifi<br>
 *     isMobileConnected  是否使用移动网<br>
 *     getNetworkType     返回当前网络类型(wifi, 2G, 3G, 4G, etc.)<br>
 */
public final class NetworkUtils {
    private static final String TAG = "NetworkUtil";
    /**
     * The carriers provider's preferred-APN row, which getAPN queries only on Jelly Bean and
     * older.
     */
    private static final Uri APN_URI = Uri.parse("content://telephony/carriers/preferapn");
    private static final String APN_COLUMN_NAME = "apn";
    private static final String PROPERTY_DNS_PRIMARY = "net.dns1";
    private static final String PROPERTY_DNS_SECONDARY = "net.dns2";

    /**
     * Returned by getAPN instead of an APN name when the active network is Wi-Fi, so callers can
     * compare against it.
     */
    public static final String APN_NAME_WIFI = "wifi";

    /**
     * Codes returned by getNetworkType: non-negative values describe a known Wi-Fi or mobile
     * connection.
     */
    public static final int NETWORK_TYPE_WIFI = 0;
    public static final int NETWORK_TYPE_UNKNOWN_MOBILE = 1;
    public static final int NETWORK_TYPE_2G = 2;
    public static final int NETWORK_TYPE_3G = 3;
    public static final int NETWORK_TYPE_4G = 4;

    /**
     * Negative codes: -2 means no active network, -1 means an active network that is neither Wi-Fi
     * nor mobile.
     */
    public static final int NETWORK_TYPE_NONE = -2;
    public static final int NETWORK_TYPE_UNKNOWN = -1;

    /**
     * Keys are lowercase so they match getAPN's lowercased result; getAPNProxy reads this map and
     * never writes to it.
     */
    private final static HashMap<String, Proxy> APN_PROXIES;
    static {
        APN_PROXIES = new HashMap<String, Proxy>();
        APN_PROXIES.put("cmwap", new Proxy("10.0.0.172", 80));
        APN_PROXIES.put("3gwap", new Proxy("10.0.0.172", 80));
        APN_PROXIES.put("uniwap", new Proxy("10.0.0.172", 80));
        APN_PROXIES.put("ctwap", new Proxy("10.0.0.200", 80));
    }

    /**
     * Immutable host and port pair; equals compares host null-safely plus port, and hashCode uses
     * the same two fields so equal proxies hash alike.
     */
    public static final class Proxy {
        public final String host;
        public final int    port;

        Proxy(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || !(obj instanceof Proxy)) {
                return false;
            }
            Proxy cmp = (Proxy) obj;
            return TextUtils.equals(host, cmp.host) && port == cmp.port;
        }

        @Override
        public int hashCode() {
            // With a null host and port 80 this gives (17*31+0)*31+80 = 16417.
            int code = 17;
            code = code * 31 + (host != null ? host.hashCode() : 0);
            code = code * 31 + port;
            return code;
        }

        @Override
        public String toString() {
            return host + ":" + port;
        }
    }

    public static final class DNS {
        public final String primary;
        public final String secondary;

        DNS(String primary, String secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || !(obj instanceof DNS)) {
                return false;
            }
            DNS cmp = (DNS) obj;
            return TextUtils.equals(primary, cmp.primary) && TextUtils.equals(secondary, cmp.secondary);
        }

        @Override
        public int hashCode() {
            int code = 17;
            code = code * 31 + (primary != null ? primary.hashCode() : 0);
            code = code * 31 + (secondary != null ? secondary.hashCode() : 0);
            return code;
        }

        @Override
        public String toString() {
            return primary + "," + secondary;
        }
    }

    private NetworkUtils() {
    }

    @Deprecated
    public static boolean isNetworkAvailable(final Context context) {
        // Kept as an alias; it answers exactly what isNetworkConnected answers.
        return isNetworkConnected(context);
    }

    public static boolean isNetworkConnected(final Context context) {
        // Requires an actually connected network, not merely an available or connecting one; a
        // null info from a failed lookup gives false.
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * true if the active network connection is Wifi
     */
    public static boolean isWifiConnected(Context context) {
        AssertUtils.assertTrue(context != null);
        NetworkInfo activeNetInfo = getActiveNetworkInfo(context);
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * true if the active network connection is mobile network
     */
    public static boolean isMobileConnected(Context context) {
        AssertUtils.assertTrue(context != null);
        NetworkInfo activeNetInfo = getActiveNetworkInfo(context);
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Catching Throwable means a null context, a missing service or a permission failure all come
     * back as null, which callers treat as no network.
     */
    public static NetworkInfo getActiveNetworkInfo(final Context context) {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            return connMgr.getActiveNetworkInfo();
        } catch (Throwable th) {
            LogUtils.e(TAG, "fail to get active network info", th);
            return null;
        }
    }

    public static int getActiveNetworkType(final Context context) {
        return getNetworkType(context, getActiveNetworkInfo(context));
    }

    /**
     * Maps the given info to one of the NETWORK_TYPE codes; the context is not used. A null info
     * gives NETWORK_TYPE_NONE, and a type such as Ethernet gives NETWORK_TYPE_UNKNOWN.
     */
    public static int getNetworkType(final Context context, NetworkInfo netInfo) {
        if (netInfo != null) {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NETWORK_TYPE_WIFI;
            } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
               // Groups mobile subtypes by generation: EDGE gives 2, HSPA gives 3, LTE gives 4;
               // any subtype not listed, including newer ones, falls to
               // NETWORK_TYPE_UNKNOWN_MOBILE (1).
               switch (netInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return NETWORK_TYPE_2G;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return NETWORK_TYPE_3G;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return NETWORK_TYPE_4G;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        return NETWORK_TYPE_UNKNOWN_MOBILE;
                }
            } else {
                return NETWORK_TYPE_UNKNOWN;
            }
        } else {
            return NETWORK_TYPE_NONE;
        }
    }

    /**
     * @param context Context
     * @param useAPN  中国手机网络切换代理模式请使用此方法
     */
    public static Proxy getProxy(final Context context, boolean useAPN) {
        return useAPN ? getAPNProxy(context) : getProxy(context);
    }

    /**
     * 移动网络下取系统配置的代理，无则返回null
     */
    public static Proxy getProxy(final Context context) {
        // Only mobile connections get a proxy; on Wi-Fi this returns null even when a system proxy
        // is configured.
        if (!isMobileConnected(context)) {
            return null;
        }

        final String proxyHost = getProxyHost(context);
        final int proxyPort = getProxyPort(context);
        // Both parts must be usable; getProxyPort reports -1 for a missing or out-of-range port.
        if (TextUtils.isEmpty(proxyHost) || proxyPort < 0) {
            return null;
        }
        return new Proxy(proxyHost, proxyPort);
    }

    /**
     * 取系统配置的代理服务器IP/Host
     * Gets the URL of the default proxy, for the current configuration.
     * see android.net.Proxy.getDefaultHost()
     *
     * @return the URL of the default proxy, or {@code null} if none exists
     */
    private static String getProxyHost(final Context context) {
        // Before Honeycomb the platform's android.net.Proxy is asked; later releases read the JVM
        // property http.proxyHost, which is null when unset.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? android.net.Proxy.getDefaultHost() : System
                .getProperty("http.proxyHost");
    }

    /**
     * 取系统配置的代理服务器端口
     * Gets the port of the default proxy, for the current configuration.
     * see android.net.Proxy.getDefaultPort()
     *
     * @return the port of the default proxy, or -1 if no default proxy exists
     */
    private static int getProxyPort(final Context context) {
        // On newer releases the http.proxyPort property is parsed with -1 as the fallback value.
        int defaultPort = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? android.net.Proxy.getDefaultPort() : PrimitiveUtils
                .parseInt(System.getProperty("http.proxyPort"), -1);
        // Ports outside 0..65535 collapse to -1: "8080" stays 8080, while "70000" becomes -1.
        defaultPort = (defaultPort < 0 || defaultPort > 65535) ? -1 : defaultPort;
        return defaultPort;
    }

    /**
     * 移动网络且APN为已知的wap接入点时，返回对应的Wap代理
     */
    public static Proxy getAPNProxy(final Context context) {
        // Only mobile connections can use a wap APN proxy.
        if (!isMobileConnected(context)) {
            return null;
        }
        String apn = getAPN(context);
        Proxy proxy = null;
        // A null or unlisted APN finds no entry, since the table holds no null key, so the method
        // returns null; a match is returned as a fresh Proxy built from the table entry.
        Proxy recommend = APN_PROXIES.get(apn);
        if (recommend != null) {
            proxy = new Proxy(recommend.host, recommend.port);
        }
        return proxy;
    }

    /**
     * 获取当前的APN: NetWorkInfo不准，去CarrierProvider中去取
     */
    public static String getAPN(final Context context) {
        String apn = null;

        NetworkInfo activeNetInfo = getActiveNetworkInfo(context);
        if (activeNetInfo == null) {
            return apn;
        }
        if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return APN_NAME_WIFI;
        }

        if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            // The carriers provider is queried only up to Jelly Bean; on later releases the APN
            // comes from the network info alone.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                Cursor cr = null;
                try {
                    cr = context.getContentResolver().query(APN_URI, null, null, null, null);
                    // If the cursor holds several rows, the value from the last row wins.
                    while (cr != null && cr.moveToNext()) {
                        apn = cr.getString(cr.getColumnIndex(APN_COLUMN_NAME));
                    }
                } catch (Throwable th) {
                    // fall back to the network info below
                } finally {
                    // The cursor is closed in finally, so it is released even when the query or
                    // column lookup throws.
                    IOUtils.closeSilently(cr);
                }
            }

            // An empty or failed provider result falls back to NetworkInfo's extra info, which for
            // mobile connections carries the APN name.
            if (TextUtils.isEmpty(apn)) {
                apn = activeNetInfo.getExtraInfo();
            }
        }

        if (apn != null) {
            apn = apn.toLowerCase(Locale.ENGLISH);
        }
        return apn;
    }

    /**
     * 获取当前上网的DNS配置，注意该接口可能返回空字符串，请在调用方自行处理
     */
    public static DNS getDNS(Context ctx) {
        String primary = null;
        String secondary = null;

        // On Wi-Fi the DNS servers come from the DHCP lease reported by WifiManager.
        if (ctx != null && isWifiConnected(ctx)) {
            WifiManager wifiManager = (WifiManager) ctx
                    .getSystemService(Context.WIFI_SERVICE);
            DhcpInfo info = wifiManager.getDhcpInfo();
            if (info != null) {
                primary = int32ToIPStr(info.dns1);
                secondary = int32ToIPStr(info.dns2);
            }
        }

        if (!TextUtils.isEmpty(primary) || !TextUtils.isEmpty(secondary)) {
            return new DNS(primary, secondary);
        }

        // Otherwise the net.dns1 and net.dns2 system properties are read, with null when a
        // property is absent.
        primary = PropertyUtils.get(PROPERTY_DNS_PRIMARY, null);
        secondary = PropertyUtils.get(PROPERTY_DNS_SECONDARY, null);
        return new DNS(primary, secondary);
    }

    /**
     * Returns the first non-loopback address in enumeration order, which may be IPv4 or IPv6; it
     * returns null if there is none or if the enumeration fails.
     */
    public static String getLocalIP() {
        String ipaddress = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        ipaddress = inetAddress.getHostAddress();
                        return ipaddress;
                    }
                }
            }
        } catch (Throwable th) {
            // Any failure, including a null interface enumeration, leaves the result null.
            ipaddress = null;
        }
        return ipaddress;
    }

    /**
     * Reads the lowest byte as the first octet: 0x0100A8C0 gives 192.168.0.1. Masking with 0xFF
     * after each shift keeps every octet in 0..255, even for negative input.
     */
    private static String int32ToIPStr(int i) {
        StringBuilder buffer = new StringBuilder(16);
        buffer.append(i & 0xFF);
        buffer.append(".");
        buffer.append((i >> 8) & 0xFF);
        buffer.append(".");
        buffer.append((i >> 16) & 0xFF);
        buffer.append(".");
        buffer.append((i >> 24) & 0xFF);
        return buffer.toString();
    }
}
