package com.tencent.tcr.sdk.api;

/**
 * 音频数据回调：设置后SDK不播放，将PCM数据交给应用
 *
 * Audio sample callback: when set, the SDK does not play the audio and hands the PCM data to the
 * app.
 */
public interface AudioSampleCallback {

    /**
     * 音频格式 The audio format, before the first data
     *
     * @param audioFormat 如 AudioFormat.ENCODING_PCM_16BIT
     * @param channelConfig 如 AudioFormat.CHANNEL_OUT_STEREO
     * @param sampleRate 采样率 sample rate
     */
    void onAudioFormat(int audioFormat, int channelConfig, int sampleRate);

    /**
     * PCM数据 PCM data
     *
     * @param data 数据 data
     * @param offset 偏移 offset into data
     * @param size 长度 number of bytes
     */
    void onAudioData(byte[] data, int offset, int size);
}
