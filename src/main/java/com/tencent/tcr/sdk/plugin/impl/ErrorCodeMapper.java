/*
 * Translates numeric failure codes from mic-mute and seat-change requests into a TcrCode value
 * paired with a fixed message.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.util.Pair;

import com.tencent.tcr.sdk.api.TcrCode;

public class ErrorCodeMapper {
    public static Pair<Integer, String> micMuteError(int code) {
        // 1002 and 1004 map as they do in seatChangeError. Any other code, including ones
        // seatChangeError knows, gives ERR_UNKNOWN.
        if (code == 1002) {
            return new Pair<>(TcrCode.MULTI_PLAYER_NO_AUTHORIZED, "Only host user can call setMicMute() for others.");
        } else if (code == 1004) {
            return new Pair<>(TcrCode.MULTI_PLAYER_NO_SUCH_USER, "No such user, wrong userId.");
        } else {
            return new Pair<>(TcrCode.ERR_UNKNOWN, "Unknown error.");
        }
    }

    public static Pair<Integer, String> seatChangeError(int code) {
        // Codes without a case, such as 1006, fall through to ERR_UNKNOWN with a generic message.
        switch (code) {
            case 1001:
                return new Pair<>(TcrCode.MULTI_PLAYER_INVALID_SEAT_INDEX, "Invalid seat index.");
            case 1002:
                return new Pair<>(TcrCode.MULTI_PLAYER_NO_AUTHORIZED, "Only host user can call changeSeat().");
            case 1003:
                return new Pair<>(TcrCode.MULTI_PLAYER_NO_SUCH_ROLE, "No such role.");
            case 1004:
                return new Pair<>(TcrCode.MULTI_PLAYER_NO_SUCH_USER, "No such user, wrong userId.");
            case 1005:
                return new Pair<>(TcrCode.MULTI_PLAYER_ASSIGN_SEAT_FAILED, "Seat assignment failed.");
            case 1007:
                return new Pair<>(TcrCode.MULTI_PLAYER_IGNORED_HOST_SUBMIT, "Host user can not call applyChangeSeat().");
            default:
                return new Pair<>(TcrCode.ERR_UNKNOWN, "Unknown error.");
        }
    }
}
