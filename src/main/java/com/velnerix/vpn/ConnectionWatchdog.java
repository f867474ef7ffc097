/*
 * A background thread that, in mode 0, repeatedly checks whether the VPN has dropped and asks the
 * UI thread to reconnect. It idles in 500 ms sleeps until isStart is true and isUserInMain is
 * false. It then checks every 2000 ms for a connected or connecting VPN network. When none is up,
 * the current service is not "V2ray" and more than 15 units have passed since the last recheck
 * stamp, it writes a new stamp and checks that the active network is Wi-Fi or cellular. It then
 * posts the reconnect to the UI thread. The recheck stamp and reconnect count are shared with
 * StatusReceiver.
 */
package com.velnerix.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.Log;
import app.tasks.DelayedRunnable;

/**
 * mode picks the behaviour of run: only 0 does anything, and any other value makes run return at
 * once. For mode 0, target must be a MainActivity, because it is cast on every pass of the loop.
 */
public final class ConnectionWatchdog extends Thread {

    public int mode;
    public final Object target;

    public ConnectionWatchdog(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        Object activity;
        switch (this.mode) {
            case 0:
                try {
                    Object connectivityService;
                    Network activeNetwork;
                    String logMessage;
                    StringBuilder sb;
                    activity = this.target;
                    while (true) {
                        // The loop reads the interrupt flag of the thread stored in
                        // AppConfig.watchdog. If this thread is interrupted during Thread.sleep,
                        // the sleep throws InterruptedException, and the catch below turns that
                        // into an exit as well.
                        if (!AppConfig.watchdog.isInterrupted()) {
                            // Idle poll: while isUserInMain is true or isStart is false, the
                            // thread only waits half a second and checks again.
                            if (((MainActivity) activity).appSettings.isUserInMain() || !(((MainActivity) activity).appSettings.isStart())) {
                                Thread.sleep(500L);
                            }
                            else {
                                Thread.sleep(2000L);
                                Object systemService = ((MainActivity) activity).getSystemService("connectivity");
                                // A device that reports no VPN network has none up.
                                NetworkInfo vpnInfo = ((ConnectivityManager) systemService).getNetworkInfo(ConnectivityManager.TYPE_VPN);
                                // A VPN that is still connecting counts as up, so a tunnel that is
                                // being established does not trigger a reconnect.
                                boolean vpnConnected = vpnInfo != null && vpnInfo.isConnectedOrConnecting();

                                // Reconnect only applies when isStart is true and the service is
                                // not "V2ray". If getCurrentService returns null, equals throws
                                // and the catch ends the thread.
                                if (!vpnConnected && ((MainActivity) activity).appSettings.isStart()
                                        && !((MainActivity) activity).appSettings.getCurrentService().equals("V2ray"))
                                {
                                    long cUnixTime = Utils.currentUnixTime();
                                    long diff = cUnixTime - ((MainActivity) activity).appSettings.getLastRecheckTime();

                                    // Throttle on the recheck stamp: with a stamp of 100 and now
                                    // 110, diff is 10 and this pass does nothing. A stamp of 0, as
                                    // StatusReceiver leaves after a connect, gives a diff equal to
                                    // now, so the retry goes ahead at once.
                                    if (diff > 15L)
                                    {
                                        int lastReconnectCount = ((MainActivity) activity).appSettings.getLastReconnectCount();
                                        // The reconnect count is cleared only when a stamp exists
                                        // (greater than 0) and at least 30 units have passed. For
                                        // example, a stamp of 100 and now 120 gives diff 20, which
                                        // passes the 15 check but keeps the count.
                                        if (lastReconnectCount > 0 && ((MainActivity) activity).appSettings.getLastRecheckTime() > 0L && diff >= 30L) {
                                            ((MainActivity) activity).appSettings.setLastReconnectCount(0);
                                        }

                                        ((MainActivity) activity).appSettings.setLastRecheckTime(cUnixTime);

                                        logMessage = "autoConnect[".concat(String.valueOf(Thread.currentThread().getId())).concat("]: reconnecting start...");
                                        Log.d("vpnapp_mainACtivity", logMessage);

                                        connectivityService = ((MainActivity) activity).getSystemService("connectivity");

                                        // internet stays false unless the active network reports
                                        // Wi-Fi or cellular transport; any other transport is not
                                        // counted. The stamp written above means a pass without
                                        // internet still waits out the 15-unit throttle before the
                                        // next try.
                                        boolean internet = false;

                                        if (connectivityService != null) {
                                            activeNetwork = ((ConnectivityManager) connectivityService).getActiveNetwork();

                                            if (activeNetwork != null)
                                            {
                                                NetworkCapabilities capabilities = ((ConnectivityManager) connectivityService).getNetworkCapabilities(activeNetwork);

                                                if (capabilities != null)
                                                {
                                                    if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                                                    {
                                                        internet = true;
                                                    }
                                                }
                                            }
                                        }

                                        // The reconnect itself runs on the UI thread, as a
                                        // DelayedRunnable built with 17 and this watchdog; this
                                        // thread only decides when it happens.
                                        if (internet) {
                                            ((MainActivity) activity).runOnUiThread(new DelayedRunnable(17, this));
                                        }
                                        else{
                                            sb = new StringBuilder();
                                            sb.append("autoConnect[");
                                            sb.append(Thread.currentThread().getId());
                                            logMessage = "]: internet isnt available...";
                                            Log.d("vpnapp_mainACtivity", sb.append(logMessage).toString());
                                        }
                                    }
                                }
                                else{
                                    // Reached when isStart is true and either a VPN network is up
                                    // or the service is "V2ray"; the pass only logs and then
                                    // sleeps again.
                                    sb = new StringBuilder();
                                    sb.append("autoConnect[");
                                    sb.append(Thread.currentThread().getId());
                                    logMessage = "]: isReconnecting: working";
                                    Log.d("vpnapp_mainACtivity", sb.append(logMessage).toString());
                                }
                            }
                        }

                        else break;

                    }

                    return;
                }

                catch (Exception e) {
                    // Any exception ends the thread after one log line, including an interrupt
                    // during sleep, a failed cast of target or a null service name; nothing here
                    // restarts it.
                    Log.d("vpnapp_mainACtivity", "Thread: isVPN?: error" + e.toString());
                    return;
                }
        }

    }
}
