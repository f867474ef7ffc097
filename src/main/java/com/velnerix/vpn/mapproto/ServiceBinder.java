package com.velnerix.vpn.mapproto;

import android.os.Binder;

/**
 * Binder of MapVpnService; it hands bound callers in the same process the service itself.
 */
public final class ServiceBinder extends Binder {
    /**
     * Callers in the same process cast the binder and read this field directly.
     */
    public final MapVpnService service;

    public ServiceBinder(MapVpnService service) {
        this.service = service;
    }
}
