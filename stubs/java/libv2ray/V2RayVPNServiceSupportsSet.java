// Stand-in for the V2Ray core's callback interface to the VPN service that hosts it.
package libv2ray;

public interface V2RayVPNServiceSupportsSet {
    boolean protect(long socket);

    long setup(String config);

    long shutdown();

    long onEmitStatus(long level, String status);

    long prepare();
}
