package com.velnerix.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.Log;

public final class ConnectionWatchdog extends Thread {

    public int mode;
    public final Object target;

    public ConnectionWatchdog(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        Object o;
        switch (this.mode) {
            case 0:
                try {
                    Object o2;
                    Network activeNetwork;
                    String logMessage;
                    StringBuilder sb;
                    o = this.target;
                    while (true) {
                        if (!AppConfig.callback.isInterrupted()) {
                            if (((MainActivity) o).appSettings.isUserInMain() || !(((MainActivity) o).appSettings.isStart())) {
                                Thread.sleep(500L);
                            }
                            else {
                                Thread.sleep(2000L);
                                Object systemService = ((MainActivity) o).getSystemService("connectivity");
                                // 17 is ConnectivityManager.TYPE_VPN; a device that reports no VPN
                                // network has none up.
                                NetworkInfo vpnInfo = ((ConnectivityManager) systemService).getNetworkInfo(17);
                                boolean vpnConnected = vpnInfo != null && vpnInfo.isConnectedOrConnecting();

                                if (!vpnConnected && ((MainActivity) o).appSettings.isStart()
                                        && !((MainActivity) o).appSettings.getCurrentService().equals("V2ray"))
                                {
                                    long cUnixTime = Utils.currentUnixTime();
                                    long diff = cUnixTime - ((MainActivity) o).appSettings.getLastRecheckTime();

                                    if (diff > 15L)
                                    {
                                        int lastReconnectCount = ((MainActivity) o).appSettings.getLastReconnectCount();
                                        if (lastReconnectCount > 0 && ((MainActivity) o).appSettings.getLastRecheckTime() > 0L && diff >= 30L) {
                                            ((MainActivity) o).appSettings.setLastReconnectCount(0);
                                        }

                                        ((MainActivity) o).appSettings.setLastRecheckTime(cUnixTime);

                                        logMessage = "autoConnect[".concat(String.valueOf(Thread.currentThread().getId())).concat("]: reconnecting start...");
                                        Log.d("vpnapp_mainACtivity", logMessage);

                                        o2 = ((MainActivity) o).getSystemService("connectivity");

                                        boolean internet = false;

                                        if (o2 != null) {
                                            activeNetwork = ((ConnectivityManager) o2).getActiveNetwork();

                                            if (activeNetwork != null)
                                            {
                                                Object capabilities = ((ConnectivityManager) o2).getNetworkCapabilities(activeNetwork);

                                                if (capabilities != null)
                                                {
                                                    NetworkCapabilities network = (NetworkCapabilities) capabilities;

                                                    // 1 is TRANSPORT_WIFI, 0 is TRANSPORT_CELLULAR
                                                    if(network.hasTransport(1) || network.hasTransport(0))
                                                    {
                                                        internet = true;
                                                    }
                                                }
                                            }
                                        }

                                        if (internet) {
                                            ((MainActivity) o).runOnUiThread(new app.tasks.DelayedRunnable(17, this));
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

                catch (Exception interruptedException) {
                    Log.d("vpnapp_mainACtivity", "Thread: isVPN?: error" + interruptedException.toString());
                    return;
                }
        }

    }
}
