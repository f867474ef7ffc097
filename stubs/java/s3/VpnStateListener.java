// Stand-in for the OpenVPN engine's state listener.
package s3;

public interface VpnStateListener {
    void onVpnStatusChanged(String state, VpnStatus level);

    void onVpnStopped();
}
