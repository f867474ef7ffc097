package com.velnerix.vpn.mapproto;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;

/**
 * Calls of API 29 and later, kept apart so older devices never load them.
 */
public final class VpnNotificationHelper {

    public static void configureBuilder(VpnService.Builder builder) {
        // The VPN is reported as unmetered, whatever network lies under it.
        builder.setMetered(false);
    }

    public static void startForegroundCompat(Service service, Notification notification) {
        // From API 34 a foreground service states its type (declared in the manifest).
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
        // Notification id 1234; the same id must be used to update this notification. The
        // three-argument call needs API 29.
        service.startForeground(1234, notification, type);
    }
}
