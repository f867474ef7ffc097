// Stand-in for the V2Ray library's core controller: ties the core to the VPN service; the app's ActionClickListener (kind 3) is the core's callback.
package dev.dev7.lib.v2ray;

import app.vpn.ActionClickListener;

public final class CoreController {
    public Object service;
    public CoreState state = CoreState.STOPPED;
    public final ActionClickListener callback = new ActionClickListener(3, this);

    public CoreController(Object service) {
        this.service = service;
    }
}
