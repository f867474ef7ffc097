/*
 * Runs the VPN client's main screen: it chooses a layout by screen height, sends users without
 * stored credentials to the splash screen, and wires the drawer menu, settings switches, per-app
 * icon grid and power button. startConnecting toggles the connection. When connection_status is 1
 * it calls stopVpn; otherwise it shows the loading animation and dispatches on the current service
 * key to the OpenConnect, OpenVPN, MAP or V2ray start path. Most state is shared through the
 * AppConfig preference stores (prefs and configPrefs) and the static AppConfig.watchdog thread.
 * onResume registers three StatusReceivers, binds services and joins the event hubs, and onPause
 * undoes all of it, so those hooks live only while the screen is in the foreground.
 * showConnectedState switches the display to connected and starts the ConnectionTimer.
 */
package com.velnerix.vpn;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.openconnect.core.OpenVpnService;

import com.google.android.material.navigation.NavigationView;
import com.velnerix.ancvpn.R;
import com.velnerix.vpn.mapproto.MapVpnService;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.File;
import java.util.ArrayList;

import libv2ray.Libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

import app.tasks.DelayedRunnable;
import dialog.DialogHelper;
import notification.NotificationHelper;
import util.AppUtils;
import callbacks.ActivityCallback;
import app.openconnect.core.Profile;
import com.velnerix.vpn.perApp.AppIconAdapter;
import app.openconnect.core.NativeInit;
import de.blinkt.openvpn.core.VpnProfile;
import de.blinkt.openvpn.core.TrafficListener;
import de.blinkt.openvpn.core.VpnBinder;
import de.blinkt.openvpn.core.VpnEventHub;
import de.blinkt.openvpn.core.VpnManager;
import de.blinkt.openvpn.core.VpnStateListener;
import de.blinkt.openvpn.core.VpnStatus;
import dev.dev7.lib.v2ray.ReceiverHolder;
import dev.dev7.lib.v2ray.V2rayConfig;

/**
 * Receives traffic counters, VPN state changes and log lines through the three listener
 * interfaces. It registers with VpnEventHub and adds itself to the GlobalLogHub listener list in
 * onResume, and removes itself from both in onPause.
 */
public class MainActivity extends AppCompatActivity implements TrafficListener, VpnStateListener, LogListener {

    /**
     * Created by startOpenConnectVpn or onResume when it is null. stopVpn, for the keys that route
     * to startOpenConnectVpn, stops its service and nulls it. onPause releases it and nulls it.
     */
    public OpenConnectServiceCallback vpnConnection = null;

    /**
     * Written as the connection status when nothing is connecting; startConnecting treats a stored
     * status of 1 as an active or pending connection.
     */
    public static final int stateNone = 0;
    /**
     * Filled by updateConnectionTime from the elapsed seconds since the stored start time; stopVpn
     * and onResume reset all three to zero.
     */
    public int hours, minutes, seconds;
    public StatusReceiver statsReceiver;
    /**
     * A ConnectionTimer started by showConnectedState; stopVpn cancels it, and onPause cancels and
     * nulls it.
     */
    public CountDownTimer countdownTimer;
    /**
     * Created lazily by loadPreferences and nulled by onPause. onResume calls loadPreferences
     * before posting to it, so it exists again by the time it is used.
     */
    public Handler handler;

    public AppConfig appSettings;

    /**
     * Latest cumulative counters from onTrafficUpdate, kept as decimal strings; saveTrafficStats
     * adds them to the persisted totals and sets them back to "0".
     */
    public String downloadBytes = "0";
    public String uploadBytes = "0";

    // ================== * define pages * ==================
    public ImageView powerButton;
    public TextView connectionTimeText;
    public TextView statusText;
    public View powerBackground;

    /**
     * Used only by the OpenVpn branch of stopVpn to stop the running tunnel.
     */
    public VpnBinder vpnBinder;
    public VpnManager vpnManager;
    public VpnProfile vpnProfile;
    /**
     * Bound once in onResume while null and unbound only in onDestroy, so it survives pauses.
     */
    public VpnServiceConnection openVpnConnection;
    /**
     * Bound in every onResume while null and unbound in every onPause.
     */
    public VpnServiceConnection mapConnection;

    public Boolean isStopping = false;
    /**
     * Unix-second timestamp of the previous onResume, compared against the clock on the next
     * resume.
     */
    public long lastResumeTime = 0L;
    public String lastMessage;
    public String connectionTime;


    @Override
    public final void onCreate(Bundle saveInstanceState) {
        // Calls the superclass first, as the framework requires before any view is inflated.
        super.onCreate(saveInstanceState);
        // 1. اندازه صفحه را بگیر
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;


        // Heights of 1821 pixels or less get the compact layout; for example, a 1920-pixel-high
        // screen gets the regular one. Both layouts must define every view id looked up below,
        // because the lookups do not depend on which layout was chosen.
        if (screenHeight <= 1821) {
            setContentView(R.layout.activity_small_main);
        } else {
            setContentView(R.layout.activity_main);
        }
        // The same AppConfig instance backs every later read and write of preferences in this
        // activity.
        appSettings = AppConfig.getInstance(this);

        // check if this is first time and don`t password set it move to SplashScreen
        if (appSettings.getUsername().isEmpty() || appSettings.prefs.getString("password", "").isEmpty() ) {
            Intent intent = new Intent(MainActivity.this, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finishAffinity();
            return;
        }

        // ignore battery permission
        try {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // The batteryState flag is set before the settings screen is launched, so the
            // exemption request appears at most once even if the user declines it. Any exception
            // here, such as no activity handling the intent, is swallowed and onCreate continues.
            if (!AppConfig.getInstance(this).configPrefs.getBoolean("batteryState", false) && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
                AppConfig.getInstance(this).configPrefs.edit().putBoolean("batteryState", true).apply();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        } catch (Exception ignored) {
        }

        // load preference data
        loadPreferences();

        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navView = findViewById(R.id.nav_view);
        Menu menu = navView.getMenu();

        MenuItem chooseAppMenu = menu.findItem(R.id.perpapp_menu);

        MenuItem settingsMenu = menu.findItem(R.id.switch_menu);

        MenuItem socialMenu = menu.findItem(R.id.social_menu);

        // The drawer menu items carry custom action views, so the social links, settings switches
        // and per-app controls are looked up inside those views, not in the activity layout.
        RelativeLayout socialView = (RelativeLayout) socialMenu.getActionView();

        RelativeLayout socialHolder = socialView.findViewById(R.id.menuSocialLinks);

        RelativeLayout chooseAppView = (RelativeLayout) chooseAppMenu.getActionView();

        Button chooseAppBtn = chooseAppView.findViewById(R.id.choose_app);

        RelativeLayout settingsView = (RelativeLayout) settingsMenu.getActionView();

        SwitchCompat setting_auto_connect = settingsView.findViewById(R.id.switch_auto_connect);

        SwitchCompat setting_kill_switch = settingsView.findViewById(R.id.switch_kill_switch);
        SwitchCompat setting_change_lang = settingsView.findViewById(R.id.switch_change_lang);

        TextView whatismyip = settingsView.findViewById(R.id.whatismyip);

        // The integer picks which action the shared MainMenuClickListener runs; this file uses
        // indexes 0 through 6, one per control.
        whatismyip.setOnClickListener(new MainMenuClickListener(this,5));

        //Social icons
        RelativeLayout instaBtn = socialView.findViewById(R.id.instagram_holder);
        RelativeLayout telegramBtn = socialView.findViewById(R.id.telegram_holder);
        RelativeLayout youtubeBtn = socialView.findViewById(R.id.youtube_holder);
        RelativeLayout gitBtn = socialView.findViewById(R.id.website_holder);

        // Each social holder gets its own index, 0 to 3, so one listener class serves all four
        // links.
        instaBtn.setOnClickListener(new SocialLinkClickListener(this, MainActivity.this, 0));
        telegramBtn.setOnClickListener(new SocialLinkClickListener(this, MainActivity.this, 1));
        youtubeBtn.setOnClickListener(new SocialLinkClickListener(this, MainActivity.this, 2));
        gitBtn.setOnClickListener(new SocialLinkClickListener(this, MainActivity.this, 3));

        // These defaults match the ones loadPreferences uses when it fills the same keys.
        setting_auto_connect.setChecked(appSettings.prefs.getBoolean("config_auto_connect", true));
        setting_kill_switch.setChecked(appSettings.prefs.getBoolean("config_kill_switch", false));
        setting_change_lang.setChecked(appSettings.isLanguageFa());

        // Indexes 0, 1 and 2 select the language, auto-connect and kill-switch handlers of the one
        // listener class.
        setting_change_lang.setOnCheckedChangeListener(new SettingsToggleListener(this,0));

        setting_auto_connect.setOnCheckedChangeListener(new SettingsToggleListener(this,1));

        setting_kill_switch.setOnCheckedChangeListener(new SettingsToggleListener(this,2));
        chooseAppBtn.setOnClickListener(new MainMenuClickListener(this,6));

        SwitchCompat setting_switch = chooseAppView.findViewById(R.id.perapp_switch);

        appGridView = chooseAppView.findViewById(R.id.gridView);

        appGridView.setOnTouchListener(new AppGridTouchListener(this));

        // The grid is shown only when per-app mode is on. The choose-app button is made visible
        // only in that branch; when the mode is off, the button keeps its layout visibility.
        setting_switch.setChecked(appSettings.isConfigPerApp());
        if (!appSettings.isConfigPerApp()) {
            appGridView.setVisibility(View.GONE);
        } else {
            chooseAppBtn.setVisibility(View.VISIBLE);
            appGridView.setVisibility(View.VISIBLE);
        }

        // The listener receives the choose-app button so it can show or hide it when the switch
        // changes.
        setting_switch.setOnCheckedChangeListener(new PerAppToggleListener(this,chooseAppBtn));
        // Needs appGridView, which is assigned just above.
        loadAppIcons();


        Button logOut = navView.findViewById(R.id.logout_btn);
        logOut.setOnClickListener(new MainMenuClickListener(this,0));
        // open navbar drawer
        ImageView openNavBar = findViewById(R.id.drawerOpenMenu);
        openNavBar.setOnClickListener(new MainMenuClickListener(this,1));
        // services choose
        LinearLayout choose_service_row = findViewById(R.id.choose_service_row);
        choose_service_row.setOnClickListener(new MainMenuClickListener(this, 2));
        // servers choose
        LinearLayout choose_server_row = findViewById(R.id.choose_server_row);
        choose_server_row.setOnClickListener(new MainMenuClickListener(this,3));
        // define progressBar
        loadingBar = findViewById(R.id.loading_progressbar);
        // define service view & icon
        serviceIcon = findViewById(R.id.service_img);
        serverIcon = findViewById(R.id.server_img);
        serviceName = findViewById(R.id.service_name);
        serverTitle = findViewById(R.id.server_title);
        connectionTimeText = findViewById(R.id.connectionTime);
        statusText = findViewById(R.id.powerBtnStatus);
        powerBackground = findViewById(R.id.power_stop_gra_anim);
        // setPowerBackground touches loadingBar and powerBackground, so it must run after both
        // have been looked up.
        setPowerBackground("red");
        // traffic count
        downloadText = findViewById(R.id.downloadTraffic);
        uploadText = findViewById(R.id.uploadTraffic);

        View headerView = navView.getHeaderView(0);

        TextView userText = headerView.findViewById(R.id.profile_username);
        TextView expireDate = headerView.findViewById(R.id.profile_expire_date);
        TextView daysRemaining = headerView.findViewById(R.id.profile_days_remaining);

        // set profile user and expire date
        userText.setText(appSettings.getUsername());
        // Both lines read the same expire_data value, falling back to the text "Unknown" when none
        // is stored.
        expireDate.setText(getString(R.string.expireDate, appSettings.prefs.getString("expire_data", "Unknown")));
        daysRemaining.setText(Utils.getRemainingTime(this, appSettings.prefs.getString("expire_data", "Unknown"), false));

        // set traffic
        downloadText.setText(OpenVpnService.formatBytes(Long.valueOf(appSettings.configPrefs.getString("TRAFFIC_DOWN", "0"))));
        uploadText.setText(OpenVpnService.formatBytes(Long.valueOf(appSettings.configPrefs.getString("TRAFFIC_UP", "0"))));
        // update current server info
        updateServerInfo();

        // power button actions
        powerButton = findViewById(R.id.powerOnOff);
        powerButton.setOnClickListener(new MainMenuClickListener(this, 4));
        powerButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_scale));

        // Cleared again in onPause and set again in onResume, so it holds only while the screen is
        // in the foreground.
        appSettings.setUserInMain(true);
    }

    /**
     * When no current service is stored, it is seeded from the LAST_SERVICE entry or that entry's
     * built-in default. It then mirrors the three flags from configPrefs into prefs. onCreate,
     * onStart and onResume each call it, and every call overwrites the config_* keys in prefs, so
     * a toggle survives the next call only if configPrefs also holds it. It also recreates the
     * handler after onPause has dropped it.
     */
    public final void loadPreferences() {
        if (appSettings.getCurrentService() == null) {
            String current_service = appSettings.configPrefs.getString("LAST_SERVICE", "Cisco");
            AppConfig.getInstance(this).prefs.edit().putString("current_service", current_service).apply();
        }
        // load some prefs
        boolean isAutoConnect = appSettings.configPrefs.getBoolean("auto_connect", true);
        boolean isKillSwitch = appSettings.configPrefs.getBoolean("kill_switch", false);
        boolean isPerApp = appSettings.configPrefs.getBoolean("per_apps_enabled", false);

        appSettings.prefs.edit().putBoolean("config_auto_connect", isAutoConnect).apply();
        appSettings.prefs.edit().putBoolean("config_kill_switch", isKillSwitch).apply();
        appSettings.prefs.edit().putBoolean("config_per_app", isPerApp).apply();
        if (handler == null) {
            handler = new Handler();
        }
    }


    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * as the result API requires. requestVpnPermission launches it with the system VPN consent
     * intent, and ActivityCallback handles the outcome.
     */
    public final ActivityResultLauncher activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityCallback(4, this));

    public GridView appGridView;

    /**
     * Builds the icon list for the per-app grid from the disallowed package names. A package that
     * is no longer installed is logged and skipped, so the icon list can be shorter than the
     * package list, and a position in the grid does not then match a position in that list.
     * onActivityResult calls this again for request code 9999 to refresh the grid.
     */
    public final void loadAppIcons() {
        ArrayList<String> disAllowApps = appSettings.getDisallowedApps();
        ArrayList<Drawable> appIcons = new ArrayList<>();
        for (String packageName : disAllowApps) {
            try {
                // Get the app icon
                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                // Add the icon to the list
                appIcons.add(appIcon);
            } catch (PackageManager.NameNotFoundException e) {
                // Handle the exception if the package name is not found
                e.printStackTrace();
            }
        }
        AppIconAdapter adapter = new AppIconAdapter(this, appIcons);
        appGridView.setAdapter(adapter);
    }

    /**
     * The start time comes from time_holder in prefs. When that is zero, the configPrefs copy is
     * used and written back to prefs. The elapsed seconds are split into fields: for example, 3725
     * seconds gives 1 hour, 2 minutes and 5 seconds. With no start time at all, every field is
     * zero.
     */
    public static void updateConnectionTime(MainActivity activity) {
        long timeHolder = activity.appSettings.prefs.getLong("time_holder", 0);
        if (timeHolder == 0) {
            timeHolder = activity.appSettings.configPrefs.getLong("TIME_HOLDER", 0);
            activity.appSettings.setTimeHolder(timeHolder);
        }
        if (timeHolder > 0) {
            long timeElapsed = Utils.currentUnixTime() - timeHolder;
            int total = (int) timeElapsed;
            activity.hours = total / 3600;
            activity.minutes = (total % 3600) / 60;
            activity.seconds = total % 60;
        } else {
            activity.hours = 0;
            activity.minutes = 0;
            activity.seconds = 0;
        }
    }

    /**
     * Runs before onCreate, so the locale wrap applies to every view inflated later. AppConfig is
     * read through newBase because the activity's own context is not attached yet.
     */
    @Override
    public final void attachBaseContext(Context newBase) {
        Context context = newBase != null ? AppUtils.wrapWithLocale(newBase, AppConfig.getInstance(newBase).isLanguageFa()) : newBase;
        super.attachBaseContext(context);
    }

    /**
     * Acts only when auto-connect is enabled. The existing watchdog counts as alive in any state
     * except NEW and TERMINATED. Otherwise a new ConnectionWatchdog replaces it, because a Java
     * thread that has finished cannot be started again.
     */
    public final void startAutoConnectChecker() {
        if (appSettings.prefs.getBoolean("config_auto_connect", true)) {
            boolean isActive = false;
            if (AppConfig.watchdog != null) {
                Thread.State threadState = AppConfig.watchdog.getState();
                isActive = threadState == Thread.State.RUNNABLE ||
                        threadState == Thread.State.BLOCKED ||
                        threadState == Thread.State.WAITING ||
                        threadState == Thread.State.TIMED_WAITING;
            }

            if (!isActive) {
                Log.d("marshal_mainACtivity", "startAutoConnectChecker: Starting...");
                ConnectionWatchdog callback = new ConnectionWatchdog(0,
                MainActivity.this);
                AppConfig.watchdog = callback;
                AppConfig.watchdog.start();
            }
        }
    }

    public final void startMapVpn(String httpServerAddress) {
        Intent startIntent = new Intent(getBaseContext(), MapVpnService.class);
        startIntent.putExtra("address", httpServerAddress.replace("https://",""));
        startIntent.putExtra("username", "marsh");
        startIntent.putExtra("password", "test");
        startIntent.putExtra("fingerprint",appSettings.configPrefs.getString("fingerprint", "random"));
        startIntent.setAction("START_SERVICE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.startForegroundService(this, startIntent);
        } else {
            startService(startIntent);
        }
    }

    /**
     * Probes profile names for index 0, 1, 2 and so on until NativeInit has no profile with that
     * name. It then writes the server address into the preference file of the fixed profile id and
     * stores a new Profile over it in NativeInit.profiles, replacing any earlier entry under that
     * id. The lock on NativeInit.class keeps the lookup and the insert together. commit writes the
     * address synchronously, so the file holds it before the service is started with the profile's
     * uuid.
     */
    public final void startOpenConnectVpn(String httpServerAddress) {
        Profile profile;
        // find a free profile name and store the server under the fixed profile id
        synchronized (NativeInit.class) {
            int index = 0;
            while (true) {
                String profileName = NativeInit.buildProfileName(index, httpServerAddress);
                if (NativeInit.findProfileByName(profileName) == null) {
                    SharedPreferences profilePrefs = NativeInit.appContext.getSharedPreferences("profile-" + "b33489cf-347e-4374-9d07-26f4a1a4ba4d", Context.MODE_PRIVATE);
                    profilePrefs.edit().putString("server_address", httpServerAddress).commit();
                    profile = new Profile(profilePrefs, profileName);
                    NativeInit.profiles.put("b33489cf-347e-4374-9d07-26f4a1a4ba4d", profile);
                    break;
                }
                index++;
            }
        }
        // A new callback is made only when none exists; stopVpn drops it, so a reconnect makes a
        // new one.
        if (vpnConnection == null) {
            vpnConnection = new OpenConnectServiceCallback(this,this);
        }
        // The return value is ignored; consent is expected to exist already, since startConnecting
        // checks it before calling here.
        VpnService.prepare(this);
        Intent startIntent = new Intent(getBaseContext(), OpenVpnService.class);
        startIntent.putExtra("app.openconnect.UUID", profile.uuid.toString());
        startIntent.putExtra("username", appSettings.getUsername());
        startIntent.putExtra("password", appSettings.prefs.getString("password", ""));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.startForegroundService(this, startIntent);
        } else {
            startService(startIntent);
        }
    }

    /**
     * First checks the notification permission on Android 13 and above, then VPN consent; if
     * either is missing it requests permission and starts nothing. Otherwise it fills the shared
     * NativeInit.v2rayConfig from the JSON text. It takes the SOCKS port from the inbounds and the
     * server host and port from the first outbound, replaces the policy and stats sections, stores
     * the rewritten JSON and starts the core through ReceiverHolder. Any parse failure leaves
     * isValid false, and nothing is started.
     */
    public final void startV2ray(String configV2ray) {

        // Kiểm tra quyền
        boolean permissionsGranted = true;

        // 1. Kiểm tra quyền thông báo (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
            }
        }

        // 2. Kiểm tra quyền VPN
        if (permissionsGranted && android.net.VpnService.prepare(this) != null) {
            permissionsGranted = false;
        }

        // ĐÁNH GIÁ QUYỀN
        if (permissionsGranted) {

            Context context = getApplicationContext();
            // A null argument becomes the text "null", which the JSONObject constructor rejects,
            // so that case ends in the outer catch with nothing started.
            String config = String.valueOf(configV2ray);
            // Stays null when per-app mode is off, so the config then carries no app list.
            ArrayList<String> disAppsList = null;
            if (appSettings.isConfigPerApp()) {
                disAppsList = appSettings.getDisallowedApps();
            }

            // Khởi tạo logic v2ray
            String version = Libv2ray.checkVersionX();
            Log.d("v2rayversion", "StartV2ray: " + version);
            // This is a shared object, and its fields keep their earlier values between calls. For
            // example, if the new config has no socks inbound, the socksPort from the previous
            // config remains.
            V2rayConfig v2rayConfig = NativeInit.v2rayConfig;

            v2rayConfig.tag = "Default";
            v2rayConfig.apps = disAppsList;

            boolean isValid = true;
            try {
                JSONObject policyRoot;
                JSONObject levelRoot;
                JSONObject systemData;

                // 1. Phân tích JSON chung
                JSONObject configRoot = new JSONObject(config);
                JSONArray inbounds = null;
                try {
                    inbounds = configRoot.getJSONArray("inbounds");
                } catch (Exception ignored) {
                }
                // Nếu không đọc được inbounds thì báo lỗi
                if (inbounds == null) {
                    Log.w(AppUtils.class.getSimpleName(), "startCore warn => can`t find inbound port of socks5 or http.");
                    isValid = false;
                } else {
                    // 2. Tìm cổng SOCKS/HTTP nội bộ
                    for (int i = 0; i < inbounds.length(); i++) {
                        try {
                            if (inbounds.getJSONObject(i).getString("protocol").equals("socks")) {
                                v2rayConfig.socksPort = inbounds.getJSONObject(i).getInt("port");
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if (inbounds.getJSONObject(i).getString("protocol").equals("http")) {
                                inbounds.getJSONObject(i).getInt("port");
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // Outbounds that list servers under vnext are read first; if that path fails,
                    // the servers array is tried. If both fail, the exception from the fallback
                    // reaches the outer catch and the config is rejected.
                    try {
                        v2rayConfig.serverHost = configRoot.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address");
                        v2rayConfig.serverPort = configRoot.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port");
                    } catch (Exception ignored) {
                        v2rayConfig.serverHost = configRoot.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getString("address");
                        v2rayConfig.serverPort = configRoot.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getInt("port");
                    }
                    // Any policy or stats section the config brought with it is dropped, so only
                    // the block built below can configure statistics.
                    try {
                        if (configRoot.has("policy")) {
                            configRoot.remove("policy");
                        }
                        if (configRoot.has("stats")) {
                            configRoot.remove("stats");
                        }
                    } catch (Exception ex) {
                    }
                    // Adds a policy that turns on outbound uplink and downlink counters, plus an
                    // empty stats object. If building it fails, enableStats is cleared on the
                    // shared config, which affects later calls too.
                    if (v2rayConfig.enableStats) {
                        try {
                            policyRoot = new JSONObject();
                            levelRoot = new JSONObject();
                            levelRoot.put("8", new JSONObject().put("connIdle", 300).put("downlinkOnly", 1).put("handshake", 4).put("uplinkOnly", 1));
                            systemData = new JSONObject().put("statsOutboundUplink", true).put("statsOutboundDownlink", true);
                            policyRoot.put("levels", levelRoot);
                            policyRoot.put("system", systemData);
                            configRoot.put("policy", policyRoot);
                            configRoot.put("stats", new JSONObject());
                        } catch (Exception e) {
                            Log.e("log is here", e.toString());
                            v2rayConfig.enableStats = false;
                        }
                    }
                    // The core receives this rewritten text, not the original argument.
                    v2rayConfig.configJson = configRoot.toString();
                }

            } catch (Exception e) {
                Log.e(AppUtils.class.getSimpleName(), "parseV2rayJsonFile failed => ", e);
                isValid = false;
            }
            // 2. GỌI RECEIVER ĐỂ KHỞI ĐỘNG VPN
            if (isValid) {
                ReceiverHolder.start(context);
            }

        } else {
            // THIẾU QUYỀN -> XIN QUYỀN
            requestVpnPermission();
        }
    }

    /**
     * Aborts into requestVpnPermission when notification permission (Android 13 and above) or VPN
     * consent is missing. Otherwise it toggles. A stored status of 1 stops the tunnel. Any other
     * status marks status 1, shows the loading animation, folds leftover traffic into the totals,
     * starts the auto-connect watchdog and hands the current server to the start path for the
     * current service.
     */
    public final void startConnecting() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) hasPermission = false;
        }
        if (hasPermission && android.net.VpnService.prepare(this) != null) hasPermission = false;

        if (!hasPermission) {
            requestVpnPermission();
            return;
        }
        // set Time
        appSettings.configPrefs.edit().putLong("TIME_HOLDER", 0).apply();
        appSettings.setTimeHolder(0);
        statusText.setText(getString(R.string.btn_status_value_connectig));
        statusText.setTextColor(getResources().getColor(R.color.marshal_text_gold));
        //
        int status = appSettings.prefs.getInt("connection_status", 0);
        if (status == 1) {
            appSettings.setConnectionStatus(stateNone);
            stopVpn();
        } else {
            appSettings.setConnectionStatus(1);
            // set Power Button
            powerButton.clearAnimation();
            powerBackground.setBackgroundResource(R.drawable.loading_last_circle);
            loadingBar.setVisibility(View.VISIBLE);
            powerButton.setImageResource(R.drawable.loading_main);
            // Requires the loading_main drawable to be an AnimationDrawable; the cast fails for
            // any other drawable.
            AnimationDrawable loadingAnimation = (AnimationDrawable) powerButton.getDrawable();
            loadingAnimation.setEnterFadeDuration(10);
            loadingAnimation.setExitFadeDuration(400);
            loadingAnimation.start();

            // Saves counters left from a previous connection before the new connection starts
            // reporting its own.
            saveTrafficStats();

            startAutoConnectChecker();

            // May be null if no server was ever chosen; updateServerInfo is what normally writes
            // this key.
            String httpServerAddress = appSettings.prefs.getString("current_server", null);
            // An unknown service key matches no case, so nothing starts while the status stays 1
            // and the loading display keeps running. A null key would throw, which is why
            // loadPreferences seeds one.
            switch (appSettings.getCurrentService()) {
                case "Cisco":
                case "Static IP":
                    startOpenConnectVpn(httpServerAddress);
                    break;
                case "OpenVpn":
                    // OpenVpn and V2ray first fetch a profile asynchronously; MainCallback
                    // continues the start with index 2 or index 0.
                    DialogHelper.fetchProfile(false,httpServerAddress, new MainCallback(this,2));
                    break;
                case "MAP":
                    startMapVpn(httpServerAddress);
                    break;
                case "V2ray":
                    DialogHelper.fetchProfile(false,httpServerAddress, new MainCallback(this,0));
                    break;
            }

        }
    }

    // ask for permission
    public final void requestVpnPermission() {
        Intent intent = VpnService.prepare(MainActivity.this);
        if (intent != null) {
            activityResultLauncher.launch(intent);
            return;
        }

        // Nếu đã cấp quyền VPN, kiểm tra tiếp quyền POST (chỉ Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        101 // Mã request code tùy ý để xử lý callback
                );
            }
        }
    }

    /**
     * Gives up once the stored count is above 10. Starting from 0, attempts run while the count is
     * 0 through 10, which is eleven tries, and the twelfth call interrupts the watchdog and clears
     * the start flag. Each attempt stops the tunnel and restarts it with the cached data for the
     * current service. It then increments the count.
     */
    public final void tryReconnect() {
        Log.d("marshal_mainACtivity", "tryingReconnect: " + appSettings.getLastReconnectCount());
        if (appSettings.getLastReconnectCount() > 10) {
            AppConfig.watchdog.interrupt();
            appSettings.setStart(false);
        } else {
            // Set before stopVpn, which keeps the display unchanged whenever the is_reconnecting
            // preference is true.
            appSettings.setReconnecting(true);
            stopVpn();
            Log.d("marshal_mainACtivity", "tryingReconnect start...");
            VpnService.prepare(this);
            String serviceType = appSettings.getCurrentService();
            String httpServerAddress = appSettings.prefs.getString("current_server", null);
            if (serviceType.equals("Cisco") || serviceType.equals("Static IP")) {
                startOpenConnectVpn(httpServerAddress);
            } else if (serviceType.equals("OpenVpn")) {
                // OpenVpn reuses the last profile text, applied on the UI thread through
                // ConnectTask with index 2.
                String openVpnProfile = appSettings.prefs.getString("last_open_vpn_profile", "");
                appSettings.prefs.edit().putString("last_open_vpn_profile", openVpnProfile).apply();
                runOnUiThread(new ConnectTask(this, openVpnProfile, 2));
            } else if (serviceType.equals("V2ray")) {
                // V2ray reuses the cached config, which is stored encrypted and decrypted here
                // before parsing.
                String v2rayLast = appSettings.prefs.getString("cache_last_p2p_config", "");
                startV2ray(Utils.aesDecrypt(v2rayLast));
            } else if (serviceType.equals("MAP")) {
                startMapVpn(httpServerAddress);
            }
            int currentReconnectCount = appSettings.getLastReconnectCount();
            int newReconnectCount = currentReconnectCount + 1;
            appSettings.setLastReconnectCount(newReconnectCount);
        }

    }

    /**
     * Tears down the tunnel of the current service. Each teardown failure is logged or ignored, so
     * stopping never throws from there; for the OpenConnect keys, a missing vpnConnection ends in
     * the catch. Unless a reconnect is in progress, it resets the display, status, start flag,
     * timer and start time. It always saves traffic and starts VpnKillerService.
     */
    public final void stopVpn() {
        switch (appSettings.getCurrentService()) {
            case "Cisco":
            case "Static IP":
                try {
                    vpnConnection.service.stop();
                    vpnConnection.release();
                    vpnConnection = null;
                } catch (Exception e) {
                    Log.d("marshal_mainACtivity", "stopVpn: " + e);
                }
                break;
            case "OpenVpn":
                // For OpenVpn the binder is stopped and the imported profile is then dropped from
                // the manager.
                VpnManager.load(this);
                if (vpnBinder != null) {
                    try {
                        vpnBinder.stop(false);
                    } catch (RemoteException ignored) {
                    }
                    try {
                        // Loading and reading the manager singleton happen under its class lock so
                        // the instance read matches the load just made.
                        synchronized (VpnManager.class) {
                            VpnManager.load(this);
                            vpnManager = VpnManager.instance;
                        }
                        vpnProfile = vpnManager.findByName(Build.MODEL);
                        vpnManager.profiles.remove(vpnProfile.uuid.toString());
                    } catch (Exception ignored) {
                    }
                }
                break;
            case "MAP":
                try {
                    Log.d("marshal_mainACtivity", "stop map: ok");
                    if (mapConnection != null) {
                        mapConnection.service.stopAllProcesses();
                    }
                } catch (Exception e) {
                    Log.d("marshal_mainACtivity", "mapError: " + e);
                }
                break;
            case "V2ray":
                ReceiverHolder.stop(this);
                break;
        }
        // During a reconnect the connected display and timer are left as they are, so the next
        // connection continues on screen without a flash of the stopped state.
        boolean reconnect = appSettings.prefs.getBoolean("is_reconnecting", false);
        if (!reconnect) {
            powerButton.clearAnimation();
            powerButton.setImageResource(R.drawable.power_stop);
            powerButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_scale));
            connectionTimeText.setText("00:00:00");
            connectionTimeText.setVisibility(View.INVISIBLE);
            statusText.setText(getString(R.string.btn_status_value_diss));
            statusText.setTextColor(getResources().getColor(R.color.marshal_status_disconnect));
            setPowerBackground("red");

            saveTrafficStats();

            appSettings.setConnectionStatus(stateNone);
            isStopping = false;
            appSettings.setStart(false);
            try {
                // The timer may be null here; the resulting exception is swallowed.
                countdownTimer.cancel();
            } catch (Exception ignored) {
            }
            appSettings.setTimeHolder(0L);

            seconds = 0;
            minutes = 0;
            hours = 0;
            downloadText.setText(OpenVpnService.formatBytes(Long.valueOf(appSettings.configPrefs.getString("TRAFFIC_DOWN", "0"))));
            uploadText.setText(OpenVpnService.formatBytes(Long.valueOf(appSettings.configPrefs.getString("TRAFFIC_UP", "0"))));
        } else {
            // Traffic is folded into the totals on a reconnect too, since the next tunnel's
            // counters start again.
            saveTrafficStats();
        }

        VpnService.prepare(this);
        // start vpn killer service
        Intent startIntent = new Intent(this, VpnKillerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.startForegroundService(this, startIntent);
        } else {
            startService(startIntent);
        }
    }

    /**
     * Adds the pending counters to the persisted totals. For example, a stored TRAFFIC_UP of
     * "1000" plus uploadBytes "250" is saved as "1250", and both counters then return to "0".
     * Nothing is saved when either counter is empty or "0", so a session with download but no
     * upload is not recorded. Non-numeric text is ignored through the catch.
     */
    public final void saveTrafficStats() {
        try {
            if (!downloadBytes.isEmpty() && !uploadBytes.isEmpty() && !downloadBytes.equals("0") && !uploadBytes.equals("0")) {
                Long newUp = Long.valueOf(appSettings.configPrefs.getString("TRAFFIC_UP", "0")) + Long.valueOf(uploadBytes);
                Long newDown = Long.valueOf(appSettings.configPrefs.getString("TRAFFIC_DOWN", "0")) + Long.valueOf(downloadBytes);
                appSettings.configPrefs.edit().putString("TRAFFIC_DOWN", newDown.toString()).putString("TRAFFIC_UP", newUp.toString()).apply();
                downloadBytes = "0";
                uploadBytes = "0";
            }
        } catch (Exception ignored) {
        }
    }

    // ================== + * Traffic Action PART * ==================
    public TextView downloadText, uploadText;

    /**
     * Keeps the running totals, not the differences, overwriting the previous values; onPause
     * relies on this by saving only when the connection stops.
     */
    @Override
    public final void onTrafficUpdate(long down, long up, long downDiff, long upDiff) {
        downloadBytes = String.valueOf(down);
        uploadBytes = String.valueOf(up);
    }

    /**
     * Pads single digits for the clock display: 7 gives "07", 12 gives "12".
     */
    public static String formatTwoDigits(MainActivity activity, int number) {
        return number < 10 ? "0" + number : String.valueOf(number);
    }

    public DrawerLayout drawerLayout;

    /**
     * An open drawer is closed first. While a connection is started, back moves the task to the
     * background instead of finishing the activity, so the screen stays alive.
     */
    @Override
    public final void onBackPressed() {
        // The navigation drawer opens from the start side.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            if (appSettings.isStart()) {
                moveTaskToBack(true);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The hub may call from another thread, so the status text is handed to ConnectTask, index 1,
     * on the UI thread.
     */
    @Override
    public final void onVpnStatusChanged(String vpnStatus, VpnStatus vpnState) {
        runOnUiThread(new ConnectTask(this, vpnStatus, 1));
    }

    @Override
    public final void onVpnStopped() {
    }

    /**
     * Request code 123456 returns a chosen service and 123457 a chosen server title and flag, used
     * only on RESULT_OK. Code 9999 refreshes the per-app grid whatever the result.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 123456) {
                String selectedService = data.getStringExtra("service");
                this.serviceName.setText(selectedService.equals("V2ray") ? getString(R.string.v2ray_service) : selectedService);
                updateServerInfo();
            } else if (requestCode == 123457) {
                serverTitle.setText(data.getStringExtra("server_title"));
                // The flag image is read from the assets folder as flags/<name>.png.
                serverIcon.setImageBitmap(Utils.loadAssetBitmap(this, "flags/" + data.getStringExtra("server_img") + ".png"));
            }
        }
        if (requestCode == 9999) {
            loadAppIcons();
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Together with dithering, RGBA_8888 smooths gradient
        // backgrounds.
        window.setFormat(PixelFormat.RGBA_8888);
        View viewBack = window.getDecorView();
        Drawable drawable = viewBack.getBackground();
        // Dithering applies to the window's background drawable, as set by the theme.
        drawable.setDither(true);
    }

    /**
     * Tears down what onResume set up. While no connection is started, the watchdog is interrupted
     * and dropped and pending traffic is saved. It always removes the log listener, unbinds the
     * MAP service, unregisters the receivers, cancels the timer, clears the handler, releases
     * vpnConnection, deletes two cached files and leaves VpnEventHub. Each step is wrapped so one
     * failure does not skip the rest.
     */
    @Override
    public final void onPause() {
        Log.d("marshal_mainACtivity", "onPause: calling");
        boolean isConnecting = appSettings.isStart();
        if (!isConnecting) {
            try {
                if (AppConfig.watchdog != null) {
                    AppConfig.watchdog.interrupt();
                    AppConfig.watchdog = null;
                }
            } catch (Exception ignored) {
                AppConfig.watchdog = null;
            }
        }
        isStopping = false;
        try {
            GlobalLogHub.getInstance().listeners.remove(this);
        } catch (Exception ignored) {
        }
        appSettings.setUserInMain(false);
        try {
            if (mapConnection != null) {
                unbindService(mapConnection);
                mapConnection = null;
            }
        } catch (Exception ignored) {
            mapConnection = null;
        }
        // A connection's counters are its running totals, delivered again on resume: they are
        // saved once, when it stops.
        if (!isConnecting) {
            saveTrafficStats();
        }
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which these catches absorb.
            unregisterReceiver(statsReceiver);
        } catch (Exception ignored) {
        }
        statsReceiver = null;

        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception ignored) {
        }
        broadcastReceiver = null;

        // This receiver is not nulled, so onResume registers the same instance again.
        try {
            unregisterReceiver(countdownReceiver);
        } catch (Exception ignored) {
        }

        if (countdownTimer != null) {
            try {
                countdownTimer.cancel();
            } catch (Exception ignored) {
            }
            countdownTimer = null;
        }

        try {
            // Passing null removes every pending callback and message, including work posted in
            // onResume.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        } catch (Exception ignored) {
            handler = null;
        }

        try {
            if (vpnConnection != null) {
                vpnConnection.release();
                vpnConnection = null;
            }
        } catch (Exception ignored) {
            vpnConnection = null;
        }
        // The preference file is deleted directly from the app's data directory.
        String prefsDir = getApplicationInfo().dataDir + "/shared_prefs/";

        File prefsFile = new File(prefsDir, "perf_img_scale.xml");
        if (prefsFile.exists()) {
            prefsFile.delete();
        }

        File file = new File(getFilesDir().getPath() + "/update.apk");
        if (file.exists()) {
            file.delete();
        }

        try {
            VpnEventHub.unregister(this);
            synchronized (VpnEventHub.class) {
                VpnEventHub.observers.remove(this);
            }
        } catch (Exception ignored) {
        }

        super.onPause();
    }

    /**
     * Resets the power button, status and timer fields to the stopped look, so a connected display
     * has to come back through the status request and receivers set up below. It then checks the
     * clock, reload time, account expiry and global message. Finally it may start AccountChecker.
     */
    @Override
    public final void onResume() {
        Log.d("marshal_mainACtivity", "onResume: calling");
        super.onResume();
        isStopping = false;
        appSettings.setUserInMain(true);
        powerButton.clearAnimation();
        powerButton.setImageResource(R.drawable.power_stop);
        powerButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_scale));
        connectionTimeText.setText("00:00:00");
        connectionTimeText.setVisibility(View.INVISIBLE);
        statusText.setText(getString(R.string.btn_status_value_diss));
        statusText.setTextColor(getResources().getColor(R.color.marshal_status_disconnect));
        setPowerBackground("red");
        seconds = 0;
        minutes = 0;
        hours = 0;
        ArrayList logListeners = GlobalLogHub.getInstance().listeners;
        if (!logListeners.contains(this)) {
            logListeners.add(this);
        }
        loadPreferences();

        // If the clock now reads earlier than the last resume (for example a stored 1000 against a
        // current 900), the app closes its activities and exits the process.
        long lastResumeTime = this.lastResumeTime;
        if (lastResumeTime != 0 && lastResumeTime > Utils.currentUnixTime()) {
            finishAffinity();
            System.exit(0);
        }
        this.lastResumeTime = Utils.currentUnixTime();

        long reloadTime = appSettings.getReloadTime();

        // Once the reload time has passed, the splash screen is opened. There is no return, so the
        // rest of this method still runs.
        if (reloadTime != 0 && Utils.currentUnixTime() > reloadTime) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finishAffinity();
        }

        if (vpnConnection == null) {
            vpnConnection = new OpenConnectServiceCallback(this, this);
        }

        if (statsReceiver == null) {
            statsReceiver = new StatusReceiver(this, 0);
        }
        // From Android 13 registration goes through NotificationHelper.registerReceiver; below
        // that the plain call is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationHelper.registerReceiver(
                    this,
                    statsReceiver,
                    new IntentFilter("V2RAY_SERVICE_STATICS_INTENT")
            );
        } else {
            registerReceiver(statsReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"));
        }


        if (broadcastReceiver == null) {
            broadcastReceiver = new StatusReceiver(this, 2);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationHelper.registerReceiver(this, broadcastReceiver, new IntentFilter("marshvpn_broadcast"));
        } else {
            registerReceiver(broadcastReceiver, new IntentFilter("marshvpn_broadcast"));
        }

        // Safe only because loadPreferences, called above, has recreated the handler that onPause
        // nulled.
        handler.post(new DelayedRunnable(19,MainActivity.this));


        // Registering and then requesting the status makes the hub report the current state to
        // this screen.
        VpnEventHub.register(this);
        VpnEventHub.requestStatus(this);
        if (openVpnConnection == null) {
            openVpnConnection = new VpnServiceConnection(this);
            // Binds to the OpenVPN service with its start action; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent startIntent = new Intent(this, OpenVPNService.class);
            startIntent.setAction("de.blinkt.openvpn.START_SERVICE");
            bindService(startIntent, openVpnConnection, Context.BIND_AUTO_CREATE);
        }
        if (mapConnection == null) {
            mapConnection = new VpnServiceConnection();
            bindService(new Intent(this, MapVpnService.class), mapConnection, Context.BIND_AUTO_CREATE);
        }
        // A negative expire_sec stops the tunnel and shows the account-finished alert, and the
        // code goes on to the reminder. The reminder shows when the remaining-days text parses to
        // 1 through 4 and the last reminder is 86400 seconds or more old, or was never shown. For
        // example, a last reminder at T and a current time of T+90000 shows it again. Text that
        // does not parse skips the reminder through the catch.
        try {
            String expDate = Utils.getRemainingTime(this,appSettings.prefs.getString("expire_data", "Unknown"), true);
            int remainingDays = appSettings.prefs.getInt("expire_sec", 0);
            if (remainingDays < 0) {
                stopVpn();
                new Utils().showAlertDialog(this,null,"warning", getString(R.string.alert_head_warning), getString(R.string.userAccountFinished), new MainCallback(MainActivity.this, 3));
            }
            int getExpDay = Integer.valueOf(expDate);
            Long getLastExpiryCheckAlertTime = appSettings.configPrefs.getLong("expire_reminder_day", 0L);
            Long isMustAlertShown = Utils.currentUnixTime() - getLastExpiryCheckAlertTime;
            if (getExpDay != 0 && getExpDay <= 4 && (isMustAlertShown >= 86400 || getLastExpiryCheckAlertTime == 0)) {
                appSettings.configPrefs.edit().putLong("expire_reminder_day", Utils.currentUnixTime()).apply(); // set alert time nowDay
                new Utils().showAlertDialog(this,null,"warning", getString(R.string.alert_head_warning), getString(R.string.userChargeAccount, getExpDay), new MainCallback(MainActivity.this, 4));
            }
        } catch (Exception ignored) {
        }

        // The stored message is JSON with rand_id, message_fa and message_en. A rand_id above the
        // stored one is shown at once and stored. Otherwise the same message repeats once every
        // 86400 seconds; for example, a stored id of 3 and a message id of 4 shows now, and id 4
        // shows again a day later. The first text is preferred over the second, and a missing key
        // skips the whole block.
        try {
            String globalMessage = appSettings.prefs.getString("global_message", "");
            if (!globalMessage.isEmpty()) {
                JSONObject messageJson = new JSONObject(globalMessage);
                int random_id = appSettings.configPrefs.getInt("global_rand_id", 0);
                Long globalMessageTime = appSettings.configPrefs.getLong("glob_message_time", 0L);
                if (globalMessageTime != 0) {
                    globalMessageTime = Utils.currentUnixTime() - globalMessageTime;
                }
                if (messageJson.getInt("rand_id") > random_id) {
                    globalMessageTime = 0L;
                }
                if (globalMessageTime == 0 || globalMessageTime >= 86400) {
                    long nowTime = Utils.currentUnixTime();
                    if (messageJson.getInt("rand_id") > random_id) {
                        appSettings.configPrefs.edit().putInt("global_rand_id", messageJson.getInt("rand_id")).apply();
                    }
                    appSettings.configPrefs.edit().putLong("glob_message_time", nowTime).apply();

                    String showText = "";
                    if (!messageJson.getString("message_fa").isEmpty()) {
                        showText = messageJson.getString("message_fa");
                    } else if (!messageJson.getString("message_en").isEmpty()) {
                        showText = messageJson.getString("message_en");
                    }
                    if (!showText.isEmpty()) {
                        new Utils().showAlertDialog(this,null, "message", getString(R.string.alert_head_warning), showText, new MainCallback(MainActivity.this, 1));
                    }
                }
            }
        } catch (Exception ignored) {
        }

        if (countdownReceiver == null) {
            countdownReceiver = new StatusReceiver(this, 1);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationHelper.registerReceiver(this, countdownReceiver, new IntentFilter("com.velnerix.vpn.countdown_br"));
        } else {
            registerReceiver(countdownReceiver, new IntentFilter("com.velnerix.vpn.countdown_br"));
        }

        // An expired account is sent back to the splash screen; the rest of the method still runs.
        if (appSettings.prefs.getBoolean("account_expired", false)) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finishAffinity();
        }

        int expSec = appSettings.prefs.getInt("expire_sec", 0);
        Log.d("marshal_mainACtivity", "startAccountChecker: " + expSec);
        // AccountChecker runs only when 1 to 864000 seconds remain, that is within ten days of
        // expiry (864000 / 86400 = 10).
        if (expSec > 0 && expSec <= 864000) {
            Intent startIntent = new Intent(getBaseContext(), AccountChecker.class);
            startIntent.putExtra("expire_sec", appSettings.prefs.getInt("expire_sec", 0));
            startIntent.setAction("START_SERVICE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.startForegroundService(this, startIntent);
            } else {
                startService(startIntent);
            }
        }
    }

    @Override
    public final void onStart() {
        Log.d("marshal_mainACtivity", "onStart: calling");
        super.onStart();
        // Runs before onResume, which calls loadPreferences again.
        loadPreferences();
    }

    @Override
    public final void onStop() {
        Log.d("marshal_mainACtivity", "onStop: calling");
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        Log.d("marshal_mainACtivity", "onDestroy: calling");
        try {
            if (openVpnConnection != null) {
                // The OpenVPN binding lasts for the whole life of the activity, so it is released
                // only here.
                unbindService(openVpnConnection);
                openVpnConnection = null;
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public final void onRestart() {
        Log.d("marshal_mainACtivity", "onRestart: calling");
        super.onRestart();
    }


    public ProgressBar loadingBar;
    public ImageView serverIcon, serviceIcon;


    public TextView serviceName, serverTitle;

    /**
     * Hides the loading bar, stops the previous background animation and starts the one for "red"
     * or "green". Any other value keeps the current background and restarts it. The cast requires
     * the background to be an AnimationDrawable.
     */
    public final void setPowerBackground(String color) {
        loadingBar.setVisibility(View.INVISIBLE);
        if (powerAnimation != null) {
            powerAnimation.stop();
        }
        if (color.equals("red")) {
            powerBackground.setBackground(getResources().getDrawable(R.drawable.poff_gra_animation));
        } else if (color.equals("green")) {
            powerBackground.setBackground(getResources().getDrawable(R.drawable.poff_gra_on_animation));
        }
        powerAnimation = (AnimationDrawable) powerBackground.getBackground();
        powerAnimation.setEnterFadeDuration(10);
        powerAnimation.setExitFadeDuration(1000);
        powerAnimation.start();
    }

    public AnimationDrawable powerAnimation;

    /**
     * Reads the saved server for the current service. When none is saved, it takes the first
     * server from the cached Services data and persists its address, title and flag. For V2ray the
     * data is read under "P2P". The OpenConnect keys take "Address" and the others "ProfileUrl":
     * for example, "MAP" with no saved server uses Services.MAP[0].ProfileUrl. A failure leaves
     * current_server empty. It then sets the service name and icon, and sets the server row only
     * when a title exists, otherwise keeping the previous one.
     */
    public final void updateServerInfo() {
        String selectedService = appSettings.getCurrentService();
        String selectedServer = appSettings.configPrefs.getString(selectedService + "_LAST_SERVER_ADDRESS", "");
        appSettings.prefs.edit().putString("current_server", selectedServer).apply();

        if (selectedServer.isEmpty()) {
            try {
                JSONObject services = appSettings.getServerDataCache();
                services = services.getJSONObject("Services");
                String mainService = selectedService.equals("V2ray") ? "P2P" : selectedService;
                JSONArray servers = services.getJSONArray(mainService);
                JSONObject server = servers.getJSONObject(0);
                String addressKey = "ProfileUrl";
                if (selectedService.equals("Cisco") || selectedService.equals("Static IP")) {
                    addressKey = "Address";
                }
                String address = server.getString(addressKey);
                appSettings.prefs.edit().putString("current_server", address).apply();
                appSettings.configPrefs.edit()
                        .putString(selectedService.concat("_LAST_SERVER_TITLE"), server.getString("ServerName"))
                        .putString(selectedService.concat("_LAST_SERVER_ADDRESS"), address)
                        .putString(selectedService.concat("_LAST_SERVER_FLAG"), server.getString("Flag"))
                        .apply();
            } catch (Exception e) {
            }
        }
        this.serviceName.setText(selectedService.equals("V2ray") ? getString(R.string.v2ray_service) : selectedService);
        if (selectedService.equals("Cisco")) {
            serviceIcon.setImageResource(R.drawable.cisco);
        } else if (selectedService.equals("OpenVpn")) {
            serviceIcon.setImageResource(R.drawable.openvpn);
        } else if (selectedService.equals("V2ray")) {
            serviceIcon.setImageResource(R.drawable.v2ray);
        } else if (selectedService.equals("MAP")) {
            serviceIcon.setImageResource(R.drawable.mapproto);
        } else if (selectedService.equals("Static IP")) {
            serviceIcon.setImageResource(R.drawable.static_ip);
        }
        String title = appSettings.configPrefs.getString(selectedService.concat("_LAST_SERVER_TITLE"), "");
        if (!title.isEmpty()) {
            this.serverTitle.setText(title);
            serverIcon.setImageBitmap(Utils.loadAssetBitmap(this, "flags/" + appSettings.configPrefs.getString(selectedService.concat("_LAST_SERVER_FLAG"), "") + ".png"));
        }
    }

    public StatusReceiver broadcastReceiver;
    public StatusReceiver countdownReceiver;

    /**
     * Switches the power area to the connected look. A start time is recorded only when none
     * exists, so a resume or reconnect continues the elapsed count, while startConnecting zeroes
     * it for a new connection. Any running timer is cancelled and a new ConnectionTimer started,
     * so only one timer ticks at a time.
     */
    public static void showConnectedState(MainActivity mainActivity) {
        mainActivity.connectionTimeText.setVisibility(View.VISIBLE);
        mainActivity.statusText.setText(mainActivity.getString(R.string.btn_status_value_on));
        mainActivity.statusText.setTextColor(mainActivity.getResources().getColor(R.color.marshal_status_connect));
        mainActivity.powerButton.setImageResource(R.drawable.power_on);
        mainActivity.setPowerBackground("green");

        // Set time
        long timeHolder = mainActivity.appSettings.prefs.getLong("time_holder", 0);
        if (timeHolder == 0) {
            long nowTime = Utils.currentUnixTime();
            mainActivity.appSettings.setTimeHolder(nowTime);
            mainActivity.appSettings.configPrefs.edit().putLong("TIME_HOLDER", nowTime).apply();
        }
        // stop + start time
        try {
            if (mainActivity.countdownTimer != null) {
                mainActivity.countdownTimer.cancel();
                mainActivity.countdownTimer = null;
            }
        } catch (Exception ignored) {
        }
        if (mainActivity.countdownTimer == null) {
            Log.d("marshal_mainACtivity", "startTimer: start...");
            mainActivity.countdownTimer = new ConnectionTimer(mainActivity).start();

        } else {
            mainActivity.countdownTimer.start();
        }
        mainActivity.powerButton.clearAnimation();
    }
}
