package com.tencent.tcr.sdk.api;

/**
 * 业务自定义日志 App log sink for the SDK's log lines
 */
public interface TcrLogger {

    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);
}
