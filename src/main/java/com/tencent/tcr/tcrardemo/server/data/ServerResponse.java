package com.tencent.tcr.tcrardemo.server.data;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the business server to a GameStartParam, read by Gson.
 */
public class ServerResponse {
    /**
     * 0 means the server started the game; -1 when the reply has no code.
     */
    @SerializedName("Code")
    public int code = -1;
    @SerializedName("Message")
    public String message;
    /**
     * The server session in base64, handed unchanged to TcrArSession.startSession.
     */
    @SerializedName("ServerSession")
    public String serverSession;
}
