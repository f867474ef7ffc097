package com.velnerix.vpn;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velnerix.vpn.mapproto.MapVpnService;

import com.velnerix.vpn.mapproto.ServiceBinder;

import de.blinkt.openvpn.core.VpnBinder;

/**
 * Binding to a VPN service. With an activity it binds OpenVPN and keeps the binder in the
 * activity's vpnBinder; without one it keeps the MAP service its binder hands out.
 */
public final class VpnServiceConnection implements ServiceConnection {
    public final MainActivity activity;
    public MapVpnService service;

    /**
     * Without an activity, the binder must be MapVpnService's ServiceBinder.
     */
    public VpnServiceConnection() {
        this.activity = null;
    }

    public VpnServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder's type must match the constructor used; any other pairing fails the cast.
        if (activity != null) {
            activity.vpnBinder = (VpnBinder) binder;
        } else {
            service = ((ServiceBinder) binder).service;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // After a disconnect the binder or service is dropped, so users must check for null.
        if (activity != null) {
            activity.vpnBinder = null;
        } else {
            service = null;
        }
    }
}
