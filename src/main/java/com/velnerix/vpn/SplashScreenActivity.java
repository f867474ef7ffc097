/*
 * Runs first at launch and decides which screen comes next. It copies the geo data assets,
 * registers the V2Ray statistics receiver again, restores the connection state from any live VPN,
 * settles the language and device id, loads the per-app list and checks the app's signing
 * certificate. A saved running connection opens MainActivity unless its reload time has passed.
 * Otherwise checkNetworkAndStart looks for a connected Wi-Fi or mobile network and either shows an
 * error dialog or posts a MessageRunnable.
 */
package com.velnerix.vpn;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.openconnect.core.OpenVpnService;

import com.velnerix.ancvpn.R;
import com.velnerix.vpn.mapproto.MapVpnService;

import de.blinkt.openvpn.core.OpenVPNService;

import dev.dev7.lib.v2ray.services.V2rayVPNService;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.tasks.DelayedRunnable;
import app.vpn.ActionClickListener;
import callbacks.ActivityCallback;
import notification.NotificationHelper;
import ui.ClickListener;
import util.AppUtils;
import dev.dev7.lib.v2ray.ReceiverHolder;
import dev.dev7.lib.v2ray.StatsReceiver;

public class SplashScreenActivity extends AppCompatActivity {

    public static final int DEFAULT_VALUE = 0;
    public Button killProcessButton;
    public AppConfig appConfig;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        killProcessButton = findViewById(R.id.killProcess);
        killProcessButton.setOnClickListener(new ClickListener(4, this));

        StatsReceiver statsReceiver = ReceiverHolder.receiver;

        // Copy the geo data files from the assets
        String assetsPath = AppUtils.getUserAssetsPath(this);
        try {
            String[] assetNames = getAssets().list("");
            // A null asset listing throws here and lands in the catch, which skips the whole copy.
            Objects.requireNonNull(assetNames);
            for (String assetName : assetNames) {
                // Names are matched as substrings of the joined list, so geoip.dat and geosite.dat
                // are both copied on every launch.
                if ("geosite.dat,geoip.dat".contains(assetName)) {
                    InputStream stream = getAssets().open(assetName);
                    AppUtils.copyFile(new File(assetsPath, assetName), stream);
                }
            }
        } catch (Exception e) {
            Log.e(AppUtils.class.getSimpleName(), "copyAssets failed=>", e);
        }

        try {
            // Unregistering first keeps the shared receiver from being registered twice when the
            // splash is created again; the exception thrown when it was not registered is ignored.
            unregisterReceiver(statsReceiver);
        } catch (Exception ignored) {
        }


        // Android 13 and later register through NotificationHelper; earlier versions use the plain
        // registerReceiver call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationHelper.registerReceiver(this, statsReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"));

        } else {

            this.registerReceiver(statsReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"));
        }

        ActivityResultContracts.StartActivityForResult crashResultHolder = new ActivityResultContracts.StartActivityForResult();
        // Registered in onCreate because activity result callbacks must be registered before the
        // activity is started.
        registerForActivityResult(crashResultHolder, new ActivityCallback(5, this));


        appConfig = AppConfig.getInstance(SplashScreenActivity.this);

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // An active VPN is taken as a connection still running; without one, or on a device that
        // reports no VPN network, the stored connection state is reset.
        NetworkInfo vpnInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        if (vpnInfo != null && vpnInfo.isConnectedOrConnecting()) {

            Boolean vpnServiceRunning = false;

            try {
                ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                // The connection counts as this app's only if one of the four listed service
                // classes is running; a VPN with none of them running leaves the stored state
                // untouched.
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

                    String className = service.service.getClassName();

                    if (className.equals(OpenVpnService.class.getName()) || className.equals(OpenVPNService.class.getName()) ||  className.equals(V2rayVPNService.class.getName()) ||  className.equals(MapVpnService.class.getName())) {
                        vpnServiceRunning = true;
                        break;
                    }

                }

            } catch (Exception ignored) {}

            if (vpnServiceRunning) {
                appConfig.setStart(true);
                appConfig.setConnectionStatus(2);
            }


        } else {

            // Stored data is cleared before the connection is marked as not started.
            appConfig.resetData();
            appConfig.setStart(false);

        }

        String deviceId = appConfig.configPrefs.getString("DEVICE_ID" , "");
        boolean isLanguageFa = appConfig.configPrefs.getBoolean("locale_fa" , false);

        // On first run only, the stored Farsi flag is written back, forced to false when the
        // system language is English; later runs keep whatever locale_fa holds.
        if (deviceId.isEmpty()) {
            if (getResources().getConfiguration().locale.getLanguage().equals("en")) {
                isLanguageFa = false;
            }
            appConfig.configPrefs.edit().putBoolean("locale_fa", isLanguageFa).apply();
        }

        // Copied into the second preference store under a different key before the language is
        // applied.
        appConfig.prefs.edit().putBoolean("language_fa", isLanguageFa).apply();
        Utils.setAppLanguage(this, isLanguageFa);

        // A result of 1 stops startup by throwing, which reaches the application's
        // uncaught-exception handler and its crash report.
        if (Utils.amigod() == 1) {
            throw new RuntimeException("working_r");
        }

        ImageView imageView = findViewById(R.id.splash_logo);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        LinearLayout linearLayout = findViewById(R.id.splashTextHolder);

        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_1000);
        imageView.startAnimation(fadeIn);

        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up_800);
        linearLayout.startAnimation(slideUp);



        // Verify the signing certificate of the installed package
        boolean x = false;
        try {
            // Takes the first signing certificate, hashes it to SHA-256 hex, and compares the hash
            // with the string Utils.aesDecrypt returns for the stored constant.
            Signature sig = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
            byte[] sigBytes;
            sigBytes = sig.toByteArray();
            String sha256Str = Utils.sha256Hex(sigBytes);
            x = Utils.aesDecrypt("Gv08Cu4SNhLAngtthxoh4D6byBPIfbaKiRpoEih/31QfA9hqCXERjQuLF4DzDSW1VZqDw4iQwE13k+9wnXgaQskrXQX++dr9VD/j3nu9P7KXYya4JKNWSDvbm9EzHHFNPXfUOoVs/rRjwiUzkQlCew==").equals(sha256Str);

        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // A mismatch, or a package that cannot be found, leaves x false, and startup stops by
        // throwing.
        if (!x) {
            throw new RuntimeException("working_s");
        }


        // Both runnables are posted before the branch below, so they are queued even when the
        // activity then finishes at once.
        new Handler().postDelayed(new DelayedRunnable(20,this),5000);

        new Handler().postDelayed(new UiRunnable(this,9,progressBar),800);

        ArrayList listdata = new ArrayList();
        JSONArray jArray = null;
        try {

            // per_apps holds a JSON array; repeats are dropped in first-seen order, so
            // ["a","a","b"] yields [a, b], and unparsable text is caught so an empty list is
            // applied.
            String sourceInput = appConfig.configPrefs.getString("per_apps" , "");
            jArray = new JSONArray(sourceInput);

            for (int i=0; i < jArray.length(); i++) {
                if (!listdata.contains(jArray.get(i).toString())) {
                    listdata.add(jArray.get(i).toString());
                }

            }
        } catch (JSONException ignored) {
        }

        appConfig.setDisallowedApps(listdata);

        // A first run, seen as no stored DEVICE_ID, shows the server prompt and stores the
        // ANDROID_ID, so later launches skip this step.
        if (deviceId.isEmpty()) {

            Utils.showServerPrompt(this, 0);

            deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            appConfig.configPrefs.edit().putString("DEVICE_ID", deviceId).apply();
        }

        appConfig.prefs.edit().putString("device_id", deviceId).apply();


        if (appConfig.isStart()) {

            // A passed reload time forces a fresh start: with a stored reload time of 1000 and a
            // current Unix time of 1001, the saved connection is not reused and the network check
            // runs; a reload time of 0 or less disables this check.
            if (appConfig.getReloadTime() > 0 && Utils.currentUnixTime() > appConfig.getReloadTime()) {
                checkNetworkAndStart(0);
                return;
            }

            AppConfig xax = appConfig;
            String expire_date = xax.configPrefs.getString("EXPIRE_DATE", "");
            // The stored expiry is copied into the other store as expire_data before MainActivity
            // opens.
            xax.prefs.edit().putString("expire_data", expire_date).apply();
            openMainActivity();

        } else {

            String username = appConfig.configPrefs.getString("USERNAME", "");
            String password = appConfig.configPrefs.getString("PASSWORD", "");
            // When no connection is started, the saved credentials and device id are copied into
            // the second store before the network check.
            appConfig.prefs.edit().putString("username", username).apply();
            appConfig.prefs.edit().putString("password", password).apply();
            appConfig.prefs.edit().putString("device_id", deviceId).apply();
            checkNetworkAndStart(0);
        }



    }

    public final void openMainActivity() {

        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity, and finish takes the splash
        // off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
        finish();


    }

    public final void checkNetworkAndStart(int delayMillis) {

        boolean isConnectedWifi = false;
        boolean isConnectedMobile = false;

        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            // Only networks whose type name is WIFI or MOBILE are counted; any exception leaves
            // both flags false, so the error dialog shows.
            for (NetworkInfo networkInfo : manager.getAllNetworkInfo()) {
                if (networkInfo.getTypeName().equalsIgnoreCase("WIFI"))
                    if (networkInfo.isConnected())
                        isConnectedWifi = true;
                if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (networkInfo.isConnected())
                        isConnectedMobile = true;
            }
        } catch (Exception ignored) {
        }

        if (!(isConnectedWifi || isConnectedMobile)) {

            // With neither network connected, an error dialog is shown inside the alertDialog view
            // and no runnable is posted.
            new Utils().showAlertDialog(this, findViewById(R.id.alertDialog), "error", getString(R.string.alert_head_error) , getString(R.string.alert_check_internet), new ActionClickListener(12, this));

        } else {

            // delayMillis is handed to MessageRunnable, while the post itself always uses 0, so
            // the runnable runs on a later turn of the main loop after this method returns.
            new Handler().postDelayed(new MessageRunnable(delayMillis, 1, this), 0);

        }
    }
}
