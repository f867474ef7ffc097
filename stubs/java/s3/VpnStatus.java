package s3;

// Stand-in for the OpenVPN engine's connection level, sent with each state name.
public enum VpnStatus {
    CONNECTED,
    CONNECTING,
    NOT_CONNECTED
}
