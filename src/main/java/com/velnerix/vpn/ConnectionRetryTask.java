/*
 * Runs one of two follow-ups for the splash screen, chosen by action. The owner's payload is a
 * MessageRunnable whose target is the splash activity and whose value is the index of the server
 * just tried. Action 0 shows the locked-app error. Any other action tries the next host. Once the
 * hosts run out, it falls back to the encrypted LAST_DATA in app_config: if that decrypts to JSON,
 * the data is restored and the main screen opens; otherwise the no-internet alert appears.
 */
package com.velnerix.vpn;

import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velnerix.ancvpn.R;

import app.vpn.ActionClickListener;

import org.json.JSONObject;

public final class ConnectionRetryTask implements Runnable {

    /**
     * The casts below throw ClassCastException unless the payload is a MessageRunnable targeting a
     * SplashScreenActivity.
     */
    public final ActionClickListener owner;

    @Override
    public void run() {
        switch (this.action) {
            case 0: {
                Utils utils = new Utils();
                SplashScreenActivity activity = (SplashScreenActivity) ((MessageRunnable) this.owner.payload).target;
                LinearLayout alertContainer = (LinearLayout) activity.findViewById(R.id.alertDialog);
                MessageRunnable callback = (MessageRunnable) this.owner.payload;
                // Dismissing this alert passes control to an ActionClickListener with code 13 that
                // wraps this task.
                utils.showAlertDialog(activity, alertContainer,
                        "error",
                        ((SplashScreenActivity) callback.target).getString(R.string.alert_head_error),
                        ((SplashScreenActivity) callback.target).getString(R.string.app_locked),
                        new ActionClickListener(13, this));
                return;
            }
            default: {
                Toast.makeText((SplashScreenActivity) ((MessageRunnable) this.owner.payload).target, "Trying...", Toast.LENGTH_SHORT).show();
                MessageRunnable callback = (MessageRunnable) this.owner.payload;
                // With three hosts, value 1 gives 2, which is below 3, so host 2 is tried. Value 2
                // gives 3, which is not, so the cache fallback runs.
                int nextServer = callback.value + 1;
                SplashScreenActivity activity = (SplashScreenActivity) callback.target;
                if(AppConfig.serverHosts.size() > nextServer) {
                    activity.checkNetworkAndStart(nextServer);

                }else {
                    AppConfig appConfig = activity.appConfig;
                    JSONObject cachedData = null;
                    try {
                        // A missing value, or one that doesn't decrypt to JSON, throws inside the
                        // try and leaves cachedData null.
                        String lastData = Utils.aesDecrypt(AppConfig.getInstance(activity).configPrefs.getString("LAST_DATA", ""));
                        cachedData = new JSONObject(lastData);
                    } catch (Exception ignored) {}
                    if (cachedData != null) {
                        appConfig.setServerDataCache(cachedData);
                    }
                    SplashScreenActivity target = (SplashScreenActivity) callback.target;
                    JSONObject dataSright = null;
                    try {
                        // LAST_DATA is read and decrypted a second time. This result only decides
                        // whether the main screen opens.
                        String lastData = Utils.aesDecrypt(AppConfig.getInstance(target).configPrefs.getString("LAST_DATA", ""));
                        dataSright = new JSONObject(lastData);
                    } catch (Exception ignored) {}
                    // With cached data, expire_sec is set to 6 * 60 * 60 = 21600 seconds before
                    // the main screen opens.
                    if(dataSright != null) {
                        ((SplashScreenActivity) callback.target).appConfig.prefs.edit().putInt("expire_sec", 6 * 60 * 60).apply();
                        ((SplashScreenActivity) callback.target).openMainActivity();
                    }
                    else {
                        Log.d("marshal_SplashScreenActivity", "onFailure: " + "Trying: FH");
                        // No host answered and nothing is cached: the same alert as with no network.
                        new Utils().showAlertDialog(activity, (LinearLayout) activity.findViewById(R.id.alertDialog), "error", activity.getString(R.string.alert_head_error), activity.getString(R.string.alert_check_internet), new ActionClickListener(12, activity));
                    }
                }
                return;
            }
        }
    }

    public ConnectionRetryTask(ActionClickListener actionClickListener, int action) {
        this.action = action;
        this.owner = actionClickListener;
    }
    public final int action;

}
