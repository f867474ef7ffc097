// Stand-in for the OpenVPN engine's service binder: bound callers in the same process reach the service through it.
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.RemoteException;

public final class VpnBinder extends Binder {
    public final OpenVPNService service;

    public VpnBinder(OpenVPNService service) {
        this.service = service;
    }

    public boolean stop(boolean replaceConnection) throws RemoteException {
        return service.stopVpn(replaceConnection);
    }
}
