package com.velnerix.vpn.mapproto;

/**
 * An IPv4 address with its prefix length. A netmask, when given, sets the prefix length from
 * its leading one bits, for example 255.255.255.0 gives 24.
 */
public final class NetworkAddress {
    public final String address;
    public final int prefixLength;

    public NetworkAddress(String address, int prefixLength, String netmask) {
        this.address = address;
        if (netmask != null) {
            long mask = 0;
            for (String part : netmask.split("\\.")) {
                // A part that is not a number throws NumberFormatException.
                mask = (mask << 8) | Integer.parseInt(part);
            }
            prefixLength = Long.bitCount(mask);
        }
        this.prefixLength = prefixLength;
    }
}
