/*
 * Receives broadcasts for MainActivity, with kind choosing the format it reads. Kind 0 reads V2ray
 * traffic and state extras. Kind 1 forwards an int message to the UI thread. Any other kind reads
 * a "type" extra. Both connected paths store traffic strings other than "0", show the connected
 * screen once through the isStopping latch, and clear the recheck stamp that ConnectionWatchdog
 * throttles on. They then either mark the connection as started or just reset the reconnect count.
 */
package com.velnerix.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.Serializable;
import java.util.Objects;
import dev.dev7.lib.v2ray.ConnectionState;

public final class StatusReceiver extends BroadcastReceiver {

    public final int kind;
    public final MainActivity activity;

    public StatusReceiver(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {

            case 0: {
                // getExtras and both traffic strings must be present; if any is missing, onReceive
                // throws NullPointerException.
                String sentBytes = intent.getExtras().getString("UPLOADED_TRAFFIC_EXTRA").trim();

                String receivedBytes = intent.getExtras().getString("DOWNLOADED_TRAFFIC_EXTRA").trim();

                // Only the exact string "0" is skipped; any other text replaces the last stored
                // value.
                if (!sentBytes.equals("0")) {
                    this.activity.uploadBytes = sentBytes;
                }

                if (!receivedBytes.equals("0")) {
                    this.activity.downloadBytes = receivedBytes;
                }

                Serializable progressState = intent.getExtras().getSerializable("CONNECTION_STATE_EXTRA");
                // A missing state extra fails here with NullPointerException, before the cast.
                Objects.requireNonNull(progressState);

                // The enum's ordinal is used: 0 is treated as connected, 1 as connecting and 2 as
                // disconnected, and any later constant returns without logging, so reordering that
                // enum changes this mapping.
                int state = ((ConnectionState)progressState).ordinal();
                String logMessage;

                switch (state) {
                    case 0: {
                            boolean shouldProceed;

                            // isStopping acts as a latch: the first connected report while
                            // isUserInMain is true sets it and updates the screen, and later
                            // reports skip this block while it stays true.
                            if(!this.activity.isStopping){
                                shouldProceed = this.activity.appSettings.isUserInMain();
                            } else shouldProceed = false;


                            if (shouldProceed) {
                                this.activity.isStopping = true;
                                intent.getLongExtra("SERVICE_DURATION_EXTRA", 0L);

                                MainActivity.updateConnectionTime(this.activity);
                                MainActivity.showConnectedState(this.activity);
                            }

                        // With the stamp cleared, the watchdog's next drop sees diff equal to now
                        // and retries at once. Its reconnect count reset needs a stamp above 0, so
                        // that reset is skipped on that pass.
                        if((this.activity.appSettings.getLastRecheckTime() > 0L)){
                            this.activity.appSettings.setLastRecheckTime(0L);
                        }

                        // If isStart is still false, the reconnect state is reset, the status is
                        // set to 2 and the connection is marked started; if it is already true,
                        // only a positive reconnect count is cleared.
                        if (!this.activity.appSettings.isStart()) {
                            this.activity.appSettings.setLastReconnectCount(0);
                            this.activity.appSettings.setLastReconnectCount(0);
                            this.activity.appSettings.setReconnecting(false);
                            this.activity.appSettings.setConnectionStatus(2);
                            this.activity.appSettings.setStart(true);
                        } else {
                            if (this.activity.appSettings.getLastReconnectCount() > 0) {
                                this.activity.appSettings.setLastReconnectCount(0);
                            }
                        }

                        logMessage = "V2ray: CONNECTED";
                        break;
                    }
                    case 1: {
                        logMessage = "V2ray: CONNECTING"; // Log connecting status
                        break;
                    }
                    case 2: {
                        logMessage = "V2ray: DISCONNECTED"; // Log disconnecting status
                        break;
                    }
                    default: {
                        return; // Exit if state does not match any known state
                    }
                }

                Log.d("vpnapp_mainACtivity", logMessage);
                return;
            }

            case 1: {
                // A missing message extra arrives as 0; it is passed to a MessageRunnable that
                // runs on the UI thread.
                int message = intent.getIntExtra("message", 0);
                activity.runOnUiThread(new MessageRunnable(message, 0, this));

                return;
            }

            default: {
                // A missing type extra makes equals throw NullPointerException; any type other
                // than connected, disconnected and traffic_statics has no effect.
                String extraType = intent.getExtras().getString("type");
                if (extraType.equals("connected")) {
                    // Same isStopping latch and watchdog reset as the connected case of kind 0.
                    if (!this.activity.isStopping && this.activity.appSettings.isUserInMain()) {
                        this.activity.isStopping = true;
                        intent.getExtras().getLong("startTime");
                        MainActivity.updateConnectionTime(this.activity);
                        MainActivity.showConnectedState(this.activity);
                    }
                    if (this.activity.appSettings.getLastRecheckTime() > 0) {
                        this.activity.appSettings.setLastRecheckTime(0L);
                    }
                    if (!this.activity.appSettings.isStart()) {
                        this.activity.appSettings.setLastReconnectCount(0);
                        this.activity.appSettings.setLastRecheckTime(0L);
                        this.activity.appSettings.setReconnecting(false);

                        this.activity.appSettings.setStart(true);
                        this.activity.appSettings.setConnectionStatus(2);
                    } else {
                        if (this.activity.appSettings.getLastReconnectCount() > 0) {
                            this.activity.appSettings.setLastReconnectCount(0);
                        }
                    }
                    Log.d("vpnapp_mainACtivity", "MAP: CONNECTED");
                    return;
                }
                if (extraType.equals("disconnected")) {
                    Log.d("vpnapp_mainACtivity", "MAP: DISCONNECTED");
                    return;
                }
                if (extraType.equals("traffic_statics")) {
                    // Here traffic arrives only in traffic_statics broadcasts, under the
                    // UPLOAD_TRAFFIC and DOWNLOAD_TRAFFIC keys, with the same skip of "0" as kind
                    // 0.
                    String uploaded = intent.getExtras().getString("UPLOAD_TRAFFIC").trim();
                    String downloaded = intent.getExtras().getString("DOWNLOAD_TRAFFIC").trim();
                    if (!uploaded.equals("0")) {
                        this.activity.uploadBytes = uploaded;
                    }
                    if (!downloaded.equals("0")) {
                        this.activity.downloadBytes = downloaded;
                    }
                    return;
                }
                extraType.equals("agent");
                return;
            }
        }
    }
}
