// Stand-in for the V2Ray library's VPN service: runs the core stand-in on NativeInit.v2rayConfig, sets up the tunnel when the core asks (b), stops on request (c) and broadcasts V2RAY_SERVICE_STATICS_INTENT every second.
package dev.dev7.lib.v2ray.services;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.util.Log;

import dev.dev7.lib.v2ray.ConnectionState;
import dev.dev7.lib.v2ray.CoreController;

import java.io.IOException;

import libv2ray.Libv2ray;
import app.openconnect.core.NativeInit;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Foreground;

import dev.dev7.lib.v2ray.V2rayConfig;

public class V2rayVPNService extends VpnService {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public CoreController controller;
    public ParcelFileDescriptor tunnel;
    public long startTime;
    public long startUp;
    public long startDown;
    public ConnectionState state = ConnectionState.DISCONNECTED;
    public final Runnable statistics = new Runnable() {
        @Override
        public void run() {
            broadcastStatistics();
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "START".equals(intent.getAction())) {
            // A running core is dropped without stopping the service.
            if (controller != null) {
                controller.service = null;
            }
            closeTunnel();
            Foreground.start(this, "V2Ray", null);
            CoreController started = new CoreController(this);
            controller = started;
            state = ConnectionState.CONNECTING;
            broadcastStatistics();
            V2rayConfig config = NativeInit.v2rayConfig;
            new Thread(() -> {
                if (Libv2ray.startLoop(config.configJson, config.serverHost, config.serverPort, started.callback) != 0) {
                    handler.post(() -> {
                        if (controller == started) {
                            Libv2ray.stopLoop(started.callback);
                        }
                    });
                }
            }, "V2rayCore").start();
        } else if (controller != null) {
            Libv2ray.stopLoop(controller.callback);
        } else {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    // Sets up the tunnel; the core calls it through the callback's setup.
    public final void setupTunnel() throws Exception {
        V2rayConfig config = NativeInit.v2rayConfig;
        Builder builder = new Builder().setSession(config.tag).setMtu(1500);
        // The tunnel's own side; the core's endpoint reaches the server outside it.
        builder.addAddress("172.19.0.1", 30);
        builder.addRoute("0.0.0.0", 0);
        JSONObject dns = new JSONObject(config.configJson).optJSONObject("dns");
        JSONArray servers = dns == null ? null : dns.optJSONArray("servers");
        for (int i = 0; servers != null && i < servers.length(); i++) {
            if (servers.opt(i) instanceof String && ((String) servers.opt(i)).matches("[0-9.:a-fA-F]+")) {
                builder.addDnsServer(servers.getString(i));
            }
        }
        // The app's own sockets (the core's) stay outside the tunnel, as do the per-app exclusions.
        builder.addDisallowedApplication(getPackageName());
        if (config.apps != null) {
            for (String app : config.apps) {
                try {
                    builder.addDisallowedApplication(app);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
        }
        ParcelFileDescriptor established = builder.establish();
        if (established == null) {
            throw new IllegalStateException("no VPN permission");
        }
        tunnel = established;
        startTime = System.currentTimeMillis();
        startUp = TrafficStats.getUidTxBytes(Process.myUid());
        startDown = TrafficStats.getUidRxBytes(Process.myUid());
        state = ConnectionState.CONNECTED;
        handler.post(statistics);
    }

    // Stops everything; the core calls it through the callback's shutdown.
    public final void shutdown() {
        closeTunnel();
        controller = null;
        state = ConnectionState.DISCONNECTED;
        broadcastStatistics();
        stopForeground(true);
        stopSelf();
    }

    public final void closeTunnel() {
        handler.removeCallbacks(statistics);
        try {
            if (tunnel != null) {
                tunnel.close();
            }
        } catch (IOException e) {
            Log.d("V2rayVPNService", "close: " + e);
        }
        tunnel = null;
    }

    // The session's traffic (with stats on) is the app's own bytes since the tunnel came up, as the core carries it; an unsupported counter gives "0".
    public final void broadcastStatistics() {
        boolean up = state == ConnectionState.CONNECTED && NativeInit.v2rayConfig.enableStats;
        Intent intent = new Intent("V2RAY_SERVICE_STATICS_INTENT").setPackage(getPackageName());
        intent.putExtra("CONNECTION_STATE_EXTRA", state);
        intent.putExtra("SERVICE_DURATION_EXTRA", state == ConnectionState.CONNECTED ? System.currentTimeMillis() - startTime : 0L);
        intent.putExtra("UPLOADED_TRAFFIC_EXTRA", String.valueOf(up ? Math.max(0L, TrafficStats.getUidTxBytes(Process.myUid()) - startUp) : 0L));
        intent.putExtra("DOWNLOADED_TRAFFIC_EXTRA", String.valueOf(up ? Math.max(0L, TrafficStats.getUidRxBytes(Process.myUid()) - startDown) : 0L));
        sendBroadcast(intent);
    }

    @Override
    public void onRevoke() {
        if (controller != null) {
            Libv2ray.stopLoop(controller.callback);
        }
    }
}
