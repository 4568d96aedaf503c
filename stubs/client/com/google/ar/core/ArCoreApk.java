// Stand-in for ARCore's ArCoreApk (ARCore needs a camera device, which this host lacks). It answers
// from the device's declared features: a device with the AR camera feature is supported.
package com.google.ar.core;

import android.content.Context;
import android.content.pm.PackageManager;

public class ArCoreApk {
    public enum Availability { SUPPORTED_INSTALLED, UNSUPPORTED_DEVICE_NOT_CAPABLE }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public Availability checkAvailability(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AR)
                ? Availability.SUPPORTED_INSTALLED
                : Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
    }
}
