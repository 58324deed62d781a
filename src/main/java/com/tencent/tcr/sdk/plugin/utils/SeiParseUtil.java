/*
 * Computes a round-trip delay from an rtt_detect JSON array embedded in SEI text. It returns -1
 * when the marker, the first entry's base time or a needed timestamp is missing.
 */
package com.tencent.tcr.sdk.plugin.utils;

import com.tencent.component.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeiParseUtil {
    private static final String TAG = "SEIParseUtil";

    //返回结果为往返时间，单位ms
    public static int parseRttDelay(String seiText) {
        LogUtils.d(TAG, "rttInfo jsonString:" + seiText);
        String jsonString;
        // Text before the marker is dropped, and everything from the marker to the end must parse
        // as one JSON object.
        int idx = seiText.indexOf("{\"rtt_detect\"");
        if (idx < 0) {
            return -1;
        }
        jsonString = seiText.substring(idx);
        LogUtils.d(TAG, "rttInfo jsonString:" + jsonString);

        long baseTime = 0;
        long cliStartTs = 0;
        long cliEndTs = 0;
        long srvStartTs = 0;
        long srvEndTs = 0;
        JSONArray rttDetectArray;
        try {
            JSONObject rttDetection = new JSONObject(jsonString);
            rttDetectArray = (JSONArray) rttDetection.get("rtt_detect");
            for (int i = 0; i < rttDetectArray.length(); i++) {
                JSONObject entry = rttDetectArray.getJSONObject(i);
                long startTs = entry.getLong("s");
                long endTs;
                // The first entry sets the base time and ends at the current wall-clock time.
                // Later entries end at base plus their "r" value, and every start is base plus
                // "s".
                if (baseTime == 0) {
                    baseTime = entry.getLong("base");
                    if (baseTime == 0) {
                        LogUtils.w(TAG, "rttInfo has no base ts");
                        return -1;
                    }
                    endTs = System.currentTimeMillis();
                } else {
                    long reportTime = entry.getLong("r");
                    endTs = reportTime + baseTime;
                }
                startTs += baseTime;
                String id = entry.getString("id");
                if (id.equals("cli")) {
                    cliStartTs = startTs;
                    cliEndTs = endTs;
                } else if (id.equals("srv")) {
                    srvStartTs = startTs;
                    srvEndTs = endTs;
                }
            }
        } catch (JSONException error) {
            // A malformed entry stops the loop, but timestamps read before it are kept.
            LogUtils.w(TAG, "unsupported rttDetection:" + jsonString + "\n\terror:" + error);
        }
        if (cliStartTs == 0 || srvEndTs == 0 || srvStartTs == 0) {
            return -1;
        } else {
            // Client span minus server span. Example: base 1000, cli with s=0 ending at now=1080,
            // srv with s=20 and r=50, giving (1080-1000) - (1050-1020) = 50.
            return (int) (cliEndTs - cliStartTs) - (int) (srvEndTs - srvStartTs);
        }
    }
}
