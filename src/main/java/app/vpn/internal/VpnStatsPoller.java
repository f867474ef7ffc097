/*
 * Polls VPN traffic counters once per second. Each run copies the service's stats into the shared
 * StatsState and computes per-interval differences for received and sent bytes and packets. It
 * then publishes cumulative totals to the activity and asks libopenconnect for fresh stats. With
 * no service it only reschedules itself. The owner must also be an OpenConnectServiceCallback,
 * since run casts it.
 */
package app.vpn.internal;

import app.openconnect.core.OpenVpnService;

import com.velnerix.vpn.MainActivity;
import com.velnerix.vpn.OpenConnectServiceCallback;

import org.infradead.libopenconnect.LibOpenConnect;

import app.tasks.DelayedRunnable;

public final class VpnStatsPoller implements Runnable {
    public final StatsState owner;

    public VpnStatsPoller(StatsState owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        OpenVpnService service = owner.service;
        if (service != null) {
            // Shift current into previous before taking the new snapshot, so the delta covers only
            // the last interval.
            owner.previous = owner.current;
            synchronized (service) {
                owner.current = service.stats;
            }
            // For example, current rxBytes 5000 and previous 3000 give a delta of 2000.
            owner.delta.rxBytes = owner.current.rxBytes - owner.previous.rxBytes;
            owner.delta.rxPkts = owner.current.rxPkts - owner.previous.rxPkts;
            owner.delta.txBytes = owner.current.txBytes - owner.previous.txBytes;
            owner.delta.txPkts = owner.current.txPkts - owner.previous.txPkts;
            OpenConnectServiceCallback statsCallback = (OpenConnectServiceCallback) owner;
            MainActivity activity = statsCallback.activity;
            // The activity gets cumulative totals, not the per-interval delta.
            activity.downloadBytes = String.valueOf(owner.current.rxBytes);
            activity.uploadBytes = String.valueOf(owner.current.txBytes);
            VpnConnection connection = owner.service.connection;
            if (connection != null) {
                boolean notRequested;
                // The stopped, finished and library checks are made under the lock, so
                // requestStats is never called on a connection seen as stopped or finished.
                synchronized (connection.lock) {
                    LibOpenConnect libOpenConnect;
                    if (!connection.stopped &&
                            !connection.finished &&
                            (libOpenConnect = connection.libOpenConnect) != null) {
                        libOpenConnect.requestStats();
                        notRequested = false;
                    } else {
                        notRequested = true;
                    }
                }
                // Stats could not be requested from the library, let the service handle it
                if (notRequested) {
                    OpenVpnService vpnService = connection.service;
                    synchronized (vpnService) {
                        vpnService.handler.post(new DelayedRunnable(9, vpnService));
                    }
                }
            }
            // Counts only runs made while a service was present.
            ++owner.pollCount;
        }
        // Reschedules on every run, including when the service is null, so polling continues at
        // one-second intervals.
        owner.handler.postDelayed(owner.pollTask, 1000L);
    }
}
