package com.velnerix.vpn;

import android.os.Build;
import android.util.Log;
import android.widget.LinearLayout;

import com.velnerix.ancvpn.R;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Runnable run on the UI thread; mode 0 shows an error, mode 1 handles an OpenVPN state string,
 * any other mode imports and starts a profile from message.
 */
public final class ConnectTask implements Runnable {

    public final MainActivity activity;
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
                com.google.android.material.datepicker.d_2 readerFrom = new com.google.android.material.datepicker.d_2();
                // Start from a blank profile so the steps below always have an object to fill even
                // if parsing fails.
                activity.vpnProfile = new q3.VpnProfile(Build.MODEL);
                // A blank profile is kept when the config cannot be parsed
                try {
                    readerFrom.i(new StringReader(message));
                    activity.vpnProfile = readerFrom.c();
                    activity.vpnProfile.X = true;
                } catch (Exception e) {
                }
                // These fields are set after parsing so they override whatever the config text
                // contained.
                activity.vpnProfile.f_3 = Build.MODEL;
                activity.vpnProfile.A = activity.appSettings.getUsername();
                activity.vpnProfile.z = activity.appSettings.prefs.getString("password", "");
                // A fixed UUID means each import replaces the same stored profile rather than
                // adding a new one.
                activity.vpnProfile.o0 = UUID.fromString("ed504e0a-9380-4303-a326-e3031e8d6f62");
                // Disallowed apps are only added when per-app mode is on; an empty list adds
                // nothing.
                if (activity.appSettings.isConfigPerApp()) {
                    ArrayList<String> listDisallowedApps = activity.appSettings.getDisallowedApps();
                    for (int i = 0; i < listDisallowedApps.size(); i++) {
                        activity.vpnProfile.W.add(listDisallowedApps.get(i).toString());
                    }
                }
                try {
                    MainActivity mainActivity2 = this.activity;
                    s3.VpnManager manager;
                    // The manager is created and read under the class lock so the instance and its
                    // initialisation are seen together.
                    synchronized (s3.VpnManager.class) {
                        s3.VpnManager.a(mainActivity2);
                        manager = s3.VpnManager.b;
                    }
                    mainActivity2.vpnManager = manager;
                    MainActivity mainActivity3 = this.activity;
                    s3.VpnManager currentManager = mainActivity3.vpnManager;
                    q3.VpnProfile currentProfile = mainActivity3.vpnProfile;
                    // The profile map is keyed by the UUID string, so a second put overwrites the
                    // earlier profile.
                    synchronized (currentManager) {
                        currentManager.a.put(currentProfile.o0.toString(), currentProfile);
                    }
                    MainActivity mainActivity4 = this.activity;
                    mainActivity4.vpnManager.i(mainActivity4);
                    MainActivity mainActivity5 = this.activity;
                    s3.VpnManager.h(mainActivity5, mainActivity5.vpnProfile);
                    MainActivity mainActivity6 = this.activity;
                    // The profile is looked up again by name after saving, and the stored copy is
                    // the one that gets started.
                    mainActivity6.vpnProfile = mainActivity6.vpnManager.d(Build.MODEL);
                    MainActivity mainActivity7 = this.activity;
                    // A failure while saving or starting stops the attempt and shows the error.
                    g3.a_2.N0(mainActivity7.vpnProfile, mainActivity7.getBaseContext(), "", true);
                } catch (Exception e2) {
                    this.activity.runOnUiThread(new ConnectTask(this.activity, this.activity.getString(R.string.error_cant_connect), 0));
                }
                return;
            case 1:
                String str = message;
                Log.d("marshal_mainACtivity", "openvpn - state: " + str);
                if (str.equals("CONNECTED")) {
                    MainActivity activity2 = this.activity;
                    // isStopping stops the connected UI from being set up twice for repeated
                    // CONNECTED reports.
                    if (!activity2.isStopping && activity2.appSettings.isUserInMain()) {
                        this.activity.isStopping = true;
                        boolean serviceFlag = OpenVPNService.s;
                        MainActivity.updateConnectionTime(this.activity);
                        MainActivity.showConnectedState(this.activity);
                    }
                    if (this.activity.appSettings.getLastRecheckTime() > 0) {
                        this.activity.appSettings.setLastRecheckTime(0L);
                    }
                    // The first CONNECTED after start resets reconnect bookkeeping and marks
                    // status 2; later ones only clear a nonzero reconnect count.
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
                MainActivity activity3 = this.activity;
                String str2 = this.message;
                int i2 = MainActivity.stateNone;
                activity3.stopVpn();
                new Utils().showAlertDialog(this.activity, (LinearLayout) this.activity.findViewById(R.id.alertDialog), "error", this.activity.getString(R.string.alert_head_error), str2, new app.vpn.ActionClickListener(11, this));
                break;
        }
    }
}
