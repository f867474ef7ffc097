// Stand-in for the OpenVPN engine's traffic listener: session totals and the change since the last report.
package de.blinkt.openvpn.core;

public interface TrafficListener {
    void onTrafficUpdate(long down, long up, long downDiff, long upDiff);
}
