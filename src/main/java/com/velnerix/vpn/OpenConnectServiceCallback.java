/*
 * Listens for OpenConnect service state changes for MainActivity. A null service hands the work to
 * a DelayedRunnable on the UI thread. Otherwise a pending user prompt is shown once, the
 * connection state is read under the service lock, and state 5 updates the connected view and the
 * reconnect settings, much as ConnectTask does on CONNECTED.
 */
package com.velnerix.vpn;

import android.content.Context;
import android.util.Log;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ServiceConnector;
import app.openconnect.core.UserPrompt;
import app.tasks.DelayedRunnable;

public final class OpenConnectServiceCallback extends ServiceConnector {

    public final MainActivity activity;

    public OpenConnectServiceCallback(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onStateChanged(OpenVpnService service) {

        if (service == null) {
            activity.runOnUiThread(new DelayedRunnable(18, this));
            return;
        }

        synchronized (service) {

            UserPrompt prompt = service.pendingPrompt;
            // promptActivity is set before the prompt is shown, so a later state change sees it
            // and does not show the same pending prompt again.
            if (prompt != null && service.promptActivity == null) {
                service.promptActivity = activity;
                prompt.show(activity);
            }
        }

        int state;

        synchronized (service) {
            state = service.connectionState;
        }

        int stateIndex;

        synchronized (service) {
            stateIndex = service.connectionState;
        }

        // stateIndex must be within stateNames, or this lookup throws.
        Log.d("MarshalOpenConnect", "openconnect: [ctl] " + service.stateNames[stateIndex] + " : " + (state == 5));

        // State 5 is the one treated as connected, and it is logged as true above.
        if (state == 5) {

            if (!this.activity.isStopping && this.activity.appSettings.isUserInMain()) {

                this.activity.isStopping = true;

                MainActivity.updateConnectionTime(this.activity);
                MainActivity.showConnectedState(this.activity);

            }

            // A pending recheck time resets the reconnect count.
            if (this.activity.appSettings.getLastRecheckTime() > 0)
                this.activity.appSettings.setLastReconnectCount(0);

            // On the first connect after start was cleared, the counters are reset, status 2 is
            // stored and start is marked; on later connects only a nonzero reconnect count is
            // reset.
            if (!this.activity.appSettings.isStart()) {

                this.activity.appSettings.setLastReconnectCount(0);
                this.activity.appSettings.setLastRecheckTime(0L);
                this.activity.appSettings.setReconnecting(false);
                this.activity.appSettings.setConnectionStatus(2);
                this.activity.appSettings.setStart(true);

            } else if (this.activity.appSettings.getLastReconnectCount() > 0) {

                this.activity.appSettings.setLastReconnectCount(0);
            }
        }
    }

}
