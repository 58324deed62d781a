package com.tencent.tcr.sdk.api;

import com.tencent.tcr.sdk.api.data.MultiUser;
import com.tencent.tcr.sdk.api.view.TcrRenderView;

/**
 * 会话接口，用于控制云端应用，并传输音视频流。
 */
public interface TcrSession {

    /**
     * 观察者，用于通知当前会话生命周期的状态
     */
    interface Observer {

        /**
         * 回调
         *
         * @param event 事件类型
         * @param data  数据
         */
        void onEvent(Event event, Object data);
    }

    /**
     * 事件回调类型。
     * <ul>
     * <li>STATE 前缀的内容，表示连接状态切换</li>
     * <li>CLIENT 前缀的内容，表示客户端统计信息</li>
     * <li>ARCHIVE 前缀的内容，表示存档状态</li>
     * </ul>
     */
    enum Event {
        /**
         * 初始化完成
         */
        STATE_INITED,
        /**
         * 连接建立成功
         */
        STATE_CONNECTED,
        /**
         * 触发重连
         */
        STATE_RECONNECTING,
        /**
         * 会话已关闭
         */
        STATE_CLOSED,

        /**
         * 会话内的性能统计信息
         */
        CLIENT_STATS,
        /**
         * 用户一段时间没有进行操作的回调
         */
        CLIENT_IDLE,
        /**
         * 客户端帧率过低的回调，阈值配置见 TcrSessionConfig.Builder#lowFpsThreshold
         */
        CLIENT_LOW_FPS,

        /**
         * 游戏启动完成
         */
        GAME_START_COMPLETE,

        /**
         * 存档加载状态
         */
        ARCHIVE_LOAD_STATUS,
        /**
         * 存档保存状态，同 {@link #ARCHIVE_LOAD_STATUS}
         */
        ARCHIVE_SAVE_STATUS,

        /**
         * 本地设备输入变化的状态
         */
        INPUT_STATUS_CHANGED,

        /**
         * 远程桌面信息变化
         */
        REMOTE_DESKTOP_INFO,

        /**
         * 屏幕配置发生变更
         */
        SCREEN_CONFIG_CHANGE,

        /**
         * 游戏内光标图片信息
         */
        CURSOR_IMAGE_INFO,
        /**
         * 游戏内光标显示状态变化
         */
        CURSOR_STATE_CHANGE,
        /**
         * 多人互动场景下所有用户的座位信息
         */
        MULTI_USER_SEAT_INFO,
        /**
         * 多人互动场景下用户申请切换角色，可使用
         * {@link TcrSession#changeSeat(String, MultiUser.Role, int, AsyncCallback)} 切换用户角色
         */
        MULTI_USER_ROLE_APPLY,
        /**
         * 业务数据通道收到的消息
         */
        EVENT_BIZ_DATA_CHANNEL_MSG,
    }

    /**
     * 启动会话
     *
     * @param accessCode 调用后台接口获取
     * @return 是否启动成功
     */
    boolean start(String accessCode);

    /**
     * 停止会话，释放资源
     */
    void release();

    /**
     * 暂停拉流
     */
    void pauseStreaming();

    /**
     * 恢复拉流
     */
    void resumeStreaming();

    /**
     * 设置渲染的 view
     *
     * @param view 渲染视图
     */
    void setRenderView(TcrRenderView view);

    /**
     * 设置渲染器
     *
     * @param renderer 渲染器
     */
    void setRenderer(Object renderer);

    /**
     * 设置本地音频采集开关
     *
     * @param enable 是否采集
     */
    void setEnableLocalAudio(boolean enable);

    /**
     * 设置本地视频采集开关
     *
     * @param enable 是否采集
     */
    void setEnableLocalVideo(boolean enable);

    /**
     * 重新启动云端应用
     */
    void restartCloudApp();

    /**
     * 设置远端音频的播放音量
     *
     * @param volume 播放器的音量
     */
    void setRemoteAudioPlayProfile(float volume);

    /**
     * 设置音频播放器的音量
     *
     * @param userId  用户id
     * @param ssrc    音频轨道ssrc
     * @param volume  播放器的音量
     */
    void setRemoteAudioPlayProfile(String userId, String ssrc, float volume);

    /**
     * 设置远端视频参数
     *
     * @param resolutionWidth  宽度(px)
     * @param resolutionHeight 高度(px)
     * @param fps              帧率
     * @param callback         设置结果回调
     */
    void setRemoteVideoProfile(int resolutionWidth, int resolutionHeight, int fps, AsyncCallback<String> callback);

    /**
     * 设置远端桌面的分辨率
     */
    void setRemoteDesktopResolution(int width, int height);

    /**
     * 同步房间信息
     */
    void syncRoomInfo();

    /**
     * 让云端粘贴板粘贴数据
     *
     * @param text 数据
     */
    void pasteText(String text);

    /**
     * 切换用户的角色和座位
     *
     * @param userID  用户id
     * @param newRole 想要切换的角色
     */
    void changeSeat(String userID, MultiUser.Role newRole, int select, AsyncCallback<Void> callback);

    /**
     * 申请切换用户的角色和座位
     */
    void requestChangeSeat(String userID, MultiUser.Role newRole, int select, AsyncCallback<Void> callback);

    /**
     * 云端应用麦克风状态控制
     */
    void setMicMute(String userID, int status, AsyncCallback<Void> callback);
    /**
     * 设置本地视频的编码配置
     *
     * @param width   宽 (px)
     * @param height  高 (px)
     * @param fps     帧率
     * @param bitrate 码率
     */
    void setLocalVideoProfile(int width, int height, int fps, int bitrate, int gopLength, boolean enableHDR);

    /**
     * 获取 Keyboard 相关接口
     *
     * @return Keyboard
     */
    Keyboard getKeyboard();

    /**
     * 获取 Mouse 相关接口
     *
     * @return Mouse
     */
    Mouse getMouse();

    /**
     * 获取 Gamepad 相关接口
     *
     * @return Gamepad
     */
    Gamepad getGamepad();

    /**
     * 创建自定义数据通道
     *
     * @return DataChannel
     */
    CustomDataChannel createCustomDataChannel(int options, CustomDataChannel.Observer observer);

    /**
     * 向云端业务发送业务消息
     */
    void sendBizData(String channel, String payload);
}
