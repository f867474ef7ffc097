package com.velnerix.vpn.mapproto;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.CountDownTimer;
import android.os.Process;

/**
 * Ticks every second while a MAP session runs and broadcasts the session's traffic (the app's
 * own bytes since the start, which carry the tunnel) as "traffic_statics" on marshvpn_broadcast.
 */
public final class VpnCountdownTimer extends CountDownTimer {
    public final Context context;
    public final MapVpnService service;
    public final long startUp;
    public final long startDown;

    public VpnCountdownTimer(Context context, MapVpnService service) {
        // Half of Long.MAX_VALUE: never finishes, and the end time does not overflow.
        super(Long.MAX_VALUE / 2, 1000L);
        this.context = context;
        this.service = service;
        // The baselines are taken here, so the counts cover only this session. They count all of
        // the app uid's traffic.
        this.startUp = TrafficStats.getUidTxBytes(Process.myUid());
        this.startDown = TrafficStats.getUidRxBytes(Process.myUid());
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Sent only while the tunnel is up; an unsupported counter (-1) reports "0".
        if (service.connected) {
            Intent intent = new Intent("marshvpn_broadcast");
            intent.putExtra("type", "traffic_statics");
            // Example: 5000 bytes sent at the start and 12000 now gives "7000". A negative
            // difference is clamped to 0.
            intent.putExtra("UPLOAD_TRAFFIC", String.valueOf(Math.max(0L, TrafficStats.getUidTxBytes(Process.myUid()) - startUp)));
            intent.putExtra("DOWNLOAD_TRAFFIC", String.valueOf(Math.max(0L, TrafficStats.getUidRxBytes(Process.myUid()) - startDown)));
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onFinish() {
    }
}
