// Stand-in for the V2Ray library's run settings: what MainActivity.startV2ray reads from the profile for the V2Ray stand-in.
package dev.dev7.lib.v2ray;

import java.util.ArrayList;

public final class V2rayConfig {
    public String tag;
    // Packages kept outside the tunnel; null for none.
    public ArrayList<String> apps;
    public int socksPort;
    public String serverHost;
    public int serverPort;
    public boolean enableStats = true;
    public String configJson;
}
