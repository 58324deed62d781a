package com.tencent.tcr.sdk.api;

/**
 * 异步调用结果回调
 *
 * Result of an asynchronous call. Error codes are those of {@link TcrCode}.
 *
 * @param <T> 结果类型 the result type
 */
public interface AsyncCallback<T> {

    /**
     * 调用成功 The call succeeded
     *
     * @param result 结果 the result, may be null
     */
    void onSuccess(T result);

    /**
     * 调用失败 The call failed
     *
     * @param code 错误码 see {@link TcrCode}
     * @param message 错误信息 error message
     */
    void onFailure(int code, String message);
}
