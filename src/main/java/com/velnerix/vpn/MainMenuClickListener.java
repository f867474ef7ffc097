/*
 * One click listener class serves several controls on the main screen, with action choosing what a
 * click does. Action 0 stops the AccountChecker service, blanks the stored credentials, stops the
 * VPN and returns to LoginActivity. Action 1 opens the drawer, 2 and 3 open the service and server
 * choosers, 4 toggles the connection, 5 opens an IP lookup page, and any other value opens the
 * per-app screen. The screens are started for a result with request codes 123456, 123457 and 9999.
 */
package com.velnerix.vpn;

import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;

import com.velnerix.ancvpn.R;
import com.velnerix.vpn.perApp.PerAppActivity;

public final class MainMenuClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final int action;

    public MainMenuClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Intent intent;

        switch (action) {
            case 0: {
                intent = new Intent(activity, AccountChecker.class);
                // Both credential stores are blanked: configPrefs USERNAME and PASSWORD, which
                // LoginRequestCallback writes, and prefs username and password, which
                // LoginClickListener writes.
                activity.stopService(intent);
                activity.appSettings.configPrefs.edit().putString("USERNAME", "").putString("PASSWORD", "").apply();
                activity.appSettings.prefs.edit().putString("username", "").apply();
                activity.appSettings.prefs.edit().putString("password", "").apply();
                activity.stopVpn();

                intent = new Intent(activity, LoginActivity.class);
                // CLEAR_TOP removes any activities above an existing LoginActivity in the task,
                // and finish removes this activity, so pressing back does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                activity.finish();
                break;
            }

            case 1: {
                activity.drawerLayout.openDrawer(GravityCompat.START);
                break;
            }

            case 2: {
                // The service and server choosers open only while isStart is false; clicks made
                // while connected are ignored without feedback.
                if (!activity.appSettings.isStart()) {
                    int requestCode = 123456;
                    intent = new Intent(activity, ChooseService.class);
                    activity.startActivityForResult(intent, requestCode);
                    activity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                }
                break;
            }

            case 3: {
                if (!activity.appSettings.isStart()) {
                    int requestCode = 123457;
                    intent = new Intent(activity, ChooseServer.class);
                    activity.startActivityForResult(intent, requestCode);
                    activity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                }
                break;
            }

            // Acts as a toggle on isStart: when not started it connects; when started it clears
            // the reconnecting flag and then stops the VPN.
            case 4: {
                if (!activity.appSettings.isStart()) {
                    activity.startConnecting();
                    break;
                }

                activity.appSettings.setReconnecting(false);
                activity.stopVpn();
                break;
            }

            case 5: {
                // The whatsmyip preference, when set, replaces the default lookup page.
                String ipUrl = activity.appSettings.prefs.getString("whatsmyip", "https://whatismyipaddress.com");
                Utils.openUrl(activity, ipUrl);
                break;
            }

            // Covers every action above 5 and any negative value; unlike the choosers, the per-app
            // screen opens even while connected.
            default: {
                int requestCode = 9999;
                intent = new Intent(activity, PerAppActivity.class);
                activity.startActivityForResult(intent, requestCode);
                activity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                break;
            }
        }
    }
}
