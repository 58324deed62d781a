/*
 * Describes one user's seat in a multi-user session. Gson fills it from the name, seat_index and
 * mic_status keys, and Parcelable lets it pass through an Android Parcel. writeToParcel and the
 * Parcel constructor must handle the three fields in the same order, or the values get swapped.
 * The Role enum gives lowercase strings through toString.
 */
package com.tencent.tcr.sdk.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 多人互动的用户信息
 */
public class MultiUser implements Parcelable {

    /**
     * Android uses this to rebuild instances and arrays when reading from a Parcel.
     */
    public static final Creator<MultiUser> CREATOR = new Creator<MultiUser>() {
        @Override
        public MultiUser createFromParcel(Parcel in) {
            return new MultiUser(in);
        }

        @Override
        public MultiUser[] newArray(int size) {
            return new MultiUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "user:" + userID + " seat:" + seatIndex + " mic:" + micStatus;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order userID, seatIndex, micStatus must match the read order in
        // MultiUser(Parcel).
        dest.writeString(userID);
        dest.writeInt(seatIndex);
        dest.writeInt(micStatus);
    }

    /**
     * mic 麦位状态无权限
     */
    public static final int MIC_STATUS_DISABLE = 0;
    /**
     * mic 麦位状态关
     */
    public static final int MIC_STATUS_OFF = 1;
    /**
     * mic 麦位状态开
     */
    public static final int MIC_STATUS_ON = 2;

    /**
     * 用户id
     */
    @SerializedName("name")
    public String userID;
    /**
     * 座位序号
     */
    @SerializedName("seat_index")
    public int seatIndex;
    /**
     * 麦克风状态，取值为 MIC_STATUS_DISABLE、MIC_STATUS_OFF、MIC_STATUS_ON
     */
    @SerializedName("mic_status")
    public int micStatus;

    /**
     * Reads the fields back in the exact order writeToParcel wrote them.
     */
    public MultiUser(Parcel in) {
        userID = in.readString();
        seatIndex = in.readInt();
        micStatus = in.readInt();
    }

    /**
     * 用户在房间中的角色
     */
    public enum Role {
        /**
         * 观看者
         */
        VIEWER {
            // toString returns "viewer" instead of the constant name, but name() still returns
            // VIEWER.
            @Override
            public String toString() {
                return "viewer";
            }
        },
        /**
         * 玩家
         */
        PLAYER {
            @Override
            public String toString() {
                return "player";
            }
        };
    }
}
