package com.velnerix.vpn;

import android.content.Context;
import android.util.Log;

import app.openconnect.core.OpenVpnService;

/**
 * Reacts to OpenConnect service binding and mirrors the CONNECTED handling in ConnectTask.
 */
public final class OpenConnectServiceCallback extends n1.o_2 {

    public final MainActivity activity;

    public OpenConnectServiceCallback(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void a(OpenVpnService service) {

        // A null service means binding failed; the UI thread is notified and nothing else runs.
        if (service == null) {
            activity.runOnUiThread(new app.tasks.DelayedRunnable(18, this));
            return;
        }

        MainActivity activity = this.activity;

        synchronized (service) {

            n1.l_2 connector = service.o;
            // The activity is attached only once, when no listener is set yet, so repeat calls do
            // not register it again.
            if (connector != null && service.p == null) {
                service.p = activity;
                connector.c(activity);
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

        // stateIndex indexes the service's state-name array, so it must stay inside that array's
        // range.
        Log.d("MarshalOpenConnect", "openconnect: [ctl] " + service.stateNames[stateIndex] + " : " + (state == 5));

        // State 5 is treated as connected here.
        if (state == 5) {

            // isStopping guards against starting the timer and connected UI more than once.
            if (!this.activity.isStopping && this.activity.appSettings.isUserInMain()) {

                this.activity.isStopping = true;

                var vpnService = this.activity.vpnConnection.tunnel;

                MainActivity.updateConnectionTime(this.activity);
                MainActivity.showConnectedState(this.activity);

            }

            if (this.activity.appSettings.getLastRecheckTime() > 0)
                this.activity.appSettings.setLastReconnectCount(0);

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
