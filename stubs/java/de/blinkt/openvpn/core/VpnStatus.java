// Stand-in for the OpenVPN engine's connection level, sent with each state name.
package de.blinkt.openvpn.core;

public enum VpnStatus {
    CONNECTED,
    CONNECTING,
    NOT_CONNECTED
}
