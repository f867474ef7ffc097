// Stand-in for the OpenVPN engine's connection level, sent with each state name.
package s3;

public enum VpnStatus {
    CONNECTED,
    CONNECTING,
    NOT_CONNECTED
}
