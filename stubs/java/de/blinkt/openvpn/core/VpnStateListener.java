// Stand-in for the OpenVPN engine's state listener.
package de.blinkt.openvpn.core;

public interface VpnStateListener {
    void onVpnStatusChanged(String state, VpnStatus level);

    void onVpnStopped();
}
