/*
 * Binder that gives bound clients the OpenVpnService it was created with, through its final
 * service field.
 */
package app.vpn.internal;

import android.os.Binder;

import app.openconnect.core.OpenVpnService;

public final class ServiceBinder extends Binder {
    public final OpenVpnService service;

    public ServiceBinder(OpenVpnService service) {
        super();

        this.service = service;
    }
}
