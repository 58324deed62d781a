/*
 * A video decoder that decodes nothing: it passes each encoded frame buffer, its encoded size and
 * its capture time to a VideoFrameBufferCallback and reports OK. The factory sets the decoder and
 * video observers right after construction. initDecode reports the codec's MIME type and frame
 * size, SEI data is relayed to the video observer, and release detaches the frame callback.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import com.tencent.tcr.sdk.api.VideoFrameBufferCallback;

import java.nio.ByteBuffer;

import org.twebrtc.EncodedImage;
import org.twebrtc.VideoCodecInfo;
import org.twebrtc.VideoCodecStatus;
import org.twebrtc.VideoDecoder;
import org.twebrtc.VideoObserver;

public class CallbackVideoDecoder implements VideoDecoder {
    private VideoDecoder.DecoderObserver decoderObserver;
    /**
     * Cleared by release, after which decode and initDecode stop reporting.
     */
    private VideoFrameBufferCallback callback;
    private final VideoCodecInfo codecInfo;
    private VideoObserver videoObserver;

    public void setVideoObserver(VideoObserver videoCallback) {
        this.videoObserver = videoCallback;
    }

    public enum Codec {
        /**
         * Constant names must equal the codec name in VideoCodecInfo, because initDecode looks
         * them up with valueOf.
         */
        VP8("video/x-vnd.on2.vp8"), VP9("video/x-vnd.on2.vp9"), H264("video/avc"), H265("video/hevc");

        private final String mimeType;

        Codec(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getMimeType() {
            return this.mimeType;
        }
    }

    public CallbackVideoDecoder(VideoFrameBufferCallback callback, VideoCodecInfo codecInfo) {
        this.callback = callback;
        this.codecInfo = codecInfo;
    }

    @Override
    public VideoCodecStatus decode(EncodedImage encodedImage, DecodeInfo decodeInfo) {
        if (this.callback != null) {
            this.callback.onVideoBufferCallback(encodedImage.buffer, encodedImage.encodedWidth, encodedImage.encodedHeight, encodedImage.captureTimeNs);
        }
        return VideoCodecStatus.OK;
    }

    @Override
    public String getImplementationName() {
        return "FakeVideoDecoder";
    }

    /**
     * 获取是否延迟解码
     *
     * @return {@code true} 开启延迟解码
     */
    @Override
    public boolean getPrefersLateDecoding() {
        return true;
    }

    @Override
    public VideoCodecStatus initDecode(Settings settings, Callback callback) {
        // valueOf throws IllegalArgumentException for any codec name other than VP8, VP9, H264 or
        // H265.
        Codec codec = Codec.valueOf(this.codecInfo.name);
        if (this.callback != null) {
            this.callback.onMediaCodecFormat(codec.getMimeType(), settings.width, settings.height);
        }
        return VideoCodecStatus.OK;
    }

    /**
     * 解码异常回调，转发给DecoderObserver
     */
    @Override
    public void onDecodeError(VideoCodecStatus decodeError) {
        // There is no null check here, so setDecoderObserver must have supplied an observer before
        // any error arrives.
        decoderObserver.onDecodeError(true, decodeError);
    }

    /**
     * 收到SEI数据时转发给VideoObserver
     */
    @Override
    public void onSEIData(ByteBuffer data) {
        if (this.videoObserver != null) {
            this.videoObserver.onSEIReceived(data);
        }
    }

    @Override
    public VideoCodecStatus release() {
        this.callback = null;
        return VideoCodecStatus.OK;
    }

    /**
     * 设置解码观察者
     */
    @Override
    public void setDecoderObserver(VideoDecoder.DecoderObserver decoderObserver) {
        this.decoderObserver = decoderObserver;
    }
}
