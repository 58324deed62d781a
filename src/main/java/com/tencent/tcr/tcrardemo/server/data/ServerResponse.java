package com.tencent.tcr.tcrardemo.server.data;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the business server to a GameStartParam, read by Gson.
 */
public class ServerResponse {
    /**
     * 0 means the server started the game; -1 when the reply has no code.
     */
    @SerializedName(value = "Code", alternate = {"code"})
    public int code = -1;
    @SerializedName(value = "Message", alternate = {"message", "Msg", "msg"})
    public String message;
    /**
     * The server session in base64, handed unchanged to TcrArSession.startSession.
     */
    @SerializedName(value = "ServerSession", alternate = {"serverSession", "server_session"})
    public String serverSession;
    @SerializedName(value = "RequestId", alternate = {"requestId", "request_id"})
    public String requestId;
}
