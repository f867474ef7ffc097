// Stand-in for the OpenConnect engine's VPN service: posts the login to the profile's server, builds the tunnel from the X-CSTP-* headers of its reply and reports each state change.
package app.openconnect.core;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.Log;

import app.tasks.DelayedRunnable;
import app.vpn.internal.ServiceBinder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.Foreground;

public class OpenVpnService extends VpnService {
    public final String[] stateNames = {"DISCONNECTED", "CONNECTING", "AUTHENTICATING", "USER_PROMPT", "SETTING_UP", "CONNECTED"};
    public int connectionState = 0;
    public String uuid;
    public final IpInfo ipInfo = new IpInfo();
    public PowerManager deviceMonitor;
    public KeepAlive keepAlive;
    // A login still to be asked for, and the activity that asks it.
    public UserPrompt pendingPrompt;
    public Activity promptActivity;
    public final ArrayList<ServiceConnector> connectors = new ArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ParcelFileDescriptor tunnel;
    public Thread worker;
    public boolean started;

    // What the server's reply set up: DNS servers (X-CSTP-DNS) and the other X-CSTP-* headers by name.
    public static final class IpInfo {
        public final List<String> DNS = new ArrayList<>();
        public final Map<String, String> CSTPOptions = new HashMap<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        deviceMonitor = (PowerManager) getSystemService(POWER_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        closeSession();
        started = true;
        uuid = intent.getStringExtra("app.openconnect.UUID");
        Foreground.start(this, "OpenConnect", stateNames[1]);
        String username = intent.getStringExtra("username");
        String password = intent.getStringExtra("password");
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            synchronized (this) {
                pendingPrompt = new UserPrompt(this);
            }
            setState(3);
        } else {
            connect(username, password);
        }
        return START_NOT_STICKY;
    }

    public synchronized void connect(String username, String password) {
        pendingPrompt = null;
        promptActivity = null;
        worker = new Thread(() -> runSession(username, password), "OpenConnect");
        worker.start();
    }

    public final void runSession(String username, String password) {
        try {
            setState(1);
            Profile profile = null;
            for (Profile each : NativeInit.profiles.values()) {
                if (each.uuid.toString().equals(uuid)) {
                    profile = each;
                }
            }
            if (profile == null) {
                throw new IOException("no profile " + uuid);
            }
            String server = profile.prefs.getString("server_address", "");
            setState(2);
            // Unlike the real engine, which negotiates the login through its native OpenConnect
            // library, this stub sends one form POST and treats any reply other than HTTP 200 as
            // refused.
            HttpURLConnection connection = (HttpURLConnection) new URL(server.contains("://") ? server : "https://" + server).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("login refused: HTTP " + connection.getResponseCode());
            }
            synchronized (this) {
                ipInfo.DNS.clear();
                ipInfo.CSTPOptions.clear();
                // Read by index, which keeps the server's order of repeated headers.
                for (int i = 1; connection.getHeaderField(i) != null; i++) {
                    String name = connection.getHeaderFieldKey(i);
                    if (name != null && name.equalsIgnoreCase("X-CSTP-DNS")) {
                        ipInfo.DNS.add(connection.getHeaderField(i));
                    } else if (name != null && name.toUpperCase(Locale.US).startsWith("X-CSTP-")) {
                        ipInfo.CSTPOptions.put(name, connection.getHeaderField(i));
                    }
                }
            }
            connection.disconnect();
            setState(4);
            Builder builder = new Builder().setSession(profile.name);
            // Only the IPv4 address, netmask and routes are read here, while the real engine also
            // sets up IPv6 from the server's IPv6 headers.
            builder.addAddress(option("X-CSTP-Address"), Integer.bitCount((int) ipv4(option("X-CSTP-Netmask"))));
            builder.setMtu(Integer.parseInt(option("X-CSTP-MTU")));
            for (String dns : ipInfo.DNS) {
                builder.addDnsServer(dns);
            }
            // Split-include routes ("net/mask") when the server sends them, else everything.
            String routes = ipInfo.CSTPOptions.get("X-CSTP-Split-Include");
            if (routes == null) {
                builder.addRoute("0.0.0.0", 0);
            } else {
                for (String route : routes.split(",")) {
                    String[] parts = route.trim().split("/");
                    builder.addRoute(parts[0], parts[1].contains(".") ? Integer.bitCount((int) ipv4(parts[1])) : Integer.parseInt(parts[1]));
                }
            }
            ParcelFileDescriptor established = builder.establish();
            if (established == null) {
                throw new IllegalStateException("no VPN permission");
            }
            synchronized (this) {
                if (worker != Thread.currentThread()) {
                    established.close();
                    return;
                }
                tunnel = established;
            }
            // Nothing reads or writes the tunnel's descriptor after this point, so no packets
            // move; the real engine relays them between the interface and the server.
            setState(5);
        } catch (Exception e) {
            Log.d("OpenConnect", "session failed: " + e);
            Thread self = Thread.currentThread();
            handler.post(() -> {
                if (worker == self) {
                    stop();
                }
            });
        }
    }

    public final String option(String name) throws IOException {
        for (Map.Entry<String, String> entry : ipInfo.CSTPOptions.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        throw new IOException("server sent no " + name);
    }

    public static long ipv4(String dotted) {
        long value = 0;
        for (String part : dotted.trim().split("\\.")) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }

    // Each change goes to the status broadcast (DelayedRunnable 9) and to every bound connector.
    public final void setState(int state) {
        synchronized (this) {
            connectionState = state;
        }
        handler.post(new DelayedRunnable(9, this));
        handler.post(() -> {
            for (ServiceConnector connector : new ArrayList<>(connectors)) {
                connector.onStateChanged(this);
            }
        });
    }

    public final void notifyStatus() {
        if (started) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1234, Foreground.notification(this, "OpenConnect", stateNames[connectionState]));
        }
    }

    public final synchronized void stop() {
        closeSession();
        if (started) {
            started = false;
            setState(0);
            stopForeground(true);
            stopSelf();
        }
    }

    public final synchronized void closeSession() {
        Thread running = worker;
        worker = null;
        if (running != null) {
            running.interrupt();
        }
        if (keepAlive != null) {
            try {
                unregisterReceiver(keepAlive);
            } catch (Exception ignored) {
            }
            keepAlive.stop(this);
            keepAlive = null;
        }
        try {
            if (tunnel != null) {
                tunnel.close();
            }
        } catch (IOException ignored) {
        }
        tunnel = null;
        pendingPrompt = null;
        promptActivity = null;
    }

    @Override
    public void onRevoke() {
        stop();
    }

    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }
}
