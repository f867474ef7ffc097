package com.velnerix.vpn;

/**
 * One server row of ChooseServer; address is the ProfileUrl or, for Cisco and Static IP, the Address.
 */
public final class ServerItem {

    public final String name;
    public final String flag;
    public final String cdn;
    public final String address;
    /**
     * fingerprint is stored with the pick as the shared "fingerprint" preference; flag is returned
     * to the caller as server_img.
     */
    public final String fingerprint;

    public ServerItem(String name, String flag, String cdn, String address, String fingerprint) {
        this.name = name;
        this.flag = flag;
        this.cdn = cdn;
        this.address = address;
        this.fingerprint = fingerprint;
    }
}
