// Stand-in for ARCore (com.google.ar.core), which can't be had here: a device that tracks its camera above a floor.
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

/**
 * Whether ARCore is installed on the stand-in device: system property {@link #DEVICE_PROPERTY} names the AR stacks
 * the device has ("arcore", "arengine", "arcore,arengine" or "none"); by default it has ARCore only.
 */
public class ArCoreApk {

    public static final String DEVICE_PROPERTY = "ar.device";

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public enum Availability {
        SUPPORTED_INSTALLED, UNSUPPORTED_DEVICE_NOT_CAPABLE;

        public boolean isSupported() {
            return this == SUPPORTED_INSTALLED;
        }
    }

    public enum InstallStatus {
        INSTALLED, INSTALL_REQUESTED
    }

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    static boolean isInstalled() {
        return System.getProperty(DEVICE_PROPERTY, "arcore").contains("arcore");
    }

    public Availability checkAvailability(Context context) {
        return isInstalled() ? Availability.SUPPORTED_INSTALLED : Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
    }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
            throws UnavailableDeviceNotCompatibleException, UnavailableUserDeclinedInstallationException {
        if (isInstalled()) {
            return InstallStatus.INSTALLED;
        }
        if (!userRequestedInstall) {
            throw new UnavailableUserDeclinedInstallationException("install declined");
        }
        return InstallStatus.INSTALL_REQUESTED;
    }
}
