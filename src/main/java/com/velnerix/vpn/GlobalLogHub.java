/*
 * A lazily created singleton that passes one log line to each registered MainActivity. If that
 * activity's "is_reconnecting" preference is true, it marks the connection as started and logs the
 * line. Otherwise it posts a ConnectTask carrying the host error text to that activity's UI
 * thread.
 */
package com.velnerix.vpn;

import android.util.Log;

import com.velnerix.ancvpn.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class GlobalLogHub {

    public static GlobalLogHub instance;
    /**
     * This is a raw list: dispatchLog casts every element to MainActivity, so any other object
     * added here throws ClassCastException during dispatch.
     */
    public final ArrayList listeners = new ArrayList();

    public static synchronized GlobalLogHub getInstance() {
        if (instance == null) {
            instance = new GlobalLogHub();
        }
        return instance;
    }

    public final void dispatchLog(String log) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            MainActivity activity = (MainActivity) iterator.next();
            if (activity.appSettings.prefs.getBoolean("is_reconnecting", false)) {
                activity.appSettings.setStart(true);
                String logMessage = "openconnect: onGlobalLog: " + log;
                Log.d("vpnapp_mainACtivity", logMessage);
            } else {
                String errorText = activity.getString(R.string.hostError);
                activity.runOnUiThread(new ConnectTask(activity, errorText, 0));
            }
        }
    }
}
