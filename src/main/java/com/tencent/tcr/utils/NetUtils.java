/*
 * Reports the device's SIM operator and its current network type as short strings taken from fixed
 * constants. getOperator reads the SIM operator code from TelephonyManager and maps known codes to
 * one of three operator labels. getNetworkState reads the active NetworkInfo and turns its type,
 * and for mobile links its subtype, into a generation label. getOperator returns UNKNOWN instead
 * of throwing when the context is null or the code is empty.
 */
package com.tencent.tcr.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tencent.component.utils.NetworkUtils;

public class NetUtils {

    public static final String NETWORK_WIFI = "WIFI";
    public static final String NETWORK_2G = "2G";
    public static final String NETWORK_3G = "3G";
    public static final String NETWORK_4G = "4G";
    public static final String NETWORK_5G = "5G";
    public static final String NETWORK_MOBILE = "MOBILE";
    /**
     * UNKNOWN is used for an active network that is neither Wi-Fi nor mobile, while UNABLE is used
     * when there is no active network at all.
     */
    public static final String NETWORK_UNKNOWN = "UNKNOWN";
    public static final String NETWORK_UNABLE = "UNABLE";

    public static final String SIM_OPERATOR_CMCC = "CMCC";
    public static final String SIM_OPERATOR_CUCC = "CUCC";
    public static final String SIM_OPERATOR_CTC = "CTC";
    /**
     * Holds the same text as NETWORK_UNKNOWN, so the value alone does not show which method
     * produced it.
     */
    public static final String SIM_OPERATOR_UNKNOWN = "UNKNOWN";

    /**
     * 获取移动设备运营商 SimOperator
     *
     * @param context AndroidContext
     * @return SIM_OPERATOR_CUCC/SIM_OPERATOR_CMCC/SIM_OPERATOR_CTC/"UNKNOWN"
     */
    public static String getOperator(Context context) {
        if (null == context) {
            return SIM_OPERATOR_UNKNOWN;
        }
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telManager.getSimOperator();
        // TextUtils.isEmpty covers both a null and an empty operator string.
        if (TextUtils.isEmpty(operator)) {
            return SIM_OPERATOR_UNKNOWN;
        }
        // Uses an exact string match: three codes give CMCC, one gives CUCC, one gives CTC, and
        // any other code falls to UNKNOWN.
        switch (operator) {
            // 中国移动
            case "46000":
            case "46002":
            case "46007":
                return SIM_OPERATOR_CMCC;
            // 中国联通
            case "46001":
                return SIM_OPERATOR_CUCC;
            // 中国电信
            case "46003":
                return SIM_OPERATOR_CTC;
            // 未知
            default:
                return SIM_OPERATOR_UNKNOWN;
        }
    }

    public static String getNetworkState(Context context) {
        // Stays UNABLE when no active network info is returned.
        String netType = NETWORK_UNABLE;
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo(context);
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = NETWORK_WIFI;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Example: a mobile connection with subtype NETWORK_TYPE_LTE yields "4G", and one
                // with HSPAP yields "3G".
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_EDGE://电信2g
                    case TelephonyManager.NETWORK_TYPE_GPRS://移动和联通2g
                    case TelephonyManager.NETWORK_TYPE_CDMA://电信2g
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        netType = NETWORK_2G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS://联通3g
                    case TelephonyManager.NETWORK_TYPE_EVDO_B://电信3g
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0://电信3g
                    case TelephonyManager.NETWORK_TYPE_EVDO_A://电信3g
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        netType = NETWORK_3G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE://电信4g
                        netType = NETWORK_4G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_NR:
                        netType = NETWORK_5G;
                        break;
                    default:
                        // Any subtype not listed above, including NETWORK_TYPE_UNKNOWN, still
                        // reports as MOBILE rather than UNKNOWN.
                        netType = NETWORK_MOBILE;
                        break;
                }
            } else {
                // Active connections of other types, such as ethernet, give UNKNOWN.
                netType = NETWORK_UNKNOWN;
            }
        }
        return netType;
    }
}
