package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Calls that need API 26 or 33; the callers check the version first.
 */
public final class NotificationHelper {

    public static final String CHANNEL_ID = "vpn_channel";

    // From Android 13 on, a receiver is registered with an exported flag.
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_EXPORTED lets other apps send to the receiver as well; the constant needs API
        // 33.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    public static NotificationChannel createNotificationChannel() {
        // Low importance, so the ongoing notification makes no sound. The builder uses the same
        // CHANNEL_ID.
        return new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder createNotificationBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // The started service must call startForeground soon afterwards, or the system stops it.
        context.startForegroundService(intent);
    }
}
