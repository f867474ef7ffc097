/*
 * Acts as one multi-purpose callback whose behavior depends on which constructor built it and what
 * sits in payload. It can forward OkHttp results to a ResponseCallback, filter the server list on
 * search text, build Gson objects through a no-argument Constructor, act on the splash screen's
 * account response, and pass the V2Ray core's tunnel callbacks to the service held by a
 * CoreController. Each interface method casts payload to the one type it needs, so an instance
 * only works for the methods that match what it was given. The splash path saves account, settings
 * and service data into AppConfig preferences before choosing the next screen.
 */
package app.vpn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.velnerix.ancvpn.R;
import com.velnerix.vpn.AppConfig;
import com.velnerix.vpn.Callback;
import com.velnerix.vpn.ChooseServer;
import com.velnerix.vpn.ConnectionRetryTask;
import com.velnerix.vpn.LoginActivity;
import com.velnerix.vpn.MessageRunnable;
import com.velnerix.vpn.ResponseCallback;
import com.velnerix.vpn.ServerItem;
import com.velnerix.vpn.ServerListAdapter;
import com.velnerix.vpn.SplashScreenActivity;
import com.velnerix.vpn.Utils;
import com.velnerix.vpn.updater.UpdateActivity;

import dev.dev7.lib.v2ray.CoreController;
import com.google.gson.internal.ObjectConstructor;
import dev.dev7.lib.v2ray.CoreState;
import com.google.gson.internal.reflect.ReflectionHelper;

import dev.dev7.lib.v2ray.services.V2rayVPNService;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import libv2ray.V2RayVPNServiceSupportsSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActionClickListener implements ObjectConstructor, SearchView.OnQueryTextListener, okhttp3.Callback, Callback, ResponseCallback, V2RayVPNServiceSupportsSet {
    /**
     * Read by onComplete and toString to pick a branch; the Swipe and Field constructors set 1 and
     * 2, and other values come from the two-argument constructor.
     */
    public int kind;
    /**
     * Each callback casts this to the type it expects, so a wrong type fails with
     * ClassCastException on first use; it stays null after the SwipeDismissBehavior constructor.
     */
    public Object payload;

    public ActionClickListener(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Configures the given behavior in place instead of storing it, leaving payload null.
     */
    public ActionClickListener(SwipeDismissBehavior swipeDismissBehavior) {
        this.kind = 1;
        // Each value is clamped into 0..1, so 0.1 and 0.6 pass through unchanged as the start and
        // end fade distances.
        swipeDismissBehavior.setStartAlphaSwipeDistance(Math.min(Math.max(0.0F, 0.1F), 1.0F));
        swipeDismissBehavior.setEndAlphaSwipeDistance(Math.min(Math.max(0.0F, 0.6F), 1.0F));
        swipeDismissBehavior.setSwipeDirection(0);
    }

    /**
     * A null field is rejected here, before it can be stored; toString under kind 2 then returns
     * the field's own description.
     */
    public ActionClickListener(Field field) {
        this.kind = 2;
        Objects.requireNonNull(field);
        this.payload = field;
    }

    @Override
    public final void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
        int code = response.code();
        boolean successful;
        // Only 2xx codes count as success: 204 goes on to read the body, while 304 or 500 go to
        // onFailure with the response text in the message.
        if (200 <= code && code < 300) {
            successful = true;
        } else {
            successful = false;
        }
        ResponseCallback responseCallback = (ResponseCallback) this.payload;
        if (!successful) {
            responseCallback.onFailure(new IOException("Unexpected code " + response));
            return;
        }
        // The whole body is read into one string and passed to onMessage of the ResponseCallback
        // held in payload.
        String text = response.body().string();
        responseCallback.onMessage(text);
    }

    @Override
    public final boolean onQueryTextChange(String query) {
        // Matching is a case-insensitive substring test on the server name, so an empty query
        // matches every server and clearing the search restores the full list.
        ChooseServer chooseServer = (ChooseServer) this.payload;
        ArrayList matches = new ArrayList();
        Iterator it = chooseServer.serverList.iterator();
        while (it.hasNext()) {
            ServerItem serverItem = (ServerItem) it.next();
            if (serverItem.name.toLowerCase().contains(query.toLowerCase())) {
                matches.add(serverItem);
            }
        }
        // the "not found" view is shown only when nothing matches
        int visibility = View.GONE;
        if (matches.isEmpty()) {
            visibility = View.VISIBLE;
        }
        chooseServer.notFoundView.setVisibility(visibility);
        ServerListAdapter serverListAdapter = chooseServer.adapter;
        // The adapter gets a fresh list each time while serverList is never changed, so every
        // query filters from the complete set rather than from the previous result.
        serverListAdapter.items = matches;
        serverListAdapter.notifyDataSetChanged();
        // Returning false leaves the SearchView's own handling of the change in place.
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        // Submitting adds nothing, since the list was already filtered on each text change.
        return false;
    }

    @Override
    public final void onFailure(okhttp3.Call call, IOException exception) {
        ((ResponseCallback) this.payload).onFailure(exception);
    }

    @Override
    public final Object construct() {
        // InvocationTargetException is unwrapped so the RuntimeException's cause is what the
        // constructor itself threw; the other two failures keep their own exception as cause.
        Constructor constructor = (Constructor) this.payload;
        try {
            return constructor.newInstance(new Object[0]);
        } catch (InstantiationException e) {
            throw new RuntimeException("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args", e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.11.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e);
        }
    }

    @Override
    public final void onComplete() {
        int kind = this.kind;
        Object target = this.payload;
        // Kinds 8 to 11 finish with no effect.
        switch (kind) {
            case 8:
            case 9:
            case 10:
            case 11:
                break;
            // Kind 12 holds the splash activity directly; every activity in its task is finished,
            // then the process exits.
            case 12:
                SplashScreenActivity splashScreenActivity = (SplashScreenActivity) target;
                splashScreenActivity.finishAffinity();
                System.exit(0);
                break;
            // Any other kind expects a ConnectionRetryTask whose owner's payload is a
            // MessageRunnable targeting the splash activity, which is then closed the same way.
            default:
                SplashScreenActivity ownerActivity = (SplashScreenActivity) ((MessageRunnable) ((ConnectionRetryTask) target).owner.payload).target;
                ownerActivity.finishAffinity();
                System.exit(0);
                return;
        }
    }

    @Override
    public final void onFailure(IOException exception) {
        // A failed request posts a ConnectionRetryTask built with this listener and 1 to the UI
        // thread; payload must be the MessageRunnable whose target is the splash activity.
        Log.d("marshal_SplashScreenActivity", "onFailure: " + exception);
        ((SplashScreenActivity) ((MessageRunnable) this.payload).target).runOnUiThread(new ConnectionRetryTask(this, 1));
    }

    @Override
    public final void onMessage(String message) {
    }

    @Override
    public final void onSuccess(JSONObject response) {
        // Expects User and Settings objects; a missing required key throws JSONException, which is
        // only logged, so no screen change happens.
        MessageRunnable messageRunnable = (MessageRunnable) this.payload;
        try {
            JSONObject user = response.getJSONObject("User");
            String status = user.getString("Status");
            JSONObject settings = response.getJSONObject("Settings");
            // All six link settings are required and are saved together as one JSON string under
            // socials_links.
            HashMap socials = new HashMap();
            socials.put("website", settings.getString("v2_website"));
            socials.put("telegram", settings.getString("v2_telegram"));
            socials.put("instagram", settings.getString("v2_instagram"));
            socials.put("youtube", settings.getString("v2_youtube"));
            socials.put("buy_account", settings.getString("v2_buy_account"));
            socials.put("forget_password", settings.getString("v2_forget_password"));
            SharedPreferences.Editor socialsEditor = ((SplashScreenActivity) messageRunnable.target).appConfig.configPrefs.edit();
            socialsEditor.putString("socials_links", new JSONObject(socials).toString());
            socialsEditor.apply();
            AppConfig appConfig = ((SplashScreenActivity) messageRunnable.target).appConfig;
            // These optional settings fall back to defaults: the IP lookup address, a reload time
            // of "0" and an empty global message.
            String whatIsMyIp = settings.optString("WhatIsMyIP", "https://whatismyipaddress.com");
            SharedPreferences.Editor ipEditor = appConfig.prefs.edit();
            ipEditor.putString("whatsmyip", whatIsMyIp);
            ipEditor.apply();
            String reloadTime = settings.optString("v2_reload_time", "0");
            AppConfig messageConfig = ((SplashScreenActivity) messageRunnable.target).appConfig;
            String globalMessage = settings.optString("global_message", "");
            SharedPreferences.Editor messageEditor = messageConfig.prefs.edit();
            messageEditor.putString("global_message", globalMessage);
            messageEditor.apply();
            // OK and FirstUse both continue to the main screen; only OK stores expiry data, so a
            // FirstUse account keeps whatever expiry values were saved earlier.
            if (status.equals("OK") || status.equals("FirstUse")) {
                if (status.equals("OK")) {
                    AppConfig expiryConfig = ((SplashScreenActivity) ((MessageRunnable) messageRunnable).target).appConfig;
                    String expiryDate = user.getString("ExpiryDate");
                    SharedPreferences.Editor expiryDateEditor = expiryConfig.prefs.edit();
                    expiryDateEditor.putString("expire_data", expiryDate);
                    expiryDateEditor.apply();
                    AppConfig expireSecConfig = ((SplashScreenActivity) ((MessageRunnable) messageRunnable).target).appConfig;
                    int expireSec = user.getInt("ExpireSec");
                    SharedPreferences.Editor expireSecEditor = expireSecConfig.prefs.edit();
                    expireSecEditor.putInt("expire_sec", expireSec);
                    expireSecEditor.apply();
                    Log.d("marshal_SplashScreenActivity", "onResponse: " + user.getInt("ExpireSec"));
                }
                ((SplashScreenActivity) messageRunnable.target).appConfig.setServerDataCache(response);
                Iterator<String> keys = AppConfig.getInstance((SplashScreenActivity) messageRunnable.target).getServerDataCache().getJSONObject("Services").keys();
                // Collects the key names of the Services object and saves them as a JSON array
                // under available_services.
                ArrayList services = new ArrayList();
                while (keys.hasNext()) {
                    services.add(keys.next());
                }
                SharedPreferences.Editor servicesEditor = ((SplashScreenActivity) messageRunnable.target).appConfig.configPrefs.edit();
                servicesEditor.putString("available_services", new JSONArray(services).toString());
                servicesEditor.apply();
                Log.d("marshal_SplashScreenActivity", "onResponse: " + ((SplashScreenActivity) messageRunnable.target).appConfig.getAvailableServices());
                // A nonzero reload time is added to Utils.currentUnixTime(): "3600" at time 1000
                // stores 4600, while "0" stores 0; a non-numeric value makes parseInt throw
                // NumberFormatException, which the JSONException handler does not catch.
                if (!reloadTime.equals("0")) {
                    ((SplashScreenActivity) messageRunnable.target).appConfig.setReloadTime(Utils.currentUnixTime() + Integer.parseInt(reloadTime));
                } else {
                    ((SplashScreenActivity) messageRunnable.target).appConfig.setReloadTime(0L);
                }
            } else if (status.equals("app_locked")) {
                ((SplashScreenActivity) messageRunnable.target).runOnUiThread(new ConnectionRetryTask(this, 0));
                // Returns before openMainActivity and leaves the next step to a
                // ConnectionRetryTask built with 0 on the UI thread.
                return;
            } else if (status.equals("update")) {
                // The update address and hash go into static AppConfig fields, and the hash is
                // also saved in configPrefs.
                AppConfig.updateUrl = settings.getString("v2_update_url");
                AppConfig.updateFileHash = settings.getString("v2_update_hash");
                SharedPreferences.Editor hashEditor = ((SplashScreenActivity) messageRunnable.target).appConfig.configPrefs.edit();
                hashEditor.putString("update_file_hash", AppConfig.updateFileHash);
                hashEditor.apply();
                SplashScreenActivity updateHost = (SplashScreenActivity) messageRunnable.target;
                Intent intent = new Intent(updateHost, UpdateActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                updateHost.startActivity(intent);
                updateHost.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                // Finishing the splash screen after starting the next one keeps Back from
                // returning to it.
                updateHost.finish();
                return;
            } else if (status.equals("Expired") || status.equals("Locked") || status.equals("Wrong")) {
                Utils.startKillerIfDue((SplashScreenActivity) ((MessageRunnable) messageRunnable).target);
                SplashScreenActivity loginHost = (SplashScreenActivity) ((MessageRunnable) messageRunnable).target;
                Intent intent = new Intent(loginHost, LoginActivity.class);
                intent.addFlags(67108864);
                loginHost.startActivity(intent);
                loginHost.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                loginHost.finish();
                return;
            }
            // Reached for OK, FirstUse and any status not named above, since only the other
            // branches return early.
            SplashScreenActivity splashScreenActivity = (SplashScreenActivity) messageRunnable.target;
            splashScreenActivity.openMainActivity();
        } catch (JSONException e) {
            Log.e("marshal_SplashScreenActivity", "JSONException: " + e.toString());
        }
    }

    @Override
    public final boolean protect(long socket) {
        // With no service attached, true is reported; otherwise the long socket handle is narrowed
        // to int for the service's protect call.
        if (((CoreController) this.payload).service != null) {
            return ((V2rayVPNService) ((CoreController) this.payload).service).protect((int) socket);
        }
        return true;
    }

    @Override
    public final String toString() {
        // Only kind 2 holds a Field; every other kind uses Object's default text.
        switch (this.kind) {
            case 2:
                return ((Field) this.payload).toString();
            default:
                return super.toString();
        }
    }

    @Override
    public final long setup(String config) {
        // Returns 0 both with no service and on success; only an exception from setupTunnel gives
        // -1, and the state has already been set to RUNNING by then.
        if (((CoreController) this.payload).service == null) {
            return 0;
        }
        try {
            ((CoreController) this.payload).state = CoreState.RUNNING;
            ((V2rayVPNService) ((CoreController) this.payload).service).setupTunnel();
            return 0;
        } catch (Exception e) {
            Log.d(CoreController.class.getSimpleName(), "setupFailed => ", e);
            return -1;
        }
    }

    @Override
    public final long shutdown() {
        try {
            // The service reference is cleared only after its shutdown returns normally; if that
            // throws, the reference is kept and -1 is returned, as when no service exists.
            if (((CoreController) this.payload).service == null) {
                Log.d(CoreController.class.getSimpleName(), "shutdown => can`t find initialed service.");
                return -1;
            }
            ((V2rayVPNService) ((CoreController) this.payload).service).shutdown();
            ((CoreController) this.payload).service = null;
            return 0;
        } catch (Exception e) {
            Log.d(CoreController.class.getSimpleName(), "shutdown =>", e);
            return -1;
        }
    }

    @Override
    public final long onEmitStatus(long level, String status) {
        // Status messages from the core are ignored and 0 is returned.
        return 0;
    }

    @Override
    public final long prepare() {
        // Returns 0 without doing any preparation.
        return 0;
    }
}
