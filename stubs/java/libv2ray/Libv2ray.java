// Stand-in for the V2Ray core library: it checks that the config reads and that its outbound server answers, then has the service set up the tunnel; it carries no proxy protocol.
package libv2ray;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

public final class Libv2ray {

    /**
     * Fixed text here; the real library reports its actual core version.
     */
    public static String checkVersionX() {
        return "stand-in core 1";
    }

    // Returns 0 when the service set up its tunnel; any failure is told through onEmitStatus and returns -1.
    public static long startLoop(String configJson, String serverHost, int serverPort, V2RayVPNServiceSupportsSet support) {
        try {
            support.prepare();
            new JSONObject(configJson).getJSONArray("outbounds");
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(serverHost, serverPort), 10000);
            }
            long result = support.setup(configJson);
            support.onEmitStatus(result, result == 0 ? "started" : "setup failed");
            return result;
        } catch (Exception e) {
            support.onEmitStatus(-1, "start failed: " + e);
            return -1;
        }
    }

    public static long stopLoop(V2RayVPNServiceSupportsSet support) {
        return support.shutdown();
    }
}
