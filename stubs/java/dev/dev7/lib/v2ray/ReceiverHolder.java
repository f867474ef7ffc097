// Stand-in for the V2Ray library's controller: starts and stops the V2Ray VPN service; its receiver follows the service's statistics broadcast.
package dev.dev7.lib.v2ray;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import dev.dev7.lib.v2ray.services.V2rayVPNService;

public final class ReceiverHolder {
    public static final StatsReceiver receiver = new StatsReceiver();

    public static void start(Context context) {
        Intent intent = new Intent(context, V2rayVPNService.class).setAction("START");
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        context.startService(new Intent(context, V2rayVPNService.class).setAction("STOP"));
    }
}
