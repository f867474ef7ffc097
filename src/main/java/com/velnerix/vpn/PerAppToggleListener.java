/*
 * Handles the per-app switch. The new state is saved under two keys in two preference stores, and
 * the per-app button and app grid are shown or hidden to match. If a connection is running, a
 * warning alert is also shown, with ActionClickListener built with 10 as its action.
 */
package com.velnerix.vpn;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;

import com.velnerix.ancvpn.R;
import app.vpn.ActionClickListener;

public final class PerAppToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final Button button;

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
        this.activity.appSettings.configPrefs.edit().putBoolean("per_apps_enabled", isChecked).apply();
        this.activity.appSettings.prefs.edit().putBoolean("config_per_app", isChecked).apply();

        if (isChecked) {
            this.button.setAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.anim_slide_in_right));
            this.button.setVisibility(View.VISIBLE);
            this.activity.appGridView.setVisibility(View.VISIBLE);
        } else {
            // Hiding fades the button over 300 ms and leaves its final state to
            // PerAppButtonHideListener, while the grid disappears at once.
            this.button.animate().alpha(0.0f).setDuration(300).setListener(new PerAppButtonHideListener(this));
            this.activity.appGridView.setVisibility(View.GONE);
        }

        // The warning appears on every toggle made while connected, whether the switch is turned
        // on or off.
        if (this.activity.appSettings.isStart()) {
            new Utils().showAlertDialog(this.activity, this.activity.findViewById(R.id.alertDialog), "warning", this.activity.getString(R.string.alert_head_warning), this.activity.getString(R.string.perAppReload), new ActionClickListener(10, this));
        }
    }

    public PerAppToggleListener(MainActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }
}
