package dialog;

import android.content.Context;

import app.vpn.ActionClickListener;

import com.velnerix.vpn.AppConfig;
import com.velnerix.vpn.ResponseCallback;
import com.velnerix.vpn.Utils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * The app's request helper: one GET per call, answered through ActionClickListener. A plain
 * answer (profiles) goes to onMessage as text; the account API's answer comes in the app's own
 * scheme and goes to onSuccess as JSON. Failures and non-2xx answers go to onFailure.
 */
public final class DialogHelper {

    /**
     * Not final: every request, the update download and the crash report go through whichever
     * client is set here.
     */
    public static OkHttpClient client = new OkHttpClient();

    public static void fetchProfile(boolean json, String url, ResponseCallback callback) {
        show(json, url, callback);
    }

    /**
     * json is unboxed, so a null Boolean throws. The wrapper has no context, so show() never
     * caches the answer.
     */
    public static void show(Boolean json, String url, ResponseCallback callback) {
        get(url, json ? new JsonCallback(callback, null) : callback);
    }

    // Also keeps the raw answer as LAST_DATA, which the splash falls back on when no host answers.
    public static void sendRequest(Context context, String url, ResponseCallback callback) {
        get(url, new JsonCallback(callback, context));
    }

    public static void get(String url, ResponseCallback callback) {
        // enqueue returns at once; the answer arrives later on the client's dispatcher thread.
        client.newCall(new Request.Builder().url(url).build()).enqueue(new ActionClickListener(15, callback));
    }

    public static final class JsonCallback implements ResponseCallback {
        public final ResponseCallback callback;
        public final Context context;

        public JsonCallback(ResponseCallback callback, Context context) {
            this.callback = callback;
            this.context = context;
        }

        @Override
        public void onMessage(String body) {
            JSONObject json;
            try {
                // Any decryption or parse error becomes a single onFailure, with the cause
                // wrapped.
                json = new JSONObject(Utils.aesDecrypt(body));
            } catch (Exception e) {
                callback.onFailure(new IOException(e));
                return;
            }
            // Cached only after it parsed, and kept as received, still encrypted.
            if (context != null) {
                AppConfig.getInstance(context).configPrefs.edit().putString("LAST_DATA", body).apply();
            }
            callback.onSuccess(json);
        }

        @Override
        public void onSuccess(JSONObject jsonObject) {
            callback.onSuccess(jsonObject);
        }

        @Override
        public void onFailure(IOException e) {
            callback.onFailure(e);
        }
    }
}
