/*
 * Robolectric tests that drive the app's main screen, its chooser screens and its account and
 * tunnel services, each test starting from a freshly laid device state. A setup method resets the
 * AppConfig singleton and its watchdog thread, the tun recorder and the log hub's listeners. It
 * then fakes a connected Wi-Fi with a disconnected VPN network, seeds the cached server list and
 * the chosen service, and registers the MAP service's binder for binds. Helpers store a user with
 * a given number of days left, build the main activity, read dialog text and drawer action views,
 * and pop the next started activity or service from Robolectric's queues. Tests assert on views,
 * the two preference stores and those queues, and a teardown method stops the watchdog and the MAP
 * service's processes.
 */
package com.velnerix.vpn;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.velnerix.ancvpn.R;
import com.velnerix.vpn.mapproto.MapVpnService;
import com.velnerix.vpn.perApp.PerAppActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import com.velnerix.vpn.perApp.PerAppAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import de.blinkt.openvpn.core.VpnEventHub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, each from its own start. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    /**
     * Cached server list. Cisco has three servers over two flags (de twice, us once), which gives
     * the count 3 and the two flags expected in the service list. Only Beta carries a FingerPrint,
     * which the server-choice test expects stored as "fingerprint".
     */
    static final String SERVERS = "{\"Services\":{\"Cisco\":["
            + "{\"ServerName\":\"Alpha\",\"Flag\":\"de\",\"Address\":\"alpha.test\"},"
            + "{\"ServerName\":\"Beta\",\"Flag\":\"us\",\"Address\":\"beta.test\",\"FingerPrint\":\"chrome\"},"
            + "{\"ServerName\":\"Gamma\",\"Flag\":\"de\",\"Address\":\"gamma.test\"}],"
            + "\"P2P\":[{\"ServerName\":\"Delta\",\"Flag\":\"nl\",\"ProfileUrl\":\"http://localhost/p\"}]}}";

    /**
     * Robolectric's application, reused for system services, strings, preferences and shadows.
     */
    Context app;
    /**
     * Both stores come from AppConfig, and each test checks a key in the store the code writes,
     * e.g. username in prefs but PASSWORD in config.
     */
    SharedPreferences prefs, config;
    /**
     * Kept so the binder can be registered in setup and its processes stopped in teardown.
     */
    MapVpnService map;

    /**
     * Runs before each test, so every test begins with the same stored servers, network and no
     * leftover threads or recorded tunnel entries.
     */
    @Before
    public void device() {
        // Clearing the static instance makes the getInstance calls below build one on this test's
        // application.
        AppConfig.instance = null;
        // A watchdog thread left running is interrupted and dropped, so the auto-connect test sees
        // only a thread it started itself.
        if (AppConfig.watchdog != null) AppConfig.watchdog.interrupt();
        AppConfig.watchdog = null;
        // the app's crash handler would post a report and end the JVM for a stray thread's error
        Thread.setDefaultUncaughtExceptionHandler(null);
        // The recorder list is static, so entries from an earlier tunnel would otherwise satisfy
        // the containsAll check in the killer test.
        TunDeviceShadow.tun.clear();
        // The hub is a process-wide singleton, so listeners registered by earlier activities
        // outlive them unless cleared here.
        GlobalLogHub.getInstance().listeners.clear();
        app = RuntimeEnvironment.getApplication();
        // Wi-Fi is both registered and set as the active network, while a VPN network exists but
        // is disconnected.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_VPN, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Both stores are read from the same fresh instance built by this call.
        prefs = AppConfig.getInstance(app).prefs;
        config = AppConfig.getInstance(app).configPrefs;
        // Written before any screen is built, so each screen reads it from its first onCreate.
        config.edit().putBoolean("batteryState", true).apply();
        // With this cache and Cisco chosen, the main screen starts on Alpha, the first Cisco
        // server, as the first test asserts.
        prefs.edit().putString("server_data_cache", SERVERS).putString("current_service", "Cisco").apply();
        // the MAP service hands out its binder, as the system does on a bind
        map = Robolectric.setupService(MapVpnService.class);
        // After this registration, a bind with this intent resolves to the service's component and
        // the binder its onBind returned.
        Intent bind = new Intent(app, MapVpnService.class);
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, MapVpnService.class), map.onBind(bind));
    }

    /**
     * Runs after every test, pass or fail.
     */
    @After
    public void watchdog() {
        // Interrupts a watchdog the test left running so it does not keep sleeping past the test.
        if (AppConfig.watchdog != null) AppConfig.watchdog.interrupt();
        // Ends any processes the MAP service started during the test.
        map.stopAllProcesses();
    }

    /** The next start of that service class the app asked for. */
    Intent started(Class<?> cls) {
        // Each call pops intents from the application's queue of started services. Starts of other
        // classes ahead of the match are consumed and lost, and null comes back once the queue is
        // empty. A second call for the same class finds a later start, not the same one.
        Intent intent;
        while ((intent = shadowOf((Application) app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) return intent;
        }
        return null;
    }

    /**
     * Stores a logged-in user, name and password, whose account has the given whole days left.
     */
    void user(int days) {
        // The expiry date is now plus days × 86400000 ms plus one hour, formatted in local time.
        // For 3 days it is now + 259200000 + 3600000 ms, so the date lies an hour beyond the whole
        // days.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + days * 86400000L + 3600000L));
        // expire_sec is the same span without the hour; 3 days gives 259200, the extra the account
        // checker is expected to receive.
        prefs.edit().putString("username", "ali").putString("password", "pw").putString("expire_data", date)
                .putInt("expire_sec", days * 86400).apply();
    }

    /**
     * Runs the activity through create, start, resume and visible. A user must be stored first, or
     * the screen finishes back to the splash screen.
     */
    MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Reads the message view of the app's alert dialog layout; a dialog without that view fails
     * with a null pointer.
     */
    static String body(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertdialog_body_msg)).getText().toString();
    }

    /**
     * Drawer switches and buttons live in menu items' action views, so they are found through the
     * menu item rather than through the activity.
     */
    static <T extends View> T drawer(MainActivity activity, int menuId, int viewId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        return nav.getMenu().findItem(menuId).getActionView().findViewById(viewId);
    }

    /**
     * Each call consumes one intent from the activity's queue of started activities.
     */
    static Intent nextActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mainScreenShowsStoredUserAndFirstServer() {
        user(20);
        // The stored download total is a byte count kept as a string; 2048 bytes shows as "2.0
        // KB".
        config.edit().putString("TRAFFIC_DOWN", "2048").apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("ali", ((TextView) header.findViewById(R.id.profile_username)).getText().toString());
        assertTrue(((TextView) header.findViewById(R.id.profile_days_remaining)).getText().toString().contains("20"));
        assertEquals("Alpha", activity.serverTitle.getText().toString());
        assertEquals("alpha.test", prefs.getString("current_server", null));
        assertEquals("Cisco", activity.serviceName.getText().toString());
        assertEquals("2.0 KB", activity.downloadText.getText().toString());
        // every 5 s the stored total plus the session's bytes
        activity.onTrafficUpdate(1024, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("3.0 KB", activity.downloadText.getText().toString());
        // a connection's running totals, across a pause, are stored once when it stops
        prefs.edit().putBoolean("is_start", true).apply();
        VpnEventHub.updateTraffic(1024, 1024);
        controller.pause();
        VpnEventHub.updateTraffic(3072, 1024);
        controller.resume();
        activity.stopVpn();
        // Stored 2048 plus the last download total of 3072, the one sent while paused, gives 5120,
        // added only once.
        assertEquals("5120", config.getString("TRAFFIC_DOWN", null));
        // Puts the hub's totals back to zero before the next test.
        VpnEventHub.updateTraffic(0, 0);
        // 20 days left: more than 864000 s, no account checker
        assertNull(started(AccountChecker.class));
    }

    @Test
    public void connectedStateCountsTheConnectionTime() {
        user(20);
        MainActivity activity = main();
        // The static method takes the activity to switch into its connected look and start the
        // timer.
        MainActivity.showConnectedState(activity);
        // Robolectric moves its clock on while it runs animations: stop the screen's own
        activity.powerAnimation.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // 61 s of idle time shows as hh:mm:ss "00:01:01", and the activity's connectionTime field
        // holds the same string.
        assertEquals("00:01:01", activity.connectionTimeText.getText().toString());
        assertEquals(activity.connectionTime, activity.connectionTimeText.getText().toString());
        // past the timer's 824 s it goes on counting
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(840));
        // 61 + 840 = 901 s, which is 15 min 1 s.
        assertEquals("00:15:01", activity.connectionTimeText.getText().toString());
    }

    @Test
    public void noStoredUserGoesBackToSplash() {
        // finishing in onCreate, the activity gets no onStart/onResume
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // No user was stored here, so onCreate sends the app back to the splash screen.
        assertEquals(SplashScreenActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renewalReminderOnceADayForOneToFourDays() {
        // Three days falls inside the reminder window, so the dialog appears as the screen starts.
        user(3);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog reminder = ShadowDialog.getLatestDialog();
        // The reminder text is the charge-account string formatted with the day count, 3.
        assertEquals(app.getString(R.string.userChargeAccount, 3), body(reminder));
        // A nonzero day mark is stored once the reminder has been shown.
        assertTrue(config.getLong("expire_reminder_day", 0) > 0);
        reminder.dismiss();
        controller.pause();
        // the countdown receiver goes with the pause and comes back on resume
        assertFalse(shadowOf((Application) app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver == controller.get().countdownReceiver));
        controller.resume();
        // The latest dialog is still the dismissed one, so resuming on the same day shows no
        // second reminder.
        assertTrue(ShadowDialog.getLatestDialog() == reminder);
        // the checker is started for 1..864000 s left
        Intent checker = started(AccountChecker.class);
        // 3 × 86400 = 259200 seconds are passed to the checker as its extra.
        assertEquals(3 * 86400, checker.getIntExtra("expire_sec", 0));
    }

    @Test
    public void globalMessageOnceADayNewerRandIdAtOnce() {
        user(20);
        // With message_fa empty, the dialog shows message_en.
        prefs.edit().putString("global_message", "{\"rand_id\":4,\"message_fa\":\"\",\"message_en\":\"Hello\"}").apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals("Hello", body(first));
        assertEquals(4, config.getInt("global_rand_id", 0));
        // The last message time is set one hour back, and with the same rand_id the resume below
        // shows nothing new.
        config.edit().putLong("glob_message_time", Utils.currentUnixTime() - 3600).apply();
        controller.pause().resume();
        assertTrue(ShadowDialog.getLatestDialog() == first);
        // A higher rand_id shows at once despite the hour-old time, and its nonempty Persian text
        // "Salam" is the one shown.
        prefs.edit().putString("global_message", "{\"rand_id\":5,\"message_fa\":\"Salam\",\"message_en\":\"Hello\"}").apply();
        controller.pause().resume();
        assertEquals("Salam", body(ShadowDialog.getLatestDialog()));
        assertEquals(5, config.getInt("global_rand_id", 0));
    }

    @Test
    public void negativeExpireSecWarnsAndDismissGoesToLogin() {
        user(20);
        // The expiry date stays 20 days ahead; only the negative seconds lead to the
        // finished-account warning.
        prefs.edit().putInt("expire_sec", -5).apply();
        MainActivity activity = main();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.userAccountFinished), body(warning));
        // The warning comes with a start of the killer service.
        assertNotNull(started(VpnKillerService.class));
        warning.dismiss();
        // Runs the work posted by the dismiss before the login intent is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
    }

    @Test
    public void chooseServiceListsServicesAndStoresTheTap() {
        user(20);
        // The list of services offered is stored before the main screen is built.
        config.edit().putString("available_services", "[\"Cisco\",\"P2P\"]").apply();
        MainActivity activity = main();
        activity.findViewById(R.id.choose_service_row).performClick();
        Intent open = nextActivity(activity);
        // The chooser is built from the very intent the main screen sent, so its result can be
        // handed back to the main screen below.
        ChooseService choose = Robolectric.buildActivity(ChooseService.class, open).setup().get();
        RecyclerView list = choose.findViewById(R.id.serviceRecycleView);
        ServerListAdapter adapter = (ServerListAdapter) list.getAdapter();
        ServiceInfo cisco = (ServiceInfo) adapter.items.get(0);
        // Three Cisco servers over two distinct flags, de and us, from the cached list.
        assertEquals(3, cisco.attributes.get("count"));
        assertEquals(2, ((java.util.List) cisco.attributes.get("flags")).size());
        // Measuring and laying out make the list create view holders; without this, looking up a
        // holder by position returns null.
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        // a recycled row shows only the flags of the service it is bound to now
        ServiceViewHolder row = (ServiceViewHolder) list.findViewHolderForAdapterPosition(0);
        adapter.onBindViewHolder(row, 1);
        // Rebound to position 1, the row holds one flag view, not the two it showed for Cisco.
        assertEquals(1, row.serversListView.getChildCount());
        adapter.onBindViewHolder(row, 0);
        ((ServiceViewHolder) list.findViewHolderForAdapterPosition(1)).serviceHolderView.performClick();
        // Tapping the second row stores its service name, "V2ray".
        assertEquals("V2ray", prefs.getString("current_service", null));
        Intent result = shadowOf(choose).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        // The chooser's result reaches the main screen as if the system had delivered it, and the
        // label switches to the V2ray string.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, result);
        assertEquals(app.getString(R.string.v2ray_service), activity.serviceName.getText().toString());
    }

    @Test
    public void chooseServerSearchesAndStoresTheTap() {
        user(20);
        // Gamma's position is stored first, so the 0 asserted later proves the tap overwrote it.
        config.edit().putInt("server_pos", 2).apply();
        MainActivity activity = main();
        activity.findViewById(R.id.choose_server_row).performClick();
        Intent open = nextActivity(activity);
        ChooseServer choose = Robolectric.buildActivity(ChooseServer.class, open).setup().get();
        RecyclerView list = choose.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        SearchView search = choose.findViewById(R.id.filter_rows);
        // "zzz" matches no server: the not-found view shows and the adapter is empty.
        search.setQuery("zzz", false);
        assertEquals(View.VISIBLE, choose.notFoundView.getVisibility());
        assertEquals(0, choose.adapter.getItemCount());
        // "bet" matches only Beta.
        search.setQuery("bet", false);
        assertEquals(View.GONE, choose.notFoundView.getVisibility());
        assertEquals(1, choose.adapter.getItemCount());
        // Laid out after filtering, so the holder at position 0 belongs to the filtered list.
        list.layout(0, 0, 400, 800);
        // the row's position is the filtered list's; it is stored as server_pos
        ((ServerViewHolder) list.findViewHolderForAdapterPosition(0)).containerView.performClick();
        // Runs the work the tap posted before the stored values are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Address and flag are stored under keys prefixed with the service name, Cisco.
        assertEquals("beta.test", config.getString("Cisco_LAST_SERVER_ADDRESS", null));
        assertEquals("us", config.getString("Cisco_LAST_SERVER_FLAG", null));
        assertEquals("chrome", config.getString("fingerprint", null));
        // Beta is at 0 in the filtered list but at 1 in the full Cisco list; the filtered position
        // is the one stored.
        assertEquals(0, config.getInt("server_pos", -1));
        assertEquals("beta.test", prefs.getString("current_server", null));
        assertTrue(choose.isFinishing());
        Intent result = shadowOf(choose).getResultIntent();
        // The chosen flag travels back in the result as server_img.
        assertEquals("us", result.getStringExtra("server_img"));
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, result);
        assertEquals("Beta", activity.serverTitle.getText().toString());
    }

    @Test
    public void drawerSettingsStoreAndOpen() {
        user(20);
        // Social links are stored as JSON keyed by network before the drawer is built.
        config.edit().putString("socials_links", "{\"telegram\":\"https://t.test/x\"}").apply();
        MainActivity activity = main();
        SwitchCompat kill = drawer(activity, R.id.switch_menu, R.id.switch_kill_switch);
        // Switching the kill switch on stores it and opens the system's VPN settings screen.
        kill.setChecked(true);
        assertTrue(config.getBoolean("kill_switch", false));
        assertEquals("android.settings.VPN_SETTINGS", nextActivity(activity).getAction());
        drawer(activity, R.id.switch_menu, R.id.whatismyip).performClick();
        // The IP-check row opens a fixed address rather than a stored link.
        assertEquals("https://whatismyipaddress.com", nextActivity(activity).getDataString());
        drawer(activity, R.id.social_menu, R.id.telegram_holder).performClick();
        // The Telegram row opens the link stored under the telegram key.
        assertEquals("https://t.test/x", nextActivity(activity).getDataString());
    }

    @Test
    public void autoConnectStartsAndStopsTheWatchdog() throws InterruptedException {
        user(20);
        MainActivity activity = main();
        SwitchCompat auto = drawer(activity, R.id.switch_menu, R.id.switch_auto_connect);
        // Unchecking first stores false; the default of true in the read proves the value was
        // written.
        auto.setChecked(false);
        assertFalse(config.getBoolean("auto_connect", true));
        // With is_start set, checking the switch again starts the watchdog thread.
        prefs.edit().putBoolean("is_start", true).apply();
        auto.setChecked(true);
        assertNotNull(AppConfig.watchdog);
        assertTrue(AppConfig.watchdog.isAlive());
        // A reference is kept because unchecking sets the static field to null.
        Thread watchdog = AppConfig.watchdog;
        auto.setChecked(false);
        assertNull(AppConfig.watchdog);
        // the interrupt flag clears as the sleeping thread wakes: wait for its end instead
        watchdog.join(5000);
        assertFalse(watchdog.isAlive());
    }

    @Test
    public void languageSwitchStoresAndRecreates() {
        user(20);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SwitchCompat lang = drawer(controller.get(), R.id.switch_menu, R.id.switch_change_lang);
        lang.setChecked(true);
        // Idling runs the posted recreate before the stores and the locale are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("language_fa", false));
        assertTrue(config.getBoolean("locale_fa", false));
        // The activity is read from the controller only after idling, so the check sees its locale
        // as it stands then.
        assertEquals("fa", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void perAppSwitchShowsAndHidesButtonAndGrid() {
        user(20);
        // Only org.alpha is installed; org.gone in the stored list is not, so the grid shows one
        // icon.
        install("org.alpha", "Alpha Mail");
        prefs.edit().putString("disallowed_apps", "[\"org.alpha\",\"org.gone\"]").apply();
        MainActivity activity = main();
        // the grid shows the icons of the chosen apps still installed
        assertEquals(1, activity.appGridView.getAdapter().getCount());
        SwitchCompat perApp = drawer(activity, R.id.perpapp_menu, R.id.perapp_switch);
        Button button = drawer(activity, R.id.perpapp_menu, R.id.choose_app);
        perApp.setChecked(true);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.VISIBLE, activity.appGridView.getVisibility());
        assertTrue(prefs.getBoolean("config_per_app", false));
        perApp.setChecked(false);
        // Hiding is checked only after a second of main-looper time has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.appGridView.getVisibility());
        assertEquals(View.GONE, button.getVisibility());
        assertFalse(config.getBoolean("per_apps_enabled", true));
        // While not connected, turning the switch off shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        prefs.edit().putBoolean("is_start", true).apply();
        perApp.setChecked(true);
        // Once is_start is set, turning per-app on shows the reload notice.
        assertEquals(app.getString(R.string.perAppReload), body(ShadowDialog.getLatestDialog()));
    }

    /**
     * Registers a package with a label and an icon, so screens that list apps get a name and a
     * drawable for it.
     */
    void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable());
    }

    @Test
    public void perAppActivityListsFiltersAndSaves() {
        install("org.alpha", "Alpha Mail");
        install("org.beta", "Beta Maps");
        // org.beta is chosen beforehand, so it is listed first though Alpha would come first by
        // label.
        prefs.edit().putString("disallowed_apps", "[\"org.beta\"]").apply();
        ActivityController<PerAppActivity> controller = Robolectric.buildActivity(PerAppActivity.class).setup();
        PerAppActivity activity = controller.get();
        PerAppAdapter adapter = activity.appAdapter;
        assertEquals("org.beta", ((com.velnerix.vpn.perApp.PackageAppInfo) adapter.items.get(0)).packageName);
        // The app's own package is never among the listed apps; the loop variable shadows the
        // context field.
        for (Object app : adapter.items) assertFalse(activity.getPackageName().equals(((com.velnerix.vpn.perApp.PackageAppInfo) app).packageName));
        SearchView search = activity.findViewById(R.id.filter_rows);
        // The lowercase query finds "Alpha Mail", so matching ignores case here.
        search.setQuery("mail", false);
        assertEquals(1, adapter.getItemCount());
        search.setQuery("nothing", false);
        assertEquals(View.VISIBLE, activity.notFoundView.getVisibility());
        // An empty query brings back the full list, with Beta at 0 and Alpha at 1.
        search.setQuery("", false);
        RecyclerView list = activity.findViewById(R.id.perAppView);
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        PerAppAdapter.AppViewHolder alpha = (PerAppAdapter.AppViewHolder) list.findViewHolderForAdapterPosition(1);
        alpha.checkBox.performClick();
        activity.findViewById(R.id.perpAppSaveData).performClick();
        // The newly ticked app is added after the one chosen earlier.
        assertEquals("[\"org.beta\",\"org.alpha\"]", prefs.getString("disallowed_apps", null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void perAppBackSaves() {
        install("org.alpha", "Alpha Mail");
        ActivityController<PerAppActivity> controller = Robolectric.buildActivity(PerAppActivity.class).setup();
        // Marks an app chosen directly in the adapter, without a tap.
        controller.get().appAdapter.selected.add("org.alpha");
        // A back press saves the selection just as the save button does.
        controller.get().onBackPressed();
        assertEquals("[\"org.alpha\"]", prefs.getString("disallowed_apps", null));
    }

    @Test
    public void logoutClearsCredentialsAndOpensLogin() {
        user(20);
        MainActivity activity = main();
        // Drains the start queue up to the checker's start, so the killer's start below is looked
        // for only among later starts.
        started(AccountChecker.class);
        ((NavigationView) activity.findViewById(R.id.nav_view)).findViewById(R.id.logout_btn).performClick();
        // The username is stored as an empty string, not removed, so the null default does not
        // come back.
        assertEquals("", prefs.getString("username", null));
        assertEquals("", config.getString("PASSWORD", null));
        // Logout stops the account checker.
        assertEquals(AccountChecker.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertNotNull(started(VpnKillerService.class));
        assertEquals(LoginActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
    }

    /**
     * Creates the checker and delivers the intent as start id 1.
     */
    ServiceController<AccountChecker> checker(Intent intent) {
        return Robolectric.buildService(AccountChecker.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void accountCheckerCountsDownThenExpires() {
        ServiceController<AccountChecker> controller = checker(new Intent().putExtra("expire_sec", 15));
        AccountChecker service = controller.get();
        // A second start with 500 s leaves the count at its first value, 15.
        controller.withIntent(new Intent().putExtra("expire_sec", 500)).startCommand(0, 2);
        assertEquals(15, service.expireSec);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The count moves in steps of 10: from 15 to 5 within the first second, then to -5 by 11
        // s.
        assertEquals(5, service.expireSec);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(-5, service.expireSec);
        // A negative count alone does not yet mark the account expired; by 21 s it is marked.
        assertFalse(prefs.getBoolean("account_expired", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(prefs.getBoolean("account_expired", false));
        assertNotNull(started(VpnKillerService.class));
        // On expiry the checker starts the killer, sends STOP_SERVICE to the MAP service and stops
        // itself.
        assertEquals("STOP_SERVICE", started(MapVpnService.class).getAction());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void accountCheckerEndsTheAppWhileMainScreenIsInFront() {
        // With the main screen marked as in front, a count of 0 kills the process within a second.
        prefs.edit().putBoolean("user_in_main", true).apply();
        checker(new Intent().putExtra("expire_sec", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void accountCheckerStartWithoutExtraStops() {
        AccountChecker service = checker(new Intent()).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Without the extra, the count reads 0 and the service stops itself.
        assertEquals(0, service.expireSec);
    }

    @Test
    public void vpnKillerBringsUpAndClosesADummyTunnel() {
        VpnKillerService service = Robolectric.buildService(VpnKillerService.class).create().startCommand(0, 1).get();
        assertTrue(TunDeviceShadow.tun.containsAll(java.util.Arrays.asList("address 10.0.0.0/24", "route 0.0.0.0/0", "up")));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
