/*
 * Gson payload holding a client session, an experience code and a user ID, each set once through
 * the constructor and written under the capitalized keys in the annotations.
 */
package com.tencent.tcr.tcrardemo.server.data;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class GameStartParam {
    @SerializedName("RequestId")
    private final String requestId = UUID.randomUUID().toString();
    @SerializedName("UserId")
    private String userId;

    @SerializedName("ClientSession")
    private final String clientSession;
    @SerializedName("ExperienceCode")
    private final String experienceCode;

    public GameStartParam(@NonNull String clientSession, @NonNull String experienceCode, @NonNull String userId){
        this.clientSession = clientSession;
        this.experienceCode = experienceCode;
        this.userId = userId;
    }
}
