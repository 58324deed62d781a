// Stand-in for AR Engine (com.huawei.hiar), which can't be had here: a device that tracks its camera above a floor.
package com.huawei.hiar.exceptions;

public class ARUnSupportedConfigurationException extends RuntimeException {
    public ARUnSupportedConfigurationException() {
    }

    public ARUnSupportedConfigurationException(String message) {
        super(message);
    }
}
