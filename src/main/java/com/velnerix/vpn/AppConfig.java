/*
 * Holds the app's settings in two SharedPreferences stores: "AppPrefs" for the current session,
 * which resetData empties, and "app_config" for data kept across resets, such as the service list,
 * social links and saved server data. getInstance hands out one shared instance, and most
 * accessors read or write a single key with a fixed default. Static fields hold Base64 host
 * entries and templates. Utils passes them through aesDecrypt and fills the templates with the
 * host, user data, appVersion and expectedHash to build the login request and the server prompt.
 */
package com.velnerix.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppConfig {

    /**
     * Session store, emptied by resetData. Every getter here except getAvailableServices and
     * getSocialsLinks reads from it.
     */
    public final SharedPreferences prefs;
    /**
     * resetData leaves this store alone. It holds the service list, the social links and the
     * encrypted LAST_DATA that the retry path falls back on.
     */
    public final SharedPreferences configPrefs;
    /**
     * Both getInstance and the constructor set this, so constructing an AppConfig directly
     * replaces the shared instance.
     */
    public static AppConfig instance;
    public static ConnectionWatchdog watchdog;
    public static String updateUrl = "";

    /**
     * Synchronized so two threads can't both see null and build two instances. The application
     * context is kept so the instance doesn't hold on to an activity.
     */
    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            Log.d("marshal_AppConfig", "marshal_getInstance: new instance");
            instance = new AppConfig(context.getApplicationContext());
        }
        return instance;
    }


    /**
     * Each entry goes through Utils.aesDecrypt before use. The list index is the server number
     * that the splash screen and ConnectionRetryTask step through. Callers cast entries to String
     * because the list is raw.
     */
    public static final ArrayList serverHosts = new ArrayList<String>(Arrays.asList(
            "z5POjwlzSYF5RdINhf0UjxBRh5dgtu8vg8UwBpQ0vT8Qwbic1I19uvEqfgRk1xCD",
            "pgZy6GTO2YmRozGwDzjjffY7tKHMCso6nCENXhuietVssfznwiVPeR9MZCMYma73",
            "XoKJgi38U2Ty7mL7vwuiY04Tdg3vqk7sHWbtnwCcMp7A/S7HWfXnHDqwWIgg+Yfv"));

    public static final ArrayList encryptedPayloads = new ArrayList<String>(Arrays.asList(
            "YleqcFyswYkMJyAOXseY7Hw1Fyk23nFbTz7EZNKkNKCoJpaY92XaS1O9LOf3vbHZ",
            "TlGZZcDvQr/vL2hx0Cidn9dZDtBfqn5TtE0e9Vh6pdaco+ivWsk6uMCvHvWsKNSd",
            "mhu44oKe3+uD/T86fOg0yFIgOclH4VdRKWuM19fsBxAp8zG7Mp1IBEqQRFr7YDQJsmErHSe8+Dbzigl3T6l2nQ==",
            "vDdDdfHD1mHv5GewVaOhs99/Jekz+09F2hIEIulOBcmOddg13HyaeXAlL+xhGCI1",
            "9LCEHMbmLU4g38oEoNzfoxI7EAPo/PArLrGcJ9lQ2hJvW3tOfkuuG4WhL5g0MKUy",
            "gXVkOAK64oOGTW6i6XNmbKD8Pg3ZpI/SPkafxKpnEKO1UAY13HCAoHnDvrzm8q4Z",
            "A/4cJV2F45a+A2yCBhBaXUH9uRoZSGuCC3s2cCYY/ECum48m/EzwD0aAJSk/XASph2ZdoVVn132GALvdR+19LQ==")
    );

    /**
     * After Utils.aesDecrypt this is a String.format pattern. buildLoginPayload fills it with
     * seven arguments in fixed order: host, username, password, device id, expectedHash,
     * appVersion, device info.
     */
    public static final String requestTemplate = "6DQbIA0aC/+ha/dcgLuRXqUT6zmEEYD11ypEdczayaxqHStBFE475YrFkW3Z3okFYJ8yhyjjtsamZaN4qsHfYX7fnI/wPV3md+kn191QjHRLpcD6c6oQ4QoxJHvdlpZgspX1dIoejWkSxb5gs8MVq+nSO2bANYOX3gGy4Y2nPjanXP/ceocmiYe8manJkrzyZBxAkyZD0vsSaIwtN+cJiI5Mhl0PRFm83s+rK345UTvNw5Bh2goaXsXqRsbEyUsIl2xWCB9MNXsWVGjysXFV0EPTxUdNEpw+EWNnqdLRLas=";
    /**
     * Decrypted the same way. showServerPrompt formats it with two arguments: the decrypted host,
     * then expectedHash.
     */
    public static final String dialogTemplate = "VI4Qwbr3Rc0+gh1qhJRXAm17YWy5lfBwIVJmP/O6VV0O9OeuRtxTggtD8GBCbYhlid6fWg1aq0b9MiC0UEe9CoOFtRtX587cmUD+KI+HjYsP1mKKi98WBMw3oKgyIIUu2KdswbizURXu16vQIcD3McuS+AMxEajvi//sdfocYLLD4wLz2dGuObZheWjNB9GX";
    public static String updateFileHash;

    /**
     * 64 hex characters, the length sha256Hex produces. Passed as a format argument to both
     * templates.
     */
    public static final String expectedHash = "67be3896ce9709ef875c87a409167814dee0e393ca0a52b5fc703f548d47a97a";
    public static final String appVersion = "2.9.3";


    public AppConfig(Context context) {
        instance = this;
        prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        configPrefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    public String getUsername() {
        return prefs.getString("username", "");
    }

    public boolean isStart() {
        return prefs.getBoolean("is_start", false);
    }

    public boolean isUserInMain() {
        return prefs.getBoolean("user_in_main", false);
    }

    // With no VPN up the session store starts empty; the splash copies the saved account back
    // from app_config, and the main screen its settings.
    public void resetData() {
        // apply() writes to disk in the background, but later reads through this instance already
        // see the empty store.
        prefs.edit().clear().apply();
    }

    public void setStart(boolean start) {
        prefs.edit().putBoolean("is_start", start).apply();
    }

    /**
     * Unix seconds. 0 means no reload is scheduled, and startKillerIfDue treats it as unset.
     */
    public long getReloadTime() {
        return prefs.getLong("reload_time", 0L);
    }

    public void setReloadTime(long time) {
        prefs.edit().putLong("reload_time", time).apply();
    }




    public void setTimeHolder(long time) {
        prefs.edit().putLong("time_holder", time).apply();
    }

    public void setUserInMain(boolean inMain) {
        prefs.edit().putBoolean("user_in_main", inMain).apply();
    }

    public void setConnectionStatus(int status) {
        prefs.edit().putInt("connection_status", status).apply();
    }




    public boolean isLanguageFa() {
        return prefs.getBoolean("language_fa", false);
    }


    public int getLastReconnectCount() {
        return prefs.getInt("last_reconnect_count", 0);
    }

    public void setLastReconnectCount(int count) {
        prefs.edit().putInt("last_reconnect_count", count).apply();
    }

    public long getLastRecheckTime() {
        return prefs.getLong("last_recheck_time", 0);
    }

    public void setLastRecheckTime(long time) {
        prefs.edit().putLong("last_recheck_time", time).apply();
    }

    public void setReconnecting(boolean reconnecting) {
        prefs.edit().putBoolean("is_reconnecting", reconnecting).apply();
    }

    /**
     * Never returns null. A missing key yields the default "{}", and corrupt stored JSON yields a
     * fresh empty object.
     */
    public JSONObject getServerDataCache() {
        try {
            String cache = prefs.getString("server_data_cache", "{}");
            return new JSONObject(cache);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public void setServerDataCache(JSONObject data) {
        prefs.edit().putString("server_data_cache", data.toString()).apply();
    }

    public boolean isConfigPerApp() {
        return prefs.getBoolean("config_per_app", false);
    }

    /**
     * Gson needs StringListTypeToken to keep the String element type. With nothing stored, "[]"
     * gives an empty list.
     */
    public ArrayList getDisallowedApps() {
        String json = prefs.getString("disallowed_apps", "[]");
        Type listType = new StringListTypeToken().getType();
        Gson gson = new Gson();
        return (ArrayList) gson.fromJson(json, listType);
    }

    public void setDisallowedApps(ArrayList apps) {
        prefs.edit().putString("disallowed_apps", new Gson().toJson(apps)).apply();
    }

    /**
     * Read from configPrefs so the list survives resetData; with no stored value the five-name
     * default applies. A parse error is swallowed, and whatever items were added before it come
     * back, so the list may be empty but is not null.
     */
    public ArrayList getAvailableServices() {
        String json = configPrefs.getString("available_services", "[\"Cisco\", \"P2P\", \"MAP\", \"OpenVpn\", \"Static IP\"]");
        ArrayList list = new ArrayList();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
        }
        return list;
    }

    /**
     * Returns null, not an empty string, when nothing is stored, so callers must null-check.
     */
    public String getCurrentService() {
        return prefs.getString("current_service", null);
    }

    /**
     * Each JSON key maps to its string value. Bad JSON is swallowed and yields the pairs read so
     * far, possibly none.
     */
    public HashMap getSocialsLinks() {
        String json = configPrefs.getString("socials_links", "{}");
        HashMap map = new HashMap();
        try {
            JSONObject linksJson = new JSONObject(json);
            Iterator<String> keys = linksJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, linksJson.getString(key));
            }
        } catch (JSONException e) {
        }
        return map;
    }
}
