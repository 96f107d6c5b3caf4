/*
 * Puts a service into the foreground with the service types each Android level accepts, either as
 * special-use messaging or as a call that captures audio and, for video, the camera.
 */
package com.taltaren.call;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.core.content.ContextCompat;

public final class CallForeground {
    private CallForeground() { }

    public static void startMessaging(Service service, int id, Notification notification) {
        // API 34 and later take the special-use type, 29 to 33 the typed overload with no type
        // bits, and older levels the untyped form.
        if (Build.VERSION.SDK_INT >= 34) {
            service.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else if (Build.VERSION.SDK_INT >= 29) {
            service.startForeground(id, notification, 0);
        } else {
            service.startForeground(id, notification);
        }
    }

    public static int serviceTypes(boolean video) {
        // Microphone and camera types need API 30, so older levels report phone call only.
        if (Build.VERSION.SDK_INT >= 30) {
            return video ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
        }
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
    }

    public static void start(Service service, int id, Notification notification, boolean video) {
        // Throws SecurityException when the microphone, or the camera for video, is not granted,
        // before any startForeground call.
        if (ContextCompat.checkSelfPermission(service, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || (video && ContextCompat.checkSelfPermission(service, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            throw new SecurityException("Call capture permission missing");
        }
        if (Build.VERSION.SDK_INT >= 29) {
            service.startForeground(id, notification, serviceTypes(video));
        } else {
            service.startForeground(id, notification);
        }
    }
}
