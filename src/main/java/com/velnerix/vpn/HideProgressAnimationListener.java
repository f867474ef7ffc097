/*
 * An animation listener that sets the login activity's customLinks view to INVISIBLE when the
 * animation ends and ignores start and repeat events. It reaches the activity through the owning
 * LoginResultTask's callback context, which must therefore be a LoginActivity.
 */
package com.velnerix.vpn;

import android.view.View;
import android.view.animation.Animation;

public final class HideProgressAnimationListener implements Animation.AnimationListener {
    public final LoginResultTask task;

    @Override
    public final void onAnimationEnd(Animation animation) {
        LoginActivity loginActivity = (LoginActivity) this.task.owner.context;
        loginActivity.customLinks.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    public HideProgressAnimationListener(LoginResultTask task) {
        this.task = task;
    }
}
