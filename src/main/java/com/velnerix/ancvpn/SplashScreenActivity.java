/*
 * Prepares the app on launch and picks the next screen. onCreate copies the geo data assets,
 * registers the stats receiver, matches the connection state to the device's current VPN and sets
 * the language. It runs the Utils.amigod and signing-certificate checks, loads the per-app list
 * and device id, then either opens MainActivity or calls checkNetworkAndProceed. That method needs
 * a connected Wi-Fi or mobile network before it posts a ProceedRunnable. Session prefs are
 * refilled here from persistent prefs, including device_id, username and expire_data.
 */
package com.velnerix.ancvpn;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.openconnect.core.OpenVpnService;

import com.velnerix.ancvpn.mapproto.MapVpnService;

import de.blinkt.openvpn.core.OpenVPNService;

import dev.dev7.lib.v2ray.services.V2rayVPNService;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class SplashScreenActivity extends base.BaseActivity {

    public static final int startupFlag = 0;
    public AppConfig appConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        stats.StatsReceiver mReceiver = stats.StatsRegistry.receiver;
        String basePath = helpers.ContextHelper.getAssetsPath(this);
        try {
            String[] assetNames = getAssets().list("");
            Objects.requireNonNull(assetNames);
            for (String assetName : assetNames) {
                // Matches by substring against the comma-joined list, so both geosite.dat and
                // geoip.dat are copied into the assets path. A failure in any copy stops the loop
                // and is only logged.
                if ("geosite.dat,geoip.dat".contains(assetName)) {
                    InputStream ais = getAssets().open(assetName);
                    helpers.ContextHelper.copyFile(
                            new File(basePath, assetName),
                            ais
                    );
                }
            }
        } catch (Exception e) {
            Log.e(helpers.ContextHelper.class.getSimpleName(), "copyAssets failed=>", e);
        }

        try {
            // Unregistering first keeps the receiver from being registered twice when the splash
            // screen runs again. The exception thrown when it was not registered is ignored.
            unregisterReceiver(mReceiver);
        } catch (Exception ignored) {

        }

        // Android 13 and later take the compat registration path, and older versions use the plain
        // registerReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            compat.ApiCompat.registerReceiverCompat(this, mReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT")
            );
        } else {
            registerReceiver(mReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"));
        }
        registerResultCallback(new callbacks.ResultCallback(5, this), new contracts.ResultContract());

        appConfig = AppConfig.getInstance(this);

        // A VPN is counted as up if it is connected or still connecting; a device that reports no
        // VPN network has none up.
        NetworkInfo vpnInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_VPN);
        boolean vpnConnected = vpnInfo != null && vpnInfo.isConnectedOrConnecting();
        // A VPN that is up but not run by one of the four services checked below leaves both the
        // connection state and the session prefs untouched.
        if (vpnConnected)
        {
            // a VPN is up: only treat it as ours if one of the app's VPN services is running
            boolean vpnServiceRunning = false;
            try {
                List<ActivityManager.RunningServiceInfo> runningServices = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                        .getRunningServices(Integer.MAX_VALUE);
                String openConnectService = OpenVpnService.class.getName();
                String openVpnService = OpenVPNService.class.getName();
                String v2rayService = V2rayVPNService.class.getName();
                String mapService = MapVpnService.class.getName();
                for (ActivityManager.RunningServiceInfo info : runningServices) {
                    String className = info.service.getClassName();
                    if (className.equals(openConnectService) || className.equals(openVpnService)
                            || className.equals(v2rayService) || className.equals(mapService)) {
                        vpnServiceRunning = true;
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
            if (vpnServiceRunning) {
                appConfig.setConnected(true);
                appConfig.setConnectionState(2);
            }
        }
        else
        {
            Log.d("acme_AppConfig", "resetData: ok");
            // With no VPN up, every session value from an earlier run is cleared before the steps
            // below write the needed ones again.
            appConfig.sessionPrefs.edit().clear().apply();
            appConfig.setConnected(false);
        }
        String savedDeviceId = appConfig.persistentPrefs.getString("DEVICE_ID", "");
        boolean isFaLocale = appConfig.persistentPrefs.getBoolean("locale_fa", false);
        // An empty DEVICE_ID marks the first launch, when the language choice is written to
        // persistent prefs. An English system language forces that choice to false.
        if (savedDeviceId.isEmpty())
        {
            if (getResources().getConfiguration().locale.getLanguage().equals("en"))
                isFaLocale = false;
            appConfig.persistentPrefs.edit().putBoolean("locale_fa", isFaLocale).apply();
        }
        appConfig.sessionPrefs.edit().putBoolean("language_fa", isFaLocale).apply();
        Utils.setLocale(this, isFaLocale);
        // When Utils.amigod returns 1 the launch ends in a RuntimeException on the main thread,
        // which goes to the application's default uncaught-exception handler.
        if ((Utils.amigod() == 1))
            throw new RuntimeException("working_r");
        ImageView splashLogo = findViewById(R.id.splash_logo);
        ProgressBar splashProgress = findViewById(R.id.progressBar);
        LinearLayout splashTextHolder = findViewById(R.id.splashTextHolder);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_1000);
        splashLogo.startAnimation(fadeInAnimation);
        splashTextHolder.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up_800));
        boolean valid = false;
        try {
            // Hashes the first signing certificate of the installed package and compares it with
            // the string returned by Utils.decode. A mismatch or a missing package leaves valid
            // false, and the launch then ends with a RuntimeException.
            String packageSha1 = Utils.hashBytes(
                    getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES)
                            .signatures[0].toByteArray());
            ArrayList savedPins= AppConfig.pinnedSignatures;
            if (Utils.decode(
                    "Gv08Cu4SNhLAngtthxoh4D6byBPIfbaKiRpoEih/31QfA9hqCXERjQuLF4DzDSW1VZqDw4iQwE13k+9wnXgaQskrXQX++dr9VD/j3nu9P7KXYya4JKNWSDvbm9EzHHFNPXfUOoVs/rRjwiUzkQlCew==")
                    .equals(packageSha1)) {
                valid = true;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        if (!valid)
            throw new RuntimeException("working_s");
        final Handler splashHandler = new Handler();
        splashHandler.postDelayed(new androidx.appcompat.widget.j_2(this, 9, splashProgress), 800);
        ArrayList arrayList = new ArrayList();
        try {
            // An unset or malformed per_apps value throws, and an empty list is stored. Duplicates
            // are dropped in first-seen order, so ["a","b","a"] gives a and b.
            JSONArray jSONArray = new JSONArray(appConfig.persistentPrefs.getString("per_apps", ""));
            for (int i = 0; i < jSONArray.length(); i++) {
                if (!arrayList.contains(jSONArray.get(i).toString())) {
                    arrayList.add(jSONArray.get(i).toString());
                }
            }
        } catch (JSONException unused) {
        }
        appConfig.setPerAppList(arrayList);

        // On first launch the device id is read from ANDROID_ID after Utils.onFirstLaunch and then
        // saved, so later launches reuse the stored value.
        if (savedDeviceId.isEmpty()) {
            Utils.onFirstLaunch(this, 0);
            savedDeviceId =
                    android.provider
                            .Settings.Secure.getString(getApplicationContext().
                            getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            appConfig.persistentPrefs.edit().putString("DEVICE_ID", savedDeviceId ).apply();
        }
        appConfig.sessionPrefs.edit().putString("device_id", savedDeviceId).apply();

        if (appConfig.isLoggedIn()) {
            // An expire time of 0 or below never counts as expired. A positive one in the past
            // sends a logged-in user through the network check instead of straight to
            // MainActivity.
            if (appConfig.getExpireTime()>0 && Utils.currentTime()>appConfig.getExpireTime())
                checkNetworkAndProceed(0);
            else {
                String savedExpireDate = appConfig.persistentPrefs.getString("EXPIRE_DATE", "");
                appConfig.sessionPrefs.edit().putString("expire_data", savedExpireDate).apply();
                openMainActivity();
            }
        } else {
            // Users who are not logged in get their saved credentials copied into the session
            // prefs before the network check.
            String savedUsername = appConfig.persistentPrefs.getString("USERNAME", "");
            String savedPassword = appConfig.persistentPrefs.getString("PASSWORD", "");
            appConfig.sessionPrefs.edit().putString("username", savedUsername).apply();
            appConfig.sessionPrefs.edit().putString("password", savedPassword).apply();
            appConfig.sessionPrefs.edit().putString("device_id", savedDeviceId).apply();
            checkNetworkAndProceed(0);
        }
    }

    public void openMainActivity() {
        Intent mainIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
        // Finishing after the start keeps the splash screen out of the back stack, and CLEAR_TOP
        // removes activities above an existing MainActivity.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
        finish();
    }

    public void checkNetworkAndProceed(int acOrIr) {
        boolean isWifi = false;
        boolean isMobile = false;
        try {
            // Only connected networks whose type name is WIFI or MOBILE count, so a VPN-only or
            // Ethernet link leads to the no-internet alert. An exception while scanning leads
            // there too.
            for (NetworkInfo networkInfo : ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
                if (networkInfo.getTypeName().equalsIgnoreCase("WIFI") && networkInfo.isConnected()) {
                    isWifi = true;
                }
                if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE") && networkInfo.isConnected()) {
                    isMobile = true;
                }
            }
        } catch (Exception unused) {
        }

        if (!isWifi && !isMobile) {
            new Utils().
                    showAlert(this,
                            findViewById(R.id.alertDialog),
                            "error",
                            getString(R.string.alert_head_error),
                            getString(R.string.alert_check_internet),
                            new listeners.IndexedListener(11, this));
            return;
        }
        // A zero delay still defers ProceedRunnable to a later pass of the main looper, so when
        // called from onCreate it runs after onCreate has returned.
        new Handler().postDelayed(new ProceedRunnable(this, acOrIr), 0);
    }
}
