/*
 * Runs one of three steps on MainActivity, picked by mode. Any mode other than 0 or 1 turns
 * OpenVPN config text into a profile, stores it through VpnManager and launches it. Mode 1 reacts
 * to a reported connection state string by updating the connected view and the reconnect settings
 * in appSettings. Mode 0 stops the VPN and shows the message in an error dialog. A failure while
 * storing or launching queues a new mode-0 task carrying the connection error text, so that error
 * reaches the same dialog path.
 */
package com.velnerix.vpn;

import android.os.Build;
import android.util.Log;
import android.widget.LinearLayout;

import com.velnerix.ancvpn.R;

import app.vpn.ActionClickListener;

import de.blinkt.openvpn.core.ProfileParser;
import de.blinkt.openvpn.core.VpnLauncher;
import de.blinkt.openvpn.core.VpnManager;
import de.blinkt.openvpn.core.VpnProfile;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.UUID;

public final class ConnectTask implements Runnable {

    public final MainActivity activity;
    /**
     * Holds config text, a state name or error text, depending on mode.
     */
    public final String message;
    public final int mode;

    public ConnectTask(MainActivity activity, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        switch (mode) {
            default:
                // Every mode other than 0 and 1 lands here, including the 2 that MainCallback
                // passes with the downloaded profile text.
                ProfileParser parser = new ProfileParser();
                activity.vpnProfile = new VpnProfile(Build.MODEL);
                // A blank profile is kept when the config cannot be parsed
                try {
                    parser.parse(new StringReader(message));
                    activity.vpnProfile = parser.getProfile();
                    activity.vpnProfile.fromProfileText = true;
                } catch (Exception e) {
                }
                // Name, credentials and UUID are set after parsing, so they replace whatever the
                // config text supplied.
                activity.vpnProfile.name = Build.MODEL;
                activity.vpnProfile.username = activity.appSettings.getUsername();
                activity.vpnProfile.password = activity.appSettings.prefs.getString("password", "");
                // The put below keys on this fixed UUID, so each connect writes the same entry in
                // the manager's profile map instead of adding another one.
                activity.vpnProfile.uuid = UUID.fromString("ed504e0a-9380-4303-a326-e3031e8d6f62");
                // Only in per-app mode is each disallowed package name copied into the profile's
                // excluded apps; otherwise the list stays as parsed.
                if (activity.appSettings.isConfigPerApp()) {
                    ArrayList<String> listDisallowedApps = activity.appSettings.getDisallowedApps();
                    for (int i = 0; i < listDisallowedApps.size(); i++) {
                        activity.vpnProfile.excludedApps.add(listDisallowedApps.get(i));
                    }
                }
                try {
                    VpnManager manager;
                    // Loading and reading the instance share the class lock, so other code locking
                    // VpnManager.class cannot run between the two steps.
                    synchronized (VpnManager.class) {
                        VpnManager.load(activity);
                        manager = VpnManager.instance;
                    }
                    activity.vpnManager = manager;
                    VpnManager currentManager = activity.vpnManager;
                    VpnProfile currentProfile = activity.vpnProfile;
                    synchronized (currentManager) {
                        currentManager.profiles.put(currentProfile.uuid.toString(), currentProfile);
                    }
                    // The list and the profile are saved before the lookup by model name, and the
                    // profile that lookup returns is the one launched.
                    activity.vpnManager.saveList(activity);
                    VpnManager.save(activity, activity.vpnProfile);
                    activity.vpnProfile = activity.vpnManager.findByName(Build.MODEL);
                    // A failure while saving or starting stops the attempt and shows the error.
                    VpnLauncher.start(activity.vpnProfile, activity.getBaseContext(), "", true);
                } catch (Exception e) {
                    // Mode 0 sends this error text to the dialog branch on the UI thread.
                    this.activity.runOnUiThread(new ConnectTask(this.activity, this.activity.getString(R.string.error_cant_connect), 0));
                }
                return;
            case 1:
                Log.d("marshal_mainACtivity", "openvpn - state: " + message);
                if (message.equals("CONNECTED")) {
                    // isStopping is set on the first CONNECTED while the user is on the main
                    // screen, so the time update and connected view run once until the flag is
                    // cleared.
                    if (!this.activity.isStopping && this.activity.appSettings.isUserInMain()) {
                        this.activity.isStopping = true;
                        MainActivity.updateConnectionTime(this.activity);
                        MainActivity.showConnectedState(this.activity);
                    }
                    // Any pending recheck time is cleared on every CONNECTED.
                    if (this.activity.appSettings.getLastRecheckTime() > 0) {
                        this.activity.appSettings.setLastRecheckTime(0L);
                    }
                    // On the first connect after start was cleared, the reconnect counters are
                    // reset, status 2 is stored and start is marked; on later connects only a
                    // nonzero reconnect count is reset.
                    if (!this.activity.appSettings.isStart()) {
                        this.activity.appSettings.setLastReconnectCount(0);
                        this.activity.appSettings.setLastRecheckTime(0L);
                        this.activity.appSettings.setReconnecting(false);
                        this.activity.appSettings.setStart(true);
                        this.activity.appSettings.setConnectionStatus(2);
                        break;
                    } else if (this.activity.appSettings.getLastReconnectCount() > 0) {
                        this.activity.appSettings.setLastReconnectCount(0);
                        break;
                    }
                }
                break;
            case 0:
                this.activity.stopVpn();
                // The dialog shows the error heading as its title and message as its body.
                new Utils().showAlertDialog(this.activity, (LinearLayout) this.activity.findViewById(R.id.alertDialog), "error", this.activity.getString(R.string.alert_head_error), this.message, new ActionClickListener(11, this));
                break;
        }
    }
}
