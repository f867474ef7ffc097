/*
 * Sets up process-wide state at start: the device id, a crash handler and the native libraries.
 * When any thread dies with an uncaught exception, uncaughtException gathers device, app and user
 * details along with the stack trace. It sends them off on a new WorkerRunnable thread and waits
 * on crashLock until crashHandlingPending is cleared. Only then does it pass the crash on to the
 * handler that was installed before.
 */
package com.velnerix.ancvpn;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public class MyVPNApplication extends Application implements Thread.UncaughtExceptionHandler {

    public Thread.UncaughtExceptionHandler defaultExceptionHandler;
    public String deviceId = "";
    /**
     * Starts true. The crashing thread stays blocked until some code sets this to false and
     * notifies crashLock, and nothing here resets it to true.
     */
    public static boolean crashHandlingPending = true;
    public static final Object crashLock = new Object();
    @Override
    public void onCreate() {
        super.onCreate();
        deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is saved first so crashes can still reach it after the report. When
        // none was saved, the process exits with status 1.
        Thread.setDefaultUncaughtExceptionHandler(this);
        try {
            System.loadLibrary("openconnect");
            System.loadLibrary("stoken");
            core.NativeSetup.initialize(getApplicationContext());
        } catch (UnsatisfiedLinkError e) {
                Toast.makeText(this, "Your Device Not Supported!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            String phoneModel = Build.MODEL;
            String androidVersion = Build.VERSION.RELEASE;
            String manify = Build.MANUFACTURER;
            String appVersion=AppConfig.appVersion;
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            String stacktrace = writer.toString();
            HashMap data = new HashMap();
            String extraInfos = String.format("network: %s", Utils.getNetworkName(this));
            String username =AppConfig.getInstance(getApplicationContext()).getUsername();
            // Falls back to the USERNAME saved in the "app_config" preferences when AppConfig has
            // none. A failure there leaves the name unchanged.
            if (username == null || username.isEmpty())
                try {
                    username = getSharedPreferences("app_config", Context.MODE_PRIVATE).
                            getString("USERNAME", "");
                } catch (Exception ex) {
                }
            data.put("deviceId", deviceId);
            // Hashing the stack trace gives identical crashes the same crashId.
            data.put("crashId", Utils.hash(stacktrace));
            data.put("deviceModel", phoneModel);
            data.put("deviceManufacturer", manify);
            data.put("osVersion", androidVersion);
            data.put("appVersion", appVersion);
            data.put("appUsername", username);
            data.put("extraInfo", extraInfos);
            data.put("appId", AppConfig.appId);
            data.put("stackTrace", stacktrace);
            Log.d("acme_CrashReportingService", "uncaughtException: " + data.toString());
            new Thread(new tasks.WorkerRunnable(16, data)).start();

        } catch (Exception crashReportingError) {
            Log.e("acme_CrashReportingService", "Failed to report error", crashReportingError);
            // If building the report fails, the crash is passed on here. No report thread runs,
            // so control returns without the wait below.
            if (defaultExceptionHandler != null)
                defaultExceptionHandler.uncaughtException(t, e);
            else System.exit(1);
            return;
        }

        // wait until the report has been handed off
        synchronized (crashLock) {
            while (crashHandlingPending) {
                try {
                    // Interrupts are ignored, so the wait ends only when crashHandlingPending
                    // turns false.
                    crashLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        Log.d("acme_CrashReportingService", "uncaughtException: done !");
        if (defaultExceptionHandler != null)
            defaultExceptionHandler.uncaughtException(t, e);
        else System.exit(1);
    }
}
