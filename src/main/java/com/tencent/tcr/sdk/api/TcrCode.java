package com.tencent.tcr.sdk.api;

/**
 *  TCRSDK 状态码
 */
public interface TcrCode {
    /**
     * 成功码 Success
     */
    int SUCCESS = 0;

    /**
     * data channel 业务及内部错误 DataChannel error
     */
    int ERR_DATA_CHANNEL_BASE_CODE = 102000;
    /**
     * SessionAdapter#onCreateFailure(int, String)
     */
    int ERR_CREATE_FAILURE = 102001;
    /**
     * SessionAdapter#onClosed(int, String)
     */
    int ERR_CLOSED = 102002;

    /**
     * 接口调用以及常见错误
     */

    /**
     * 操作超时 Time out
     */
    int ERR_TIMEOUT = 100010;
    /**
     * 非法参数 Invalid parameters
     */
    int ERR_INVALID_PARAMS = 100011;
    /**
     * 未知错误 Unknown
     */
    int ERR_UNKNOWN = 100012;
    /**
     * 未知内部错误 Internal error
     */
    int ERR_INTERNAL_ERROR = 100013;
    /**
     * 状态非法 Illegal state. Maybe you release the TcrSession or not init TcrSdk ?
     */
    int ERR_STATE_ILLEGAL = 100014;

    /**
     * 多人游戏错误
     */

    int ERR_MULTI_PLAYER_BASE_CODE = 101000;
    /**
     * 使用非法座位号 Invalid seat index
     */
    int MULTI_PLAYER_INVALID_SEAT_INDEX = ERR_MULTI_PLAYER_BASE_CODE + 1;
    /**
     * 没有权限操作 Operation no authorized
     */
    int MULTI_PLAYER_NO_AUTHORIZED = ERR_MULTI_PLAYER_BASE_CODE + 2;
    /**
     * 不存在的角色 Role not exists
     */
    int MULTI_PLAYER_NO_SUCH_ROLE = ERR_MULTI_PLAYER_BASE_CODE + 3;
    /**
     * 不存在的用户 User not exists
     */
    int MULTI_PLAYER_NO_SUCH_USER = ERR_MULTI_PLAYER_BASE_CODE + 4;
    /**
     * 分配角色失败 Assign failed
     */
    int MULTI_PLAYER_ASSIGN_SEAT_FAILED = ERR_MULTI_PLAYER_BASE_CODE + 5;
    /**
     * 忽略房主提交的状态 Ignore host submit
     */
    int MULTI_PLAYER_IGNORED_HOST_SUBMIT = ERR_MULTI_PLAYER_BASE_CODE + 6;


    /**
     * Plugin loading failures reported by TcrSdk.init: 103001 through 103005, one per step. Each
     * group uses its own base: general codes 100010-100014, multiplayer 101000 plus offset, data
     * channel 102000 plus offset.
     */
    int ERR_TCRSDK_BASE_CODE = 103000;
    /**
     * 插件文件不存在 plugin does not exist
     */
    int ERR_PLUGIN_DO_NOT_EXIST = ERR_TCRSDK_BASE_CODE + 1;
    /**
     * 插件md5校验失败 plugin MD5 verify failed
     */
    int ERR_PLUGIN_MD5_VERIFY_FAILED = ERR_TCRSDK_BASE_CODE + 2;
    /**
     * 创建plugin目录失败 create plugin dir failed
     */
    int ERR_CREATE_DIRECTORY_FAILED = ERR_TCRSDK_BASE_CODE + 3;
    /**
     * 解压插件失败 extract plugin failed
     */
    int ERR_EXTRACT_PLUGIN_FAILED = ERR_TCRSDK_BASE_CODE + 4;
    /**
     * 安装插件失败 install plugin failed
     */
    int ERR_INSTALL_PLUGIN_FAILED = ERR_TCRSDK_BASE_CODE + 5;

}
