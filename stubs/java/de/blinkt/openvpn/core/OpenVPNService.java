// Stand-in for the OpenVPN engine's VPN service: brings up the interface its profile describes (ifconfig, route, dhcp-option DNS, tun-mtu, excluded apps), reports the state and traffic to VpnEventHub; it speaks no OpenVPN protocol.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.util.Log;

import java.io.IOException;

import standin.Foreground;

public class OpenVPNService extends VpnService {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ParcelFileDescriptor tunnel;
    public long startUp;
    public long startDown;
    public final Runnable traffic = new Runnable() {
        @Override
        public void run() {
            // These totals are the whole app's bytes since connecting, taken from TrafficStats,
            // not the tunnel byte counts that the real service reads from its OpenVPN process.
            VpnEventHub.updateTraffic(Math.max(0L, TrafficStats.getUidRxBytes(Process.myUid()) - startDown), Math.max(0L, TrafficStats.getUidTxBytes(Process.myUid()) - startUp));
            handler.postDelayed(this, 2000L);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return "de.blinkt.openvpn.START_SERVICE".equals(intent.getAction()) ? new VpnBinder(this) : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String id = intent == null ? null : intent.getStringExtra("de.blinkt.openvpn.profileUUID");
        if (id == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (tunnel != null && !intent.getBooleanExtra("de.blinkt.openvpn.replace", true)) {
            return START_NOT_STICKY;
        }
        Log.d("OpenVPN", "start: " + intent.getStringExtra("de.blinkt.openvpn.startReason"));
        closeTunnel();
        Foreground.start(this, "OpenVPN", null);
        VpnEventHub.updateState("CONNECTING", VpnStatus.CONNECTING);
        try {
            VpnManager.load(this);
            VpnProfile profile = VpnManager.instance.profiles.get(id);
            if (profile == null || profile.address == null) {
                throw new IOException(profile == null ? "no profile " + id : "the profile sets no ifconfig address");
            }
            Builder tunnelBuilder = new Builder().setSession(profile.name).setMtu(profile.mtu);
            tunnelBuilder.addAddress(profile.address, prefix(profile.netmask));
            if (profile.routes.isEmpty()) {
                tunnelBuilder.addRoute("0.0.0.0", 0);
            }
            for (String[] route : profile.routes) {
                tunnelBuilder.addRoute(route[0], prefix(route[1]));
            }
            for (String dns : profile.dns) {
                tunnelBuilder.addDnsServer(dns);
            }
            for (String app : profile.excludedApps) {
                try {
                    tunnelBuilder.addDisallowedApplication(app);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            tunnel = tunnelBuilder.establish();
            if (tunnel == null) {
                throw new IllegalStateException("no VPN permission");
            }
            startUp = TrafficStats.getUidTxBytes(Process.myUid());
            startDown = TrafficStats.getUidRxBytes(Process.myUid());
            // CONNECTED is reported as soon as the interface exists, while the real service
            // reports it only after its session with the server is set up.
            VpnEventHub.updateState("CONNECTED", VpnStatus.CONNECTED);
            handler.post(traffic);
        } catch (Exception e) {
            Log.d("OpenVPN", "start failed: " + e);
            stopVpn(false);
        }
        return START_NOT_STICKY;
    }

    public static int prefix(String netmask) {
        int mask = 0;
        for (String part : netmask.split("\\.")) {
            mask = (mask << 8) | Integer.parseInt(part);
        }
        return Integer.bitCount(mask);
    }

    public final void closeTunnel() {
        handler.removeCallbacks(traffic);
        try {
            if (tunnel != null) {
                tunnel.close();
            }
        } catch (IOException e) {
            Log.d("OpenVPN", "close: " + e);
        }
        tunnel = null;
    }

    // replaceConnection: another tunnel follows, so the service stays.
    public final boolean stopVpn(boolean replaceConnection) {
        closeTunnel();
        VpnEventHub.updateState("NOPROCESS", VpnStatus.NOT_CONNECTED);
        if (!replaceConnection) {
            VpnEventHub.stopped();
            stopForeground(true);
            stopSelf();
        }
        return true;
    }

    @Override
    public void onRevoke() {
        stopVpn(false);
    }
}
