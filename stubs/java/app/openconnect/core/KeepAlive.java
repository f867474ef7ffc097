// Stand-in for the OpenConnect engine's keep-alive: on each alarm, while the screen is on, sends one small DNS query to the tunnel's DNS server so an idle link stays up.
package app.openconnect.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class KeepAlive extends BroadcastReceiver {
    // A query for the root's name servers: id, flags (recursion desired), one question, name ".", type NS, class IN.
    public static final byte[] QUERY = {0x4b, 0x41, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1};
    public final int seconds;
    public final String dnsServer;
    public final PowerManager deviceMonitor;
    public PendingIntent alarm;

    public KeepAlive(int seconds, String dnsServer, PowerManager deviceMonitor) {
        this.seconds = seconds;
        this.dnsServer = dnsServer;
        this.deviceMonitor = deviceMonitor;
    }

    public void start(Context context) {
        Intent intent = new Intent("app.openconnect.KEEPALIVE_ALARM").setPackage(context.getPackageName());
        // 67108864 is PendingIntent.FLAG_IMMUTABLE.
        alarm = PendingIntent.getBroadcast(context, 0, intent, 67108864);
        long interval = seconds * 1000L;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, alarm);
    }

    public void stop(Context context) {
        if (alarm != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
            alarm = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (deviceMonitor != null && !deviceMonitor.isInteractive()) {
            return;
        }
        new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(new DatagramPacket(QUERY, QUERY.length, InetAddress.getByName(dnsServer), 53));
            } catch (IOException e) {
                Log.d("OpenConnect", "keep-alive failed: " + e);
            }
        }, "KeepAlive").start();
    }
}
