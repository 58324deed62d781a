// Stand-in for AR Engine (com.huawei.hiar), which can't be had here: a device that tracks its camera above a floor.
package com.huawei.hiar.exceptions;

public class ARUnavailableClientSdkTooOldException extends RuntimeException {
    public ARUnavailableClientSdkTooOldException() {
    }

    public ARUnavailableClientSdkTooOldException(String message) {
        super(message);
    }
}
