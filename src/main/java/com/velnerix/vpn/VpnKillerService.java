package com.velnerix.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.velnerix.vpn.mapproto.VpnNotificationHelper;

import com.velnerix.ancvpn.R;
import notification.NotificationHelper;

public class VpnKillerService extends VpnService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels are required from Android O and must exist before the notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationHelper.createNotificationChannel();
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationHelper.createNotificationBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentText(getString(R.string.accountChecker))
                .setSmallIcon(R.drawable.baseline_key_24);

        // Android Q and later go through VpnNotificationHelper; older versions post with id 1234.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VpnNotificationHelper.startForegroundCompat(this, builder.build());
        } else {
            startForeground(1234, builder.build());
        }

        Log.d("VpnKillerService", "killVPN: start vpn killer");
        Builder vpnBuilder = new Builder();
        vpnBuilder.setSession("VPN Killer");
        vpnBuilder.addAddress("10.0.0.0", 24);
        vpnBuilder.addRoute("0.0.0.0", 0);
        // establish() returns null when this app lacks VPN permission. The exception from close()
        // is then swallowed, and the service still stops.
        ParcelFileDescriptor parcelFileDescriptor = vpnBuilder.establish();
        try {
            parcelFileDescriptor.close();
        } catch (Exception ignored) {}

        stopForeground(true);
        stopSelf();

        // The system won't restart the service if it is killed, so the teardown runs once per
        // start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent){
        return super.onBind(intent);
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
