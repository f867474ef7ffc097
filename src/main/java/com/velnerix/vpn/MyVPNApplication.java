/*
 * Sets up process-wide state at startup and turns any uncaught exception into a crash report
 * before the process ends. onCreate records the ANDROID_ID, installs the application as the
 * default uncaught-exception handler while keeping the previous one, and loads the native
 * libraries. When a thread crashes, uncaughtException gathers device, app and stack-trace details
 * and sends them from a CrashReportTask thread. The crashing thread then waits on crashLock until
 * crashWaitFlag is false, and finally hands the crash to the previous handler or exits.
 */
package com.velnerix.vpn;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;
import tasks.CrashReportTask;

import app.openconnect.core.NativeInit;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public class MyVPNApplication extends Application implements Thread.UncaughtExceptionHandler {

    /**
     * The handler installed before this one; when it is null, a crash ends with System.exit(1).
     */
    public Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Starts true, so a crashing thread waits until this flag is set to false and crashLock is
     * notified.
     */
    public static boolean crashWaitFlag = true;
    public static final Object crashLock = new Object();
    public String deviceId = "";


    @Override
    public final void onCreate() {
        super.onCreate();

        deviceId =
                Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);


        // Saved before it is replaced, so after the report a crash can still reach the handler
        // that was there before.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);


        try {
            // Both libraries must load before NativeInit.init runs; if either load fails, the
            // error is caught, a toast is shown and the app keeps running without native init.
            System.loadLibrary("openconnect");
            System.loadLibrary("stoken");
            NativeInit.init(getApplicationContext());
        } catch (UnsatisfiedLinkError e) {
            Toast.makeText(this, "Your Device Not Supported!", Toast.LENGTH_LONG).show();
        }


    }



    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        try {

            String deviceModel = android.os.Build.MODEL;
            String deviceManufacturer = android.os.Build.MANUFACTURER;
            String osVersion = android.os.Build.VERSION.RELEASE;

            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            // The full trace, including causes, becomes one string that is both the report body
            // and the input to the crash id.
            ex.printStackTrace(printWriter);
            String stackTrace = stringWriter.toString();


            HashMap paramsMap = new HashMap();

            String networkType =  String.format("network: %s", Utils.getNetworkType(MyVPNApplication.this));

            // Falls back to the USERNAME value in the app_config preferences when AppConfig has
            // none; a failure there leaves username as it was.
            String username = AppConfig.getInstance(getApplicationContext()).getUsername();
            if (username == null || username.isEmpty()) {
                try {
                    SharedPreferences prefs = getSharedPreferences("app_config", MODE_PRIVATE);
                     username = prefs.getString( "USERNAME", "");
                } catch (Exception ignore) {}
            }

            paramsMap.put("deviceId", deviceId);
            // Hashing the trace means two crashes with the same trace share one crash id.
            paramsMap.put("crashId", Utils.md5(stackTrace));

            paramsMap.put("deviceModel", deviceModel);
            paramsMap.put("deviceManufacturer", deviceManufacturer);
            paramsMap.put("osVersion", osVersion);

            paramsMap.put("appVersion", AppConfig.appVersion);
            paramsMap.put("appUsername", username);
            paramsMap.put("extraInfo", networkType);
            paramsMap.put("appId", AppConfig.expectedHash);

            paramsMap.put("stackTrace", stackTrace);

            Log.d("marshal_CrashReportingService", "uncaughtException: " + paramsMap.toString());

            // The report is sent on a separate thread, while the crashing thread waits below.
            Thread reportThread = new Thread(new CrashReportTask(16, paramsMap));
            reportThread.start();


            } catch (Exception reportError){
                // If building the report fails, the crash goes to the previous handler or exits
                // right away; no report thread runs, so there is nothing to wait for.
                Log.e("marshal_CrashReportingService", "Failed to report error" , reportError);
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, ex);
                } else {
                    System.exit(1);
                }
                return;
            }

            // Wait until the crash report has been sent
            synchronized (crashLock) {
                // The flag is checked again after every wake-up, and an interrupt is swallowed, so
                // the wait resumes instead of ending early.
                while (crashWaitFlag) {
                    try {
                        crashLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }

        Log.d("marshal_CrashReportingService", "uncaughtException: done !");
        // Once the wait ends, the crash goes to the earlier handler, or the process exits with
        // status 1 when there is none.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            System.exit(1);
        }

    }

}
