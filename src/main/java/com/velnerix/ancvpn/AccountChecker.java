/*
 * Runs a foreground service that counts down from the "expire_sec" extra of its start intent and
 * shows a notification while it runs. onStartCommand stores the seconds in expireSeconds and posts
 * countdownTask on the shared handler after one second, then posts the notification. onDestroy
 * removes any pending post, so the task cannot run after the service is gone.
 */
package com.velnerix.ancvpn;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.widget.m1;

public class AccountChecker extends Service {
    public final Handler handler = new Handler();
    /**
     * Zero means no countdown is recorded. Any positive value makes later start commands return at
     * once, without reposting the task or the notification.
     */
    public int expireSeconds = 0;

    public AccountChecker() {
        new Intent("com.acme.vpn.countdown_br");
    }

    @Override
    public IBinder onBind(Intent p1) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (expireSeconds > 0)
            return START_NOT_STICKY;
        // Removing the task before reposting it keeps at most one pending countdownTask on the
        // handler when a new start arrives.
        handler.removeCallbacks(countdownTask);
        if (intent != null && intent.hasExtra("expire_sec")) {
            expireSeconds = intent.getIntExtra("expire_sec", 0);
            Log.d("acme_AccountChecker", "onStartCommand: " + expireSeconds);
            handler.postDelayed(countdownTask, 1000);
        } else {
            // Without the extra there is nothing to count, so the service drops any foreground
            // notification and stops itself.
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Channels exist only from Android 8 on, and the channel must be registered before a
        // notification that uses it is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationChannel channel = compat.ApiCompat.createNotificationChannel();
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        android.app.Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notification = compat.ApiCompat.createNotificationBuilder(this).setContentText(getString(R.string.accountChecker)).setSmallIcon(R.drawable.baseline_key_24).build();
        else
            notification = new android.app.Notification.Builder(this).setContentText(getString(R.string.accountChecker)).setSmallIcon(R.drawable.baseline_key_24).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            m1.o(this, notification);
        else startForeground(1234, notification);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(countdownTask);
        super.onDestroy();
    }
    
    public final tasks.ActionRunnable countdownTask = new tasks.ActionRunnable(13, this);
}
