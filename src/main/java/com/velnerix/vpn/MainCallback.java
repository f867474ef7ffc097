/*
 * Handles network results for MainActivity, chosen by mode. Completion in mode 3 opens
 * LoginActivity, clearing the activities above it and closing this one. Every failure posts a
 * mode-0 ConnectTask that shows the host error. A message in mode 0 goes to UiRunnable with code
 * 8; in other modes it is saved as the last OpenVPN profile and handed to ConnectTask, whose
 * default branch connects with it.
 */
package com.velnerix.vpn;

import android.content.Intent;

import com.velnerix.ancvpn.R;

import java.io.IOException;

import org.json.JSONObject;

public final class MainCallback implements ResponseCallback, Callback {

    public final int mode;
    public final MainActivity activity;

    public MainCallback(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onComplete() {
        // Only mode 3 acts on completion; other modes do nothing.
        switch (mode) {
            case 3:
                MainActivity activity = this.activity;
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                activity.finish();
                break;
        }
    }

    @Override
    public void onFailure(IOException e) {
        // Both branches behave the same way: the host error text goes to ConnectTask's dialog
        // branch on the UI thread.
        switch (mode) {
            default:
                MainActivity activity = this.activity;
                String errorText = activity.getString(R.string.hostError);
                activity.runOnUiThread(new ConnectTask(activity, errorText, 0));
                break;
            case 0:
                MainActivity mainActivity = this.activity;
                String errorMessage = mainActivity.getString(R.string.hostError);
                mainActivity.runOnUiThread(new ConnectTask(mainActivity, errorMessage, 0));
                break;
        }
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {
    }

    @Override
    public void onMessage(String message) {
        switch (mode) {
            default:
                MainActivity activity = this.activity;
                // The text is written to prefs under last_open_vpn_profile before the connect task
                // is queued.
                activity.appSettings.prefs.edit().putString("last_open_vpn_profile", message).apply();
                // Mode 2 reaches ConnectTask's default branch, which parses this text as a config
                // and launches it.
                activity.runOnUiThread(new ConnectTask(activity, message, 2));
                break;
            case 0:
                this.activity.runOnUiThread(new UiRunnable(this, 8, message));
                break;
        }
    }

}
