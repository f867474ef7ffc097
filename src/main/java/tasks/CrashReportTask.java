/*
 * Sends a crash report as a form POST, then wakes the crashing thread in every case. The finally
 * block clears MyVPNApplication.crashWaitFlag and notifies all waiters on crashLock, whether the
 * request succeeded, got an error answer or threw. The kind field is not read in run.
 */
package tasks;

import android.util.Log;

import com.velnerix.vpn.AppConfig;
import com.velnerix.vpn.MyVPNApplication;
import com.velnerix.vpn.Utils;

import dialog.DialogHelper;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Kind 16 posts the crash report (its params as a form) to the account API's first host, then
 * releases the crashing thread, which waits on MyVPNApplication.crashLock, whatever happened.
 */
public final class CrashReportTask implements Runnable {
    public final int kind;
    public final Map params;

    public CrashReportTask(int kind, Map params) {
        this.kind = kind;
        this.params = params;
    }

    @Override
    public final void run() {
        try {
            FormBody.Builder form = new FormBody.Builder();
            // Each key and value becomes a form field through String.valueOf, so a null value is
            // sent as the text "null".
            for (Object key : params.keySet()) {
                form.add(String.valueOf(key), String.valueOf(params.get(key)));
            }
            Request request = new Request.Builder().url("https://" + Utils.aesDecrypt((String) AppConfig.serverHosts.get(0))).post(form.build()).build();
            // The response is closed at once and its status is not looked at.
            DialogHelper.client.newCall(request).execute().close();
        } catch (Exception e) {
            Log.e("marshal_CrashReportingService", "sending the report failed: " + e.getClass().getSimpleName());
        } finally {
            // The flag is cleared under the lock before notifyAll, so a waiter that rechecks it on
            // waking sees false.
            synchronized (MyVPNApplication.crashLock) {
                MyVPNApplication.crashWaitFlag = false;
                MyVPNApplication.crashLock.notifyAll();
            }
        }
    }
}
