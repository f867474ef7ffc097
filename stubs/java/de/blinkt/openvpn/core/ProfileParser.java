// Stand-in for the OpenVPN engine's profile-text parser: reads the lines the OpenVPN stand-in uses into a VpnProfile.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public final class ProfileParser {
    public VpnProfile profile;

    public void parse(Reader reader) throws IOException {
        VpnProfile read = new VpnProfile("imported profile");
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "ifconfig":
                        read.address = words[1];
                        read.netmask = words[2];
                        break;
                    case "route":
                        read.routes.add(new String[]{words[1], words.length > 2 ? words[2] : "255.255.255.255"});
                        break;
                    case "dhcp-option":
                        if (words[1].equals("DNS")) {
                            read.dns.add(words[2]);
                        }
                        break;
                    case "tun-mtu":
                        read.mtu = Integer.parseInt(words[1]);
                        break;
                    default:
                        // Comments, inline blocks and the directives the stand-in does not use.
                        break;
                }
            } catch (RuntimeException e) {
                throw new IOException("unreadable line: " + line, e);
            }
        }
        profile = read;
    }

    public VpnProfile getProfile() {
        return profile;
    }
}
