/*
 * Factory that gives WebRTC CallbackVideoDecoder instances that all share one frame callback, and
 * advertises H264 and H265 as the codecs it can receive.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import com.tencent.tcr.sdk.api.VideoFrameBufferCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.twebrtc.H264Utils;
import org.twebrtc.VideoCodecInfo;
import org.twebrtc.VideoDecoder;
import org.twebrtc.VideoDecoderFactoryBase;

public class CallbackVideoDecoderFactory extends VideoDecoderFactoryBase {
    private final VideoFrameBufferCallback callback;

    public CallbackVideoDecoderFactory(VideoFrameBufferCallback callback) {
        this.callback = callback;
    }

    /**
     * 创建把码流回调给调用方的解码器，并通知创建成功
     */
    @Override
    public VideoDecoder createDecoder(VideoCodecInfo videoCodecInfo) {
        // Each decoder gets the observers the base class holds at creation time; observers set
        // later do not reach decoders that already exist.
        CallbackVideoDecoder videoDecoder = new CallbackVideoDecoder(this.callback, videoCodecInfo);
        videoDecoder.setDecoderObserver(this.decoderObserver);
        videoDecoder.setVideoObserver(this.videoObserver);
        VideoDecoder.DecoderObserver decoderObserver = this.decoderObserver;
        if (decoderObserver != null) {
            // Success is reported only when a decoder observer is present.
            decoderObserver.onCreateSuccess(false);
        }
        return videoDecoder;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        ArrayList<VideoCodecInfo> list = new ArrayList<>();
        // Always exactly two entries: H264 with H264Utils' default parameters, then H265 with
        // packetization-mode 1 and, when B-frames are enabled, bframe-enabled 1.
        Map<String, String> map1 = H264Utils.getDefaultH264Params(true);
        list.add(new VideoCodecInfo("H264", map1));

        HashMap<String, String> map2 = new HashMap<>();
        if (H264Utils.isBFrameEnabled()) {
            map2.put("bframe-enabled", "1");
        }
        map2.put("packetization-mode", "1");

        list.add(new VideoCodecInfo("H265", map2));
        return list.toArray(new VideoCodecInfo[list.size()]);
    }
}
