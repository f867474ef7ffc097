/*
 * Shows a spinner and a hidden done image, then downloads the update on a background thread into
 * update.apk in the app's files directory. Only when the SHA-256 hex of the downloaded bytes
 * equals the expected hash, case ignored, does it post a task to the UI thread. installUpdate
 * offers a file to the package installer through a FileProvider URI, with read permission granted.
 */
package com.velnerix.vpn.updater;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.tasks.DelayedRunnable;
import app.vpn.ActionClickListener;

import com.velnerix.ancvpn.R;
import com.velnerix.vpn.AppConfig;
import com.velnerix.vpn.Utils;

import dialog.DialogHelper;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the update the server named (AppConfig.updateUrl) to update.apk and installs it
 * when its SHA-256 matches the hash the server sent (AppConfig.updateFileHash).
 */
public class UpdateActivity extends AppCompatActivity {

    public File updateFile;
    public ProgressBar progressView;
    public ImageView doneView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setGravity(Gravity.CENTER);
        progressView = new ProgressBar(this);
        doneView = new ImageView(this);
        doneView.setImageResource(R.drawable.done);
        doneView.setVisibility(View.GONE);
        root.addView(progressView);
        root.addView(doneView);
        setContentView(root);
        updateFile = new File(getFilesDir(), "update.apk");
        // The network call runs off the main thread; the screen is touched again only through
        // runOnUiThread.
        new Thread(this::downloadUpdate).start();
    }

    public final void downloadUpdate() {
        try (Response response = DialogHelper.client.newCall(new Request.Builder().url(AppConfig.updateUrl).build()).execute()) {
            // A non-2xx answer ends the download with nothing written and the spinner left as it
            // is.
            if (!response.isSuccessful()) {
                return;
            }
            // The whole body is read into memory and the same bytes are both written and hashed,
            // so the file on disk is exactly what was checked.
            byte[] data = response.body().bytes();
            try (FileOutputStream out = new FileOutputStream(updateFile)) {
                out.write(data);
            }
            // A file that does not match the hash the server sent is not installed.
            if (Utils.sha256Hex(data).equalsIgnoreCase(AppConfig.updateFileHash)) {
                runOnUiThread(new DelayedRunnable(22, new ActionClickListener(22, this)));
            }
        } catch (Exception e) {
            // Only the exception's class name is logged.
            Log.e("marshal_UpdateActivity", "download failed: " + e.getClass().getSimpleName());
        }
    }

    public static void installUpdate(UpdateActivity activity, File file) {
        // The authority is the package name plus ".provider" and has to match the FileProvider
        // declared for the app.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK lets it start as its
        // own task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
