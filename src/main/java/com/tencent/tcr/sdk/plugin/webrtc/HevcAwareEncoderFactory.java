/*
 * Encoder factory that adds H265 to the default factory's codec list when the device has any HEVC
 * encoder. getSupportedCodecs builds the H265 parameters, copies the parent's list and asks
 * isHevcEncoderAvailable whether to append the extra entry.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.twebrtc.DefaultVideoEncoderFactory;
import org.twebrtc.EglBase;
import org.twebrtc.H264Utils;
import org.twebrtc.VideoCodecInfo;

/**
 * 扩展的编码器工厂，支持H.265/HEVC编码（当设备支持时）
 * 通过继承DefaultVideoEncoderFactory来添加H.265支持
 */
public class HevcAwareEncoderFactory extends DefaultVideoEncoderFactory {

    private static final String MIME_TYPE_HEVC = "video/hevc";

    /**
     * Both constructors only forward to DefaultVideoEncoderFactory.
     */
    public HevcAwareEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, int forceSwEncoder) {
        super(eglContext, enableIntelVp8Encoder, forceSwEncoder);
    }

    public HevcAwareEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        super(eglContext, enableIntelVp8Encoder, enableH264HighProfile);
    }

    /**
     * 检测设备是否有支持H.265/HEVC的编码器
     */
    private static boolean isHevcEncoderAvailable() {
        // Walks the whole MediaCodecList on every call and skips decoders; the MIME type match
        // ignores case.
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    if (MIME_TYPE_HEVC.equalsIgnoreCase(type)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取扩展的编解码器列表，包括H.265（如果设备支持）
     * 通过覆盖此方法来添加H.265支持
     */
    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // H.265/HEVC 编码器参数
        Map<String, String> encoderParams = new HashMap<>();
        // These are the same H265 parameters the decoder factory advertises: packetization-mode 1,
        // plus bframe-enabled 1 when H264Utils reports B-frames enabled.
        if (H264Utils.isBFrameEnabled()) {
            encoderParams.put("bframe-enabled", "1");
        }
        encoderParams.put("packetization-mode", "1");

        // 获取父类默认支持的编码器
        java.util.ArrayList<VideoCodecInfo> codecs = new java.util.ArrayList<>(Arrays.asList(super.getSupportedCodecs()));

        // 设备支持时添加H.265
        boolean hevcAvailable = isHevcEncoderAvailable();
        if (hevcAvailable) {
            // Appended after the parent's codecs, so it comes last in the returned array.
            codecs.add(new VideoCodecInfo("H265", encoderParams));
        }

        return codecs.toArray(new VideoCodecInfo[0]);
    }
}
