// Stand-in for the OpenVPN engine's profile: the login, the excluded apps and the interface the profile text describes.
package de.blinkt.openvpn.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

public final class VpnProfile implements Serializable {
    // Name, username, password, id, excluded packages, and whether it came from a profile text.
    public String name;
    public String username;
    public String password;
    public UUID uuid = UUID.randomUUID();
    public final HashSet<String> excludedApps = new HashSet<>();
    public boolean fromProfileText;
    // From the "ifconfig", "route", "dhcp-option DNS" and "tun-mtu" lines.
    public String address;
    public String netmask;
    public final ArrayList<String[]> routes = new ArrayList<>();
    public final ArrayList<String> dns = new ArrayList<>();
    public int mtu = 1500;

    public VpnProfile(String name) {
        this.name = name;
    }
}
