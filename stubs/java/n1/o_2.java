// Stand-in for the OpenConnect engine's connector base: binds to its VPN service and calls a(service) on binding and on each state change (a(null) when binding fails).
package n1;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.openconnect.core.OpenVpnService;
import app.vpn.internal.ServiceBinder;

public abstract class o_2 implements ServiceConnection {
    public final Context context;
    public OpenVpnService tunnel;

    public o_2(Context context) {
        this.context = context;
        if (!context.bindService(new Intent(context, OpenVpnService.class), this, Context.BIND_AUTO_CREATE)) {
            // Posted, so the subclass is built before it hears of the failure.
            new Handler(Looper.getMainLooper()).post(() -> a(null));
        }
    }

    public abstract void a(OpenVpnService service);

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (!(binder instanceof ServiceBinder)) {
            a(null);
            return;
        }
        tunnel = ((ServiceBinder) binder).service;
        synchronized (tunnel) {
            tunnel.connectors.add(this);
        }
        a(tunnel);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        tunnel = null;
    }

    public void release() {
        if (tunnel != null) {
            synchronized (tunnel) {
                tunnel.connectors.remove(this);
            }
            tunnel = null;
        }
        context.unbindService(this);
    }
}
