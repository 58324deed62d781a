// Stand-in for AR Engine (com.huawei.hiar), which can't be had here: a device that tracks its camera above a floor.
package com.huawei.hiar.exceptions;

public class ARUnavailableServiceApkTooOldException extends RuntimeException {
    public ARUnavailableServiceApkTooOldException() {
    }

    public ARUnavailableServiceApkTooOldException(String message) {
        super(message);
    }
}
