package com.velnerix.vpn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Hides the per-app button once its fade-out ends, and gives it back its alpha for the next show.
 */
public final class PerAppButtonHideListener extends AnimatorListenerAdapter {

    public final PerAppToggleListener listener;

    public PerAppButtonHideListener(PerAppToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // 8 is View.GONE.
        listener.button.setVisibility(8);
        listener.button.setAlpha(1.0f);
    }
}
