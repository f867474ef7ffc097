/*
 * Performs one small UI or service action, chosen by an integer kind, casting the stored target to
 * the type that kind expects. Kinds 13 and 19 repost this same instance on the target's handler.
 * Kind 13 counts down every 10 seconds until expiry. Kind 19 refreshes traffic totals every 5
 * seconds. Kind 9 broadcasts the service's status and, when the state is 5 and no keep-alive
 * exists yet, builds, registers and starts one. The other kinds start or finish activities, resize
 * or animate views, send a login request, retry a connection, start the VPN or install an update.
 */
package app.tasks;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.openconnect.core.KeepAlive;
import app.openconnect.core.OpenVpnService;

import com.velnerix.ancvpn.R;
import com.velnerix.vpn.AccountChecker;
import com.velnerix.vpn.AppConfig;
import com.velnerix.vpn.ConnectionWatchdog;
import com.velnerix.vpn.LoginActivity;
import com.velnerix.vpn.LoginClickListener;
import com.velnerix.vpn.LoginRequestCallback;
import com.velnerix.vpn.LoginResultTask;
import com.velnerix.vpn.MainActivity;
import com.velnerix.vpn.OpenConnectServiceCallback;
import com.velnerix.vpn.SplashScreenActivity;
import com.velnerix.vpn.Utils;
import com.velnerix.vpn.VpnKillerService;
import com.velnerix.vpn.mapproto.MapVpnService;
import com.velnerix.vpn.updater.UpdateActivity;

import app.vpn.ActionClickListener;
import dialog.DialogHelper;
import dev.dev7.lib.v2ray.ReceiverHolder;
import notification.NotificationHelper;

import java.net.InetAddress;

// Runs one of several small tasks, selected by kind, against the given target.
public final class DelayedRunnable implements Runnable {
    /**
     * Fixed for the life of the object, so a reposted instance runs the same branch every time.
     */
    public final int kind;
    /**
     * Kind 8 never reads this field; every other matched kind casts it, sometimes through one of
     * its own fields.
     */
    public final Object target;

    /**
     * kind selects the branch in run(), and target must have the type that branch casts to, or
     * run() throws ClassCastException. Kind 7 and any other unmatched value run no
     * branch.
     */
    public DelayedRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 3:
                ((Toolbar) this.target).showOverflowMenu();
                return;
            case 8:
                // Acts on the looper of whichever thread runs this task, not on target, so it must
                // run on a thread that has a looper.
                Looper.myLooper().quit();
                return;
            case 9:
                // Only receivers that hold ACCESS_NETWORK_STATE get this broadcast. State and UUID
                // are read from the service at run time, not when the task was created.
                Intent intent = new Intent("app.openconnect.VPN_STATUS");
                intent.putExtra("app.openconnect.connectionState", ((OpenVpnService) this.target).connectionState);
                intent.putExtra("app.openconnect.UUID", ((OpenVpnService) this.target).uuid);
                ((OpenVpnService) this.target).sendBroadcast(intent, "android.permission.ACCESS_NETWORK_STATE");
                ((OpenVpnService) this.target).notifyStatus();
                OpenVpnService openVpnService = (OpenVpnService) this.target;
                // Once connected, start a keep-alive against the server's DNS (or a public fallback).
                if (openVpnService.connectionState == 5 && openVpnService.keepAlive == null) {
                    // Holds the service's monitor while the keep-alive is built, registered and
                    // started.
                    synchronized (openVpnService) {
                        // These defaults stay in effect whenever the server's DNS entry or idle
                        // timeout can't be used.
                        String dnsServer = "8.8.8.8";
                        int idleTimeout = 1800;
                        try {
                            try {
                                // An empty DNS list throws IndexOutOfBoundsException, which is
                                // ignored so the fallback stays. Other failures, such as a name
                                // that can't be resolved, reach the outer catch and are logged.
                                String serverDns = openVpnService.ipInfo.DNS.get(0);
                                if (InetAddress.getByName(serverDns) != null) {
                                    dnsServer = serverDns;
                                }
                            } catch (IndexOutOfBoundsException ignored) {
                            }
                        } catch (Exception e) {
                            Log.i("marshal_openconnect", "server DNS IP is bogus, falling back to 8.8.8.8 for KeepAlive", e);
                        }
                        try {
                            // A missing header gives null, and parseInt(null) throws
                            // NumberFormatException, which is swallowed so 1800 stays. Values
                            // outside 60..7200 are ignored in the same way.
                            int parsedTimeout = Integer.parseInt(openVpnService.ipInfo.CSTPOptions.get("X-CSTP-Idle-Timeout"));
                            if (parsedTimeout >= 60 && parsedTimeout <= 7200) {
                                idleTimeout = parsedTimeout;
                            }
                        } catch (Exception ignored) {
                        }
                        // Interval is 40% of the timeout with integer division: the default 1800
                        // gives 720 seconds, 60 gives 24 and 7200 gives 2880.
                        int keepAliveInterval = (idleTimeout * 4) / 10;
                        Log.d("marshal_openconnect", "calculated KeepAlive interval: " + keepAliveInterval + " seconds");
                        IntentFilter intentFilter = new IntentFilter("app.openconnect.KEEPALIVE_ALARM");
                        KeepAlive keepAlive = new KeepAlive(keepAliveInterval, dnsServer, openVpnService.deviceMonitor);
                        // Once this is set, later runs of kind 9 fail the null check above and
                        // skip this block.
                        openVpnService.keepAlive = keepAlive;
                        // On API 26 and above, registration goes through NotificationHelper. Older
                        // versions register directly on the service.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationHelper.registerReceiver(openVpnService, keepAlive, intentFilter);
                        } else {
                            openVpnService.registerReceiver(keepAlive, intentFilter);
                        }
                        openVpnService.keepAlive.start(openVpnService);
                    }
                    return;
                }
                return;
            case 13:
                AccountChecker accountChecker = (AccountChecker) this.target;
                // The countdown drops by 10 per run: starting at 25 it runs at 25, 15 and 5,
                // reaches -5, and the fourth run expires. A start value of 0 or below expires at
                // once.
                int remainingSeconds = accountChecker.expireSec;
                if (remainingSeconds > 0) {
                    accountChecker.expireSec = remainingSeconds - 10;
                    accountChecker.handler.postDelayed(this, 10000L);
                    return;
                }
                // Both flags are written before any service is stopped. apply() saves the
                // preference asynchronously.
                AppConfig.getInstance(accountChecker).prefs.edit().putBoolean("account_expired", true).apply();
                AppConfig.getInstance(accountChecker).setStart(false);
                // On API 26 and above, both service starts below use
                // NotificationHelper.startForegroundService. Older versions use startService.
                Intent killIntent = new Intent(accountChecker, VpnKillerService.class);
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationHelper.startForegroundService(accountChecker, killIntent);
                } else {
                    accountChecker.startService(killIntent);
                }
                ReceiverHolder.stop(accountChecker);
                // The service is sent a STOP_SERVICE action rather than stopped directly.
                Intent stopIntent = new Intent(accountChecker, MapVpnService.class);
                stopIntent.setAction("STOP_SERVICE");
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationHelper.startForegroundService(accountChecker, stopIntent);
                } else {
                    accountChecker.startService(stopIntent);
                }
                // When isUserInMain() is true, the app's own process is killed at this point.
                if (AppConfig.getInstance(accountChecker).isUserInMain()) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                // This branch does not repost, so the countdown ends with the checker service.
                accountChecker.stopForeground(true);
                accountChecker.stopSelf();
                return;
            case 14:
                LoginResultTask loginResultTask = (LoginResultTask) this.target;
                // The owner's context must be a LoginActivity, since the start, transition and
                // finish calls all cast it to one.
                Intent mainIntent = new Intent(loginResultTask.owner.context, MainActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing
                // MainActivity.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ((LoginActivity) loginResultTask.owner.context).startActivity(mainIntent);
                ((LoginActivity) loginResultTask.owner.context).overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                ((LoginActivity) loginResultTask.owner.context).finish();
                return;
            case 15:
                LoginActivity loginActivity = (LoginActivity) this.target;
                // The overlay is looked up again on every run and stored on the activity before it
                // is resized.
                loginActivity.loadingOverlay = loginActivity.findViewById(R.id.loading_on_form);
                // Uses the form's measured size, so this must run after layout; before layout both
                // measurements are zero.
                // The measured sizes are already pixels, as layout params take them.
                loginActivity.loadingOverlay.getLayoutParams().width = loginActivity.loginForm.getMeasuredWidth();
                loginActivity.loadingOverlay.getLayoutParams().height = loginActivity.loginForm.getMeasuredHeight();
                return;
            case 16:
                LoginActivity requestingActivity = ((LoginClickListener) this.target).activity;
                // The payload and the callback both use the listener's activity and the same 0
                // argument.
                DialogHelper.sendRequest(requestingActivity, Utils.buildLoginPayload(requestingActivity, 0), new LoginRequestCallback(requestingActivity, 0));
                return;
            case 17:
                try {
                    ((MainActivity) ((ConnectionWatchdog) this.target).target).tryReconnect();
                    return;
                } catch (Exception e) {
                    Log.d("marshal_mainACtivity", "reconnect[" + Thread.currentThread().getId() + "]: reconnecting Error: " + e);
                    Thread.currentThread().isInterrupted();
                    return;
                }
            case 18:
                // Shows a fixed short message using the callback's context.
                Toast.makeText(((OpenConnectServiceCallback) this.target).context, "open connect service error !", Toast.LENGTH_SHORT).show();
                return;
            case 19:
                MainActivity mainActivity = (MainActivity) this.target;
                // Each total adds the saved preference (default "0") to the current session
                // counter: a stored 1000 plus a session value of 500 shows 1500 bytes, formatted.
                // A non-numeric string throws NumberFormatException, which is not caught, so the
                // repost below is skipped.
                long totalUp = Long.parseLong(mainActivity.appSettings.configPrefs.getString("TRAFFIC_UP", "0")) + Long.parseLong(mainActivity.uploadBytes);
                long totalDown = Long.parseLong(mainActivity.appSettings.configPrefs.getString("TRAFFIC_DOWN", "0")) + Long.parseLong(mainActivity.downloadBytes);
                mainActivity.downloadText.setText(OpenVpnService.formatBytes(totalDown));
                mainActivity.uploadText.setText(OpenVpnService.formatBytes(totalUp));
                // Refreshing goes on only while runs finish without throwing, since each repost
                // happens after the display update.
                mainActivity.handler.postDelayed(this, 5000L);
                return;
            case 20:
                SplashScreenActivity splashScreenActivity = (SplashScreenActivity) this.target;
                // The view must be visible before the slide-up animation
                // starts.
                splashScreenActivity.killProcessButton.setVisibility(View.VISIBLE);
                splashScreenActivity.killProcessButton.startAnimation(AnimationUtils.loadAnimation(splashScreenActivity, R.anim.slide_up_800));
                return;
            case 21:
                try {
                    Log.d("MarshVPN_service", "start Run vpn...");
                    // Any exception from starting the connection is logged and dropped, so no
                    // failure reaches the caller.
                    MapVpnService.startVpnConnection((MapVpnService) this.target);
                    return;
                } catch (Exception e) {
                    Log.d("MarshVPN_service", "failure: " + e);
                    return;
                }
            case 22:
                // The listener's payload must be an UpdateActivity, and its updateFile is what
                // gets installed.
                ActionClickListener actionClickListener = (ActionClickListener) this.target;
                // The progress view is hidden only after the installer call
                // returns.
                UpdateActivity.installUpdate((UpdateActivity) actionClickListener.payload, ((UpdateActivity) actionClickListener.payload).updateFile);
                ((UpdateActivity) actionClickListener.payload).progressView.setVisibility(View.GONE);
                ((UpdateActivity) actionClickListener.payload).doneView.setVisibility(View.VISIBLE);
                return;
        }
    }
}
