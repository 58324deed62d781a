/*
 * Picks a resolution close to a requested width and height that keeps its aspect ratio and fits
 * allowed ranges. Before API 21 the ranges are fixed at 128–1920 by 128–1080. From API 21 on, the
 * first call builds ranges by intersecting the widths and heights of every AVC and HEVC decoder
 * and caches them in static fields for later calls. It returns null when no size in the ranges
 * keeps the ratio.
 */
package com.tencent.tcr.sdk.api.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Pair;
import android.util.Range;

import com.tencent.tcr.sdk.hide.Range2;

public class VideoCapabilityUtil {

    /**
     * Stays null until the first call on API 21 or later, then is reused for all later calls.
     */
    private static Range2<Integer> sIntersectWidthRange;
    private static Range2<Integer> sIntersectHeightRange;

    // Intersection of the width and height ranges supported by all HEVC/AVC decoders
    private static Pair<Range<Integer>, Range<Integer>> getIntersectSupportedRange() {
        // Both stay null when no AVC or HEVC decoder exists; the caller then uses the fixed
        // ranges.
        Range<Integer> retWidth = null, retHeight = null;
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] mediaCodecInfoArray = mediaCodecList.getCodecInfos();

        for (MediaCodecInfo mediaCodecInfo : mediaCodecInfoArray) {
            if (mediaCodecInfo.isEncoder()) {
                continue;
            }
            String[] supportedTypeArray = mediaCodecInfo.getSupportedTypes();
            for (String supportedType: supportedTypeArray) {
                if (supportedType.equals("video/hevc") || supportedType.equals("video/avc")) {
                    MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(supportedType);
                    Range<Integer> widthRange = codecCapabilities.getVideoCapabilities().getSupportedWidths();
                    Range<Integer> heightRange = codecCapabilities.getVideoCapabilities().getSupportedHeights();
                    // The first matching decoder seeds both ranges, and each later one narrows
                    // them.
                    if (retWidth == null || retHeight == null) {
                        retWidth = widthRange;
                        retHeight = heightRange;
                    } else {
                        // Range.intersect throws IllegalArgumentException if two decoders' ranges
                        // do not overlap.
                        retWidth = retWidth.intersect(widthRange);
                        retHeight = retHeight.intersect(heightRange);
                    }
                }
            }

        }

        return new Pair<>(retWidth, retHeight);
    }

    public static Pair<Integer, Integer> getRecommendedResolution(int w, int h) {
        Range2<Integer> widthRange = new Range2<>(128, 1920);
        Range2<Integer> heightRange = new Range2<>(128, 1080);

        // The MediaCodecList constructor and getCodecInfos need API 21, so older devices use only
        // the fixed ranges.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return getRecommendedResolution(widthRange, heightRange, w, h);
        } else {
            if (sIntersectWidthRange == null || sIntersectHeightRange == null) {
                Pair<Range<Integer>, Range<Integer>> intersectSupportedRange = getIntersectSupportedRange();
                // Each axis falls back to its fixed range on its own when no decoder range was
                // found.
                sIntersectWidthRange = intersectSupportedRange.first != null ? new Range2<>(intersectSupportedRange.first.getLower(), intersectSupportedRange.first.getUpper()) : widthRange;
                sIntersectHeightRange = intersectSupportedRange.second != null ? new Range2<>(intersectSupportedRange.second.getLower(), intersectSupportedRange.second.getUpper()) : heightRange;
            }

            return getRecommendedResolution(sIntersectWidthRange, sIntersectHeightRange, w, h);
        }
    }

    // Keeps the aspect ratio of w x h within the ranges; null if that is not possible
    private static Pair<Integer, Integer> getRecommendedResolution(Range2<Integer> widthRange, Range2<Integer> heightRange, int w, int h) {
        // rate is height over width; for a 2560 by 1440 request with the fixed ranges it is
        // 0.5625, width becomes 1920 and height 1080, which fits.
        float rate = (float) (h * 1.0 / w);
        int tmpW = widthRange.clamp(w), tmpH = (int) (tmpW * rate);
        // For a 1080 by 2340 request, height 2340 is out of range, so it becomes 1080 and width
        // becomes 1080 / 2.1667, about 498.
        if (!heightRange.containsValue(tmpH)) {
            tmpH = heightRange.clamp(tmpH);
            tmpW = (int) (tmpH / rate);
            // For a 100 by 2000 request, the rate is 20, height is cut to 1080, and width becomes
            // 54, below 128, so there is no fitting size.
            if (!widthRange.containsValue(tmpW)) {
                return null;
            }
        }

        return new Pair<>(tmpW, tmpH);
    }
}
