/*
 * Handles the login click. It reads both fields into the activity, trims them and stops at the
 * first empty one by giving it focus. Otherwise it saves both values to prefs, posts a UiRunnable,
 * shows customLinks with a slide-in animation and, after one second, continues through a
 * DelayedRunnable built with 16 and this listener.
 */
package com.velnerix.vpn;

import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.velnerix.ancvpn.R;
import app.tasks.DelayedRunnable;

public final class LoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    public final EditText usernameField;
    public final EditText passwordField;

    @Override
    public final void onClick(View view) {
        this.activity.username = this.usernameField.getText().toString();
        this.activity.password = this.passwordField.getText().toString();
        // Both values are trimmed before the empty checks, so a field holding only spaces counts
        // as empty, and the stored username and password carry no leading or trailing spaces.
        this.activity.username = this.activity.username.trim();
        this.activity.password = this.activity.password.trim();
        // The username is checked first, so when both fields are empty only the username field
        // gets focus.
        if (this.activity.username.isEmpty()) {
            this.usernameField.requestFocus();
            return;
        } else if (this.activity.password.isEmpty()) {
            this.passwordField.requestFocus();
            return;
        } else {

            // Save the username to local storage
            AppConfig.getInstance(this.activity).prefs.edit().putString("username", this.activity.username).apply();

            // Save the password to local storage
            AppConfig.getInstance(this.activity).prefs.edit().putString("password", this.activity.password).apply();

            this.activity.runOnUiThread(new UiRunnable(this.activity, 6, false));

            // Animate the login
            this.activity.customLinks.setVisibility(View.VISIBLE);
            // customLinks is made visible before its animation starts. onClick runs on the main
            // thread, so the Handler created below posts to the main looper, and the next step
            // runs there about 1000 ms later.
            this.activity.customLinks.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.translate_anim_in));

            // Continue after a 1-second delay
            new Handler().postDelayed(new DelayedRunnable(16, this), 1000);
            return;
        }
    }

    public LoginClickListener(LoginActivity activity, EditText usernameField, EditText passwordField) {
        this.activity = activity;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
    }
}
