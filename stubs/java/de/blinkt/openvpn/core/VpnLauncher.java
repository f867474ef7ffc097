// Stand-in for the OpenVPN engine's launcher: starts the VPN service on a stored profile.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class VpnLauncher {

    // replace: a tunnel already up is replaced by this one; otherwise it is kept.
    public static void start(VpnProfile profile, Context context, String reason, boolean replace) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra("de.blinkt.openvpn.profileUUID", profile.uuid.toString());
        intent.putExtra("de.blinkt.openvpn.startReason", reason);
        intent.putExtra("de.blinkt.openvpn.replace", replace);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
