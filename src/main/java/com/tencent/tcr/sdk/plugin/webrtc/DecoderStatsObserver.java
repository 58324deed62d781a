/*
 * Receives decoder callbacks from WebRTC: a created decoder is only logged, while each decode
 * error is logged and also counted in the metrics.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.constant.ReportKeys;
import com.tencent.tcr.sdk.plugin.manager.MetricsReporter;

import org.twebrtc.VideoCodecStatus;
import org.twebrtc.VideoDecoder;

/**
 * Logs which decoder was created and reports decode errors to the metrics. Called on the decoder
 * thread.
 */
class DecoderStatsObserver implements VideoDecoder.DecoderObserver {
    private static final String TAG = "DecoderStatsObserver";

    @Override
    public void onCreateSuccess(boolean isHardwareDecoder) {
        LogUtils.i(TAG, "onCreateSuccess() isHardwareDecoder=" + isHardwareDecoder);
    }

    @Override
    public void onDecodeError(boolean isHardwareDecoder, VideoCodecStatus status) {
        LogUtils.e(TAG, "onDecodeError() isHardwareDecoder=" + isHardwareDecoder + " status=" + status);
        // Adds 1 under DECODE_FAILED for each error, whether the decoder is hardware or software,
        // so repeated errors add up one by one.
        MetricsReporter.getInstance().addKeyValueRecord(ReportKeys.DECODE_FAILED, 1L);
    }
}
