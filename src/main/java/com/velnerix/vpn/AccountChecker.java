/*
 * Runs a foreground service that holds an account-expiry count in seconds and schedules a delayed
 * task on a main-thread handler. A start intent carrying expire_sec stores the count, posts
 * timeoutTask one second later and moves the service to the foreground with a key-icon
 * notification. A start without that extra stops the service instead. Once expireSec is above
 * zero, later starts are ignored, and onDestroy drops the pending task.
 */
package com.velnerix.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.velnerix.ancvpn.R;

import app.tasks.DelayedRunnable;
import notification.NotificationHelper;

import com.velnerix.vpn.mapproto.VpnNotificationHelper;

public class AccountChecker extends Service {
    /**
     * Created with no explicit Looper, so it is bound to the thread that creates the service, and
     * timeoutTask runs on that thread.
     */
    public final Handler handler = new Handler();
    /**
     * Seconds taken from the last expire_sec extra; zero means no count has been accepted yet,
     * which is what lets onStartCommand take a new one.
     */
    public int expireSec = 0;
    private final Intent countdownBR = new Intent("com.velnerix.vpn.countdown_br");
    public final DelayedRunnable timeoutTask = new DelayedRunnable(13,this);

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {

        // A count already running blocks restarts: with expireSec at, say, 60, a second start
        // returns at once without touching the task or the notification.
        if (expireSec > 0) {
            return START_NOT_STICKY;
        }
        // Removing before posting again keeps at most one copy of the task pending.
        handler.removeCallbacks(timeoutTask);


       if (intent != null && intent.hasExtra("expire_sec")) {

           // A missing value reads as 0, so the task still runs and the notification still
           // appears, but expireSec stays 0 and the next start is accepted again.
           expireSec = intent.getIntExtra("expire_sec", 0);
           Log.d("marshal_AccountChecker", "onStartCommand: " + expireSec);
           handler.postDelayed(timeoutTask, 1000);


           // On Android 8 and later the channel must be registered before a notification that uses
           // it is shown.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               NotificationChannel chan = NotificationHelper.createNotificationChannel();
               NotificationManager manager = getSystemService(NotificationManager.class);
               manager.createNotificationChannel(chan);

           }

           Notification notification;
           if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               notification = NotificationHelper.createNotificationBuilder(this)
                       .setContentText(getString(R.string.accountChecker))
                       .setSmallIcon(R.drawable.baseline_key_24)
                       .build();
           } else {
               notification = new Notification.Builder(this)
                       .setContentText(getString(R.string.accountChecker))
                       .setSmallIcon(R.drawable.baseline_key_24)
                       .build();
           }
           // Android 10 and later start the foreground through the helper; earlier versions call
           // startForeground directly with notification id 1234.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
               VpnNotificationHelper.startForegroundCompat(this, notification);
           } else {
               startForeground(1234, notification);
           }
       } else {
           // Without the extra, the service leaves the foreground, which removes its notification,
           // and stops itself.
           stopForeground(true);
           stopSelf();
       }
        return START_NOT_STICKY;

    }


    @Override
    public final void onDestroy() {

        // Cancelling here keeps timeoutTask from running after the service is destroyed.
        handler.removeCallbacks(timeoutTask);
        super.onDestroy();

    }



}
