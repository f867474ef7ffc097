package com.velnerix.vpn;

import android.content.Context;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velnerix.ancvpn.R;

public final class LoginResultTask implements Runnable {
    public final LoginRequestCallback owner;
    public final int kind;

    @Override
    public final void run() {
        LoginActivity loginActivity;
        switch (kind) {
            case 0: {
                loginActivity = (LoginActivity) this.owner.context;
                Boolean loadingBoolean = true;
                int defaultValue = LoginActivity.DEFAULT_VALUE;
                loginActivity.runOnUiThread(new UiRunnable(loginActivity, 6, loadingBoolean));
                loginActivity = (LoginActivity) this.owner.context;
                loginActivity.customLinks.clearAnimation();
                Animation animation = AnimationUtils.loadAnimation((Context) loginActivity, (int) R.anim.translate_anim_out);
                HideProgressAnimationListener progressListener = new HideProgressAnimationListener(this);
                animation.setAnimationListener(progressListener);
                loginActivity.customLinks.startAnimation(animation);
                return;
            }

            case 1: {
                new Utils().showAlertDialog((LoginActivity) this.owner.context, (LinearLayout) ((LoginActivity) this.owner.context).findViewById(R.id.alertDialog), "success", ((LoginActivity) this.owner.context).getString(R.string.alert_head_success), ((LoginActivity) this.owner.context).getString(R.string.alert_success_login), new app.vpn.ActionClickListener(8, this));

                new Handler().postDelayed((Runnable) new app.tasks.DelayedRunnable(14, this), (long) 4000);
                return;
            }

            case 2: {
                Toast.makeText((Context) (LoginActivity) this.owner.context, (CharSequence) "Error...", (int) 0).show();
                return;
            }

            default:{

                Toast.makeText((Context) (LoginActivity) this.owner.context, (CharSequence) "Error...", (int) 0).show();
                int hostsSize = AppConfig.serverHosts.size();
                int currentIndex = this.owner.index;
                int nextIndex = currentIndex + 1;

                if (hostsSize > nextIndex) {
                    int attemptIndex = this.owner.index;
                    int attemptNextIndex = attemptIndex + 1;
                    LoginActivity loginActivity2 = (LoginActivity) this.owner.context;
                    com.velnerix.vpn.DialogHelper.sendRequest((Context) loginActivity2, Utils.buildLoginPayload((Context) loginActivity2, attemptNextIndex), new LoginRequestCallback(loginActivity2, attemptNextIndex));
                } else {
                    Boolean loadingBoolean2 = true;
                    int defaultValue2 = LoginActivity.DEFAULT_VALUE;
                    loginActivity = (LoginActivity) this.owner.context;
                    loginActivity.runOnUiThread(new UiRunnable(loginActivity, 6, loadingBoolean2));
                }
            }
        }
    }

    public LoginResultTask(LoginRequestCallback owner, int r2) {
        this.kind = r2;
        this.owner = owner;
    }
}
