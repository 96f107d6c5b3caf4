/*
 * Decides whether calls use Android's Telecom path: only on API 26 or later, with a Telecom
 * service present and the device declaring telecom or telephony support.
 */
package com.taltaren.call;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class DeviceCompatibility {
    private DeviceCompatibility() { }

    public static boolean useConnectionService(Context context) {
        if (Build.VERSION.SDK_INT < 26) return false;
        PackageManager packages = context.getPackageManager();
        return context.getSystemService(Context.TELECOM_SERVICE) != null
            && (packages.hasSystemFeature("android.software.telecom")
                || packages.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
    }
}
