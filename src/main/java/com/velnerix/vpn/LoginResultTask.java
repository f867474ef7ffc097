/*
 * A Runnable that performs one UI step of a login attempt, chosen by kind. Kind 0 hides
 * customLinks with a slide-out animation. Kind 1 shows the success alert and continues four
 * seconds later. Kind 2 shows an error toast. Any other value shows the toast and retries the
 * login on the next server host or, when none is left, posts UiRunnable with 6 and true.
 */
package com.velnerix.vpn;

import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.velnerix.ancvpn.R;
import app.tasks.DelayedRunnable;
import app.vpn.ActionClickListener;
import dialog.DialogHelper;

public final class LoginResultTask implements Runnable {
    public final LoginRequestCallback owner;
    public final int kind;

    @Override
    public final void run() {
        LoginActivity loginActivity;
        switch (kind) {
            case 0: {
                loginActivity = (LoginActivity) this.owner.context;
                loginActivity.runOnUiThread(new UiRunnable(loginActivity, 6, true));
                // clearAnimation stops a slide-in that may still be running, so the slide-out
                // starts cleanly; its listener hides customLinks when the slide-out ends.
                loginActivity.customLinks.clearAnimation();
                Animation animation = AnimationUtils.loadAnimation(loginActivity, R.anim.translate_anim_out);
                HideProgressAnimationListener progressListener = new HideProgressAnimationListener(this);
                animation.setAnimationListener(progressListener);
                loginActivity.customLinks.startAnimation(animation);
                return;
            }

            case 1: {
                new Utils().showAlertDialog(this.owner.context, ((LoginActivity) this.owner.context).findViewById(R.id.alertDialog), "success", this.owner.context.getString(R.string.alert_head_success), this.owner.context.getString(R.string.alert_success_login), new ActionClickListener(8, this));

                // This Handler uses the looper of the current thread, which is the UI thread when
                // this task is posted through runOnUiThread. The DelayedRunnable runs about 4000
                // ms later, independent of the dialog.
                new Handler().postDelayed(new DelayedRunnable(14, this), 4000);
                return;
            }

            // Used for a malformed response; it only shows a toast and does not move to another
            // host.
            case 2: {
                Toast.makeText(this.owner.context, "Error...", Toast.LENGTH_SHORT).show();
                return;
            }

            default:{

                Toast.makeText(this.owner.context, "Error...", Toast.LENGTH_SHORT).show();
                int hostsSize = AppConfig.serverHosts.size();
                int nextIndex = this.owner.index + 1;

                // Retry chain: each failure builds a new callback with nextIndex. Starting at
                // index 0 with 3 hosts, attempts go to 0, 1 and 2; the next failure finds
                // nextIndex 3, which is not below 3, so the retries stop.
                if (hostsSize > nextIndex) {
                    loginActivity = (LoginActivity) this.owner.context;
                    DialogHelper.sendRequest(loginActivity, Utils.buildLoginPayload(loginActivity, nextIndex), new LoginRequestCallback(loginActivity, nextIndex));
                } else {
                    loginActivity = (LoginActivity) this.owner.context;
                    loginActivity.runOnUiThread(new UiRunnable(loginActivity, 6, true));
                }
            }
        }
    }

    public LoginResultTask(LoginRequestCallback owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
