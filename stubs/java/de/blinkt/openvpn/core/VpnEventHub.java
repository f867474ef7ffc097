// Stand-in for the OpenVPN engine's status hub: keeps the last state and traffic and tells the registered listeners.
package de.blinkt.openvpn.core;

import java.util.ArrayList;

public final class VpnEventHub {
    public static final ArrayList<VpnStateListener> listeners = new ArrayList<>();
    public static final ArrayList<TrafficListener> observers = new ArrayList<>();
    public static String state = "NOPROCESS";
    public static VpnStatus level = VpnStatus.NOT_CONNECTED;
    public static long down;
    public static long up;

    // A new listener hears the current state at once.
    public static synchronized void register(VpnStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        listener.onVpnStatusChanged(state, level);
    }

    public static synchronized void unregister(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void requestStatus(TrafficListener listener) {
        if (!observers.contains(listener)) {
            observers.add(listener);
        }
        listener.onTrafficUpdate(down, up, 0, 0);
    }

    public static synchronized void updateState(String newState, VpnStatus newLevel) {
        state = newState;
        level = newLevel;
        for (VpnStateListener listener : new ArrayList<>(listeners)) {
            listener.onVpnStatusChanged(newState, newLevel);
        }
    }

    public static synchronized void updateTraffic(long newDown, long newUp) {
        long downDiff = newDown - down;
        long upDiff = newUp - up;
        down = newDown;
        up = newUp;
        for (TrafficListener listener : new ArrayList<>(observers)) {
            listener.onTrafficUpdate(newDown, newUp, downDiff, upDiff);
        }
    }

    public static synchronized void stopped() {
        for (VpnStateListener listener : new ArrayList<>(listeners)) {
            listener.onVpnStopped();
        }
    }
}
