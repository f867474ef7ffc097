// Stand-in for the OpenConnect engine's connector base: binds to its VPN service and calls onStateChanged(service) on binding and on each state change (onStateChanged(null) when binding fails).
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.vpn.internal.ServiceBinder;

public abstract class ServiceConnector implements ServiceConnection {
    public final Context context;
    public OpenVpnService service;

    public ServiceConnector(Context context) {
        this.context = context;
        if (!context.bindService(new Intent(context, OpenVpnService.class), this, Context.BIND_AUTO_CREATE)) {
            // Posted, so the subclass is built before it hears of the failure.
            new Handler(Looper.getMainLooper()).post(() -> onStateChanged(null));
        }
    }

    public abstract void onStateChanged(OpenVpnService service);

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (!(binder instanceof ServiceBinder)) {
            onStateChanged(null);
            return;
        }
        service = ((ServiceBinder) binder).service;
        synchronized (service) {
            service.connectors.add(this);
        }
        onStateChanged(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    public void release() {
        if (service != null) {
            synchronized (service) {
                service.connectors.remove(this);
            }
            service = null;
        }
        context.unbindService(this);
    }
}
