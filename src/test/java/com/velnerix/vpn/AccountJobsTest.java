/*
 * Robolectric tests of splash startup, the account check and its answers, login, the update
 * download and the crash report, all served by a local MockWebServer. setUp replaces
 * DialogHelper.client with one whose direct dispatcher runs each call on the calling thread and
 * whose interceptor sends every URL to the server. It also clears shared statics, sets every
 * network down and gives the package a test certificate; tearDown restores the app's client. Tests
 * enqueue answers built by answer() and encrypt(), drive the screens, then idle the main looper
 * before checking started activities, dialogs and preferences.
 */
package com.velnerix.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.util.concurrent.MoreExecutors;
import com.velnerix.ancvpn.R;
import com.velnerix.vpn.updater.UpdateActivity;

import app.tasks.DelayedRunnable;
import app.vpn.ActionClickListener;
import dialog.DialogHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Account jobs: startup up to its gates and behind them, account check, login, update, crash report. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private MockWebServer server;
    private Context app;
    private ShadowConnectivityManager net;
    /**
     * The app's own client, saved here so tearDown can restore it after tests replace it.
     */
    private final OkHttpClient appClient = DialogHelper.client;

    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Cleared so the next AppConfig.getInstance cannot hand back a previous test's instance.
        AppConfig.instance = null;
        // No state from other tests: the app's crash handler (it would post a report and end the
        // JVM for a stray thread's error) and a watchdog thread still holding an older main screen.
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (AppConfig.watchdog != null) AppConfig.watchdog.interrupt();
        AppConfig.watchdog = null;
        // Every request, the ones built from the app's hidden hosts too, is answered by the local
        // server, on the calling thread.
        DialogHelper.client = new OkHttpClient.Builder()
                .dispatcher(new Dispatcher(MoreExecutors.newDirectExecutorService()))
                .addInterceptor(c -> c.proceed(c.request().newBuilder().url(server.url("/")).build())).build();
        // Shadow of the connectivity service, through which network() sets each network's state.
        net = shadowOf(app.getSystemService(ConnectivityManager.class));
        // The device's networks as a phone has them (Robolectric gives no VPN entry and no type
        // names), none of them up.
        net.clearAllNetworks();
        network(ConnectivityManager.TYPE_VPN, "VPN", false);
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
        network(ConnectivityManager.TYPE_WIFI, "WIFI", false);
        // A test certificate: not the one the app was signed with.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
    }

    @After
    public void tearDown() throws IOException {
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Tests replace the client, some several times, so restoring it here keeps later tests on
        // the app's client.
        DialogHelper.client = appClient;
        AppConfig.instance = null;
        server.shutdown();
    }

    // The app's scheme: Base64 of IV, AES/CBC cipher text, key.
    static String encrypt(String plain) throws Exception {
        // A random IV and key for each call; the key is appended to the output, which is what lets
        // Utils.aesDecrypt read the text back.
        byte[] iv = new byte[16], key = new byte[16];
        new SecureRandom().nextBytes(iv);
        new SecureRandom().nextBytes(key);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        out.write(cipher.doFinal(plain.getBytes("UTF-8")));
        out.write(key);
        // 16 IV bytes, cipher text, 16 key bytes: a 5-byte text pads to 16 cipher bytes, 48 bytes
        // in all, which is 64 Base64 characters.
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * A full account answer with the given status; tests check its ExpireSec of 3600, its one
     * service with an empty list, and its update URL "u" and hash "h".
     */
    static String answer(String status) {
        return "{\"User\":{\"Status\":\"" + status + "\",\"ExpiryDate\":\"2030-01-01 00:00:00\",\"ExpireSec\":3600},"
                + "\"Settings\":{\"v2_website\":\"w\",\"v2_telegram\":\"t\",\"v2_instagram\":\"i\",\"v2_youtube\":\"y\","
                + "\"v2_buy_account\":\"b\",\"v2_forget_password\":\"https://help.test/pw\",\"v2_reload_time\":\"0\","
                + "\"v2_update_url\":\"u\",\"v2_update_hash\":\"h\"},\"Services\":{\"Cisco\":[]}}";
    }

    /**
     * The class of the next started activity, or the intent's action when it has no component, or
     * null when nothing started; each call uses up one started intent.
     */
    static String started(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /**
     * Text of the latest dialog's message view, or null when no dialog exists since the last
     * reset.
     */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.alertdialog_body_msg)).getText().toString();
    }

    /**
     * Replaces the shadow's entry for one network type; mTypeName is set by reflection because
     * newInstance takes no name.
     */
    private void network(int type, String name, boolean up) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up);
        ReflectionHelpers.setField(info, "mTypeName", name);
        net.setNetworkInfo(type, info);
    }

    /** Startup up to the certificate gate; returns the activity create() left. */
    private SplashScreenActivity splash() {
        // create() must throw: startup stops at the certificate check, and the innermost cause
        // must carry the message "working_s". No throw fails outright; any other root cause fails
        // the equality.
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class);
        try {
            controller.create();
            fail("startup went past the certificate check");
        } catch (RuntimeException e) {
            // Walks the cause chain to its root, however many wrappers the framework added.
            Throwable cause = e;
            while (cause.getCause() != null) cause = cause.getCause();
            assertEquals("working_s", cause.getMessage());
        }
        // The controller still holds the half-created activity, which later tests drive by hand.
        return controller.get();
    }

    @Test
    public void startupRunsItsStepsAndStopsAtTheCertificateGate() {
        // A key written before startup must be gone after it, which shows startup clears AppPrefs.
        app.getSharedPreferences("AppPrefs", 0).edit().putString("stale", "x").commit();
        SplashScreenActivity activity = splash();
        assertFalse(activity.appConfig.prefs.contains("stale"));
        // The default here is true, so reading false proves startup stored the setting.
        assertFalse(activity.appConfig.prefs.getBoolean("language_fa", true));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        // Startup stops at the gate before opening any screen.
        assertNull(started(activity));
        // a device that reports no VPN network starts the same way
        net.setNetworkInfo(ConnectivityManager.TYPE_VPN, null);
        // Passes only if this run ends at the certificate gate as well.
        splash();
    }

    @Test
    public void behindTheGateProgressBarKillButtonAndMainScreen() {
        SplashScreenActivity activity = splash();
        View progressBar = activity.findViewById(R.id.progressBar);
        // Robolectric moves its clock on while it runs view animations: stop the splash's own.
        activity.findViewById(R.id.splash_logo).clearAnimation();
        activity.findViewById(R.id.splashTextHolder).clearAnimation();
        // The two delayed posts the splash makes behind the gate: the progress bar at 800 ms and
        // DelayedRunnable kind 20, which reveals the kill button, at 5000 ms.
        new Handler().postDelayed(new UiRunnable(activity, 9, progressBar), 800);
        new Handler().postDelayed(new DelayedRunnable(20, activity), 5000);
        // 799 ms leaves the clock one millisecond short of the bar's delay; the next 1 ms reaches
        // 800.
        ShadowLooper.idleMainLooper(799, TimeUnit.MILLISECONDS);
        assertNotEquals(View.VISIBLE, progressBar.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertNotEquals(View.VISIBLE, activity.killProcessButton.getVisibility());
        // 800 + 4200 = 5000 ms, the kill button's delay.
        ShadowLooper.idleMainLooper(4200, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, activity.killProcessButton.getVisibility());
        activity.killProcessButton.performClick();
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // A fresh splash, since the kill button finished the first one.
        SplashScreenActivity other = splash();
        other.openMainActivity();
        assertEquals(MainActivity.class.getName(), started(other));
        // The splash finishes itself after opening the main screen.
        assertTrue(other.isFinishing());
    }

    @Test
    public void accountCheckSendsTheRequestAndOpensTheMainScreen() throws Exception {
        String body = encrypt(answer("OK"));
        server.enqueue(new MockResponse().setBody(body));
        // Only Wi-Fi is up, enough for the network check to pass.
        network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
        SplashScreenActivity activity = splash();
        activity.checkNetworkAndStart(0);
        // The direct dispatcher answers the request on this thread; idling runs what the answer
        // posts to the main thread.
        ShadowLooper.idleMainLooper();
        assertEquals("GET", server.takeRequest(5, TimeUnit.SECONDS).getMethod());
        assertEquals(MainActivity.class.getName(), started(activity));
        assertEquals(3600, activity.appConfig.prefs.getInt("expire_sec", 0));
        // The stored service list holds the one service name found in the answer's Services.
        assertEquals("[\"Cisco\"]", activity.appConfig.configPrefs.getString("available_services", ""));
        // The raw encrypted body is kept as the fallback for later failed checks.
        assertEquals(body, activity.appConfig.configPrefs.getString("LAST_DATA", ""));
    }

    @Test
    public void accountCheckWithoutNetworkShowsTheAlert() {
        // Every network stays down as setUp left it, so the check must stop before any request.
        SplashScreenActivity activity = splash();
        activity.checkNetworkAndStart(0);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.alert_check_internet), dialogText());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void responseHandlerGoesWhereTheStatusSays() throws Exception {
        // OK is the account check's own test; Expired, Locked and Wrong share one branch.
        String[][] routes = {{"FirstUse", MainActivity.class.getName()}, {"update", UpdateActivity.class.getName()},
                {"Locked", LoginActivity.class.getName()}};
        for (String[] route : routes) {
            SplashScreenActivity activity = splash();
            // onSuccess is called directly, so no request is made; kind 14 hands the answer to the
            // splash's response handler.
            new ActionClickListener(14, new MessageRunnable(0, 1, activity)).onSuccess(new JSONObject(answer(route[0])));
            // The status is the assertion message, so a failing route names itself.
            assertEquals(route[0], route[1], started(activity));
        }
        // The update route stores the answer's update URL and hash statically for UpdateActivity.
        assertEquals("u", AppConfig.updateUrl);
        assertEquals("h", AppConfig.updateFileHash);

        SplashScreenActivity locked = splash();
        // app_locked opens no screen and shows the locked message instead.
        new ActionClickListener(14, new MessageRunnable(0, 1, locked)).onSuccess(new JSONObject(answer("app_locked")));
        ShadowLooper.idleMainLooper();
        assertNull(started(locked));
        assertEquals(locked.getString(R.string.app_locked), dialogText());
    }

    @Test
    public void failedCheckTriesTheNextHostThenTheCachedAnswer() throws Exception {
        SplashScreenActivity first = splash();
        // With 0 as the first argument a failure announces a retry with the "Trying..." toast.
        new ActionClickListener(14, new MessageRunnable(0, 1, first)).onFailure(new IOException("test"));
        ShadowLooper.idleMainLooper();
        assertEquals("Trying...", ShadowToast.getTextOfLatestToast());
        assertEquals(first.getString(R.string.alert_check_internet), dialogText());

        SplashScreenActivity last = splash();
        // Reset so the dialog read next is the one this failure shows, not the first splash's.
        ShadowDialog.reset();
        // With 2 as the first argument no retry toast is expected; without cached data only the
        // alert remains.
        new ActionClickListener(14, new MessageRunnable(2, 1, last)).onFailure(new IOException("test"));
        ShadowLooper.idleMainLooper();
        assertNull(started(last));
        assertEquals(last.getString(R.string.alert_check_internet), dialogText());

        // commit writes synchronously, so the cached answer is there before the next failure.
        last.appConfig.configPrefs.edit().putString("LAST_DATA", encrypt(answer("OK"))).commit();
        new ActionClickListener(14, new MessageRunnable(2, 1, last)).onFailure(new IOException("test"));
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(), started(last));
        // 6 * 60 * 60 = 21600 seconds: the cached path stores six hours, not the answer's 3600.
        assertEquals(6 * 60 * 60, last.appConfig.prefs.getInt("expire_sec", 0));
    }

    private LoginActivity login() {
        // setup takes the activity through create, start, resume and visible, so the form is
        // measured.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void type(LoginActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.textUserName)).setText(user);
        ((EditText) activity.findViewById(R.id.textPassword)).setText(password);
        // Clicking is the only way the test starts a login.
        activity.loginButton.performClick();
    }

    @Test
    public void loginStoresTheAccountAndOpensTheMainScreen() throws Exception {
        server.enqueue(new MockResponse().setBody(encrypt(answer("OK"))));
        // At xhdpi, density 2, dp and pixels differ, so equal sizes show the overlay was sized in
        // pixels.
        RuntimeEnvironment.setQualifiers("xhdpi");
        LoginActivity activity = login();
        // the loading overlay covers the form, in pixels at any density
        assertEquals(activity.loginForm.getMeasuredWidth(), activity.loadingOverlay.getLayoutParams().width);
        assertEquals(activity.loginForm.getMeasuredHeight(), activity.loadingOverlay.getLayoutParams().height);
        // The spaces around the user name must be trimmed before it is stored.
        type(activity, " user ", "pass");
        assertEquals("user", activity.getSharedPreferences("AppPrefs", 0).getString("username", ""));
        assertEquals(View.VISIBLE, activity.loadingOverlay.getVisibility());
        // The links stay shown while the request is pending.
        assertEquals(View.VISIBLE, activity.customLinks.getVisibility());
        // Idling a second lets the posted request and its answer run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        assertEquals(View.GONE, activity.loadingOverlay.getVisibility());
        assertEquals(activity.getString(R.string.alert_success_login), dialogText());
        assertEquals("user", activity.getSharedPreferences("app_config", 0).getString("USERNAME", ""));
        // Four more seconds cover the delayed move to the main screen after the success dialog.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), started(activity));
    }

    @Test
    public void loginWithAnEmptyFieldTakesTheFocusAndSendsNothing() {
        LoginActivity activity = login();
        type(activity, "", "pass");
        assertTrue(activity.findViewById(R.id.textUserName).hasFocus());
        // A password of one space counts as empty, so the password is trimmed as well.
        type(activity, "user", " ");
        assertTrue(activity.findViewById(R.id.textPassword).hasFocus());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, server.getRequestCount());
        // Neither attempt stored a user name.
        assertFalse(activity.getSharedPreferences("AppPrefs", 0).contains("username"));
    }

    @Test
    public void loginAnswersOtherStatusesBadJsonAndFailures() throws Exception {
        LoginActivity activity = login();
        // A status other than OK is shown as the dialog text itself.
        new LoginRequestCallback(activity, 0).onSuccess(new JSONObject("{\"User\":{\"Status\":\"Locked\"}}"));
        assertEquals("Locked", dialogText());
        // An answer with no User object gives an "Error..." toast instead of a dialog.
        new LoginRequestCallback(activity, 0).onSuccess(new JSONObject("{}"));
        assertEquals("Error...", ShadowToast.getTextOfLatestToast());

        // A failure tries the next hosts (both answer 500 here), then the overlay hides.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(500));
        // Kind 6 with false shows the overlay, as a pending login has it.
        activity.runOnUiThread(new UiRunnable(activity, 6, false));
        assertEquals(View.VISIBLE, activity.loadingOverlay.getVisibility());
        new LoginRequestCallback(activity, 0).onFailure(new IOException("test"));
        // Every host but the failed one is asked once; with three hosts that is two requests, one
        // per enqueued 500.
        assertEquals(AppConfig.serverHosts.size() - 1, server.getRequestCount());
        assertEquals(View.GONE, activity.loadingOverlay.getVisibility());
    }

    @Test
    public void loginLinksOpenAndTheSocialLinksAreRevealed() {
        // Only forget_password is set, so its click must open exactly that URL.
        app.getSharedPreferences("app_config", 0).edit().putString("socials_links", "{\"forget_password\":\"https://help.test/pw\"}").commit();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).create();
        LoginActivity activity = controller.get();
        View website = activity.findViewById(R.id.website_holder);
        // Before start the reveal has not run and the layouts are still hidden.
        assertNotEquals(View.VISIBLE, website.getVisibility());
        controller.start().resume().visible();
        activity.findViewById(R.id.forgetpassword).performClick();
        assertEquals("https://help.test/pw", shadowOf(activity).getNextStartedActivity().getDataString());
        // 700 ms plus 450 ms, the largest stagger AnimationRunnable gives (index 3 times 150), so
        // every link layout is shown by then.
        ShadowLooper.idleMainLooper(700 + 450, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, website.getVisibility());
    }

    /** Runs the download to its end: the activity closes the response after its hash check. */
    private UpdateActivity update(byte[] apk, String hash) throws Exception {
        // The body is the given bytes, served as the update file.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(apk)));
        AppConfig.updateUrl = server.url("/update.apk").toString();
        AppConfig.updateFileHash = hash;
        // The latch counts down when the body closes, which the activity's try-with-resources does
        // after the hash check and the post, so the download thread has finished its work.
        CountDownLatch closed = new CountDownLatch(1);
        // A client without the direct dispatcher or URL rewrite: the download runs on the
        // activity's own thread, and this interceptor only wraps the body to notice its close.
        DialogHelper.client = new OkHttpClient.Builder().addInterceptor(c -> {
            okhttp3.Response response = c.proceed(c.request());
            ResponseBody body = response.body();
            return response.newBuilder().body(new ResponseBody() {
                public okhttp3.MediaType contentType() { return body.contentType(); }
                public long contentLength() { return body.contentLength(); }
                public okio.BufferedSource source() { return body.source(); }
                public void close() { body.close(); closed.countDown(); }
            }).build();
        }).build();
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        // Runs the task the download posted to the UI thread, if any.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void updateInstallsOnlyAFileWithTheServersHash() throws Exception {
        byte[] apk = {1, 2, 3, 4};
        StringBuilder hash = new StringBuilder();
        // Lower-case hex, two digits per byte (0x0a gives "0a"); the activity compares ignoring
        // case.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hash.append(String.format("%02x", b));
        UpdateActivity good = update(apk, hash.toString());
        assertEquals(View.VISIBLE, good.doneView.getVisibility());
        assertEquals(View.GONE, good.progressView.getVisibility());
        Intent install = shadowOf(good).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // All four served bytes reached the file.
        assertTrue(good.updateFile.getName().equals("update.apk") && good.updateFile.length() == 4);

        // "00" never equals a 64-digit SHA-256 hex string, so nothing is installed.
        UpdateActivity bad = update(apk, "00");
        assertNull(shadowOf(bad).getNextStartedActivity());
        assertEquals(View.GONE, bad.doneView.getVisibility());
    }

    @Test
    public void crashReportIsSentAndAlwaysReleasesTheCrashingThread() throws Exception {
        MyVPNApplication application = (MyVPNApplication) RuntimeEnvironment.getApplication();
        LinkedBlockingQueue<Throwable> passedOn = new LinkedBlockingQueue<>();
        // Collects each error the app passes on to the previous handler, instead of letting it end
        // the test JVM.
        application.defaultHandler = (thread, error) -> passedOn.add(error);
        // One answer only: the second, offline round never reaches the server.
        server.enqueue(new MockResponse());
        for (boolean serverUp : new boolean[]{true, false}) {
            if (!serverUp) {
                // Every call now fails as if offline; the crashing thread must still be released.
                DialogHelper.client = new OkHttpClient.Builder().addInterceptor(c -> { throw new IOException("offline"); }).build();
            }
            // Set so the crashing thread waits until the report task clears it.
            MyVPNApplication.crashWaitFlag = true;
            RuntimeException crash = new RuntimeException("test crash");
            Thread crashing = new Thread(() -> application.uncaughtException(Thread.currentThread(), crash));
            crashing.start();
            // A thread still alive after 5 s would mean the lock was never released.
            crashing.join(5000);
            assertFalse(crashing.isAlive());
            // The very same error must go on to the previous handler, in both rounds.
            assertSame(crash, passedOn.poll(1, TimeUnit.SECONDS));
        }
        String report = server.takeRequest(1, TimeUnit.SECONDS).getBody().readUtf8();
        assertTrue(report.contains("crashId=") && report.contains("appVersion=" + AppConfig.appVersion));
        // Exactly one request: the offline round sent nothing to the server.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void requestHelperHandsEachAnswerToTheRightCallback() throws Exception {
        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        ResponseCallback callback = new ResponseCallback() {
            public void onFailure(IOException e) { events.add("failure"); }
            public void onSuccess(JSONObject json) { events.add("success " + json.optString("k")); }
            public void onMessage(String message) { events.add("message " + message); }
        };
        // A plain client: answers arrive on OkHttp's own threads, hence the blocking queue, and
        // URLs are used as given.
        DialogHelper.client = new OkHttpClient();
        String body = encrypt("{\"k\":\"v\"}");
        // Served in order: plain text, the encrypted answer twice, then a 404.
        server.enqueue(new MockResponse().setBody("profile text"));
        server.enqueue(new MockResponse().setBody(body));
        server.enqueue(new MockResponse().setBody(body));
        server.enqueue(new MockResponse().setResponseCode(404));
        String url = server.url("/").toString();
        // false hands the raw body to onMessage without decrypting it.
        DialogHelper.fetchProfile(false, url, callback);
        assertEquals("message profile text", events.poll(5, TimeUnit.SECONDS));
        DialogHelper.show(Boolean.TRUE, url, callback);
        assertEquals("success v", events.poll(5, TimeUnit.SECONDS));
        // show keeps nothing: its JsonCallback has no context.
        assertFalse(app.getSharedPreferences("app_config", 0).contains("LAST_DATA"));
        DialogHelper.sendRequest(app, url, callback);
        assertEquals("success v", events.poll(5, TimeUnit.SECONDS));
        assertEquals(body, app.getSharedPreferences("app_config", 0).getString("LAST_DATA", ""));
        // The 404 answer goes to onFailure.
        DialogHelper.sendRequest(app, url, callback);
        assertEquals("failure", events.poll(5, TimeUnit.SECONDS));
        // Started and shut down at once, so its port refuses connections and a transport failure
        // reaches onFailure too.
        MockWebServer closed = new MockWebServer();
        closed.start();
        closed.shutdown();
        DialogHelper.fetchProfile(false, closed.url("/").toString(), callback);
        assertEquals("failure", events.poll(5, TimeUnit.SECONDS));
    }
}
