package com.velnerix.vpn;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.velnerix.ancvpn.R;

import app.vpn.ActionClickListener;

/**
 * UI work posted by the screens; kind picks what is done with target and arg: 5 shows the login
 * status the server sent as an error dialog, 6 hides (true) or shows (false) the login form's
 * loading overlay, 7 reveals a login link layout, 8 keeps the V2Ray profile and starts it, 9
 * shows the splash progress bar.
 */
public final class UiRunnable implements Runnable {
    public final Object target;
    public final int kind;
    public final Object arg;

    public UiRunnable(Object target, int kind, Object arg) {
        this.target = target;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5: {
                // Kind 5: target is a LoginRequestCallback whose context is the LoginActivity, and
                // arg is the message text.
                LoginActivity activity = (LoginActivity) ((LoginRequestCallback) target).context;
                new Utils().showAlertDialog(activity, activity.findViewById(R.id.alertDialog), "error", activity.getString(R.string.alert_head_error), (String) arg, new ActionClickListener(9, this));
                return;
            }
            // arg is a Boolean: true hides the overlay, false shows it. A null arg fails on
            // unboxing.
            case 6:
                ((LoginActivity) target).loadingOverlay.setVisibility((Boolean) arg ? View.GONE : View.VISIBLE);
                return;
            case 7: {
                RelativeLayout layout = (RelativeLayout) arg;
                layout.setVisibility(View.VISIBLE);
                // Kind 7: arg is the layout to reveal, and target is the LoginActivity that gives
                // the animation its context.
                layout.startAnimation(AnimationUtils.loadAnimation((LoginActivity) target, R.anim.fade_in_1000));
                return;
            }
            case 8: {
                // The profile is kept as it came (encrypted); tryReconnect starts it again from
                // there.
                MainActivity activity = ((MainCallback) target).activity;
                // Stored before startV2ray is called, so the cached copy is in place whatever
                // starting does.
                activity.appSettings.prefs.edit().putString("cache_last_p2p_config", (String) arg).apply();
                activity.startV2ray(Utils.aesDecrypt((String) arg));
                return;
            }
            // Any other kind, 9 included, takes arg as a ProgressBar.
            default:
                ((ProgressBar) arg).setVisibility(View.VISIBLE);
        }
    }
}
