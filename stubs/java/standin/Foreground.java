// Stands for no library class: the ongoing notification the three stand-in VPN services (OpenConnect, OpenVPN, V2Ray) show, and their foreground start.
package standin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;

import com.velnerix.vpn.mapproto.VpnNotificationHelper;

import notification.NotificationHelper;

/**
 * Builds an ongoing notification, registering its channel first from Android 8 on, then runs the
 * service in the foreground with it.
 */
public final class Foreground {

    public static Notification notification(Service service, String title, String text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE)).createNotificationChannel(NotificationHelper.createNotificationChannel());
            builder = NotificationHelper.createNotificationBuilder(service);
        } else {
            builder = new Notification.Builder(service);
        }
        return builder.setContentTitle(title).setContentText(text).setSmallIcon(android.R.drawable.ic_lock_lock).setOngoing(true).build();
    }

    public static void start(Service service, String title, String text) {
        Notification notification = notification(service, title, text);
        if (Build.VERSION.SDK_INT >= 29) {
            VpnNotificationHelper.startForegroundCompat(service, notification);
        } else {
            service.startForeground(1234, notification);
        }
    }
}
