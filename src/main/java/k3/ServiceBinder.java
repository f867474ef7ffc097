package k3;

import android.os.Binder;

import com.velnerix.vpn.mapproto.MapVpnService;

/**
 * Binder of MapVpnService; it hands bound callers in the same process the service itself.
 */
public final class ServiceBinder extends Binder {
    public final MapVpnService service;

    public ServiceBinder(MapVpnService service) {
        this.service = service;
    }
}
