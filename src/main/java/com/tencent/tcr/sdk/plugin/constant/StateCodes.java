/*
 * Defines long codes for connection states, request results, modes and user roles.
 */
package com.tencent.tcr.sdk.plugin.constant;

public class StateCodes {
    public static final long STATE_IDLE = 0;
    /**
     * STATE_CONNECTING and STATE_READY are both 1, and STATE_CONNECTED and STATE_RUNNING are both
     * 2, so a stored code cannot tell either pair apart.
     */
    public static final long STATE_CONNECTING = 1;
    /**
     * Ready 表示已经建立连接，等待游戏启动。
     */
    public static final long STATE_READY = 1;
    /**
     * Connected 表示已经建立连接，并且推流开始。
     */
    public static final long STATE_CONNECTED = 2;
    public static final long STATE_RUNNING = 2;
    public static final long STATE_PAUSED = 3;
    public static final long STATE_STOPPED = 4;
    public static final long STATE_ERROR = 5;
    public static final long STATE_CLOSED = 6;
    /**
     * No state in this class uses 7 or 8.
     */
    public static final long STATE_TIMEOUT = 9;

    public static final long RESULT_OK = 0;
    public static final long RESULT_BUSY = 1;
    public static final long RESULT_FAILED = 2;

    public static final long MODE_NONE = 0;
    public static final long MODE_DEFAULT = 1;

    public static final long ROLE_HOST = 1;
    public static final long ROLE_GUEST = 2;
    public static final long ROLE_OBSERVER = 3;
}
