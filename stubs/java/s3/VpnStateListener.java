package s3;

// Stand-in for the OpenVPN engine's state listener.
public interface VpnStateListener {
    void onVpnStatusChanged(String state, VpnStatus level);

    void onVpnStopped();
}
