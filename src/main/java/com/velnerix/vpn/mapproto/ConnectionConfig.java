package com.velnerix.vpn.mapproto;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tunnel values of a MAP config text: each comes from its "MA-<Name>: value" line, read the way
 * MapVpnService reads the MA-DNS lines. A missing line leaves the value null.
 */
public final class ConnectionConfig {
    public final String address;
    public final String netmask;
    public final String mtu;

    public ConnectionConfig(Context context, String configText) {
        // The patterns need exactly one space after the colon; any other spacing leaves the value
        // null.
        this.address = readValue(configText, "MA-Address: (\\d+\\.\\d+\\.\\d+\\.\\d+)");
        this.netmask = readValue(configText, "MA-Netmask: (\\d+\\.\\d+\\.\\d+\\.\\d+)");
        this.mtu = readValue(configText, "MA-MTU: (\\d+)");
    }

    /**
     * The first match wins and group 1 is the value: "MA-MTU: 1400" gives "1400". The pattern is
     * compiled on each call.
     */
    public static String readValue(String configText, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(configText);
        return matcher.find() ? matcher.group(1) : null;
    }
}
