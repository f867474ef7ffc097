/*
 * Receives the outcome of a server request and acts according to kind. index is the position in
 * AppConfig.serverHosts that the request used, so a failure can move on to index + 1. For a
 * successful login, the response is stored in preferences: expiry, credentials, reload time,
 * global message, the cached server data and the list of service names. The UI is then updated on
 * the main thread through LoginResultTask or UiRunnable.
 */
package com.velnerix.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginRequestCallback implements ResponseCallback {

    public final int index;
    public final Context context;
    /**
     * kind is 0 or 1, fixed by which constructor ran. Both constructors take two arguments, and
     * Java picks the LoginActivity one whenever the argument's static type is LoginActivity, so
     * only a plain Context reference gives kind 1.
     */
    public final int kind;

    @Override
    public final void onFailure(IOException e) {
        // A login failure posts LoginResultTask kind 3, whose default branch shows a toast and
        // retries the login on the next host.
        switch (kind) {
            case 0:{
                LoginActivity loginActivity = (LoginActivity) context;
                loginActivity.runOnUiThread(new LoginResultTask(this, 3));
                break;
            }

            default:{

                int hostsSize = AppConfig.serverHosts.size();
                int nextIndex = index + 1;
                // The next host is tried only while one exists. With 3 hosts and index 1,
                // nextIndex 2 is prompted; at index 2 nothing happens and the failure ends here.
                if (hostsSize > nextIndex) {
                    Utils.showServerPrompt(context, nextIndex);
                }
            }
        }
    }

    @Override
    public final void onSuccess(JSONObject jsonResult) {
        // Only kind 0 handles a response; for kind 1 a success does nothing.
        switch (kind) {
            case 0:{

                LoginActivity loginActivity = (LoginActivity) context;
                // The hide animation is posted before parsing, so the progress view goes away
                // whatever the parse outcome.
                loginActivity.runOnUiThread(new LoginResultTask(this, 0));

                try {
                    JSONObject userDetails = jsonResult.getJSONObject("User");
                    String loginStatus = userDetails.getString("Status");
                    // Only "OK" and "FirstUse" count as a login, and "FirstUse" skips the expiry
                    // fields, leaving any earlier stored expiry untouched. Any other status text
                    // goes to UiRunnable with 5.
                    if (loginStatus.equals("OK") || loginStatus.equals("FirstUse")) {
                        if (loginStatus.equals("OK")) {

                            // The expiry date is written under two keys in two preference stores.
                            // A missing ExpiryDate or ExpireSec throws JSONException and ends in
                            // LoginResultTask 2, and keys already written in this block stay
                            // written.
                            AppConfig.getInstance(loginActivity).configPrefs.edit().putString("EXPIRE_DATE", userDetails.getString("ExpiryDate")).apply();
                            AppConfig.getInstance(loginActivity).prefs.edit().putString("expire_data", userDetails.getString("ExpiryDate")).apply();
                            AppConfig.getInstance(loginActivity).prefs.edit().putInt("expire_sec", userDetails.getInt("ExpireSec")).apply();
                        }

                        AppConfig.getInstance(loginActivity).configPrefs.edit().putString("USERNAME", loginActivity.username).apply();
                        AppConfig.getInstance(loginActivity).configPrefs.edit().putString("PASSWORD", loginActivity.password).apply();

                        JSONObject settings = jsonResult.getJSONObject("Settings");
                        // "0" or a missing key clears the reload time; otherwise the seconds are
                        // added to now, so now 1000 with "300" stores 1300.
                        String reloadTimeStr = settings.optString("v2_reload_time", "0");
                        if (!reloadTimeStr.equals("0")) {
                            int reloadSeconds = Integer.valueOf(reloadTimeStr);
                            long currentTime = Utils.currentUnixTime();
                            long futureTime = currentTime + reloadSeconds;
                            AppConfig.getInstance(loginActivity).setReloadTime(futureTime);
                        } else {
                            AppConfig.getInstance(loginActivity).setReloadTime((long) 0);
                        }

                        String globalMessage = settings.optString("global_message", "");
                        AppConfig.getInstance(loginActivity).prefs.edit().putString("global_message", globalMessage).apply();
                        // The whole response is cached first, and Services is then read back from
                        // that cache; each key of Services becomes one entry of the stored array.
                        AppConfig.getInstance(loginActivity).setServerDataCache(jsonResult);

                        JSONObject services = AppConfig.getInstance(loginActivity).getServerDataCache().getJSONObject("Services");
                        Iterator<String> serviceKeys = services.keys();
                        ArrayList<String> serviceList = new ArrayList<>();
                        while (serviceKeys.hasNext()) {
                            serviceList.add(serviceKeys.next());
                        }

                        SharedPreferences.Editor editor = AppConfig.getInstance(loginActivity).configPrefs.edit();
                        JSONArray serviceArray = new JSONArray(serviceList);
                        // Stored as a JSON array string; for example, keys A and B give ["A","B"].
                        editor.putString("available_services", serviceArray.toString());
                        editor.apply();

                        loginActivity.runOnUiThread(new LoginResultTask(this, 1));

                    } else {
                        loginActivity.runOnUiThread(new UiRunnable(this, 5, loginStatus));
                    }
                } catch (JSONException e) {
                    // Reached when any required field in User, Settings or Services is missing or
                    // of the wrong type; unlike a network failure, this does not retry another
                    // host.
                    loginActivity.runOnUiThread(new LoginResultTask(this, 2));
                }
            }
        }
    }

    /**
     * Messages are ignored for both kinds.
     */
    @Override
    public final void onMessage(String errorMessage) {
    }

    public LoginRequestCallback(LoginActivity loginActivity, int attemptIndex) {
        this.kind = 0;
        this.context = loginActivity;
        this.index = attemptIndex;
    }

    public LoginRequestCallback(Context context, int index) {
        this.kind = 1;
        this.index = index;
        this.context = context;
    }
}
