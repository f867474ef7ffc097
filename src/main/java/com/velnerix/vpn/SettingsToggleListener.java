/*
 * Reacts to settings switches on MainActivity, with mode picking the setting. Each branch writes
 * the new value to both preference stores under different keys and then acts on it. The default
 * branch stores the kill switch and opens the system VPN settings. Mode 0 applies the language and
 * recreates the screen. Mode 1 toggles auto-connect, starting the checker or stopping the watchdog
 * thread.
 */
package com.velnerix.vpn;

import android.content.Intent;
import android.widget.CompoundButton;

public final class SettingsToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final MainActivity activity;
    public final int mode;

    public SettingsToggleListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (mode) {
            default:
                activity.appSettings.configPrefs.edit().putBoolean("kill_switch", isChecked).apply();
                activity.appSettings.prefs.edit().putBoolean("config_kill_switch", isChecked).apply();
                // The system VPN settings screen opens whether the switch was turned on or off.
                activity.startActivity(new Intent("android.settings.VPN_SETTINGS"));
                break;
            case 0:
                activity.appSettings.prefs.edit().putBoolean("language_fa", isChecked).apply();
                activity.appSettings.configPrefs.edit().putBoolean("locale_fa", isChecked).apply();
                Utils.setAppLanguage(activity, isChecked);
                // recreate rebuilds the screen so that its views pick up the new language.
                activity.recreate();
                break;
            case 1:
                activity.appSettings.configPrefs.edit().putBoolean("auto_connect", isChecked).apply();
                activity.appSettings.prefs.edit().putBoolean("config_auto_connect", isChecked).apply();
                if (isChecked) {
                    activity.appSettings.setUserInMain(true);
                    // The checker starts only if start is already marked; otherwise only the
                    // user-in-main flag is set.
                    if (activity.appSettings.isStart())
                        activity.startAutoConnectChecker();
                    break;
                } else {
                    // Turning it off interrupts the shared watchdog thread and clears the static
                    // reference; with no watchdog, nothing happens.
                    Thread thread = AppConfig.watchdog;
                    if (thread != null) {
                        thread.interrupt();
                        AppConfig.watchdog = null;
                        break;
                    }
                }
                break;
        }
    }

}
