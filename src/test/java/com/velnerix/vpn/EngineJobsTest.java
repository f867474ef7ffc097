/*
 * Drives the main screen through Robolectric against a local MockWebServer to check each VPN
 * engine's connect and disconnect path from the power button. setUp fakes a device with Wi-Fi up
 * and the VPN network down, grants notification and VPN consent, and registers the map service's
 * binder. Each test then seeds preferences through open, presses the button, hands the recorded
 * start intent to the engine's onStartCommand itself, and waits with await while idling the main
 * looper. Assertions read the status text, the stored connection_status, the tunnel settings
 * recorded in TunDeviceShadow.tun and the requests the server received. tearDown stops the
 * watchdog thread, the activity and the map service before resetting the shadows and the server.
 */
package com.velnerix.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.velnerix.ancvpn.R;
import com.velnerix.vpn.mapproto.MapVpnService;

import app.openconnect.core.OpenVpnService;
import de.blinkt.openvpn.core.OpenVPNService;
import dev.dev7.lib.v2ray.services.V2rayVPNService;
import dialog.DialogHelper;
import app.openconnect.core.NativeInit;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

/** VPN engines: connect and disconnect from the power button for each service, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {

    /**
     * Local HTTP server that answers the engines' requests; responses are served in the order each
     * test enqueues them.
     */
    private MockWebServer server;
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The map service created in setUp with its binder registered for binding; tests call its
     * onStartCommand directly.
     */
    private MapVpnService map;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Clears the JVM-wide default handler so one set during an earlier test does not receive
        // this test's background-thread exceptions.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Resets the static AppConfig.instance, since statics outlive a single test in the same
        // JVM.
        AppConfig.instance = null;
        DialogHelper.client = new OkHttpClient();
        // Empties the tunnel-setting record so the contains checks see only lines written during
        // this test.
        TunDeviceShadow.tun.clear();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowVpnService.setPrepareResult(null); // VPN consent given
        // The device: a VPN network that is down, Wi-Fi up.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Reports the VPN network as DISCONNECTED; the watchdog test counts on this to see the VPN
        // as down.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_VPN, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.DISCONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Gives the active network Wi-Fi transport capabilities.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // Bound services answer with their own binders, as the system hands them out.
        map = bindable(MapVpnService.class, null);
    }

    @After
    public void tearDown() throws Exception {
        // The watchdog is a thread held in a static field; interrupting and clearing it keeps it
        // from running on into the next test.
        if (AppConfig.watchdog != null) AppConfig.watchdog.interrupt();
        AppConfig.watchdog = null;
        // Walks the activity through pause, stop and destroy so its lifecycle teardown runs.
        if (controller != null) controller.pause().stop().destroy();
        if (map != null) map.stopAllProcesses();
        // Resets ShadowVpnService's static state, including any prepare result a test set.
        ShadowVpnService.reset();
        server.shutdown();
    }

    /**
     * Creates the service through Robolectric's lifecycle and registers its onBind binder for an
     * intent of that class and action, so a bindService call with a matching intent receives this
     * instance's binder; action is null for the engines bound without one.
     */
    private <T extends Service> T bindable(Class<T> cls, String action) {
        T service = Robolectric.setupService(cls);
        Intent intent = new Intent(app, cls).setAction(action);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, cls), service.onBind(intent));
        return service;
    }

    /** The main screen behind the splash's gate: a stored user, the service and its server. */
    private void open(String service, String server) {
        open(service, server, false);
    }

    /**
     * Seeds what the main screen reads: credentials and current_service in AppPrefs, and
     * auto_connect plus the server under a key built from the service, e.g. "MAP" gives
     * MAP_LAST_SERVER_ADDRESS in app_config. setup() then runs create, start and resume.
     */
    private void open(String service, String server, boolean autoConnect) {
        app.getSharedPreferences("AppPrefs", 0).edit().putString("username", "user1").putString("password", "pass1")
                .putString("current_service", service).commit();
        app.getSharedPreferences("app_config", 0).edit().putBoolean("auto_connect", autoConnect)
                .putString(service + "_LAST_SERVER_ADDRESS", server).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // After idling, the loop drains the started-service queue, so started() later sees only
        // services started by later actions such as press().
        ShadowLooper.idleMainLooper();
        while (shadowOf(app).getNextStartedService() != null) ; // bindings
    }

    private void press() {
        // Clicks the power button, which connects when off and disconnects when on, as these tests
        // use it.
        activity.findViewById(R.id.powerOnOff).performClick();
    }

    /** The next service start of that class the app asked for (the system's part is the test's). */
    private Intent started(Class<?> cls) {
        Intent intent;
        // Pops the queue until an intent for cls appears; intents of other classes are consumed
        // and lost, and null means the queue ran dry.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) return intent;
        }
        return null;
    }

    /**
     * Polls the condition up to 300 times with 20 ms sleeps, about 6 s, idling the main looper
     * each round so work posted from background threads runs; fails with "timed out" when the
     * condition never holds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        fail("timed out");
    }

    private String status() {
        return activity.statusText.getText().toString();
    }

    private void awaitConnected() throws InterruptedException {
        // Connected means the status text shows btn_status_value_on, isStart is set and
        // connection_status is 2; the consent test sees 1 right after the start.
        await(() -> status().equals(activity.getString(R.string.btn_status_value_on)));
        assertTrue(activity.appSettings.isStart());
        assertEquals(2, activity.appSettings.prefs.getInt("connection_status", 0));
    }

    /** Second press: the screen is reset and the VPN killer started. */
    private void disconnect() {
        press();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.btn_status_value_diss), status());
        assertFalse(activity.appSettings.isStart());
        // getAllStartedServices reads the whole start history without consuming the queue that
        // started() pops, so the killer start is found whatever was drained before.
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(VpnKillerService.class.getName())));
    }

    /**
     * Body text of the most recent dialog, or null when none has been shown.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.alertdialog_body_msg)).getText().toString();
    }

    private static String mapConfig(String dns) {
        return "MA-Address: 10.8.0.2\nMA-Netmask: 255.255.255.0\nMA-MTU: 1380\n" + dns;
    }

    @Test
    public void ciscoConnectsThroughOpenConnectAndDisconnects() throws Exception {
        OpenVpnService engine = bindable(OpenVpnService.class, null);
        // Two identical login responses, one for each engine start in this test: the first connect
        // and the reconnect.
        for (int i = 0; i < 2; i++) {
            server.enqueue(new MockResponse().addHeader("X-CSTP-Address", "10.10.0.2")
                    .addHeader("X-CSTP-Netmask", "255.255.255.0").addHeader("X-CSTP-MTU", "1400").addHeader("X-CSTP-DNS", "10.10.0.1"));
        }
        open("Cisco", server.url("/").toString());
        press();
        // The start intent press() requested; Robolectric records service starts without running
        // them, so the test delivers it to the engine itself.
        Intent start = started(OpenVpnService.class);
        assertEquals("user1", start.getStringExtra("username"));
        engine.onStartCommand(start, 0, 1);
        awaitConnected();
        // The first recorded request is the login, posting the stored credentials form-encoded.
        RecordedRequest login = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("username=user1&password=pass1", login.getBody().readUtf8());
        assertTrue(TunDeviceShadow.tun.contains("address 10.10.0.2/24"));

        // The watchdog's reconnect: stopVpn drops the callback, and the new start makes another one.
        activity.tryReconnect();
        assertNull(engine.tunnel);
        assertNotNull(activity.vpnConnection);
        ShadowLooper.idleMainLooper();
        started(OpenVpnService.class); // the new callback's binding
        // The next OpenVpnService intent after that binding is the new start, delivered with start
        // id 2.
        engine.onStartCommand(started(OpenVpnService.class), 0, 2);
        await(() -> engine.tunnel != null);

        disconnect();
        // After the disconnect, both the engine's tunnel and the activity's connection callback
        // are null.
        assertNull(engine.tunnel);
        assertNull(activity.vpnConnection);
    }

    @Test
    public void openVpnFetchesItsProfileConnectsAndDisconnects() throws Exception {
        // This engine is bound with the START_SERVICE action, so its binder is registered for
        // intents carrying that action.
        OpenVPNService engine = bindable(OpenVPNService.class, "de.blinkt.openvpn.START_SERVICE");
        String profile = "client\nifconfig 10.9.0.2 255.255.255.0\ndhcp-option DNS 10.9.0.1\ntun-mtu 1400\n";
        server.enqueue(new MockResponse().setBody(profile));
        open("OpenVpn", server.url("/profile.ovpn").toString());
        press();
        // press() fetches the profile from the stored server URL before any engine start.
        assertEquals("/profile.ovpn", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // A one-element array lets the lambda below store the intent, since lambdas can capture
        // only effectively final locals.
        Intent[] start = new Intent[1];
        await(() -> (start[0] = started(OpenVPNService.class)) != null);
        // The fetched profile is cached verbatim under last_open_vpn_profile.
        assertEquals(profile, activity.appSettings.prefs.getString("last_open_vpn_profile", ""));
        engine.onStartCommand(start[0], 0, 1);
        awaitConnected();
        // The profile's ifconfig, dhcp-option DNS and tun-mtu lines reach the tunnel as address
        // with /24, dns and mtu.
        assertTrue(TunDeviceShadow.tun.containsAll(Arrays.asList("address 10.9.0.2/24", "dns 10.9.0.1", "mtu 1400")));

        disconnect();
        assertNull(engine.tunnel);
    }

    @Test
    public void mapConnectsThroughTheNativeSessionAndDisconnects() throws Exception {
        // The first response answers the login and sets the midc cookie; the second carries the
        // session configuration with two DNS lines.
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "midc=c1; Path=/"));
        server.enqueue(new MockResponse().setBody(mapConfig("MA-DNS: 10.8.0.1\nMA-DNS: 10.8.0.3\n")));
        app.getSharedPreferences("app_config", 0).edit().putBoolean("per_apps_enabled", true).commit();
        // An app that is gone is skipped; the installed one after it is still excluded.
        PackageInfo mail = new PackageInfo();
        mail.packageName = "org.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        shadowOf(app.getPackageManager()).installPackage(mail);
        // disallowed_apps is a JSON array of package names, applied because per_apps_enabled is
        // set above.
        app.getSharedPreferences("AppPrefs", 0).edit().putString("disallowed_apps", "[\"org.example.gone\",\"org.example.mail\"]").commit();
        open("MAP", "https://localhost:" + server.getPort());
        press();
        map.onStartCommand(started(MapVpnService.class), 0, 1);
        awaitConnected();
        // The login goes to /login; the configuration request then sends back the cookie from the
        // login's Set-Cookie.
        assertEquals("/login", server.takeRequest(1, TimeUnit.SECONDS).getPath());
        assertEquals("midc=c1", server.takeRequest(1, TimeUnit.SECONDS).getHeader("Cookie"));
        // The recorded settings include a default route, both DNS servers, the configured MTU, the
        // installed app excluded and the interface brought up.
        assertTrue(TunDeviceShadow.tun.containsAll(Arrays.asList(
                "address 10.8.0.2/24", "route 0.0.0.0/0", "dns 10.8.0.1", "dns 10.8.0.3", "mtu 1380", "disallow org.example.mail", "up")));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the session's traffic, each second
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "traffic_statics".equals(i.getStringExtra("type"))));

        disconnect();
        // Disconnect leaves the map service stopped and its tun interface cleared.
        assertTrue(map.stopped);
        assertNull(map.tunInterface);
    }

    @Test
    public void mapStartUsesItsOwnCredentialsAndPort() throws Exception {
        // An empty login response; the second response is the configuration.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setBody(mapConfig("MA-DNS: 10.8.0.1\nMA-DNS: 10.8.0.3\n")));
        // A start built by hand, without the main screen, carrying its own credentials and a
        // host:port address.
        Intent start = new Intent(app, MapVpnService.class).setAction("START_SERVICE").putExtra("fingerprint", "random")
                .putExtra("address", "localhost:" + server.getPort()).putExtra("username", "user2").putExtra("password", "pass2");
        map.onStartCommand(start, 0, 1);
        // The login body carries the intent's credentials.
        assertEquals("username=user2&password=pass2", server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        await(() -> map.connected);
        // the next start names no port: the default one, not the last start's
        map.onStartCommand(start.putExtra("address", "localhost"), 0, 2);
        assertEquals(443, map.port);
        // Waits up to 5 s for the session thread of the second start before tearDown.
        map.vpnThread.join(5000);
    }

    @Test
    public void mapConfigWithOneDnsLineStopsWithTheError() throws Exception {
        server.enqueue(new MockResponse());
        // Configuration with a single DNS line, which the test expects to end the session with
        // hostError.
        server.enqueue(new MockResponse().setBody(mapConfig("MA-DNS: 10.8.0.1\n")));
        open("MAP", "https://localhost:" + server.getPort());
        press();
        map.onStartCommand(started(MapVpnService.class), 0, 1);
        await(() -> activity.getString(R.string.hostError).equals(dialogText()));
        assertTrue(map.stopped);
        // No interface was brought up, and the screen is back to disconnected.
        assertFalse(TunDeviceShadow.tun.contains("up"));
        assertEquals(activity.getString(R.string.btn_status_value_diss), status());
    }

    @Test
    public void withoutVpnConsentTheButtonAsksAndGoesOnWhenGranted() {
        open("MAP", "https://localhost:" + server.getPort());
        // A non-null prepare intent means VPN consent is missing, so the press launches it for a
        // result instead of starting the engine.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        press();
        assertEquals("android.net.vpn.PREPARE", shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        assertNull(started(MapVpnService.class));

        ShadowVpnService.setPrepareResult(null);
        // Granting consent delivers RESULT_OK to the activity, which then starts the map service
        // and stores connection_status 1.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNotNull(started(MapVpnService.class));
        assertEquals(1, activity.appSettings.prefs.getInt("connection_status", 0));
    }

    @Test
    public void v2rayStartsItsEncryptedProfileAndDisconnects() throws Exception {
        V2rayVPNService engine = Robolectric.setupService(V2rayVPNService.class);
        // The profile is encrypted with AccountJobsTest's helper; its outbound points at this
        // server and its inbound is a socks port.
        String body = AccountJobsTest.encrypt("{\"inbounds\":[{\"protocol\":\"socks\",\"port\":10808}],\"outbounds\":[{\"settings\":"
                + "{\"vnext\":[{\"address\":\"localhost\",\"port\":" + server.getPort() + "}]}}],\"dns\":{\"servers\":[\"10.7.0.1\"]}}");
        server.enqueue(new MockResponse().setBody(body));
        open("V2ray", server.url("/p2p.json").toString());
        press();
        Intent[] start = new Intent[1];
        await(() -> (start[0] = started(V2rayVPNService.class)) != null);
        // The cache keeps the response body as received, still encrypted.
        assertEquals(body, activity.appSettings.prefs.getString("cache_last_p2p_config", ""));
        // The parsed config exposes the socks inbound port, and its JSON adds statsOutboundUplink,
        // which the fetched profile lacks.
        assertEquals(10808, NativeInit.v2rayConfig.socksPort);
        assertTrue(NativeInit.v2rayConfig.configJson.contains("statsOutboundUplink"));
        engine.onStartCommand(start[0], 0, 1);
        awaitConnected();
        assertTrue(TunDeviceShadow.tun.contains("dns 10.7.0.1"));

        disconnect();
        // Delivers the next V2rayVPNService intent recorded after the first start; afterwards the
        // engine holds no tunnel.
        engine.onStartCommand(started(V2rayVPNService.class), 0, 2);
        assertNull(engine.tunnel);
    }

    @Test
    public void profileFetchFailureStopsWithTheHostError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        open("OpenVpn", server.url("/gone.ovpn").toString());
        press();
        await(() -> activity.getString(R.string.hostError).equals(dialogText()));
        assertEquals(activity.getString(R.string.btn_status_value_diss), status());
        // The default of -1 shows that 0 was actually written rather than just absent.
        assertEquals(0, activity.appSettings.prefs.getInt("connection_status", -1));
    }

    @Test
    public void v2rayConfigWithoutInboundsOrEndpointStartsNothing() {
        open("V2ray", server.url("/").toString());
        // The first config has no inbounds and the second has outbounds without a vnext endpoint;
        // neither leads to an engine start.
        activity.startV2ray("{\"outbounds\":[{\"settings\":{\"vnext\":[{\"address\":\"localhost\",\"port\":1}]}}]}");
        activity.startV2ray("{\"inbounds\":[{\"protocol\":\"socks\",\"port\":10808}],\"outbounds\":[{\"settings\":{}}]}");
        assertNull(started(V2rayVPNService.class));
    }

    @Test
    public void watchdogReconnectsAtMostEvery15sAndGivesUpAfter10Tries() throws Exception {
        // auto_connect is on for this test.
        open("MAP", "https://localhost:" + server.getPort(), true);
        press();
        assertNotNull(started(MapVpnService.class));
        SharedPreferences prefs = activity.appSettings.prefs;
        // Marks the VPN started and the last recheck 5 s ago.
        prefs.edit().putBoolean("is_start", true).putLong("last_recheck_time", Utils.currentUnixTime() - 5).commit();
        controller.pause(); // connected, away from the main screen, the VPN network down
        // A real-time wait for the watchdog thread; with the last recheck about 5 to 8 s old, no
        // reconnect is counted.
        Thread.sleep(3000);
        ShadowLooper.idleMainLooper();
        assertEquals(0, prefs.getInt("last_reconnect_count", 0));

        // a device that reports no VPN network: the VPN counts as down
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_VPN, null);
        // With the recheck 20 s back, the watchdog reconnects once, restarts the map service and
        // stamps last_recheck_time anew, under 5 s old.
        prefs.edit().putLong("last_recheck_time", Utils.currentUnixTime() - 20).commit();
        await(() -> prefs.getInt("last_reconnect_count", 0) == 1);
        assertNotNull(started(MapVpnService.class));
        assertTrue(Utils.currentUnixTime() - prefs.getLong("last_recheck_time", 0) < 5);

        // With 11 reconnects already counted and the recheck overdue, the watchdog thread ends,
        // clears the started flag and starts nothing.
        prefs.edit().putInt("last_reconnect_count", 11).putLong("last_recheck_time", Utils.currentUnixTime() - 20).commit();
        await(() -> !AppConfig.watchdog.isAlive());
        assertFalse(activity.appSettings.isStart());
        assertNull(started(MapVpnService.class));
    }
}
