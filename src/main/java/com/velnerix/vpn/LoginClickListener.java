package com.velnerix.vpn;

import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.velnerix.ancvpn.R;

public final class LoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    public final EditText usernameField;
    public final EditText passwordField;

    @Override
    public final void onClick(View view) {
        LoginActivity loginActivity = null;
        this.activity.username = this.usernameField.getText().toString();
        this.activity.password = this.passwordField.getText().toString();
        this.activity.username = this.activity.username.trim();
        this.activity.password = this.activity.password.trim();
        if (this.activity.username.isEmpty()) {
            this.usernameField.requestFocus();
            return;
        } else if (this.activity.password.isEmpty()) {
            this.passwordField.requestFocus();
            return;
        } else {

            String key;

            // Save the username to local storage
            key = "username";
            String username = this.activity.username;
            loginActivity = this.activity;
            AppConfig.getInstance(loginActivity).prefs.edit().putString(key, username).apply();

            // Save the password to local storage
            key = "password";
            loginActivity = this.activity;
            String password = loginActivity.password;
            loginActivity = this.activity;
            AppConfig.getInstance(loginActivity).prefs.edit().putString(key, password).apply();

            loginActivity = this.activity;
            Boolean loadingBoolean = false;
            loginActivity.runOnUiThread(new UiRunnable(loginActivity, 6, loadingBoolean));

            // Animate the login
            this.activity.customLinks.setVisibility(0);
            this.activity.customLinks.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.translate_anim_in));
            final LoginClickListener listener = this;

            // Continue after a 1-second delay
            new Handler().postDelayed(new app.tasks.DelayedRunnable(16, listener), (long) 1000);
            return;
        }
    }

    public LoginClickListener(LoginActivity activity, EditText username, EditText password) {
        this.activity = activity;
        this.usernameField = username;
        this.passwordField = password;
    }
}
