// Stand-in for the V2Ray library's statistics receiver: keeps the last connection state the service broadcast.
package dev.dev7.lib.v2ray;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class StatsReceiver extends BroadcastReceiver {
    public ConnectionState state = ConnectionState.DISCONNECTED;

    @Override
    public void onReceive(Context context, Intent intent) {
        Object sent = intent.getSerializableExtra("CONNECTION_STATE_EXTRA");
        if (sent instanceof ConnectionState) {
            state = (ConnectionState) sent;
        }
    }
}
